/*
 * Loads the device's contacts, their emails and phone numbers, and the contact groups into static
 * fields, and shows the groups in an expandable list sectioned by account. On start it asks for
 * the contacts permission if needed. loadContacts then reads a cached JSON copy for a quick first
 * display, queries the provider in the background, and chains DetailsTask runs for emails and then
 * numbers, rewriting the cache after each. loadGroups rebuilds the group map after every load and
 * whenever a child screen returns. Tapping a group opens GroupButtons with the group's id, name
 * and position.
 */
package com.syvovo.madcontactgroups;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The group list and the app's start. It loads the contacts, their emails and numbers and the
 * groups into the statics that every other screen reads.
 */
public class MainActivity extends AdActivity {
    /**
     * Reassigned rather than filled in place: first to the cached list, then to the provider
     * result in onPostExecute.
     */
    static ArrayList<ContactData> contacts = new ArrayList<>();
    /**
     * Keyed by account name in display order: "def" first, then accounts in the order the provider
     * returns them, with the phone-only key moved to the end. Null until loadGroups first runs.
     */
    static LinkedHashMap<String, ArrayList<GroupData>> groups;
    /**
     * The keys of groups in the same order, so a section position in the expandable list maps to
     * its account key.
     */
    static ArrayList<String> groupNames;
    static SharedPreferences prefs;
    static float density = 1f;
    /** 0 square, 1 rounded, 2 round photos */
    static int photoStyle = 2;
    /**
     * Pixel edge lengths for the five photo sizes, filled in onCreate from 40, 48, 56, 72 and 96
     * dp. Example: at density 2 they become 80, 96, 112, 144 and 192.
     */
    static int[] photoSizes = new int[5];
    /**
     * Index into both photoSizes and sizeSteps; the default 2 means 56 dp photos with 16 sp text.
     */
    static int photoSizeIndex = 2;
    /** Text size in sp for each photo size */
    static int[] sizeSteps = {12, 14, 16, 18, 20};
    /**
     * Cleared when the background contact query delivers its result.
     */
    static boolean refreshPending;
    static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Each Loaded flag turns true when its background step finishes, and each FromFile flag marks
     * data that came from the cache. loadContacts resets all six before it starts.
     */
    static boolean contactsLoaded, contactsFromFile, emailsLoaded, emailsFromFile, smsLoaded, smsFromFile;
    /**
     * Hold the most recent background tasks; DetailsTask.start overwrites emailTask or phoneTask
     * on each run.
     */
    static AsyncTask<Void, Void, ArrayList<ContactData>> contactTask;
    static AsyncTask<Void, Void, Void> emailTask, phoneTask;

    private GroupListAdapter groupAdapter;

    /**
     * One contact. The emails and phones lists each end with a text entry that is not an address
     * or number, and emailLabels, phoneLabels and phoneTypes run parallel to them index by index.
     */
    static class ContactData {
        int id;
        String lookupKey, displayName, familyName, accountName;
        int timesContacted;
        long lastTimeContacted;
        Bitmap photo;
        boolean hasPhone;
        ArrayList<String> emails, emailLabels, phones, phoneLabels;
        ArrayList<Integer> phoneTypes;
    }

