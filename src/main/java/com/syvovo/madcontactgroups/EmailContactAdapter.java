/*
 * Provides the list rows for picking one email address per contact: each row is an index into
 * MainActivity.contacts and shows that contact's photo, name and a spinner of its email labels.
 * selectedIndices runs parallel to the rows and holds each row's chosen spinner position, which
 * the join and get methods use as an index into the contact's emails list. Entries equal to the
 * no_email or dont_send strings are skipped when addresses are collected. When sorting by first or
 * last name, buildSections fills the letter index that the SectionIndexer methods read. A long
 * press on a photo opens the system contact editor and records the row, so applyPendingSelection
 * can restore its choice once the editor returns.
 */
package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class EmailContactAdapter extends ArrayAdapter<Integer> implements SectionIndexer {
	
	// Holds index/position for getSectionForPosition and getPositionForSection
	private Integer[] sectionPositions;
	// Holds label for each section
	private String[] sections;
	// Number of sections
	private int sectionCount;
	
	private final Context context;
	private ArrayList<Integer> contacts;
	/**
	 * Chosen spinner position per row, 0 after any reset.
	 */
	private int[] selectedIndices;
	/**
	 * Row and spinner position saved by a long press, or -1 when no edit is pending.
	 */
	private int editPosition = -1;
	private int editIndex = -1;
	/**
	 * Indexed by MainActivity.photoStyle (0, 1 or 2), in pixels after density scaling.
	 */
	private float cornerRadius[] = { 	(0f*MainActivity.density), 	// None (0dp as in Rectangle)
										(9f*MainActivity.density), 	// Half a CornerSize 	
										(55f*MainActivity.density)};	// Large 55dp
	private int photoResIds[] = { R.drawable.contact1, R.drawable.contact2, R.drawable.contact3, R.drawable.contact4, R.drawable.contact5, R.drawable.contact6 };
	
	public EmailContactAdapter(Context context,
			ArrayList<Integer> contacts) {
		super(context, R.layout.listitememail, contacts);
		this.context = context;
		// The caller's list itself is kept, so setContacts and removeContactsWithoutEmail also
		// change the caller's list.
		this.contacts = contacts;
		selectedIndices = new int[contacts.size()];
		// All selections are still 0 here, so a row is removed when its first email is the
		// no_email string; that path builds sections itself.
		if (MainActivity.prefs.getBoolean("hideEmptyReach", false)){
			removeContactsWithoutEmail();
		}
		else {
			buildSections();
		}
		
	}
	
	public void applyPendingSelection(){
		if (editPosition != -1){
			// The contact may have fewer emails after editing; for example, with editIndex 2 and
			// two emails left, the row falls back to 0.
			if (MainActivity.contacts.get(contacts.get(editPosition)).emails.size() > editIndex){
				selectedIndices[editPosition] = editIndex;
			}
			else {
				selectedIndices[editPosition] = 0;
			}
			// Clearing the markers makes a second call do nothing until the next long press.
			editPosition = -1;
			editIndex = -1;
		}
	}
	
	public void setContacts(ArrayList<Integer> contacts){
		this.contacts.clear();
		this.contacts.addAll(contacts);
		// Every row starts again on its first email.
		selectedIndices = new int[contacts.size()];
		notifyDataSetChanged();
		// Rebuild sections for the new rows
		buildSections();
	}
	
	// Return selected emails joined with ; (semicolon)
	public String joinEmailAddresses(){
		// For example, rows selecting a@x and b@y give "a@x;b@y"; if every row is no_email or
		// dont_send the result is null.
		String s = "";
		for (int i = 0; i < contacts.size(); i++) {
			if (!MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.no_email))
					&& !MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.dont_send))){
				s +=  MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]);		
				s+=";";
			}
		}
		if (s.equals("")){
			return null;
		}
		// Get rid of trailing ;
		if (s.substring(s.length()-1).equals(";")) { return s.substring(0, s.length()-1); }
		return s;
	}
	
	/**
	 * Returns MainActivity.contacts indices of rows with a sendable selected address, or null when
	 * there are none.
	 */
	public ArrayList<Integer> getContactsWithEmail(){
		ArrayList<Integer> selected = new ArrayList<Integer>();
		for (int i=0;i<contacts.size();i++){
			if (!MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.no_email))
					&& !MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.dont_send))){
				selected.add(contacts.get(i));
			}
		}
		if (selected.isEmpty()){ return null;}
		else {return selected;}
	}
	
	/**
	 * Same filter as joinEmailAddresses, but as an array, or null when empty.
	 */
	public String[] getEmailAddresses(){
		ArrayList<String> emails = new ArrayList<String>();
		for (int i = 0; i < contacts.size(); i++) {
			if (!MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.no_email))
					&& !MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.dont_send))){
				emails.add(MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]));
			}
		}
		if (!emails.isEmpty()){
			return emails.toArray(new String[emails.size()]);	
		}
		return null;
	}
	public void removeContactsWithoutEmail(){
		int size = contacts.size();
		// Walking backwards keeps the indices still to be visited unchanged after a removal.
		for (int i=size-1;i>=0;i--){
			if (MainActivity.contacts.get(contacts.get(i)).emails.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.no_email))){
				contacts.remove(i);
			}
		}
		// Selections are reset to 0, sized to the row count before removal.
		selectedIndices = new int[size];
		notifyDataSetChanged();
		buildSections();
	}
		
	// Called on contacts load and on setContacts
	public void buildSections(){
		final SharedPreferences prefs = MainActivity.prefs;
		int sortMode = prefs.getInt("sortMode", 0);
		// Only enabled on sort order first name/last name
		if (sortMode == 0 || sortMode == 3){
			// Use Map to ensure unique values (via TreeMap argument for Comparator to sort correctly)
			Locale locale = context.getResources().getConfiguration().locale;
			Collator collator = Collator.getInstance(locale);
			// At tertiary strength, letters that differ in accent stay separate sections.
			collator.setStrength(Collator.TERTIARY);
			Map<String, Integer> sectionMap = new TreeMap<String, Integer>(collator);
			for (int i=0;i<contacts.size();i++) {
				String name = "";
				// First Name
				if (sortMode == 0){
					name = MainActivity.contacts.get(contacts.get(i)).displayName;
				}
				// Last Name
				else {
					name = MainActivity.contacts.get(contacts.get(i)).familyName;
				}
				// A null or empty name falls into the " " section.
				String section = " ";
				if (name != null && name.length()>0){
					section = name.substring(0,1).toUpperCase(locale);
				}
				// Only add if not already added
				if (!sectionMap.containsKey(section)) {
					sectionMap.put(section,i);
				}
			}
			Set<String> sectionLetters = sectionMap.keySet();
			this.sections = sectionLetters.toArray(new String[sectionLetters.size()]);
			sectionPositions = sectionMap.values().toArray(new Integer[sectionMap.size()]);
			sectionCount = sectionPositions.length;
		}
		// If not sorted by name
		else {
			// Other sort modes show no letter index.
			sections = null;
			sectionPositions= null;
		}
	}


	@Override
	public int getPositionForSection(int section) {
		try {
			return sectionPositions[section];
			
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Top of listview if 0, returns section 0 - first letter
		if (position==0){ return 0;}
		// Not most performant as not binary search
		for (int i = sectionCount - 1; i >= 0; i--)
			// Deal with position being on border of e.g. 1->2
            if (position >= sectionPositions[i] ) {
                    return i;
            }

		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
	/**
	 * Cached in the row's tag so recycled rows skip findViewById.
	 */
	private class EmailViewHolder {
		RoundedImageView icon;
		TextView nameView;
		Spinner spinner;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EmailViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitememail, parent,false);
			holder = new EmailViewHolder();
			holder.icon = (RoundedImageView)convertView.findViewById(R.id.ivIcon);
			// The radius is set only when a row is inflated, so recycled rows keep the style they
			// were created with.
			holder.icon.setCornerRadius(cornerRadius[MainActivity.photoStyle]);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvContactName);
			holder.spinner = (Spinner) convertView.findViewById(R.id.spEmails);
			convertView.setTag(holder);			
		}	
		else {
			holder = (EmailViewHolder) convertView.getTag();
		}
				
		if (MainActivity.contacts.get(contacts.get(position)).photo == null) {
			try {
				// The placeholder comes from a stored choice keyed by the contact index; without
				// one, a fresh random index 0 to 5 is drawn on each bind.
				Glide.with(this.context)
					.load(photoResIds[MainActivity.prefs.getInt("emptyContactPhoto"+String.valueOf(contacts.get(position)), new Random().nextInt(6))])
					.into(holder.icon);
			} catch (IllegalArgumentException e) {
				// A failed Glide load is logged instead of ending the bind.
				Crashlytics.logException(e);
			} 
		}
		else{
			holder.icon.setImageBitmap(MainActivity.contacts.get(contacts.get(position)).photo);
		}
		// The listener is replaced on each bind so it captures this row's position.
		holder.icon.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				editPosition = position;
				// To restore selection after the contact is edited
				editIndex = selectedIndices[position];
				// The context must be an Activity, and that activity receives request code 101
				// when editing ends.
				EditGroup.pendingContactIndex = contacts.get(position);
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
						MainActivity.contacts.get(contacts.get(position)).lookupKey));
				((Activity)context).startActivityForResult(intent,101);
				return true;
			}
			
		});
		
		holder.nameView.setText(MainActivity.contacts.get(contacts.get(position)).displayName);
		// The spinner adapter is rebuilt on each bind from emailLabels, whose positions match the
		// emails list.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context.getApplicationContext(), R.layout.spinner_item_email,R.id.tvItem, MainActivity.contacts.get(contacts.get(position)).emailLabels);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_email_div);
		holder.spinner.setAdapter(spinnerArrayAdapter);
		try {
			// If applying the stored index throws, it is reduced by one and applied again.
			holder.spinner.setSelection(selectedIndices[position]);
		} catch (Exception e) {
			// Step back one item if the stored selection is no longer valid
			selectedIndices[position] = selectedIndices[position] - 1;
			holder.spinner.setSelection(selectedIndices[position]);
		}
		// Keeps track of user selections made by spinner
		holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int itemPos, long id) {
				// Writes the user's choice back, so the join and get methods see it.
				selectedIndices[position] = itemPos;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

		});

		return convertView;
	}


}
