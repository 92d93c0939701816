package com.syvovo.madcontactgroups;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.syvovo.madcontactgroups.Utils.CheckedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Most screen state lives in instance fields that the nested AsyncTask classes reach through weak
 * references. A few flags are static, so they outlive a single instance of the activity.
 */
public class EditGroup extends AdActivity {

    /**
     * Index into MainActivity.contacts of the contact last opened or edited in the contacts app.
     * onActivityResult for request 101 reads it to reload that contact or drop it from the cache,
     * then sets it back to -1. It is static, so it keeps its value while the other app is in
     * front.
     */
    static int pendingContactIndex = -1;


    /**
     * Display style for both panes. The display-style dialog flips it at once as a preview, OK
     * writes it to the "isGridViewContacts" preference, and Cancel restores it from that
     * preference.
     */
    static boolean isGridView;
    /**
     * When true, result 201 is chosen instead of 200 on leaving through back or home, and in
     * DeleteGroupTask and SaveGroupTask. SaveGroupTask also puts the group name into its result
     * intent in that case.
     */
    private static boolean dataChanged = false;

    /**
     * Returns indices into MainActivity.contacts for a group id or one of the special codes. The
     * query runs on Data rows, so a contact appears once per data row and its lookup keys are
     * deduplicated. Each key is then matched against the cache by a linear scan, and keys with no
     * cached contact are dropped. The result follows the order of the keys: name order from the
     * query, or cache order for -4. A NullPointerException while reading the cursor yields an
     * empty list.
     */
    public static ArrayList<Integer> getGroupMemberIndices(Context context, int groupId) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
        String whereClause = null;
        String[] selArgs = null;

        // -1 uses no selection, so every data row is read, and every contact with at least one
        // data row is returned.
        if (groupId == -1)//all
        {
        } else if (groupId == -3)//starred
        {
            // Starred contacts: STARRED is a contact-level column that appears on each of the
            // contact's data rows.
            whereClause = ContactsContract.Data.STARRED + "=1";
        } else if (groupId == -4)//w/o group
        {
            // For -4 the group row id is read as well, so each membership row can be tested
            // against the known groups below.
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
            whereClause = ContactsContract.Data.MIMETYPE + "=?";
            selArgs = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
        } else {
            // Any other id selects membership rows whose group row id equals the given id; the
            // integer is written into the selection text directly.
            whereClause = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId;
        }