    /**
     * memberCount is kept as text. timesCount and lastTime come from preferences keyed by the id
     * plus the title.
     */
    static class GroupData {
        String title, groupId, accountName, accountType, memberCount;
        Bitmap photo;
        int timesCount;
        long lastTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything reads prefs, including makeGroup through loadGroups.
        prefs = getSharedPreferences("com.syvovo.madcontactgroups", Context.MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        int[] sizesDp = {40, 48, 56, 72, 96};
        // Must run before any photo is loaded, because loadPhoto indexes this array.
        for (int i = 0; i < sizesDp.length; i++)
            photoSizes[i] = Math.round(sizesDp[i] * density);
        // Read before any load, so the first query already scales photos to the chosen size.
        photoSizeIndex = prefs.getInt("photoSizeContacts", 2);
        setContentView(R.layout.activity_main);

        ExpandableListView groupList = findViewById(R.id.elvGroups);
        groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The section position selects the account key through groupNames, and the child
                // position selects the group in that account's list.
                GroupData group = groups.get(groupNames.get(groupPosition)).get(childPosition);
                int[] coordinates = new int[2];
                v.getLocationOnScreen(coordinates);
                Intent intent = new Intent(MainActivity.this, GroupButtons.class);
                intent.putExtra("position", childPosition);
                // groupId is stored as text; the "def" entries use -1 and -3, which parse to
                // negative ids.
                intent.putExtra("groupId", Integer.parseInt(group.groupId));
                intent.putExtra("groupName", group.title);
                // Carries the section key, which is "def" or the phone-only label for those
                // sections rather than an account name.
                intent.putExtra("groupAccountName", groupNames.get(groupPosition));
                intent.putExtra("coordinates", coordinates);
                // Request code 100 is shared with onClickNewGroup, and onActivityResult does not
                // check it.
                startActivityForResult(intent, 100);
                return true;
            }
        });

        // The banner is set up only when the proVer preference is unset or false.
        if (!prefs.getBoolean("proVer", false))
            initBannerAd();

        // When the permission is missing, loading waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            loadContacts();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the READ_CONTACTS answer, is checked; on a denial no load starts.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadContacts();
    }

    public void onClickNewGroup(View view) {
        startActivityForResult(new Intent(this, EditGroup.class), 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 202 reloads contacts and groups. Any other result, a cancel included,
        // rebuilds only the groups.
        if (resultCode == 202)
            loadContacts();
        else
            loadGroups();
    }

    /**
     * Reads the saved list first, so the screens can start on it, then the contacts provider in
     * the background. The groups follow the contacts, then the emails and the numbers.
     */
    private void loadContacts() {
        // Reset first, so screens reading these flags see that no data for this load has arrived
        // yet.
        contactsLoaded = emailsLoaded = smsLoaded = false;
        contactsFromFile = emailsFromFile = smsFromFile = false;
        // Read on the main thread before the task starts, and passed to the query too, so saved
        // counters and details can be reused.
        final ArrayList<ContactData> saved = readContacts(this);
        if (saved != null) {
            contacts = saved;
            contactsFromFile = emailsFromFile = smsFromFile = true;
            // Shows groups at once from the cached contacts; the all-contacts count is then the
            // cached list size.
            loadGroups();
        }
        // Taken once and handed to both the background query and the DetailsTask chain.
        final Context context = getApplicationContext();
        contactTask = new AsyncTask<Void, Void, ArrayList<ContactData>>() {
            @Override
            protected ArrayList<ContactData> doInBackground(Void... voids) {
                return queryContacts(context, saved);
            }

            @Override
            protected void onPostExecute(ArrayList<ContactData> loaded) {
                // Runs on the main thread, so the static list is swapped only after the whole
                // query has finished.
                contacts = loaded;
                refreshPending = false;
                contactsLoaded = true;
                // Rebuilds the groups from the fresh list, then starts the emails pass, which
                // later starts the numbers pass.
                loadGroups();
                DetailsTask.start(context, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the emails (or the numbers) of every contact. A cancelled task hands over to the other
     * kind and runs again after it.
     */
    private static class DetailsTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final boolean emails;

        DetailsTask(Context context, boolean emails) {
            this.context = context;
            this.emails = emails;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Captures the list current at start; if contacts is reassigned meanwhile, this pass
            // keeps working on the old list.
            List<ContactData> list = contacts;
            // Cancellation is checked between contacts, so a cancel takes effect after the current
            // contact finishes.
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                if (emails)
                    loadEmails(context, list.get(i));
                else
                    loadPhones(context, list.get(i));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (emails)
                emailsLoaded = true;
            else
                smsLoaded = true;
            // Each completed pass rewrites the cache, so the cache keeps the latest details even
            // if the next pass never ends.
            saveContacts(context, contacts);
            // Emails come first, then numbers. Example: a cancelled emails pass starts the numbers
            // pass, and when that finishes emailsLoaded is still false, so the emails pass starts
            // again.
            if (!emailsLoaded)
                start(context, true);
            else if (!smsLoaded)
                start(context, false);
        }

        @Override
        protected void onCancelled(Void v) {
            // A cancelled pass starts the opposite kind, whose onPostExecute then restarts
            // whichever kind is still unloaded.
            start(context, !emails);
        }

        /**
         * Replaces the stored reference for that kind, so a later cancel through emailTask or
         * phoneTask reaches only the newest task.
         */
        static void start(Context context, boolean emails) {
            if (emails)
                emailTask = new DetailsTask(context, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                phoneTask = new DetailsTask(context, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * One entry per contact in display name order. The use counters, and the emails and numbers
     * until they are read again, come from the saved entry with the same lookup key.
     */
    private static ArrayList<ContactData> queryContacts(Context context, ArrayList<ContactData> saved) {
        // Cached entries indexed by lookup key, so each provider row finds its saved counterpart
        // without a scan.
        HashMap<String, ContactData> savedByKey = new HashMap<>();
        if (saved != null)
            for (ContactData c : saved)
                savedByKey.put(c.lookupKey, c);
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContactData> list = new ArrayList<>();
        // Data rows repeat for each data item of a contact, so this set keeps the first row per
        // lookup key and each contact appears once.
        Set<String> keys = new HashSet<>();
        // Read from the Data table so the account name comes with each row; rows are ordered by
        // localized display name.
        Cursor cursor = cr.query(Data.CONTENT_URI, new String[]{Contacts.LOOKUP_KEY, Data.CONTACT_ID, Contacts.DISPLAY_NAME,
                        Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED, Contacts.PHOTO_URI, Contacts.HAS_PHONE_NUMBER,
                        ContactsContract.RawContacts.ACCOUNT_NAME},
                null, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        // A null cursor yields an empty list, which onPostExecute then installs as contacts.
        if (cursor == null)
            return list;
        while (cursor.moveToNext()) {
            String lookupKey = cursor.getString(0);
            if (!keys.add(lookupKey))
                continue;
            ContactData c = new ContactData();
            c.lookupKey = lookupKey;
            c.id = cursor.getInt(1);
            // Null becomes the empty string, because JSONObject.put drops a null value and
            // readContacts requires every key.
            c.displayName = cursor.getString(2) == null ? "" : cursor.getString(2);
            c.timesContacted = cursor.getInt(3);
            c.lastTimeContacted = cursor.getLong(4);
            c.hasPhone = cursor.getInt(6) > 0;
            c.accountName = cursor.getString(7) == null ? "" : cursor.getString(7);
            // One extra query per contact; when there is no structured name row, the display name
            // stands in.
            c.familyName = queryFamilyName(cr, c.id);
            if (c.familyName == null)
                c.familyName = c.displayName;
            // Decoded here on the background thread, scaled to the size that was chosen when the
            // query ran.
            c.photo = loadPhoto(cr, cursor.getString(5));
            ContactData old = savedByKey.get(lookupKey);
            // A cached counterpart supplies the counters, which replace the provider's values, and
            // the details, which saves two queries per contact until DetailsTask reads them again.
            if (old != null) {
                c.timesContacted = old.timesContacted;
                c.lastTimeContacted = old.lastTimeContacted;
                c.emails = old.emails;
                c.emailLabels = old.emailLabels;
                c.phones = old.phones;
                c.phoneTypes = old.phoneTypes;
                c.phoneLabels = old.phoneLabels;
            } else {
                loadEmails(context, c);
                loadPhones(context, c);
            }
            list.add(c);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the family name from the first structured name row of the contact, or null when
     * there is no row, no value or no cursor.
     */
    private static String queryFamilyName(ContentResolver cr, int contactId) {
        Cursor cursor = cr.query(Data.CONTENT_URI, new String[]{CommonDataKinds.StructuredName.FAMILY_NAME},
                Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?",
                new String[]{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(contactId)}, null);
        String familyName = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                familyName = cursor.getString(0);
            cursor.close();
        }
        return familyName;
    }

    /**
     * Returns a square bitmap photoSizes[photoSizeIndex] pixels wide, stretched to fit whatever
     * its shape, or null when there is no URI or opening or decoding throws.
     */
    private static Bitmap loadPhoto(ContentResolver cr, String photoUri) {
        if (photoUri == null)
            return null;
        try (InputStream input = cr.openAssetFileDescriptor(Uri.parse(photoUri), "r").createInputStream()) {
            return Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input),
                    photoSizes[photoSizeIndex], photoSizes[photoSizeIndex], true);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads one contact's emails and numbers again, after it was edited. */
    static void loadContactDetails(Context context, int index) {
        loadEmails(context, contacts.get(index));
        loadPhones(context, contacts.get(index));
    }

    /** The list ends with no_email when there is none, else with dont_send. */
    private static void loadEmails(Context context, ContactData contact) {
        // Indexed by the provider's email type column to build each label.
        String[] emailTypes = context.getResources().getStringArray(R.array.emailtypes_names);
        ArrayList<String> emails = new ArrayList<>();
        ArrayList<String> emailLabels = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI,
                new String[]{CommonDataKinds.Email.DATA1, CommonDataKinds.Email.DATA2},
                CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(contact.id)}, null);
        while (cursor != null && cursor.moveToNext()) {
            String email = cursor.getString(0);
            // Skips null and repeated addresses so each appears once and the labels list stays
            // aligned with it.
            if (email == null || emails.contains(email))
                continue;
            emails.add(email);
            // A type outside the array's range throws here, and the label falls back to the bare
            // address.
            try {
                emailLabels.add(email + " - " + emailTypes[cursor.getInt(1)]);
            } catch (Exception e) {
                emailLabels.add(email);
            }
        }
        if (cursor != null)
            cursor.close();
        // Example: two addresses give three entries, the last being the dont_send text; no address
        // gives the single no_email entry.
        String last = context.getString(emails.isEmpty() ? R.string.no_email : R.string.dont_send);
        emails.add(last);
        emailLabels.add(last);
        contact.emails = emails;
        contact.emailLabels = emailLabels;
    }

    /** The list ends with no_number when there is none, else with dont_send; both of type 0. */
    private static void loadPhones(Context context, ContactData contact) {
        String[] phoneTypes = context.getResources().getStringArray(R.array.phonetypes_names);
        ArrayList<String> phones = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE},
                Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contact.id)}, null);
        while (cursor != null && cursor.moveToNext()) {
            String number = cursor.getString(0);
            if (number == null || phones.contains(number))
                continue;
            phones.add(number);
            int type = cursor.getInt(1);
            types.add(type);
            // Checked by range rather than by catching, as loadEmails does; an unknown type leaves
            // the bare number as the label.
            labels.add(type >= 0 && type < phoneTypes.length ? number + " - " + phoneTypes[type] : number);
        }
        if (cursor != null)
            cursor.close();
        String last = context.getString(phones.isEmpty() ? R.string.no_number : R.string.dont_send);
        phones.add(last);
        types.add(0);
        labels.add(last);
        contact.phones = phones;
        contact.phoneTypes = types;
        contact.phoneLabels = labels;
    }

    /**
     * The groups that are not deleted, by account name, after "def" with the all-contacts and
     * starred entries; the phone's own groups come last.
     */
    private void loadGroups() {
        LinkedHashMap<String, ArrayList<GroupData>> map = new LinkedHashMap<>();
        ArrayList<GroupData> def = new ArrayList<>();
        // The pseudo-group ids -1 and -3 stand for all contacts and starred; the all-contacts
        // count is the size of whichever list is current, cached or fresh.
        def.add(makeGroup("-1", getString(R.string.all_contacts), "def", "", String.valueOf(contacts.size())));
        def.add(makeGroup("-3", getString(R.string.starred), "def", "",
                String.valueOf(countMembers(Data.STARRED + "=1", null))));
        map.put("def", def);
        String phoneOnly = getString(R.string.phone_only);
        Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
                        ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE},
                ContactsContract.Groups.DELETED + "=0", null,
                ContactsContract.Groups.ACCOUNT_NAME + ", " + ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");
        while (cursor != null && cursor.moveToNext()) {
            String account = cursor.getString(2);
            // Groups with no account name go under the localized phone-only label.
            if (account == null || account.isEmpty())
                account = phoneOnly;
            String type = cursor.getString(3) == null ? "" : cursor.getString(3);
            // One count query per group, matching membership rows that point at this group's row
            // id.
            String count = String.valueOf(countMembers(CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=? AND "
                    + Data.MIMETYPE + "=?", new String[]{cursor.getString(0), CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}));
            // Accounts enter the map in the order of the query, which fixes their section order in
            // the LinkedHashMap.
            if (!map.containsKey(account))
                map.put(account, new ArrayList<GroupData>());
            map.get(account).add(makeGroup(cursor.getString(0), cursor.getString(1), account, type, count));
        }
        if (cursor != null)
            cursor.close();
        // Removing the key and putting it back moves phone-only to the end of the insertion order.
        if (map.containsKey(phoneOnly))
            map.put(phoneOnly, map.remove(phoneOnly));
        groups = map;
        // Rebuilt together with groups so that list positions match keys.
        groupNames = new ArrayList<>(map.keySet());
        ExpandableListView groupList = findViewById(R.id.elvGroups);
        // The adapter is created once per activity, and later loads hand it the new map.
        if (groupAdapter == null) {
            groupAdapter = new GroupListAdapter(this, groups, false);
            groupList.setAdapter(groupAdapter);
        } else {
            groupAdapter.setGroups(groups);
        }
        // Every section starts expanded after each rebuild.
        for (int i = 0; i < groupNames.size(); i++)
            groupList.expandGroup(i);
    }

    private GroupData makeGroup(String id, String title, String account, String type, String count) {
        GroupData group = new GroupData();
        group.groupId = id;
        group.title = title;
        group.accountName = account;
        group.accountType = type;
        group.memberCount = count;
        // Group photos are files named groupPhoto plus the id under files/group_photos; when there
        // is no file, photo stays null.
        File photo = new File(getFilesDir() + "/group_photos/", "groupPhoto" + id);
        if (photo.exists())
            group.photo = BitmapFactory.decodeFile(photo.getPath());
        // Example: id 5 and title Work read the keys 5Worktimes and 5Worklasttime, so a renamed
        // group starts its counters at 0.
        group.timesCount = prefs.getInt(id + title + "times", 0);
        group.lastTime = prefs.getLong(id + title + "lasttime", 0);
        return group;
    }

    /** Counts the distinct contacts among the data rows that the selection picks. */
    private int countMembers(String selection, String[] selectionArgs) {
        Cursor cursor = getContentResolver().query(Data.CONTENT_URI, new String[]{Data.LOOKUP_KEY}, selection, selectionArgs, null);
        Set<String> keys = new HashSet<>();
        while (cursor != null && cursor.moveToNext())
            keys.add(cursor.getString(0));
        if (cursor != null)
            cursor.close();
        return keys.size();
    }

    /** Keeps the list, without photos, in files/contacts.json for the next start. */
    static void saveContacts(Context context, ArrayList<ContactData> list) {
        try {
            JSONArray array = new JSONArray();
            for (ContactData c : list) {
                JSONObject o = new JSONObject();
                // These key names must match those that readContacts reads; one missing key makes
                // the whole read fail.
                o.put("id", c.id).put("lookupKey", c.lookupKey).put("displayName", c.displayName)
                        .put("familyName", c.familyName).put("accountName", c.accountName).put("hasPhone", c.hasPhone)
                        .put("timesContacted", c.timesContacted).put("lastTimeContacted", c.lastTimeContacted)
                        .put("emails", new JSONArray(c.emails)).put("emailLabels", new JSONArray(c.emailLabels))
                        .put("phones", new JSONArray(c.phones)).put("phoneTypes", new JSONArray(c.phoneTypes))
                        .put("phoneLabels", new JSONArray(c.phoneLabels));
                array.put(o);
            }
            // Replaces the whole file in one write; any failure is logged to Crashlytics and not
            // passed to the caller.
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "contacts.json"))) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /** The list saveContacts kept, or null when there is none. */
    private static ArrayList<ContactData> readContacts(Context context) {
        File file = new File(context.getFilesDir(), "contacts.json");
        if (!file.exists())
            return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // Sized from the file length, so the whole file is in memory before parsing.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full.
            while (read < bytes.length)
                read += in.read(bytes, read, bytes.length - read);
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            ArrayList<ContactData> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // A missing key or a wrong type throws, and the catch turns the whole read into
                // null, so a partial list is never returned.
                JSONObject o = array.getJSONObject(i);
                ContactData c = new ContactData();
                c.id = o.getInt("id");
                c.lookupKey = o.getString("lookupKey");
                c.displayName = o.getString("displayName");
                c.familyName = o.getString("familyName");
                c.accountName = o.getString("accountName");
                c.hasPhone = o.getBoolean("hasPhone");
                c.timesContacted = o.getInt("timesContacted");
                c.lastTimeContacted = o.getLong("lastTimeContacted");
                c.emails = strings(o.getJSONArray("emails"));
                c.emailLabels = strings(o.getJSONArray("emailLabels"));
                c.phones = strings(o.getJSONArray("phones"));
                c.phoneLabels = strings(o.getJSONArray("phoneLabels"));
                c.phoneTypes = new ArrayList<>();
                JSONArray types = o.getJSONArray("phoneTypes");
                for (int t = 0; t < types.length(); t++)
                    c.phoneTypes.add(types.getInt(t));
                list.add(c);
            }
            return list;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    private static ArrayList<String> strings(JSONArray array) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }

    /** Whether the add-on that shows group photos is installed. */
    static boolean isAddonInstalled(Context context) {
        try {
            // The package lookup throws NameNotFoundException when the package is absent, which
            // gives false.
            context.getPackageManager().getPackageInfo("com.syvovo.madcontactsads", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
