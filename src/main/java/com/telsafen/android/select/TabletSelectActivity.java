/*
 * Shows the game picker as two side-by-side lists: a group list on one side and the games of the
 * selected group on the other. Group row 0 is favorites, row 1 is all games with a search panel,
 * and each row from 2 on maps to mGroups[row - 2]; setCurrentGroup swaps or refills the game
 * adapter and toggles the search panel when a row is picked. A tap on a game either starts it or
 * opens a popup menu depending on a preference, and the menu's command is applied to the game held
 * in mCurrentItem, which doCommand clears after use. The search text is stored in mFilter and only
 * reaches the list while row 1 is selected.
 */
package com.telsafen.android.select;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.PopupMenu;
import com.telsafen.android.solitaires.ProgramStartMessage;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.R;

import java.io.IOException;
import java.util.ArrayList;

public class TabletSelectActivity extends Activity implements CommandListener,
		FavoritesChangeListener, TextWatcher {
	private GamesGroupElement mCurrentItem = null;
	private GameResources mGames;
	private ListView mGroupListView;
	private ListView mGameListView;
	private EditText mSearchEditor;

	private ListAdapter mGamesListAdapter;

	/**
	 * Selected group row: 0 favorites, 1 all games, n of 2 or more the group mGroups[n - 2].
	 */
	private int mCurrentGroup = 0;

	/**
	 * Last trimmed search text; kept while other groups are shown so it can be reapplied when all
	 * games is selected again.
	 */
	private String mFilter = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setOrientation(this);

		super.onCreate(savedInstanceState);

		// On a load error the toast is shown and nothing else is set up, including the content
		// view.
		try {
			mGames = new GameResources(this);
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		setContentView(R.layout.select_tablet_view);

		GameGroupListAdapter adapter = new GameGroupListAdapter();
		mGroupListView = (ListView) findViewById(R.id.SelectGroupList);
		mGroupListView.setAdapter(adapter);
		mGroupListView.setOnItemClickListener(adapter);

		mCurrentGroup = 0;
		// Row 0 is selected at start, so the game list begins with favorites.
		mGamesListAdapter = new FavoritesAdapter(this, mGames.mFavorites);
		mGameListView = (ListView) findViewById(R.id.SelectGameList);
		mGameListView.setAdapter(mGamesListAdapter);

		GameListOnItemClick listener = new GameListOnItemClick();
		mGameListView.setOnItemClickListener(listener);
		mGameListView.setOnItemLongClickListener(listener);

		// Hidden at start because the search panel belongs only to the all-games row.
		findViewById(R.id.SelectTabletSearchPanel).setVisibility(View.GONE);
		mSearchEditor = (EditText) findViewById(R.id.TabletGameSearch);
		mSearchEditor.addTextChangedListener(this);

		new Handler().post(new Runnable() {
			public void run() {
				ProgramStartMessage.show(TabletSelectActivity.this);
			}
		});
	}

	private void setCurrentGroup(int number) {

		View search_panel = findViewById(R.id.SelectTabletSearchPanel);

		mCurrentGroup = number;
		// The case also decides the search panel: visible only for row 1. For example number 3
		// shows mGroups[1].Game with the panel hidden.
		switch (number) {
		case 0:
			// A favorites adapter already in place is kept rather than rebuilt.
			if (!(mGamesListAdapter instanceof FavoritesAdapter)) {
				mGamesListAdapter = new FavoritesAdapter(this, mGames.mFavorites);
				mGameListView.setAdapter(mGamesListAdapter);
			}
			if (search_panel.getVisibility() != View.GONE)
				search_panel.setVisibility(View.GONE);
			break;
		case 1:
			// An existing GamesListAdapter is refilled instead of replaced; passing mFilter
			// reapplies any search typed earlier.
			if (mGamesListAdapter instanceof GamesListAdapter)
				((GamesListAdapter) mGamesListAdapter).setGameList(mGames.mAllGames,
						true, mFilter);
			else {
				mGamesListAdapter = new GamesListAdapter(this, mGames, mGames.mAllGames,
						true, mFilter);
				mGameListView.setAdapter(mGamesListAdapter);
			}
			if (search_panel.getVisibility() != View.VISIBLE)
				search_panel.setVisibility(View.VISIBLE);
			break;
		default:
			// Same reuse rule as the all-games case, but with the group's own games and without a
			// filter.
			if (mGamesListAdapter instanceof GamesListAdapter)
				((GamesListAdapter) mGamesListAdapter)
						.setGameList(mGames.mGroups[number - 2].Game);
			else {
				mGamesListAdapter = new GamesListAdapter(this, mGames,
						mGames.mGroups[number - 2].Game);
				mGameListView.setAdapter(mGamesListAdapter);
			}
			if (search_panel.getVisibility() != View.GONE)
				search_panel.setVisibility(View.GONE);
			break;
		}

		// The group list must redraw as well because its rows pick their layout from
		// mCurrentGroup, which moves the highlight to the new row.
		mGroupListView.invalidateViews();
		mGameListView.invalidateViews();
	}

	/**
	 * The preference is stored as a string. A missing or unparsable value counts as 0 and shows
	 * the menu. Any other number starts the game directly with Command.START.
	 */
	private void gameItemClick(boolean favorite, int id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int value = 0;
		try {
			value = Integer.parseInt(prefs.getString(
					getString(R.string.pref_game_item_click), "0"));
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}

		if (value == 0)
			showMenu(favorite, id);
		else {
			// Same shared field as the menu path; cleared after START so a later doCommand without
			// a menu is ignored.
			mCurrentItem = mGames.getGameById(id);
			if (mCurrentItem != null) {
				mGames.doCommand(Command.START, mCurrentItem, this);
				mCurrentItem = null;
			}
		}
	}

	private void showMenu(boolean favorite, int id) {
		// A null lookup opens no menu, and mCurrentItem stays null.
		mCurrentItem = mGames.getGameById(id);
		if (mCurrentItem != null) {
			PopupMenu menu = new PopupMenu(this, this);
			menu.addItem(Command.START, R.string.play_menu_item,
					R.drawable.icon_start);
			menu.addItem(Command.DEMO, R.string.demo_menu_item,
					R.drawable.icon_demo);
			menu.addItem(Command.RULES, R.string.rules,
					R.drawable.icon_rules);

			if (favorite)
				menu.addItem(Command.REMOVE_FAVOTITE,
						R.string.remove_from_favorites_menu_item,
						R.drawable.icon_favorite_remove);
			else
				menu.addItem(Command.ADD_TO_FAVOTITES,
						R.string.add_to_favorites_menu_item, R.drawable.icon_favorite_add);
			menu.setTitle(mCurrentItem.Name);
			menu.show();
		}
	}

	@Override
	public void doCommand(int command) {
		// Runs at most one command per shown menu; the field is cleared afterwards.
		if (mCurrentItem != null) {
			mGames.doCommand(command, mCurrentItem, this);
			mCurrentItem = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1001 reapplies the orientation; other results are ignored.
		if (requestCode == 1001) {
			Utils.setOrientation(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Utils.createMenu(this, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return Utils.onMenuItemSelected(this, item);
	}

	@Override
	public void onFavoritesChanged() {
		// The favorites adapter is rebuilt; any other group only redraws, so its favorite markers
		// refresh.
		if (mCurrentGroup == 0) {
			mGamesListAdapter = new FavoritesAdapter(this, mGames.mFavorites);
			mGameListView.setAdapter(mGamesListAdapter);
		} else
			mGameListView.invalidateViews();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed and compared with mFilter, so whitespace-only edits change nothing.
		String new_filter = mSearchEditor.getText().toString().trim();
		if (!mFilter.equals(new_filter)) {
			mFilter = new_filter;
			// While another group is shown the new text is only stored; setCurrentGroup passes it
			// to the adapter when row 1 is picked.
			if (mCurrentGroup == 1 && (mGamesListAdapter instanceof GamesListAdapter)) {
				((GamesListAdapter) mGamesListAdapter).setFilter(new_filter);
				mGameListView.invalidateViews();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Supplies the left-hand group rows and also handles their clicks, which switch the right-hand
	 * list.
	 */
	private class GameGroupListAdapter implements ListAdapter, AdapterView.OnItemClickListener {
		private ArrayList<DataSetObserver> mDataSetObserverList = new ArrayList<DataSetObserver>();

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			// Two fixed rows come before the groups; with five groups this gives seven rows.
			return mGames.mGroups.length + 2;
		}

		@Override
		public Object getItem(int position) {
			switch (position) {
			case 0:
				return mGames.mFavorites;
			case 1:
				return mGames.mAllGames;
			default:
				return mGames.mGroups[position - 2];
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// The selected row is type 1 and all others type 0, so a recycled view always comes
			// from a row with the same layout.
			return (position == mCurrentGroup) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view takes the highlighted layout for the current row and the plain game-item
			// layout otherwise.
			if (convertView == null)
				convertView = LayoutInflater.from(TabletSelectActivity.this).inflate(
						(position == mCurrentGroup) ? R.layout.list_current_group_item
								: R.layout.list_game_item_view, null);
			TextView text_view;
			ImageView image_view;
			// Each layout uses its own view ids, so the text and icon are looked up by the ids
			// matching the row's type.
			if (position == mCurrentGroup) {
				text_view = (TextView) convertView.findViewById(R.id.SelectGroupItemText);
				image_view = (ImageView) convertView
						.findViewById(R.id.SelectGroupItemIcon);
			} else {
				text_view = (TextView) convertView.findViewById(R.id.SelectGameItemText);
				image_view = (ImageView) convertView
						.findViewById(R.id.SelectGameItemIcon);
			}

			switch (position) {
			case 0:
				// Each view is set only when its layout contains it; a missing text or icon view
				// is skipped.
				if (text_view != null)
					text_view.setText(R.string.favorites_tab);
				if (image_view != null)
					image_view.setImageResource(R.drawable.icon_favorites);
				break;
			case 1:
				if (text_view != null)
					text_view.setText(R.string.game_list_tab);
				if (image_view != null)
					image_view.setImageResource(R.drawable.icon_all_games);
				break;
			default:
				if (text_view != null)
					text_view.setText(mGames.mGroups[position - 2].Name);
				if (image_view != null)
					image_view.setImageResource(R.drawable.icon_tree);
				break;
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			// Never empty, since the two fixed rows always exist.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are only recorded and removed here.
			mDataSetObserverList.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObserverList.remove(observer);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picking the row that is already selected does nothing, so the list is not rebuilt.
			if (position != mCurrentGroup)
				setCurrentGroup(position);
		}
	}

	private class GameListOnItemClick implements AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row id is taken as the game id for both the favorite check and the lookup.
			gameItemClick(mGames.isFavorite((int) id), (int) id);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			showMenu(mGames.isFavorite((int) id), (int) id);
			// Always consumes the long click after trying to open the menu.
			return true;
		}

	}
}
