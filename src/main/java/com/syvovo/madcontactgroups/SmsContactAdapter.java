package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

/**
 * Works like the email adapter but over phone numbers. phoneTypes is used to prefer mobile
 * numbers.
 */
public class SmsContactAdapter extends ArrayAdapter<Integer> implements SectionIndexer {
	
	// Holds index/position for getSectionForPosition and getPositionForSection
	private Integer[] sectionPositions;
	// Holds label for each section
	private String[] sections;
	// Number of sections
	private int sectionCount;
	
	private final Context context;
	private ArrayList<Integer> contacts;
	/**
	 * Parallel to contacts: entry i is the chosen slot in that contact's numbers. It is re-created
	 * on every list change.
	 */
	private int[] selectedIndices;
	private int editPosition = -1;
	private int editIndex = -1;
	private float cornerRadius[] = { 	(0f*MainActivity.density), 	// None (0dp as in Rectangle)
										(9f*MainActivity.density), 	// Half a CornerSize 	
										(55f*MainActivity.density)};	// Large 55dp
	private int photoResIds[] = { R.drawable.contact1, R.drawable.contact2, R.drawable.contact3, R.drawable.contact4, R.drawable.contact5, R.drawable.contact6 };

	public SmsContactAdapter(Context context, ArrayList<Integer> contacts) {
			super(context, R.layout.listitemsms, contacts);
			this.context = context;
			this.contacts = contacts;
			// Must be sized before any of the selection or removal calls below.
			selectedIndices = new int[contacts.size()];
			if (MainActivity.prefs.getBoolean("hideEmptyReach", false)){
				// Removal tests each row at slot 0, before defaults are chosen. It then selects
				// defaults and builds sections itself. false skips its own notify, since the
				// constructor continues.
				removeContactsWithoutNumber(false);
			}
			else {
				selectDefaultNumbers();
				buildSections();
			}
			// Rows with no mobile number are moved to their last entry, which overrides the defaults
			// chosen above.
			if (MainActivity.prefs.getBoolean("dontSendNoCell", false)){
				selectPreferredNumbers(false);
			}				
	}
	
	// Called on contacts load and on setContacts
	private void buildSections(){
		int sortMode = MainActivity.prefs.getInt("sortMode", 0);
		// Only enabled on sort order first name/last name
		if (sortMode == 0 || sortMode == 3){
			// Use Map to ensure unique values (via TreeMap argument for Comparator to sort correctly)
			Locale locale = context.getResources().getConfiguration().locale;
			Collator collator = Collator.getInstance(locale);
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
			sections = null;
			sectionPositions= null;
		}
	}
	
	/**
	 * The markers are not cleared here, so each call applies the remembered slot to that row
	 * again. A contact with fewer numbers than the slot falls back to 0.
	 */
	public void applyPendingSelection(){
		if (editPosition != -1){
			if (MainActivity.contacts.get(contacts.get(editPosition)).phones.size() > editIndex){
				selectedIndices[editPosition] = editIndex;
			}
			else {
				selectedIndices[editPosition] = 0;
			}
		}
	}
	
	public void setContacts(ArrayList<Integer> contacts){
		this.contacts.clear();
		this.contacts.addAll(contacts);
		// Every row restarts at slot 0. Type-2 defaults are not chosen again here.
		selectedIndices = new int[contacts.size()];
		// Rebuild sections for the new rows
		buildSections();
		// selectPreferredNumbers calls notifyDataSetChanged
		if (MainActivity.prefs.getBoolean("dontSendNoCell", false)){
			selectPreferredNumbers(false);
		}
		else {
			notifyDataSetChanged();
		}
	}

