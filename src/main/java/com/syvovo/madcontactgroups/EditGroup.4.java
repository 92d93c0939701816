package com.syvovo.madcontactgroups;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Screen for a group's name, photo, ringtone and members, working on the shared
 * MainActivity.contacts list.
 */
public class EditGroup extends AdActivity {
    private TextView contactsCountText;
    private AbsListView contactsList;
    private AbsListView memberList;
    private ContactsAdapter contactsAdapter;
    private ContactsAdapter contactAdapter;
    private SearchView contactSearchView;
    private Spinner filterSpinner;
    private ImageView callButton;
    private ImageView smsButton;
    private ImageView deleteButton;
    private AsyncTask<Void, Void, Boolean> checkTask;
    private ImageView addButton;
    private ImageView favoriteButton;
    private ImageView detailButton;
    private ImageView leftButton;
    private ImageView deleteButton2;
    private ImageView addButton2;
    private ImageView filterIndicator;
    private int groupId;
    private String initialGroupName;
    private String accountName;
    private String currentRingtone;
    private Bitmap photoBitmap;
    private Bitmap originalPhoto;
    /**
     * Entries are positions in MainActivity.contacts, not contact ids. saveRingtone uses them
     * directly as indexes into that shared list.
     */
    private ArrayList<Integer> groupContactIds;
    private ArrayList<Integer> originalMemberIds;
    private ArrayList<Integer> filterGroupIds;
    private EditText groupNameEdit;
    private TextView contactsSelectedText;
    private boolean autoLoad = true;
    private int filterPosition = 0;
    private int allFilterPosition = 0;
    private boolean changed = false;          // shows filterIndicator when set
    private boolean contactsChanged = false;

