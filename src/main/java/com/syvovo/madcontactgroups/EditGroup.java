package com.syvovo.madcontactgroups;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.makeramen.roundedimageview.RoundedImageView;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditGroup extends AdActivity {

    /**
     * -1 means no contact is being opened.
     */
    static int pendingContactIndex = -1;


    static boolean isGridView;
    /** Default group photos */
    private static int[] defaultGroupPhotos = {R.drawable.contactgroup1,
            R.drawable.contactgroup2,
            R.drawable.contactgroup3};

    private static boolean dataChanged = false;

    /**
     * Returns indices into MainActivity.contacts. groupId -1 means all, -3 starred, -4 without a
     * group, and any other value is a group row id. Keys with no match in MainActivity.contacts
     * are dropped.
     */
    public static ArrayList<Integer> getGroupMemberIndices(Context context, int groupId) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
        String whereClause = null;
        String[] selArgs = null;

        // For -1 there is no filter, so every data row of every contact is read.
        if (groupId == -1)//all
        {
        } else if (groupId == -3)//starred
        {
            whereClause = ContactsContract.Data.STARRED + "=1";
        } else if (groupId == -4)//w/o group
        {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
            whereClause = ContactsContract.Data.MIMETYPE + "=?";
            selArgs = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
        } else {
            whereClause = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId;
        }

        Cursor cur = cr.query(uri, projection, whereClause, selArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        int cLookupColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
        int cGroupRowColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
        ArrayList<String> membersKeys = new ArrayList<>();

        int contactsSize = MainActivity.contacts.size();
        if (groupId == -4) {
            ArrayList<String> ids = new ArrayList<>();
            for (ArrayList<MainActivity.GroupData> as : MainActivity.groups.values())
                for (MainActivity.GroupData s : as)
                    if (!s.title.equals("My Contacts"))//skip My Contacts
                        ids.add(s.groupId);

            Set<String> withGroups = new LinkedHashSet<>();
            try {
                while (cur.moveToNext()) {
                    // Group ids are stored as strings, so the cursor value is read as a string to
                    // match them. A contact counts as grouped if any of its membership rows hits a
                    // listed group.
                    if (ids.contains(cur.getString(cGroupRowColumn)))//contact has group
                        withGroups.add(cur.getString(cLookupColumn));
                }
            } catch (final NullPointerException ex) {
                return new ArrayList<>();
            } finally {
                if (cur != null)
                {
                    cur.close();
                    cur = null;
                }
            }

            membersKeys = new ArrayList<>();
            for (int i = 0; i < contactsSize; i++)
                membersKeys.add(MainActivity.contacts.get(i).lookupKey);
            // removeAll drops every occurrence of each grouped key. The rest keeps the order of
            // MainActivity.contacts, not the query's name order.
            membersKeys.removeAll(withGroups);//only w/o groups left
        } else {
            try {
                while (cur.moveToNext()) membersKeys.add(cur.getString(cLookupColumn));
            } catch (final NullPointerException ex) {
                return new ArrayList<>();
            } finally {
                if (cur != null)
                {
                    cur.close();
                    cur = null;
                }
            }
        }

        ArrayList<Integer> members = new ArrayList<>();
        int membersKeysSize = membersKeys.size();
        // Linear search per key. The first contact with the same lookup key wins.
        for (int a = 0; a < membersKeysSize; a++)
            for (int b = 0; b < contactsSize; b++) {
                if (membersKeys.get(a).equals(MainActivity.contacts.get(b).lookupKey)) {
                    members.add(b);
                    break;
                }
            }

        return members;
    }

    /**
     * Returns the map's keys ordered by their string values with a locale collator at tertiary
     * strength, so case and accents break ties. A failed comparison counts as equal. Because
     * Collections.sort is stable, equal values keep map insertion order. Keys are cast to Integer.
     */
    private <K extends java.lang.Comparable<Integer>, V extends java.lang.Comparable<String>> ArrayList<Integer> sortKeysByValue(final Map<K, V> map) {
        final Collator collator = Collator.getInstance(getResources().getConfiguration().locale);
        collator.setStrength(Collator.TERTIARY);

        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                try {
                    return collator.compare(o1.getValue(), (o2.getValue()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
            }
        });
        ArrayList<Integer> keys = new ArrayList<>();
        for (Map.Entry<K, V> entry : list)
            keys.add((Integer) entry.getKey());

        return keys;
    }

    /**
     * Returns contact indices ordered by sortMode: 0 display name, 1 times contacted, 2 last time
     * contacted, 3 alternative name. allIndices uses every contact, and otherwise contactIndices
     * is used.
     */
    private ArrayList<Integer> getSortedIndices(boolean allIndices, ArrayList<Integer> contactIndices) {
        ArrayList<Integer> keysSorted = new ArrayList<>();
        ArrayList<Integer> keys;
        int sz;
        if (allIndices) {
            keys = new ArrayList<>();
            sz = MainActivity.contacts.size();

            for (int c = 0; c < sz; c++)
                keys.add(c);

            // In mode 0 the contacts list is taken as already in name order and returned
            // unchanged. A pending refresh falls through to a real name sort.
            if (sortMode == 0)
            {
                for (int c = 0; c < sz; c++) keysSorted.add(c);
                if (!MainActivity.refreshPending) return keysSorted;
            }

        } else {
            keys = contactIndices;
            sz = keys.size();
        }

        Map<Integer, String> map = new LinkedHashMap<>();
        for (int c = 0; c < sz; c++)
            map.put(keys.get(c), MainActivity.contacts.get(keys.get(c)).displayName);

        // The name sort runs first, so the maps below are filled in name order. Mode 0 has no case
        // and ends here.
        keysSorted = sortKeysByValue(map);//sort by display name
        switch (sortMode) {
            case 1: {
                Map<Integer, Integer> countMap = new LinkedHashMap<>();
                for (int a = 0; a < sz; a++)
                    countMap.put(keysSorted.get(a), MainActivity.contacts.get((keysSorted.get(a))).timesContacted);
                // The int sort returns an array, so it is wrapped into a mutable list.
                keysSorted = new ArrayList<>(Arrays.asList(sortKeysByIntValue(countMap)));
                break;
            }

            case 2: {
                Map<Integer, Long> timeMap = new LinkedHashMap<>();
                for (int a = 0; a < sz; a++)
                    timeMap.put(keysSorted.get(a), MainActivity.contacts.get((keysSorted.get(a))).lastTimeContacted);
                keysSorted = new ArrayList<>(Arrays.asList(sortKeysByLongValue(timeMap)));
                break;
            }

            case 3:
                map = new LinkedHashMap<>();
                for (int a = 0; a < sz; a++)
                    map.put(keysSorted.get(a), MainActivity.contacts.get((keysSorted.get(a))).nameAlternative);
                keysSorted = sortKeysByValue(map);
                break;
        }

        return keysSorted;
    }

    private void openContact(int contactIndex, String lookupKey) {
        // Remembered so the result of request 101 can be tied to the opened contact.
        pendingContactIndex = contactIndex;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                    "vnd.android.cursor.item/contact");
            startActivityForResult(intent, 101);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Toast.makeText(getBaseContext(), "Unable to open contact.", Toast.LENGTH_LONG).show();
        }
    }

    /** Fills the member list; for -5 fills the contacts list as well */
    private void setListAdapters(int listGroupId, boolean reload) {
        if (groupId != -1) {
            // -5 rebuilds only the contacts list. The member list keeps its current indices and is
            // not reloaded.
            if (listGroupId != -5 && reload) {
                groupContactIds = getGroupMemberIndices(this, listGroupId);
                // Query results already come in localized name order, so only other modes or a
                // pending refresh need a re-sort.
                if (sortMode != 0 || MainActivity.refreshPending)
                    groupContactIds = getSortedIndices(false, groupContactIds);
            }
            ContactListAdapter adapter = contactAdapter = new ContactListAdapter(getBaseContext(), memberList,
                    groupContactIds, onlyNumbers, onlyScreen, accountName);
            memberList.setAdapter(adapter);
            memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (contactClickOpen) {
                        // The row position maps to a contact index through the adapter's index
                        // list, not directly to MainActivity.contacts.
                        int contactIndex = (Integer) contactAdapter.getContactIndices().get(position);
                        openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                        // When a tap opens the contact, the row is unchecked again so the tap
                        // leaves no selection.
                        memberList.setItemChecked(position, false);
                    }
                    updateSelectionState();
                }
            });
            memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // With tap-to-open, a long press toggles the check. Otherwise the long press
                    // opens the contact.
                    if (contactClickOpen) {
                        if (memberList.isItemChecked(position))
                            memberList.setItemChecked(position, false);
                        else
                            memberList.setItemChecked(position, true);
                    } else {
                        int contactIndex = (Integer) contactAdapter.getContactIndices().get(position);
                        openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                    }
                    updateSelectionState();
                    return true;
                }
            });
        }
        if (listGroupId == -5) {
            ContactListAdapter adapter = new ContactListAdapter(getBaseContext(), contactsList, contactIds,
                    onlyNumbers, onlyScreen, accountName);
            contactsAdapter = adapter;
            contactsList.setAdapter(adapter);
            contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In pick mode, any press returns the contact's lookup URI with result code
                    // 201 and closes the screen.
                    if (isPickMode) {
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                MainActivity.contacts.get((Integer) contactsAdapter.getContactIndices().get(position)).lookupKey);
                        Intent intent = new Intent();
                        intent.setData(uri);
                        setResult(201, intent);
                        finish();
                    } else {
                        if (contactClickOpen) {
                            int contactIndex = (Integer) contactsAdapter.getContactIndices().get(position);
                            openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                            contactsList.setItemChecked(position, false);
                        }
                        updateSelectionState();
                    }
                }
            });
            contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (isPickMode) {
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                MainActivity.contacts.get((Integer) contactsAdapter.getContactIndices().get(position)).lookupKey);
                        Intent intent = new Intent();
                        intent.setData(uri);
                        setResult(201, intent);
                        finish();
                    } else {
                        if (contactClickOpen) {
                            if (contactsList.isItemChecked(position))
                                contactsList.setItemChecked(position, false);
                            else
                                contactsList.setItemChecked(position, true);
                        } else {
                            int contactIndex = (Integer) contactsAdapter.getContactIndices().get(position);
                            openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                        }
                        updateSelectionState();
                    }
                    return true;
                }
            });
        }
    }

    private int committedCount = 0;

    private int lastIndex = 0;


    private int allFilterPosition = 0;

    private String searchText = "";
    private String accountType = "";

    /** If a click opens the contact and a long press checks it */
    private boolean contactClickOpen = false;
    private boolean changed = false;

    private boolean contentChanged = false;
    private boolean contactsChanged = false;
    private boolean hasError;
    private int groupPos;
    private int groupId;
    private int memberCount;
    private String groupName, initialGroupName;

    private boolean isPickMode = false;

    private TextView contactsCountText;
    private EditText groupNameEdit;
    private RoundedImageView groupImage;
    private boolean hasChanges;
    private ImageView filterIndicator, callButton, smsButton, deleteButton, deleteButton2,
            addButton, addButton2, rightButton, leftButton, favoriteButton;
    private AlertDialog dialog;
    private Bitmap originalPhoto, photoBitmap;
    private String currentRingtone, pendingCallNumber, filterText = "";
    private boolean imageSaveFailed, allContactsHidden;
    private ArrayList<Integer> groupContactIds, contactIds, originalContactIds, originalMemberIds, checkedIds, removedIds;
    private ContactListAdapter contactsAdapter, contactAdapter;
    private int sortMode, originalCount;
    private boolean autoLoad = true;
    private TextView contactsSelectedText;
    private View bottomBar;
    private Menu menu;
    private Spinner filterSpinner;
    private SearchView groupSearchView, contactSearchView;
    private boolean onlyNumbers, onlyScreen;
    private String accountName;
    private AbsListView currentListView, memberList, contactsList;
    private SmsContactAdapter extraAdapter;
    private EmailContactAdapter emailAdapter;
    private BroadcastReceiver contactsReceiver;
    private AsyncTask<Void, Void, Void> loadMembersTask;
    private Animation spinAnimation;
    private AsyncTask<Void, Void, Void> callTask;
    private AsyncTask<Void, Void, Void> loadContactsTask;
    private AsyncTask<Void, Void, Void> saveTask;
    private AsyncTask<Void, Void, Void> refreshTask;
    private AsyncTask<Void, Void, Boolean> mergeTask;

    /**
     * Adds group 2's members to group 1, then deletes group 2. The context must be an Activity
     * because it is cast to one to set the result and finish.
     */
    public static void mergeGroups(final Context context, final int groupId1, final int groupId2) {

        final ArrayList<Integer> ul = getGroupMemberIndices(context, groupId1);
        final ArrayList<Integer> members = getGroupMemberIndices(context, groupId2);
        // Only contacts of group 2 that are not already in group 1 are inserted, so no duplicate
        // membership rows are created.
        members.removeAll(ul);

        View reminderView = LayoutInflater.from(context).inflate(R.layout.btn_merge, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setView(reminderView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final Animation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(400);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new DecelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (alertDialog != null)
                    alertDialog.dismiss();

                ((Activity) context).finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                alertDialog.show();
                reminderView.startAnimation(rotation);
            }

            @Override
            protected Boolean doInBackground(Void... arg) {
                // The merge runs at foreground priority so the inserts finish while the blocking
                // dialog is shown.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                final ContentResolver cr = context.getContentResolver();
                final Uri uri = ContactsContract.Data.CONTENT_URI;
                final String insertMimeType = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
                ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

                // Member indices are turned into raw contact ids, because membership rows belong
                // to raw contacts.
                final Long[] ids = getRawContactIds(context, members);

                try {
                    int count = 0;
                    for (Long c : ids) {
                        final ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, c);
                        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId1);
                        values.put(ContactsContract.Data.MIMETYPE, insertMimeType);
                        operationList.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                        count++;
                        // Each applyBatch call carries at most 450 inserts, so a large merge is
                        // split into several batches instead of one oversized batch to the
                        // Contacts provider.
                        if (count >= 450) {
                            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
                            operationList = new ArrayList<>();
                            count = 0;
                        }
                    }

                    // This sends the remainder, which is empty when no ids were found or the count
                    // ended on an exact multiple of 450.
                    cr.applyBatch(ContactsContract.AUTHORITY, operationList);

                    // Observers of contacts, data and groups are notified so open lists reload
                    // after the merge.
                    cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, true);
                    cr.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
                    cr.notifyChange(ContactsContract.Groups.CONTENT_URI, null, true);

                    //remove group
                    EditGroup.startGroupTask(context, groupId2, true, false);

                } catch (final Exception e) {
                    Crashlytics.logException(e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A repeat count of 0 lets the current turn complete. The animation then ends and
                // onAnimationEnd dismisses the dialog.
                rotation.setRepeatCount(0);

                if (success) {
                    Toast.makeText(context, context.getResources().getString(R.string.merge_done), Toast.LENGTH_LONG).show();
                    ((Activity) context).setResult(200);
                } else
                    Toast.makeText(context, context.getString(R.string.merge_unable), Toast.LENGTH_LONG).show();

                ((Activity) context).finish();
            }
        }.execute(null);

    }

    /**
     * A progress dialog is shown only when the task is neither quiet nor adding members. The
     * context must be an Activity.
     */
    public static void startGroupTask(final Context context, int groupId, boolean quiet, boolean addMembers) {
        ProgressDialog pBar = null;
        if (!quiet && !addMembers) {
            pBar = new ProgressDialog(context);
        }

        new DeleteGroupTask((Activity) context, pBar, groupId, quiet).execute();
    }

    /**
     * Null views are ignored. Half alpha marks the view as disabled.
     */
    private void disableView(final View v) {
        if (v != null) {
            v.setEnabled(false);
            v.setAlpha(0.5f);
        }
    }

    static class AccountInfo {
        String name, type;
    }

    private void callNumber(String callNumber) {

        //check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // An unencoded # would start the URI fragment and cut off the number, so "*31#"
            // becomes "*31%23". The number is kept while permission request 2 is outstanding.
            pendingCallNumber = callNumber.replace("#", "%23");//encode # for the tel: URI

            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CALL_PHONE},
                    2);
        } else {
            try {
                //encode # for the tel: URI
                callNumber = callNumber.replace("#", "%23");
            } catch (Exception ex) {
            }

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            callIntent.setData(Uri.parse("tel:" + callNumber));
            try {
                startActivity(callIntent);
            } catch (Exception ex) {
                Toast.makeText(getBaseContext(), "Cannot make a call...", Toast.LENGTH_LONG).show();
                Crashlytics.logException(ex);
            }

            onClickDAMembers(null);
        }


    }

}
