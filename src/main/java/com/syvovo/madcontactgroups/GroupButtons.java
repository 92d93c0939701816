/*
 * Shows a floating menu of five buttons (edit, email, SMS, merge, delete) for one contact group,
 * placed near the screen coordinates passed in the launching intent. A press plays a shared button
 * animation and then either opens EditGroup or shows an AlertDialog built by showDialog, whose
 * layout and listeners depend on an action string. Email and SMS first wait for contact data
 * loaded by MainActivity's static tasks, then build adapters over contact positions from
 * makeContactIds. Static state in MainActivity (groups, groupNames, contacts, prefs, density) is
 * read and also changed here. finish is overridden so that leaving plays a dismiss animation
 * unless animateOnFinish has been cleared.
 */
package com.syvovo.madcontactgroups;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupButtons extends AppCompatActivity {
	/**
	 * groupPos indexes the list that MainActivity.groups holds under accountName, and groupId is
	 * the provider group row id, where -1 and -3 select the special cases in makeContactIds;
	 * targetGroupId is filled in when a merge target is clicked and is read again by the "merge
	 * anyway" button.
	 */
	private int groupPos, groupId, targetGroupId;
	/**
	 * accountName is the key into MainActivity.groups; onCreate falls back to the phone_only
	 * string when the intent carries none.
	 */
	private String groupName, accountName;
	/**
	 * The dialog currently shown. Listeners read this field rather than a local, so after
	 * showDialog runs again (mergeWarning) they act on the newest dialog.
	 */
	private AlertDialog dialog;
	/**
	 * Looked up in onCreate; playButtonAnimation compares their ids with the pressed id to decide
	 * which button scales and which fade.
	 */
	private View editBtn, emailBtn, smsBtn, mergeBtn, delBtn;
	/**
	 * Built by EmailTask or SmsTask before the matching dialog is shown, and used by that dialog's
	 * list, checkboxes and OK button.
	 */
	private EmailContactAdapter emailAdapter;
	private SmsContactAdapter smsAdapter;
	/**
	 * Replaced on each playButtonAnimation call with an endlessly repeating spin; the tasks set
	 * its repeat count to 0 so it stops after the current turn, and its end listener then opens
	 * the email or SMS dialog.
	 */
	private Animation spinAnimation;
	/**
	 * Positions in MainActivity.contacts, not contact ids, as produced by makeContactIds.
	 */
	private ArrayList<Integer> contactIds;
	/**
	 * While true, finish() runs animateDismiss first; every path that hides or replaces the
	 * buttons clears it so the activity closes at once.
	 */
	private boolean animateOnFinish = true;
	
	/**
	 * Plays the delete press animation, waits 250 ms off the UI thread, then asks for
	 * confirmation. The weak references let the activity be collected if it is destroyed while the
	 * task runs.
	 */
	private static class DeleteTask extends AsyncTask <Void, Void, Void> {
		private WeakReference <GroupButtons> activityRef;
		private WeakReference <View> viewRef;
		
		DeleteTask (GroupButtons context, View view) {
			activityRef = new WeakReference <GroupButtons>(context);
			viewRef = new WeakReference <View>(view);
		}
		@Override
		protected Void doInBackground(Void... params) {
			final GroupButtons outerClass = activityRef.get();
			// The pause lets the 125 ms scale and most of the 250 ms fade play before the dialog
			// appears.
			try { Thread.sleep(250); } catch (Exception e) {}
			
			return null;
		}
		@Override
		protected void onPreExecute () {
			final GroupButtons outerClass = activityRef.get();
			// Cleared before anything else so a later finish() skips the dismiss animation on
			// buttons that are already fading.
			outerClass.animateOnFinish = false;
			outerClass.playButtonAnimation(viewRef.get().getId());
		}
		@Override
		protected void onPostExecute (Void param) {
			if (activityRef != null) {
				final GroupButtons outerClass = activityRef.get();
				if (outerClass != null) {
					// showDialog returns at once if the activity is finishing, so a late result
					// after the user left does nothing.
					outerClass.showDialog("deleteGroup", outerClass.getResources().getString(R.string.delete_group_info));
					return;
				}
			}
		}
	}
	
	/**
	 * Each click starts a new task; the clicked view's id decides which button gets the pressed
	 * animation.
	 */
	public void onClickDelete (View view) {
		new DeleteTask (this, view).execute();
	}
	
	/**
	 * Opens the email dialog. If email data is neither loaded nor read from file, onPreExecute
	 * cancels MainActivity.phoneTask and doInBackground polls until MainActivity.emailsLoaded,
	 * then builds contactIds and the adapter off the UI thread. Otherwise onPreExecute cancels
	 * this task and builds them at once. Both branches end by setting the spin's repeat count to
	 * 0, whose end listener shows the dialog.
	 */
	private static class EmailTask extends AsyncTask <Void, Void, Void> {
		private WeakReference <GroupButtons> activityRef;
		private WeakReference <View> viewRef;
		
		EmailTask(GroupButtons context, View view) {
			activityRef = new WeakReference <GroupButtons>(context);
			viewRef = new WeakReference <View>(view);
		}
		@Override
		protected Void doInBackground (Void... params) {
			final GroupButtons outerClass = activityRef.get();
			// Polls every 100 ms while a loading task is still referenced; if neither contactTask
			// nor emailTask exists and emails are still not loaded, nothing is left to set the
			// flag, so the activity returns result 202 and closes.
			while (!MainActivity.emailsLoaded) {
				if (MainActivity.contactTask != null || MainActivity.emailTask != null) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
				} else {
					cancel(true);
					outerClass.setResult(202);
					outerClass.finish();
					return null;
				}
			}
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
			// groupId is stored as a string in GroupData and parsed here; makeContactIds turns it
			// into contact positions.
			outerClass.contactIds = outerClass.makeContactIds(Integer.parseInt(MainActivity.groups.get(outerClass.accountName).get(outerClass.groupPos).groupId));
			outerClass.emailAdapter = new EmailContactAdapter (outerClass, outerClass.contactIds);
			
			return null;
		}
		@Override
		protected void onPreExecute () {
			final GroupButtons outerClass = activityRef.get();
			outerClass.animateOnFinish = false;
			outerClass.playButtonAnimation(viewRef.get().getId());
			// Either flag means the data is already usable, so the else branch needs no background
			// work.
			if (!MainActivity.emailsLoaded && !MainActivity.emailsFromFile) {
				if (MainActivity.phoneTask != null) { MainActivity.phoneTask.cancel(true); }
			} else {
				// A task cancelled before it runs skips doInBackground, and AsyncTask calls
				// onCancelled instead of onPostExecute, so this branch stops the spin itself
				// below.
				cancel(true);
				// Without group data the adapter can't be built; result 202 tells the caller and
				// the activity closes.
				if (MainActivity.groups == null) {
					outerClass.setResult(202);
					outerClass.finish();
					return;
				}
				outerClass.contactIds = outerClass.makeContactIds(Integer.parseInt(MainActivity.groups.get(outerClass.accountName).get(outerClass.groupPos).groupId));
				outerClass.emailAdapter = new EmailContactAdapter (outerClass, outerClass.contactIds);
				// The spin finishes its current 400 ms turn and then fires the listener that opens
				// the email dialog.
				outerClass.spinAnimation.setRepeatCount(0);
			}
		}
		@Override
		protected void onPostExecute (Void param) {
			if (activityRef != null) {
				final GroupButtons outerClass = activityRef.get();
				// Runs only after doInBackground completed, so emailAdapter is ready when the spin
				// ends and the dialog opens.
				if (outerClass.spinAnimation != null) {
					outerClass.spinAnimation.setRepeatCount(0);
				}
			}
		}
	}
	
	public void onClickEmail (View view) {
		new EmailTask(this, view).execute();
	}
	
	/**
	 * Same flow as EmailTask, keyed on MainActivity.smsLoaded and smsFromFile and waiting on
	 * contactTask or phoneTask; it cancels MainActivity.emailTask instead of phoneTask and builds
	 * an SmsContactAdapter.
	 */
	private static class SmsTask extends AsyncTask <Void, Void, Void> {
		private WeakReference <GroupButtons> activityRef;
		private WeakReference <View> viewRef;
		
		SmsTask(GroupButtons context, View view) {
			activityRef = new WeakReference<GroupButtons>(context);
			viewRef = new WeakReference<View>(view);
		}
		@Override
		protected Void doInBackground (Void... params) {
			final GroupButtons outerClass = activityRef.get();
			// Same 100 ms polling as in EmailTask; with no loading task referenced, result 202
			// closes the activity.
			while (!MainActivity.smsLoaded) {
				if (MainActivity.contactTask != null || MainActivity.phoneTask != null) {
					try {
					Thread.sleep(100);
					} catch (Exception e) {}
				} else {
					cancel(true);
					outerClass.setResult(202);
					outerClass.finish();
					return null;
				}
			}
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
			outerClass.contactIds = outerClass.makeContactIds(Integer.parseInt(MainActivity.groups.get(outerClass.accountName).get(outerClass.groupPos).groupId));
			outerClass.smsAdapter = new SmsContactAdapter (outerClass, outerClass.contactIds);
			
			return null;
		}
		@Override
		protected void onPreExecute () {
			final GroupButtons outerClass = activityRef.get();
			outerClass.animateOnFinish = false;
			outerClass.playButtonAnimation(viewRef.get().getId());
			// Either flag means numbers are already available, so the else branch builds the
			// adapter on the UI thread.
			if (!MainActivity.smsLoaded && !MainActivity.smsFromFile) {
				if (MainActivity.emailTask != null) { MainActivity.emailTask.cancel(true); }
			} else {
				cancel(true);
				if (MainActivity.groups == null) {
					outerClass.setResult(202);
					outerClass.finish();
					return;
				}
				outerClass.contactIds = outerClass.makeContactIds(Integer.parseInt(MainActivity.groups.get(outerClass.accountName).get(outerClass.groupPos).groupId));
				outerClass.smsAdapter = new SmsContactAdapter (outerClass, outerClass.contactIds);
				// Ends the spin after its current turn, which opens the SMS dialog through the
				// listener set in playButtonAnimation.
				outerClass.spinAnimation.setRepeatCount(0);
			}
		}
		@Override
		protected void onPostExecute (Void param) {
			if (activityRef != null) {
				final GroupButtons outerClass = activityRef.get();
				// Stops the spin once the adapter has been built in the background.
				if (outerClass.spinAnimation != null) {
					outerClass.spinAnimation.setRepeatCount(0);
				}
			}
		}
	}
	
	public void onClickSms (View view) {
		new SmsTask(this, view).execute();
	}
	
	/**
	 * Plays the merge press animation, waits 250 ms, then shows the merge dialog titled with the
	 * group name.
	 */
	private static class MergeTask extends AsyncTask <Void, Void, Void> {
		private WeakReference <GroupButtons> activityRef;
		private WeakReference <View> viewRef;
		
		MergeTask (GroupButtons context, View view) {
			activityRef = new WeakReference <GroupButtons>(context);
			viewRef = new WeakReference <View>(view);
		}
		@Override
		protected Void doInBackground(Void... params) {
			final GroupButtons outerClass = activityRef.get();
			try {
				Thread.sleep(250);
			} catch (Exception e) {}
			
			return null;
		}
		@Override
		protected void onPreExecute () {
			final GroupButtons outerClass = activityRef.get();
			outerClass.animateOnFinish = false;
			outerClass.playButtonAnimation(viewRef.get().getId());
		}
		@Override
		protected void onPostExecute (Void param) {
			final GroupButtons outerClass = activityRef.get();
			// No dialog is shown if the activity was destroyed or is closing by the time the pause
			// ends.
			if (outerClass != null && !outerClass.isFinishing()) {
				outerClass.showDialog("merge", outerClass.getResources().getString(R.string.merge_group) + " " + outerClass.groupName + " : ");
			}
		}
		
	}
	
	public void onClickMerge (View view) {
		new MergeTask(this, view).execute();
	}
	
	/**
	 * Plays the edit press animation and, 200 ms later, opens EditGroup for result with request
	 * code 100. onActivityResult forwards that result to this activity's caller and closes the
	 * menu.
	 */
	@SuppressLint("NewApi")
	public void onClickEdit (View onView) {
		animateOnFinish = false;
		final View anchor = onView;
		playButtonAnimation (editBtn.getId());
		Handler handler = new Handler();
		Runnable openEditGroupRunnable = new Runnable() {
			@Override
			@SuppressLint ("RestrictedApi")
			public void run() {
				Intent intent = new Intent (GroupButtons.this, EditGroup.class);
				intent.putExtra("groupPos", groupPos);
				intent.putExtra("groupId", Integer.valueOf(groupId));
				intent.putExtra("groupName", groupName);
				intent.putExtra("groupAccountName", accountName);
				// The new activity scales up from the full bounds of the pressed view, from its
				// top-left corner (0,0) to its width and height.
				ActivityOptions scaleUp = ActivityOptions.makeScaleUpAnimation(anchor, 0, 0, anchor.getWidth(), anchor.getHeight());
				try {
				// If starting throws IllegalArgumentException, the menu stays open with its other
				// buttons faded out.
				startActivityForResult (intent, 100, scaleUp.toBundle());
				} catch (IllegalArgumentException e) {}
			}
		};
		// The 200 ms delay lets the pressed button finish its 125 ms enlargement before the next
		// screen covers it.
		handler.postDelayed(openEditGroupRunnable, 200);
	}
	
	/**
	 * Reads the group from the intent, moves the window next to the tapped item, disables actions
	 * that don't apply to the group, and plays the show animation.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		// The group position arrives under the "position" key and defaults to 0 when absent.
		groupPos = getIntent().getIntExtra("position", 0);
		groupId = getIntent().getIntExtra("groupId", 0);
		groupName = getIntent().getStringExtra("groupName");
		accountName = getIntent().getStringExtra("groupAccountName");
		if (accountName == null) { accountName = getResources().getString(R.string.phone_only); }
		int[] coordinates = getIntent().getIntArrayExtra("coordinates");
		
		setContentView (R.layout.group_btns);
		// Touching outside calls finish(), which goes through the override and plays the dismiss
		// animation.
		setFinishOnTouchOutside(true);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP;
		// The window is aligned to the top and then shifted up by actBarOffset: the status bar
		// height minus 17 dp, or 18 dp if the resource is not found. Example: density 3 and a 72
		// px status bar give 72 − 51 = 21, so the window's y is coordinates[1] − 21.
		int statBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int actBarOffset;
		if (statBarId > 0) { actBarOffset = getResources().getDimensionPixelSize(statBarId) - Math.round(MainActivity.density * 17); }
		else { actBarOffset = Math.round(MainActivity.density * 18); }
		// Without coordinates the window keeps its default x and y under the TOP gravity set
		// above.
		if (coordinates != null) {
			wmlp.x = coordinates[0];
			wmlp.y = coordinates[1] - actBarOffset;
		}
		
		editBtn = findViewById(R.id.editbtn);
		emailBtn = findViewById(R.id.emailbtn);
		smsBtn = findViewById(R.id.smsbtn);
		mergeBtn = findViewById(R.id.mergebtn);
		delBtn = findViewById(R.id.delbtn);
		
		// The -1 and -3 groups are the computed cases in makeContactIds, so merge and delete are
		// dimmed to half opacity and disabled.
		if (groupId == -1 || groupId == -3) {
			mergeBtn.setAlpha(0.5f);
			mergeBtn.setEnabled(false);
			delBtn.setAlpha(0.5f);
			delBtn.setEnabled(false);
		} else {
			// && binds tighter than ||, so merge is disabled when groups or groupNames is missing,
			// or when all three hold: there are at most 3 account entries, the account named at
			// groupNames index 1 exists, and it has fewer than 2 groups.
			if (MainActivity.groups == null || MainActivity.groupNames == null || MainActivity.groups.size() <= 3 && MainActivity.groups.get(MainActivity.groupNames.get(1)) != null && MainActivity.groups.get(MainActivity.groupNames.get(1)).size() < 2) {
				mergeBtn.setAlpha(0.5f);
				mergeBtn.setEnabled(false);
			}
		}
		
		animateShow();
		
	}
	
	/**
	 * A first call with animateOnFinish set only starts animateDismiss; its end listener clears
	 * the flag and calls finish() again, which then reaches super.finish().
	 */
	@Override
	public void finish() {
		if (animateOnFinish) {
			animateDismiss();
		} else {
			super.finish();
		}
	}
	
	/**
	 * Fades the edit button in and slides the others into place over 250 ms. Each sliding set
	 * pairs a zero-duration translate, held by fillAfter, that moves the button off its spot with
	 * a 250 ms translate of the opposite amount, so the button starts offset and ends at its
	 * layout position. Example: at density 2, email starts 210 px right and SMS 106 px right,
	 * delete 210 px left and merge 106 px left.
	 */
	private void animateShow () {
		AlphaAnimation editFade = new AlphaAnimation(0.0f, 1f);
		editFade.setDuration(250);
		editBtn.startAnimation(editFade);
		
		TranslateAnimation emailDefaultPos = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*105f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		TranslateAnimation emailFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*-105f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		emailFly.setDuration(250);
		emailFly.setInterpolator(new AccelerateInterpolator());
		AnimationSet emailSet = new AnimationSet(false);
		emailSet.setFillAfter(true);
		emailSet.addAnimation(emailDefaultPos);
		emailSet.addAnimation(emailFly);
		// The same fade instance is added to every set so all five buttons fade in together while
		// the four outer ones slide.
		emailSet.addAnimation(editFade);
		emailBtn.startAnimation(emailSet);
		
		TranslateAnimation delDefaultPos = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*-105f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		TranslateAnimation delFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*105f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		delFly.setDuration(250);
		delFly.setInterpolator(new AccelerateInterpolator());
		AnimationSet delSet = new AnimationSet(false);
		delSet.setFillAfter(true);
		delSet.addAnimation(delDefaultPos);
		delSet.addAnimation(delFly);
		delSet.addAnimation(editFade);
		delBtn.startAnimation(delSet);
		
		TranslateAnimation smsDefaultPos = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*53f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		TranslateAnimation smsFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*-53f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		smsFly.setDuration(250);
		smsFly.setInterpolator(new AccelerateInterpolator());
		AnimationSet smsSet = new AnimationSet(false);
		smsSet.setFillAfter(true);
		smsSet.addAnimation(smsDefaultPos);
		smsSet.addAnimation(smsFly);
		smsSet.addAnimation(editFade);
		smsBtn.startAnimation(smsSet);
		
		TranslateAnimation mergeDefaultPos = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*-53f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		TranslateAnimation mergeFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*53f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		mergeFly.setDuration(250);
		mergeFly.setInterpolator(new AccelerateInterpolator());
		AnimationSet mergeSet = new AnimationSet(false);
		mergeSet.setFillAfter(true);
		mergeSet.addAnimation(mergeDefaultPos);
		mergeSet.addAnimation(mergeFly);
		mergeSet.addAnimation(editFade);
		mergeBtn.startAnimation(mergeSet);
	}
	
	/**
	 * Reverses animateShow: edit fades from 0.75 to 0 while the other buttons slide back out to
	 * the offsets they came from and fade. All five last 250 ms, so the edit fade's end listener
	 * can safely hide every button and finish.
	 */
	private void animateDismiss () {
		AlphaAnimation edit = new AlphaAnimation(0.75f, 0f);
		edit.setDuration(250);
		edit.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				editBtn.setVisibility(View.INVISIBLE);
				emailBtn.setVisibility(View.INVISIBLE);
				smsBtn.setVisibility(View.INVISIBLE);
				mergeBtn.setVisibility(View.INVISIBLE);
				delBtn.setVisibility(View.INVISIBLE);
				// Cleared before calling finish() again so the override goes to super.finish()
				// instead of starting this animation a second time.
				animateOnFinish = false;
				finish();
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {}
		});
		editBtn.startAnimation(edit);
		
		TranslateAnimation emailFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*105f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		emailFly.setDuration(250);
		emailFly.setInterpolator(new DecelerateInterpolator());
		AlphaAnimation emailFade = new AlphaAnimation(1f, 0f);
		emailFade.setDuration(250);
		AnimationSet emailSet = new AnimationSet(false);
		emailSet.setFillAfter(true);
		emailSet.addAnimation(emailFly);
		emailSet.addAnimation(emailFade);
		emailBtn.startAnimation(emailSet);
		
		TranslateAnimation delFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*-105f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		delFly.setDuration(250);
		delFly.setInterpolator(new DecelerateInterpolator());
		AlphaAnimation delFade = new AlphaAnimation(1f, 0f);
		delFade.setDuration(250);
		AnimationSet delSet = new AnimationSet(false);
		delSet.setFillAfter(true);
		delSet.addAnimation(delFly);
		delSet.addAnimation(delFade);
		delBtn.startAnimation(delSet);
		
		TranslateAnimation smsFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*53f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		smsFly.setDuration(250);
		smsFly.setInterpolator(new DecelerateInterpolator());
		AlphaAnimation smsFade = new AlphaAnimation(1f, 0f);
		smsFade.setDuration(250);
		AnimationSet smsSet = new AnimationSet(false);
		smsSet.setFillAfter(true);
		smsSet.addAnimation(smsFly);
		smsSet.addAnimation(smsFade);
		smsBtn.startAnimation(smsSet);
		
		TranslateAnimation mergeFly = new TranslateAnimation (TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, MainActivity.density*-53f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 0);
		mergeFly.setDuration(250);
		mergeFly.setInterpolator(new DecelerateInterpolator());
		AlphaAnimation mergeFade = new AlphaAnimation(1f, 0f);
		mergeFade.setDuration(250);
		AnimationSet mergeSet = new AnimationSet(false);
		mergeSet.setFillAfter(true);
		mergeSet.addAnimation(mergeFly);
		mergeSet.addAnimation(mergeFade);
		mergeBtn.startAnimation(mergeSet);
	}
	
	/**
	 * The pressed button grows 10% about its centre in 125 ms while the others fade out over 250
	 * ms, and fillAfter keeps both end states. Only when email or SMS is pressed does the button
	 * also spin, repeating every 400 ms until a task sets the repeat count to 0; for edit, merge
	 * and delete the spin is created but never started, so its listener stays silent.
	 */
	private void playButtonAnimation (int selectedId) {
		AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeAnim.setDuration(250);
		fadeAnim.setFillAfter(true);
		
		ScaleAnimation scale = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(125);
		scale.setFillAfter (true);
		
		// Copied into a final local so the end listener below can compare it with the email and
		// SMS button ids.
		final int targetId = selectedId;
		spinAnimation = new RotateAnimation (0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setDuration(400);
		// INFINITE keeps the spin going for as long as the data load takes; EmailTask and SmsTask
		// end it by setting the repeat count to 0.
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setInterpolator(new DecelerateInterpolator());
		spinAnimation.setAnimationListener(new Animation.AnimationListener () {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (targetId == emailBtn.getId()) {
					showDialog ("email", getResources().getString(R.string.send_email));
				} else if (targetId == smsBtn.getId()) {
					showDialog("sms", getResources().getString(R.string.send_sms));
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		// AnimationSet(false) lets the scale and the spin each keep their own interpolator; the
		// set is started on email or SMS only.
		AnimationSet mailSet = new AnimationSet (false);
		mailSet.addAnimation(scale);
		mailSet.addAnimation(spinAnimation);
		mailSet.setFillAfter (true);
		
		if (editBtn.getId() != selectedId) {
			editBtn.startAnimation(fadeAnim);
		} else {
			editBtn.startAnimation(scale);
		}
		
		if (emailBtn.getId() != selectedId) {
			emailBtn.startAnimation(fadeAnim);
		} else {
			emailBtn.startAnimation(mailSet);
		}
		
		if (smsBtn.getId() != selectedId) {
			smsBtn.startAnimation(fadeAnim);
		} else {
			smsBtn.startAnimation(mailSet);
		}
		
		if (mergeBtn.getId() != selectedId) {
			mergeBtn.startAnimation(fadeAnim);
		} else {
			mergeBtn.startAnimation(scale);
		}
		
		if (delBtn.getId() != selectedId) {
			delBtn.startAnimation(fadeAnim);
		} else {
			delBtn.startAnimation(scale);
		}
	}
	
	/**
	 * Returns positions in MainActivity.contacts for the group's members. For -1 it returns every
	 * position; for -3 it queries data rows marked starred, and for other ids the group-membership
	 * rows for that id. Results are sorted by display name. Each distinct lookup key is matched to
	 * the first contact with that key, and keys with no match are dropped. Example: rows with keys
	 * A, B, A give [A, B]; with B at position 4 and A at 9 the result is [9, 4].
	 */
	private ArrayList<Integer> makeContactIds (int groupId) {
		ArrayList <Integer> ids = new ArrayList <Integer> ();
		String selectString;
		if (groupId == -1) {
			for (int contactPos=0, numContacts=MainActivity.contacts.size(); contactPos<numContacts; contactPos++) {
				ids.add (contactPos);
			}
			return ids;
		} else if (groupId == -3) {
			selectString = ContactsContract.CommonDataKinds.StructuredName.STARRED+"=1";
		} else {
			selectString = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"="+groupId;
		}
		Cursor groupCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.LOOKUP_KEY}, selectString, null, ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
		
		// A null cursor yields an empty list, which the email and SMS dialog treats as an empty
		// group.
		if (groupCursor == null)
			return ids;
		// Duplicates come from several data rows for the same contact; contains() keeps only the
		// first, so the sorted order is kept.
		ArrayList <String> lookupKeys = new ArrayList <String> ();
		try {
			while (groupCursor.moveToNext ()) {
				if (!lookupKeys.contains(groupCursor.getString(groupCursor.getColumnIndex (ContactsContract.Data.LOOKUP_KEY))))
					lookupKeys.add(groupCursor.getString(groupCursor.getColumnIndex (ContactsContract.Data.LOOKUP_KEY)));
			}
		} finally {
			groupCursor.close ();
		}
		// Costs lookup keys times contacts comparisons, since each key scans the list from the
		// start.
		for (String lookupKey : lookupKeys) {
			for (int contactPos=0, numContacts=MainActivity.contacts.size(); contactPos<numContacts; contactPos++) {
				if (lookupKey.equals(MainActivity.contacts.get(contactPos).lookupKey)) {
					ids.add(contactPos);
					break;
				}
			}
		}
		return ids;
	}
	
	/**
	 * Builds and shows the dialog for actionType "deleteGroup", "email", "sms", "merge" or
	 * "mergeWarning". After inflating the layout for that action, each section below looks up its
	 * views and is skipped when they are absent, so one method wires all the layouts. Cancel,
	 * outside touch and the back key all dismiss the dialog and finish the activity.
	 */
	private void showDialog (final String actionType, String dialogTitle) {
		if (isFinishing())
			return;
		// The buttons are hidden below, so finishing from any dialog path must skip the dismiss
		// animation.
		animateOnFinish = false;
		
		View mainView = findViewById (R.id.llMain);
		if (mainView != null) { mainView.setVisibility(View.INVISIBLE); }
		
		View alertView = null;
		final String action = actionType;
		if (action.equals("deleteGroup")) {
			alertView = LayoutInflater.from(this).inflate(R.layout.alertdiag_okcancel, null);
		} else if (action.equals("email") || action.equals("sms")) {
			alertView = LayoutInflater.from(this).inflate(R.layout.alertdiag_listview_reach, null);
		} else if (action.equals("merge")) {
			alertView = LayoutInflater.from(this).inflate(R.layout.alertdiag_explv_message, null);
		} else if (action.equals("mergeWarning")) {
			alertView = LayoutInflater.from(this).inflate(R.layout.alertdiag_accountwarning, null);
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
		builder.setView(alertView);
		dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		// The dialog field is read inside the listener, so it dismisses whichever dialog is
		// current at that moment.
		dialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				dialog.dismiss();
				finish();
			}
		});
		
		final TextView dialogMessage = (TextView) alertView.findViewById(R.id.tvMessage);
		if (dialogMessage != null) {
			dialogMessage.setText(dialogTitle);
		}
		ListView reachContactsList = (ListView) alertView.findViewById (R.id.lv_alertdiag);
		if (reachContactsList != null && (action.equals("email") || action.equals("sms"))) {
			// A hint toast is shown once; the flag is written with commit, so it is already stored
			// before the next dialog opens.
			if (MainActivity.prefs.getBoolean("firstTimeEmailSms", true)) {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.how_to_edit_contact), Toast.LENGTH_LONG).show();
				MainActivity.prefs.edit().putBoolean("firstTimeEmailSms", false).commit();
			}
			
			// A group whose contact list is empty closes with a "group empty" toast.
			if (contactIds.isEmpty()) {
				dialog.dismiss();
				Toast.makeText(this, getString(R.string.group_empty), Toast.LENGTH_SHORT).show();
				finish();
			}
			final CheckedTextView cbHideEmptyReach = (CheckedTextView) dialog.findViewById(R.id.cbHide);
			ImageView cclipbtn = (ImageView) dialog.findViewById (R.id.cclipbtn);
			// CheckedTextView does not toggle itself on click, so the listener flips the check,
			// stores it in hideEmptyReach, and then filters the adapter or rebuilds its full list
			// from makeContactIds.
			cbHideEmptyReach.setChecked(MainActivity.prefs.getBoolean("hideEmptyReach", false));
			cbHideEmptyReach.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean hideEmpty = !cbHideEmptyReach.isChecked();
					cbHideEmptyReach.setChecked(hideEmpty);
					MainActivity.prefs.edit().putBoolean("hideEmptyReach", hideEmpty).commit();
					if (hideEmpty) {
						if (action.equals("email")) {
							emailAdapter.removeContactsWithoutEmail();
						} else if (action.equals("sms")) {
							smsAdapter.removeContactsWithoutNumber(true);
						}
					} else {
						if (action.equals("email")) {
							emailAdapter.setContacts(makeContactIds(Integer.valueOf(MainActivity.groups.get(accountName).get(groupPos).groupId)));
						} else if (action.equals("sms")) {
							smsAdapter.setContacts(makeContactIds(Integer.valueOf(MainActivity.groups.get(accountName).get(groupPos).groupId)));
						}
					}
				}
			});
			if (action.equals("email")) {
				cbHideEmptyReach.setText(getResources().getString(R.string.hide_no_email));
				final CheckedTextView cbBCCText = (CheckedTextView) dialog.findViewById (R.id.cbBCC);
				cbBCCText.setVisibility(View.VISIBLE);
				// The stored sendBCC value is read again by the OK handler to put recipients in
				// BCC or in To.
				cbBCCText.setChecked(MainActivity.prefs.getBoolean("sendBCC", false));
				cbBCCText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean sendBCC = !cbBCCText.isChecked();
						MainActivity.prefs.edit().putBoolean("sendBCC", sendBCC).commit();
						cbBCCText.setChecked(sendBCC);
					}
				});
				cclipbtn.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A null result means no listed contact has an address; the dialog and
						// activity then close with a toast.
						String addresses = emailAdapter.joinEmailAddresses();
						if (addresses == null) {
							Toast.makeText(GroupButtons.this, getResources().getString(R.string.noone_hasemail), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							finish();
						} else {
							ClipboardManager clipboard = (ClipboardManager) getSystemService (Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText ("email list", addresses);
							clipboard.setPrimaryClip(clip);
							// The Snackbar is anchored to a view inside the dialog so it shows
							// over the dialog rather than the hidden menu.
							Snackbar.make(GroupButtons.this.dialog.findViewById(R.id.layoutId), getResources().getString(R.string.cclip_email_done), Snackbar.LENGTH_LONG).show();
						}
					}
				});
				reachContactsList.setAdapter(emailAdapter);
			} else if (action.equals("sms")) {
				cbHideEmptyReach.setText(getResources().getString(R.string.hide_no_number));
				reachContactsList.setAdapter(smsAdapter);
				final CheckedTextView cbDontSendNoCellText = (CheckedTextView) dialog.findViewById (R.id.cbDontSendNoCell);
				cbDontSendNoCellText.setVisibility(View.VISIBLE);
				// The flag's state decides the argument passed to selectPreferredNumbers: false
				// while checked, true while unchecked.
				cbDontSendNoCellText.setChecked(MainActivity.prefs.getBoolean("dontSendNoCell", false));
				cbDontSendNoCellText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean dontSend = !cbDontSendNoCellText.isChecked();
						cbDontSendNoCellText.setChecked(dontSend);
						MainActivity.prefs.edit().putBoolean("dontSendNoCell", dontSend).commit();
						if (dontSend) {
							smsAdapter.selectPreferredNumbers(false);
						} else {
							smsAdapter.selectPreferredNumbers(true);
						}
					}
				});
				cclipbtn.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// As with email, null means no listed contact has a number, and the dialog
						// and activity close.
						String numbers = smsAdapter.joinNumbers();
						if (numbers == null) {
							Toast.makeText(GroupButtons.this, getResources().getString(R.string.noone_hasnumber), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							finish();
						} else {
							ClipboardManager clipboard = (ClipboardManager) getSystemService (Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText ("sms list", numbers);
							clipboard.setPrimaryClip(clip);
							Snackbar.make(GroupButtons.this.dialog.findViewById(R.id.layoutId), getResources().getString(R.string.cclip_sms_done), Snackbar.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
		
		// Only the merge layout holds this list. It shows every group except the default entry and
		// the current group, grouped by account.
		ExpandableListView listEditGroups = (ExpandableListView) alertView.findViewById(R.id.explv_alertdiag);
		if (listEditGroups != null) {
			try {
				// A LinkedHashMap keeps the accounts in the order of MainActivity.groups, and each
				// list is a shallow clone, so the removals below don't change the shared lists.
				final LinkedHashMap <String, ArrayList <MainActivity.GroupData>> expandableMap = new LinkedHashMap <String, ArrayList <MainActivity.GroupData>> ();
				for (Map.Entry <String, ArrayList <MainActivity.GroupData>> entry : MainActivity.groups.entrySet()) {
					expandableMap.put(entry.getKey(), (ArrayList <MainActivity.GroupData>) entry.getValue().clone());
				}
				// The "def" entry and this group's own position are dropped, so a group cannot be
				// merged into itself.
				expandableMap.remove("def");
				expandableMap.get(accountName).remove(groupPos);
				GroupListAdapter adapter = new GroupListAdapter (this.getBaseContext(), expandableMap, true);
				listEditGroups.setAdapter(adapter);
				// group names are offset by one against the list's groups
				for (int groupPos = 0; groupPos < listEditGroups.getExpandableListAdapter().getGroupCount(); groupPos++) {
					// Only the section whose name equals accountName is expanded, so the current
					// account's groups are open at start.
					if (MainActivity.groupNames.get(groupPos+1).equals(accountName)) {
						listEditGroups.expandGroup(groupPos);
					}
				}
				listEditGroups.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
						// Groups whose accountType is null or empty merge without a check. For
						// others, if any member of the target group belongs to a different account
						// and this group is not phone-only, the dialog is swapped for the
						// mergeWarning one and nothing is merged yet; targetGroupId stays set for
						// its "merge anyway" button.
						final MainActivity.GroupData groupData = expandableMap.get(MainActivity.groupNames.get(groupPos+1)).get(childPos);
						targetGroupId = Integer.valueOf(groupData.groupId);
						if (!expandableMap.isEmpty() && groupData.accountType != null && !groupData.accountType.equals("")) {
							ArrayList <Integer> groupMembers = EditGroup.getGroupMemberIndices (GroupButtons.this, Integer.valueOf(groupData.groupId));
							int groupSize = groupMembers.size();
							String phoneOnlyContacts = getResources().getString(R.string.phone_only);
							for (int i=0; i<groupSize; i++) {
								if ((!MainActivity.contacts.get(groupMembers.get(i)).accountName.equals(accountName)) && (!accountName.equals(phoneOnlyContacts))) {
									dialog.dismiss();
									showDialog ("mergeWarning", getResources().getString(R.string.account_warning));
									return true;
								}
							}
						}
						// Merges this group into the clicked target, counts a use and closes the
						// dialog; the activity itself is not finished here.
						EditGroup.mergeGroups(GroupButtons.this, groupId, targetGroupId);
						recordGroupUse();
						dialog.dismiss();
						return true;
					}
				});
			} catch (Exception e) {
				// Any failure while building the list is logged and reported with a toast; the
				// merge dialog stays open.
				Crashlytics.logException(e);
				Toast.makeText(getBaseContext(), getResources().getString(R.string.merge_unable), Toast.LENGTH_LONG).show();
			}
		}
		
		// The OK button serves delete, email and SMS. The delete path returns after dismissing on
		// success, so only its failure reaches the shared dismiss and finish at the end.
		final View btnOK = alertView.findViewById (R.id.btnOk);
		if (btnOK != null) {
			btnOK.setOnClickListener( new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					if (action.equals("deleteGroup")) {
						try {
							EditGroup.startGroupTask(GroupButtons.this, groupId, false, false);
							dialog.dismiss();
							return;
						} catch (Exception e) {
							Crashlytics.logException(e);
							Toast.makeText(GroupButtons.this, "Unable to delete the group...", Toast.LENGTH_LONG).show();
						}
					} else if (action.equals("email")) {
						// Null means no contact in the list has an address, so the activity closes
						// without starting a mail app.
						final String[] bccEmails = emailAdapter.getEmailAddresses();
						if (bccEmails == null) {
							Toast.makeText(GroupButtons.this, getResources().getString(R.string.noone_hasemail), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							finish();
							return;
						}
						// The rfc822 type limits the chooser to apps that handle email; sendBCC
						// decides whether the addresses go in BCC or in To.
						final Intent email = new Intent ("android.intent.action.SEND");
						email.setType("message/rfc822");
						if (MainActivity.prefs.getBoolean("sendBCC", false)) {
							email.putExtra (Intent.EXTRA_BCC, bccEmails);
						} else {
							email.putExtra (Intent.EXTRA_EMAIL, bccEmails);
						}
						// sentWith defaults to true and appends a footer with the store link.
						// fromHtml returns a Spanned, and string concatenation keeps only its
						// text, so the mail body gets the plain link text. The two-argument form
						// is used from Android N, where the one-argument form is deprecated.
						if (MainActivity.prefs.getBoolean("sentWith", true)) {
							final String playstoreURL = "https://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups";
							final String stywString = "<a href=\""+playstoreURL+"\">"+playstoreURL+"</a></body></html>";
							if (MainActivity.sdkVersion >= Build.VERSION_CODES.N) {
								email.putExtra(Intent.EXTRA_TEXT, "\n\n"+getResources().getString(R.string.sent_with)+"\n"+Html.fromHtml(stywString, Html.FROM_HTML_MODE_LEGACY));
							} else {
								email.putExtra(Intent.EXTRA_TEXT, "\n\n"+getResources().getString(R.string.sent_with)+"\n"+Html.fromHtml(stywString));
							}
						}
						// The use is counted and contacts are marked only if a mail app was found
						// to start.
						try {
							ActivityOptions scaleUp = ActivityOptions.makeScaleUpAnimation(btnOK, 0, 0, btnOK.getWidth(), btnOK.getHeight());
							startActivity (email, scaleUp.toBundle());
							recordGroupUse();
							EditGroup.markContactsUsed (GroupButtons.this, emailAdapter.getContactsWithEmail());
						} catch (ActivityNotFoundException ef) {
							Crashlytics.logException (ef);
							Toast.makeText(GroupButtons.this, "No email client found!", Toast.LENGTH_LONG).show();
						}
					} else if (action.equals("sms")) {
						// Unlike email, the use is recorded and contacts are marked before the
						// launch, so they count even when no SMS app opens.
						String phoneNumbers = smsAdapter.joinNumbers();
						if (phoneNumbers == null) {
							Toast.makeText(GroupButtons.this, getResources().getString(R.string.noone_hasnumber), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							finish();
							return;
						}
						// First tries an sms: view intent with the numbers in the "address" extra;
						// if that throws, it retries with ACTION_SENDTO and the numbers in the
						// URI, and only a second failure shows the error toast.
						final Intent smsIntent = new Intent (Intent.ACTION_VIEW);
						smsIntent.setDataAndType(Uri.parse ("sms:"), "vnd.android-dir/mms-sms");
						smsIntent.putExtra("address", phoneNumbers);
						recordGroupUse();
						EditGroup.markContactsUsed (GroupButtons.this, smsAdapter.getContactsWithNumber());
						try {
							ActivityOptions scaleUp = ActivityOptions.makeScaleUpAnimation(btnOK, 0, 0, btnOK.getWidth(), btnOK.getHeight());
							startActivity (smsIntent, scaleUp.toBundle());
						} catch (Exception ef) {
							try {
								final Intent smsSendToIntent = new Intent (Intent.ACTION_SENDTO, Uri.parse("sms:"+phoneNumbers));
								startActivity (smsSendToIntent);
							} catch (Exception ef2) {
								Toast.makeText(getBaseContext(), "Cannot send SMS...", Toast.LENGTH_LONG).show();
								Crashlytics.logException (ef);
							}
						}
					}
					// Reached after email, SMS and a failed delete; returns above skip it.
					dialog.dismiss();
					finish();
				}
			});
		}
		View btnCancel = alertView.findViewById (R.id.btnCancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Cancelling a merge also sets result 200 for the caller before closing.
					if (action.equals("merge")) {
						setResult(200);
					}
					dialog.dismiss();
					finish();
				}
			});
		}
		// When the layout has a save button it becomes "merge anyway", with the don't-show-again
		// box hidden; it merges into the targetGroupId left by the earlier child click and only
		// dismisses the dialog.
		Button btnSave = (Button) alertView.findViewById (R.id.btnSave);
		if (btnSave != null) {
			btnSave.setText(getResources().getString(R.string.merge_anyway));
			View dontShowAgain = alertView.findViewById(R.id.cbDontShowAgain);
			dontShowAgain.setVisibility(View.GONE);
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					EditGroup.mergeGroups(GroupButtons.this, groupId, targetGroupId);
				}
			});
		}
		// Returning true consumes every key, so only the back key has any effect: it closes the
		// dialog and the activity.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					GroupButtons.this.dialog.dismiss();
					finish();
				}
				return true;
			}
		});
	}
	
	/**
	 * Changes the GroupData object shared through MainActivity.groups and stores both values in
	 * prefs under keys made of groupId, title and a suffix, e.g. groupId "12" and title "Family"
	 * give "12Familytimes" and "12Familylasttime"; apply writes them in the background.
	 */
	private void recordGroupUse () { /*counts a use of the group and stores when it was last used*/
		MainActivity.GroupData groupData = MainActivity.groups.get(accountName).get(groupPos);
		groupData.timesCount++;
		groupData.lastTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = MainActivity.prefs.edit();
		editor.putInt (groupData.groupId + groupData.title + "times", groupData.timesCount);
		editor.putLong (groupData.groupId + groupData.title + "lasttime", groupData.lastTime);
		editor.apply();
	}
	
	/**
	 * Request 100 comes back from EditGroup; request 101 concerns the contact at
	 * EditGroup.pendingContactIndex. Other request codes are ignored.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The EditGroup result and any data are passed on unchanged to this activity's caller,
		// then the menu closes.
		case 100:
			if (data == null)
				setResult(resultCode);
			else
				setResult(resultCode, data);
			finish();
			break;
		// The contact counts as deleted if resultCode is 3 or if a query by its lookup key finds
		// no row.
		case 101:
			boolean recentlyDeleted = false;
			if (resultCode == 3) {
				recentlyDeleted = true;
			} else {
				Uri existingUri = Uri.withAppendedPath (ContactsContract.Contacts.CONTENT_LOOKUP_URI, MainActivity.contacts.get(EditGroup.pendingContactIndex).lookupKey);
				Cursor cursor = getContentResolver().query (existingUri, new String[] {ContactsContract.Contacts._ID}, null, null, null);
				if ((cursor != null) && (cursor.moveToFirst())) {
					cursor.close();
				} else {
					if (cursor != null) cursor.close();
					recentlyDeleted = true;
				}
			}
			// A deleted contact is removed from the shared list and an open email or SMS dialog is
			// closed; otherwise the contact's details are reloaded and the adapter in use is
			// refreshed, with email checked first.
			if (recentlyDeleted) {
				MainActivity.contacts.remove(EditGroup.pendingContactIndex);
				if ((emailAdapter != null) || (smsAdapter != null)) {
					dialog.dismiss();
				}
			} else {
				MainActivity.loadContactDetails(this, EditGroup.pendingContactIndex);
				if (emailAdapter != null) {
					emailAdapter.applyPendingSelection();
					emailAdapter.notifyDataSetChanged();
				} else if (smsAdapter != null) {
					smsAdapter.applyPendingSelection();
					smsAdapter.notifyDataSetChanged();
				}
			}
			// Reset to -1 so a later result can't act on a stale contact position.
			EditGroup.pendingContactIndex = -1;
			break;
		}
	}
	
	/**
	 * A transition of 0,0 turns off the window animation when the menu pauses.
	 */
	@Override
	public void onPause () {
		super.onPause();
		overridePendingTransition (0,0);
	}
}
