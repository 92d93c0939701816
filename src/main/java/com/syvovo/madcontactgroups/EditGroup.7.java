package com.syvovo.madcontactgroups;

import a.h.j.g;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.makeramen.roundedimageview.RoundedImageView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class EditGroup extends AdActivity {
    private ImageView photoView;
    private EditText groupNameEdit;
    private Bitmap originalPhoto;
    private int groupId;
    private String accountName;
    private String accountType = "";
    private ArrayList<Integer> groupContactIds;
    private String groupName;
    private int lastIndex = 0;
    private RoundedImageView groupImage;
    private View bottomBar;
    private ImageView addButton2;
    private ImageView favoriteButton;
    private androidx.appcompat.app.b_2 dialog;
    private BroadcastReceiver contactsReceiver;
    private boolean contentChanged = false;
    private static boolean dataChanged = false;
    private AbsListView memberList;
    private Menu menu;
    private AsyncTask<Void, Void, Void> emailTask;
    private AsyncTask<Void, Void, Void> loadMembersTask;
    private AsyncTask<Void, Void, Void> accountTask;
    private AsyncTask<Void, Void, Void> callTask;
    private ArrayList<Integer> checkedIds;
    private ArrayList<Integer> removedIds;
    private boolean contactsChanged = false;
    private AsyncTask<Void, Void, Void> saveTask;
    private AsyncTask<Void, Void, Boolean> checkTask;
    private String pendingCallNumber;
    private int sortMode;
    private boolean onlyNumbers;
    private boolean onlySameAccount;
    private String searchText = "";
    private boolean changed = false;

    private boolean hasChanges;
    private boolean isPickMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every step below reads the shared lists held by MainActivity. If they are gone, the
        // activity closes at once instead of building a screen with no data.
        if (MainActivity.prefs == null || MainActivity.groups == null) {
            finish();
            return;
        }
        Intent intent = getIntent();
        // A missing extra gives -2. Groups -1 and -3 get special handling in saving and in the
        // menu, so keep these values in sync with those checks.
        groupId = intent.getIntExtra("groupId", -2);
        sortMode = MainActivity.prefs.getInt("sortMode", 0);
        String action = intent.getAction();

        // A pick or get-content launch reuses the all-contacts listing (-1), whatever groupId was
        // passed.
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
            h().f(false);
            h().e(true);
            h().a(R.layout.menu_group_name_photo);
            h().d(true);
        }

        loadMembersTask = new LoadGroupTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editgroup_menu, menu);
        g.a(menu, true);
        this.menu = menu;

        // Posting defers the lookup until this method has returned and the toolbar has built the
        // action view. Called directly here, findViewById would not find it yet.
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
        // Pending tasks are cancelled with interruption so none of them finishes against a
        // destroyed activity.
        if (loadMembersTask != null && !loadMembersTask.isCancelled()) loadMembersTask.cancel(true);
        if (emailTask != null && !emailTask.isCancelled()) emailTask.cancel(true);
        if (accountTask != null && !accountTask.isCancelled()) accountTask.cancel(true);
        if (callTask != null && !callTask.isCancelled()) callTask.cancel(true);
        if (saveTask != null && !saveTask.isCancelled()) saveTask.cancel(true);
        if (checkTask != null && !checkTask.isCancelled()) checkTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When loadNativeAd() reports true, back asks about discarding instead of leaving.
                if (loadNativeAd()) {
                    showDialog("discard_changes", getResources().getString(R.string.discard_changes));
                }
                else {
                    // 201 tells the caller to reload. Pick mode always sends it.
                    if (dataChanged || isPickMode) setResult(201);
                    finish();
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The result is set before the discard dialog may appear, so the caller still
                // learns of the change if the user leaves from that dialog.
                if (dataChanged) setResult(201);
                // The all-contacts view has no unsaved group to lose, so it stores the photo and
                // leaves without asking.
                if (groupId == -1) {
                    saveGroupPhoto();
                    finish();
                }
                else {
                    if (loadNativeAd()) {
                        showDialog("discard_changes", getResources().getString(R.string.discard_changes));
                    }
                    else finish();
                }
                return true;
            case R.id.action_save:
                if (groupNameEdit.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.group_name_empty), Toast.LENGTH_LONG).show();
                    groupNameEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                }
                else if (groupId != -3 && groupContactIds.isEmpty()) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.no_group_members), Toast.LENGTH_LONG).show();
                    memberList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                }
                else {
                    if (MainActivity.prefs.getBoolean("showAccountWarning", true) && !accountType.equals("")) {
                        for (int i = 0, l = groupContactIds.size(); i < l ; i++) {
                            // Members are indices into MainActivity.contacts. The first member
                            // whose account is set and differs from the group's account shows the
                            // warning and stops the save, so nothing is written until the user
                            // answers.
                            if (MainActivity.contacts.get(groupContactIds.get(i).intValue()).accountName != null && !MainActivity.contacts.get(groupContactIds.get(i).intValue()).accountName.equals(accountName)) {
                                if (changed) contentChanged = true;
                                showDialog("accountWarning", getResources().getString(R.string.account_warning));
                                return false;
                            }
                        }
                    }

                    if (changed) {
                        contentChanged = true;
                        showDialog("saveRightGroup", getResources().getString(R.string.save_group_changes)+" "
                                +searchText+"?\n("+lastIndex+" "+getResources().getString(R.string.contacts_removed_short)+")");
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

                // Deletion needs both read and write access. Request code 0 brings a grant back to
                // the delete dialog.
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
                    // Request code 1 brings a grant back to the account dialog.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
                }
                else showDialog("setAccount", getResources().getString(R.string.set_group_account));
                return true;
            case R.id.action_same_account:
                boolean same = !item.isChecked();
                item.setChecked(same);
                // Each filter toggle is saved to prefs, and the member lists and the group spinner
                // are rebuilt to match it.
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

                // The ringtone pref key is the group id followed by "ringtone", for example group
                // 12 uses "12ringtone".
                Uri existing = Uri.parse(MainActivity.prefs.getString(groupId+"ringtone", ""));
                if (existing != null) intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);

                // 107 identifies the ringtone picker's reply in onActivityResult.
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
        // The receiver is only created in onResume outside pick mode, so in pick mode it is null
        // and nothing is unregistered.
        if (contactsReceiver != null) unregisterReceiver(contactsReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        menu.findItem(R.id.action_only_numbers).setChecked(onlyNumbers);
        menu.findItem(R.id.action_same_account).setChecked(onlySameAccount);
        menu.findItem(R.id.action_hint_group_changes).setChecked(hasChanges);

        // The all-contacts view cannot be saved and has no per-group hints or ringtone.
        if (groupId == -1) {
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_hint_group_changes).setVisible(false);
            menu.findItem(R.id.action_set_ringtone).setVisible(false);
        }

        if (groupId != -1 && groupId != -3){
            // The shared group list can be lost while this screen is open. 202 makes the caller
            // rebuild it.
            if(MainActivity.groupNames == null) {
                setResult(202);
                finish();
                return false;
            }
            else if (MainActivity.groupNames.size() < 2 || MainActivity.groups.get(MainActivity.groupNames.get(1)).size() < 2)
                menu.findItem(R.id.action_merge).setVisible(false);

            MenuItem sa = menu.findItem(R.id.action_same_account);
            // The same-account filter only makes sense for a group bound to an account.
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
                // Each request asks for a single permission, so only the first result is checked.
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
                    // The number is stored in pendingCallNumber before the call permission is
                    // requested, and the call is placed once it is granted.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.setData(Uri.parse("tel:"+pendingCallNumber));
                    try {
                        int result2 = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.CALL_PHONE);

                        // Permission is checked again right before the call. A failure to start
                        // the call is shown to the user and logged instead of crashing.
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
            // The flag is consumed here so that a single stop on trim triggers only one reload.
            if (MCGApplication.stoppedOnTrim) {
                MCGApplication.stoppedOnTrim = false;
                setResult(202);
                contactsChanged = true;
            }

            // A new receiver is registered on every resume and released in onPause, so
            // registrations stay balanced.
            contactsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateSelectionCounts();
                }
            };

            registerReceiver(contactsReceiver, new IntentFilter("intent_update_btns"));
        }
    }

    static class AccountInfo { String name; String type; }

    public static class DeleteContactsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps a long-running delete from holding the activity in memory.
         */
        private WeakReference<EditGroup> groupRef;
        ProgressDialog progressDialog;

        DeleteContactsTask(EditGroup activity) {
            this.groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Foreground priority shortens the time the modal dialog is on screen.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            EditGroup activity = groupRef.get();
            ContentResolver resolver = activity.getContentResolver();
            ArrayList<Integer> checkedIds = activity.getSelectedIds();
            // Delete from the highest index down so earlier indices stay valid
            Collections.sort(checkedIds, Collections.reverseOrder());
            // Indices are sorted highest first because each remove shifts later entries down. With
            // selected indices 2 and 5, removing 5 first leaves index 2 naming the same contact,
            // while removing 2 first would make 5 point at the entry that used to be 6.
            int checked = checkedIds.size();
            boolean hasError = false;

            // Each contact is deleted from the provider by its lookup key and only then dropped
            // from the shared list. A failure is logged and the loop moves on, so one bad contact
            // does not stop the rest.
            for ( int i = 0; i < checked; i ++) {
                try {
                    Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(checkedIds.get(i).intValue()).lookupKey);
                    resolver.delete(contact, null, null);
                    MainActivity.contacts.remove(checkedIds.get(i).intValue());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    hasError = true;
                }
            }
            // Observers of contacts, data and groups are notified once after the whole batch, not
            // once per deleted row.
            resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, true);
            resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            resolver.notifyChange(ContactsContract.Groups.CONTENT_URI, null, true);
            // True means at least one deletion failed. It does not say which one or how many.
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

                // The lists are rebuilt and 202 is set so that both this screen and the caller
                // reflect the removed contacts.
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
            // The dialog cannot be cancelled, so the user cannot act on the lists while they are
            // being changed.
            progressDialog.setCancelable(false);
            progressDialog.show();
            Window window = progressDialog.getWindow();
            // The size is 250 by 100 density units scaled to pixels. At density 2.0 this gives 500
            // by 200 pixels.
            window.setLayout(Math.round(250*MainActivity.density), Math.round(100*MainActivity.density));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

}
