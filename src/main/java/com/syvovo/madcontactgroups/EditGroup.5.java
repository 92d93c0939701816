package com.syvovo.madcontactgroups;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.k;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EditGroup extends AdActivity {
	static boolean isGridView;
	private static int[] defaultPhotoIds = { R.drawable.contactgroup1,
			R.drawable.contactgroup2, R.drawable.contactgroup3 };
	private static boolean openedFromMadContacts = false;
	private TextView contactsCountText;
	private AbsListView contactsList;
	private boolean hasChanges;
	private AbsListView memberList;
	private ContactListAdapter contactsAdapter;
	private ContactListAdapter contactAdapter;
	private boolean hasError;
	private SearchView groupSearchView;
	private boolean imageSaveFailed;
	private SearchView contactSearchView;
	private Spinner filterSpinner;
	private ImageView addButton;
	private ImageView callButton;
	private ImageView deleteButton;
	private ImageView favoriteButton;
	private ImageView smsButton;
	private ImageView dialButton;
	private ImageView leftButton;
	private ImageView deleteButton2;
	private ImageView addButton2;
	private ImageView filterIndicator;
	private Menu menu;
	private int lastIndex;
	private int groupPos;
	private int groupId;
	private String groupName;
	private String initialGroupName;
	private String accountName;
	private String initialAccountName;
	private Bitmap photoBitmap;
	private Bitmap originalPhoto;
	private ArrayList<Integer> groupContactIds;
	private ArrayList<Integer> removedIds;
	private String initialFilterText;
	private EditText groupNameEdit;
	private boolean onlyNumbers;
	private RoundedImageView groupImage;
	private boolean onlySameAccount;
	private TextView contactsSelectedText;
	private boolean allContactsHidden;
	private boolean autoLoad = true;
	private int committedCount = 0;
	private int removedCount = 0;
	private int rightGroupCount = 0;
	private String rightGroupName = "";
	private String accountType = "";
	private String initialAccountType = "";
	private boolean contactClickOpen = false;
	private boolean changed = false;
	private boolean contactsChanged = false;

	static class AccountInfo {
		String name;
		String type;
	}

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

			// Data holds several rows per contact, so rows are reduced to one per lookup key.
			// position counts distinct contacts, not rows.
			while (cursor.moveToNext()) {
				String contactLookupKey = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
				if (!lookupKeySet.contains(contactLookupKey)) {
					lookupKeySet.add(contactLookupKey);

					// A photo is only updated when this contact sits at the same index in
					// MainActivity.contacts. Both lists are sorted by display name, and the order
					// must match for position to line up.
					if (cursor
							.getString(
									cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY))
							.equals(MainActivity.contacts.get(position).lookupKey)) {
						if (b != null)
							b = null;
						try {
							String photoURI = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
							if (photoURI != null) {
								Uri uri = Uri.parse(photoURI);
								// The photo is scaled to a square of photoSizes[photoSizeIndex].
								// If decoding fails, the exception is swallowed and b stays null,
								// so the cached photo is kept.
								b = Bitmap
										.createScaledBitmap(
												BitmapFactory.decodeStream(getContentResolver()
														.openAssetFileDescriptor(
																uri, "r")
														.createInputStream()),
												MainActivity.photoSizes[MainActivity.photoSizeIndex],
												MainActivity.photoSizes[MainActivity.photoSizeIndex], true);
							}
						} catch (Exception e) {
						}
						// A new bitmap replaces the cached one only if the contact already had a
						// photo. The old bitmap is recycled, so nothing may still draw it
						// afterwards.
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
			// Any other failure while walking the rows ends the scan and marks the contact list as
			// changed. An OutOfMemoryError just stops the scan, leaving the remaining photos as
			// they were.
			contactsChanged = true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * The photo is only written when it differs from the copy taken at load. Bitmap.sameAs(null)
	 * is false, so a group that had no photo always gets its new one written. The flag is reset on
	 * every attempt.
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
				// PNG is lossless, so the quality value of 100 has no effect.
				photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
				// Result 200 tells the calling activity that a group photo was written.
				setResult(200);
			} catch (Exception e) {
				imageSaveFailed = true;
				e.printStackTrace();
				Crashlytics.logException(e);
			}
	}

	/**
	 * Without both contact permissions this only requests permission and returns, so the group is
	 * not created on this call. The name is read from the edit field, not from the groupName
	 * field.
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
				// The phone-only label stands for the device account, which is stored with an
				// empty account name.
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
				// Phone-only groups have no account name to match, so the lookup relies on title,
				// the deleted flag and the account type.
				if (accName.equals("")) {
					selection = ContactsContract.Groups.TITLE + "= ? AND "
							+ ContactsContract.Groups.DELETED
							+ "= ? AND "
							+ ContactsContract.Groups.ACCOUNT_TYPE
							+ " IS NULL"
							+ " OR "
							+ ContactsContract.Groups.ACCOUNT_TYPE
							+ "!= ?";
					selectionArgs = new String[]{groupName, "0", "com.google"};
				}
				// The newly inserted group has the highest id, so it is the last row
				Cursor cursor = cr.query(groupUri, projection, selection,
						selectionArgs,
						ContactsContract.Groups._ID
								+ " COLLATE LOCALIZED ASC");
				// If no row matches, moveToLast fails and reading the id throws. That is caught
				// below and sets hasError before any memberships are written.
				cursor.moveToLast();
				String lastgrpID = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Groups._ID));

				groupId = Integer.valueOf(lastgrpID);
				cursor.close();
				// This must run after groupId holds the new id, because the photo file is named
				// after it.
				saveGroupPhoto();

				int counter = 0;
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				Long[] rawContactIds = getRawContactIds(this, groupContactIds);

				// Entries of -1 are skipped. With 1000 usable ids the batches are 450, 450 and
				// then 100 in the final applyBatch, which may also be empty.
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
				// The key is the int id followed by the title, e.g. id 12 and "Work" give
				// "12Worktimes". initViews builds the same key from g.groupId + g.title, so both
				// places must stay in step.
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
	 * removedIds runs parallel to the spinner list and holds each group's id. The final "not in a
	 * group" entry has no id, so its index equals removedIds.size().
	 */
	private void populateGroupSpinner() {
		if (filterSpinner != null) {
			// On any rebuild after the first, the pending-change flag is cleared.
			if (changed && removedIds != null)
				changed = false;
			removedIds = new ArrayList<Integer>();
			final ArrayList<String> list = new ArrayList<String>();
			int i = 0;
			for (Map.Entry<String, ArrayList<MainActivity.GroupData>> entry : MainActivity.groups.entrySet()) {

				for (MainActivity.GroupData group : entry.getValue()) {
					// i counts groups across all accounts in map order. The first two are always
					// listed, whatever the same-account filter says.
					if (i < 2 || accountName.equals("") || !onlySameAccount)
					{
						if (!groupName.equals(group.title)) {
							removedIds.add(group.groupId);
							list.add(group.title);
						}
					} else if (group.accountName.equals(accountName))
						if (!groupName.equals(group.title)) {
							removedIds.add(group.groupId);
							list.add(group.title);
						}
					i++;
				}
			}
			list.add(getResources().getString(R.string.not_in_a_group));
			rightGroupCount = removedIds.size();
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
					// The first selection, made by the setSelection below, is ignored if it lands
					// on position 0.
					if (autoLoad) {
						autoLoad = false;
						if (position == 0) {
							return;
						}
					}

					lastIndex = position;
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
						committedCount = position;
						applySortAndFilter();
					}
					// This is set after the dialog text is built, so the prompt names the group
					// whose changes are pending, not the new one.
					rightGroupName = list.get(position);
					removedCount = 0;
					// The last-used id is stored only for real groups, never for the "not in a
					// group" entry.
					if (position < removedIds.size()) {
						MainActivity.prefs.edit()
								.putInt("rightGroupLastUsed",
										removedIds.get(position)).apply();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			// indexOf gives -1 when the saved group is gone or was filtered out, and selection
			// then falls back to the first entry.
			int lastIndex = removedIds.indexOf(MainActivity.prefs.getInt("rightGroupLastUsed", 0));
			if (lastIndex == -1)
				lastIndex = 0;
			filterSpinner.setSelection(lastIndex);
		}
	}

	/**
	 * Expects groupId to be set already. With -1 the right-pane views are not looked up. With -1
	 * or -3 the name cannot be edited. With -2 the default account and the default photo are used
	 * instead of a stored group.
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
			contactsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			leftButton = (ImageView) findViewById(R.id.leftbtn);
			deleteButton2 = (ImageView) findViewById(R.id.dleftbtn);
			addButton2 = (ImageView) findViewById(R.id.minusbtn);
			filterIndicator = (ImageView) findViewById(R.id.saveRightGroupBtn);
		}
		memberList = (AbsListView) findViewById(R.id.lv_members);
		if (isGridView)
			memberList = replaceWithGridView(memberList);
		memberList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		groupSearchView = (SearchView) findViewById(R.id.svSearch_Left);
		groupSearchView.setIconifiedByDefault(false);
		groupSearchView.setOnQueryTextListener(new SearchView.m() {
			@Override
			public boolean b(String query) {
				return false;
			}

			@Override
			public boolean a(String query) {
				if (contactsAdapter != null)
					contactsAdapter.getFilter().filter(query);
				return false;
			}
		});
		if (groupId != -1) {
			contactSearchView = (SearchView) findViewById(R.id.svSearch_Right);
			contactSearchView.setIconifiedByDefault(false);
			contactSearchView
					.setOnQueryTextListener(new SearchView.m() {
						@Override
						public boolean b(String query) {
							return false;
						}

						@Override
						public boolean a(String query) {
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
		callButton = (ImageView) findViewById(R.id.openbtn);
		disableView(callButton);
		addButton = (ImageView) findViewById(R.id.editbtn);
		disableView(addButton);
		deleteButton = (ImageView) findViewById(R.id.delbtn);
		disableView(deleteButton);
		favoriteButton = (ImageView) findViewById(R.id.emailbtn);
		disableView(favoriteButton);
		smsButton = (ImageView) findViewById(R.id.smsbtn);
		disableView(smsButton);
		dialButton = (ImageView) findViewById(R.id.callbtn);
		disableView(dialButton);

		groupName = getIntent().getStringExtra("groupName");
		if (groupName == null)
			groupName = "";
		accountName = getIntent().getStringExtra("groupAccountName");
		groupPos = getIntent().getIntExtra("groupPos", 0);
		groupNameEdit = (EditText) findViewById(R.id.groupname);
		groupNameEdit.setTextColor(Color.WHITE);
		if (groupName == null || groupName.equals("")) {
			groupNameEdit.requestFocus();
		} else {
			groupNameEdit.setText(groupName);
			getWindow().getDecorView().clearFocus();
		}
		if (groupId == -1 || groupId == -3) {
			groupNameEdit.setEnabled(false);
			accountType = "";
		} else {
			initialGroupName = groupNameEdit.getText().toString();
			if (groupId == -2) {
				// "empty" means no default was ever stored, and "" means phone-only was chosen. A
				// stored account that is no longer among the Google accounts is replaced by the
				// first one, or by phone-only if there are none, and the result is saved.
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
				// Groups are keyed by account name, and groupPos indexes that account's list.
				// Opening a group bumps its usage counters under the id+title keys.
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
			// The menu may not exist yet. In that case this visibility is not set here.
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
		// Indexed by photoStyle 0 to 2. At density 2 the radii are 0, 16 and 96 px.
		radArr[1] = 8 * MainActivity.density;
		radArr[2] = 48 * MainActivity.density;
		groupImage.setCornerRadius(radArr[MainActivity.photoStyle]);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap mBitmap;
		int itemWidth = Math.round(48 * MainActivity.density);

		if (groupId != -2 && MainActivity.groups.get(accountName).get(groupPos).photo != null) {
			photoBitmap = MainActivity.groups.get(accountName).get(groupPos).photo;
			groupImage.setImageBitmap(photoBitmap);
			// A separate copy is kept so saveGroupPhoto can compare the pixels against what was
			// loaded.
			originalPhoto = photoBitmap.copy(photoBitmap.getConfig(), true);
		} else {
			mBitmap = BitmapFactory.decodeResource(getResources(),
					defaultPhotoIds[MainActivity.prefs.getInt("emptyGroupPhoto" + groupPos, 0)]);
			mBitmap = Bitmap.createScaledBitmap(mBitmap, itemWidth, itemWidth, true);
			groupImage.setImageBitmap(mBitmap);
		}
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
				// Returning false lets the click handlers still receive the touch. The overlay
				// only gives press feedback.
				return false;
			}
		});
		onlyNumbers = MainActivity.prefs.getBoolean("onlyNumbers", false);
		onlySameAccount = false;
		// The same-account filter only applies to groups bound to an account with a type.
		if (!(groupId == -1 || groupId == -3 || accountType.equals("")))
			onlySameAccount = MainActivity.prefs.getBoolean("onlySameAccount",true);

		hasChanges = MainActivity.prefs.getBoolean("hintGroupChange", true);
		contactClickOpen = MainActivity.prefs.getBoolean("contactClickOpen", false);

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
				// A tap anywhere while a search text field (type k, or the support-library
				// SearchView field) has focus clears the focus and hides the keyboard. The tap is
				// still dispatched normally.
				if (v instanceof k || s.equals("android.support.v7.widget.SearchView$SearchAutoComplete")) {
					getWindow().getDecorView().clearFocus();
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}
}
