/*
 * Backs a contact list or grid with ids looked up in MainActivity.contacts. It adds an
 * alphabetical section index and a text filter that keeps checked rows across filtering. The
 * constructor trims a copy of the ids by phone and group, then builds sections from the visible
 * rows. A text query searches contactIds and publishes a new visibleContactIds list. Checked ids
 * are saved from the list view before the swap and restored after it. Sections are then rebuilt,
 * and an "intent_update_btns" broadcast is sent.
 */
package com.syvovo.madcontactgroups;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Adapter over ids keyed into MainActivity.contacts. contactIds is a copy of the caller's list, and
 * the visibility and group filters trim it in place. visibleContactIds is what the list shows.
 */
public class ContactListAdapter extends ArrayAdapter<Integer> implements SectionIndexer, Filterable {
	private ContactFilter filter = new ContactFilter();
	private final Context context;
    /**
     * Parallel arrays from updateSections: a section's title and the first row that has it; both
     * are null for sort modes other than 0 and 3.
     */
    private String[] sectionTitles;
    private Integer[] sectionPositions;
    private final AbsListView listView;
    /**
     * Ids of checked contacts, kept by id rather than row, so a check survives when filtering
     * moves a contact to another row.
     */
    private Set selectedContacts;
    private int sectionCount;
    private ArrayList<Integer> visibleContactIds;
	private ArrayList<Integer> contactIds;
	/**
	 * Six stock images for contacts with no photo.
	 */
	private int[] placeholderPhotos = { R.drawable.contact1, R.drawable.contact2, R.drawable.contact3, R.drawable.contact4, R.drawable.contact5, R.drawable.contact6 };
    private String groupName;

	public ContactListAdapter(Context context, AbsListView listView, ArrayList<Integer> contactIds, boolean filterContacts, boolean filterByGroup, String groupName) {
		// The copy is assigned to the parameter inline, so the superclass, contactIds and
		// visibleContactIds all start on the same list.
		super(context, R.layout.listitemcontacts, contactIds = new ArrayList<>(contactIds));
		this.context = context;
		this.listView = listView;
		this.contactIds = contactIds;
		// The filters trim a copy, so the caller's list keeps the contacts they hide. Both fields
		// point to the copy until a text filter publishes a new list, so removals in contactIds
		// also shrink the visible rows.
		this.visibleContactIds = contactIds;
        this.groupName = groupName;
        applyFilters(filterContacts, filterByGroup, groupName);
		updateSections();
	}

    /**
     * Records the check state of every visible row against its id, then clears the row's check,
     * because row positions change once new results are shown.
     */
    private void saveCheckedItems() {
        if(selectedContacts == null) selectedContacts = new LinkedHashSet<Integer>();

        int count = visibleContactIds.size();

        for(int i = 0; i < count; i++) {
            if(listView.isItemChecked(i)) {
                selectedContacts.add(visibleContactIds.get(i));
            } else {
                selectedContacts.remove(visibleContactIds.get(i));
            }

            listView.setItemChecked(i, false);
        }
    }

    /**
     * Walks backwards so remove(i) never shifts an index still to be visited; contacts without a
     * phone are dropped.
     */
    private void filterVisibleContacts() {
        for(int i = contactIds.size() - 1; i >= 0; i--) {
            if(!MainActivity.contacts.get(contactIds.get(i)).hasPhone) {
                contactIds.remove(i);
            }
        }

        // Points the visible rows back at the trimmed list, replacing any list a text filter
        // published.
        visibleContactIds = contactIds;
    }

    /**
     * Contacts with no account name are always kept; others are kept only if their account name
     * equals groupName. If groupName is null, every contact with an account name is removed.
     */
    private void filterByGroup() {
        for(int i = contactIds.size() - 1; i >= 0; i--) {
            if(MainActivity.contacts.get(contactIds.get(i)).accountName != null) {
                if(!MainActivity.contacts.get(contactIds.get(i)).accountName.equals(groupName)) {
                    contactIds.remove(i);
                }
            }
        }
    }

