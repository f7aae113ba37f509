package com.telsafen.android.select;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.ui.R;

/**
 * The game tree: the groups, sorted by name, with their games below.
 */
class GamesTreeAdapter extends BaseExpandableListAdapter {
	private final SelectActivity mActivity;

	GamesTreeAdapter(SelectActivity activity) {
		mActivity = activity;
	}

	@Override
	public int getGroupCount() {
		// Read from the activity on every call, so the tree follows whatever mGroups holds when
		// the list asks.
		return mActivity.mGames.mGroups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mActivity.mGames.mGroups[groupPosition].Game.length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mActivity.mGames.mGroups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mActivity.mGames.mGroups[groupPosition].Game[childPosition];
	}

	/**
	 * A group's id ends in 0xFF, which no game id does, so a long press on a group opens no menu.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// For example, a group Id of 0x300 gives 0x3FF.
		return mActivity.mGames.mGroups[groupPosition].Id | 0xFF;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mActivity.mGames.mGroups[groupPosition].Game[childPosition].Id;
	}

	// The list reports these combined ids to its listeners: they stay the plain ids above.
	@Override
	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return childId;
	}

	@Override
	public boolean hasStableIds() {
		// The ids come from the groups' and games' Id fields, not from positions, so a row keeps
		// its id when the list changes.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getItemView(R.layout.list_tree_group_item, convertView, parent,
				mActivity.mGames.mGroups[groupPosition].Name, R.drawable.icon_tree);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		GamesGroupElement game = mActivity.mGames.mGroups[groupPosition].Game[childPosition];
		// Favorites are checked on every bind, so the icon follows the current favorite state.
		return getItemView(R.layout.list_tree_game_item, convertView, parent, game.Name,
				mActivity.mGames.isFavorite(game.Id) ? R.drawable.icon_game_favorite : R.drawable.icon_game);
	}

	// Group and game rows differ in their left padding only: groups leave room for the expand
	// indicator, games are indented under their group.
	private View getItemView(int layout, View view, ViewGroup parent, String name, int icon) {
		// Only a null view is inflated. A recycled row keeps its layout and gets only its text and
		// icon reset.
		if (view == null) {
			view = LayoutInflater.from(mActivity).inflate(layout, parent, false);
		}
		((TextView) view.findViewById(R.id.SelectGameItemText)).setText(name);
		((ImageView) view.findViewById(R.id.SelectGameItemIcon)).setImageResource(icon);
		return view;
	}
}
