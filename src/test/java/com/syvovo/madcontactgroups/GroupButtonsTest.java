/*
 * Drives the group popup through each of its buttons, starting from a tap on a group in the main
 * list, and checks what reaches the contacts provider, the clipboard, the started intents and the
 * static group and contact lists on MainActivity. Each test taps a group of the Google account,
 * clicks one button, and calls settle before it inspects the dialog or the next activity.
 * Robolectric does not route results between activities, so the tests pass each result back by
 * hand with receiveResult: editor to popup, then popup to main. The expected counts and addresses
 * come from the sample contacts loaded for every test.
 */
package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group popup's jobs, from a tap on a group in the list. */
public class GroupButtonsTest extends AppTestBase {
    /**
     * This account name is the key of MainActivity.groups and the "account/" prefix of every
     * groupIds key.
     */
    private static final String GOOGLE = "alex@gmail.com";

    /**
     * Takes the text of the first item of the primary clip; it fails if nothing has been copied,
     * so call it only after a copy button has been clicked.
     */
    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Counts the rows of the list inside the dialog that is showing now, which tells whether
     * hiding removed any members.
     */
    private static int rows() {
        return ((ListView) inDialog(R.id.lv_alertdiag)).getAdapter().getCount();
    }

    @Test
    public void editOpensTheEditorAndItsResultReachesTheGroupList() throws Exception {
        GroupButtons popup = tapGroup(GOOGLE, "Friends");
        popup.findViewById(R.id.editbtn).performClick();
        settle();
        // The popup starts the editor for a result, so the intent comes from the for-result queue,
        // and its groupId extra must equal the id the sample data gave Friends.
        Intent editIntent = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(groupIds.get(GOOGLE + "/Friends").intValue(), editIntent.getIntExtra("groupId", 0));
        // Robolectric does not launch a started activity itself, so the editor is built here from
        // the captured intent.
        EditGroup editor = Robolectric.buildActivity(EditGroup.class, editIntent).setup().get();
        settle();
        ((EditText) editor.findViewById(R.id.groupname)).setText("Pals");
        menu(editor, R.id.action_save);
        settle();

        // The editor's result must make the popup finish; the popup's result then goes to main,
        // and index 1 is Friends because the account lists Family, Friends, Work.
        shadowOf(popup).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(popup.isFinishing());
        shadowOf(main).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals("Pals", MainActivity.groups.get(GOOGLE).get(1).title);
    }

    @Test
    public void emailToTheGroupWithBccTheSentWithLineCopyAndHide() throws Exception {
        GroupButtons popup = tapGroup(GOOGLE, "Work");
        popup.findViewById(R.id.emailbtn).performClick();
        settle();
        // Work has three members, and all three are listed before anything is hidden.
        assertEquals(3, rows());
        inDialog(R.id.cclipbtn).performClick();
        // The copy button joins addresses with semicolons; the third member has no email address,
        // so only two are copied.
        assertEquals("bjorn@example.com;eva@example.com", clipboard());
        // Hiding drops the member without an address, leaving two rows.
        inDialog(R.id.cbHide).performClick();
        assertEquals(2, rows());
        // With BCC checked, the addresses go only to EXTRA_BCC and EXTRA_EMAIL stays null, as the
        // asserts after the send show.
        inDialog(R.id.cbBCC).performClick();
        inDialog(R.id.btnOk).performClick();

        Intent email = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Arrays.asList("bjorn@example.com", "eva@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_BCC)));
        assertNull(email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.sent_with)));
        // Sending to the group raises its use count from 0 to 1; index 2 is Work in the order
        // Family, Friends, Work.
        assertEquals(1, MainActivity.groups.get(GOOGLE).get(2).timesCount);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void smsToTheGroupPrefersMobilesJoinsThemAndHidesTheRest() throws Exception {
        GroupButtons popup = tapGroup(GOOGLE, "Work");
        popup.findViewById(R.id.smsbtn).performClick();
        settle();
        inDialog(R.id.cclipbtn).performClick();
        // Björn's mobile rather than his home number; Eva has none.
        assertEquals("+46702223344;+34915550199", clipboard());
        // One member has no number at all, so hiding leaves two of the three rows.
        inDialog(R.id.cbHide).performClick();
        assertEquals(2, rows());
        // Without a mobile, Carla is left out.
        inDialog(R.id.cbDontSendNoCell).performClick();
        inDialog(R.id.btnOk).performClick();
        Intent sms = shadowOf(popup).getNextStartedActivity();
        // With the no-mobile box checked, only the single mobile number is sent, so the address
        // holds no separator.
        assertEquals("+46702223344", sms.getStringExtra("address"));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // Sending also counts use per contact: the contact at index 1 of MainActivity.contacts
        // goes from 0 to 1.
        assertEquals(1, MainActivity.contacts.get(1).timesContacted);
    }