    /**
     * Needs selectedContacts to exist, which holds because it is only called after
     * saveCheckedItems. indexOf returns the first row with that id, which is i while ids are
     * unique.
     */
    private void restoreCheckedItems() {
        for(int i = 0, count = visibleContactIds.size(); i < count; i++) {
            if(selectedContacts.contains(visibleContactIds.get(i))) {
                listView.setItemChecked(visibleContactIds.indexOf(visibleContactIds.get(i)), true);
            }
        }
    }

    public ArrayList<Integer> getVisibleContactIds() {
        return this.visibleContactIds;
    }

    /**
     * Replaces both lists with the given ids and redraws. Filters and sections are not reapplied
     * here.
     */
    public void setContacts(ArrayList<Integer> contactIds) {
        this.contactIds.clear();
        this.contactIds.addAll(contactIds);
        this.visibleContactIds.clear();
        this.visibleContactIds.addAll(contactIds);
        notifyDataSetChanged();
    }

    /**
     * Stores groupName first because filterByGroup reads the field. Only the phone filter also
     * resets visibleContactIds.
     */
    public void applyFilters(boolean filterContacts, boolean filterByGroup, String groupName) {
        this.groupName = groupName;
        if(filterContacts) filterVisibleContacts();
        if(filterByGroup) filterByGroup();
    }

    /**
     * Maps each first letter to the first visible row that has it. A TreeMap ordered by a locale
     * Collator orders the titles. For example, rows Anna, Ben, Bea, Carl give titles A, B, C at
     * positions 0, 1, 3. Sort mode 0 reads display names and 3 reads family names.
     */
    public void updateSections() {
        int sortMode = MainActivity.prefs.getInt("sortMode", 0);

        if (sortMode == 0 || sortMode == 3) {
            Locale locale = context.getResources().getConfiguration().locale;
            Collator collator = Collator.getInstance(locale);
            collator.setStrength(Collator.TERTIARY);
            String firstLetter;
            Map<String, Integer> map = new TreeMap<String, Integer>(collator);
            String contactName;

            for (int i = 0, count = visibleContactIds.size(); i < count; i++) {
                if (sortMode == 0) {
                    contactName = MainActivity.contacts.get(visibleContactIds.get(i)).displayName;
                } else {
                    contactName = MainActivity.contacts.get(visibleContactIds.get(i)).familyName;
                }

                // Null or empty names fall into a single-space section.
                firstLetter = (contactName != null && contactName.length() > 0) ? contactName.substring(0, 1).toUpperCase(locale) : " ";

                if (!map.containsKey(firstLetter)) {
                    map.put(firstLetter, i);
                }
            }

            Set<String> sectionLetters = map.keySet();
            sectionTitles = sectionLetters.toArray(new String[sectionLetters.size()]);
            sectionPositions = map.values().toArray(new Integer[map.size()]);
            sectionCount = sectionPositions.length;
        } else {
            sectionTitles = null;
            sectionPositions = null;
        }
    }

    @Override
    public int getCount() {
        return this.visibleContactIds.size();
    }

