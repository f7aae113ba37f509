/*
 * Backs the favorites list view. When preferences hold a last played game id that resolves, the
 * rows are a header, the last game, a second header, and then the favorites without that game.
 * Otherwise the rows are just the favorites. updateList re-reads preferences and the Favorites
 * set, and it must be called again for the rows to reflect later changes.
 */
package com.telsafen.android.select;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.ui.R;

import java.util.Vector;

public class FavoritesAdapter implements ListAdapter {

	private final Context mContext;
	private final Favorites mFavorites;
	private GamesGroupElement mLastGame;
	private final Vector<GamesGroupElement> mFavoriteGames = new Vector<GamesGroupElement>();
	private final Vector<DataSetObserver> mDataSetObserver = new Vector<DataSetObserver>();

	public FavoritesAdapter(Context context, Favorites favorites) {
		mContext = context;
		mFavorites = favorites;

		updateList();
	}

	public void updateList() {		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// -1 is the default meaning no game has been started yet.
		final int id = pref.getInt(GameResources.LAST_GAME_ID, -1);
		mFavoriteGames.clear();

		// A stored id that no longer maps to a game is treated the same as having no last game.
		mLastGame = (id < 0) ? null: mFavorites.getGameList().getGameById(id);
		if (mLastGame == null) 
			mFavoriteGames.addAll(mFavorites);
		else {
			// Leaving the last game out keeps it from appearing both in its own row and among the
			// favorites.
			for (GamesGroupElement element : mFavorites)
				if (element.Id != mLastGame.Id)
					mFavoriteGames.add(element);
		}
	}

	@Override
	public int getCount() {
		// The three extra rows are a header at 0, the last game at 1 and a header at 2. Example:
		// four remaining favorites give seven rows, with the favorites at positions 3..6.
		return (mLastGame == null) ? mFavoriteGames.size() : mFavoriteGames.size() + 3;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mLastGame == null;
	}

	@Override
	public boolean isEnabled(int position) {
		// Positions 0 and 2 are header rows, so they cannot be selected.
		if (mLastGame != null)
			switch (position) {
			case 0:
			case 2: return false;
			}

		return true;
	}

	@Override
	public Object getItem(int position) {
		if (mLastGame != null)
			switch (position) {
			case 0:
			case 2: return null;
			case 1: return mLastGame;
			// Subtracts the three leading rows to index into mFavoriteGames.
			default: return mFavoriteGames.get(position - 3);
			}

		return mFavoriteGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		final GamesGroupElement game = (GamesGroupElement)getItem(position);
		// Header rows report id -1.
		return game != null ? game.Id : -1;
	}

	@Override
	public int getViewTypeCount() {
		// The second view type, for headers, exists only when the last-game section is shown.
		return (mLastGame == null) ? 1 : 2;
	}

	@Override
	public int getItemViewType(int position) {
		final GamesGroupElement game = (GamesGroupElement)getItem(position);
		// Game rows are type 0 and headers are type 1, which matches the count given by
		// getViewTypeCount.
		return game!= null ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GamesGroupElement game = (GamesGroupElement)getItem(position);

		if (game != null) { //Игра
			if (convertView == null) { //новый View
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.list_game_item_view, null);
			}

			final TextView text = (TextView) convertView.findViewById(R.id.SelectGameItemText);
			text.setText(game.Name);
			int resId = R.drawable.icon_game;
			// The icon is looked up in the full Favorites set, so the last-game row shows the
			// favorite icon when that game is also a favorite.
			for (GamesGroupElement element : mFavorites)
				if (element.Id == game.Id) {
					resId = R.drawable.icon_game_favorite;
					break;
				}
				
			final ImageView icon = (ImageView) convertView.findViewById(R.id.SelectGameItemIcon);
			icon.setImageResource(resId);
		} else { //Заголовок
			if (convertView == null) { //новый View			
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.list_letter, null);
			}
			
			final TextView text = (TextView) convertView;
			// Only positions 0 and 2 reach this branch, so 0 gets the last-game label and 2 gets
			// the favorites label.
			text.setText((position == 0) ? R.string.last_game : R.string.favorites_tab);
			text.setTypeface(Typeface.DEFAULT);
		}	

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObserver.add (observer);		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObserver.remove (observer);		
	}
}
