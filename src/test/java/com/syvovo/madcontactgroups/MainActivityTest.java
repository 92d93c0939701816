/*
 * Tests the main screen built on the sample contacts: the expandable list of sections and groups
 * with member counts, the extras a group tap passes to the popup, the empty new-group editor, the
 * banner ad against the pro flag, and use counters that outlive a restart. Several tests read or
 * replace the static state on MainActivity (groups, contacts, prefs and the load flags) directly.
 */
package com.syvovo.madcontactgroups;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group list: the app's start. */
public class MainActivityTest extends AppTestBase {
    /**
     * Walks the view tree depth first and returns true at the first AdView; a view that is neither
     * an AdView nor a ViewGroup ends that branch.
     */
    private static boolean hasAd(View view) {
        if (view instanceof AdView)
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasAd(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    @Test
    public void showsTheGroupsOfEachAccountWithTheirMemberCounts() {
        ExpandableListView list = main.findViewById(R.id.elvGroups);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each header and each "name: count" row are collected in display order so the whole
            // list compares as one flat list.
            shown.add(((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.tvSectionHeader)).getText().toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                shown.add(((TextView) row.findViewById(R.id.tvGroupName)).getText() + ": " + ((TextView) row.findViewById(R.id.tvMembers)).getText());
            }
        }
        // The first section has an empty header and holds All contacts (7) and Starred; next comes
        // one section per account name, then "Phone only", which holds the groups of contacts
        // saved without an account.
        assertEquals(Arrays.asList("", "All contacts: 7 members", "Starred: 2 members",
                "alex@gmail.com", "Family: 2 members", "Friends: 2 members", "Work: 3 members",
                "Phone only", "Neighbours: 2 members"), shown);
    }

    @Test
    public void theListRefreshedFromTheMapItShowsKeepsItsGroups() {
        ExpandableListView list = main.findViewById(R.id.elvGroups);
        ((GroupListAdapter) list.getExpandableListAdapter()).setGroups(MainActivity.groups);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(3, MainActivity.groups.size());
    }

    @Test
    public void aTapOnAGroupOpensItsActions() {
        GroupButtons popup = tapGroup("alex@gmail.com", "Work");
        Intent intent = popup.getIntent();
        assertEquals(groupIds.get("alex@gmail.com/Work").intValue(), intent.getIntExtra("groupId", 0));
        assertEquals("Work", intent.getStringExtra("groupName"));
        assertEquals("alex@gmail.com", intent.getStringExtra("groupAccountName"));
        // Position 2 is Work's index within its account's section (Family, Friends, Work).
        assertEquals(2, intent.getIntExtra("position", -1));
    }

    @Test
    public void newGroupOpensAnEmptyEditorReadyForAName() throws Exception {
        main.findViewById(R.id.btnNewGroup).performClick();
        EditGroup editor = next(main, EditGroup.class).get();
        settle();
        EditText name = editor.findViewById(R.id.groupname);
        assertEquals("", name.getText().toString());
        // A new group starts with an empty name that has focus and no members.
        assertTrue(name.hasFocus());
        assertEquals(0, ((android.widget.AbsListView) editor.findViewById(R.id.lv_members)).getCount());
    }

    @Test
    public void theBannerAdShowsUnlessTheProFlagIsSet() {
        assertTrue(hasAd(main.getWindow().getDecorView()));
        MainActivity.prefs.edit().putBoolean("proVer", true).commit();
        MainActivity pro = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second MainActivity built after proVer is saved must show no AdView anywhere in its
        // window.
        assertFalse(hasAd(pro.getWindow().getDecorView()));
    }

    @Test
    public void useCountersAreKeptAcrossARestart() throws Exception {
        // The same entry is marked twice, so its counter reads 2 below.
        EditGroup.markContactsUsed(main, new ArrayList<>(Arrays.asList(2, 2)));
        // Emptying the static list makes the new activity load contacts again; contactsFromFile
        // shows that the first copy came from the saved file, and after the provider load the
        // counter and last-contact time are still there.
        MainActivity.contacts = new ArrayList<>();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.contactsFromFile);
        assertEquals(2, MainActivity.contacts.get(2).timesContacted);
        waitFor(() -> MainActivity.contactsLoaded);
        assertEquals("Carla Ruiz", MainActivity.contacts.get(2).displayName);
        assertEquals(2, MainActivity.contacts.get(2).timesContacted);
        assertTrue(MainActivity.contacts.get(2).lastTimeContacted > 0);
    }
}