        // Localized collation by display name gives the key list alphabetical order, which callers
        // keep when sortMode is 0 and no refresh is pending.
        Cursor cur = cr.query(uri, projection, whereClause, selArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        int cLookupColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
        int cGroupRowColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
        ArrayList<String> membersKeys = new ArrayList<>();

        // Cached contact count; the loops below treat MainActivity.contacts as fixed while this
        // runs.
        int contactsSize = MainActivity.contacts.size();
        if (groupId == -4) {
            ArrayList<String> ids = new ArrayList<>();
            // Collects the ids of every cached group except those titled "My Contacts", so a
            // contact whose only membership is in such a group still counts as having no group.
            for (ArrayList<MainActivity.GroupData> as : MainActivity.groups.values())
                for (MainActivity.GroupData s : as)
                    if (!s.title.equals("My Contacts"))//skip My Contacts
                        ids.add(s.groupId);

            // LinkedHashSet keeps each grouped contact key once, however many membership rows that
            // contact has.
            Set<String> withGroups = new LinkedHashSet<>();
            try {
                while (cur.moveToNext()) {
                    // A membership row for one of the collected groups marks its contact as
                    // grouped; rows for other groups are ignored.
                    if (ids.contains(cur.getString(cGroupRowColumn)))//contact has group
                        withGroups.add(cur.getString(cLookupColumn));
                }
            } catch (final NullPointerException ex) {
                // An empty list is returned for a null-pointer failure; the finally block below
                // still closes the cursor.
                return new ArrayList<>();
            } finally {
                if (cur != null)
                {
                    cur.close();
                    cur = null;
                }
            }

            // Starts from every cached contact's key and removes the grouped ones, so the result
            // is in cache order rather than in the query's name order.
            membersKeys = new ArrayList<>();
            for (int i = 0; i < contactsSize; i++)
                membersKeys.add(MainActivity.contacts.get(i).lookupKey);
            // removeAll drops every occurrence of each grouped key. Example: cache keys [a, b, c]
            // with grouped set {b} leave [a, c].
            membersKeys.removeAll(withGroups);//only w/o groups left
        } else {
            // A contact yields one row per data item, so a key is added only the first time it
            // appears, which keeps the position of its first row in name order. The contains check
            // is linear, so this is quadratic in the row count.
            try {
                while (cur.moveToNext()) if (!membersKeys.contains(cur.getString(cLookupColumn))) membersKeys.add(cur.getString(cLookupColumn));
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

        // Maps each key to the first cache index with the same lookup key. Example: keys [a, b]
        // with cache keys [b, c, a] give [2, 0], following the key order rather than the cache
        // order.
        ArrayList<Integer> members = new ArrayList<>();
        int membersKeysSize = membersKeys.size();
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
     * Sorts the map entries by string value with a collator for the current locale at tertiary
     * strength, so differences in case and accents also order the entries, and returns the keys in
     * that order. Collections.sort is stable, so entries with equal values keep the map's
     * insertion order, which makes a LinkedHashMap's prior order the tie-breaker. A comparison
     * that throws is printed and counted as equal. Keys are cast to Integer, so only integer keys
     * may be passed.
     */
    private <K extends Comparable<Integer>, V extends Comparable<String>> ArrayList<Integer> sortKeysByValue(final Map<K, V> map) {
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
     * Returns contact indices ordered by sortMode: 0 by display name, 1 by times contacted (most
     * first), 2 by last time contacted (latest first), 3 by family name. With allIndices true it
     * orders every index of MainActivity.contacts and ignores contactIndices; otherwise it orders
     * the given list. Modes 1 to 3 first sort by display name so that, with a stable sort, ties on
     * the second key stay alphabetical. Example for mode 1: A(5), B(5), C(9) sort by name to [A,
     * B, C], then by count to [C, A, B].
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

            // For mode 0 over all indices, the identity order 0..n-1 is returned unchanged, unless
            // MainActivity.refreshPending is set (loadContactFromIntent sets it after appending a
            // contact at the end); in that case the full name sort runs.
            if (sortMode == 0)
            {
                for (int c = 0; c < sz; c++) keysSorted.add(c);
                if (!MainActivity.refreshPending) return keysSorted;
            }

        } else {
            keys = contactIndices;
            sz = keys.size();
        }

        // A LinkedHashMap keeps the input order, which the stable sort below uses to break ties on
        // equal names.
        Map<Integer, String> map = new LinkedHashMap<>();
        for (int c = 0; c < sz; c++)
            map.put(keys.get(c), MainActivity.contacts.get(keys.get(c)).displayName);

        // Every mode starts from this alphabetical order; mode 0 returns it unchanged, since the
        // switch has no case for 0.
        keysSorted = sortKeysByValue(map);//sort by display name
        switch (sortMode) {
            case 1: {
                // Entries are inserted in name order, so contacts with equal counts stay
                // alphabetical after the descending sort.
                Map<Integer, Integer> countMap = new LinkedHashMap<>();
                for (int a = 0; a < sz; a++)
                    countMap.put(keysSorted.get(a), MainActivity.contacts.get((keysSorted.get(a))).timesContacted);
                keysSorted = new ArrayList<>(Arrays.asList(sortKeysByIntegerValue(countMap)));
                break;
            }

            case 2: {
                // Same pattern with last-contact times; sortKeysByLongValue orders the most recent
                // first, and equal times keep alphabetical order.
                Map<Integer, Long> timeMap = new LinkedHashMap<>();
                for (int a = 0; a < sz; a++)
                    timeMap.put(keysSorted.get(a), MainActivity.contacts.get((keysSorted.get(a))).lastTimeContacted);
                keysSorted = new ArrayList<>(Arrays.asList(sortKeysByLongValue(timeMap)));
                break;
            }

            case 3:
                // Family names are sorted from the name-sorted order, so equal family names are
                // ordered by display name.
                map = new LinkedHashMap<>();
                for (int a = 0; a < sz; a++)
                    map.put(keysSorted.get(a), MainActivity.contacts.get((keysSorted.get(a))).familyName);
                keysSorted = sortKeysByValue(map);
                break;
        }

        return keysSorted;
    }

    /**
     * Stores the index for onActivityResult, then opens the contact's view screen by lookup URI
     * with request code 101; the result handler checks whether the contact still exists and either
     * reloads or removes it. When no activity can take the intent, the failure is logged and a
     * toast is shown, but pendingContactIndex stays set.
     */
    private void openContact(int contactIndex, String lookupKey) {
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

    /** Fills the contacts list; for -5 fills the member list as well */
    private void setListAdapters(int listGroupId, boolean reload) {
        // With groupId -1 there is no right pane (one list shows all contacts), so only the member
        // pane is set up.
        if (groupId != -1) {
            // -5 rebuilds the contacts list from its current indices. Any other id reloads them
            // from that group.
            if (listGroupId != -5 && reload) {
                // The group's indices come from the provider already in name order, so a re-sort
                // runs only for the other sort modes or when an appended contact is pending.
                allContactIds = getGroupMemberIndices(this, listGroupId);
                if (sortMode != 0 || MainActivity.refreshPending)
                    allContactIds = getSortedIndices(false, allContactIds);
            }
            // The adapter is also kept in contactAdapter, which the click listeners, refreshLists
            // and the selection helpers use to turn visible positions back into contact indices.
            ContactListAdapter adapter = contactAdapter = new ContactListAdapter(getBaseContext(), contactsList,
                    allContactIds, onlyNumbers, onlySameAccount, accountName);
            contactsList.setAdapter(adapter);
            contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list is in multiple-choice mode, so a tap has already toggled the row.
                    // In open mode the tap opens the contact and unchecks the row again; in select
                    // mode that toggle is the selection.
                    if (contactClickOpen) {
                        // position counts rows of the filtered list, so it is mapped through
                        // getVisibleContactIds rather than through allContactIds.
                        int contactIndex = contactAdapter.getVisibleContactIds().get(position);
                        openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                        contactsList.setItemChecked(position, false);
                    }
                    updateSelectionCounts();
                }
            });
            contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press swaps roles with a tap: in open mode it toggles the check by
                    // hand, otherwise it opens the contact. Returning true consumes the press, so
                    // no tap follows it.
                    if (contactClickOpen) {
                        if (contactsList.isItemChecked(position))
                            contactsList.setItemChecked(position, false);
                        else
                            contactsList.setItemChecked(position, true);
                    } else {
                        int contactIndex = contactAdapter.getVisibleContactIds().get(position);
                        openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                    }
                    updateSelectionCounts();
                    return true;
                }
            });
        }
        // -5 requests the member pane. LoadGroupTask and the display-style OK pass it, and the
        // right pane is rebuilt from its current allContactIds above without a reload.
        if (listGroupId == -5) {
            ContactListAdapter adapter = new ContactListAdapter(getBaseContext(), memberList, groupContactIds,
                    onlyNumbers, onlySameAccount, accountName);
            // contactsAdapter (with an s) serves the member pane, while contactAdapter serves the
            // right pane; both are read elsewhere, so keep them distinct.
            contactsAdapter = adapter;
            memberList.setAdapter(adapter);
            memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In pick mode a tap ends the activity with result 201 and the contact's
                    // lookup URI as data, instead of changing any selection.
                    if (isPickMode) {
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                MainActivity.contacts.get(contactsAdapter.getVisibleContactIds().get(position)).lookupKey);
                        Intent intent = new Intent();
                        intent.setData(uri);
                        setResult(201, intent);
                        finish();
                    } else {
                        if (contactClickOpen) {
                            int contactIndex = contactsAdapter.getVisibleContactIds().get(position);
                            openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                            memberList.setItemChecked(position, false);
                        }
                        updateSelectionCounts();
                    }
                }
            });
            memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press in pick mode returns the contact exactly as a tap does;
                    // otherwise it follows the same swapped roles as in the right pane.
                    if (isPickMode) {
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                MainActivity.contacts.get(contactsAdapter.getVisibleContactIds().get(position)).lookupKey);
                        Intent intent = new Intent();
                        intent.setData(uri);
                        setResult(201, intent);
                        finish();
                    } else {
                        if (contactClickOpen) {
                            if (memberList.isItemChecked(position))
                                memberList.setItemChecked(position, false);
                            else
                                memberList.setItemChecked(position, true);
                        } else {
                            int contactIndex = contactsAdapter.getVisibleContactIds().get(position);
                            openContact(contactIndex, MainActivity.contacts.get(contactIndex).lookupKey);
                        }
                        updateSelectionCounts();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Spinner position whose group fills the right pane. saveGroupChanges(false) reads its target
     * group id from filterGroupIds at this position, and allFilterPosition means the "not in a
     * group" entry.
     */
    private int filterPosition = 0;

    /**
     * Spinner position chosen last. It is held while the save prompt is open and is copied into
     * filterPosition once that prompt is answered or the save completes.
     */
    private int lastIndex = 0;


    /**
     * Account type the group is saved under. On save it is compared with initialAccountType to
     * choose between updating the group in place and recreating it.
     */
    private String accountType = "";

    /** If a click opens the contact and a long press checks it */
    private boolean contactClickOpen = false;
    /**
     * True once contacts were moved out of, or removed from, the right-pane group, meaning that
     * group has unsaved changes. It shows the right-pane save button and makes a spinner change
     * ask to save first.
     */
    private boolean changed = false;

    /**
     * Set when a save of the edited group is started while the right-pane group also has changes.
     * The first SaveGroupTask then leaves the activity open, and the answer to the right-pane
     * prompt closes it.
     */
    private boolean contentChanged = false;
    /**
     * Set when the contact cache changed in this screen (a contact added or deleted, a photo
     * reload failed, or the process was trimmed); SaveGroupTask then returns result 202.
     */
    private boolean contactsChanged = false;
    /**
     * Set by saveGroupChanges or createGroup when a provider write fails, and cleared in
     * SaveGroupTask.onPreExecute; onPostExecute reads it to choose the failure toast.
     */
    private boolean hasError;
    /**
     * Position of the edited group in its account's list in MainActivity.groups, taken from the
     * intent; initViews and the merge dialog index that list with it.
     */
    private int groupPos;
    /**
     * Provider group id, or a negative code: -1 all contacts, -2 new group, -3 starred.
     * createGroup replaces -2 with the new row's id.
     */
    private int groupId;
    private String groupName, initialGroupName;

    /**
     * Set in onCreate for ACTION_PICK or ACTION_GET_CONTENT, which also forces groupId to -1.
     */
    private boolean isPickMode = false;

    private TextView contactsCountText;
    private EditText groupNameEdit;
    private RoundedImageView groupImage;
    /**
     * Whether snackbars report adds, moves and removals. It follows the "hintGroupChange"
     * preference and says nothing about unsaved state.
     */
    private boolean hasChanges;
    private ImageView saveRightGroupButton, openButton, editButton, deleteButton, moveButton,
            emailButton, removeButton, leftButton, smsButton;
    private AlertDialog dialog;
    /**
     * photoBitmap is the group photo shown, and originalPhoto a copy of it taken at load. A
     * Bitmap.sameAs comparison between them detects a newly picked photo.
     */
    private Bitmap originalPhoto, photoBitmap;
    /**
     * Number waiting for the CALL_PHONE permission, stored with # already encoded; permission
     * request code 2 dials it once granted.
     */
    private String pendingCallNumber;
    private boolean imageSaveFailed, allContactsHidden;
    /**
     * All of these hold indices into MainActivity.contacts. groupContactIds is the edited group's
     * members and originalMemberIds their state at load; allContactIds and originalContactIds are
     * the same pair for the right-pane group. checkedIds holds the selection for the email, SMS
     * and call dialogs, and filterGroupIds holds the spinner's group ids.
     */
    private ArrayList<Integer> groupContactIds, allContactIds, originalContactIds, originalMemberIds, checkedIds, filterGroupIds;
    private ContactListAdapter contactsAdapter, contactAdapter;
    /**
     * 0 by name, 1 by times contacted, 2 by last time contacted, 3 by family name; refreshLists
     * reads it again from the preference on every call.
     */
    private int sortMode;
    /**
     * Lets the first spinner callback return without loading when it lands on position 0, so the
     * right pane keeps the full contact list that LoadGroupTask built. Any later selection, or a
     * first selection elsewhere, loads that group.
     */
    private boolean autoLoad = true;
    private TextView contactsSelectedText;
    private View bottomBar;
    private Menu menu;
    private Spinner filterSpinner;
    private SearchView groupSearchView, contactSearchView;
    private boolean onlyNumbers;
    private String accountName;
    /**
     * currentListView is the list inside the open dialog. memberList and contactsList are the two
     * panes, and the replaceWith methods swap them for new ListView or GridView objects, so always
     * assign the returned view back to these fields.
     */
    private AbsListView currentListView, memberList, contactsList;
    private SmsContactAdapter smsAdapter;
    private EmailContactAdapter emailAdapter;
    /**
     * Created and registered in every onResume and unregistered in onPause; on each
     * "intent_update_btns" broadcast it recomputes the button states.
     */
    private BroadcastReceiver contactsReceiver;
    private AsyncTask<Void, Void, Void> loadMembersTask;
    /**
     * Spin shared by the call, SMS and email tasks. When the spin ends, its listener performs the
     * action or opens the dialog, so the tasks finish it by setting its repeat count to 0.
     */
    private Animation spinAnimation;
    private AsyncTask<Void, Void, Void> callTask;
    private AsyncTask<Void, Void, Void> saveTask;

    /**
     * Adds every member of groupId2 that is not already in groupId1 to groupId1, then deletes
     * groupId2 through startGroupTask, while a dialog shows a spinning view. The context must be
     * an Activity, because the task casts it and finishes it when done.
     */
    public static void mergeGroups(final Context context, final int groupId1, final int groupId2) {

        final ArrayList<Integer> ul = getGroupMemberIndices(context, groupId1);
        final ArrayList<Integer> members = getGroupMemberIndices(context, groupId2);
        // Removing the shared indices leaves the members unique to the second group. Example:
        // group1 [0, 3] and group2 [3, 5] insert rows for contact 5 only.
        members.removeAll(ul);

        View reminderView = LayoutInflater.from(context).inflate(R.layout.btn_merge, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setView(reminderView);
        final AlertDialog alertDialog = builder.create();
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the spinner undimmed.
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
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                final ContentResolver cr = context.getContentResolver();
                final Uri uri = ContactsContract.Data.CONTENT_URI;
                final String insertMimeType = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
                ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

                // A contact can consist of several raw contacts; each one gets its own membership
                // row, so the insert count may exceed the member count.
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
                        // Inserts are applied 450 operations per applyBatch call; the call after
                        // the loop applies the rest, which may be an empty list.
                        if (count >= 450) {
                            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
                            operationList = new ArrayList<>();
                            count = 0;
                        }
                    }

                    cr.applyBatch(ContactsContract.AUTHORITY, operationList);

                    // Observers of contacts, data and groups are notified, so other screens and
                    // adapters see the new membership.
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
                // A repeat count of 0 lets the current turn complete; the dialog is dismissed
                // here, before the activity finishes, so its window does not outlive it.
                rotation.setRepeatCount(0);

                if (success) {
                    Toast.makeText(context, context.getResources().getString(R.string.merge_done), Toast.LENGTH_LONG).show();
                    ((Activity) context).setResult(200);
                } else
                    Toast.makeText(context, context.getString(R.string.merge_unable), Toast.LENGTH_LONG).show();

                alertDialog.dismiss();
                ((Activity) context).finish();
            }
        }.execute();

    }

    /**
     * Deletes a group in the background through DeleteGroupTask, which finishes the activity when
     * done. A progress dialog is created only when neither quiet nor addMembers is set;
     * saveGroupChanges passes addMembers just before it calls createGroup.
     */
    public static void startGroupTask(final Context context, int groupId, boolean quiet, boolean addMembers) {
        ProgressDialog pBar = null;
        if (!quiet && !addMembers) {
            pBar = new ProgressDialog(context);
        }

        new DeleteGroupTask((Activity) context, pBar, groupId, quiet).execute();
    }

    /**
     * A disabled view is also drawn at half opacity, and enableView reverses both. Null views are
     * ignored, because some buttons exist only in some layouts.
     */
    private void disableView(final View v) {
        if (v != null) {
            v.setEnabled(false);
            v.setAlpha(0.5f);
        }
    }

    /**
     * Name and type of a device account returned by getGoogleAccounts.
     */
    static class AccountInfo {
        String name, type;
    }

    /**
     * Dials one number directly with ACTION_CALL, which needs CALL_PHONE. Without that permission,
     * the encoded number is stored in pendingCallNumber and the permission is requested with code
     * 2, and onRequestPermissionsResult dials after the grant. # becomes %23 because in a URI a
     * raw # starts the fragment and would cut off the number. After dialing, the member selection
     * is cleared.
     */
    private void callNumber(String callNumber) {

        //check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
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
    
    /**
     * Whether the lists show only contacts from the group's account. It stays false for all
     * contacts, starred contacts, and groups without an account type.
     */
    private boolean onlySameAccount;

    /**
     * The target group id picked in the merge dialog.
     */
    private int targetGroupId;

    /**
     * Builds a dialog from the key passed in title: the key picks the layout, and then each
     * optional view (message, list, group tree, account spinner, and the various buttons) is wired
     * only if the inflated layout contains it, branching again on the key. message fills tvMessage
     * where that view exists. The dialog is stored in the dialog field, replacing any earlier
     * reference, so listeners always dismiss the newest one.
     */
    private void showDialog(String title, String message) {

        View viewDialog = null;

        if (title.equals("sortBy")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_contacts_sortby, null);
        } else if (title.equals("deleteGroup") || title.equals("discard_changes")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_okcancel, null);
        } else if (title.equals("email") || title.equals("sms") || title.equals("call")) {
            // For email, SMS or call with exactly one selected contact, a layout is used that
            // lists that contact's addresses or numbers as tappable rows.
            if (checkedIds.size() == 1) {
                viewDialog = View.inflate(this, R.layout.alertdiag_listview_single_reach, null);
            } else {
                viewDialog = View.inflate(this, R.layout.alertdiag_listview_reach, null);
            }
        } else if (title.equals("photoInfo")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_photo_info, null);
        } else if (title.equals("merge")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_explv_message, null);
        } else if (title.equals("setAccount")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_set_account, null);
        } else if (title.equals("displayStyle")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_display_style, null);
        } else if (title.equals("accountWarning") || title.equals("mergeWarning")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_accountwarning, null);
        } else if (title.equals("get_pro_version")) {
            LayoutInflater inflater = LayoutInflater.from(this);
            viewDialog = inflater.inflate(R.layout.alertdiag_pro_ver, null);
        } else if (title.equals("rewarded_video") || title.equals("delete_contacts") || title.equals("saveRightGroup")) {
            LayoutInflater inflater = LayoutInflater.from(EditGroup.this);
            viewDialog = inflater.inflate(R.layout.alertdiag_yes_no, null);
        } else if (title.equals("contact_click")) {
            LayoutInflater inflater = LayoutInflater.from(EditGroup.this);
            viewDialog = inflater.inflate(R.layout.alertdiag_contact_click, null);
        } else if (title.equals("exchange_info")) {
            LayoutInflater inflater = LayoutInflater.from(EditGroup.this);
            viewDialog = inflater.inflate(R.layout.alertdiag_exchange_info, null);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        dialogBuilder.setView(viewDialog);
        dialog = dialogBuilder.create();
        dialog.show();

        // The dim amount is set after show, on the window that show created.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.3f;
        dialog.getWindow().setAttributes(layoutParams);


        TextView textViewMessage = (TextView) viewDialog.findViewById(R.id.tvMessage);
        if (textViewMessage != null) {
            textViewMessage.setText(message);
        }

        ContactListAdapter adapter = null;
        currentListView = (AbsListView) viewDialog.findViewById(R.id.lv_alertdiag);
        if (currentListView != null) {
            if (title.equals("email") || title.equals("sms")) {
                // The first email or SMS dialog shows a one-time hint; the flag is committed at
                // once, so it will not appear again.
                if (MainActivity.prefs.getBoolean("firstTimeEmailSms", true)) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                   getResources().getString(R.string.how_to_edit_contact), Snackbar.LENGTH_LONG);
                    snackbar.show();
                    MainActivity.prefs.edit().putBoolean("firstTimeEmailSms", false).commit();
                }
                final CheckedTextView hideEmptyCheck = (CheckedTextView) dialog.findViewById(R.id.cbHide);
                ImageView cclipButton = (ImageView) dialog.findViewById(R.id.cclipbtn);
                hideEmptyCheck.setChecked(MainActivity.prefs.getBoolean("hideEmptyReach", false));
                hideEmptyCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CheckedTextView does not toggle on click, so the new state is computed
                        // from the old one and set by hand before it is saved.
                        boolean isHide = !hideEmptyCheck.isChecked();
                        hideEmptyCheck.setChecked(isHide);
                        MainActivity.prefs.edit().putBoolean("hideEmptyReach", isHide).commit();
                        // Hiding removes contacts without an address or number from the adapter.
                        // Showing rebuilds the adapter from the current selection, sorted again,
                        // because removed entries cannot be restored.
                        if (isHide) {
                            if (title.equals("email")) {
                                emailAdapter.removeContactsWithoutEmail();
                            } else if (title.equals("sms")) {
                                smsAdapter.removeContactsWithoutNumber(true);
                            }
                        } else {
                            if (title.equals("email")) {
                                emailAdapter.setContacts(getSortedIndices(false, getSelectedIds()));
                            } else if (title.equals("sms")) {
                                smsAdapter.setContacts(getSortedIndices(false, getSelectedIds()));
                            }
                        }
                    }
                });

                if (title.equals("email")) {
                    hideEmptyCheck.setText(getResources().getString(R.string.hide_no_email));
                    final CheckedTextView singleRec = (CheckedTextView) dialog.findViewById(R.id.cbBCC);
                    singleRec.setVisibility(View.VISIBLE);
                    // "sendBCC" decides on OK whether the addresses go into the BCC extra or into
                    // the To extra.
                    singleRec.setChecked(MainActivity.prefs.getBoolean("sendBCC", false));
                    singleRec.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isOneSent = !singleRec.isChecked();
                            MainActivity.prefs.edit().putBoolean("sendBCC", isOneSent).commit();
                            singleRec.setChecked(isOneSent);
                        }
                    });
                    cclipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // joinEmailAddresses returns null when nobody in the list has an
                            // address; the dialog then closes with a notice instead of copying.
                            String list = emailAdapter.joinEmailAddresses();
                            if (list == null) {
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                               getResources().getString(R.string.noone_hasemail), Snackbar.LENGTH_LONG);
                                snackbar.show();
                                dialog.dismiss();
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("email list", list);
                                clipboard.setPrimaryClip(clip);
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                               getResources().getString(R.string.cclip_email_done), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }
                    });
                    currentListView.setAdapter(emailAdapter);
                } else if (title.equals("sms")) {
                    hideEmptyCheck.setText(getResources().getString(R.string.hide_no_number));
                    currentListView.setAdapter(smsAdapter);

                    final CheckedTextView dontSendCheck = (CheckedTextView) dialog.findViewById(R.id.cbDontSendNoCell);
                    dontSendCheck.setVisibility(View.VISIBLE);
                    dontSendCheck.setChecked(MainActivity.prefs.getBoolean("dontSendNoCell", false));
                    dontSendCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean dontSend = !dontSendCheck.isChecked();
                            dontSendCheck.setChecked(dontSend);
                            MainActivity.prefs.edit().putBoolean("dontSendNoCell", dontSend).commit();
                            // The adapter receives the inverse of the checkbox: checking "don't
                            // send to contacts without a mobile number" passes false.
                            if (dontSend) {
                                smsAdapter.selectPreferredNumbers(false);
                            } else {
                                smsAdapter.selectPreferredNumbers(true);
                            }
                        }
                    });
                    cclipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String list = smsAdapter.joinNumbers();
                            if (list == null) {
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                               getResources().getString(R.string.noone_hasnumber), Snackbar.LENGTH_LONG);
                                snackbar.show();
                                dialog.dismiss();
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("sms list", list);
                                clipboard.setPrimaryClip(clip);
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                               getResources().getString(R.string.cclip_sms_done), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }
                    });
                }
            } else if (title.equals("displayStyle")) {
                // The preview shows the right pane's indices when it has any, otherwise the
                // members, in the dialog's own list, so the panes themselves change only on OK.
                if (allContactIds != null && !allContactIds.isEmpty()) {
                    adapter = new ContactListAdapter(EditGroup.this, contactsList, allContactIds, onlyNumbers, onlySameAccount,
                                                     accountName);
                } else {
                    adapter = new ContactListAdapter(EditGroup.this, memberList, groupContactIds, onlyNumbers, onlySameAccount,
                                                     accountName);
                }
                final CheckedImageView listViewIcon = (CheckedImageView) viewDialog.findViewById(R.id.ivLV);
                final CheckedImageView gridViewIcon = (CheckedImageView) viewDialog.findViewById(R.id.ivGV);
                final ContactListAdapter finalAdapter = adapter;

                // The preview list starts as a ListView; in grid mode it is swapped for a GridView
                // in the same slot before the adapter is set.
                if (isGridView) {
                    gridViewIcon.setChecked(true);
                    currentListView = replaceWithGridView(currentListView);
                } else {
                    listViewIcon.setChecked(true);
                }
                currentListView.setAdapter(finalAdapter);

                listViewIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (isGridView) {
                            listViewIcon.setChecked(true);
                            gridViewIcon.setChecked(false);
                            isGridView = false;
                            currentListView = replaceWithListView(currentListView);
                            currentListView.setAdapter(finalAdapter);
                        }
                    }
                });
                gridViewIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!isGridView) {
                            listViewIcon.setChecked(false);
                            gridViewIcon.setChecked(true);
                            isGridView = true;
                            currentListView = replaceWithGridView(currentListView);
                            currentListView.setAdapter(finalAdapter);
                        }
                    }
                });

                SeekBar seekBar = (SeekBar) viewDialog.findViewById(R.id.sbPhotoSize);
                seekBar.setProgress(MainActivity.photoSizeIndex);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The size index is changed globally at once for the preview; OK saves it
                        // to preferences and Cancel restores it. Setting the adapter again redraws
                        // the rows at the new size.
                        MainActivity.photoSizeIndex = seekBar.getProgress();
                        if (isGridView) {
                            ((GridView) currentListView).setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
                        }
                        if (currentListView != null) {
                            currentListView.setAdapter(finalAdapter);
                        }
                    }
                });

            }

        }

        ExpandableListView elvMerge = (ExpandableListView) viewDialog.findViewById(R.id.explv_alertdiag);
        if (elvMerge != null) {
            try {
                // Each account's group list is cloned, so removing entries for this dialog leaves
                // MainActivity.groups untouched.
                final LinkedHashMap<String, ArrayList<MainActivity.GroupData>> tempGroups = new LinkedHashMap<>();
                for (Map.Entry<String, ArrayList<MainActivity.GroupData>> entry: MainActivity.groups.entrySet()) {
                    tempGroups.put(entry.getKey(), (ArrayList<MainActivity.GroupData>) entry.getValue().clone());
                }
                tempGroups.remove("def");
                // the group being edited can't be merged into itself
                tempGroups.get(accountName).remove(groupPos);
                ExpandableListAdapter adapterMerge = new GroupListAdapter(getBaseContext(), tempGroups, true);
                elvMerge.setAdapter(adapterMerge);
                // Adapter group i is matched with groupNames entry i + 1, and the child click
                // below uses the same offset; the edited group's account is expanded.
                for (int i = 0; i < elvMerge.getExpandableListAdapter().getGroupCount(); i++) {
                    if (MainActivity.groupNames.get(i + 1).equals(accountName)) {
                        elvMerge.expandGroup(i);
                    }
                }
                elvMerge.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                        final MainActivity.GroupData group = tempGroups.get(MainActivity.groupNames.get(groupPosition + 1))
                                                                       .get(childPosition);
                        // The chosen target group's string id is parsed to an int here.
                        targetGroupId = Integer.valueOf(group.groupId);

                        // warn when the other group holds contacts from another account
                        if (!tempGroups.isEmpty() && group.accountType != null && !group.accountType.equals("")) {
                            // Any member of the chosen group from a different account than the
                            // edited group, unless the edited group is phone only, replaces this
                            // dialog with mergeWarning, whose button merges anyway using
                            // targetGroupId.
                            ArrayList<Integer> indices = getGroupMemberIndices(EditGroup.this, Integer.valueOf(group.groupId));
                            int size = indices.size();
                            String phoneOnly = getResources().getString(R.string.phone_only);
                            for (int i = 0; i < size; i++) {
                                if (!MainActivity.contacts.get(indices.get(i)).accountName.equals(accountName) && !accountName.equals(
                                        phoneOnly)) {
                                    dialog.dismiss();
                                    showDialog("mergeWarning", getResources().getString(R.string.account_warning));
                                    return true;
                                }
                            }
                        }
                        // The chosen group's members are copied into the edited group, and the
                        // chosen group is then deleted; the edited group survives.
                        mergeGroups(EditGroup.this, groupId, targetGroupId);
                        dialog.dismiss();
                        return true;
                    }
                });
            } catch (Exception e) {
                Crashlytics.logException(e);
                Toast.makeText(getBaseContext(), getResources().getString(R.string.merge_unable), Toast.LENGTH_LONG).show();

            }
        }

        // for single reach
        RoundedImageView contactImage = (RoundedImageView) viewDialog.findViewById(R.id.ivContact);
        if (contactImage != null) {
            // photoStyle 0 is square, 1 has a corner radius of one seventh of the photo size, and
            // 2 a radius equal to the size. Example: size 140 gives radius 20 for style 1.
            if (MainActivity.photoStyle == 0) {
                contactImage.setCornerRadius(0);
            } else if (MainActivity.photoStyle == 1) {
                contactImage.setCornerRadius(MainActivity.photoSizes[MainActivity.photoSizeIndex] / 7);
            } else if (MainActivity.photoStyle == 2) {
                contactImage.setCornerRadius(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
            }

            // A contact without a photo gets one of six placeholder drawables at random, so it may
            // look different each time the dialog opens.
            if (MainActivity.contacts.get(checkedIds.get(0)).photo != null) {
                contactImage.setImageBitmap(MainActivity.contacts.get(checkedIds.get(0)).photo);
            } else {
                Random generator = new Random();
                int n = generator.nextInt(6);
                int[] drawables = new int[]{
                        R.drawable.contact1,
                        R.drawable.contact2,
                        R.drawable.contact3,
                        R.drawable.contact4,
                        R.drawable.contact5,
                        R.drawable.contact6
                };
                contactImage.setImageResource(drawables[n]);
            }
            TextView tvName = (TextView) viewDialog.findViewById(R.id.tvContactName);
            tvName.setText(MainActivity.contacts.get(checkedIds.get(0)).displayName);

            LinearLayout layout = (LinearLayout) viewDialog.findViewById(R.id.layoutId);
            int count;
            if (title.equals("email")) {
                count = MainActivity.contacts.get(checkedIds.get(0)).emails.size();
            } else {
                count = MainActivity.contacts.get(checkedIds.get(0)).phones.size();
            }
            // The last entry of emails and phones is the marker ("don't send" or "no
            // email/number") appended when details are loaded, so count - 1 rows are built.
            // Example: two numbers plus the marker give count 3 and two rows.
            for (int i = 0; i < count - 1; i++) {
                LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.single_reach_item, null);
                // The tag is the entry's index in the phones or emails list, which the click
                // handler reads back.
                ll.setTag(i);

                if (title.equals("email")) {
                    TextView email = (TextView) ll.findViewById(R.id.tvReachItem);
                    email.setText(MainActivity.contacts.get(checkedIds.get(0)).emails.get(i));
                } else {
                    TextView number = (TextView) ll.findViewById(R.id.tvReachItem);
                    number.setText(MainActivity.contacts.get(checkedIds.get(0)).phones.get(i));
                }


                ImageView ivReachItem = (ImageView) ll.findViewById(R.id.ivReachItem);

                if (title.equals("call")) {
                    // phoneTypes runs parallel to phones, so index i gives this number's type for
                    // the icon.
                    int type = MainActivity.contacts.get(checkedIds.get(0)).phoneTypes.get(i);
                    switch (type) {
                        case Phone.TYPE_HOME:
                            ivReachItem.setImageResource(R.drawable.homephone_small);
                            break;
                        case Phone.TYPE_WORK:
                            ivReachItem.setImageResource(R.drawable.workphone_small);
                            break;
                        case Phone.TYPE_MOBILE:
                            ivReachItem.setImageResource(R.drawable.cellphone_small);
                            break;
                        case Phone.TYPE_PAGER:
                            ivReachItem.setImageResource(R.drawable.pager_small);
                            break;
                        default:
                            ivReachItem.setImageResource(R.drawable.phone_small);
                            break;
                    }
                } else if (title.equals("sms")) {
                    ivReachItem.setImageResource(R.drawable.sms_small);
                } else if (title.equals("email")) {
                    ivReachItem.setImageResource(R.drawable.email_small);
                }

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are 5 dp horizontal and 8 dp vertical, converted to pixels with the
                // screen density.
                param.setMargins(Math.round(5 * MainActivity.density), Math.round(8 * MainActivity.density), Math.round(5 * MainActivity.density),
                                 Math.round(8 * MainActivity.density));
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (title.equals("call")) {
                            // Before acting, the contact's usage counters are raised and saved;
                            // under usage sorting (modes 1 and 2) the lists are sorted again so
                            // the contact moves up.
                            markContactsUsed(EditGroup.this, new ArrayList<Integer>(Arrays.asList(checkedIds.get(0))));
                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            callNumber(MainActivity.contacts.get(checkedIds.get(0)).phones.get((int) v.getTag()));
                        } else if (title.equals("sms")) {
                            markContactsUsed(EditGroup.this, new ArrayList<Integer>(Arrays.asList(checkedIds.get(0))));
                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            sendSms(MainActivity.contacts.get(checkedIds.get(0)).phones.get((int) v.getTag()));
                        } else if (title.equals("email")) {
                            markContactsUsed(EditGroup.this, new ArrayList<Integer>(Arrays.asList(checkedIds.get(0))));
                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            sendEmail(MainActivity.contacts.get(checkedIds.get(0)).emails.get((int) v.getTag()));
                        }
                        dialog.dismiss();
                    }
                });
                layout.addView(ll, param);
            }
        }

        // Entry 0 is phone only, and entry k maps to getGoogleAccounts index k - 1; the OK handler
        // relies on this offset.
        final Spinner spinnerAccount = (Spinner) viewDialog.findViewById(R.id.spAccounts);
        if (spinnerAccount != null) {
            ArrayList<String> spinnerAccounts = new ArrayList<>();
            spinnerAccounts.add(getResources().getString(R.string.phone_only));
            AccountInfo[] accounts = getGoogleAccounts(this);
            for (AccountInfo info: accounts)
                spinnerAccounts.add(info.name);
            ArrayAdapter<String> accountsAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item_account, R.id.tvItem,
                                                                       spinnerAccounts);
            accountsAdapter.setDropDownViewResource(R.layout.spinner_item_account_div);
            spinnerAccount.setAdapter(accountsAdapter);
            // The group's current account is preselected; the phone-only entry is matched by its
            // display text.
            if (accountName != null && !accountName.isEmpty()) {
                int position = spinnerAccounts.indexOf(accountName);
                spinnerAccount.setSelection(position);
            }
        }

        View ok = viewDialog.findViewById(R.id.btnOk);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @SuppressLint ("NewApi")
                @Override
                public void onClick(View v) {
                    if ( title.equals("deleteGroup")) {
                        try {
                            startGroupTask(EditGroup.this, groupId, false, false);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    } else if (title.equals("discard_changes")) {
                        finish();
                    } else if (title.equals("email")) {
                        // getEmailAddresses returns null when nobody in the list has an address;
                        // the dialog then closes with a notice.
                        String[] emailAddresses = emailAdapter.getEmailAddresses();

                        if (emailAddresses == null) {
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                           getResources().getString(R.string.noone_hasemail), Snackbar.LENGTH_LONG);
                            snackbar.show();
                            dialog.dismiss();
                            return;

                        }
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");

                        // With "sendBCC" set, recipients go into BCC only, so they do not see each
                        // other's addresses.
                        if (MainActivity.prefs.getBoolean("sendBCC", false)) {
                            emailIntent.putExtra(Intent.EXTRA_BCC, emailAddresses);
                        } else {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                        }

                        // When "sentWith" is on (the default), the body gets the sent_with text
                        // and the app's store link; Html.fromHtml turns the markup into styled
                        // text.
                        if (MainActivity.prefs.getBoolean("sentWith", true)) {
                            String url = "<a href=\"" + "https://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups" + "\">"
                                         + "https://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups" + "</a>" + "</body></html>";
                            // The two-argument Html.fromHtml exists only from API 24, so older
                            // versions use the deprecated form.
                            if (MainActivity.sdkVersion >= Build.VERSION_CODES.N) {
                                // For Android 7.0 or above
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(url,
                                                                                                                                                    Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                // For API less than 24
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(url));
                            }
                        }

                        try {
                            // Only contacts that have an address are marked as used, so usage
                            // sorting counts real recipients.
                            markContactsUsed(EditGroup.this, emailAdapter.getContactsWithEmail());

                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            // The chosen app opens with a scale-up animation that starts from the
                            // OK button's bounds.
                            ActivityOptions options2 =
                                    ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                                                                         v.getWidth(), v.getHeight());
                            startActivity(emailIntent, options2.toBundle());
                        } catch (android.content.ActivityNotFoundException e) {
                            Crashlytics.logException(e);
                            Toast.makeText(EditGroup.this, "No email client found!", Toast.LENGTH_LONG).show();
                        }
                    } else if (title.equals("sms")) {
                        String numberList3 = smsAdapter.joinNumbers();
                        if (numberList3 == null) {
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                           getResources().getString(R.string.noone_hasnumber), Snackbar.LENGTH_LONG);
                            snackbar.show();
                            dialog.dismiss();
                            return;

                        }
                        // First tries the messaging app with an "address" extra, which holds the
                        // joined number string; if no app takes it, the catch below retries with
                        // an sms: URI.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", numberList3);
                        try {
                            markContactsUsed(EditGroup.this, smsAdapter.getContactsWithNumber());

                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            ActivityOptions options2 =
                                    ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                                                                         v.getWidth(), v.getHeight());
                            startActivity(smsIntent, options2.toBundle());
                        } catch (Exception e) {
                            try {
                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + numberList3));
                                startActivity(sendIntent);
                            } catch (Exception e3) {
                                Toast.makeText(getBaseContext(), "Cannot send SMS...", Toast.LENGTH_LONG).show();
                                Crashlytics.logException(e3);
                            }
                        }
                    } else if (title.equals("call")) {
                        // The joined number string from smsAdapter is dialed as a single tel: URI.
                        String numbersList2 = smsAdapter.joinNumbers();
                        if (numbersList2 == null) {
                            Snackbar.make(findViewById(android.R.id.content),
                                          getResources().getString(R.string.noone_hasnumber), Snackbar.LENGTH_LONG).show();
                            dialog.dismiss();
                            return;
                        }
                        // Without CALL_PHONE the number is stored and the permission requested;
                        // the dialog stays open until the request-code-2 handler dismisses it
                        // after dialing.
                        if (ContextCompat.checkSelfPermission(EditGroup.this, Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED) {
                            // the call is placed once the permission is granted
                            pendingCallNumber = numbersList2.replace("#", "%23");

                            ActivityCompat.requestPermissions(EditGroup.this,
                                                              new String[]{Manifest.permission.CALL_PHONE},
                                                              2);
                            return;
                        }
                        String callNumber = numbersList2;
                        try {
                            callNumber = numbersList2.replace("#", "%23");
                        } catch (Exception e) {
                        }
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        callIntent.setData(Uri.parse("tel:" + callNumber));
                        try {
                            markContactsUsed(EditGroup.this, smsAdapter.getContactsWithNumber());

                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }
                            ActivityOptions options2 =
                                    ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                                                                         v.getWidth(), v.getHeight());
                            startActivity(callIntent, options2.toBundle());
                        } catch (Exception e) {
                            Toast.makeText(getBaseContext(), "Cannot make a call...", Toast.LENGTH_LONG).show();
                            Crashlytics.logException(e);
                        }
                    } else if (title.equals("photoInfo")) {
                        openPhotoPicker();
                    } else if (title.equals("setAccount")) {
                        // Position 0 (phone only) clears the account name and type and hides the
                        // same-account menu item. Other positions take name and type from a fresh
                        // getGoogleAccounts call, which must return the accounts in the same order
                        // as when the spinner was filled.
                        MenuItem menuALLaccounts = menu.findItem(R.id.action_same_account);
                        AccountInfo[] accountsFinal = getGoogleAccounts(EditGroup.this);
                        if (spinnerAccount.getSelectedItemPosition() == 0) {
                            accountType = "";
                            accountName = "";
                            menuALLaccounts.setVisible(false);
                            onlySameAccount = false;
                        } else {
                            int spInd = spinnerAccount.getSelectedItemPosition() - 1;
                            accountName = accountsFinal[spInd].name;
                            accountType = accountsFinal[spInd].type;
                            menuALLaccounts.setVisible(true);
                            onlySameAccount = MainActivity.prefs.getBoolean("onlySameAccount", true);

                            boolean exchangeNoticeShown = MainActivity.prefs.getBoolean("exchangeInfoDone", false);
                            // The first time an account whose type contains "exchange" is chosen,
                            // an info dialog is scheduled and the flag is saved, so it shows once.
                            if (!exchangeNoticeShown && accountsFinal[spInd].type.contains("exchange")) {
                                MainActivity.prefs.edit().putBoolean("exchangeInfoDone", true).apply();
                                // The delay lets the dismiss at the end of this handler run first.
                                // Called directly, showDialog would replace the dialog field, and
                                // that dismiss would close the new info dialog instead.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog("exchange_info", getResources().getString(R.string.exchange_account_info));
                                    }
                                }, 300);
                            }
                        }
                        // The lists are rebuilt for the new account filter, and the spinner too,
                        // since it lists only same-account groups when that filter is on.
                        refreshLists(false, false, false);

                        populateGroupSpinner();
                    } else if (title.equals("displayStyle")) {
                        MainActivity.prefs.getBoolean("proVer", false);
                        // the pro check is not applied: every user gets this feature
                        if (true) {
                            SharedPreferences.Editor edit = MainActivity.prefs.edit();
                            boolean changed = false;
                            // Only a difference from the stored preference counts as a change;
                            // both panes are then swapped to the new view type in place.
                            if (MainActivity.prefs.getBoolean("isGridViewContacts", false) != isGridView) {
                                if (isGridView) {
                                    if (groupId != -1) {
                                        contactsList = replaceWithGridView(contactsList);
                                    }
                                    memberList = replaceWithGridView(memberList);
                                } else {
                                    if (groupId != -1) {
                                        contactsList = replaceWithListView(contactsList);
                                    }
                                    memberList = replaceWithListView(memberList);
                                }
                                edit.putBoolean("isGridViewContacts", isGridView);
                                changed = true;
                            }
                            if (MainActivity.prefs.getInt("photoSizeContacts", 2) != MainActivity.photoSizeIndex) {
                                edit.putInt("photoSizeContacts", MainActivity.photoSizeIndex);
                                changed = true;
                                // A grid's column width follows the photo size, so a new size
                                // needs a new width on each grid pane.
                                if (isGridView) {
                                    if (groupId != -1) {
                                        ((GridView) contactsList).setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
                                    }
                                    ((GridView) memberList).setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
                                }
                            }
                            // After a change, the selections are cleared, photos are decoded again
                            // at the new size, and the member adapter is rebuilt (and the right
                            // one with it when that pane exists) before the preferences are
                            // committed.
                            if (changed) {
                                onClickDAMembers(null);
                                if (groupId != -1) {
                                    onClickDAContacts(null);
                                }
                                loadContactPhotos();
                                setListAdapters(-5, false);
                                edit.commit();
                            }
                        } else {
                            MainActivity.photoSizeIndex = MainActivity.prefs.getInt("photoSizeContacts", 2);
                            isGridView = MainActivity.prefs.getBoolean("isGridViewContacts", false);
                            Handler mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog("get_pro_version", getResources().getString(R.string.pro_version));
                                }
                            }, 100);
                        }
                    }
                    dialog.dismiss();
                }
            });
        }

        // Looked up on the dialog for every key; it is used only by accountWarning, whose layout
        // contains it.
        final CheckedTextView cbDontShowAgain = (CheckedTextView) dialog.findViewById(R.id.cbDontShowAgain);

        Button save = (Button) viewDialog.findViewById(R.id.btnSave);
        if (save != null) {
            // mergeWarning reuses the account-warning layout with the button relabelled and the
            // don't-show-again box hidden.
            if (title.equals("mergeWarning")) {
                save.setText(getResources().getString(R.string.merge_anyway));
                viewDialog.findViewById(R.id.cbDontShowAgain).setVisibility(View.GONE);
            }
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves and closes despite members from other accounts. When the right-pane
                    // group also has changes, its save prompt follows, and because contentChanged
                    // is set the save task does not close the activity first.
                    if (title.equals("accountWarning")) {
                        if (cbDontShowAgain.isChecked()) {
                            MainActivity.prefs.edit().putBoolean("showAccountWarning", false).apply();
                        }
                        dialog.dismiss();
                        saveTask = new SaveGroupTask(EditGroup.this, true);
                        saveTask.execute();
                        if (contentChanged) {
                            showDialog("saveRightGroup",
                                       getResources().getString(R.string.save_group_changes) + " " + rightGroupName + "?");
                        }
                    } else if (title.equals("mergeWarning")) {
                        dialog.dismiss();
                        mergeGroups(EditGroup.this, groupId, targetGroupId);
                    }
                }
            });
            if (title.equals("accountWarning")) {
                cbDontShowAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cbDontShowAgain.setChecked(!cbDontShowAgain.isChecked());
                    }
                });
            }
        }

        View cancel = viewDialog.findViewById(R.id.btnCancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (title.equals("displayStyle")) {
                        MainActivity.photoSizeIndex = MainActivity.prefs.getInt("photoSizeContacts", 2);
                        isGridView = MainActivity.prefs.getBoolean("isGridViewContacts", false);
                    } else if (title.equals("accountWarning")) {
                        if (cbDontShowAgain.isChecked()) {
                            MainActivity.prefs.edit().putBoolean("showAccountWarning", false).apply();
                        }
                        clearCheckedItems(true);
                        EditGroup.this.onlyNumbers = false;
                        EditGroup.this.onlySameAccount = false;
                        menu.findItem(R.id.action_only_numbers).setChecked(false);
                        menu.findItem(R.id.action_same_account).setChecked(false);

                        refreshLists(false, false, true);
                        final int size = groupContactIds.size();
                        for (int i = 0; i < size; i++) {
                            if (!MainActivity.contacts.get(groupContactIds.get(i)).accountName.equals(accountName)) {
                                memberList.setItemChecked(i, true);
                            }
                        }
                        contentChanged = false;
                        updateSelectionCounts();
                    } else if (title.equals("discard_changes")) {
                        // bottomBar is the save action's view; shaking it points at saving after
                        // the user declines to discard.
                        if (bottomBar != null) {
                            bottomBar.startAnimation(AnimationUtils.loadAnimation(EditGroup.this, R.anim.shake));
                        }
                    }

                    dialog.dismiss();
                }
            });
        }

        Button yes = (Button) viewDialog.findViewById(R.id.btnYes);
        if (yes != null) {
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (title.equals("delete_contacts")) {
                        deleteContactsInBackground();
                    } else if (title.equals("saveRightGroup")) {
                        // Starts the right-pane save; SaveGroupTask(false) then loads the group
                        // chosen in the spinner.
                        onClickSaveRightGroup(null);
                        if (!contentChanged) {
                            updateSelectionCounts();
                        }
                    }
                    dialog.dismiss();
                }
            });
        }

        Button no = (Button) viewDialog.findViewById(R.id.btnNo);
        if (no != null) {
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (title.equals("saveRightGroup")) {
                        // "No" discards: the right pane loads the group just chosen. If the content
                        // changed the activity closes; otherwise the lists are re-sorted and
                        // filtered.
                        changed = false;
                        filterPosition = lastIndex;
                        if (contentChanged) {
                            finish();
                        } else {
                            applySortAndFilter();
                            updateSelectionCounts();
                        }
                    }

                }
            });
        }

        Button yesGetPro = (Button) viewDialog.findViewById(R.id.btnPro);
        if (yesGetPro != null) {
            yesGetPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent data = new Intent();
                    data.putExtra("buyPro", true);
                    // Result 202 with "buyPro" set returns to the caller with the request to buy
                    // the pro version.
                    setResult(202, data);
                    finish();
                }
            });
        }

        Button catInfo = (Button) viewDialog.findViewById(R.id.btnCatInfo);
        if (catInfo != null) {
            catInfo.setOnClickListener(new View.OnClickListener() {
                @SuppressLint ("NewApi")
                @Override
                public void onClick(View v) {
                    // Opens an external help page about categories in the browser, with a scale-up
                    // animation from the button.
                    Intent goProIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(
                                                            "https://support.office.com/en-us/article/Customize-dba4d238-f29f-4800-b0cb-504359469d9d#ID0EAABAAA=Categorize_items"));
                    ActivityOptions options2 =
                            ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                                                                 v.getWidth(), v.getHeight());
                    startActivity(goProIntent, options2.toBundle());
                }
            });

        }
        final RadioGroup sortGroup = (RadioGroup) viewDialog.findViewById(R.id.rdbGpSortBy);
        if (sortGroup != null) {
            final RadioButton rdbAlpha = (RadioButton) viewDialog.findViewById(R.id.rdbAlpha);
            final RadioButton rdbLastName = (RadioButton) viewDialog.findViewById(R.id.rdbLastName);
            final RadioButton rdbMostTimes = (RadioButton) viewDialog.findViewById(R.id.rdbMostTimes);
            final RadioButton rdbLastTime = (RadioButton) viewDialog.findViewById(R.id.rdbLastTime);
            // The radio buttons show the current mode: alphabetical 0, last name 3, most contacted
            // 1, and anything else as last contacted.
            if (sortMode == 0) {
                rdbAlpha.setChecked(true);
            } else if (sortMode == 3) {
                rdbLastName.setChecked(true);
            } else if (sortMode == 1) {
                rdbMostTimes.setChecked(true);
            } else {
                rdbLastTime.setChecked(true);
            }
            View.OnClickListener rdbOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new mode is committed before refreshLists, because refreshLists reads
                    // sortMode back from the preference.
                    int id = sortGroup.getCheckedRadioButtonId();
                    SharedPreferences.Editor editor = MainActivity.prefs.edit();
                    if (id == R.id.rdbAlpha) {
                        editor.putInt("sortMode", 0);
                    } else if (id == R.id.rdbLastName) {
                        editor.putInt("sortMode", 3);
                    } else if (id == R.id.rdbMostTimes) {
                        editor.putInt("sortMode", 1);
                    } else if (id == R.id.rdbLastTime) {
                        editor.putInt("sortMode", 2);
                    }
                    editor.commit();
                    refreshLists(false, false, false);
                    dialog.dismiss();
                }
            };
            rdbAlpha.setOnClickListener(rdbOnClickListener);
            rdbLastName.setOnClickListener(rdbOnClickListener);
            rdbMostTimes.setOnClickListener(rdbOnClickListener);
            rdbLastTime.setOnClickListener(rdbOnClickListener);
        }

        final RadioGroup clickGroup = (RadioGroup) viewDialog.findViewById(R.id.rdbContactClick);
        if (clickGroup != null) {
            final RadioButton rdbSelect = (RadioButton) viewDialog.findViewById(R.id.rdbSelect);
            final RadioButton rdbOpen = (RadioButton) viewDialog.findViewById(R.id.rdbOpen);

            if (contactClickOpen) {
                rdbOpen.setChecked(true);
            } else {
                rdbSelect.setChecked(true);
            }
            View.OnClickListener rdbOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = clickGroup.getCheckedRadioButtonId();
                    SharedPreferences.Editor editor = MainActivity.prefs.edit();
                    if (id == R.id.rdbSelect) {
                        editor.putBoolean("contactClickOpen", false);
                    } else if (id == R.id.rdbOpen) {
                        editor.putBoolean("contactClickOpen", true);
                    }
                    editor.commit();
                    // Read back from the preference just committed, so the field and the stored
                    // value always agree.
                    contactClickOpen = MainActivity.prefs.getBoolean("contactClickOpen", false);
                    dialog.dismiss();
                }
            };
            rdbOpen.setOnClickListener(rdbOnClickListener);
            rdbSelect.setOnClickListener(rdbOnClickListener);
        }

        final View getMadButton = viewDialog.findViewById(R.id.btnGetMadContacts);
        if (getMadButton != null) {
            // The button is hidden when the add-on app is installed; otherwise it opens that app's
            // store page, falling back to the web store when no market handler exists.
            if (MainActivity.isAddonInstalled(EditGroup.this)) {
                getMadButton.setVisibility(View.GONE);
            } else {
                getMadButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint ("NewApi")
                    @Override
                    public void onClick(View v) {
                        Intent goProIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.syvovo.madcontactsads"));
                        try {
                            ActivityOptions options2 =
                                    ActivityOptions.makeScaleUpAnimation(getMadButton, 0, 0,
                                                                         getMadButton.getWidth(), getMadButton.getHeight());
                            startActivity(goProIntent, options2.toBundle());
                        } catch (android.content.ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.syvovo.madcontactsads")));
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Unchecks positions 0 to n-1 of a pane, where n is the size of that pane's full index list;
     * no updates follow, so callers refresh the counts themselves.
     */
    private void clearCheckedItems(boolean members) {

        int numberOfItems;
        AbsListView listView;

        if (members) {

            listView = memberList;
            numberOfItems = groupContactIds.size();
        } else {

            // If the right-pane field is still null, it is looked up by its layout id.
            if (contactsList == null)
                contactsList = findViewById(R.id.lv_contacts);

            listView = contactsList;

            numberOfItems = allContactIds.size();

        }

        for (int i = 0; i < numberOfItems; i++)
            listView.setItemChecked(i, false);
    }

    /**
     * Rebuilds the panes from their index lists after re-reading sortMode. The right pane is
     * rebuilt unless groupId is -1 or refreshAllContacts is true; the member pane always is.
     * override makes getSortedIndices order every contact rather than the current list, and for
     * the member pane only when groupId is -1. refreshMembers reloads membership from the provider
     * and resets the unsaved-changes baseline. Each pane then gets the account and number filters,
     * the current search text, and fresh sections.
     */
    private void refreshLists(boolean override, boolean refreshMembers, boolean refreshAllContacts) {

        sortMode = MainActivity.prefs.getInt("sortMode", 0);

        if (groupId != -1 && !refreshAllContacts) {

            // Checks are cleared first because row positions change with the new order.
            clearCheckedItems(false);

            // With override true the right pane is filled with every contact sorted, replacing its
            // group's list.
            contactAdapter.setContacts(getSortedIndices(override, allContactIds));
            contactAdapter.applyFilters(onlyNumbers, onlySameAccount, accountName);
            contactAdapter.getFilter().filter(contactSearchView.getQuery());
            contactAdapter.notifyDataSetChanged();
            contactAdapter.updateSections();
        }

        // Only the all-contacts screen may pass override on to the member pane.
        override = groupId == -1 && override;

        clearCheckedItems(true);

        // Group id -2 keeps the in-memory member list instead of reloading it. The list just read
        // is also the baseline that unsaved changes are measured against, and the member list
        // takes the order that the rows show.
        if (groupId != -2 && refreshMembers)
            originalMemberIds = new ArrayList<>(groupContactIds = getGroupMemberIndices(this, groupId));

        // The member list itself is replaced by its sorted form, so later row positions and
        // saveGroupChanges see the sorted order.
        contactsAdapter.setContacts(groupContactIds = getSortedIndices(override, groupContactIds));
        contactsAdapter.applyFilters(onlyNumbers, onlySameAccount, accountName);
        contactsAdapter.getFilter().filter(groupSearchView.getQuery());
        contactsAdapter.notifyDataSetChanged();
        contactsAdapter.updateSections();

    }

    /**
     * Returns the device accounts whose type is "com.google" or contains "exchange", in the order
     * AccountManager reports them; the account spinner and its OK handler both depend on this
     * order.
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

    /**
     * Runs one query per contact index and collects the ids of all its raw contacts, so a contact
     * joined from several raw contacts contributes each one. The output follows the order of ids
     * and can be longer than it. Example: contacts at [4, 7] with 2 and 1 raw contacts give three
     * ids.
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
     * Raises timesContacted and sets lastTimeContacted to now in the cache for each index; these
     * local counters drive sort modes 1 and 2. The whole cache is saved through
     * MainActivity.saveContacts even when ids is null or empty.
     */
    static void markContactsUsed(Context c, ArrayList<Integer> ids) {

        if (ids != null && !ids.isEmpty()) {
            int size = ids.size();

            for (int i = 0; i < size; i++) {

                MainActivity.contacts.get(ids.get(i)).timesContacted++;
                MainActivity.contacts.get(ids.get(i)).lastTimeContacted = System.currentTimeMillis();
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
     * Sends to one address with ACTION_SEND and type message/rfc822, a type that mail apps
     * register for. The member selection is cleared afterwards, whether or not an app opened.
     */
    @SuppressLint("NewApi")
    private void sendEmail(String targetId) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{targetId});

        boolean sentWith = MainActivity.prefs.getBoolean("sentWith", true);

        String listURL = "https://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups";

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
     * instead and the target group is taken from filterGroupIds at filterPosition.
     */
    private void saveGroupChanges(boolean groupEdit) {

        if (groupId == -1)
            return;

        // Despite the names, these hold contact indices; getRawContactIds converts them to raw
        // contact ids below.
        ArrayList<Integer> rawIdsToRemove = new ArrayList<>();
        ArrayList<Integer> rawIdsToAdd = new ArrayList<>();

        int theGroupId = groupId;

        ArrayList<Integer> currentSet = groupContactIds;
        ArrayList<Integer> originalSet = originalMemberIds;

        if (groupEdit) {

            // When the account type at load and accountType differ, the group is recreated through
            // startGroupTask and createGroup, and the diff below is never applied.
            if (!initialAccountType.equals(accountType)) {

                startGroupTask(this, groupId, false, true);
                createGroup();
                return;
            } else
                saveGroupPhoto();
        } else {

            currentSet = allContactIds;
            originalSet = originalContactIds;
            // A right-pane save targets the spinner's group at filterPosition, comparing
            // allContactIds against originalContactIds.
            theGroupId = filterGroupIds.get(filterPosition);

        }

        // Plain list difference in both directions. Example: original [1, 2, 3] and current [2, 3,
        // 5] give removes [1] and adds [5]. contains is linear, so large lists cost quadratic
        // time.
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
                // Title and account are rewritten only when one of them differs from load, and
                // never for -3, which is not a provider group.
                if (theGroupId != -3 && (!groupNameEdit.getText().toString().equals(initialGroupName) || !accountName.equals(initialAccountName))) {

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
            int counter = 0, maxOps = 450;

            // Starred contacts are not a provider group, so this branch flips the STARRED flag on
            // each contact row, selected by contact id, instead of writing membership rows.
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
                Uri URI = ContactsContract.Data.CONTENT_URI;
                // Deletes select a raw contact's membership row by mimetype and DATA1, the column
                // that holds the group row id for membership rows.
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

                // One membership insert per raw contact, with DATA1 set to the group id.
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

            // Applies what is left after the last full batch of 450; the list may be empty.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);

            cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, true);
            cr.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            cr.notifyChange(ContactsContract.Groups.CONTENT_URI, null, true);

        } catch (Exception e) {

            // Any failure sets hasError for SaveGroupTask's toast. Batches applied earlier stay
            // applied, so a failed save can be partial.
            hasError = true;
            Log.e("madcontactgroups", "exception", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the map's keys ordered by long value, largest first. The sort is stable, so equal
     * values keep map order. Example: {4: 100, 2: 300, 9: 100} gives [2, 4, 9]. Keys are cast to
     * Integer.
     */
    private <K extends Comparable<Integer>, V extends Comparable<Long>> Integer[] sortKeysByLongValue(final Map<K, V> map) {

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
     * Replaces a pane with a new multiple-choice ListView at the same index in its parent, with
     * the same layout params, which must be LinearLayout params for the cast. Adapter, listeners
     * and checks are not carried over, and the new view gets no id, so callers keep the returned
     * reference and set the adapter again.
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

        // Elevation exists from API 21, so older versions skip it.
        if (MainActivity.sdkVersion >= 21)
            list.setElevation(4 * MainActivity.density);

        // The right pane and the all-contacts list always show the fast-scroll thumb; the old
        // view's id decides, since the new one has none.
        if (oldListId == R.id.lv_contacts || groupId == -1) {
            list.setFastScrollAlwaysVisible(true);
        }

        // Fast scrolling is turned on only for alphabetical sorting, read from the stored
        // preference rather than the sortMode field.
        if (MainActivity.prefs.getInt("sortMode", 0) == 0) {
            list.setFastScrollEnabled(true);
            list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        parent.addView(list, index);

        return list;
    }
    private AsyncTask<Void, Void, Boolean> deleteContactsTask;

    /**
     * Handles the result of the contacts app's insert screen (request 106): it resolves the new
     * contact, reads its summary, family name, emails and numbers, and appends it to
     * MainActivity.contacts. refreshPending is set because the new index is out of name order, so
     * later sorts run in full. Any exception clears MainActivity's loaded flags and finishes the
     * activity.
     */
    private void loadContactFromIntent(Intent intent)
    {
        try
        {
            ContentResolver cr1 = getContentResolver();
            // The returned URI is resolved to the contact it names, and only its lookup key is
            // read.
            Uri contactLookupUri = Contacts.lookupContact(cr1, Uri.parse(intent.getDataString()));
            String[] projection = new String[] {
                    Contacts.LOOKUP_KEY,
            };
            Cursor cursor = cr1.query(
                    contactLookupUri,
                    projection,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst())
            {
                String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));

                String[] projection1 = new String[] {
                        Contacts.LOOKUP_KEY,
                        Data.CONTACT_ID,
                        Contacts.DISPLAY_NAME,
                        StructuredName.FAMILY_NAME,
                        Contacts.TIMES_CONTACTED,
                        Contacts.LAST_TIME_CONTACTED,
                        Contacts.PHOTO_URI,
                        Contacts.HAS_PHONE_NUMBER,
                        RawContacts.ACCOUNT_NAME
                };
                Cursor data = cr1.query(
                        Data.CONTENT_URI,
                        projection1,
                        Contacts.LOOKUP_KEY + " = ?",
                        new String[]{lookupKey},
                        null);

                // Summary columns come from the contact's first data row; display name, counters,
                // photo and phone flag are contact-level columns repeated on every row. Family
                // name is a per-row data column, hence the separate query below.
                if (data.moveToFirst())
                {
                    MainActivity.ContactData m_contact = new MainActivity.ContactData();

                    m_contact.lookupKey = data.getString(data.getColumnIndex(Contacts.LOOKUP_KEY));
                    m_contact.id = Integer.valueOf(data.getString(data.getColumnIndex(Data.CONTACT_ID)));

                    m_contact.displayName = data.getString(data.getColumnIndex(Contacts.DISPLAY_NAME));
                    if (m_contact.displayName == null)
                        m_contact.displayName = "";

                    // Family name from the structured name row, falling back to the display name
                    String[] familyNameProjection = new String[]{StructuredName.FAMILY_NAME};
                    String[] familyNameArgs = new String[]{StructuredName.CONTENT_ITEM_TYPE, String.valueOf(m_contact.id)};
                    String familyNameWhere = Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?";
                    Cursor familyNameCursor = cr1.query(Data.CONTENT_URI, familyNameProjection, familyNameWhere, familyNameArgs, null);

                    if (familyNameCursor != null && familyNameCursor.moveToFirst()) {
                        m_contact.familyName = familyNameCursor.getString(familyNameCursor.getColumnIndex(StructuredName.FAMILY_NAME));
                    }
                    if (familyNameCursor != null)
                        familyNameCursor.close();
                    if (m_contact.familyName == null)
                        m_contact.familyName = m_contact.displayName;

                    m_contact.hasPhone = Integer.valueOf(data.getString(data.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0;

                    m_contact.accountName = data.getString(data.getColumnIndex(RawContacts.ACCOUNT_NAME));
                    if (m_contact.accountName == null)
                        m_contact.accountName = "";

                    // The provider's counters are read first, then replaced by cached values for
                    // any contact with the same lookup key, keeping locally recorded usage. A null
                    // counter makes valueOf throw, and lastTimeContacted is then set to 0.
                    try {
                        m_contact.timesContacted = Integer.valueOf(data.getString(data.getColumnIndex(Contacts.TIMES_CONTACTED)));
                        m_contact.lastTimeContacted = Long.valueOf(data.getString(data.getColumnIndex(Contacts.LAST_TIME_CONTACTED)));

                        if (MainActivity.contacts != null) {
                            int cSize = MainActivity.contacts.size();
                            for (int i = 0; i < cSize; i++) {
                                if (m_contact.lookupKey.equals(MainActivity.contacts.get(i).lookupKey)) {
                                    m_contact.timesContacted = MainActivity.contacts.get(i).timesContacted;
                                    m_contact.lastTimeContacted = MainActivity.contacts.get(i).lastTimeContacted;
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception nfe) {
                        //No data for last time contacted
                        m_contact.lastTimeContacted = 0;
                    }
                    try {
                        String photoUriText = data.getString(data.getColumnIndex(Contacts.PHOTO_URI));
                        if (photoUriText != null)
                        {
                            Uri photoUri = Uri.parse(photoUriText);

                            AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(photoUri, "r");
                            InputStream inputStream = assetFileDescriptor.createInputStream();

                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            // The photo is scaled to a square of the current photo size, like the
                            // other cached photos.
                            m_contact.photo = Bitmap.createScaledBitmap(bitmap, MainActivity.photoSizes[MainActivity.photoSizeIndex], MainActivity.photoSizes[MainActivity.photoSizeIndex], true);
                        } else
                            m_contact.photo = null;
                    }
                    catch (Exception cw2) {
                        //Contact has no thumbnail
                    }

                    data.close();

                    MainActivity.contacts.add(m_contact);
                    MainActivity.refreshPending = true;

                    // The new contact is the last entry, so its index is size - 1; the details
                    // below are written through that index.
                    int contactIndex = MainActivity.contacts.size() - 1;

                    String[] emailTypes = getResources().getStringArray(R.array.emailtypes_names);
                    Uri emailUri = CommonDataKinds.Email.CONTENT_URI;
                    String[] emailProjection = new String[]{CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA1, CommonDataKinds.Email.DATA2};
                    String emailWhere = CommonDataKinds.Email.CONTACT_ID + " = ?";
                    String[] emailWhereParameters = new String[] { String.valueOf(m_contact.id) };
                    Cursor emailCursor = cr1.query(emailUri, emailProjection, emailWhere, emailWhereParameters, null);

                    ArrayList<String> emails = new ArrayList<String>();
                    ArrayList<String> emailLabels = new ArrayList<String>();

                    while (emailCursor.moveToNext()){
                        try {
                            String someEmail = emailCursor.getString(emailCursor.getColumnIndex(CommonDataKinds.Email.DATA1));
                            // Duplicate addresses are skipped, so each address appears once even
                            // if several data rows repeat it.
                            if (!emails.contains(someEmail))
                            {
                                emails.add(someEmail);
                                try
                                {
                                    // The type number is used as an index into the
                                    // emailtypes_names array. A missing or out-of-range type
                                    // throws and leaves the bare address as the label.
                                    int emailType = Integer.valueOf(emailCursor.getString(emailCursor.getColumnIndex(CommonDataKinds.Email.DATA2)));
                                    emailLabels.add(someEmail + " - " + emailTypes[emailType]);
                                }
                                catch (Exception cw)
                                {
                                    emailLabels.add(someEmail);
                                }
                            }
                        }
                        catch (Exception cw) {
                            cw.printStackTrace();
                            emails.add(getResources().getString(R.string.no_email));
                            emailLabels.add(getResources().getString(R.string.no_email));
                        }
                    }

                    emailCursor.close();

                    // A marker entry is always appended: no_email when no address exists,
                    // otherwise dont_send after the real ones. The single-contact dialog skips the
                    // last entry, and the send tasks treat a size of 2 as exactly one real
                    // address.
                    if (emails.isEmpty())
                    {
                        emails.add(getResources().getString(R.string.no_email));
                        emailLabels.add(getResources().getString(R.string.no_email));
                    }
                    else
                    {
                        emails.add(getResources().getString(R.string.dont_send));
                        emailLabels.add(getResources().getString(R.string.dont_send));
                    }

                    MainActivity.contacts.get(contactIndex).emails = new ArrayList<String>(emails);
                    MainActivity.contacts.get(contactIndex).emailLabels = new ArrayList<String>(emailLabels);


                    String[] phoneTypes = getResources().getStringArray(R.array.phonetypes_names);
                    Uri phoneUri = Phone.CONTENT_URI;
                    String[] phoneProjection = new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE};
                    String phoneWhere = Phone.CONTACT_ID + " = ?";
                    String[] phoneWhereParameters = new String[] { String.valueOf(m_contact.id) };
                    Cursor phoneCursor = cr1.query(phoneUri, phoneProjection, phoneWhere, phoneWhereParameters, null);

                    ArrayList<String> phone_numbers = new ArrayList<String>();
                    ArrayList<Integer> numberTypes = new ArrayList<Integer>();
                    ArrayList<String> numberLabels = new ArrayList<String>();

                    while (phoneCursor.moveToNext()){
                        try {
                            String somePhone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                            if (!phone_numbers.contains(somePhone))
                            {
                                phone_numbers.add(somePhone);
                                try
                                {
                                    // The three phone lists stay parallel: every branch adds to
                                    // each of them, using type 0 when no type could be read.
                                    int phoneType = Integer.valueOf(phoneCursor.getString(phoneCursor.getColumnIndex(Phone.TYPE)));
                                    numberLabels.add(somePhone + " - " + phoneTypes[phoneType]);
                                    numberTypes.add(phoneType);
                                }
                                catch (Exception cw)
                                {
                                    numberLabels.add(somePhone);
                                    numberTypes.add(0);
                                    Crashlytics.logException(cw);
                                }
                            }
                        }
                        catch (Exception cw) {
                            phone_numbers.add(getResources().getString(R.string.no_number));
                            numberTypes.add(0);
                            numberLabels.add(getResources().getString(R.string.no_number));
                        }
                    }

                    phoneCursor.close();

                    // Same marker rule as for emails: no_number alone, or dont_send after the real
                    // numbers.
                    if (phone_numbers.isEmpty())
                    {
                        phone_numbers.add(getResources().getString(R.string.no_number));
                        numberTypes.add(0);
                        numberLabels.add(getResources().getString(R.string.no_number));
                    }
                    else
                    {
                        phone_numbers.add(getResources().getString(R.string.dont_send));
                        numberTypes.add(0);
                        numberLabels.add(getResources().getString(R.string.dont_send));
                    }

                    MainActivity.contacts.get(contactIndex).phones = new ArrayList<String>(phone_numbers);
                    MainActivity.contacts.get(contactIndex).phoneTypes = new ArrayList<Integer>(numberTypes);
                    MainActivity.contacts.get(contactIndex).phoneLabels = new ArrayList<String>(numberLabels);

                    // override makes the right pane show every contact, the new one included, in
                    // sorted order.
                    refreshLists(true, false, false);
                }
                else data.close();

                // These run even when no data row was found, so the caller reloads its contacts
                // either way.
                contactsChanged = true;
                setResult(202);
            }

            cursor.close();

        }
        catch (Exception cw) {
            Crashlytics.logException(cw);
            MainActivity.contactsLoaded = false;
            MainActivity.contactsFromFile = false;
            finish();
        }
    }

    /**
     * Opens the messaging app for one number with an "address" extra, falling back to an sms: URI
     * when no app takes the first intent. The member selection is cleared afterwards either way.
     */
    private void sendSms(String number)
    {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");

        sendIntent.putExtra("address", number);

        try {
            startActivity(sendIntent);
        }
        catch (Exception cw)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + number));
                startActivity(intent);
            }
            catch (Exception cw4) {
                Toast.makeText(getBaseContext(), "Cannot send SMS...", Toast.LENGTH_LONG).show();
                Crashlytics.logException(cw4);
            }
        }

        onClickDAMembers(null);
    }

    /**
     * Returns the map's keys ordered by integer value, largest first; the sort is stable, so equal
     * values keep map order. Example: {3: 2, 8: 7, 1: 2} gives [8, 3, 1].
     */
    private <K extends Comparable<Integer>, V extends Comparable<Integer>> Integer[] sortKeysByIntegerValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        // Descending by value
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o2.getValue().compareTo((Integer) o1.getValue());
            }
        });

        Integer[] result = new Integer[list.size()];
        int i = 0;
        for (Map.Entry<K, V> entry : list) {
            result[i++] = (Integer) entry.getKey();
        }
        return result;
    }

    /**
     * Same swap as replaceWithListView, producing a GridView with AUTO_FIT columns one photo size
     * wide and 2 dp spacing; the caller must set the adapter again and keep the returned
     * reference.
     */
    @SuppressLint("NewApi")
    private GridView replaceWithGridView(View view)
    {
        int id = view.getId();
        ViewGroup parent = (ViewGroup)view.getParent();

        int latIndex = parent.indexOfChild(view);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

        parent.removeView(view);

        GridView gr = new GridView(this);

        gr.setLayoutParams(layoutParams);
        gr.setGravity(Gravity.CENTER);

        gr.setVerticalSpacing(Math.round(MainActivity.density * 2.0F));
        gr.setHorizontalSpacing(Math.round(MainActivity.density * 2.0F));
        gr.setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
        gr.setNumColumns(GridView.AUTO_FIT);
        gr.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        gr.setBackgroundColor(Color.WHITE);

        if (MainActivity.sdkVersion >= 21)
            gr.setElevation(MainActivity.density * 4.0F);

        // As for the list version, the right pane and the all-contacts grid always show the
        // fast-scroll thumb.
        if (id == R.id.lv_contacts || groupId == -1)
            gr.setFastScrollAlwaysVisible(true);

        if (MainActivity.prefs.getInt("sortMode", 0) == 0)
        {
            gr.setFastScrollEnabled(true);
            gr.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        parent.addView(gr, latIndex);

        return gr;
    }

    /**
     * Writes the picked ringtone URI (or null) to CUSTOM_RINGTONE on each member's contact row,
     * addressed by lookup URI, in batches of 450, then stores the choice under the group's
     * preference key. Only the indices now in groupContactIds are updated, including unsaved
     * additions; members removed since load keep their ringtone. Any failure shows a toast and is
     * logged.
     */
    private void saveRingtone(Intent data)
    {
        try
        {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            ContentResolver resolver = getContentResolver();

            ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
            Uri updateUri;

            int count = 0;
            int ix;
            // Read once, so the member list must not change while the batches are built.
            int size = groupContactIds.size();

            for (int i = 0; i < size; i++)
            {
                ix = groupContactIds.get(i);
                updateUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(ix).lookupKey);
                ContentValues ringtoneContentValues = new ContentValues();
                ringtoneContentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri != null ? uri.toString() : null);

                ContentProviderOperation ringtoneUpdate = ContentProviderOperation.newUpdate(updateUri)
                        .withValues(ringtoneContentValues)
                        .build();

                contentProviderOperations.add(ringtoneUpdate);
                count++;
                // Apply in batches of 450 operations
                if (count >= 450)
                {
                    resolver.applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
                    contentProviderOperations = new ArrayList<>();
                    count = 0;
                }
            }

            resolver.applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
            resolver.notifyChange(Contacts.CONTENT_URI, null, true);
            resolver.notifyChange(Data.CONTENT_URI, null, true);

            // The preference key is the group id followed by "ringtone", e.g. "12ringtone" for
            // group 12. None (a null URI) clears it.
            if (uri != null)
                MainActivity.prefs.edit().putString(groupId + "ringtone", uri.toString()).apply();
            else
                MainActivity.prefs.edit().remove(groupId + "ringtone").apply();

            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            // None (a null URI) leaves every member the phone's default ringtone.
            String name = uri != null ? ringtone.getTitle(this) : getResources().getString(R.string.default_ringtone);

            Snackbar.make(findViewById(android.R.id.content), name + " " + getResources().getString(R.string.ringtone_confirm), Snackbar.LENGTH_LONG).show();
        }
        catch (Exception cw)
        {
            Toast.makeText(this, getResources().getString(R.string.ringtone_unable), Toast.LENGTH_SHORT).show();
            Log.e("madcontactgroups", "exception", cw);
            Crashlytics.logException(cw);
        }
    }

    /**
     * Compares the name, the account, the photo and the member set with their state at load.
     * Members compare as sets, so a re-sort is not a change: original [3, 1] and current [1, 3]
     * report nothing. Name and account are skipped for -1 and -3. Right-pane changes, tracked in
     * changed, are not counted here.
     */
    private boolean hasUnsavedChanges()
    {

        if (groupId == -1 || groupId == -3)
        {
            //Don't care about particulars
        }
        else
        {
            if (!groupNameEdit.getText().toString().equals(initialGroupName))
                return true;
            if (!accountName.equals(initialAccountName))
                return true;
        }
        // photoBitmap is null when the group had no photo and none was picked; sameAs compares
        // size, config and pixels.
        if (photoBitmap != null && !photoBitmap.sameAs(originalPhoto))
        {
            return true;
        }

        // A list that was never loaded counts as an empty set.
        Set<Integer> originalMemberSet = originalMemberIds != null ? new HashSet<>(originalMemberIds) : new HashSet<Integer>();
        Set<Integer> currentMemberSet  = groupContactIds != null    ? new HashSet<>(groupContactIds)    : new HashSet<Integer>();

        if (!originalMemberSet.equals(currentMemberSet))
            return true;

        return false;
    }

    private void deleteContactsInBackground()
    {
        deleteContactsTask = new DeleteContactsTask(this);
        deleteContactsTask.execute();
    }

    /**
     * Recomputes the selected-count labels and the enabled state of each action button from the
     * checks in both panes. Left and move need checked right-pane contacts, and move also needs a
     * specific spinner group (not position 0 and not "not in a group"). Email, SMS and delete need
     * any selection, and open and edit exactly one; dial also needs that one contact to have a
     * real number.
     */
    private void updateSelectionCounts()
    {
        int checkedMembers = memberList != null ? memberList.getCheckedItemCount() : 0;
        if (contactsCountText != null)
            contactsCountText.setText(checkedMembers + " " + getResources().getString(R.string.selected));

        int checkedContacts = 0;
        if (groupId != -1)
        {
            checkedContacts = contactsList != null ? contactsList.getCheckedItemCount() : 0;
            if (contactsSelectedText != null)
                contactsSelectedText.setText(checkedContacts + " " + getResources().getString(R.string.selected));

            if (checkedContacts > 0)
            {
                enableView(leftButton);
                if (filterSpinner.getSelectedItemPosition() != 0 && filterSpinner.getSelectedItemPosition() != allFilterPosition)
                    enableView(moveButton);
            }
            else
            {
                disableView(leftButton);
                disableView(moveButton);
            }

            // && binds tighter than ||, so any checked member alone enables removeButton. Checked
            // contacts count only under a specific filter, meaning neither position 0 nor
            // allFilterPosition.
            if (checkedContacts > 0 && filterSpinner.getSelectedItemPosition() != 0 && filterSpinner.getSelectedItemPosition() != allFilterPosition || checkedMembers > 0)
                enableView(removeButton);
            else
                disableView(removeButton);

            // The right-pane save button is shown only while that group has unsaved changes.
            if (changed)
                this.saveRightGroupButton.setVisibility(View.VISIBLE);
            else
                this.saveRightGroupButton.setVisibility(View.GONE);
        }

        // A contact checked in both panes counts twice here; only zero, one or more matters below.
        int total = checkedContacts + checkedMembers;

        if (total > 0)
        {
            if (deleteButton != null)
                enableView(deleteButton);
            enableView(emailButton);
            enableView(smsButton);
        }
        else
        {
            if (deleteButton != null)
                disableView(deleteButton);
            disableView(emailButton);
            disableView(smsButton);
        }

        // Open and Edit are enabled for exactly one selection even when no index is found; Call
        // only when that contact has a number.
        if (total == 1)
        {
            int ix = getSingleSelectedIndex();

            if (ix != -1)
            {
                try {
                    MainActivity.ContactData m_data = MainActivity.contacts.get(ix);
                    if (m_data.emails != null && m_data.emails.size() == 1)
                        disableView(emailButton);

                    // A list of size 1 holds only the marker added at load, so the contact has no
                    // real number. Example: phones [x, dont_send] keep dial enabled.
                    if (m_data.phones != null && m_data.phones.size() == 1)
                    {
                        disableView(smsButton);
                        disableView(dialButton);
                    }
                    else
                        enableView(dialButton);
                }
                catch (IndexOutOfBoundsException ed)
                {
                    Crashlytics.logException(ed);
                }
            }

            enableView(editButton);
            enableView(openButton);
        } else {
            disableView(dialButton);
            disableView(editButton);
            disableView(openButton);
        }
    }

    /**
     * Starts the system image picker with request 105; onActivityResult crops the result and
     * scales it to the group photo.
     */
    private void openPhotoPicker() {
        Intent photoIntent = new Intent(Intent.ACTION_PICK);
        photoIntent.setType("image/*");
        photoIntent.putExtra("return-data", true);
        try {
            startActivityForResult(photoIntent, 105);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Unable to start photo picker", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the member pane when it has exactly one check, otherwise the right pane, and returns
     * the contact index of the first checked row there, or -1. Rows are mapped through the
     * adapter's visible ids, so the result holds under a search filter. A checked position beyond
     * the visible list is skipped.
     */
    private int getSingleSelectedIndex()
    {
        ArrayList<Integer> listOfIds;
        AbsListView absListView;
        if (memberList.getCheckedItemCount() == 1)
        {
            absListView = memberList;
            listOfIds = contactsAdapter.getVisibleContactIds();
        }
        else
        {
            absListView = contactsList;
            listOfIds = contactAdapter.getVisibleContactIds();
        }
        SparseBooleanArray sparseArray = absListView.getCheckedItemPositions();
        int size = sparseArray.size();

        for (int i = 0; i < size; i++)
            if (sparseArray.valueAt(i))
                try {
                    return listOfIds.get(sparseArray.keyAt(i));
                } catch (IndexOutOfBoundsException ed) {
                    //Pass
                }

        return -1;
    }

    /**
     * Returns the union of checked contacts in the right pane (when it exists) and in the member
     * pane as contact indices, right pane first. A contact checked in both panes appears once.
     */
    private ArrayList<Integer> getSelectedIds(){

        ArrayList<Integer> selectedIds = new ArrayList<>();

        if (groupId != -1)
        {
            SparseBooleanArray sparseArray1 = contactsList.getCheckedItemPositions();
            int size = sparseArray1.size();
            ArrayList<Integer> selectedIndices1 = contactAdapter.getVisibleContactIds();

            for (int i = 0; i < size; i++)
                if (sparseArray1.valueAt(i) && !selectedIds.contains(selectedIndices1.get(sparseArray1.keyAt(i))))
                {
                    selectedIds.add(selectedIndices1.get(sparseArray1.keyAt(i)));
                }
        }

        SparseBooleanArray sparseArray2 = memberList.getCheckedItemPositions();
        int size = sparseArray2.size();
        ArrayList<Integer> selectedIndices2 = contactsAdapter.getVisibleContactIds();

        for (int i = 0; i < size; i++)
            if (sparseArray2.valueAt(i) && !selectedIds.contains(selectedIndices2.get(sparseArray2.keyAt(i))))
                selectedIds.add(selectedIndices2.get(sparseArray2.keyAt(i)));

        return selectedIds;
    }

    /**
     * Loads the right pane for filterPosition: clears its checks and its search text, then reloads
     * it from the chosen group, or, for the last spinner entry, from the contacts in no group
     * (-4).
     */
    private void applySortAndFilter()
    {
        onClickDAContacts(null);
        contactSearchView.setQuery("", false);
        contactAdapter.clear();
        if (filterPosition == allFilterPosition)
            setListAdapters(-4, true);
        else
            setListAdapters(filterGroupIds.get(filterPosition), true);
        contactAdapter.notifyDataSetChanged();
        updateSelectionCounts();
    }
	/**
	 * Placeholder group photos; the "emptyGroupPhoto" plus groupPos preference chooses one and
	 * must be 0, 1 or 2.
	 */
	private static int[] defaultPhotoIds = { R.drawable.contactgroup1,
			R.drawable.contactgroup2, R.drawable.contactgroup3 };
	private static boolean openedFromMadContacts = false;
	private ImageView dialButton;
	private String initialAccountName;
	/**
	 * Contacts moved or removed from the right-pane group since it was loaded or saved, reported
	 * in the save prompt.
	 */
	private int removedCount = 0;
	/**
	 * Spinner position of "not in a group"; it always equals filterGroupIds.size().
	 */
	private int allFilterPosition = 0;
	/**
	 * Title of the spinner's group, used in the snackbars and the save prompt.
	 */
	private String rightGroupName = "";
	/**
	 * Account type at load; a different accountType at save makes saveGroupChanges recreate the
	 * group.
	 */
	private String initialAccountType = "";

	/**
	 * Decodes contact photos again at the current photo size. It walks the distinct lookup keys of
	 * the Data table in display-name order, paired by position with MainActivity.contacts, so it
	 * relies on the cache being in that same order; where a key differs, that contact keeps its
	 * old photo. A photo is replaced only for a contact that already has one, and the old bitmap
	 * is recycled.
	 */
	private void loadContactPhotos() {
		Cursor cursor = getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,

				new String[] {
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
						ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED,
						ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
						ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
						ContactsContract.RawContacts.ACCOUNT_NAME },
				null,
				null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						+ " COLLATE LOCALIZED ASC");
		try {
			Set<String> lookupKeySet = new HashSet<String>();
			Bitmap b = null;
			int position = 0;

			while (cursor.moveToNext()) {
				String contactLookupKey = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
				if (!lookupKeySet.contains(contactLookupKey)) {
					lookupKeySet.add(contactLookupKey);

					if (cursor
							.getString(
									cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY))
							.equals(MainActivity.contacts.get(position).lookupKey)) {
						// Cleared so a failed decode cannot reuse the previous contact's bitmap.
						if (b != null)
							b = null;
						try {
							String photoURI = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
							if (photoURI != null) {
								Uri uri = Uri.parse(photoURI);
								try (InputStream photoStream = getContentResolver()
										.openAssetFileDescriptor(uri, "r").createInputStream()) {
									b = Bitmap
											.createScaledBitmap(
													BitmapFactory.decodeStream(photoStream),
													MainActivity.photoSizes[MainActivity.photoSizeIndex],
													MainActivity.photoSizes[MainActivity.photoSizeIndex], true);
								}
							}
						} catch (Exception e) {
						}
						// Contacts without a photo stay without one, and the old bitmap is
						// recycled only when a new one replaces it.
						if (b != null && MainActivity.contacts.get(position).photo != null) {
							MainActivity.contacts.get(position).photo.recycle();
							MainActivity.contacts.get(position).photo = b;
						}
					}
					position++;
				}
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
			contactsChanged = true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Writes the group photo as PNG to files/group_photos/groupPhoto plus the group id, but only
	 * when it differs from the photo at load, and sets result 200. For a new group it must run
	 * after createGroup has set groupId, or the file would be named for -2. Failure sets
	 * imageSaveFailed, which SaveGroupTask reports.
	 */
	private void saveGroupPhoto() {
		if (photoBitmap != null && !photoBitmap.sameAs(originalPhoto))
			try {
				imageSaveFailed = false;
				File f = new File(getFilesDir() + "/group_photos/");
				if (!f.exists())
					f.mkdirs();
				f = new File(getFilesDir() + "/group_photos/", "groupPhoto"
						+ groupId);
				OutputStream fOut = new FileOutputStream(f);
				photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
				setResult(200);
			} catch (Exception e) {
				imageSaveFailed = true;
				e.printStackTrace();
				Crashlytics.logException(e);
			}
	}

	/**
	 * Inserts a group row with the typed title and chosen account, finds its id by querying
	 * undeleted matching groups and taking the last row by id, then inserts membership rows for
	 * every raw contact of groupContactIds in batches of 450, and seeds the usage preferences.
	 * Without both contacts permissions it only requests WRITE_CONTACTS (code 0) and saves
	 * nothing.
	 */
	private void createGroup() {
		if (ContextCompat.checkSelfPermission(EditGroup.this, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(EditGroup.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(EditGroup.this,
					new String[]{android.Manifest.permission.WRITE_CONTACTS}, 0);
		} else {
			String groupName = groupNameEdit.getText().toString();
			ContentResolver cr = getContentResolver();
			try {
				String accName = accountName;
				// The phone-only entry is stored with an empty account name.
				if (accName.equals(getResources().getString(R.string.phone_only)))
					accName = "";
				Uri groupUri = ContactsContract.Groups.CONTENT_URI;
				Uri dataUri = ContactsContract.Data.CONTENT_URI;
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Groups.TITLE, groupName);
				values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
				values.put(ContactsContract.Groups.ACCOUNT_NAME, accName);
				values.put(ContactsContract.Groups.SHOULD_SYNC, true);
				cr.insert(groupUri, values);
				cr.notifyChange(groupUri, null);
				String[] projection = new String[]{ContactsContract.Groups._ID,
						ContactsContract.Groups.TITLE,
						ContactsContract.Groups.DELETED,
						ContactsContract.Groups.ACCOUNT_NAME,
						ContactsContract.Groups.ACCOUNT_TYPE};
				String selection = ContactsContract.Groups.TITLE + "= ? AND "
						+ ContactsContract.Groups.DELETED + "= ? AND "
						+ ContactsContract.Groups.ACCOUNT_NAME + "= ? AND "
						+ ContactsContract.Groups.ACCOUNT_TYPE + "=?";
				String[] selectionArgs = new String[]{groupName, "0", accName,
						accountType};
				// With an empty account name the lookup instead matches groups whose account type
				// is null or anything other than "com.google".
				if (accName.equals("")) {
					selection = ContactsContract.Groups.TITLE + "= ? AND "
							+ ContactsContract.Groups.DELETED
							+ "= ? AND ("
							+ ContactsContract.Groups.ACCOUNT_TYPE
							+ " IS NULL"
							+ " OR "
							+ ContactsContract.Groups.ACCOUNT_TYPE
							+ "!= ?)";
					selectionArgs = new String[]{groupName, "0", "com.google"};
				}
				// The newly inserted group has the highest id, so it is the last row
				Cursor cursor = cr.query(groupUri, projection, selection,
						selectionArgs,
						ContactsContract.Groups._ID
								+ " COLLATE LOCALIZED ASC");
				String lastgrpID;
				try {
					cursor.moveToLast();
					lastgrpID = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Groups._ID));

					// groupId now holds the new row's id; saveGroupPhoto and the preference keys
					// below use it.
					groupId = Integer.valueOf(lastgrpID);
				} finally {
					cursor.close();
				}
				saveGroupPhoto();

				int counter = 0;
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				Long[] rawContactIds = getRawContactIds(this, groupContactIds);

				for (int i = 0; i < rawContactIds.length; i++) {
					if (rawContactIds[i] != -1) {
						ContentValues values2 = new ContentValues();

						values2.put(
								ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
								rawContactIds[i]);
						values2.put(
								ContactsContract.CommonDataKinds.GroupMembership.DATA1,
								lastgrpID);
						values2.put(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						ops.add(ContentProviderOperation.newInsert(dataUri)
								.withValues(values2).build());
						counter++;
						// Apply the inserts in batches of 450 operations
						if (counter >= 450) {
							cr.applyBatch(ContactsContract.AUTHORITY, ops);
							ops = new ArrayList<ContentProviderOperation>();
							counter = 0;
						}
					}
				}
				cr.applyBatch(ContactsContract.AUTHORITY, ops);

				cr.notifyChange(groupUri, null);
				cr.notifyChange(dataUri, null);

				SharedPreferences.Editor prefsEditor = MainActivity.prefs
						.edit();
				// Usage keys join the id, the title and a suffix, e.g. "57Friendstimes" = 1, the
				// same form initViews uses when counting opens.
				prefsEditor.putInt(groupId + groupName + "times", 1);
				prefsEditor.putLong(groupId + groupName + "lasttime",
						System.currentTimeMillis());
				prefsEditor.apply();
			} catch (Exception e) {
				hasError = true;
				Log.e("madcontactgroups","exception",e);
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * filterGroupIds runs parallel to the spinner list and holds each group's id. The final "not in a
	 * group" entry has no id, so its index equals filterGroupIds.size().
	 */
	private void populateGroupSpinner() {
		if (filterSpinner != null) {
			// A rebuild discards any pending right-pane changes, once the spinner list exists.
			if (changed && filterGroupIds != null)
				changed = false;
			filterGroupIds = new ArrayList<Integer>();
			final ArrayList<String> list = new ArrayList<String>();
			int i = 0;
			for (Map.Entry<String, ArrayList<MainActivity.GroupData>> entry : MainActivity.groups.entrySet()) {

				for (MainActivity.GroupData group : entry.getValue()) {
					// i counts groups across all accounts. The first two are always listed; the
					// rest are limited to the edited group's account only when that account is set
					// and same-account filtering is on. The edited group is skipped by title.
					if (i < 2 || accountName.equals("") || !onlySameAccount)
					{
						if (!groupName.equals(group.title)) {
							filterGroupIds.add(Integer.valueOf(group.groupId));
							list.add(group.title);
						}
					} else if (group.accountName.equals(accountName))
						if (!groupName.equals(group.title)) {
							filterGroupIds.add(Integer.valueOf(group.groupId));
							list.add(group.title);
						}
					i++;
				}
			}
			list.add(getResources().getString(R.string.not_in_a_group));
			// Recorded after the loop, so it is the index of the "not in a group" entry added just
			// above.
			allFilterPosition = filterGroupIds.size();
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
					this, R.layout.spinner_item_group,
					R.id.tvItem, list);
			dataAdapter
					.setDropDownViewResource(R.layout.spinner_item_group_big);
			filterSpinner.setAdapter(dataAdapter);
			filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view,
										   int position, long id) {
					if (autoLoad) {
						autoLoad = false;
						if (position == 0) {
							return;
						}
					}

					lastIndex = position;
					// With unsaved right-pane changes, the new group is not loaded yet; the
					// prompt's Yes and No handlers load the group at lastIndex.
					if (changed) {
						showDialog("saveRightGroup",
								getResources().getString(
										R.string.save_group_changes)
										+ " "
										+ rightGroupName
										+ "?"
										+ "\n("
										+ removedCount
								+ " " + getResources().getString(R.string.contacts_removed_short)
								+ ")");
					} else {
						filterPosition = position;
						applySortAndFilter();
					}
					// The prompt text above was built before these move on to the new group.
					rightGroupName = list.get(position);
					removedCount = 0;
					// Only a real group is remembered; choosing "not in a group" leaves the stored
					// id unchanged.
					if (position < filterGroupIds.size()) {
						MainActivity.prefs.edit()
								.putInt("rightGroupLastUsed",
										filterGroupIds.get(position)).apply();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			// Restores the remembered group by its id, or position 0 when that group no longer
			// appears.
			int lastIndex = filterGroupIds.indexOf(MainActivity.prefs.getInt("rightGroupLastUsed", 0));
			if (lastIndex == -1)
				lastIndex = 0;
			filterSpinner.setSelection(lastIndex);
		}
	}

	/**
	 * Runs once LoadGroupTask has the index lists. It finds and wires the views, swapping panes to
	 * grids when needed, reads the name and account from the intent, picks an account for a new
	 * group, and records usage for an existing one. Then it sets up the photo and the filter flags
	 * and restores a hidden right pane. The name and account recorded here are the baseline for
	 * hasUnsavedChanges and saveGroupChanges.
	 */
	private void initViews() {
		openedFromMadContacts = getIntent().getBooleanExtra("fromMadContacts",false);
		if (groupId != -2)
			allContactsHidden = MainActivity.prefs.getBoolean("allContactsHidden", false);
		isGridView = MainActivity.prefs.getBoolean("isGridViewContacts", false);
		contactsCountText = (TextView) findViewById(R.id.tvMembersSelected);
		contactsCountText.setText("0 "
				+ getResources().getString(R.string.selected));
		if (groupId != -1) {
			contactsSelectedText = (TextView) findViewById(R.id.tvContactsSelected);
			contactsSelectedText.setText("0 "
					+ getResources().getString(R.string.selected));
			contactsList = (AbsListView) findViewById(R.id.lv_contacts);
			if (isGridView)
				contactsList = replaceWithGridView(contactsList);
			// Needed for the ListView from the layout; a grid replacement already has multiple
			// choice.
			contactsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			leftButton = (ImageView) findViewById(R.id.leftbtn);
			moveButton = (ImageView) findViewById(R.id.dleftbtn);
			removeButton = (ImageView) findViewById(R.id.minusbtn);
			saveRightGroupButton = (ImageView) findViewById(R.id.saveRightGroupBtn);
		}
		memberList = (AbsListView) findViewById(R.id.lv_members);
		if (isGridView)
			memberList = replaceWithGridView(memberList);
		memberList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		groupSearchView = (SearchView) findViewById(R.id.svSearch_Left);
		groupSearchView.setIconifiedByDefault(false);
		groupSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				if (contactsAdapter != null)
					contactsAdapter.getFilter().filter(query);
				return false;
			}
		});
		if (groupId != -1) {
			contactSearchView = (SearchView) findViewById(R.id.svSearch_Right);
			contactSearchView.setIconifiedByDefault(false);
			contactSearchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							return false;
						}

						@Override
						public boolean onQueryTextChange(String query) {
							if (groupId == -1) {
								if (contactsAdapter != null)
									contactsAdapter.getFilter().filter(query);
							} else {
								if (contactAdapter != null)
									contactAdapter.getFilter().filter(query);
							}
							return false;
						}
					});
		}
		filterSpinner = (Spinner) findViewById(R.id.spGroups);
		openButton = (ImageView) findViewById(R.id.openbtn);
		disableView(openButton);
		emailButton = (ImageView) findViewById(R.id.editbtn);
		disableView(emailButton);
		deleteButton = (ImageView) findViewById(R.id.delbtn);
		disableView(deleteButton);
		smsButton = (ImageView) findViewById(R.id.emailbtn);
		disableView(smsButton);
		editButton = (ImageView) findViewById(R.id.smsbtn);
		disableView(editButton);
		dialButton = (ImageView) findViewById(R.id.callbtn);
		disableView(dialButton);

		groupName = getIntent().getStringExtra("groupName");
		if (groupName == null)
			groupName = "";
		accountName = getIntent().getStringExtra("groupAccountName");
		groupPos = getIntent().getIntExtra("groupPos", 0);
		groupNameEdit = (EditText) findViewById(R.id.groupname);
		groupNameEdit.setTextColor(Color.WHITE);
		// An empty name gets focus so it can be typed at once; otherwise focus is cleared so the
		// keyboard stays closed.
		if (groupName == null || groupName.equals("")) {
			groupNameEdit.requestFocus();
		} else {
			groupNameEdit.setText(groupName);
			getWindow().getDecorView().clearFocus();
		}
		// All contacts and starred contacts cannot be renamed, and their empty account type keeps
		// the same-account filter off.
		if (groupId == -1 || groupId == -3) {
			groupNameEdit.setEnabled(false);
			accountType = "";
		} else {
			initialGroupName = groupNameEdit.getText().toString();
			if (groupId == -2) {
				// An empty stored name means phone only. The default "empty", or a name no longer
				// on the device, falls back to the first account (or phone only when there is
				// none), and that choice is saved as the new default.
				String tempgName = MainActivity.prefs.getString("defaultGroupAccountName", "empty");
				if (tempgName.equals("")) {
					accountName = "";
					accountType = "";
				} else {
					boolean found = false;
					AccountInfo[] infos = getGoogleAccounts(this);
					if (!tempgName.equals("empty"))
						for (AccountInfo info : infos)
							if (tempgName.equals(info.name)) {
								accountName = tempgName;
								accountType = MainActivity.prefs.getString("defaultGroupAccountType", "com.google");
								found = true;
								break;
							}
					if (!found) {
						if (infos.length == 0) {
							accountName = "";
							accountType = "";
						} else {
							accountName = infos[0].name;
							accountType = infos[0].type;
						}
						SharedPreferences.Editor prefsEditor = MainActivity.prefs
								.edit();
						prefsEditor.putString("defaultGroupAccountName", accountName);
						prefsEditor.putString("defaultGroupAccountType", accountType);
						prefsEditor.apply();
					}
				}
			} else {
				// For an existing group, the account comes from the group data, and the open count
				// and time are raised and saved under the id-plus-title keys.
				MainActivity.GroupData g = MainActivity.groups.get(accountName).get(groupPos);
				accountType = g.accountType;
				accountName = g.accountName;
				g.timesCount++;
				g.lastTime = System.currentTimeMillis();
				SharedPreferences prefs = MainActivity.prefs;
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt(g.groupId + g.title + "times", g.timesCount);
				prefsEditor.putLong(g.groupId + g.title + "lasttime", g.lastTime);
				prefsEditor.apply();
			}
			initialAccountName = accountName;
			initialAccountType = accountType;
			if (menu != null) {
				MenuItem item = menu.findItem(R.id.action_same_account);
				if (accountType.equals(""))
					item.setVisible(false);
				else
					item.setVisible(true);
			}
		}
		groupImage = (RoundedImageView) findViewById(R.id.groupPhoto);
		float[] radArr = new float[3];
		radArr[0] = 0f;
		radArr[1] = 8 * MainActivity.density;
		radArr[2] = 48 * MainActivity.density;
		// Corner radius by photoStyle: 0 square, 1 is 8 dp, 2 is 48 dp.
		groupImage.setCornerRadius(radArr[MainActivity.photoStyle]);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap mBitmap;
		int itemWidth = Math.round(48 * MainActivity.density);

		// A copy of the existing photo becomes originalPhoto, so only a newly picked bitmap counts
		// as different.
		if (groupId != -2 && MainActivity.groups.get(accountName).get(groupPos).photo != null) {
			photoBitmap = MainActivity.groups.get(accountName).get(groupPos).photo;
			groupImage.setImageBitmap(photoBitmap);
			originalPhoto = photoBitmap.copy(photoBitmap.getConfig(), true);
		} else {
			mBitmap = BitmapFactory.decodeResource(getResources(),
					defaultPhotoIds[MainActivity.prefs.getInt("emptyGroupPhoto" + groupPos, 0)]);
			mBitmap = Bitmap.createScaledBitmap(mBitmap, itemWidth, itemWidth, true);
			groupImage.setImageBitmap(mBitmap);
		}
		// Lightens the photo while it is pressed; returning false lets the click handler still
		// run.
		groupImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((RoundedImageView) v).setColorFilter(0x40FFFFFF, PorterDuff.Mode.LIGHTEN);
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						((RoundedImageView) v).clearColorFilter();
						v.invalidate();
						break;
				}
				return false;
			}
		});
		onlyNumbers = MainActivity.prefs.getBoolean("onlyNumbers", false);
		onlySameAccount = false;
		// Same-account filtering applies only to a real group with an account type, and then
		// defaults to on.
		if (!(groupId == -1 || groupId == -3 || accountType.equals("")))
			onlySameAccount = MainActivity.prefs.getBoolean("onlySameAccount",true);

		hasChanges = MainActivity.prefs.getBoolean("hintGroupChange", true);
		contactClickOpen = MainActivity.prefs.getBoolean("contactClickOpen", false);

		// Passing null applies the saved hidden state without animation and without flipping it.
		if (allContactsHidden && groupId != -1)
			onClickHideRightPane(null);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null) {
				String s = "";
				try {
					s = v.getClass().getName();
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
				// A tap anywhere while a search text field (SearchAutoComplete, or the support-library
				// SearchView field) has focus clears the focus and hides the keyboard. The tap is
				// still dispatched normally.
				if (v instanceof SearchView.SearchAutoComplete || s.equals("android.support.v7.widget.SearchView$SearchAutoComplete")) {
					getWindow().getDecorView().clearFocus();
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}
	private AsyncTask<Void, Void, Void> emailTask, smsTask;

	/**
	 * Handles request codes 101 (contact viewed or edited), 105 (group photo picked), 106 (contact
	 * added) and 107 (ringtone picked).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		MCGApplication.stoppedOnTrim = false;
		switch (requestCode) {
			case 101:
				// result 3 or a lookup that finds nothing means the contact is gone
				boolean contactDeleted = (resultCode == 3);
				// A lookup by the stored key that returns no row means the contact was deleted in
				// the contacts app.
				if (!contactDeleted && pendingContactIndex != -1) {
					Cursor cursor = null;
					try {
						Uri lookUpUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(pendingContactIndex).lookupKey);
						String[] mProjection = new String[] { ContactsContract.Contacts._ID };
						cursor = getContentResolver().query(lookUpUri, mProjection, null, null, null);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
					contactDeleted = (cursor == null || !cursor.moveToFirst());
					if (cursor != null)
						cursor.close();
				}

				if (contactDeleted) {
					// Removal shifts every later index, so both panes are reloaded from the
					// provider instead of adjusted, which also resets the unsaved-changes
					// baseline. An open send dialog is closed, since its indices are stale.
					MainActivity.contacts.remove(pendingContactIndex);
					refreshLists(true, true, false);
					if (emailAdapter != null || smsAdapter != null)
						dialog.dismiss();
				} else {
					// The edited contact's details are read again, and every adapter that shows it
					// is redrawn.
					if (pendingContactIndex != -1)
						MainActivity.loadContactDetails(this, pendingContactIndex);

					contactsAdapter.notifyDataSetChanged();
					if (groupId != -1)
						contactAdapter.notifyDataSetChanged();
					if (emailAdapter != null) {
						emailAdapter.applyPendingSelection();
						emailAdapter.notifyDataSetChanged();
					}
					if (smsAdapter != null) {
						smsAdapter.applyPendingSelection();
						smsAdapter.notifyDataSetChanged();
					}
				}
				pendingContactIndex = -1;
				break;
			case 105:
				if (resultCode == Activity.RESULT_OK) {
					try {
						Uri uri = data.getData();
						InputStream input = getContentResolver().openInputStream(uri);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// The first decode reads only the size; the stream is then opened again
						// because that read consumed it.
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeResourceStream(getResources(), new TypedValue(), input, new Rect(), opt);
						input.close();
						input = getContentResolver().openInputStream(uri);
						// crop the picture to a centred square
						int w = opt.outWidth, h = opt.outHeight, start_x = 0, start_y = 0,
								end_x = w, end_y = h;
						// Crops a centred square. Example: 400 x 600 gives start_y 100 and a 400 x
						// 400 region; the last two arguments of createBitmap are width and height.
						if (h > w) {
							end_y = w;
							start_y = (h - w) / 2;
						} else {
							end_x = h;
							start_x = (w - h) / 2;
						}
						if (start_x < 0) start_x = 0;
						if (start_y < 0) start_y = 0;
						Bitmap cropped = Bitmap.createBitmap(BitmapFactory.decodeStream(input),
								start_x, start_y, end_x, end_y);
						input.close();
						// The crop is scaled to 100 dp square; a differing bitmap makes
						// hasUnsavedChanges true, and the save writes it.
						photoBitmap = Bitmap.createScaledBitmap(cropped, Math.round(100 * MainActivity.density),
								Math.round(100 * MainActivity.density), true);
						groupImage.setImageBitmap(photoBitmap);
					} catch (SecurityException se) {
						// A denied read is answered by requesting storage access (code 3), whose
						// grant reopens the picker.
						if (ContextCompat.checkSelfPermission(EditGroup.this, Manifest.permission.READ_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(EditGroup.this,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
									3);
						} else {
							Toast.makeText(getBaseContext(), getResources().getString(R.string.image_problem), Toast.LENGTH_LONG).show();
							Crashlytics.logException(se);
						}
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.image_problem), Toast.LENGTH_LONG).show();
						Crashlytics.logException(e);
					}
				}
				break;
			case 106:
				if (resultCode == Activity.RESULT_OK) {
					loadContactFromIntent(data);
				}
				break;
			case 107:
				if (resultCode == Activity.RESULT_OK) {
					saveRingtone(data);
				}
				break;
		}
	}

	/**
	 * Copies checked right-pane contacts into the members, skipping ones already there, and
	 * unchecks them. The right-pane group is unchanged, so changed stays false, and only the
	 * member pane is rebuilt.
	 */
	public void onClickAdd(View view) {
		int contactsAdded = 0;
		SparseBooleanArray checked = contactsList.getCheckedItemPositions();
		ArrayList<Integer> ids = contactAdapter.getVisibleContactIds();
		int n = checked.size();
		for (int i = 0; i < n; i++) {
			if (checked.valueAt(i)) {
				if (!groupContactIds.contains(ids.get(checked.keyAt(i)))) {
					groupContactIds.add(ids.get(checked.keyAt(i)));
					contactsAdded++;
				}
				contactsList.setItemChecked(checked.keyAt(i), false);
			}
		}
		if (contactsAdded > 0 && hasChanges)
			Snackbar.make(findViewById(android.R.id.content),
					contactsAdded + " " + getResources().getString(R.string.contacts_added) + " " + groupName,
					Snackbar.LENGTH_SHORT).show();
		refreshLists(false, false, true);
	}

	/**
	 * Opens the contact insert screen with request 106; finishActivityOnSaveCompleted asks it to
	 * return right after saving. If the first intent form fails, a second form with the contacts
	 * URI is tried.
	 */
	public void onClickAddContact(View view) {
		Intent intent;
		try {
			intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(intent, 106);
		} catch (Exception e1) {
			try {
				intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra("finishActivityOnSaveCompleted", true);
				startActivityForResult(intent, 106);
			} catch (Exception e2) {
				Toast.makeText(this, "Unable to add a contact.", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onClickCall(View view) {
		(callTask = new CallTask(this)).execute();
	}

	public void onClickEmail(View view) {
		(emailTask = new SendEmailTask(this)).execute();
	}

	public void onClickSms(View view) {
		(smsTask = new SendSmsTask(this)).execute();
	}

	/**
	 * Inside a group the warning adds a line for group contacts; either way the delete_contacts
	 * dialog's Yes runs DeleteContactsTask.
	 */
	public void onClickDelete(View view) {
		if (groupId == -1)
			showDialog("delete_contacts",
					getResources().getString(R.string.delete_contacts_warning) +
							getResources().getString(R.string.delete_contacts_proceed));
		else
			showDialog("delete_contacts",
					getResources().getString(R.string.delete_contacts_warning) +
							getResources().getString(R.string.delete_contacts_warning_group) +
							getResources().getString(R.string.delete_contacts_proceed));
	}

	/**
	 * The first tap shows an info dialog whose OK opens the picker; later taps open the picker
	 * directly.
	 */
	public void onClickGroupPhoto(View view) {
		if (MainActivity.prefs.getBoolean("photoInfoDone", false)) {
			openPhotoPicker();
		} else {
			showDialog("photoInfo", getResources().getString(R.string.photo_info));
			MainActivity.prefs.edit().putBoolean("photoInfoDone", true).apply();
		}
	}

	/**
	 * Hides or shows the right pane; a null view applies the saved state without animation. Hiding
	 * slides the pane and the button column right by the pane's width and sets the member pane to
	 * twice that width, anchored left. It also enlarges vertical button columns by 1.15 and
	 * shrinks the add and move buttons away. Showing reverses each step; with a null view and the
	 * pane visible, nothing happens.
	 */
	@SuppressLint("NewApi")
	public void onClickHideRightPane(View view) {
		View editPanel = findViewById(R.id.llbtns);
		View rotateableView = findViewById(R.id.hideAllContacts);
		View leftAbove = findViewById(R.id.ll_Group_Members);
		View rightPane = findViewById(R.id.llAllContacts);
		LinearLayout reachBtnsLayout = findViewById(R.id.llReachBtns);
		LinearLayout editBtnsLayout = findViewById(R.id.llEditBtns);
		if (leftButton == null)
			leftButton = findViewById(R.id.leftbtn);
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		boolean isHorizontal = reachBtnsLayout.getOrientation() == LinearLayout.HORIZONTAL;
		// a null view restores the saved state without animation
		int hideAnimationDuration = (view == null) ? 0 : 300;

		if (view == null) {
			((ViewGroup) leftAbove).setLayoutTransition(null);
		} else {
			allContactsHidden = !allContactsHidden;
			MainActivity.prefs.edit().putBoolean("allContactsHidden", allContactsHidden).apply();
			((ViewGroup) leftAbove).setLayoutTransition(new LayoutTransition());
			((ViewGroup) leftAbove).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftAbove.getLayoutParams();

		if (allContactsHidden) {
			int horizontalMargin = rightPane.getMeasuredWidth();
			int verticalMargin = leftButton.getMeasuredHeight();
			rightPane.animate().translationX(horizontalMargin).setDuration(hideAnimationDuration)
					.setInterpolator(interpolator).withEndAction(new Runnable() {
				@Override
				public void run() {
					rightPane.setVisibility(View.GONE);
				}
			});
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.width = Math.round(horizontalMargin * 2);
			leftAbove.setLayoutParams(params);
			editPanel.animate().translationX(horizontalMargin).setDuration(hideAnimationDuration)
					.setInterpolator(interpolator).withEndAction(new Runnable() {
				@Override
				public void run() {
					// Once the slide ends, the hidden pane's checks are cleared so they cannot act
					// on contacts out of sight.
					onClickDAContacts(null);
				}
			});
			if (reachBtnsLayout.getOrientation() == LinearLayout.VERTICAL) {
				reachBtnsLayout.animate().translationY(verticalMargin / 2).scaleX(1.15f).scaleY(1.15f).
						setDuration(hideAnimationDuration);
				editBtnsLayout.animate().translationY(-verticalMargin / 2).scaleX(1.15f).scaleY(1.15f).
						setDuration(hideAnimationDuration);
			}
			leftButton.animate().scaleX(0).scaleY(0).setDuration(hideAnimationDuration).withEndAction(new Runnable() {
				@Override
				public void run() {
					leftButton.setVisibility(View.INVISIBLE);
				}
			});
			moveButton.animate().scaleX(0).scaleY(0).withEndAction(new Runnable() {
				@Override
				public void run() {
					moveButton.setVisibility(View.INVISIBLE);
				}
			});
			if (isHorizontal)
				removeButton.animate().translationX(verticalMargin).setDuration(hideAnimationDuration);
			else
				removeButton.animate().translationY(verticalMargin).setDuration(hideAnimationDuration);
			rotateableView.animate().rotation(180).setDuration(hideAnimationDuration);

		} else if (view != null) {
			rightPane.setVisibility(View.VISIBLE);
			rightPane.animate().translationX(0).setDuration(hideAnimationDuration).setInterpolator(interpolator);
			editPanel.animate().translationX(0).setDuration(hideAnimationDuration).setInterpolator(interpolator);
			params.addRule(RelativeLayout.LEFT_OF, R.id.llbtns);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			leftAbove.setLayoutParams(params);
			reachBtnsLayout.animate().translationY(0).setDuration(hideAnimationDuration).setInterpolator(interpolator);
			reachBtnsLayout.animate().scaleX(1).scaleY(1).setDuration(hideAnimationDuration);
			editBtnsLayout.animate().translationY(0).setDuration(hideAnimationDuration).setInterpolator(interpolator);
			editBtnsLayout.animate().scaleX(1).scaleY(1).setDuration(hideAnimationDuration);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.animate().scaleX(1).scaleY(1).setDuration(hideAnimationDuration);
			moveButton.setVisibility(View.VISIBLE);
			moveButton.animate().scaleX(1).scaleY(1).setDuration(hideAnimationDuration);
			if (isHorizontal)
				removeButton.animate().translationX(0).setDuration(hideAnimationDuration);
			else
				removeButton.animate().translationY(0).setDuration(hideAnimationDuration);
			rotateableView.animate().rotation(0).setDuration(hideAnimationDuration);
		}
	}

	/**
	 * Moves checked right-pane contacts into the members: it adds any that are missing to
	 * groupContactIds and removes them from allContactIds, which marks the right-pane group
	 * changed. ids.get returns an Integer, so remove drops that value, not a position. Both panes
	 * are rebuilt afterwards.
	 */
	public void onClickMove(View view) {
		int contactsMoved = 0, n;
		SparseBooleanArray checked = contactsList.getCheckedItemPositions();
		ArrayList<Integer> ids = contactAdapter.getVisibleContactIds();
		for (n = checked.size() - 1; n >= 0; n--) {
			if (checked.valueAt(n)) {
				if (!groupContactIds.contains(ids.get(checked.keyAt(n))))
					groupContactIds.add(ids.get(checked.keyAt(n)));
				contactsList.setItemChecked(checked.keyAt(n), false);
				allContactIds.remove(ids.get(checked.keyAt(n)));
				contactsMoved++;
				changed = true;
			}
		}
		if (contactsMoved > 0) {
			if (hasChanges)
				Snackbar.make(findViewById(android.R.id.content),
						contactsMoved + " " + getResources().getString(R.string.contacts_moved) +
								" " + rightGroupName + " " + getResources().getString(R.string.to) + " " + groupName,
						Snackbar.LENGTH_SHORT).show();
			removedCount += contactsMoved;
		}
		refreshLists(false, false, false);
	}

	@SuppressLint("NewApi")
	public void onClickOpenContact(View view) {
		// Stored before opening, so request 101's handler knows which contact to check; -1 opens
		// nothing.
		pendingContactIndex = getSingleSelectedIndex();
		if (pendingContactIndex != -1)
			openContact(pendingContactIndex, MainActivity.contacts.get(pendingContactIndex).lookupKey);
	}

	@SuppressLint({"NewApi", "RestrictedApi"})
	public void onClickEditContact(View v) {
		try {
			// Editing also uses request 101, so the same exists-or-deleted check runs afterwards.
			if ((pendingContactIndex = getSingleSelectedIndex()) != -1) {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(pendingContactIndex).lookupKey);
				intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				startActivityForResult(intent, 101, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(),
						v.getHeight()).toBundle());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			Toast.makeText(getBaseContext(), "Unable to edit contact. Your device may not support contact edition.",
					Toast.LENGTH_LONG).show();
		}
	}

	public void onClickSAContacts(View view) {
		// Checks every visible row, so a search filter limits the selection to matching contacts.
		int contactsSize = contactAdapter.getVisibleContactIds().size();
		for (int i = 0; i < contactsSize; i++)
			contactsList.setItemChecked(i, true);
		updateSelectionCounts();
	}

	public void onClickDAContacts(View view) {
		clearCheckedItems(false);
		updateSelectionCounts();
	}

	public void onClickSAMembers(View view) {
		int membersSize = contactsAdapter.getVisibleContactIds().size();
		for (int i = 0; i < membersSize; i++)
			memberList.setItemChecked(i, true);
		updateSelectionCounts();
	}

	public void onClickDAMembers(View view) {
		clearCheckedItems(true);
		updateSelectionCounts();
	}

	public void onClickSaveRightGroup(View v) {
		(saveTask = new SaveGroupTask(this, false)).execute();
	}

	/**
	 * A configuration change restarts the activity with the same intent, so the lists are rebuilt
	 * from the provider and in-memory edits are not kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		finish();
		startActivity(getIntent());
	}

	/**
	 * Removes checked contacts from the right-pane group (only when a specific group is selected,
	 * which marks it changed) and checked members from groupContactIds, removing Integer values
	 * rather than positions. refreshRight stays true unless something was removed on the right,
	 * and passing it as refreshAllContacts rebuilds the right pane only when it changed.
	 */
	public void onClickRemove(View view) {
		String memberMessage = "", allContactsMessage = "";
		int contactsRemoved = 0, memberRemoved = 0, n;
		boolean refreshRight = true;
		SparseBooleanArray checked;
		ArrayList<Integer> ids;
		if (filterSpinner.getSelectedItemPosition() != 0 && filterSpinner.getSelectedItemPosition() != allFilterPosition) {
			checked = contactsList.getCheckedItemPositions();
			ids = contactAdapter.getVisibleContactIds();
			n = checked.size();
			if (n > 0) {
				for (n--; n >= 0; n--) {
					if (checked.valueAt(n)) {
						memberRemoved++;
						changed = true;
						contactsList.setItemChecked(checked.keyAt(n), false);
						allContactIds.remove(ids.get(checked.keyAt(n)));
						refreshRight = false;
					}
				}
			}
		}
		checked = memberList.getCheckedItemPositions();
		ids = contactsAdapter.getVisibleContactIds();
		n = checked.size();
		if (n > 0) {
			for (n--; n >= 0; n--) {
				if (checked.valueAt(n)) {
					contactsRemoved++;
					memberList.setItemChecked(checked.keyAt(n), false);
					groupContactIds.remove(ids.get(checked.keyAt(n)));
				}
			}
		}
		if (contactsRemoved > 0)
			allContactsMessage = contactsRemoved + " " + getResources().getString(R.string.contacts_removed) + " " + groupName;
		if (memberRemoved > 0) {
			removedCount += memberRemoved;
			if (!allContactsMessage.equals(""))
				allContactsMessage = allContactsMessage + "\n";
			memberMessage = memberRemoved + " " + getResources().getString(R.string.contacts_removed) +
					" " + rightGroupName;

		}
		if (hasChanges)
			Snackbar.make(findViewById(android.R.id.content), allContactsMessage + memberMessage,
					Snackbar.LENGTH_SHORT).show();
		refreshLists(false, false, refreshRight);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity depends on MainActivity's static preferences and groups and closes at once
        // when either is null.
        if (MainActivity.prefs == null || MainActivity.groups == null) {
            finish();
            return;
        }
        Intent intent = getIntent();
        groupId = intent.getIntExtra("groupId", -2);
        sortMode = MainActivity.prefs.getInt("sortMode", 0);
        String action = intent.getAction();

        // Pick requests always show all contacts and return the tapped one.
        if (action != null && (action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_GET_CONTENT))) {
            isPickMode = true;
            groupId = -1;
        }

        if (groupId == -1) {
            if (isPickMode) setContentView(R.layout.edit_group_pick);
            else setContentView(R.layout.edit_group_all);
        } else setContentView(R.layout.edit_group);

        MainActivity.prefs.getBoolean("proVer", false);
        if (1 == 0) {
            initNativeAd();
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (isPickMode) {
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setTitle("  "+getResources().getString(R.string.choose_contact));
        }
        else {
            disableView(myToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(R.layout.menu_group_name_photo);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        // Views and lists are set up only in LoadGroupTask.onPostExecute, so until then fields
        // such as memberList and the adapters are null.
        loadMembersTask = new LoadGroupTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editgroup_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        this.menu = menu;

        // The save item's view is looked up in a posted runnable, which runs after this method
        // returns and the menu is in place.
        new Handler().post(new Runnable() {
            @Override
            public void run () {
                bottomBar = findViewById(R.id.action_save);
            }

        });

        return true;
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption also breaks the tasks' polling sleeps.
        if (loadMembersTask != null && !loadMembersTask.isCancelled()) loadMembersTask.cancel(true);
        if (emailTask != null && !emailTask.isCancelled()) emailTask.cancel(true);
        if (smsTask != null && !smsTask.isCancelled()) smsTask.cancel(true);
        if (callTask != null && !callTask.isCancelled()) callTask.cancel(true);
        if (saveTask != null && !saveTask.isCancelled()) saveTask.cancel(true);
        if (deleteContactsTask != null && !deleteContactsTask.isCancelled()) deleteContactsTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When hasUnsavedChanges() reports true, back asks about discarding instead of leaving.
                if (hasUnsavedChanges()) {
                    showDialog("discard_changes", getResources().getString(R.string.discard_changes));
                }
                else {
                    // Result 201 is also set when leaving pick mode without a contact.
                    if (dataChanged || isPickMode) setResult(201);
                    finish();
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (dataChanged) setResult(201);
                // The all-contacts screen has no edits to confirm, so the photo is saved and the
                // activity closes.
                if (groupId == -1) {
                    saveGroupPhoto();
                    finish();
                }
                else {
                    if (hasUnsavedChanges()) {
                        showDialog("discard_changes", getResources().getString(R.string.discard_changes));
                    }
                    else finish();
                }
                return true;
            case R.id.action_save:
                // A save needs a name and at least one member, except for starred contacts, which
                // may be left empty.
                if (groupNameEdit.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.group_name_empty), Toast.LENGTH_LONG).show();
                    groupNameEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                }
                else if (groupId != -3 && groupContactIds.isEmpty()) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.no_group_members), Toast.LENGTH_LONG).show();
                    memberList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                }
                else {
                    // Any member whose cached account name is set and differs from the group's
                    // stops the save here with a warning; the warning's Save continues it.
                    if (MainActivity.prefs.getBoolean("showAccountWarning", true) && !accountType.equals("")) {
                        for (int i = 0, l = groupContactIds.size(); i < l ; i++) {
                            if (MainActivity.contacts.get(groupContactIds.get(i).intValue()).accountName != null && !MainActivity.contacts.get(groupContactIds.get(i).intValue()).accountName.equals(accountName)) {
                                if (changed) contentChanged = true;
                                showDialog("accountWarning", getResources().getString(R.string.account_warning));
                                return false;
                            }
                        }
                    }

                    // With right-pane changes pending, the prompt opens, and contentChanged makes
                    // this save's task leave the activity open until the prompt is answered.
                    if (changed) {
                        contentChanged = true;
                        showDialog("saveRightGroup", getResources().getString(R.string.save_group_changes)+" "
                                +rightGroupName+"?\n("+removedCount+" "+getResources().getString(R.string.contacts_removed_short)+")");
                    }
                    saveTask = new SaveGroupTask(this, true).execute();

                }
                return true;
            case R.id.action_display_style:
                showDialog("displayStyle", null);
                return true;
            case R.id.action_sortby:
                showDialog("sortBy", null);
                return true;
            case R.id.action_delete:
                int result1 = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CONTACTS);
                int result2 = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS);

                if (result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED) {
                    showDialog("deleteGroup", getResources().getString(R.string.delete_group_info));
                }
                else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, 0);
                }
                return true;
            case R.id.action_merge:
                showDialog("merge", getResources().getString(R.string.merge_group)+" "+groupName+" : ");
                return true;
            case R.id.action_set_account:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
                }
                else showDialog("setAccount", getResources().getString(R.string.set_group_account));
                return true;
            case R.id.action_same_account:
                // Checkable menu items do not toggle themselves, so the state is flipped by hand.
                // The refresh reloads membership from the provider, which replaces unsaved member
                // edits and their baseline.
                boolean same = !item.isChecked();
                item.setChecked(same);
                MainActivity.prefs.edit().putBoolean("onlySameAccount", same).apply();
                onlySameAccount = same;
                refreshLists(true, true, false);
                populateGroupSpinner();
                return true;
            case R.id.action_only_numbers:
                boolean numbers = !item.isChecked();
                item.setChecked(numbers);
                MainActivity.prefs.edit().putBoolean("onlyNumbers", numbers).apply();
                onlyNumbers = numbers;
                refreshLists(true, true, false);
                populateGroupSpinner();
                return true;
            case R.id.action_contact_click:
                showDialog("contact_click", null);
                return true;
            case R.id.action_set_ringtone:
                Intent intent1 = new Intent (RingtoneManager.ACTION_RINGTONE_PICKER);
                intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

                Uri existing = Uri.parse(MainActivity.prefs.getString(groupId+"ringtone", ""));
                if (existing != null) intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);

                // The picker answers with request 107, which saveRingtone handles.
                startActivityForResult(intent1, 107);
                return true;
            case R.id.action_hint_group_changes:
                boolean hints = !item.isChecked();
                item.setChecked(hints);
                MainActivity.prefs.edit().putBoolean("hintGroupChange", hints).apply();
                hasChanges = hints;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contactsReceiver != null) unregisterReceiver(contactsReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        menu.findItem(R.id.action_only_numbers).setChecked(onlyNumbers);
        menu.findItem(R.id.action_same_account).setChecked(onlySameAccount);
        menu.findItem(R.id.action_hint_group_changes).setChecked(hasChanges);

        // The all-contacts screen has nothing to save, no hints and no group ringtone.
        if (groupId == -1) {
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_hint_group_changes).setVisible(false);
            menu.findItem(R.id.action_set_ringtone).setVisible(false);
        }

        if (groupId != -1 && groupId != -3){
            // Without groupNames the caller must reload, so the activity returns 202 and closes.
            if(MainActivity.groupNames == null) {
                setResult(202);
                finish();
                return false;
            }
            else if (MainActivity.groupNames.size() < 2 || MainActivity.groups.get(MainActivity.groupNames.get(1)).size() < 2)
                menu.findItem(R.id.action_merge).setVisible(false);

            // Same-account filtering only makes sense for a group with an account type.
            MenuItem sa = menu.findItem(R.id.action_same_account);
            if (accountType.equals("")) sa.setVisible(false);
            else sa.setVisible(true);
        }
        else {
            menu.findItem(R.id.action_merge).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_set_account).setVisible(false);
            menu.findItem(R.id.action_same_account).setVisible(false);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Request codes: 0 write contacts, 1 accounts, 2 phone call, 3 external storage
        switch (requestCode) {
            case 0:
                // Each request here asks for exactly one permission, so only grantResults[0] is
                // read.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog("deleteGroup", getResources().getString(R.string.delete_group));
                }
                break;
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog("setAccount", getResources().getString(R.string.set_group_account));
                }
                break;
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // pendingCallNumber was stored with # already encoded, so it goes into the URI
                    // as is.
                    intent.setData(Uri.parse("tel:"+pendingCallNumber));
                    try {
                        int result2 = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.CALL_PHONE);

                        if (result2 == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intent);
                        }

                        if (dialog != null) dialog.dismiss();
                    }
                    catch (Exception e) {
                        Toast.makeText(getBaseContext(), "Cannot make a call...", Toast.LENGTH_LONG).show();
                        Crashlytics.logException(e);
                    }
                }
                break;
            case 3:
                // Reopens the picker after the storage grant requested by the photo handler.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPhotoPicker();
                }
                else Toast.makeText(getBaseContext(), getResources().getString(R.string.permission_external), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isPickMode) {
            // A trim while stopped makes this screen return 202, so the caller reloads its
            // contacts.
            if (MCGApplication.stoppedOnTrim) {
                MCGApplication.stoppedOnTrim = false;
                setResult(202);
                contactsChanged = true;
            }

            contactsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateSelectionCounts();
                }
            };

            registerReceiver(contactsReceiver, new IntentFilter("intent_update_btns"));
        }
    }

    /**
     * Deletes every selected contact from the provider by lookup URI and from the cache, behind a
     * progress dialog that cannot be cancelled, then reloads both panes and sets result 202. It
     * holds the activity weakly.
     */
    public static class DeleteContactsTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<EditGroup> groupRef;
        ProgressDialog progressDialog;

        DeleteContactsTask(EditGroup activity) {
            this.groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            EditGroup activity = groupRef.get();
            ContentResolver resolver = activity.getContentResolver();
            ArrayList<Integer> checkedIds = activity.getSelectedIds();
            // Delete from the highest index down so earlier indices stay valid
            Collections.sort(checkedIds, Collections.reverseOrder());
            int checked = checkedIds.size();
            boolean hasError = false;

            for ( int i = 0; i < checked; i ++) {
                try {
                    Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(checkedIds.get(i).intValue()).lookupKey);
                    // The cache entry is removed only after the provider delete returns; a failure
                    // keeps that contact and sets hasError.
                    resolver.delete(contact, null, null);
                    MainActivity.contacts.remove(checkedIds.get(i).intValue());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    hasError = true;
                }
            }
            resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, true);
            resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            resolver.notifyChange(ContactsContract.Groups.CONTENT_URI, null, true);
            // true means at least one delete failed, which selects the error toast.
            return hasError;
        }

        @Override
        protected void onPostExecute(Boolean hasError) {
            if (groupRef != null){
                EditGroup activity = groupRef.get();
                if (progressDialog != null) progressDialog.dismiss();
                if (hasError)
                    Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.delete_contacts_error), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.delete_contacts_done), Toast.LENGTH_LONG).show();

                // Indices shifted with each removal, so both panes are reloaded from the provider.
                activity.refreshLists(true, true, false);
                activity.contactsChanged = true;
                activity.setResult(202);
            }
        }

        @Override
        protected void onPreExecute() {
            EditGroup activity = groupRef.get();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getResources().getString(R.string.deleting));
            progressDialog.setCancelable(false);
            progressDialog.show();
            Window window = progressDialog.getWindow();
            window.setLayout(Math.round(250*MainActivity.density), Math.round(100*MainActivity.density));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Deletes all membership rows of the group in batches of 450, then the group row, its photo
     * file and its ringtone preference, and finishes the activity with 200, or 201 when
     * dataChanged is set. A membership failure is logged and the group row is still deleted.
     */
    public static class DeleteGroupTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        int groupId;
        private WeakReference<Activity> activityRef;

        DeleteGroupTask(Activity savedActivity, ProgressDialog savedProgress, int id, boolean emptyGroup) {
            activityRef = new WeakReference<>(savedActivity);
            progressDialog = savedProgress;
            groupId = id;
        }

        protected Void doInBackground(Void... unused) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            Activity activity = activityRef.get();
            ContentResolver resolver = activity.getContentResolver();
            try {
                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                Cursor cursor = activity.getContentResolver().query(dataUri, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
                        new String[]{GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)}, null);
                int operationCount = 0;
                try {
                    while (cursor.moveToNext()) {
                        // Each row's raw contact id scopes the delete to that raw contact's
                        // membership in this group.
                        String indexStr = String.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
                        String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                + ContactsContract.Data.MIMETYPE + "=? AND "
                                + GroupMembership.GROUP_ROW_ID + "=?";
                        String[] selectionArgs = new String[]{indexStr, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)};
                        operations.add(ContentProviderOperation.newDelete(dataUri).withSelection(where, selectionArgs).build());
                        operationCount++;
                        // apply the deletions in batches of 450
                        if (operationCount >= 450) {
                            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                            operations = new ArrayList<>();
                            operationCount = 0;
                        }
                    }
                } catch (Throwable throwable) {
                    // The cursor is closed before the exception continues to the outer catch.
                    if (cursor != null) cursor.close();
                    throw throwable;
                }
                if (cursor != null) cursor.close();
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, true);
                resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            } catch (Exception exception) {
                exception.printStackTrace();
                Crashlytics.logException(exception);
            }
            Uri groupUri = ContactsContract.Groups.CONTENT_URI;
            resolver.delete(groupUri, ContactsContract.Groups._ID + "=?", new String[]{String.valueOf(groupId)});
            resolver.notifyChange(groupUri, null, true);
            resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            // The file name matches the one saveGroupPhoto writes.
            new File(activity.getFilesDir() + "/group_photos/", "groupPhoto" + groupId).delete();
            MainActivity.prefs.edit().remove(groupId + "ringtone").apply();
            return null;
        }

        protected void onPreExecute() {
            Activity activity = activityRef.get();
            if (progressDialog != null) {
                progressDialog.setMessage(activity.getResources().getString(R.string.deleting));
                progressDialog.setCancelable(false);
                progressDialog.show();
                Window window = progressDialog.getWindow();
                window.setLayout(Math.round(250 * MainActivity.density), Math.round(100 * MainActivity.density));
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }

        protected void onPostExecute(Void unused) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                activity.setResult(dataChanged ? 201 : 200);
                if (progressDialog != null) progressDialog.dismiss();
                activity.finish();
            }
        }
    }

    /**
     * With closeAfterSave true it saves the edited group (createGroup for -2, otherwise
     * saveGroupChanges(true) when hasUnsavedChanges) and then closes unless contentChanged is set.
     * With false it saves the right-pane group when changed, then reloads that pane.
     */
    private static class SaveGroupTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        private WeakReference<EditGroup> groupRef;
        private boolean closeAfterSave;

        SaveGroupTask(EditGroup activity, boolean close) {
            groupRef = new WeakReference<>(activity);
            closeAfterSave = close;
        }

        protected Void doInBackground(Void... unused) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            EditGroup group = groupRef.get();
            if (group.groupId == -2) {
                group.createGroup();
            } else if ((closeAfterSave && group.hasUnsavedChanges()) || (!closeAfterSave && group.changed))
                group.saveGroupChanges(closeAfterSave);
            return null;
        }

        protected void onPreExecute() {
            EditGroup group = groupRef.get();
            progressDialog = new ProgressDialog(group);
            group.hasError = false;
            progressDialog.setMessage(group.getResources().getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
            Window window = progressDialog.getWindow();
            window.setLayout(Math.round(250 * MainActivity.density), Math.round(100 * MainActivity.density));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        protected void onPostExecute(Void unused) {
            if (groupRef != null) {
                EditGroup group = groupRef.get();
                if (progressDialog != null) progressDialog.dismiss();
                // A write failure takes precedence; the image warning is shown, and reset, only
                // when the group data saved.
                if (group.hasError) {
                    Toast.makeText(group.getBaseContext(), "Unable to save group...", Toast.LENGTH_LONG).show();
                } else if (group.imageSaveFailed) {
                    Toast.makeText(group.getBaseContext(), group.getResources().getString(R.string.image_save_problem), Toast.LENGTH_LONG).show();
                    group.imageSaveFailed = false;
                }
                // Result codes: 201 with the group name when dataChanged is set, 202 when contacts
                // changed, otherwise 200.
                if (closeAfterSave) {
                    if (dataChanged) {
                        Intent intent = new Intent();
                        if (group.groupName == null || group.groupName.isEmpty() || group.groupName.equals(""))
                            group.groupName = group.groupNameEdit.getText().toString();
                        intent.putExtra("groupName", group.groupName);
                        group.setResult(201, intent);
                    } else if (group.contactsChanged) group.setResult(202);
                    else group.setResult(200);
                    // When the right-pane prompt is still open, the answer to that prompt closes
                    // the activity instead.
                    if (!group.contentChanged) group.finish();
                } else {
                    if (group.contentChanged) group.finish();
                    // After an in-place save, the change flags and the removed count are cleared
                    // and filterPosition is set to lastIndex, the group chosen in the spinner, so
                    // the next save starts from the saved state.
                    group.changed = false;
                    group.contentChanged = false;
                    group.removedCount = 0;
                    group.filterPosition = group.lastIndex;
                    group.applySortAndFilter();
                }
            }
        }
    }

    /**
     * Spins the dial button while waiting for phone numbers (MainActivity.smsLoaded), stores the
     * sorted selection in checkedIds, then ends the spin. The spin's end listener acts: when the
     * first selected contact has exactly two phone entries (one number plus the marker) it is
     * dialed directly; otherwise the call dialog opens. When numbers are already loaded,
     * onPreExecute does the work and cancels the task before doInBackground runs.
     */
    private static class CallTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EditGroup> groupRef;

        CallTask(EditGroup activity) {
            groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            EditGroup group = groupRef.get();
            // Polls every 100 ms until the numbers are loaded.
            while (!MainActivity.smsLoaded) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (groupRef != null && groupRef.get().spinAnimation != null) groupRef.get().spinAnimation.setRepeatCount(0);
        }

        @Override
        protected void onPreExecute() {
            EditGroup group = groupRef.get();
            group.spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            group.spinAnimation.setDuration(400);
            group.spinAnimation.setRepeatCount(Animation.INFINITE);
            group.spinAnimation.setInterpolator(new DecelerateInterpolator());
            group.spinAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // An empty selection throws here, and the catch falls through to the
                        // dialog.
                        if (MainActivity.contacts.get(group.checkedIds.get(0)).phones.size() == 2) {
                            markContactsUsed(group, new ArrayList<>(Arrays.asList(group.checkedIds.get(0))));
                            if (group.sortMode == 2 || group.sortMode == 1) {
                                group.refreshLists(false, false, false);
                            }
                            group.callNumber(MainActivity.contacts.get(group.checkedIds.get(0)).phones.get(0));
                            return;
                        }
                    } catch (IndexOutOfBoundsException ignored) {}
                    group.showDialog("call", null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            group.dialButton.startAnimation(group.spinAnimation);
            // While numbers are still loading, a running MainActivity.emailTask is cancelled.
            if (!MainActivity.smsLoaded && !MainActivity.smsFromFile) {
                AsyncTask runningTask = MainActivity.emailTask;
                if (runningTask != null) runningTask.cancel(true);
            } else {
                group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
                group.spinAnimation.setRepeatCount(0);
                this.cancel(true);
            }
        }
    }

    /**
     * Same pattern as CallTask for SMS. A single contact with exactly one real number gets the
     * message directly; one contact with more numbers uses the single-contact dialog; several
     * contacts get a new SmsContactAdapter and the list dialog.
     */
    private static class SendSmsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EditGroup> groupRef;

        SendSmsTask(EditGroup activity) {
            groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            EditGroup group = groupRef.get();
            while (!MainActivity.smsLoaded) {
                // When numbers are not loaded and neither loader task exists, waiting would never
                // end, so the activity closes with result 202 for the caller to reload.
                if (MainActivity.contactTask == null && MainActivity.emailTask == null) {
                    this.cancel(true);
                    group.setResult(202);
                    group.finish();
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {}
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (groupRef != null && groupRef.get().spinAnimation != null) groupRef.get().spinAnimation.setRepeatCount(0);
        }

        @Override
        protected void onPreExecute() {
            EditGroup group = groupRef.get();
            group.spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            group.spinAnimation.setDuration(400);
            group.spinAnimation.setRepeatCount(Animation.INFINITE);
            group.spinAnimation.setInterpolator(new DecelerateInterpolator());
            group.spinAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (group.checkedIds.size() == 1) {
                        if (MainActivity.contacts.get(group.checkedIds.get(0)).phones.size() == 2) {
                            markContactsUsed(group, new ArrayList<>(Arrays.asList(group.checkedIds.get(0))));
                            if (group.sortMode == 2 || group.sortMode == 1) {
                                group.refreshLists(false, false, false);
                            }
                            group.sendSms(MainActivity.contacts.get(group.checkedIds.get(0)).phones.get(0));
                        } else {
                            group.showDialog("sms", group.getResources().getString(R.string.send_sms));
                        }
                    } else {
                        group.smsAdapter = new SmsContactAdapter(group, group.checkedIds);
                        group.showDialog("sms", group.getResources().getString(R.string.send_sms));
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            group.smsButton.startAnimation(group.spinAnimation);
            if (!MainActivity.smsLoaded && !MainActivity.smsFromFile) {
                AsyncTask runningTask = MainActivity.emailTask;
                if (runningTask != null) runningTask.cancel(true);
            } else {
                group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
                group.spinAnimation.setRepeatCount(0);
                this.cancel(true);
            }
        }
    }

    /**
     * Same pattern as SendSmsTask for email, waiting on emailsLoaded: a single contact with
     * exactly one address gets the mail directly, and otherwise the email dialog opens, with a new
     * EmailContactAdapter for several contacts.
     */
    private static class SendEmailTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EditGroup> groupRef;

        SendEmailTask(EditGroup activity) {
            groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            EditGroup group = groupRef.get();
            while (!MainActivity.emailsLoaded) {
                if (MainActivity.contactTask == null && MainActivity.emailTask == null) {
                    this.cancel(true);
                    group.setResult(202);
                    group.finish();
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {}
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (groupRef != null && groupRef.get().spinAnimation != null) groupRef.get().spinAnimation.setRepeatCount(0);
        }

        @Override
        protected void onPreExecute() {
            EditGroup group = groupRef.get();
            group.spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            group.spinAnimation.setDuration(400);
            group.spinAnimation.setRepeatCount(Animation.INFINITE);
            group.spinAnimation.setInterpolator(new DecelerateInterpolator());
            group.spinAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (group.checkedIds.size() == 1) {
                        if (MainActivity.contacts.get(group.checkedIds.get(0)).emails.size() == 2) {
                            markContactsUsed(group, new ArrayList<>(Arrays.asList(group.checkedIds.get(0))));
                            if (group.sortMode == 2 || group.sortMode == 1) {
                                group.refreshLists(false, false, false);
                            }
                            group.sendEmail(MainActivity.contacts.get(group.checkedIds.get(0)).emails.get(0));
                        } else {
                            group.showDialog("email", group.getResources().getString(R.string.send_email));
                        }
                    } else {
                        group.emailAdapter = new EmailContactAdapter(group, group.checkedIds);
                        group.showDialog("email", group.getResources().getString(R.string.send_email));
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            group.emailButton.startAnimation(group.spinAnimation);
            // While addresses are still loading, a running MainActivity.phoneTask is cancelled.
            if (!MainActivity.emailsLoaded && !MainActivity.emailsFromFile) {
                AsyncTask runningTask = MainActivity.phoneTask;
                if (runningTask != null) runningTask.cancel(true);
            } else {
                group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
                group.spinAnimation.setRepeatCount(0);
                this.cancel(true);
            }
        }
    }

    /**
     * Shows a loading dialog and polls every 200 ms until contacts are loaded or read from file.
     * It then builds allContactIds (every contact, sorted) and the member indices, and on the main
     * thread sets up the views, adapters, baselines and spinner.
     */
    private static class LoadGroupTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        private WeakReference<EditGroup> groupRef;

        LoadGroupTask(EditGroup activity) {
            groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            EditGroup group = groupRef.get();
            while (!MainActivity.contactsFromFile && !MainActivity.contactsLoaded) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (group.groupId != -1)
                group.allContactIds = group.getSortedIndices(true, null);
            // A new group (-2) starts with no members.
            group.groupContactIds = new ArrayList<>();
            if (group.groupId != -2) {
                group.groupContactIds = getGroupMemberIndices(group, group.groupId);
                // Indices from the query are already in name order, so only other modes or a
                // pending appended contact need a sort.
                if (group.sortMode != 0 || MainActivity.refreshPending)
                    group.groupContactIds = group.getSortedIndices(false, group.groupContactIds);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (groupRef != null) {
                EditGroup group = groupRef.get();
                // Pick mode uses a simpler layout, so only the member list and search views are
                // wired instead of calling initViews.
                if (!group.isPickMode) {
                    group.initViews();
                } else {
                    group.memberList = group.findViewById(R.id.lv_members);
                    group.groupSearchView = group.findViewById(R.id.svSearch_Left);
                    group.groupSearchView.setIconifiedByDefault(false);
                    group.groupSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String query) {
                            if (group.contactsAdapter != null) {
                                group.contactsAdapter.getFilter().filter(query);
                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return false;
                        }
                    });
                    if (group.groupId != -1) {
                        group.contactSearchView = group.findViewById(R.id.svSearch_Right);
                        group.contactSearchView.setIconifiedByDefault(false);
                        group.contactSearchView
                                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                    public boolean onQueryTextChange(String query) {
                                        if (group.contactAdapter != null)
                                            group.contactAdapter.getFilter()
                                                    .filter(query);
                                        return false;
                                    }

                                    public boolean onQueryTextSubmit(String newText) {
                                        return false;
                                    }
                                });
                    }
                }
                group.setListAdapters(-5, false);
                // Baselines are copies, so later edits to the working lists leave them unchanged
                // for the save diff.
                if (group.groupId != -1)
                    group.originalContactIds = new ArrayList<>(group.allContactIds);
                group.originalMemberIds = new ArrayList<>(group.groupContactIds);
                group.populateGroupSpinner();
                group.updateSelectionCounts();
                if (progressDialog != null) progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            EditGroup group = groupRef.get();
            progressDialog = new ProgressDialog(group);
            progressDialog.setMessage(group.getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            Window window = progressDialog.getWindow();
            window.setLayout(Math.round(250 * MainActivity.density), Math.round(100 * MainActivity.density));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
