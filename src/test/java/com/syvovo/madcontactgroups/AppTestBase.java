/*
 * Base for the app's Robolectric tests: before each test it fills the contacts provider from the
 * sample file, starts MainActivity and waits until its contact, email and SMS loads report done.
 * Helpers then act as a user would: a tap in the main list opens a group's popup, Edit in that
 * popup opens EditGroup, and rows, menus and dialogs are driven directly. Robolectric only records
 * started activities, so each next screen is built from the captured intent. waitFor and settle
 * advance the paused main looper and sleep so background loaders can finish.
 */
package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app on the sample contacts and drives it as a person would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected Application app;
    protected Map<String, Long> groupIds;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The provider class comes from provider(), so a subclass can put its own in place before
        // any data is written.
        groupIds = SampleContacts.fill(app, "stubs/sample_contacts.txt", provider());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.contactsLoaded && MainActivity.emailsLoaded && MainActivity.smsLoaded);
    }

    /** The contacts stand-in to register. */
    protected Class<? extends ContactsProvider> provider() {
        return ContactsProvider.class;
    }

    protected interface Condition {
        boolean holds();
    }

    /** Runs the main looper, and lets background tasks run, until the condition holds. */
    protected static void waitFor(Condition condition) throws InterruptedException {
        // Up to 300 rounds. Each round sleeps 20 ms of real time so background threads progress,
        // then advances the main looper clock by 50 ms and runs what falls due. That is about 6 s
        // real and 15 s looper time in all.
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more so that a condition which became true on the last round still passes.
        if (!condition.holds())
            throw new AssertionError("timed out");
    }

    /** Lets delays, animations and background tasks run for a while. */
    protected static void settle() throws InterruptedException {
        // 30 rounds of 10 ms sleep and 100 ms of looper time: about 300 ms real and 3 s on the
        // main thread's clock.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Taps the group of that account and title in the main list; returns the popup it opens. */
    protected GroupButtons tapGroup(String account, String title) {
        ExpandableListView list = main.findViewById(R.id.elvGroups);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group positions in the main list follow MainActivity.groupNames, so the account's index
        // there is its group position.
        int g = MainActivity.groupNames.indexOf(account);
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            if (((MainActivity.GroupData) adapter.getChild(g, c)).title.equals(title)) {
                // A fresh row view is built for the click, and the child's packed position is
                // turned into the list's flat position.
                View row = adapter.getChildView(g, c, false, null, list);
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                // The click starts GroupButtons for a result; only its intent is recorded, so the
                // popup is built and set up from it here.
                Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
                return Robolectric.buildActivity(GroupButtons.class, intent).setup().get();
            }
        }
        throw new AssertionError("no group " + title);
    }

    /** The activity that this one started for a result, created and shown. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Takes the next recorded start-for-result intent from the activity, so each call uses up
        // one.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the editor of a group as a person does: tap the group, then Edit in its popup. */
    protected EditGroup openEditor(String account, String title) throws Exception {
        GroupButtons popup = tapGroup(account, title);
        // Settling after each step lets the popup and the editor finish their posted work and
        // loading before the next tap.
        settle();
        popup.findViewById(R.id.editbtn).performClick();
        settle();
        EditGroup editor = next(popup, EditGroup.class).get();
        settle();
        return editor;
    }

    /** Taps the row of that contact in a list of the editor or a dialog. */
    protected static void tapContact(AbsListView list, String name) {
        // Positions in this list of contact indices match the adapter's row positions, so i serves
        // as both the position and the id of the click.
        List<Integer> ids = ids(list);
        for (int i = 0; i < ids.size(); i++) {
            if (MainActivity.contacts.get(ids.get(i)).displayName.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The names a list shows, in order. */
    protected static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<>();
        for (int id : ids(list))
            names.add(MainActivity.contacts.get(id).displayName);
        return names;
    }

    /** The contact indices a list shows, in order. */
    private static List<Integer> ids(AbsListView list) {
        // A ContactListAdapter reports the contact indices left after filters and search; for any
        // other adapter each item is itself a contact index, cast to Integer.
        if (list.getAdapter() instanceof ContactListAdapter)
            return ((ContactListAdapter) list.getAdapter()).getVisibleContactIds();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add((Integer) list.getAdapter().getItem(i));
        return ids;
    }

    /** The lookup keys of a group's members in the contacts provider. */
    protected List<String> membersInProvider(long groupId) {
        List<String> names = new ArrayList<>();
        // Returns display names, not lookup keys: membership rows carry the group's id in DATA1,
        // and the names come back sorted by display name so tests compare against sorted lists.
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DISPLAY_NAME},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)},
                ContactsContract.Data.DISPLAY_NAME);
        while (c.moveToNext())
            names.add(c.getString(0));
        c.close();
        return names;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The newest shown dialog that holds the view. */
    protected static View inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back and skips any that are no longer showing, so a dialog
        // opened on top of another one wins.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null)
                return dialogs.get(i).findViewById(id);
        throw new AssertionError("no dialog shows " + id);
    }

    /** Picks an entry of the activity's options menu. */
    protected static void menu(EditGroup editor, int id) throws Exception {
        // Settling first lets the activity create its options menu. The private menu field is then
        // read by reflection, and performIdentifierAction runs the item as a tap would.
        settle();
        java.lang.reflect.Field menu = EditGroup.class.getDeclaredField("menu");
        menu.setAccessible(true);
        ((android.view.Menu) menu.get(editor)).performIdentifierAction(id, 0);
    }

    protected static void screenshot(View view, String name) throws Exception {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw; the PNG is written under target/ relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
