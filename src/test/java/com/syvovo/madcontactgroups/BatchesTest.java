/*
 * Checks that saving a group with many members splits the provider writes into batches. A provider
 * subclass records the size of each applyBatch call, and the base class registers it through
 * provider(). The test adds 450 contacts to the Google account, reloads the main screen, then
 * creates a group of every shown contact and compares the recorded sizes.
 */
package com.syvovo.madcontactgroups;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Large changes reach the contacts provider in batches of at most 450 operations. */
public class BatchesTest extends AppTestBase {
    /**
     * Static because the framework creates the provider instance and the test cannot reach it.
     */
    static final List<Integer> batches = new ArrayList<>();

    public static class CountingProvider extends ContactsProvider {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
            // Records the batch size before handing the batch on, so the list reflects each call
            // even if the batch fails.
            batches.add(operations.size());
            return super.applyBatch(operations);
        }
    }

    @Override
    protected Class<? extends ContactsProvider> provider() {
        return CountingProvider.class;
    }

    @Test
    public void aNewGroupOf455MembersIsWrittenIn450AndThen5() throws Exception {
        for (int i = 0; i < 450; i++) {
            ContentValues raw = new ContentValues();
            raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "alex@gmail.com");
            raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
            long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
            ContentValues name = new ContentValues();
            name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            name.put(ContactsContract.Data.DATA1, "Member " + i);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        }
        // The activity from startApp loaded before these contacts existed, so a new one is started
        // and awaited to load all of them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.contactsLoaded && MainActivity.emailsLoaded && MainActivity.smsLoaded);

        main.findViewById(R.id.btnNewGroup).performClick();
        EditGroup editor = next(main, EditGroup.class).get();
        settle();
        ((EditText) editor.findViewById(R.id.groupname)).setText("Everyone");
        // Select-all on the right pane, then the left arrow, makes all 455 shown contacts members:
        // the 450 new ones plus the five sample contacts of the account.
        editor.onClickSAContacts(null);
        editor.findViewById(R.id.leftbtn).performClick();
        // Drops whatever was recorded while the contacts were set up, so only the save's batches
        // remain.
        batches.clear();
        menu(editor, R.id.action_save);
        settle();
        // 455 operations: one full batch of 450, then the remaining 5.
        assertEquals(Arrays.asList(450, 5), batches);
    }
}
