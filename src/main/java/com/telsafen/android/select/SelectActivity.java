/*
 * Lets the user pick a solitaire game from three tabs: favorites, a game tree and a searchable
 * list of all games, each filled from one GameResources instance built in onCreate. A tap on a
 * game goes through gameItemClick, which, depending on a stored preference, either starts the game
 * at once or opens a popup menu via showMenu. showMenu stores the chosen game in mCurrentItem, and
 * doCommand later runs a command on that stored game and clears it, so a menu must be shown before
 * its command arrives. onFavoritesChanged rebuilds the favorites list and redraws the other two
 * lists.
 */
package com.telsafen.android.select;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.PopupMenu;
import com.telsafen.android.solitaires.ProgramStartMessage;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.R;

import java.io.IOException;

/**
 * Acts as the popup menu's CommandListener, as the tree's child-click and long-click listener, and
 * as the search box's text watcher; the two flat lists share the inner GameListOnItemClick
 * instead.
 */
public class SelectActivity extends TabActivity implements CommandListener,
		FavoritesChangeListener, ExpandableListView.OnChildClickListener,
		AdapterView.OnItemLongClickListener, TextWatcher {
	/**
	 * Game waiting for a menu command; set by showMenu and gameItemClick, cleared after one
	 * command runs.
	 */
	protected GamesGroupElement mCurrentItem = null;
	GameResources mGames;


	private static final String FAVORITES_TAG = "favorites";
	private static final String GAME_TREE_TAG = "game_tree";
	private static final String GAME_LIST_TAG = "game_list";

	private FavoritesAdapter mFavoriteAdapter;

	private ListView mFavoritesList, mAllGamesList;

	private EditText mSearchEditor;

	private GamesListAdapter mAllGamesListAdapter;

	private String mFilter = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setOrientation(this);

		super.onCreate(savedInstanceState);

		// If the game data cannot be loaded, the error is shown as a toast and onCreate returns
		// before any tab or list is built.
		try {
			mGames = new GameResources(this);
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		TabHost tabHost = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.select_view,
				tabHost.getTabContentView(), true);

		Resources res = getResources();
		Bitmap icon = Utils.loadBitmap(res, R.drawable.icon_favorites);
		tabHost.addTab(tabHost.newTabSpec(FAVORITES_TAG)
				.setIndicator(getString(R.string.favorites_tab),
						new BitmapDrawable(icon)).setContent(R.id.favorites_list));

		icon = Utils.loadBitmap(res, R.drawable.icon_tree);
		tabHost.addTab(tabHost.newTabSpec(GAME_TREE_TAG)
				.setIndicator(getString(R.string.game_tree_tab),
						new BitmapDrawable(icon)).setContent(R.id.game_tree_list));

		icon = Utils.loadBitmap(res, R.drawable.icon_all_games);
		tabHost.addTab(tabHost.newTabSpec(GAME_LIST_TAG)
				.setIndicator(getString(R.string.game_list_tab),
						new BitmapDrawable(icon)).setContent(R.id.AllGamesPage));

		// Built over the current favorites; onFavoritesChanged replaces this adapter instead of
		// updating it.
		mFavoriteAdapter = new FavoritesAdapter(this, mGames.mFavorites);
		mFavoritesList = (ListView) findViewById(R.id.favorites_list);
		mFavoritesList.setAdapter(mFavoriteAdapter);
		// One listener object serves both flat lists, so taps and long taps there behave the same.
		GameListOnItemClick itemClick = new GameListOnItemClick();
		mFavoritesList.setOnItemClickListener(itemClick);
		mFavoritesList.setOnItemLongClickListener(itemClick);

		ExpandableListView tree_view = (ExpandableListView) findViewById(R.id.game_tree_list);
		tree_view.setAdapter(new GamesTreeAdapter(this));
		tree_view.setOnChildClickListener(this);
		tree_view.setOnItemLongClickListener(this);

		mAllGamesListAdapter = new GamesListAdapter(this, mGames, mGames.mAllGames,
				true);
		mAllGamesList = (ListView) findViewById(R.id.AllGamesList);
		mAllGamesList.setAdapter(mAllGamesListAdapter);
		mAllGamesList.setOnItemClickListener(itemClick);
		mAllGamesList.setOnItemLongClickListener(itemClick);

		mSearchEditor = (EditText) findViewById(R.id.GameSearch);
		mSearchEditor.addTextChangedListener(this);
		// Posting to a Handler runs the start message after onCreate has returned, rather than
		// during it.
		new Handler().post(new Runnable() {
			public void run() {
				ProgramStartMessage.show(SelectActivity.this);
			}
		});
	}

	/**
	 * The preference is stored as a string. A missing value reads as "0" and an unparsable one
	 * falls back to 0, so either case shows the menu. Any other number starts the game directly
	 * with Command.START, the same code as the menu's play item.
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
			// The game is stored in the shared field and cleared right after START, so a later
			// doCommand with no menu showing does nothing.
			mCurrentItem = mGames.getGameById(id);
			if (mCurrentItem != null) {
				mGames.doCommand(Command.START, mCurrentItem, this);
				mCurrentItem = null;
			}
		}
	}

	private void showMenu(boolean favorite, int id) {
		// A null lookup opens no menu and leaves mCurrentItem null, so a stray doCommand is also
		// ignored.
		mCurrentItem = mGames.getGameById(id);
		if (mCurrentItem != null) {
			PopupMenu menu = new PopupMenu(this, this);
			menu.addItem(Command.START, R.string.play_menu_item,
					R.drawable.icon_start);
			menu.addItem(Command.DEMO, R.string.demo_menu_item,
					R.drawable.icon_demo);
			menu.addItem(Command.RULES, R.string.rules,
					R.drawable.icon_rules);

			// The last item depends on whether the game is already a favorite: remove for
			// favorites, add for the rest.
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
		// Each menu choice runs at most one command; clearing the field makes a second call a
		// no-op until another menu is shown.
		if (mCurrentItem != null) {
			mGames.doCommand(command, mCurrentItem, this);
			mCurrentItem = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 1001 reapply the orientation; all other results are
		// ignored.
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
		// The favorites list gets a fresh adapter over the updated set, while the tree and the
		// all-games list only redraw so their favorite state shows.
		mFavoriteAdapter = new FavoritesAdapter(this, mGames.mFavorites);
		mFavoritesList.setAdapter(mFavoriteAdapter);
		ExpandableListView tree_view = (ExpandableListView) findViewById(R.id.game_tree_list);
		tree_view.invalidateViews();
		mAllGamesList.invalidateViews();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// The child row id is passed on as the game id, both for the favorite check and for the
		// lookup.
		gameItemClick(mGames.isFavorite((int) id), (int) id);
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only ids whose low eight bits are not all set open the menu; for example 0x105 shows it,
		// while 0x1FF returns false and leaves the long click unhandled.
		if ((id & 0xFF) < 0xFF) {
			showMenu(mGames.isFavorite((int) id), (int) id);
			return true;
		}

		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimming before comparing means added spaces do not refilter: "klon" to "klon " keeps
		// the same filter and skips the redraw.
		String new_filter = mSearchEditor.getText().toString().trim();
		if (!mFilter.equals(new_filter)) {
			mFilter = new_filter;
			mAllGamesListAdapter.setFilter(new_filter);
			mAllGamesList.invalidateViews();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	private class GameListOnItemClick implements AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Negative ids are ignored, so such rows start nothing.
			if (id >= 0)
				gameItemClick(mGames.isFavorite((int) id), (int) id);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (id >= 0)
				showMenu(mGames.isFavorite((int) id), (int) id);
			// Returns true even for a negative id, so the long click is always consumed here.
			return true;
		}

	}

}
