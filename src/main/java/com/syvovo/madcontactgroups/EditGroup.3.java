package com.syvovo.madcontactgroups;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.crashlytics.android.Crashlytics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EditGroup extends AdActivity {

    private AbsListView contactsList;
    private com.syvovo.madcontactgroups.ContactListAdapter contactsAdapter;
    private ArrayList<Integer> groupContactIds, allContactIds, removedIds, originalContactIds, originalMemberIds;
    private EditText groupNameEdit;
    private AbsListView memberList;
    private ImageView imageView;
    private int groupId;
    private boolean hasError, autoLoad = true, onlyNumbers, onlySameAccount;
    private String accountName, currentRingtone, initialGroupName, pendingCallNumber;
    private int committedCount = 0, sortMode;
    private SearchView groupSearchView, contactSearchView;
    private String accountType = "", filterText = "";
    private com.syvovo.madcontactgroups.ContactListAdapter contactAdapter;

    /**
     * Unchecks every position up to the backing list size. The contacts view is looked up on
     * demand, because it may not be bound yet.
     */
    private void clearCheckedItems(boolean members) {

        int numberOfItems;
        AbsListView listView;

        if (members) {

            listView = memberList;
            numberOfItems = groupContactIds.size();
        } else {

            if (contactsList == null)
                contactsList = findViewById(R.id.lv_contacts);

            listView = contactsList;

            numberOfItems = allContactIds.size();

        }

        for (int i = 0; i < numberOfItems; i++)
            listView.setItemChecked(i, false);
    }

    /**
     * Sort mode is re-read from preferences on every refresh. The contacts side is rebuilt only
     * for an existing group when refreshAllContacts is false.
     */
    private void refreshLists(boolean override, boolean refreshMembers, boolean refreshAllContacts) {

        sortMode = MainActivity.prefs.getInt("sortMode", 0);

        if (groupId != -1 && !refreshAllContacts) {

            clearCheckedItems(false);

            contactAdapter.setContacts(getSortedIndices(override, allContactIds));
            contactAdapter.applyFilters(onlyNumbers, onlySameAccount, accountName);
            contactAdapter.getFilter().filter(contactSearchView.getQuery());
            contactAdapter.notifyDataSetChanged();
            contactAdapter.updateSections();
        }

        // The override flag reaches the member list only when groupId is -1.
        override = groupId == -1 && override;

        clearCheckedItems(true);

        // Group id -2 keeps the in-memory member list instead of reloading it.
        if (groupId != -2 && refreshMembers)
            groupContactIds = getGroupMemberIndices(this, groupId);

        contactsAdapter.setContacts(getSortedIndices(override, groupContactIds));
        contactsAdapter.applyFilters(onlyNumbers, onlySameAccount, accountName);
        contactsAdapter.getFilter().filter(groupSearchView.getQuery());
        contactsAdapter.notifyDataSetChanged();
        contactsAdapter.updateSections();

    }

    /**
     * Keeps only accounts of type com.google or any type containing exchange; all other accounts
     * are dropped.
     */
    public static AccountInfo[] getGoogleAccounts(Context context) {

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        ArrayList<AccountInfo> accts = new ArrayList<>();

        for (Account ac : accounts) {

            if (ac.type.equals("com.google") || ac.type.contains("exchange")) {

                AccountInfo acc = new AccountInfo();

                acc.name = ac.name;
                acc.type = ac.type;

                accts.add(acc);
            }

        }

        return accts.toArray(new AccountInfo[accts.size()]);
    }

    static class AccountInfo {

        String name;
        String type;
    }

    /**
     * Runs one query per contact. A contact joined from several accounts has several raw contacts,
     * so the result can be longer than ids. A null cursor adds nothing.
     */
    public static Long[] getRawContactIds(Context c, ArrayList<Integer> ids) {

        ContentResolver cr = c.getContentResolver();

        String[] projection = new String[]{ContactsContract.RawContacts._ID};

        int size = ids.size();

        ArrayList<Long> rIds = new ArrayList<>();

        for (int i = 0; i < size; i++) {

            String contactId = String.valueOf(MainActivity.contacts.get(ids.get(i)).id);

            Cursor q = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{contactId}, null);

            if (q != null) {

                while (q.moveToNext())
                    rIds.add(q.getLong(0));

                q.close();
            }
        }

        return rIds.toArray(new Long[0]);
    }

    /**
     * Bumps the use count and last-used time of each listed contact. The contact list is saved
     * even when ids is null or empty.
     */
    static void markContactsUsed(Context c, ArrayList<Integer> ids) {

        if (ids != null && !ids.isEmpty()) {
            int size = ids.size();

            for (int i = 0; i < size; i++) {

                MainActivity.contacts.get(ids.get(i)).useCount++;
                MainActivity.contacts.get(ids.get(i)).lastUsed  = System.currentTimeMillis();
            }
        }

        MainActivity.saveContacts(c, MainActivity.contacts);
    }

    private void enableView(View view) {

        if(view!=null) {

            view.setEnabled(true);
            view.setAlpha(1f);
        }
    }

    /**
     * From API 24 the Html.fromHtml overload with flags is used, and the single-argument form is
     * used below that. The member action runs afterwards whether or not a mail client was found.
     */
    @SuppressLint("NewApi")
    private void sendEmail(String targetId) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{targetId});

        boolean sentWith = MainActivity.prefs.getBoolean("sentWith", true);

        String listURL = "https://play.google.com/store/apps/details?id=com.example.contactgroups";

        String body = "<a href=\"" + listURL + "\">" + listURL + "</a></body></html>";

        if (sentWith)
            if (MainActivity.sdkVersion >= 24)
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
            else
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(body));

        try {

            startActivity(emailIntent);

        } catch (ActivityNotFoundException anf) {

            Crashlytics.logException(anf);

            Toast.makeText(this, "No email client found!", Toast.LENGTH_LONG).show();
        }

        onClickDAMembers(null);
    }

    /**
     * Writes the difference between the original and current member lists to the contacts
     * provider. Group id -1 writes nothing. With groupEdit false, the contacts list is compared
     * instead and the target group is taken from removedIds at committedCount.
     */
    private void saveGroupChanges(boolean groupEdit) {

        if (groupId == -1)
            return;

        ArrayList<Integer> rawIdsToRemove = new ArrayList<>();
        ArrayList<Integer> rawIdsToAdd = new ArrayList<>();

        int theGroupId = groupId;

        ArrayList<Integer> currentSet = groupContactIds;
        ArrayList<Integer> originalSet = originalMemberIds;

        if (groupEdit) {

            // When filterText and accountType differ, the group is recreated through
            // startGroupTask and createGroup, and the diff below is never applied.
            if (!filterText.equals(accountType)) {

                startGroupTask(this, groupId, false, true);
                createGroup();
                return;
            } else
                saveGroupPhoto();
        } else {

            currentSet = allContactIds;
            originalSet = originalContactIds;
            theGroupId = removedIds.get(committedCount);

        }

        // The diff uses contains on lists, so it costs originalSize times currentSize. An id
        // listed twice in the original and absent now is queued for removal twice.
        int originalSize = originalSet.size();
        int currentSize = currentSet.size();

        for (int i = 0; i < originalSize; i++)
            if (!currentSet.contains(originalSet.get(i)))
                rawIdsToRemove.add(originalSet.get(i));

        for (int i = 0; i < currentSize; i++)
            if (!originalSet.contains(currentSet.get(i)))
                rawIdsToAdd.add(currentSet.get(i));

        try {

            ContentResolver cr = getContentResolver();

            //Update group if name or account has changed

            if (groupEdit) {
                if (theGroupId != -3 && (!groupNameEdit.getText().toString().equals(initialGroupName) || accountName != currentRingtone)) {

                    Uri URI = ContactsContract.Groups.CONTENT_URI;

                    String where = ContactsContract.Groups._ID + "=?";
                    String[] params = new String[]{String.valueOf(theGroupId)};

                    ContentValues groupInfo = new ContentValues();
                    groupInfo.put(ContactsContract.Groups.TITLE, groupNameEdit.getText().toString());
                    groupInfo.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);

                    String target = accountName;

                    // Phone-only groups are stored with an empty account name
                    if (target.equals(getResources().getString(R.string.phone_only)))
                        target = "";

                    groupInfo.put(ContactsContract.Groups.ACCOUNT_NAME, target);
                    cr.update(URI, groupInfo, where, params);
                }
            }

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            int unselectsCount = rawIdsToRemove.size(), selectsCount = rawIdsToAdd.size();
            // Operations are flushed every 450, so a large change goes out as several batches. A
            // batch that has already been applied stays applied if a later one throws.
            int counter = 0, maxOps = 450;

            // Group id -3 means favorites: membership is the STARRED flag on the aggregate
            // contact, keyed by contact id rather than raw contact id.
            if (theGroupId == -3) {   //work only with favorites

                Uri URI = ContactsContract.Contacts.CONTENT_URI;
                String onWhere = ContactsContract.Contacts._ID + "= ?";

                for (int i = 0; i < unselectsCount; i++) {

                    String[] whereClause = new String[]{String.valueOf(MainActivity.contacts.get(rawIdsToRemove.get(i)).id)};

                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, 0);

                    ops.add(ContentProviderOperation.newUpdate(URI).withSelection(onWhere, whereClause).withValues(values).build());

                    counter++;

                    if (counter >= maxOps) { //limit total operations in each batch

                        cr.applyBatch(ContactsContract.AUTHORITY, ops);
                        ops = new ArrayList<>();
                        counter = 0;
                    }
                }

                for (int i = 0; i < selectsCount; i++) {

                    String[] whereClause = new String[]{String.valueOf(MainActivity.contacts.get(rawIdsToAdd.get(i)).id)};

                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, 1);

                    ops.add(ContentProviderOperation.newUpdate(URI).withSelection(onWhere, whereClause).withValues(values).build());

                    counter++;

                    if (counter >= maxOps) { //limit total operations in each batch

                        cr.applyBatch(ContactsContract.AUTHORITY, ops);
                        ops = new ArrayList<>();
                        counter = 0;
                    }
                }

            } else //work only with normal groups
            {
                // Ordinary groups hold one GroupMembership data row per raw contact, with DATA1
                // set to the group id. Removal therefore deletes by raw contact, MIME type and
                // group id together.
                Uri URI = ContactsContract.Data.CONTENT_URI;
                String onMultiple = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?";

                Long[] rawContactIds = getRawContactIds(this, rawIdsToRemove);

                for (Long id : rawContactIds) {
                    String[] whereClause = new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(theGroupId)};

                    ops.add(ContentProviderOperation.newDelete(URI).withSelection(onMultiple, whereClause).build());

                    counter++;

                    if (counter >= maxOps) { //limit total operations in each batch

                        cr.applyBatch(ContactsContract.AUTHORITY, ops);
                        ops = new ArrayList<>();
                        counter = 0;
                    }

                }

                rawContactIds = getRawContactIds(this, rawIdsToAdd);

                for (Long id : rawContactIds) {

                    ContentValues values = new ContentValues();

                    values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
                    values.put(ContactsContract.Data.DATA1, theGroupId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

                    ops.add(ContentProviderOperation.newInsert(URI).withValues(values).build());

                    counter++;

                    if (counter >= maxOps) { //limit total operations in each batch

                        cr.applyBatch(ContactsContract.AUTHORITY, ops);
                        ops = new ArrayList<>();
                        counter = 0;
                    }
                }
            }

            // Sends whatever is left after the last flush. This may be an empty list when the
            // total was an exact multiple of 450.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);

            cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, true);
            cr.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            cr.notifyChange(ContactsContract.Groups.CONTENT_URI, null, true);

        } catch (Exception e) {

            hasError = true;
            Log.e("madcontactgroups", "exception", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the map keys ordered by descending value; for example, {1:5, 2:9} gives [2, 1].
     * Values must be Long and keys Integer, or the casts throw ClassCastException. The sort is
     * stable, so ties keep the map's iteration order.
     */
    private <K extends Comparable<Integer>, V extends Comparable<Long>> Integer[] sortKeysByValue2(final Map<K, V> map) {

        Comparator<Map.Entry<K, V>> valueComparator = new Comparator<Map.Entry<K, V>>() {

            @Override
            public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                V v1 = e1.getValue();
                V v2 = e2.getValue();
                // descending order by value
                return v2.compareTo((Long) v1);
            }
        };

        List<Map.Entry<K, V>> listOfEntries = new LinkedList<>(map.entrySet());
        Collections.sort(listOfEntries, valueComparator);

        Integer[] sortedKeys = new Integer[listOfEntries.size()];

        int counter = 0;

        for (Map.Entry<K, V> entry : listOfEntries) {

            sortedKeys[counter++] = (Integer) entry.getKey();
        }
        return sortedKeys;
    }

    /**
     * Swaps the given list for a plain multi-choice ListView at the same child index, so its place
     * in the parent is kept. The layout params cast requires the parent to be a LinearLayout.
     */
    @SuppressLint("NewApi")
    private ListView replaceWithListView(View oldList) {

        int oldListId = oldList.getId();

        ViewGroup parent = (ViewGroup) oldList.getParent();
        int index = parent.indexOfChild(oldList);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) oldList.getLayoutParams();

        parent.removeView(oldList);

        ListView list = new ListView(this);
        list.setLayoutParams(params);
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        list.setDivider(null);
        list.setDividerHeight(0);

        // Elevation exists only from API 21.
        if (MainActivity.sdkVersion >= 21)
            list.setElevation(4 * MainActivity.density);

        if (oldListId == R.id.lv_contacts || groupId == -1) {
            list.setFastScrollAlwaysVisible(true);
        }

        // Fast scrolling is enabled only in sort mode 0.
        if (MainActivity.prefs.getInt("sortMode", 0) == 0) {
            list.setFastScrollEnabled(true);
            list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        parent.addView(list, index);

        return list;
    }

}
