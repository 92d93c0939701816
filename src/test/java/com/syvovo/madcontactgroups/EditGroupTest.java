/*
 * Exercises EditGroup end to end on the sample contacts. Each test opens the editor from the main
 * list, as a new group or as a picker, acts through panes, buttons, menu items and dialogs, then
 * checks the panes and what reached the contacts provider or preferences. The left pane
 * (lv_members) holds the edited group's members. The right pane (lv_contacts) holds the account's
 * contacts, or another group chosen in its spinner. Shown names come from MainActivity.contacts,
 * indexed by contact position.
 */
package com.syvovo.madcontactgroups;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group editor's jobs, each from the app's start. */
public class EditGroupTest extends AppTestBase {
    /**
     * The Google account that holds the sample groups Family, Work and Friends.
     */
    private static final String GOOGLE = "alex@gmail.com";

    private static AbsListView members(EditGroup editor) {
        return editor.findViewById(R.id.lv_members);
    }

    private static AbsListView contacts(EditGroup editor) {
        return editor.findViewById(R.id.lv_contacts);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** One column of a group's row in the contacts provider. */
    private String groupColumn(long id, String column) {
        // The row must exist: with no match moveToFirst fails and getString throws. Numeric
        // columns come back as text, so DELETED reads "1".
        Cursor c = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{column},
                ContactsContract.Groups._ID + "=" + id, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private void chooseRightGroup(EditGroup editor, String title) throws Exception {
        Spinner spinner = editor.findViewById(R.id.spGroups);
        // Picks the right pane's group by title without animation; with no match nothing changes.
        // Settling lets the selection reload the pane.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(title))
                spinner.setSelection(i, false);
        settle();
    }

    @Test
    public void openingAGroupShowsItsMembersAndTheAccountsContactsWithSearchAndCounts() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl"), names(members(editor)));
        // The same-account filter is on: the phone-only contacts are left out.
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl", "Carla Ruiz", "Eva Novak", "Grace Kim"), names(contacts(editor)));

        // Select-all and deselect-all act on the right pane and drive its counter: 5, then 0.
        editor.onClickSAContacts(null);
        assertEquals("5 selected", text(editor, R.id.tvContactsSelected));
        editor.onClickDAContacts(null);
        assertEquals("0 selected", text(editor, R.id.tvContactsSelected));
        // A tap on a left-pane row checks it and updates the members' counter.
        tapContact(members(editor), "Björn Dahl");
        assertEquals("1 selected", text(editor, R.id.tvMembersSelected));

        ((androidx.appcompat.widget.SearchView) editor.findViewById(R.id.svSearch_Right)).setQuery("car", false);
        ((androidx.appcompat.widget.SearchView) editor.findViewById(R.id.svSearch_Left)).setQuery("ANNA", false);
        // Search ignores case and matches part of the name: "car" leaves Carla on the right and
        // "ANNA" leaves Anna on the left.
        settle();
        assertEquals(Collections.singletonList("Carla Ruiz"), names(contacts(editor)));
        assertEquals(Collections.singletonList("Anna Berg"), names(members(editor)));
    }

    @Test
    public void addMoveAndRemoveBetweenThePanesAndSaveBothGroups() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        // Grace joins through the left arrow and Anna leaves through minus; nothing is written
        // until the save.
        tapContact(contacts(editor), "Grace Kim");
        editor.findViewById(R.id.leftbtn).performClick();
        tapContact(members(editor), "Anna Berg");
        editor.findViewById(R.id.minusbtn).performClick();
        assertEquals(Arrays.asList("Björn Dahl", "Grace Kim"), names(members(editor)));

        chooseRightGroup(editor, "Work");
        // The right pane now lists Work's members in place of the account's contacts.
        assertEquals(Arrays.asList("Björn Dahl", "Carla Ruiz", "Eva Novak"), names(contacts(editor)));
        tapContact(contacts(editor), "Carla Ruiz");
        // The double arrow moves Carla: she joins the left group and leaves Work, which makes the
        // save-right button appear.
        editor.findViewById(R.id.dleftbtn).performClick();
        settle();
        assertEquals(Arrays.asList("Björn Dahl", "Eva Novak"), names(contacts(editor)));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.saveRightGroupBtn).getVisibility());

        menu(editor, R.id.action_save);
        settle();
        // Saving the group asks about the right pane's group too.
        inDialog(R.id.btnYes).performClick();
        settle();
        // Yes saved both groups: Family gained Carla and Grace and lost Anna, and Work lost Carla.
        assertEquals(Arrays.asList("Björn Dahl", "Carla Ruiz", "Grace Kim"), membersInProvider(groupIds.get(GOOGLE + "/Family")));
        assertEquals(Arrays.asList("Björn Dahl", "Eva Novak"), membersInProvider(groupIds.get(GOOGLE + "/Work")));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theRightPaneKeepsTheGroupItsSpinnerShowsAfterSavingAndNamesItInTheQuestion() throws Exception {
        long work = groupIds.get(GOOGLE + "/Work");
        EditGroup editor = openEditor(GOOGLE, "Family");
        Spinner spinner = editor.findViewById(R.id.spGroups);
        chooseRightGroup(editor, "Work");
        tapContact(contacts(editor), "Carla Ruiz");
        editor.findViewById(R.id.dleftbtn).performClick();
        // Saving the right group alone writes Work at once; the spinner stays on Work and the pane
        // shows the saved rows.
        editor.findViewById(R.id.saveRightGroupBtn).performClick();
        settle();
        assertEquals(Arrays.asList("Björn Dahl", "Eva Novak"), membersInProvider(work));
        assertEquals("Work", spinner.getSelectedItem());
        assertEquals(Arrays.asList("Björn Dahl", "Eva Novak"), names(contacts(editor)));

        tapContact(contacts(editor), "Eva Novak");
        editor.findViewById(R.id.dleftbtn).performClick();
        // Leaving Work with Eva's removal unsaved asks first, and the question names Work and
        // counts one removed contact.
        chooseRightGroup(editor, "Friends");
        assertEquals(app.getString(R.string.save_group_changes) + " Work?\n(1 " + app.getString(R.string.contacts_removed_short) + ")",
                ((TextView) inDialog(R.id.tvMessage)).getText().toString());
        inDialog(R.id.btnYes).performClick();
        settle();
        // Yes wrote Work before the pane moved on to Friends, whose members are Anna and Eva.
        assertEquals(Collections.singletonList("Björn Dahl"), membersInProvider(work));
        assertEquals("Friends", spinner.getSelectedItem());
        assertEquals(Arrays.asList("Anna Berg", "Eva Novak"), names(contacts(editor)));
    }

    @Test
    public void saveRenamesTheGroup() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Friends");
        ((EditText) editor.findViewById(R.id.groupname)).setText("Old friends");
        menu(editor, R.id.action_save);
        settle();
        assertEquals("Old friends", groupColumn(groupIds.get(GOOGLE + "/Friends"), ContactsContract.Groups.TITLE));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void settingTheAccountMovesTheGroupToIt() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Friends");
        // Entry 0 of the account spinner is the phone (see the next test).
        menu(editor, R.id.action_set_account);
        ((Spinner) inDialog(R.id.spAccounts)).setSelection(0);
        inDialog(R.id.btnOk).performClick();
        menu(editor, R.id.action_save);
        settle();
        // Moving to the phone flags the old group row deleted instead of changing its account.
        assertEquals("1", groupColumn(groupIds.get(GOOGLE + "/Friends"), ContactsContract.Groups.DELETED));
        // The group lives on as a new row titled Friends, not deleted and matching the query's
        // account name, with the same members.
        Cursor c = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID},
                ContactsContract.Groups.TITLE + "=? AND " + ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.DELETED + "=0",
                new String[]{"Friends", ""}, null);
        assertTrue(c.moveToFirst());
        assertEquals(Arrays.asList("Anna Berg", "Eva Novak"), membersInProvider(c.getLong(0)));
        c.close();
    }

    @Test
    public void movingTheGroupToAnotherAccountKeepsTheMembersTheFilterHides() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("sam@gmail.com", "com.google"));
        EditGroup editor = openEditor(GOOGLE, "Friends");
        menu(editor, R.id.action_set_account);
        Spinner accounts = (Spinner) inDialog(R.id.spAccounts);
        // The phone, then each account once.
        assertEquals(3, accounts.getCount());
        accounts.setSelection(2);
        inDialog(R.id.btnOk).performClick();
        settle();
        // Anna and Eva are in alex's account, so the same-account filter hides them once the group
        // is in sam's, though they stay members.
        assertTrue(names(members(editor)).isEmpty());
        menu(editor, R.id.action_save);
        settle();
        // The save goes through a dialog confirmed with Save; the group keeps its id, now in sam's
        // account, with both members.
        inDialog(R.id.btnSave).performClick();
        settle();
        long friends = groupIds.get(GOOGLE + "/Friends");
        assertEquals("sam@gmail.com", groupColumn(friends, ContactsContract.Groups.ACCOUNT_NAME));
        assertEquals(Arrays.asList("Anna Berg", "Eva Novak"), membersInProvider(friends));
    }

    @Test
    public void saveRefusesAnEmptyNameAndAGroupWithoutMembers() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Friends");
        ((EditText) editor.findViewById(R.id.groupname)).setText("");
        // An empty name is refused with a toast before anything is written.
        menu(editor, R.id.action_save);
        assertEquals(app.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.groupname)).setText("Friends");
        // Selecting and removing every member leaves an empty group, which save refuses: the
        // editor stays open and the provider's rows are untouched.
        editor.onClickSAMembers(null);
        editor.findViewById(R.id.minusbtn).performClick();
        menu(editor, R.id.action_save);
        settle();
        assertEquals(app.getString(R.string.no_group_members), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(Arrays.asList("Anna Berg", "Eva Novak"), membersInProvider(groupIds.get(GOOGLE + "/Friends")));
    }

    @Test
    public void aMemberFromAnotherAccountBringsTheAccountWarningBeforeSaving() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Friends");
        ((Spinner) editor.findViewById(R.id.spGroups)).setSelection(0);
        // After the right spinner's first entry is chosen, turning the same-account filter off
        // lets phone-only contacts such as David appear.
        menu(editor, R.id.action_same_account);
        settle();
        tapContact(contacts(editor), "David Lee");
        editor.findViewById(R.id.leftbtn).performClick();
        menu(editor, R.id.action_save);
        settle();
        // A member from another account brings a warning, and nothing is written until Save is
        // pressed.
        assertEquals(app.getString(R.string.account_warning), ((TextView) inDialog(R.id.tvMessage)).getText().toString());
        assertEquals(Arrays.asList("Anna Berg", "Eva Novak"), membersInProvider(groupIds.get(GOOGLE + "/Friends")));

        inDialog(R.id.btnSave).performClick();
        settle();
        assertEquals(Arrays.asList("Anna Berg", "David Lee", "Eva Novak"), membersInProvider(groupIds.get(GOOGLE + "/Friends")));
    }

    @Test
    public void backWithChangesAsksBeforeDiscarding() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Friends");
        ((EditText) editor.findViewById(R.id.groupname)).setText("Pals");
        // A full Back press, down then up; with the name changed, the editor asks instead of
        // finishing.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.discard_changes), ((TextView) inDialog(R.id.tvMessage)).getText().toString());
        // OK discards the change: the editor finishes and the stored title stays Friends.
        inDialog(R.id.btnOk).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Friends", groupColumn(groupIds.get(GOOGLE + "/Friends"), ContactsContract.Groups.TITLE));
    }

    @Test
    public void theStarredGroupIsSavedThroughTheStarredFlag() throws Exception {
        // The starred group sits under the account key "def" with the localized title; saving it
        // sets or clears each contact's STARRED flag.
        EditGroup editor = openEditor("def", app.getString(R.string.starred));
        assertEquals(Arrays.asList("Anna Berg", "David Lee"), names(members(editor)));
        tapContact(contacts(editor), "Grace Kim");
        editor.findViewById(R.id.leftbtn).performClick();
        tapContact(members(editor), "David Lee");
        editor.findViewById(R.id.minusbtn).performClick();
        menu(editor, R.id.action_save);
        settle();
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.STARRED + "=1", null, ContactsContract.Contacts.DISPLAY_NAME);
        StringBuilder starred = new StringBuilder();
        while (c.moveToNext())
            starred.append(c.getString(0)).append(';');
        c.close();
        // Grace gained the flag and David lost it; names are sorted.
        assertEquals("Anna Berg;Grace Kim;", starred.toString());
    }

    @Test
    public void aNewGroupIsCreatedWithItsMembersAndPhoto() throws Exception {
        // A new group from the main screen, which is created in the Google account, as checked
        // below.
        main.findViewById(R.id.btnNewGroup).performClick();
        EditGroup editor = next(main, EditGroup.class).get();
        settle();
        ((EditText) editor.findViewById(R.id.groupname)).setText("Book club");
        tapContact(contacts(editor), "Grace Kim");
        tapContact(contacts(editor), "Eva Novak");
        editor.findViewById(R.id.leftbtn).performClick();

        // The first tap on the photo explains it; its OK opens the picker.
        editor.findViewById(R.id.groupPhoto).performClick();
        inDialog(R.id.btnOk).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A 300 by 200 PNG written to the cache dir is returned as the picker's result through its
        // file URI.
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        File image = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        menu(editor, R.id.action_save);
        settle();
        Cursor c = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID,
                ContactsContract.Groups.ACCOUNT_NAME}, ContactsContract.Groups.TITLE + "=?", new String[]{"Book club"}, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        assertEquals(GOOGLE, c.getString(1));
        c.close();
        assertEquals(Arrays.asList("Eva Novak", "Grace Kim"), membersInProvider(id));
        // Centre-cropped to a square of 100 dp.
        Bitmap photo = android.graphics.BitmapFactory.decodeFile(new File(app.getFilesDir(), "group_photos/groupPhoto" + id).getPath());
        // The stored photo at group_photos/groupPhoto<id> is round(100 × MainActivity.density)
        // pixels on each side, which is 200 when the density is 2.
        assertEquals(Math.round(100 * MainActivity.density), photo.getWidth());
        assertEquals(photo.getWidth(), photo.getHeight());
    }

    @Test
    public void deletingTheGroupFromTheMenu() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Friends");
        // Delete asks first; OK flags the row deleted, removes its membership rows and finishes
        // the editor.
        menu(editor, R.id.action_delete);
        inDialog(R.id.btnOk).performClick();
        settle();
        assertEquals("1", groupColumn(groupIds.get(GOOGLE + "/Friends"), ContactsContract.Groups.DELETED));
        assertTrue(membersInProvider(groupIds.get(GOOGLE + "/Friends")).isEmpty());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void mergingAnotherGroupWarnsAboutOtherAccountsThenTakesItsMembers() throws Exception {
        // David, on the phone only, joins Work first.
        ContentValues membership = new ContentValues();
        membership.put(ContactsContract.Data.RAW_CONTACT_ID, 4);
        membership.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        membership.put(ContactsContract.Data.DATA1, groupIds.get(GOOGLE + "/Work"));
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, membership);

        EditGroup editor = openEditor(GOOGLE, "Family");
        menu(editor, R.id.action_merge);
        ExpandableListView groups = (ExpandableListView) inDialog(R.id.explv_alertdiag);
        // The merge dialog's group list puts an account one position before the main list does,
        // hence the minus one.
        int account = MainActivity.groupNames.indexOf(GOOGLE) - 1;
        int work = -1;
        for (int i = 0; i < groups.getExpandableListAdapter().getChildrenCount(account); i++)
            if (((MainActivity.GroupData) groups.getExpandableListAdapter().getChild(account, i)).title.equals("Work"))
                work = i;
        // The Work row is clicked by its flat position, with no view.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(account, work)), work);
        // Work now holds David, a phone-only contact, so the merge warns about other accounts
        // before going on.
        assertEquals(app.getString(R.string.account_warning), ((TextView) inDialog(R.id.tvMessage)).getText().toString());
        inDialog(R.id.btnSave).performClick();
        settle();
        // Family takes the union of both groups, Work is flagged deleted, and a toast confirms the
        // merge.
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl", "Carla Ruiz", "David Lee", "Eva Novak"),
                membersInProvider(groupIds.get(GOOGLE + "/Family")));
        assertEquals("1", groupColumn(groupIds.get(GOOGLE + "/Work"), ContactsContract.Groups.DELETED));
        assertEquals(app.getString(R.string.merge_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyNumbersAndSameAccountFilterTheContacts() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        // Only-numbers leaves out Eva, who has no phone number.
        menu(editor, R.id.action_only_numbers);
        settle();
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl", "Carla Ruiz", "Grace Kim"), names(contacts(editor)));
        // Turning same-account off adds the phone-only David and Farid, and the choice is stored
        // in the preferences.
        menu(editor, R.id.action_same_account);
        settle();
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl", "Carla Ruiz", "David Lee", "Farid Haddad", "Grace Kim"),
                names(contacts(editor)));
        assertFalse(MainActivity.prefs.getBoolean("onlySameAccount", true));
    }

    @Test
    public void sortingByLastNameMostAndLastContacted() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Work");
        menu(editor, R.id.action_sortby);
        // Last-name order sorts on family names, and the adapter's sections are their first
        // letters.
        inDialog(R.id.rdbLastName).performClick();
        settle();
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl", "Grace Kim", "Eva Novak", "Carla Ruiz"), names(contacts(editor)));
        assertEquals(Arrays.asList("B", "D", "K", "N", "R"), Arrays.asList(((ContactListAdapter) contacts(editor).getAdapter()).getSections()));

        // Records uses of contacts 4, 4 and 2: Eva (index 4) twice and Carla (index 2) once, Carla
        // last.
        EditGroup.markContactsUsed(editor, new java.util.ArrayList<>(Arrays.asList(4, 4, 2)));
        menu(editor, R.id.action_sortby);
        inDialog(R.id.rdbMostTimes).performClick();
        settle();
        // Most-contacted order puts Eva, used twice, before Carla, used once.
        assertEquals("Eva Novak", names(members(editor)).get(0));
        assertEquals("Carla Ruiz", names(members(editor)).get(1));
        // Sections are only for the name orders.
        assertEquals(null, ((ContactListAdapter) members(editor).getAdapter()).getSections());

        menu(editor, R.id.action_sortby);
        inDialog(R.id.rdbLastTime).performClick();
        settle();
        // Last-contacted order: Carla, used last, then Eva, then the unused Björn.
        assertEquals(Arrays.asList("Carla Ruiz", "Eva Novak", "Björn Dahl"), names(members(editor)));
    }

    /**
     * Picks a style and a photo size in the display dialog. A setProgress from code does not call
     * onStopTrackingTouch, so the listener's callback is invoked here.
     */
    private static void chooseDisplayStyle(EditGroup editor, int style, int photoSize) throws Exception {
        menu(editor, R.id.action_display_style);
        inDialog(style).performClick();
        SeekBar size = (SeekBar) inDialog(R.id.sbPhotoSize);
        size.setProgress(photoSize);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        inDialog(R.id.btnOk).performClick();
        settle();
    }

    /** The two panes' lists, found by place: a grid that replaces a list has no id. */
    private static View[] panes(EditGroup editor) {
        // Each pane's list or grid is child 2 of the members layout and child 3 of the
        // all-contacts layout.
        return new View[]{((ViewGroup) editor.findViewById(R.id.ll_Group_Members)).getChildAt(2),
                ((ViewGroup) editor.findViewById(R.id.llAllContacts)).getChildAt(3)};
    }

    @Test
    public void theDisplayStyleTurnsBothPanesIntoGridsThatStayAndBack() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        chooseDisplayStyle(editor, R.id.ivGV, 4);
        for (View pane : panes(editor)) {
            assertTrue(pane instanceof GridView);
            // Progress 4 becomes MainActivity.photoSizes[4] as the grid's column width.
            assertEquals(MainActivity.photoSizes[4], ((GridView) pane).getRequestedColumnWidth());
        }
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl"), names((AbsListView) panes(editor)[0]));

        // A newly opened editor keeps the grids and their size.
        editor.finish();
        editor = openEditor(GOOGLE, "Family");
        for (View pane : panes(editor))
            assertEquals(MainActivity.photoSizes[4], ((GridView) pane).getRequestedColumnWidth());
        // Back to lists at size 0, which is stored as photoSizeContacts.
        chooseDisplayStyle(editor, R.id.ivLV, 0);
        for (View pane : panes(editor))
            assertFalse(pane instanceof GridView);
        assertEquals(0, MainActivity.prefs.getInt("photoSizeContacts", 2));
    }

    @Test
    public void aTapOpensTheContactOnceChosen() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        menu(editor, R.id.action_contact_click);
        // With open-on-tap chosen, a tap starts ACTION_VIEW on Anna's lookup URI (contact 0) and
        // checks no row.
        inDialog(R.id.rdbOpen).performClick();
        tapContact(members(editor), "Anna Berg");
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(0).lookupKey), open.getData());
        assertEquals(0, members(editor).getCheckedItemCount());
    }

    @Test
    public void aRingtoneForEveryMember() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        menu(editor, R.id.action_set_ringtone);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked tone becomes CUSTOM_RINGTONE for both Family members.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.CUSTOM_RINGTONE + "=?", new String[]{tone.toString()}, ContactsContract.Contacts.DISPLAY_NAME);
        assertEquals(2, c.getCount());
        c.close();

        // None (no picked URI) clears the members' ringtone, without an error.
        menu(editor, R.id.action_set_ringtone);
        int toasts = ShadowToast.shownToastCount();
        // A result without a picked URI clears every member's ringtone, shows no toast and stores
        // no <groupId>ringtone preference.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.CUSTOM_RINGTONE + " IS NOT NULL", null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(MainActivity.prefs.contains(groupIds.get(GOOGLE + "/Family") + "ringtone"));
    }

    @Test
    public void callingOneCheckedContactWithOneNumberDialsIt() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        // Anna has a single number, so Call dials it at once with ACTION_CALL and raises her
        // timesContacted to 1.
        tapContact(members(editor), "Anna Berg");
        editor.findViewById(R.id.callbtn).performClick();
        settle();
        Intent call = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+46701112233", call.getDataString());
        assertEquals(1, MainActivity.contacts.get(0).timesContacted);
    }

    @Test
    public void callNeedsANumberAndEmailAnAddressWhileOpenAndEditTakeAnyOneContact() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Work");
        tapContact(members(editor), "Eva Novak");
        // Eva has no phone number, so Call and emailbtn (which texts, as a later test shows) are
        // off, while openbtn and smsbtn (which edits) stay on.
        assertFalse(editor.findViewById(R.id.callbtn).isEnabled());
        assertFalse(editor.findViewById(R.id.emailbtn).isEnabled());
        assertTrue(editor.findViewById(R.id.openbtn).isEnabled());
        assertTrue(editor.findViewById(R.id.smsbtn).isEnabled());
        // The second tap unchecks Eva, leaving only Carla checked: her number turns Call on, and
        // editbtn, which sends email, stays off.
        tapContact(members(editor), "Eva Novak");
        tapContact(members(editor), "Carla Ruiz");
        assertTrue(editor.findViewById(R.id.callbtn).isEnabled());
        assertFalse(editor.findViewById(R.id.editbtn).isEnabled());
    }

    @Test
    public void textingOneContactWithTwoNumbersOffersThem() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        tapContact(members(editor), "Björn Dahl");
        // emailbtn opens the texting chooser; Björn's two numbers give two rows, and the second
        // fills the SMS intent's address extra.
        editor.findViewById(R.id.emailbtn).performClick();
        settle();
        LinearLayout rows = (LinearLayout) inDialog(R.id.layoutId);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        Intent sms = shadowOf(editor).getNextStartedActivity();
        assertEquals("+46702223344", sms.getStringExtra("address"));
    }

    @Test
    public void emailingSeveralCheckedContactsGoesThroughTheReachDialog() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        // With both members checked, editbtn opens the reach dialog listing two contacts. Its OK
        // sends one ACTION_SEND to both addresses and counts a contact for Björn (index 1).
        editor.onClickSAMembers(null);
        editor.findViewById(R.id.editbtn).performClick();
        settle();
        assertEquals(2, ((AbsListView) inDialog(R.id.lv_alertdiag)).getAdapter().getCount());
        inDialog(R.id.btnOk).performClick();
        Intent email = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Arrays.asList("anna@example.com", "bjorn@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(1, MainActivity.contacts.get(1).timesContacted);
    }

    @Test
    public void openEditAndAddAContactAndTheirResults() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        tapContact(members(editor), "Anna Berg");
        // smsbtn starts ACTION_EDIT; the contact is deleted in the provider before the OK result,
        // and Anna then leaves the panes.
        editor.findViewById(R.id.smsbtn).performClick();
        Intent edit = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The contact was deleted in the contacts app: it leaves the lists.
        app.getContentResolver().delete(edit.getData(), null, null);
        shadowOf(editor).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("Björn Dahl"), names(members(editor)));

        tapContact(members(editor), "Björn Dahl");
        editor.findViewById(R.id.openbtn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());

        // Add starts ACTION_INSERT. A raw contact with only a name (family name in DATA3, no
        // phone) is created, and its lookup URI comes back as the result.
        editor.findViewById(R.id.addContactBtn).performClick();
        Intent add = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, GOOGLE);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        long rawId = android.content.ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA1, "Hugo Stein");
        name.put(ContactsContract.Data.DATA3, "Stein");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        Uri created = ContactsContract.Contacts.getLookupUri(app.getContentResolver(), android.content.ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, SampleContacts.contactId(app.getContentResolver(), rawId)));
        shadowOf(editor).receiveResult(add, Activity.RESULT_OK, new Intent().setData(created));
        settle();
        // The new contact is appended last, with its family name and the no-number text as its
        // only phone. It shows in the right pane, and the editor's result code becomes 202.
        MainActivity.ContactData hugo = MainActivity.contacts.get(MainActivity.contacts.size() - 1);
        assertEquals("Stein", hugo.familyName);
        assertEquals(Collections.singletonList(app.getString(R.string.no_number)), hugo.phones);
        assertTrue(names(contacts(editor)).contains("Hugo Stein"));
        assertEquals(202, shadowOf(editor).getResultCode());
    }

    @Test
    public void deletingTheCheckedContactsThenSavingLeavesTheGroupAsItIs() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Work");
        tapContact(contacts(editor), "Anna Berg");
        // Deleting the checked right-pane contact asks first; Yes removes Anna from the provider
        // and the pane and sets result 202.
        editor.findViewById(R.id.delbtn).performClick();
        inDialog(R.id.btnYes).performClick();
        settle();
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{"Anna Berg"}, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(names(contacts(editor)).contains("Anna Berg"));
        assertEquals(202, shadowOf(editor).getResultCode());
        // Every index after Anna's moved down one; the group's rows stay as they are.
        menu(editor, R.id.action_save);
        settle();
        assertEquals(Arrays.asList("Björn Dahl", "Carla Ruiz", "Eva Novak"), membersInProvider(groupIds.get(GOOGLE + "/Work")));
    }

    @Test
    public void hidingAndShowingTheRightPane() throws Exception {
        EditGroup editor = openEditor(GOOGLE, "Family");
        // The toggle hides the right pane and stores allContactsHidden; a second tap shows the
        // pane again.
        editor.findViewById(R.id.hideAllContacts).performClick();
        settle();
        assertEquals(View.GONE, editor.findViewById(R.id.llAllContacts).getVisibility());
        assertTrue(MainActivity.prefs.getBoolean("allContactsHidden", false));
        editor.findViewById(R.id.hideAllContacts).performClick();
        settle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llAllContacts).getVisibility());
    }

    @Test
    public void pickModeReturnsTheTappedContact() throws Exception {
        // Started with ACTION_PICK, the editor acts as a picker: a tap on a left-pane row returns
        // result 201 with Carla's lookup URI (contact 2) and finishes.
        EditGroup picker = Robolectric.buildActivity(EditGroup.class, new Intent(Intent.ACTION_PICK)).setup().get();
        settle();
        tapContact(members(picker), "Carla Ruiz");
        assertEquals(201, shadowOf(picker).getResultCode());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(2).lookupKey),
                shadowOf(picker).getResultIntent().getData());
        assertTrue(picker.isFinishing());
    }
}
