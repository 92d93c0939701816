package com.syvovo.madcontactgroups;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.crashlytics.android.Crashlytics;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class EditGroup extends AdActivity {
    private static boolean dataChanged = false;
    private int groupId, groupPos, originalCount, lastIndex = 0, allFilterPosition = 0;
    private int committedCount = 0, sortMode;
    private String searchText = "", accountName, accountType = "";
    private boolean hasError, changed, contentChanged, contactsChanged, imageSaveFailed, isPickMode = false;
    private String groupName, initialGroupName, currentRingtone, pendingCallNumber;
    private RoundedImageView groupImage;
    private ImageView deleteButton2, addButton2, callButton, favoriteButton, addButton;
    private EditText groupNameEdit;
    private TextView contactsSelectedText;
    private AbsListView memberList;
    private SearchView groupSearchView, contactSearchView;
    private ContactListAdapter contactsAdapter, contactAdapter;
    private SmsContactAdapter extraAdapter;
    private EmailContactAdapter emailAdapter;
    private ArrayList<Integer> groupContactIds, allContactIds, originalMemberIds, originalContactIds, checkedIds, removedIds;
    private Animation spinAnimation;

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
                    if (cursor != null) cursor.close();
                    throw throwable;
                }
                if (cursor != null) cursor.close();
                // Flushes the remainder. This runs even with zero members or an exact multiple of
                // 450, in which case the batch is empty.
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, true);
                resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            } catch (Exception exception) {
                exception.printStackTrace();
                Crashlytics.logException(exception);
            }
            // Sits outside the try, so the group row is deleted even when removing the memberships
            // threw and was only logged.
            Uri groupUri = ContactsContract.Groups.CONTENT_URI;
            resolver.delete(groupUri, ContactsContract.Groups._ID + "=?", new String[]{String.valueOf(groupId)});
            resolver.notifyChange(groupUri, null, true);
            resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null, true);
            // The group's photo file and ringtone preference are keyed by groupId, so they are
            // removed along with the group.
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
                // The size is 250 by 100 dp scaled by screen density; at density 2.0 that is 500
                // by 200 px. Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog
                // undimmed.
                window.setLayout(Math.round(250 * MainActivity.density), Math.round(100 * MainActivity.density));
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }

        protected void onPostExecute(Void unused) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                // 201 tells the caller that data changed during the session, 200 that it did not.
                activity.setResult(dataChanged ? 201 : 200);
                if (progressDialog != null) progressDialog.dismiss();
                activity.finish();
            }
        }
    }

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
            // A groupId of -2 takes the createGroup path instead of saving an existing group.
            if (group.groupId == -2) {
                group.createGroup();
            } else if ((closeAfterSave && group.loadNativeAd()) || (!closeAfterSave && group.changed))
                group.saveGroupChanges(closeAfterSave);
            return null;
        }

        protected void onPreExecute() {
            EditGroup group = groupRef.get();
            progressDialog = new ProgressDialog(group);
            // Cleared before each run so an error from an earlier save does not show again.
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
                // The generic error toast takes precedence; the image warning shows only on an
                // otherwise clean save and is then reset.
                if (group.hasError) {
                    Toast.makeText(group.getBaseContext(), "Unable to save group...", Toast.LENGTH_LONG).show();
                } else if (group.imageSaveFailed) {
                    Toast.makeText(group.getBaseContext(), group.getResources().getString(R.string.image_save_problem), Toast.LENGTH_LONG).show();
                    group.imageSaveFailed = false;
                }
                if (closeAfterSave) {
                    if (dataChanged) {
                        Intent intent = new Intent();
                        // The result extra falls back to the text field's contents when groupName
                        // was never set.
                        if (group.groupName == null || group.groupName.isEmpty() || group.groupName.equals(""))
                            group.groupName = group.groupNameEdit.getText().toString();
                        intent.putExtra("groupName", group.groupName);
                        // Result codes: 201 with a groupName extra when data changed, 202 when
                        // only contacts changed, 200 otherwise.
                        group.setResult(201, intent);
                    } else if (group.contactsChanged) group.setResult(202);
                    else group.setResult(200);
                    // The closing and staying branches test contentChanged in opposite ways:
                    // closing finishes only when content did not change, staying finishes only
                    // when it did.
                    if (!group.contentChanged) group.finish();
                } else {
                    if (group.contentChanged) group.finish();
                    // After an in-place save, the change flags are cleared and committedCount is
                    // reset to originalCount, so the next save starts from the saved state.
                    group.changed = false;
                    group.contentChanged = false;
                    group.committedCount = group.originalCount;
                    group.applySortAndFilter();
                }
            }
        }
    }

    private static class RefreshGroupTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EditGroup> groupRef;

        RefreshGroupTask(EditGroup activity) {
            groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            EditGroup group = groupRef.get();
            // Polls every 100 ms until SMS data is loaded. The interrupt is swallowed, so
            // cancel(true) does not end the wait.
            while (!MainActivity.smsLoaded) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            // Priority is raised only after the wait, so the polling loop itself runs at the
            // default background priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            // checkedIds must be ready before the animation ends, because onAnimationEnd reads it.
            group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Setting the repeat count to 0 lets the current spin finish. onAnimationEnd then acts
            // on checkedIds, so the spinner doubles as the trigger for the call.
            if (groupRef != null && groupRef.get().spinAnimation != null) groupRef.get().spinAnimation.setRepeatCount(0);
        }

        @Override
        protected void onPreExecute() {
            EditGroup group = groupRef.get();
            // Spins 360 degrees around the view's centre, 400 ms per turn, repeating until the
            // data is ready.
            group.spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            group.spinAnimation.setDuration(400);
            group.spinAnimation.setRepeatCount(Animation.INFINITE);
            group.spinAnimation.setInterpolator(new DecelerateInterpolator());
            group.spinAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // When the first checked contact's phones list has exactly two entries,
                        // phones.get(0) is called directly. Otherwise, or when checkedIds is empty
                        // and get(0) throws, the call dialog is shown.
                        if (MainActivity.contacts.get(group.checkedIds.get(0)).phones.size() == 2) {
                            markContactsUsed(group, new ArrayList<>(Arrays.asList(group.checkedIds.get(0))));
                            // In sort modes 1 and 2 the lists are refreshed after marking the
                            // contact used, so the new usage is reflected in the order.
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
            group.callButton.startAnimation(group.spinAnimation);
            // If data is not ready, the other loader task is cancelled and the background wait
            // runs.
            if (!MainActivity.smsLoaded && !MainActivity.smsFromFile) {
                AsyncTask runningTask = MainActivity.emailTask;
                if (runningTask != null) runningTask.cancel(true);
            } else {
                // If data is already loaded or read from file, checkedIds is computed here on the
                // UI thread. The animation is allowed to end after one turn, and the task is
                // cancelled, so onPostExecute does not run.
                group.checkedIds = group.getSortedIndices(false, group.getSelectedIds());
                group.spinAnimation.setRepeatCount(0);
                this.cancel(true);
            }
        }
    }

    private static class SendSmsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EditGroup> groupRef;

        SendSmsTask(EditGroup activity) {
            groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            EditGroup group = groupRef.get();
            while (!MainActivity.smsLoaded) {
                // If both loader tasks are null while data is still missing, the wait is
                // abandoned: the activity finishes with result 202. The method still goes on to
                // compute checkedIds.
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
                    // Exactly one checked contact with two phone entries is sent to directly. One
                    // contact with any other count gets the chooser dialog. Several contacts get a
                    // dialog backed by an SmsContactAdapter over all checked ids.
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
                        group.extraAdapter = new SmsContactAdapter(group, group.checkedIds);
                        group.showDialog("sms", group.getResources().getString(R.string.send_sms));
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            group.favoriteButton.startAnimation(group.spinAnimation);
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

    private static class SendEmailTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EditGroup> groupRef;

        SendEmailTask(EditGroup activity) {
            groupRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            EditGroup group = groupRef.get();
            // Same wait as the SMS task, but gated on emailsLoaded.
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
                        // Same rule as the SMS branch, applied to the emails list.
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
            group.addButton.startAnimation(group.spinAnimation);
            // For email the phone loader is the task cancelled, since email data is what must
            // finish.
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
     * Plain holder pairing an account name with its type.
     */
    static class AccountInfo {
        String name;
        String type;
    }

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
            // Waits in 200 ms steps until contacts are loaded or were read from file. Every later
            // step indexes into the shared contact data.
            while (!MainActivity.contactsFromFile && !MainActivity.contactsLoaded) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With groupId -1, allContactIds is never built. The later steps that use it, the
            // right-hand search view and originalContactIds, are skipped under the same test.
            if (group.groupId != -1)
                group.allContactIds = group.getSortedIndices(true, null);
            // Starts empty so that a new group (-2) has an empty, non-null member list.
            group.groupContactIds = new ArrayList<>();
            if (group.groupId != -2) {
                group.groupContactIds = getGroupMemberIndices(group, group.groupId);
                // Members are re-sorted only when a non-default sort mode is set or a refresh is
                // pending. Otherwise they keep the order returned by getGroupMemberIndices.
                if (group.sortMode != 0 || MainActivity.refreshPending)
                    group.groupContactIds = group.getSortedIndices(false, group.groupContactIds);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (groupRef != null) {
                EditGroup group = groupRef.get();
                // Pick mode skips initViews and only wires the member list and the search views.
                if (!group.isPickMode) {
                    group.initViews();
                } else {
                    group.memberList = group.findViewById(R.id.lv_members);
                    group.groupSearchView = group.findViewById(R.id.svSearch_Left);
                    group.groupSearchView.setIconifiedByDefault(false);
                    group.groupSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean a(String query) {
                            if (group.contactsAdapter != null) {
                                group.contactsAdapter.getFilter().filter(query);
                            }
                            // Returning false leaves the search view's default handling in place.
                            // Filtering is a no-op until the adapter exists.
                            return false;
                        }

                        @Override
                        public boolean b(String s) {
                            return false;
                        }
                    });
                    if (group.groupId != -1) {
                        group.contactSearchView = group.findViewById(R.id.svSearch_Right);
                        group.contactSearchView.setIconifiedByDefault(false);
                        group.contactSearchView
                                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                    public boolean a(String query) {
                                        if (group.contactAdapter != null)
                                            group.contactAdapter.getFilter()
                                                    .filter(query);
                                        return false;
                                    }

                                    public boolean b(String newText) {
                                        return false;
                                    }
                                });
                    }
                }
                group.applyBottomMargin(-5, false);
                if (group.groupId != -1)
                    group.originalContactIds = new ArrayList<>(group.allContactIds);
                group.originalMemberIds = new ArrayList<>(group.groupContactIds);
                group.populateGroupSpinner();
                group.updateSelectionCounts();
                // The loading dialog is dismissed last, after the views, spinner and counts are
                // set up.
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
