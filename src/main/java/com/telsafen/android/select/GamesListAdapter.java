/*
 * Backs the game lists, keeping a source list and a filtered list derived from it. applyFilter
 * rebuilds the filtered list using a case-insensitive substring filter. When mLetters is set, it
 * also inserts a null header before each run of games whose names start with the same character.
 * Null entries are header rows: they are disabled, have view type 1 and id -1, and are labeled
 * with the first letter of the next entry. Matched text in game names is shown in bold and
 * underlined.
 */
package com.telsafen.android.select;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.ui.R;

import java.util.ArrayList;
import java.util.Vector;

class GamesListAdapter implements ListAdapter {

	private final Context mContext;
	private final GameResources mGames;
	private final Vector<GamesGroupElement> mSourceGameList = new Vector<GamesGroupElement>();
	private final Vector<GamesGroupElement> mFilteredList = new Vector<GamesGroupElement>();
	private ArrayList<DataSetObserver> DataSetObserverList = new ArrayList<DataSetObserver>();
	private boolean mLetters;
	/**
	 * null means no filter; an empty string is stored as null so both mean the same.
	 */
	private String mFilter = null;

	public GamesListAdapter(Context context, GameResources games, Vector<GamesGroupElement> game_list, 
			boolean letters) {
		mContext = context;
		mGames = games;
		setGameList(game_list, letters);
	}
	
	public GamesListAdapter(Context context, GameResources games, Vector<GamesGroupElement> game_list, 
			boolean letters, String filter) {
		mContext = context;
		mGames = games;
		setGameList(game_list, letters, filter);
	}	

	public GamesListAdapter(Context context, GameResources games, GamesGroupElement[] game_list) {
		mContext = context;
		mGames = games;
		setGameList(game_list);
	}

	public void setGameList(Vector<GamesGroupElement> game_list, boolean letters) {
		mLetters = letters;
		mSourceGameList.clear();
		mSourceGameList.addAll(game_list);
		applyFilter();
	}
	
	public void setGameList(Vector<GamesGroupElement> game_list, boolean letters,
			String filter) {
		if ((filter == null) || (filter.length() == 0))
			mFilter = null;
		else
			mFilter = filter;
		
		setGameList (game_list, letters);
	}

	public void setFilter (String filter) {
		if ((filter == null) || (filter.length() == 0))
			mFilter = null;
		else
			mFilter = filter;
		
		applyFilter();
	}

	private void applyFilter () {
		mFilteredList.clear();
		if (mFilter == null) {
			GamesGroupElement prev = null;
			for (GamesGroupElement game : mSourceGameList) {
				// Headers mark where the first character changes between neighbours, compared
				// case-sensitively, so the order of the source list decides the runs. Example:
				// Apple, Arc, Bee gives null, Apple, Arc, null, Bee. An empty name makes charAt(0)
				// throw.
				if (mLetters && (prev == null || (prev.Name.charAt(0) != game.Name.charAt(0))))
					mFilteredList.add(null);

				prev = game;
				mFilteredList.add(game);
			}
		} else {
			GamesGroupElement prev = null;
			// Both sides are uppercased, so the match ignores case.
			String filter = mFilter.toUpperCase();
			for (GamesGroupElement game : mSourceGameList) {
				if (game.Name.toUpperCase().contains(filter)) {
					// prev tracks only the games that matched, so headers follow the filtered
					// result, not the source list.
					if (mLetters && (prev == null || (prev.Name.charAt(0) != game.Name.charAt(0))))
						mFilteredList.add(null);

					prev = game;
					mFilteredList.add(game);
				}
			}			
		}
		for (DataSetObserver observer : DataSetObserverList)
			observer.onChanged();
	}

	public void setGameList(GamesGroupElement[] game_list) {
		// The array form never adds headers or filters.
		mLetters = false;
		mFilter = null;
		mSourceGameList.clear();
		for (GamesGroupElement game : game_list)
			mSourceGameList.add(game);

		applyFilter();
	}

	@Override
	public int getCount() {
		return mFilteredList.size();
	}

	@Override
	public boolean isEmpty() {
		return mFilteredList.size() == 0;
	}

	@Override
	public Object getItem(int position) {
		return mFilteredList.get(position);
	}

	@Override
	public long getItemId(int position) {
		final GamesGroupElement game = mFilteredList.get(position);
		return game == null ? -1 : game.Id;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GamesGroupElement game = mFilteredList.get(position);
		if (game == null) {			
			if (convertView == null) { //новый View
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.list_letter, null);
			}

			final TextView text = (TextView) convertView;
			// A header is always inserted directly before a game, so position + 1 is a game row.
			text.setText(mFilteredList.get(position + 1).Name.substring(0, 1));
		}
		else {
			if (convertView == null) { //новый View
				final LayoutInflater inflater = LayoutInflater.from(mContext);				
				convertView = inflater.inflate(R.layout.list_game_item_view, null);
			}

			final TextView text = (TextView) convertView.findViewById(R.id.SelectGameItemText);
			final String name = mFilteredList.get(position).Name;
			if (mFilter != null) {
				final StringBuilder html = new StringBuilder();
				final String source = name.toUpperCase();
				final String substr = mFilter.toUpperCase();
				int prev = 0;
				// Positions found in the uppercased copy are used to cut the original name, which
				// keeps its case. Example: "Klondike" with filter "on" gives
				// "Kl<b><u>on</u></b>dike".
				int curr = source.indexOf(substr);
				final int len = mFilter.length();				
				while (curr >= 0) {
					if (curr > prev)
						html.append(name.substring(prev, curr));
					
					html.append("<b><u>");
					// Searching resumes after the match, so overlapping matches are not
					// highlighted twice.
					prev = curr + len;
					html.append (name.substring(curr, prev));
					html.append("</u></b>");
					curr = source.indexOf(substr, prev);
				}
				
				html.append(name.substring(prev));
				
				text.setText(Html.fromHtml(html.toString()));
			} else
				text.setText(name);
			
			// The icon comes from GameResources.isFavorite, so it reflects the current favorites
			// each time the row is drawn.
			int resId = mGames.isFavorite(game.Id)? R.drawable.icon_game_favorite : R.drawable.icon_game;

			final ImageView icon = (ImageView) convertView.findViewById(R.id.SelectGameItemIcon);
			icon.setImageResource(resId);
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mFilteredList.get(position) != null ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows make some items disabled, which this reports even when the list has no
		// headers.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mFilteredList.get(position) != null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are notified each time the filtered list is rebuilt.
		DataSetObserverList.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		DataSetObserverList.remove(observer);
	}
	

}
