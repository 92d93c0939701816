/*
 * Prepares the contacts provider for a run: registers the given ContactsProvider class under the
 * contacts authority, grants the contact, account and call permissions, then turns each line of a
 * pipe-separated sample file into a raw contact with name, phone, email and group-membership data
 * rows. Accounts and groups are created the first time a line names them. The returned map lets
 * tests find a group's id by its "account/title" key.
 */
package com.syvovo.madcontactgroups;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of a run: registers the contacts stand-in, fills it from a sample file in the
 * format of stubs/sample_contacts.txt, adds the phone's accounts and grants the permissions.
 */
public final class SampleContacts {
    private SampleContacts() {
    }

    /** Group ids by "account/title". */
    public static Map<String, Long> fill(Context context, String sampleFile, Class<? extends ContactsProvider> provider) throws IOException {
        Robolectric.setupContentProvider(provider, ContactsContract.AUTHORITY);
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.GET_ACCOUNTS", "android.permission.CALL_PHONE");
        ContentResolver cr = context.getContentResolver();
        Map<String, Long> groups = new HashMap<>();
        // Lines starting with "#" and blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(sampleFile), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            // Fields: 0 name, 1 family name, 2 "name/type" account or "-", 3 starred flag, 4
            // phones, 5 emails, 6 group titles; limit -1 keeps trailing empty fields, so f[6]
            // exists even when a line ends in "||".
            String[] f = line.split("\\|", -1);
            String accountName = null, accountType = null;
            if (!f[2].equals("-")) {
                accountName = f[2].split("/")[0];
                accountType = f[2].split("/")[1];
                Account account = new Account(accountName, accountType);
                // An account is added only once, however many lines name it.
                if (!Arrays.asList(AccountManager.get(context).getAccounts()).contains(account))
                    shadowOf(AccountManager.get(context)).addAccount(account);
            }
            ContentValues raw = new ContentValues();
            raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
            raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
            // For "-" both account columns are null, which makes a raw contact with no account.
            long rawId = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
            // For StructuredName, DATA1 is the display name and DATA3 the family name.
            insert(cr, rawId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, f[0], null, f[1]);
            for (String number : split(f[4]))
                insert(cr, rawId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number.split(":", 2)[1], number.split(":")[0], null);
            for (String email : split(f[5]))
                insert(cr, rawId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email.split(":", 2)[1], email.split(":")[0], null);
            // Commas become semicolons, so either one separates group titles.
            for (String title : split(f[6].replace(',', ';'))) {
                // A contact with no account gives the key "/title", and its group row gets an
                // empty account name and type.
                String key = (accountName == null ? "" : accountName) + "/" + title;
                if (!groups.containsKey(key)) {
                    ContentValues group = new ContentValues();
                    group.put(ContactsContract.Groups.TITLE, title);
                    group.put(ContactsContract.Groups.ACCOUNT_NAME, accountName == null ? "" : accountName);
                    group.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType == null ? "" : accountType);
                    groups.put(key, ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, group)));
                }
                insert(cr, rawId, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groups.get(key)), null, null);
            }
            // STARRED belongs to the aggregated contact, so the contact id is looked up from the
            // raw contact first.
            if (f[3].equals("1")) {
                ContentValues starred = new ContentValues();
                starred.put(ContactsContract.Contacts.STARRED, 1);
                cr.update(ContactsContract.Contacts.CONTENT_URI, starred, ContactsContract.Contacts._ID + "=?",
                        new String[]{String.valueOf(contactId(cr, rawId))});
            }
        }
        return groups;
    }

    /**
     * Reads the CONTACT_ID of a raw contact; the raw contact must exist, since the result of
     * moveToFirst is not checked.
     */
    static long contactId(ContentResolver cr, long rawId) {
        Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(rawId)}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static String[] split(String list) {
        // An empty field gives no entries, because "".split(";") would give one empty entry.
        return list.isEmpty() ? new String[0] : list.split(";");
    }

    /**
     * Writes one data row of the given mime type; a null data2 or data3 is stored as null.
     */
    private static void insert(ContentResolver cr, long rawId, String mimeType, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, data2);
        values.put(Data.DATA3, data3);
        cr.insert(Data.CONTENT_URI, values);
    }
}