	public void removeContactsWithoutNumber(boolean preferred){
		  for (int i=contacts.size()-1;i>=0;i--){
			  // Walks backwards so remove(i) does not shift unchecked rows. Each row is tested
			  // with its current selection.
			  if (MainActivity.contacts.get(contacts.get(i)).phones.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.no_number))){
				  contacts.remove(i);
			  }
		  }
		// Cannot reshoot previous selections as number arrays change		  
		selectDefaultNumbers();
		buildSections();
		// With false, nothing notifies the view, so the caller must.
		if (preferred == true){
			if(MainActivity.prefs.getBoolean("dontSendNoCell", false)){
				selectPreferredNumbers(false);
			}
			else {
				notifyDataSetChanged();
			}
		}
					
	  }
	
	public ArrayList<Integer> getContactsWithNumber(){
		ArrayList<Integer> selected = new ArrayList<Integer>();
		for (int i = 0; i < contacts.size(); i++) {
			if (!MainActivity.contacts.get(contacts.get(i)).phones.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.no_number))
					&& !MainActivity.contacts.get(contacts.get(i)).phones.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.dont_send))){
					selected.add(contacts.get(i));
			}
		}
		if (selected.isEmpty()){ return null;}
		else {return selected;}
	}
	
	/**
	 * With false, only rows lacking a mobile number change, moving to their last entry. For
	 * example, types [home, work] select slot 1. With true, every row takes its first mobile slot or slot 0.
	 */
	public void selectPreferredNumbers(boolean singlePreferred){
		for (int i=0;i<contacts.size();i++){
			if (!singlePreferred){ 
				// If doesn't contain any mobile then select the last entry
				if (!MainActivity.contacts.get(contacts.get(i)).phoneTypes.contains(Phone.TYPE_MOBILE)){
					selectedIndices[i] = MainActivity.contacts.get(contacts.get(i)).phoneTypes.size()-1;
				}
			}
			else {
				if (MainActivity.contacts.get(contacts.get(i)).phoneTypes.contains(Phone.TYPE_MOBILE)){
					selectedIndices[i] = MainActivity.contacts.get(contacts.get(i)).phoneTypes.indexOf(Phone.TYPE_MOBILE);
				}
				// If doesn't contain any then mark first 
				else {
					selectedIndices[i] = 0;
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Rows whose chosen entry equals no_number or dont_send are skipped. Returns null when none
	 * remain. For example, "a" and "b" give "a;b".
	 */
	public String joinNumbers(){
		String s = "";
        for (int i = 0; i < contacts.size(); i++) {
            if (!MainActivity.contacts.get(contacts.get(i)).phones.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.no_number))
            		&& !MainActivity.contacts.get(contacts.get(i)).phones.get(selectedIndices[i]).equals(this.context.getResources().getString(R.string.dont_send))) {
                s += MainActivity.contacts.get(contacts.get(i)).phones.get(selectedIndices[i]);
                // Delimiter to separate contacts - ;
                s += ";";
            }
        }
        // Remove final ';'
        if (!s.equals("")){
        	if (s.substring(s.length() - 1).equals(";")) {
        		s = s.substring(0, s.length() - 1);
        	}
        }
        else {
    		s = null;
    	}
		return s;
	}

	/**
	 * Picks the first mobile slot, otherwise slot 0. It does not notify the view.
	 */
	public void selectDefaultNumbers(){
		for (int i=0;i<contacts.size();i++){
			if (MainActivity.contacts.get(contacts.get(i)).phoneTypes.contains(Phone.TYPE_MOBILE)){
				selectedIndices[i] = MainActivity.contacts.get(contacts.get(i)).phoneTypes.indexOf(Phone.TYPE_MOBILE);
			}
			// If none select first
			else{
				selectedIndices[i] = 0;
			}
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
	
	private class SmsViewHolder {
		RoundedImageView icon;
		TextView nameView;
		Spinner spinner;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SmsViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitemsms, parent,false);
			holder = new SmsViewHolder();
			holder.icon = (RoundedImageView)convertView.findViewById(R.id.ivIcon);
			// Set only at inflation, so recycled rows keep their first radius. photoStyle must be
			// 0 to 2.
			holder.icon.setCornerRadius(cornerRadius[MainActivity.photoStyle]);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvContactName);
			holder.spinner = (Spinner) convertView.findViewById(R.id.spNumbers);
			convertView.setTag(holder);			
		}	
		else {
			holder = (SmsViewHolder) convertView.getTag();
		}
		if (MainActivity.contacts.get(contacts.get(position)).photo == null) {
			try {
				// Same placeholder rule as the email list. Without the preference, a new random 0
				// to 5 is drawn on every bind.
				Glide.with(this.context)
					.load(photoResIds[MainActivity.prefs.getInt("emptyContactPhoto"+String.valueOf(contacts.get(position)), new Random().nextInt(6))])
					.into(holder.icon);
			} catch (IllegalArgumentException e) {
				Crashlytics.logException(e);
			} 
		}
		else{
			holder.icon.setImageBitmap(MainActivity.contacts.get(contacts.get(position)).photo);
		}
		holder.icon.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// Remembers row and slot for applyPendingSelection. The editor is opened with
				// request code 101.
				editPosition = position;
				// To restore selection after the contact is edited
				editIndex = selectedIndices[position];
				EditGroup.pendingContactIndex = contacts.get(position);
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
						MainActivity.contacts.get(contacts.get(position)).lookupKey));
				((Activity)context).startActivityForResult(intent,101);
				return true;
			}
			
		});
		
		holder.nameView.setText(MainActivity.contacts.get(contacts.get(position)).displayName);
		ArrayList<String> numbers = (ArrayList<String>) MainActivity.contacts.get(contacts.get(position)).phoneLabels;
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context.getApplicationContext(), R.layout.spinner_item_sms,R.id.tvItem, numbers);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_sms_div);
		holder.spinner.setAdapter(spinnerArrayAdapter);
		try {
			// If this throws, one slot lower is tried. A second failure is not caught.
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
				selectedIndices[position] = itemPos;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

		});

		return convertView;
	}

}
