/*
 * Feeds an expandable list whose headers are the keys of a LinkedHashMap in insertion order and
 * whose children are that key's GroupData list. groupNames mirrors those keys and is rebuilt by
 * setGroups, so the adapter stays consistent only if map changes go through that method. Child
 * rows show the group's photo or one of three placeholder bitmaps scaled once in the constructor,
 * the title, and a member-count text. The constructor's smallLayout flag picks the child layout
 * and matching corner radii.
 */
package com.syvovo.madcontactgroups;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

public class GroupListAdapter extends BaseExpandableListAdapter {
	
	static class GroupViewHolder {
		RoundedImageView icon;
		TextView nameView;
		TextView membersView;
	}
	private Context context;
	private SharedPreferences prefs;
	private ArrayList<String> groupNames;
	/**
	 * Looked up by the header name held in groupNames at the same position.
	 */
	private LinkedHashMap<String, ArrayList<MainActivity.GroupData>> groupMap;
	/**
	 * Three placeholders, decoded and scaled once and shared by every row without a photo.
	 */
	private Bitmap[] groupIcons;
	/**
	 * Indexed by MainActivity.photoStyle, in pixels.
	 */
	private float cornerRadius[]= {	(0f*MainActivity.density), 	// None (0dp as in Rectangle)
									(10f*MainActivity.density),	// Half a CornerSize 10
									(60f*MainActivity.density)};	// Large 60dp
	private int layoutRes = R.layout.listitemgroups;

	public GroupListAdapter(Context context, LinkedHashMap<String, ArrayList<MainActivity.GroupData>> groupMap, boolean smallLayout) {
		this.context = context;
		// Holds the stored placeholder choices read in getChildView.
		prefs = context.getSharedPreferences("com.syvovo.madcontactgroups", Context.MODE_PRIVATE);

		if (smallLayout){
			this.layoutRes = R.layout.listitemgroups_small;
			cornerRadius = new float[]{ (0f*MainActivity.density), 	// None (0dp as in Rectangle)
										(5f*MainActivity.density),	// Half a CornerSize 5
										(30f*MainActivity.density)};// Large 30dp
		}
		groupNames = new ArrayList<String>();
		this.groupMap = new LinkedHashMap<String, ArrayList<MainActivity.GroupData>>();
		// groupNames and groupMap must exist before this call, since setGroups clears and fills
		// them.
		setGroups(groupMap);
		// Preprogramme reusable icons for groups without a custom photo
		int size = Math.round(60f*MainActivity.density);
		int resIds[] = new int[]{R.drawable.contactgroup1, R.drawable.contactgroup2, R.drawable.contactgroup3};
		groupIcons = new Bitmap[3];
        Bitmap[] bmBefore = new Bitmap[3];
        
        bmBefore[0] = BitmapFactory.decodeResource(context.getResources(), resIds[0]);
        groupIcons[0] = Bitmap.createScaledBitmap(bmBefore[0], size, size, true);
        bmBefore[1] = BitmapFactory.decodeResource(context.getResources(), resIds[1]);
        groupIcons[1] = Bitmap.createScaledBitmap(bmBefore[1], size, size, true);
        bmBefore[2] = BitmapFactory.decodeResource(context.getResources(), resIds[2]);
        groupIcons[2] = Bitmap.createScaledBitmap(bmBefore[2], size, size, true);

	}
	
	public void setGroups(LinkedHashMap<String, ArrayList<MainActivity.GroupData>> groupMap){
		groupNames.clear();
		// The map given again is the one shown: clearing it would empty the caller's groups.
		if (this.groupMap != groupMap) this.groupMap.clear();
		// The caller's map itself is kept, so later changes to it show only after setGroups or
		// notifyDataSetChanged.
		this.groupMap = groupMap;
		groupNames.addAll(groupMap.keySet());
		notifyDataSetChanged();
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	@Override
	public int getGroupCount() {
		return groupNames.size();
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// Fails if the header name is missing from the map.
		return groupMap.get(groupNames.get(groupPosition)).size();
	}
	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupMap.get(groupNames.get(groupPosition)).get(childPosition);
	}
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which fits hasStableIds returning false.
		return groupPosition;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String groupName = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; only the header text is changed on each bind.
			convertView = inflater.inflate(R.layout.listitemaccount, null);
		}
		TextView tvSectionHeader = (TextView) convertView.findViewById(R.id.tvSectionHeader);
		// Hide section header for the default group
		if (groupPosition ==0 && groupNames.get(0).equals("def")){
			tvSectionHeader.setText("");
		}
		else {
			// Show section header
			tvSectionHeader.setText(groupName);
		}
		return convertView;
	}
	

	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		MainActivity.GroupData data = groupMap.get(groupNames.get(groupPosition)).get(childPosition);
		GroupViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutRes, parent, false);
			holder = new GroupViewHolder();
			holder.icon = (RoundedImageView) convertView.findViewById(R.id.ivIcon);
			holder.icon.setCornerRadius(cornerRadius[MainActivity.photoStyle]);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvGroupName);
			holder.membersView = (TextView) convertView.findViewById(R.id.tvMembers);
			convertView.setTag(holder);
		}
		else{
			holder = (GroupViewHolder) convertView.getTag();
		}
		Bitmap bmp = data.photo;
		if (bmp == null) {
			// The stored choice is keyed by the child position; without one, a new random index 0
			// to 2 is drawn on each bind.
			int random = prefs.getInt("emptyGroupPhoto"+childPosition,new Random().nextInt(3));
			holder.icon.setImageBitmap(groupIcons[random]);
		}
		else {
			holder.icon.setImageBitmap(bmp);
		}
		holder.nameView.setText(data.title);
		String strFullItem = null;
		// memberCount is a string: "1" gives the singular text, "0" the no-members text, "" an
		// empty line, and any other value the plural, for example "5 " followed by the members
		// string.
		if (data.memberCount.equals("1")) {
			strFullItem = data.memberCount + " " + this.context.getResources().getString(R.string.member);
			holder.membersView.setText(strFullItem);
		}
		else if (data.memberCount.equals("0")){
			holder.membersView.setText(this.context.getResources().getString(R.string.nomembers));
		}
		else if (data.memberCount.equals("")){
			holder.membersView.setText("");
		}
		else {
			strFullItem = data.memberCount + " " + this.context.getResources().getString(R.string.members);
			holder.membersView.setText(strFullItem);
		}
		return convertView;
	}
}
