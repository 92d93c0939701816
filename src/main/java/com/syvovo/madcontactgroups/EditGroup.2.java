package com.syvovo.madcontactgroups;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.syvovo.madcontactgroups.Utils.CheckedImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class EditGroup extends AdActivity {

    private AsyncTask<Void, Void, Void> saveTask;
    private AlertDialog dialog;
    private Menu menu;
    private String accountName;
    private RoundedImageView groupImage;

    private ImageView deleteButton2, addButton2, favoriteButton, addButton;
    private View bottomBar;
    private String groupName;
    private AbsListView contactsList;
    private AbsListView memberList;
    private AbsListView currentListView;
    private EmailListAdapter emailAdapter;
    private NumberListAdapter extraAdapter;
    private ArrayList<Integer> groupContactIds, allContactIds, removedIds, checkedIds;

    /**
     * Static, so it is shared by every instance and kept while the process lives.
     */
    static boolean isGridView = false;
    private boolean changed = false;
    private boolean contentChanged = false;
    private boolean contactClickOpen = false;
    private boolean onlyNumbers;
    private boolean onlySameAccount;
    private ImageView rightButton;
    private ImageView leftButton;

    /**
     * childContactId holds the target group id picked in the merge dialog.
     */
    private int groupId, groupPos, childContactId;
    /**
     * committedCount is reset to originalCount when the user declines to save.
     */
    private int committedCount = 0;
    private int originalCount;
    private int sortMode;
    private String searchText = "";
    private String accountType = "";
    /**
     * Holds the encoded number while the call permission request is pending.
     */
    private String pendingCallNumber;

    /**
     * Builds and shows one dialog, chosen by the title key. The title must match one of the keys
     * below, otherwise viewDialog stays null and the first findViewById fails. Each later section
     * is wired only if its view exists in the inflated layout, so the layout, not the title,
     * decides which handlers are attached.
     */
    private void showDialog(String title, String message) {

        View viewDialog = null;

        if (title.equals("sortBy")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_contacts_sortby, null);
        } else if (title.equals("deleteGroup") || title.equals("discard_changes")) {
            viewDialog = View.inflate(this, R.layout.alertdiag_okcancel, null);
        } else if (title.equals("email") || title.equals("sms") || title.equals("call")) {
            // A single checked contact gets the layout that contains ivContact, which turns on the
            // single-reach block further down. That block reads checkedIds.get(0), so checkedIds
            // must not be empty there.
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
        // The dialog field always holds the most recently shown dialog. Every listener's dismiss()
        // acts on that field, not on the dialog it was created for.
        dialog = dialogBuilder.create();
        dialog.show();

        // The window is read after show(), which is when it is fully set up; dimAmount 0.3 keeps
        // the screen behind partly visible.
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
                if (MainActivity.SP.getBoolean("firstTimeEmailSms", true)) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                   getResources().getString(R.string.how_to_edit_contact), Snackbar.LENGTH_LONG);
                    snackbar.show();
                    MainActivity.SP.edit().putBoolean("firstTimeEmailSms", false).commit();
                }
                final CheckedTextView hideEmptyCheck = (CheckedTextView) dialog.findViewById(R.id.cbHide);
                ImageView cclipButton = (ImageView) dialog.findViewById(R.id.cclipbtn);
                hideEmptyCheck.setChecked(MainActivity.SP.getBoolean("hideEmptyReach", false));
                hideEmptyCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CheckedTextView does not toggle itself on click, so each listener flips
                        // and saves the state by hand.
                        boolean isHide = !hideEmptyCheck.isChecked();
                        hideEmptyCheck.setChecked(isHide);
                        MainActivity.SP.edit().putBoolean("hideEmptyReach", isHide).commit();
                        if (isHide) {
                            if (title.equals("email")) {
                                emailAdapter.removeContactsWithoutEmail();
                            } else if (title.equals("sms")) {
                                extraAdapter.removeContactsWithoutNumber(true);
                            }
                        } else {
                            if (title.equals("email")) {
                                // Hiding removes entries from the adapter, so un-hiding rebuilds
                                // the list from the current selection rather than restoring a
                                // saved copy.
                                emailAdapter.setContacts(getSortedIndices(false, getSelectedIds()));
                            } else if (title.equals("sms")) {
                                extraAdapter.setContacts(getSortedIndices(false, getSelectedIds()));
                            }
                        }
                    }
                });

                if (title.equals("email")) {
                    hideEmptyCheck.setText(getResources().getString(R.string.hide_no_email));
                    final CheckedTextView singleRec = (CheckedTextView) dialog.findViewById(R.id.cbBCC);
                    singleRec.setVisibility(View.VISIBLE);
                    singleRec.setChecked(MainActivity.SP.getBoolean("sendBCC", false));
                    singleRec.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isOneSent = !singleRec.isChecked();
                            MainActivity.SP.edit().putBoolean("sendBCC", isOneSent).commit();
                            singleRec.setChecked(isOneSent);
                        }
                    });
                    cclipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                    currentListView.setAdapter(extraAdapter);

                    final CheckedTextView dontSendCheck = (CheckedTextView) dialog.findViewById(R.id.cbDontSendNoCell);
                    dontSendCheck.setVisibility(View.VISIBLE);
                    dontSendCheck.setChecked(MainActivity.SP.getBoolean("dontSendNoCell", false));
                    dontSendCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean dontSend = !dontSendCheck.isChecked();
                            dontSendCheck.setChecked(dontSend);
                            MainActivity.SP.edit().putBoolean("dontSendNoCell", dontSend).commit();
                            // The inverse of the checkbox is passed: checked passes false,
                            // unchecked passes true.
                            if (dontSend) {
                                extraAdapter.selectPreferredNumbers(false);
                            } else {
                                extraAdapter.selectPreferredNumbers(true);
                            }
                        }
                    });
                    cclipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String list = extraAdapter.joinNumbers();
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
                // The style preview uses the full contact list when it is loaded, otherwise the
                // group members.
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

                // isGridView is static and changes live while the user previews. Only OK saves it
                // to preferences; Cancel reloads it from them.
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
                        // The size index is written to the shared global at once so the preview
                        // uses it. OK saves it under photoSizeContacts and Cancel restores it.
                        MainActivity.photoSizeIndex = seekBar.getProgress();
                        if (isGridView) {
                            ((GridView) currentListView).setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
                        }
                        if (currentListView != null) {
                            // Setting the adapter again forces the items to redraw at the new
                            // photo size.
                            currentListView.setAdapter(finalAdapter);
                        }
                    }
                });

            }

        }

        ExpandableListView elvMerge = (ExpandableListView) viewDialog.findViewById(R.id.explv_alertdiag);
        if (elvMerge != null) {
            try {
                // Each account's list is cloned so the removals below leave MainActivity.groups
                // untouched. The GroupData objects themselves are shared.
                final LinkedHashMap<String, ArrayList<MainActivity.GroupData>> tempGroups = new LinkedHashMap<>();
                for (Map.Entry<String, ArrayList<MainActivity.GroupData>> entry: MainActivity.groups.entrySet()) {
                    tempGroups.put(entry.getKey(), (ArrayList<MainActivity.GroupData>) entry.getValue().clone());
                }
                // The "def" entry is never offered as a merge target.
                tempGroups.remove("def");
                // the group being edited can't be merged into itself
                tempGroups.get(accountName).remove(groupPos);
                // If accountName has no entry, the get above returns null. The catch below then
                // logs the error and shows merge_unable instead of the dialog.
                ExpandableListAdapter adapterMerge = new GroupListAdapter(getBaseContext(), tempGroups, true);
                elvMerge.setAdapter(adapterMerge);
                for (int i = 0; i < elvMerge.getExpandableListAdapter().getGroupCount(); i++) {
                    // Assumes groupNames from index 1 lines up with the order of tempGroups; only
                    // the edited group's account is expanded.
                    if (MainActivity.groupNames.get(i + 1).equals(accountName)) {
                        elvMerge.expandGroup(i);
                    }
                }
                elvMerge.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                        // The same +1 offset maps the clicked group position to its account key.
                        final MainActivity.GroupData group = tempGroups.get(MainActivity.groupNames.get(groupPosition + 1))
                                                                       .get(childPosition);
                        // Despite its name, childContactId holds the id of the chosen target
                        // group; the string id is parsed to an int here.
                        childContactId = Integer.valueOf(group.groupId);

                        // warn when the other group holds contacts from another account
                        if (!tempGroups.isEmpty() && group.accountType != null && !group.accountType.equals("")) {
                            // Stops at the first member from another account, unless the edited
                            // group is phone-only. With no such member, the merge goes ahead
                            // directly.
                            ArrayList<Integer> indices = getGroupMemberIndices(EditGroup.this, Integer.valueOf(group.groupId));
                            int size = indices.size();
                            String phoneOnly = getResources().getString(R.string.phone_only);
                            for (int i = 0; i < size; i++) {
                                if (!MainActivity.contacts.get(indices.get(i)).accountName.equals(accountName) && !accountName.equals(
                                        phoneOnly)) {
                                    // Dismiss before calling showDialog again, because showDialog
                                    // replaces the dialog field. Dismissing afterwards would close
                                    // the new warning and leave this merge dialog open.
                                    dialog.dismiss();
                                    showDialog("mergeWarning", getResources().getString(R.string.account_warning));
                                    return true;
                                }
                            }
                        }
                        mergeGroups(EditGroup.this, groupId, childContactId);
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
        // Only the single-reach layout has ivContact, so this block runs just for one checked
        // contact.
        if (contactImage != null) {
            // photoStyle 0 is square, 1 rounds the corners to a seventh of the size, 2 uses the
            // full size as radius. For example, a size of 140 gives radius 0, 20 or 140.
            if (MainActivity.photoStyle == 0) {
                contactImage.setCornerRadius(0);
            } else if (MainActivity.photoStyle == 1) {
                contactImage.setCornerRadius(MainActivity.photoSizes[MainActivity.photoSizeIndex] / 7);
            } else if (MainActivity.photoStyle == 2) {
                contactImage.setCornerRadius(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
            }

            if (MainActivity.contacts.get(checkedIds.get(0)).photo != null) {
                contactImage.setImageBitmap(MainActivity.contacts.get(checkedIds.get(0)).photo);
            } else {
                // nextInt(6) returns 0 to 5, one index per placeholder below; a new one is picked
                // each time the dialog opens.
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
                count = MainActivity.contacts.get(checkedIds.get(0)).emailList.size();
            } else {
                count = MainActivity.contacts.get(checkedIds.get(0)).numberList.size();
            }
            for (int i = 0; i < count - 1; i++) {
                LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.single_reach_item, null);
                // The tag holds the row index, which the click handler uses to pick the same entry
                // from numberList or emailList.
                ll.setTag(i);

                if (title.equals("email")) {
                    TextView email = (TextView) ll.findViewById(R.id.tvReachItem);
                    email.setText(MainActivity.contacts.get(checkedIds.get(0)).emailAddresses.get(i));
                } else {
                    TextView number = (TextView) ll.findViewById(R.id.tvReachItem);
                    number.setText(MainActivity.contacts.get(checkedIds.get(0)).numberValues.get(i));
                }


                ImageView ivReachItem = (ImageView) ll.findViewById(R.id.ivReachItem);

                if (title.equals("call")) {
                    // numberTypes is read at the same index as numberValues, so the two lists must
                    // stay parallel.
                    int type = MainActivity.contacts.get(checkedIds.get(0)).numberTypes.get(i);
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

                // Margins are in dp and scaled by screen density; 5 dp at density 2 gives 10 px.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(Math.round(5 * MainActivity.density), Math.round(8 * MainActivity.density), Math.round(5 * MainActivity.density),
                                 Math.round(8 * MainActivity.density));
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (title.equals("call")) {
                            markContactsUsed(EditGroup.this, new ArrayList<Integer>(Arrays.asList(checkedIds.get(0))));
                            // Sort modes 1 (most times) and 2 (last time) depend on usage, so the
                            // lists are re-sorted after marking the contact used.
                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            // The tag set above is unboxed back to the row index.
                            callNumber(MainActivity.contacts.get(checkedIds.get(0)).numberList.get((int) v.getTag()));
                        } else if (title.equals("sms")) {
                            markContactsUsed(EditGroup.this, new ArrayList<Integer>(Arrays.asList(checkedIds.get(0))));
                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            sendSms(MainActivity.contacts.get(checkedIds.get(0)).numberList.get((int) v.getTag()));
                        } else if (title.equals("email")) {
                            markContactsUsed(EditGroup.this, new ArrayList<Integer>(Arrays.asList(checkedIds.get(0))));
                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            sendEmail(MainActivity.contacts.get(checkedIds.get(0)).emailList.get((int) v.getTag()));
                        }
                        dialog.dismiss();
                    }
                });
                layout.addView(ll, param);
            }
        }

        final Spinner spinnerAccount = (Spinner) viewDialog.findViewById(R.id.spAccounts);
        if (spinnerAccount != null) {
            ArrayList<String> spinnerAccounts = new ArrayList<>();
            // Position 0 is always the phone-only entry, which is why account positions are
            // shifted by one when read back.
            spinnerAccounts.add(getResources().getString(R.string.phone_only));
            AccountInfo[] accounts = getGoogleAccounts(this);
            for (AccountInfo info: accounts)
                spinnerAccounts.add(info.name);
            ArrayAdapter<String> accountsAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item_account, R.id.tvItem,
                                                                       spinnerAccounts);
            accountsAdapter.setDropDownViewResource(R.layout.spinner_item_account_div);
            spinnerAccount.setAdapter(accountsAdapter);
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
                        // Null means no selected contact has an email address.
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

                        // With BCC, recipients don't see each other's addresses.
                        if (MainActivity.SP.getBoolean("sendBCC", false)) {
                            emailIntent.putExtra(Intent.EXTRA_BCC, emailAddresses);
                        } else {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                        }

                        // sentWith defaults to true, so the signature link is added unless turned
                        // off.
                        if (MainActivity.SP.getBoolean("sentWith", true)) {
                            String url = "<a href=\"" + "https://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups" + "\">"
                                         + "https://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups" + "</a>" + "</body></html>";
                            // The mode-taking fromHtml overload needs API 24; older devices use
                            // the one-argument form. Joining with a String drops the spans, so
                            // only the link text is sent.
                            if (MainActivity.sdkInt >= Build.VERSION_CODES.N) {
                                // For Android 7.0 or above
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(url,
                                                                                                                                                    Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                // For API less than 24
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(url));
                            }
                        }

                        try {
                            // Contacts are marked used before the intent starts, so they stay
                            // marked even if no email app is found.
                            markContactsUsed(EditGroup.this, emailAdapter.getContactsWithEmail());

                            if (sortMode == 2 || sortMode == 1) {
                                refreshLists(false, false, false);
                            }

                            ActivityOptions options2 =
                                    ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                                                                         v.getWidth(), v.getHeight());
                            startActivity(emailIntent, options2.toBundle());
                        } catch (android.content.ActivityNotFoundException e) {
                            Crashlytics.logException(e);
                            Toast.makeText(EditGroup.this, "No email client found!", Toast.LENGTH_LONG).show();
                        }
                    } else if (title.equals("sms")) {
                        String numberList3 = extraAdapter.joinNumbers();
                        if (numberList3 == null) {
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                                           getResources().getString(R.string.noone_hasnumber), Snackbar.LENGTH_LONG);
                            snackbar.show();
                            dialog.dismiss();
                            return;

                        }
                        // The mms-sms type with an "address" extra opens the messaging app. If
                        // that fails, the fallback puts the numbers in an sms: URI instead.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", numberList3);
                        try {
                            markContactsUsed(EditGroup.this, extraAdapter.getContactsWithNumber());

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
                        String numbersList2 = extraAdapter.joinNumbers();
                        if (ContextCompat.checkSelfPermission(EditGroup.this, Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED) {
                            // the call is placed once the permission is granted
                            pendingCallNumber = numbersList2.replace("#", "%23");

                            // Request code 2 identifies this CALL_PHONE request when the
                            // permission result comes back.
                            ActivityCompat.requestPermissions(EditGroup.this,
                                                              new String[]{Manifest.permission.CALL_PHONE},
                                                              2);
                            return;
                        }
                        String callNumber = numbersList2;
                        try {
                            // Same '#' to %23 encoding as the pending-call path, so both routes
                            // dial the same string.
                            callNumber = numbersList2.replace("#", "%23");
                        } catch (Exception e) {
                        }
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // Starts the call in its own task, separate from this activity.
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        callIntent.setData(Uri.parse("tel:" + callNumber));
                        try {
                            markContactsUsed(EditGroup.this, extraAdapter.getContactsWithNumber());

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
                        MenuItem menuALLaccounts = menu.findItem(R.id.action_same_account);
                        AccountInfo[] accountsFinal = getGoogleAccounts(EditGroup.this);
                        // Position 0 is phone only: the account is cleared and the same-account
                        // filter is turned off and hidden.
                        if (spinnerAccount.getSelectedItemPosition() == 0) {
                            accountType = "";
                            accountName = "";
                            menuALLaccounts.setVisible(false);
                            onlySameAccount = false;
                        } else {
                            // Minus one for the phone-only entry. The accounts are fetched again
                            // here, so they must match what the spinner was filled with.
                            int spInd = spinnerAccount.getSelectedItemPosition() - 1;
                            accountName = accountsFinal[spInd].name;
                            accountType = accountsFinal[spInd].type;
                            menuALLaccounts.setVisible(true);
                            // A real account brings back the saved same-account filter, which
                            // defaults to on.
                            onlySameAccount = MainActivity.SP.getBoolean("onlySameAccount", true);

                            boolean exchangeNoticeShown = MainActivity.SP.getBoolean("exchangeInfoDone", false);
                            if (!exchangeNoticeShown && accountsFinal[spInd].type.contains("exchange")) {
                                // The flag is saved before the notice is shown, so the notice
                                // appears at most once even if the user backs out of it.
                                MainActivity.SP.edit().putBoolean("exchangeInfoDone", true).apply();
                                // The 300 ms delay lets the dismiss at the end of this handler run
                                // first. If showDialog ran right away, it would replace the dialog
                                // field, and that dismiss would close the new info dialog.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog("exchange_info", getResources().getString(R.string.exchange_account_info));
                                    }
                                }, 300);
                            }
                        }
                        refreshLists(false, false, false);

                        populateGroupSpinner();
                    } else if (title.equals("displayStyle")) {
                        MainActivity.SP.getBoolean("proVer", false);
                        // the pro check is not applied: every user gets this feature
                        if (true) {
                            SharedPreferences.Editor edit = MainActivity.SP.edit();
                            boolean changed = false;
                            // The main lists are swapped only when the style differs from the
                            // saved one. contactsList is touched only when groupId is not -1.
                            if (MainActivity.SP.getBoolean("isGridViewContacts", false) != isGridView) {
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
                            if (MainActivity.SP.getInt("photoSizeContacts", 2) != MainActivity.photoSizeIndex) {
                                edit.putInt("photoSizeContacts", MainActivity.photoSizeIndex);
                                changed = true;
                                if (isGridView) {
                                    if (groupId != -1) {
                                        ((GridView) contactsList).setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
                                    }
                                    ((GridView) memberList).setColumnWidth(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
                                }
                            }
                            // Lists are rebuilt and photos reloaded before the preferences are
                            // committed, and only if something changed.
                            if (changed) {
                                onClickDAMembers(null);
                                if (groupId != -1) {
                                    onClickDAContacts(null);
                                }
                                loadContactPhotos();
                                applyBottomMargin(-5, false);
                                edit.commit();
                            }
                        } else {
                            MainActivity.photoSizeIndex = MainActivity.SP.getInt("photoSizeContacts", 2);
                            isGridView = MainActivity.SP.getBoolean("isGridViewContacts", false);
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

        // Looked up on the dialog; may be null in layouts without it, and is used only for
        // accountWarning.
        final CheckedTextView cbDontShowAgain = (CheckedTextView) dialog.findViewById(R.id.cbDontShowAgain);

        Button save = (Button) viewDialog.findViewById(R.id.btnSave);
        if (save != null) {
            // mergeWarning reuses the account-warning layout with a different button label and no
            // don't-show-again box.
            if (title.equals("mergeWarning")) {
                save.setText(getResources().getString(R.string.merge_anyway));
                viewDialog.findViewById(R.id.cbDontShowAgain).setVisibility(View.GONE);
            }
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (title.equals("accountWarning")) {
                        if (cbDontShowAgain.isChecked()) {
                            MainActivity.SP.edit().putBoolean("showAccountWarning", false).apply();
                        }
                        dialog.dismiss();
                        // The save runs first; if the content changed, the user is then asked
                        // about saving the other group.
                        saveTask = new SaveGroupTask(EditGroup.this, true);
                        saveTask.execute();
                        if (contentChanged) {
                            showDialog("saveRightGroup",
                                       getResources().getString(R.string.save_group_changes) + " " + searchText + "?");
                        }
                    } else if (title.equals("mergeWarning")) {
                        dialog.dismiss();
                        mergeGroups(EditGroup.this, groupId, childContactId);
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
                        // Cancel drops the previewed style by reloading both values from
                        // preferences.
                        MainActivity.photoSizeIndex = MainActivity.SP.getInt("photoSizeContacts", 2);
                        isGridView = MainActivity.SP.getBoolean("isGridViewContacts", false);
                    } else if (title.equals("accountWarning")) {
                        if (cbDontShowAgain.isChecked()) {
                            MainActivity.SP.edit().putBoolean("showAccountWarning", false).apply();
                        }
                        // Declining the account warning clears both filters, then re-checks every
                        // member from another account. This assumes memberList positions follow
                        // the order of groupContactIds after the refresh.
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
                        // Resets the pending-change flag before the counts are redrawn.
                        contentChanged = false;
                        updateSelectionCounts();
                    } else if (title.equals("discard_changes")) {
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
                        saveInBackground();
                    } else if (title.equals("saveRightGroup")) {
                        // The counts are refreshed only when saving left no pending content
                        // change.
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
                        // "No" discards: the count goes back to the original. If the content
                        // changed the activity closes; otherwise the lists are re-sorted and
                        // filtered.
                        changed = false;
                        committedCount = originalCount;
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
                    // Result code 202 with buyPro tells the caller to start the purchase.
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
            // Radio mapping: 0 alphabetical, 3 last name, 1 most times, anything else last time.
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
                    int id = sortGroup.getCheckedRadioButtonId();
                    SharedPreferences.Editor editor = MainActivity.SP.edit();
                    if (id == R.id.rdbAlpha) {
                        editor.putInt("sortMode", 0);
                    } else if (id == R.id.rdbLastName) {
                        editor.putInt("sortMode", 3);
                    } else if (id == R.id.rdbMostTimes) {
                        editor.putInt("sortMode", 1);
                    } else if (id == R.id.rdbLastTime) {
                        editor.putInt("sortMode", 2);
                    }
                    // The mode is committed before refreshLists runs, so the refresh sees the new
                    // value.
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
                    SharedPreferences.Editor editor = MainActivity.SP.edit();
                    if (id == R.id.rdbSelect) {
                        editor.putBoolean("contactClickOpen", false);
                    } else if (id == R.id.rdbOpen) {
                        editor.putBoolean("contactClickOpen", true);
                    }
                    editor.commit();
                    // The field is re-read from preferences, so it matches what was just
                    // committed.
                    contactClickOpen = MainActivity.SP.getBoolean("contactClickOpen", false);
                    dialog.dismiss();
                }
            };
            rdbOpen.setOnClickListener(rdbOnClickListener);
            rdbSelect.setOnClickListener(rdbOnClickListener);
        }

        final View getMadButton = viewDialog.findViewById(R.id.btnGetMadContacts);
        if (getMadButton != null) {
            // The button is hidden when the add-on is already installed.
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
                            // With no store app to handle market:, the web page is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.syvovo.madcontactsads")));
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Account name and type pair returned by getGoogleAccounts. The name fills the spinner and
     * becomes accountName; the type becomes accountType.
     */
    static class AccountInfo {
        String name, type;
    }

}
