package com.syvovo.madcontactgroups;
import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Screen for editing one contact group. The members list and the all-contacts list sit side by
 * side, and contacts can be added, moved or removed between them. It also covers a group photo and
 * opening or editing a single contact.
 */
public class EditGroup extends AdActivity {

	private ImageView rightButton, addButton2, addButton, deleteButton2, leftButton;
	private Spinner filterSpinner;
	private ContactListAdapter contactsAdapter, contactAdapter;
	private EmailContactAdapter emailAdapter;
	private SmsContactAdapter extraAdapter;
	private androidx.appcompat.app.b_2 dialog;
	private AsyncTask<Void, Void, Void> emailTask, accountTask, callTask;
	private AsyncTask<Void, Void, Void> saveTask;
	private ArrayList<Integer> allContactIds, groupContactIds;
	private ArrayList<Integer> originalContactIds, originalMemberIds, removedIds;
	private boolean hasChanges, allContactsHidden, changed = false;
	private int groupId, lastIndex = 0, allFilterPosition = 0;
	private String groupName, searchText = "";
	/**
	 * Holds the contact index that the result of request 101 refers to. A value of -1 means no
	 * contact is pending. The field is static, so the value is shared by every instance.
	 */
	static int pendingContactIndex = -1;
	private RoundedImageView groupImage;
	private AbsListView contactsList;
	private AbsListView memberList;
	private Bitmap photoBitmap;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		MCGApplication.stoppedOnTrim = false;
		switch (requestCode) {
			case 101:
				// result 3 or a lookup that finds nothing means the contact is gone
				boolean contactDeleted = (resultCode == 3);
				if (!contactDeleted && pendingContactIndex != -1) {
					Cursor cursor = null;
					try {
						Uri lookUpUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(pendingContactIndex).key);
						String[] mProjection = new String[] { ContactsContract.Contacts._ID };
						cursor = getContentResolver().query(lookUpUri, mProjection, null, null, null);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
					// A failed query is treated the same as a lookup that finds no row: the
					// contact counts as deleted.
					contactDeleted = (cursor == null || !cursor.moveToFirst());
					if (cursor != null)
						cursor.close();
				}

				if (contactDeleted) {
					// The index must still point at the edited contact, because removal goes by
					// position in MainActivity.contacts.
					MainActivity.contacts.remove(pendingContactIndex);
					refreshLists(true, false, false);
					// A dialog built on the email or SMS adapter is closed once the contact has
					// gone.
					if (emailAdapter != null || extraAdapter != null)
						dialog.dismiss();
				} else {
					if (pendingContactIndex != -1)
						MainActivity.loadContactDetails(this, pendingContactIndex);

					contactsAdapter.notifyDataSetChanged();
					if (groupId != -1)
						contactAdapter.notifyDataSetChanged();
					if (emailAdapter != null) {
						emailAdapter.applyPendingSelection();
						emailAdapter.notifyDataSetChanged();
					}
					if (extraAdapter != null) {
						extraAdapter.applyPendingSelection();
						extraAdapter.notifyDataSetChanged();
					}
				}
				// Cleared so that a later result cannot act on a stale index.
				pendingContactIndex = -1;
				break;
			case 105:
				if (resultCode == Activity.RESULT_OK) {
					try {
						Uri uri = data.getData();
						InputStream input = getContentResolver().openInputStream(uri);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// The first pass only reads the image size. It consumes the stream, which
						// is why the stream is opened a second time below.
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeResourceStream(getResources(), new TypedValue(), input, new Rect(), opt);
						input.close();
						input = getContentResolver().openInputStream(uri);
						// crop the picture to a centred square
						int w = opt.outWidth, h = opt.outHeight, start_x = 0, start_y = 0,
								end_x = w, end_y = h;
						if (h > w) {
							end_y = w;
							start_y = (h - w) / 2;
						} else {
							end_x = h;
							start_x = (w - h) / 2;
						}
						if (start_x < 0) start_x = 0;
						if (start_y < 0) start_y = 0;
						// createBitmap takes a width and a height after x and y. end_x and end_y
						// are therefore the side length of the square, not end coordinates.
						Bitmap cropped = Bitmap.createBitmap(BitmapFactory.decodeStream(input),
								start_x, start_y, end_x, end_y);
						// Scaled to 100 dp square. At a density of 2 this is 200x200 pixels.
						photoBitmap = Bitmap.createScaledBitmap(cropped, Math.round(100 * MainActivity.density),
								Math.round(100 * MainActivity.density), true);
						groupImage.setImageBitmap(photoBitmap);
					} catch (SecurityException se) {
						// A SecurityException without the storage permission asks for it, using
						// request code 3. If the permission is already granted, it is reported
						// like any other failure.
						if (androidx.core.content.a_2.a(EditGroup.this, Manifest.permission.READ_EXTERNAL_STORAGE)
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

	public void onClickAdd(View view) {
		int contactsAdded = 0;
		SparseBooleanArray checked = contactsList.getCheckedItemPositions();
		ArrayList<Integer> ids = contactAdapter.getVisibleContactIds();
		// Only entries with a true value count. A position is mapped to a contact id through the
		// adapter's visible ids.
		int n = checked.size();
		for (int i = 0; i < n; i++) {
			if (checked.valueAt(i)) {
				// Ids already in the group are skipped, so they are neither added twice nor
				// counted.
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

	public void onClickAddContact(View view) {
		Intent intent;
		try {
			// If no activity handles the type-only insert intent, the URI form below is tried.
			// Both report back through request 106.
			intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(Intents.Insert.FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
			startActivityForResult(intent, 106);
		} catch (Exception e1) {
			try {
				intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(Intents.Insert.FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
				startActivityForResult(intent, 106);
			} catch (Exception e2) {
				Toast.makeText(this, "Unable to add a contact.", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onClickCall(View view) {
		(callTask = new RefreshGroupTask(this)).execute();
	}

	public void onClickEmail(View view) {
		(emailTask = new SendEmailTask(this)).execute();
	}

	public void onClickSms(View view) {
		(accountTask = new SendSmsTask(this)).execute();
	}

	public void onClickDelete(View view) {
		// With no group (-1), the group-specific part of the warning is left out.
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

	public void onClickGroupPhoto(View view) {
		// The photo notice is shown only once. The flag is set right away, so the next tap opens
		// the picker.
		if (MainActivity.prefs.getBoolean("photoInfoDone", false)) {
			openPhotoPicker();
		} else {
			showDialog("photoInfo", getResources().getString(R.string.photo_info));
			MainActivity.prefs.edit().putBoolean("photoInfoDone", true).apply();
		}
	}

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
			// The state is toggled and persisted only on a real tap.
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
			// The member pane takes twice the hidden pane's measured width while that pane is slid
			// out.
			params.width = Math.round(horizontalMargin * 2);
			leftAbove.setLayoutParams(params);
			editPanel.animate().translationX(horizontalMargin).setDuration(hideAnimationDuration)
					.setInterpolator(interpolator).withEndAction(new Runnable() {
				@Override
				public void run() {
					// Selections in the all-contacts list are cleared once it has slid away.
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
			deleteButton2.animate().scaleX(0).scaleY(0).withEndAction(new Runnable() {
				@Override
				public void run() {
					deleteButton2.setVisibility(View.INVISIBLE);
				}
			});
			if (isHorizontal)
				addButton2.animate().translationX(verticalMargin).setDuration(hideAnimationDuration);
			else
				addButton2.animate().translationY(verticalMargin).setDuration(hideAnimationDuration);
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
			deleteButton2.setVisibility(View.VISIBLE);
			deleteButton2.animate().scaleX(1).scaleY(1).setDuration(hideAnimationDuration);
			if (isHorizontal)
				addButton2.animate().translationX(0).setDuration(hideAnimationDuration);
			else
				addButton2.animate().translationY(0).setDuration(hideAnimationDuration);
			rotateableView.animate().rotation(0).setDuration(hideAnimationDuration);
		}
	}

	public void onClickMove(View view) {
		int contactsMoved = 0, n;
		SparseBooleanArray checked = contactsList.getCheckedItemPositions();
		ArrayList<Integer> ids = contactAdapter.getVisibleContactIds();
		// The loop walks the checked positions from last to first.
		for (n = checked.size() - 1; n >= 0; n--) {
			if (checked.valueAt(n)) {
				if (!groupContactIds.contains(ids.get(checked.keyAt(n))))
					groupContactIds.add(ids.get(checked.keyAt(n)));
				contactsList.setItemChecked(checked.keyAt(n), false);
				// ids.get returns an Integer, so remove works by value, not by index.
				allContactIds.remove(ids.get(checked.keyAt(n)));
				contactsMoved++;
				changed = true;
			}
		}
		if (contactsMoved > 0) {
			if (hasChanges)
				Snackbar.make(findViewById(android.R.id.content),
						contactsMoved + " " + getResources().getString(R.string.contacts_moved) +
								" " + searchText + " " + getResources().getString(R.string.to) + " " + groupName,
						Snackbar.LENGTH_SHORT).show();
			lastIndex += contactsMoved;
		}
		refreshLists(false, false, false);
	}

	@SuppressLint("NewApi")
	public void onClickOpenContact(View view) {
		pendingContactIndex = getSingleSelectedIndex();
		if (pendingContactIndex != -1)
			openContact(pendingContactIndex, MainActivity.contacts.get(pendingContactIndex).key);
	}

	@SuppressLint({"NewApi", "RestrictedApi"})
	public void onClickEditContact(View v) {
		try {
			// The chosen index is stored for the request 101 result, which checks whether the
			// contact still exists.
			if ((pendingContactIndex = getSingleSelectedIndex()) != -1) {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(pendingContactIndex).key);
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
		// This marks positions 0 to size-1 of the currently visible contacts.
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
		// Member list positions follow contactsAdapter's visible ids, as in onClickRemove.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change restarts the activity with the same intent instead of adjusting
		// the layout in place.
		finish();
		startActivity(getIntent());
	}

	public void onClickRemove(View view) {
		String memberMessage = "", allContactsMessage = "";
		int contactsRemoved = 0, memberRemoved = 0, n;
		boolean refreshRight = true;
		SparseBooleanArray checked;
		ArrayList<Integer> ids;
		// Checked contacts in the all-contacts list are dropped only when the filter is neither
		// position 0 nor allFilterPosition. In that case the right list is not refreshed.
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
						// This removes by Integer value, as in onClickMove.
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
					// This also removes by value. The id is looked up in the member adapter's
					// visible ids.
					groupContactIds.remove(ids.get(checked.keyAt(n)));
				}
			}
		}
		if (contactsRemoved > 0)
			allContactsMessage = contactsRemoved + " " + getResources().getString(R.string.contacts_removed) + " " + groupName;
		if (memberRemoved > 0) {
			lastIndex += memberRemoved;
			// When both counts are non-zero, the two messages go on separate lines.
			if (!allContactsMessage.equals(""))
				allContactsMessage = allContactsMessage + "\n";
			memberMessage = memberRemoved + " " + getResources().getString(R.string.contacts_removed) +
					" " + searchText;

		}
		if (hasChanges)
			Snackbar.make(findViewById(android.R.id.content), allContactsMessage + memberMessage,
					Snackbar.LENGTH_SHORT).show();
		refreshLists(false, false, refreshRight);
	}

}