    @Override
	public Filter getFilter() {
		return filter;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public int getPositionForSection(int section) {
        try {
            return sectionPositions[section];
        } catch(Exception e) {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        if(position == 0) return 0;

        for(int i = sectionCount - 1; i >= 0; i--) {
            if(position >= sectionPositions[i]) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {            
		ViewHolder holder;

        // Layout choice, corner radius, photo size and text size are fixed when a row is inflated,
        // so a recycled row keeps the style it was created with.
        if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(EditGroup.isGridView) {
                convertView = inflater.inflate(R.layout.griditemcontacts, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.listitemcontacts, parent, false);
            }

			holder = new ViewHolder();
			holder.iconView = convertView.findViewById(R.id.ivIcon);

            // Style 0 is square. Style 1 uses a radius of a seventh of the size with integer
            // division, so 140 gives 20. Style 2 uses the full size as the radius.
            if(MainActivity.photoStyle == 0) {
                holder.iconView.setCornerRadius(0);
            } else if(MainActivity.photoStyle == 1) {
                holder.iconView.setCornerRadius(MainActivity.photoSizes[MainActivity.photoSizeIndex] / 7);
            } else if(MainActivity.photoStyle == 2) {
                holder.iconView.setCornerRadius(MainActivity.photoSizes[MainActivity.photoSizeIndex]);
            }

            LinearLayout.LayoutParams layoutParamsImage = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
            layoutParamsImage.height = MainActivity.photoSizes[MainActivity.photoSizeIndex];
            layoutParamsImage.width = MainActivity.photoSizes[MainActivity.photoSizeIndex];

			holder.nameView = convertView.findViewById(R.id.tvContactName);
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.sizeSteps[MainActivity.photoSizeIndex]);
            holder.layoutParams = (RelativeLayout.LayoutParams) convertView.findViewById(R.id.llContactItem).getLayoutParams();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
        }

		// A recycled row may carry earlier visibility or size, so both are reset on every bind.
		convertView.setVisibility(View.VISIBLE);
        holder.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        if(MainActivity.contacts.get(visibleContactIds.get(position)).photo == null) {
            try {
                // The placeholder index is read from a per-contact preference. A contact with no
                // saved index gets a new random index from 0 to 5 on each bind, so its placeholder
                // can change between binds. An IllegalArgumentException from Glide is logged
                // instead of crashing the list.
                Glide.with(context).load(placeholderPhotos[MainActivity.prefs.getInt("emptyContactPhoto" + String.valueOf(visibleContactIds.get(position)), new Random().nextInt(6))]).into(holder.iconView);
            } catch(IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
        } else {
            holder.iconView.setImageBitmap(MainActivity.contacts.get(visibleContactIds.get(position)).photo);
        }

		holder.nameView.setText(MainActivity.contacts.get(visibleContactIds.get(position)).displayName);

		return convertView;
	}

	static class ViewHolder {
        RoundedImageView iconView;
		TextView nameView;
        RelativeLayout.LayoutParams layoutParams;
	}

	/**
	 * Filter runs performFiltering on a worker thread and publishResults on the main thread.
	 */
	private class ContactFilter extends Filter {
		@Override
        protected FilterResults performFiltering(CharSequence constraint) {
			// Compare names without case and diacritics
			String filterText  = Normalizer.normalize(constraint.toString().toLowerCase(), Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
			String contactName;
			FilterResults results = new FilterResults();
			// Each query searches the whole trimmed contactIds, not the current visible rows, so
			// widening a query brings back rows. An empty query matches every contact.
			int contactCount = contactIds.size();
			ArrayList<Integer> filteredList = new ArrayList<Integer>(contactCount);

			for (int i = 0; i < contactCount; i++) {
                // Display names are normalized the same way as the query, so "Émile" becomes
                // "emile" and matches "emi"; missing names become an empty string.
                contactName = (MainActivity.contacts.get(contactIds.get(i)).displayName != null && !MainActivity.contacts.get(contactIds.get(i)).displayName.isEmpty()) ? Normalizer.normalize(MainActivity.contacts.get(contactIds.get(i)).displayName.toLowerCase(), Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "") : "";

				if (contactName.contains(filterText)) {
					filteredList.add(contactIds.get(i));
				}
			}

			results.values = filteredList;
			results.count = filteredList.size();

			return results;
		}

		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Check state must be read while rows still hold their old ids, then reapplied after
            // the new list is set.
            saveCheckedItems();

			visibleContactIds = (ArrayList<Integer>) results.values;

            if (visibleContactIds == null) {
                visibleContactIds = new ArrayList<Integer>();
            }

            restoreCheckedItems();
            updateSections();
			notifyDataSetChanged();
            // Tells listeners the visible rows changed once the list has been redrawn.
            Intent intent = new Intent("intent_update_btns");
			context.sendBroadcast(intent);
		}
	}
}