    @Test
    public void mergeTakesTheOtherGroupsMembersAndDeletesIt() throws Exception {
        GroupButtons popup = tapGroup(GOOGLE, "Friends");
        popup.findViewById(R.id.mergebtn).performClick();
        settle();
        ExpandableListView groups = (ExpandableListView) inDialog(R.id.explv_alertdiag);
        // The popup's own group is not offered: Family and Work are.
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        // Child 1 of section 0 is Work, the second offered group; its packed position is turned
        // into a flat position so performItemClick reaches the child-click handling.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 1);
        settle();
        // Friends had 2 members and Work had 3, one of them shared, so the merged group holds 4,
        // not 5.
        assertEquals(Arrays.asList("Anna Berg", "Björn Dahl", "Carla Ruiz", "Eva Novak"), membersInProvider(groupIds.get(GOOGLE + "/Friends")));
        assertTrue(membersInProvider(groupIds.get(GOOGLE + "/Work")).isEmpty());
        assertEquals(app.getString(R.string.merge_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenDeletesTheGroup() throws Exception {
        GroupButtons popup = tapGroup(GOOGLE, "Family");
        popup.findViewById(R.id.delbtn).performClick();
        settle();
        // The delete button only asks first; the group is emptied when OK is clicked in the
        // confirmation dialog.
        inDialog(R.id.btnOk).performClick();
        settle();
        assertTrue(membersInProvider(groupIds.get(GOOGLE + "/Family")).isEmpty());
        // Once main receives the popup's result, the account lists two groups instead of three.
        shadowOf(main).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), null);
        assertEquals(2, MainActivity.groups.get(GOOGLE).size());
    }

    /**
     * Creates a group in the Google account directly in the provider, then links each given raw
     * contact through a GroupMembership data row whose DATA1 is the new group id; with no ids the
     * group stays empty.
     */
    private void addGroup(String title, int... rawContactIds) {
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        group.put(ContactsContract.Groups.ACCOUNT_NAME, GOOGLE);
        group.put(ContactsContract.Groups.ACCOUNT_TYPE, "com.google");
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group));
        for (int raw : rawContactIds) {
            ContentValues membership = new ContentValues();
            membership.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            membership.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            membership.put(ContactsContract.Data.DATA1, id);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, membership);
        }
    }

    @Test
    public void anEmptyGroupOrNobodyWithAnEmailIsReportedInsteadOfSending() throws Exception {
        addGroup("Empty");
        // The group's raw contacts 3 and 6 have no email address, which the noone_hasemail toast
        // at the end depends on.
        addGroup("Callers", 3, 6);
        // Back from any screen, the list is read again.
        main.findViewById(R.id.btnNewGroup).performClick();
        // Even a cancelled editor makes main read the groups again, so the two new groups exist in
        // its list before tapGroup looks for them.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        GroupButtons popup = tapGroup(GOOGLE, "Empty");
        popup.findViewById(R.id.emailbtn).performClick();
        settle();
        // An empty group is reported with group_empty and the popup finishes, with no dialog to
        // confirm.
        assertEquals(app.getString(R.string.group_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isFinishing());

        popup = tapGroup(GOOGLE, "Callers");
        popup.findViewById(R.id.emailbtn).performClick();
        settle();
        // For members without email the dialog still opens; OK then reports noone_hasemail and the
        // popup finishes.
        inDialog(R.id.btnOk).performClick();
        assertEquals(app.getString(R.string.noone_hasemail), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isFinishing());
    }
}