    /**
     * Resolves the contact the intent points to, builds a ContactData from its first Data row and
     * appends it to MainActivity.contacts. Any failure clears both shared loaded flags and closes
     * the activity.
     */
    private void loadContactFromIntent(Intent intent)
    {
        try
        {
            ContentResolver cr1 = getContentResolver();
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

            // Only the lookup key is taken from this cursor. The next query fetches every Data row
            // with that key, and only the first row is used.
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
                        familyNameCursor.close();
                    }
                    // The display name was already made non-null, so familyName is never null
                    // after this fallback.
                    if (m_contact.familyName == null)
                        m_contact.familyName = m_contact.displayName;

                    m_contact.hasPhone = Integer.valueOf(data.getString(data.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0;

                    m_contact.accountName = data.getString(data.getColumnIndex(RawContacts.ACCOUNT_NAME));
                    if (m_contact.accountName == null)
                        m_contact.accountName = "";

                    try {
                        m_contact.timesContacted = Integer.valueOf(data.getString(data.getColumnIndex(Contacts.TIMES_CONTACTED)));
                        m_contact.lastTimeContacted = Long.valueOf(data.getString(data.getColumnIndex(Contacts.LAST_TIME_CONTACTED)));

                        // A cached entry with the same lookup key overrides the provider's
                        // counters. Any exception in this block, such as a missing counter failing
                        // to parse, leaves lastTimeContacted at 0.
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
                        m_contact.lastTimeContacted = (long)0;
                    }
                    try {
                        String photoUriText = data.getString(data.getColumnIndex(Contacts.PHOTO_URI));
                        if (photoUriText != null)
                        {
                            Uri photoUri = Uri.parse(photoUriText);

                            AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(photoUri, "r");
                            InputStream inputStream = assetFileDescriptor.createInputStream();

                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            // Scaled to a square whose side is the current photo size. Any failure
                            // while reading the photo leaves photo as it was.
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

                    // Valid only because the add above is the last change to the list.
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
                            // Addresses already seen are skipped. DATA2 is used as an index into
                            // emailtypes_names; an out-of-range or unparsable type falls back to
                            // the bare address.
                            if (!emails.contains(someEmail))
                            {
                                emails.add(someEmail);
                                try
                                {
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

                    // The lists always end with one extra entry: no_email when nothing was found,
                    // otherwise dont_send as the last choice.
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

                    // phones, phoneTypes and phoneLabels stay parallel. Every branch adds to all
                    // three, with type 0 for placeholders and for unparsable types.
                    while (phoneCursor.moveToNext()){
                        try {
                            String somePhone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                            if (!phone_numbers.contains(somePhone))
                            {
                                phone_numbers.add(somePhone);
                                try
                                {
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

                    refreshLists(true, false, false);
                }

                // Runs even when no Data row matched the lookup key.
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
     * Tries the messaging app's view first, then a plain sms: SENDTO. The toast appears only when
     * both fail, and onClickDAMembers(null) runs afterwards in every case.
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
     * Returns the keys ordered by descending value, e.g. {5=2, 7=9, 3=4} gives [7, 3, 5].
     */
    private <K extends Comparable<Integer>, V extends Comparable<Integer>> Integer[] sortKeysByIntegerValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        // Descending by value
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                // Comparing o2 against o1 gives descending order. Collections.sort is stable, so
                // equal values keep the map's iteration order.
                return o2.getValue().compareTo((Integer) o1.getValue());
            }
        });

        Integer[] result = new Integer[list.size()];
        int i = 0;
        for (Map.Entry<K, V> entry : list) {
            // Keys are cast to Integer, so a map whose keys are not Integers fails here at
            // runtime.
            result[i++] = (Integer) entry.getKey();
        }
        return result;
    }

    /**
     * Swaps the view for a GridView at the same child index with the same layout params. The
     * params must be LinearLayout.LayoutParams or the cast throws. The old view's id is read only
     * to choose the fast-scroll setting below.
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

        // Gaps of 2 dp, e.g. 6 px at density 3.0. Column width equals the photo size.
        gr.setVerticalSpacing(Math.round(MainActivity.density * 2.0F));
        gr.setHorizontalSpacing(Math.round(MainActivity.density * 2.0F));
        gr.setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
        gr.setNumColumns(GridView.AUTO_FIT);
        gr.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        gr.setBackgroundColor(Color.WHITE);

        // setElevation exists only from API 21.
        if (MainActivity.sdkInt >= 21)
            gr.setElevation(MainActivity.density * 4.0F);

        if (id == R.id.lv_contacts || groupId == -1)
            gr.setFastScrollAlwaysVisible(true);

        // Fast scroll is enabled only under sort mode 0.
        if (MainActivity.prefs.getInt("sortMode", 0) == 0)
        {
            gr.setFastScrollEnabled(true);
            gr.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        parent.addView(gr, latIndex);

        return gr;
    }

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
            int size = groupContactIds.size();

            for (int i = 0; i < size; i++)
            {
                ix = groupContactIds.get(i);
                // ix is a position in MainActivity.contacts; the update targets that contact by
                // its lookup key.
                updateUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(ix).lookupKey);
                ContentValues ringtoneContentValues = new ContentValues();
                ringtoneContentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());

                ContentProviderOperation ringtoneUpdate = ContentProviderOperation.newUpdate(updateUri)
                        .withValues(ringtoneContentValues)
                        .build();

                contentProviderOperations.add(ringtoneUpdate);
                count++;
                // Apply in batches of 450 operations
                if (count >= 450)
                {
                    // Each batch commits on its own, so if a later batch fails the earlier ones
                    // stay applied. The list is then restarted empty.
                    resolver.applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
                    contentProviderOperations = new ArrayList<>();
                    count = 0;
                }
            }

            // Flushes the remainder. This runs even when the list is empty, for example with
            // exactly 900 members or with none.
            resolver.applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
            resolver.notifyChange(Contacts.CONTENT_URI, null, true);
            resolver.notifyChange(Data.CONTENT_URI, null, true);

            // The preference key is the group id followed by "ringtone", e.g. "12ringtone" for
            // group 12.
            if (uri != null)
                MainActivity.prefs.edit().putString(groupId + "ringtone", uri.toString()).apply();

            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            String name = ringtone.getTitle(this);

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
     * For groupId -1 and -3, only photo and membership are compared.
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
            if (!accountName.equals(currentRingtone))
                return true;
        }
        // Pixel comparison, made only once a photo has been set.
        if (photoBitmap != null && !photoBitmap.sameAs(originalPhoto))
        {
            return true;
        }

        // Set comparison ignores order and duplicates and treats a null list as empty, so [3, 5,
        // 5] and [5, 3] count as unchanged.
        Set<Integer> originalMemberSet = originalMemberIds != null ? new HashSet<>(originalMemberIds) : new HashSet<Integer>();
        Set<Integer> currentMemberSet  = groupContactIds != null    ? new HashSet<>(groupContactIds)    : new HashSet<Integer>();

        if (!originalMemberSet.equals(currentMemberSet))
            return true;

        return false;
    }

    private void saveInBackground()
    {
        checkTask = new DeleteContactsTask(this);
        checkTask.execute();
    }

    /**
     * Member selection is always counted; the contacts list is counted only when groupId is not
     * -1.
     */
    private void updateSelectionCounts()
    {
        int countB = memberList != null ? memberList.getCheckedItemCount() : 0;
        if (contactsCountText != null)
            contactsCountText.setText(countB + " " + getResources().getString(R.string.selected));

        int countA = 0;
        if (groupId != -1)
        {
            countA = contactsList != null ? contactsList.getCheckedItemCount() : 0;
            if (contactsSelectedText != null)
                contactsSelectedText.setText(countA + " " + getResources().getString(R.string.selected));

            if (countA > 0)
            {
                enableView(leftButton);
                // Delete from the filter is offered only when a specific filter is shown, not
                // position 0 or allFilterPosition.
                if (filterSpinner.getSelectedItemPosition() != 0 && filterSpinner.getSelectedItemPosition() != allFilterPosition)
                    enableView(deleteButton2);
            }
            else
            {
                disableView(leftButton);
                disableView(deleteButton2);
            }

            // && binds tighter than ||, so any checked member alone enables addButton2. Checked
            // contacts count only under a specific filter, meaning neither position 0 nor
            // allFilterPosition.
            if (countA > 0 && filterSpinner.getSelectedItemPosition() != 0 && filterSpinner.getSelectedItemPosition() != allFilterPosition || countB > 0)
                enableView(addButton2);
            else
                disableView(addButton2);

            if (changed)
                this.filterIndicator.setVisibility(View.VISIBLE);
            else
                this.filterIndicator.setVisibility(View.GONE);
        }

        int total = countA + countB;

        if (total > 0)
        {
            if (deleteButton != null)
                enableView(deleteButton);
            enableView(addButton);
            enableView(favoriteButton);
        }
        else
        {
            if (deleteButton != null)
                disableView(deleteButton);
            disableView(addButton);
            disableView(favoriteButton);
        }

        // Call and SMS are enabled for exactly one selection even when no index is found.
        if (total == 1)
        {
            int ix = getSingleSelectedIndex();

            if (ix != -1)
            {
                try {
                    MainActivity.ContactData m_data = MainActivity.contacts.get(ix);
                    // For contacts built by loadContactFromIntent, the email and phone lists
                    // always end with one extra entry. A size of 1 therefore means only the
                    // placeholder is there.
                    if (m_data.emails != null && m_data.emails.size() == 1)
                        disableView(addButton);

                    if (m_data.phones != null && m_data.phones.size() == 1)
                    {
                        disableView(favoriteButton);
                        disableView(detailButton);
                    }
                    else
                        enableView(detailButton);
                }
                catch (IndexOutOfBoundsException ed)
                {
                    Crashlytics.logException(ed);
                }
            }

            enableView(smsButton);
            enableView(callButton);
        } else {
            disableView(detailButton);
            disableView(smsButton);
            disableView(callButton);
        }
    }

    private void openPhotoPicker() {
        Intent photoIntent = new Intent(Intent.ACTION_PICK);
        photoIntent.setType("image/*");
        photoIntent.putExtra("return-data", true);
        try {
            // Request code 105 marks the picker's result.
            startActivityForResult(photoIntent, 105);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Unable to start photo picker", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the member list when exactly one member is checked, otherwise the contacts list.
     * memberList is backed by contactsAdapter and contactsList by contactAdapter, so the crossed
     * pairing below must stay as it is. Returns a position in MainActivity.contacts, or -1 when no
     * checked position maps to one.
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

        // Checked-position arrays can keep entries whose value is false, so each value is tested.
        // A position past the end of the visible list is skipped rather than thrown.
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
     * Collects checked contacts first (skipped when groupId is -1), then checked members. Each
     * position in MainActivity.contacts appears at most once, so a contact checked in both lists
     * is returned once.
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
     * The search query is reset before reloading. The all position loads with -4; any other
     * position loads with the group id at that index of filterGroupIds.
     */
    private void applySortAndFilter()
    {
        onClickDAContacts(null);
        contactSearchView.setQuery("", false);
        contactAdapter.clear();
        if (filterPosition == allFilterPosition)
            loadFilterContacts(-4, true);
        else
            loadFilterContacts(filterGroupIds.get(filterPosition), true);
        contactAdapter.notifyDataSetChanged();
        updateSelectionCounts();
    }

}
