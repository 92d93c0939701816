package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: the part of ContactsContract the app uses, on its own SQLite tables. Each raw contact is
 * its own contact. Data rows are read joined with their raw contact and contact, so selections on
 * lookup, contact_id, starred, mimetype, data1... run as written. A deleted group keeps its row
 * with the deleted flag set. Tests and the start command register it with Robolectric.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_LOOKUP = 3, RAW_CONTACTS = 4, DATA = 5,
            PHONES = 6, EMAILS = 7, GROUPS = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/emails", EMAILS);
        MATCHER.addURI(authority, "groups", GROUPS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No name: a fresh database in memory for each provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 15; i++)
                    dataColumns.append(", data").append(i).append(" TEXT");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, times_contacted INTEGER NOT NULL DEFAULT 0,"
                        + " last_time_contacted INTEGER NOT NULL DEFAULT 0, photo_uri TEXT)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL" + dataColumns + ")");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
                        + " account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
                String hasPhone = "EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                        + " WHERE r.contact_id = contacts._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";
                db.execSQL("CREATE VIEW view_contacts AS SELECT contacts.*, " + hasPhone + " AS has_phone_number FROM contacts");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                        + " contacts.lookup AS lookup, contacts.display_name AS display_name, contacts.starred AS starred,"
                        + " contacts.custom_ringtone AS custom_ringtone, contacts.times_contacted AS times_contacted,"
                        + " contacts.last_time_contacted AS last_time_contacted, contacts.photo_uri AS photo_uri, "
                        + hasPhone + " AS has_phone_number"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table or view a URI reads, and the condition its path adds. */
    private String[] target(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return new String[]{"view_contacts", null};
            case CONTACT_ID:
                return new String[]{"view_contacts", "_id = " + ContentUris.parseId(uri)};
            case CONTACT_LOOKUP:
                return new String[]{"view_contacts", "lookup = " + android.database.DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))};
            case RAW_CONTACTS:
                return new String[]{"raw_contacts", null};
            case DATA:
                return new String[]{"view_data", null};
            case PHONES:
                return new String[]{"view_data", "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"};
            case EMAILS:
                return new String[]{"view_data", "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'"};
            case GROUPS:
                return new String[]{"groups", null};
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String and(String pathCondition, String selection) {
        if (pathCondition == null)
            return selection;
        if (selection == null || selection.isEmpty())
            return pathCondition;
        return pathCondition + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        Cursor cursor = helper.getReadableDatabase().query(target[0], projection, and(target[1], selection),
                selectionArgs, null, null, sortOrder);
        // Sets the notification URI, but insert, update and delete here never call notifyChange,
        // so observers of this cursor are never told of changes; Android's provider notifies after
        // its writes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put("starred", 0);
                long contactId = db.insertOrThrow("contacts", null, contact);
                contact.put("lookup", "0r" + contactId);
                db.update("contacts", contact, "_id = " + contactId, null);
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", contactId);
                return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, raw));
            }
            case DATA: {
                long id = db.insertOrThrow("data", null, values);
                // A structured name gives its contact the display name.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    // Only data1 becomes the display name here, and a later update of the name row
                    // leaves it unchanged; Android's provider also builds the display name from
                    // the name parts and refreshes it on updates.
                    db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                            new Object[]{values.getAsString("data1"), values.getAsLong("raw_contact_id")});
                }
                return ContentUris.withAppendedId(uri, id);
            }
            case GROUPS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("groups", null, values));
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        String table = target[0].equals("view_contacts") ? "contacts" : target[0];
        if (table.equals("view_data"))
            table = "data";
        return helper.getWritableDatabase().update(table, values, and(target[1], selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] target = target(uri);
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT_ID:
            case CONTACT_LOOKUP: {
                // A contact goes with its raw contacts and their data.
                String contacts = "SELECT _id FROM contacts WHERE " + and(target[1], selection == null ? "1" : selection);
                String raws = "SELECT _id FROM raw_contacts WHERE contact_id IN (" + contacts + ")";
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + raws + ")", args(selectionArgs));
                db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (" + contacts + ")", args(selectionArgs));
                return db.delete("contacts", and(target[1], selection), selectionArgs);
            }
            case GROUPS: {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                // Only marks the group deleted, whoever calls; Android's provider removes the row
                // when the URI carries caller_is_syncadapter=true.
                return db.update("groups", deleted, selection, selectionArgs);
            }
            case DATA:
                return db.delete("data", selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Cannot delete from " + uri);
        }
    }

    private static Object[] args(String[] selectionArgs) {
        return selectionArgs == null ? new Object[0] : selectionArgs;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI; Android's provider returns the MIME type of contact, raw
        // contact, data and group URIs.
        return null;
    }
}
