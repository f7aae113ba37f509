/*
 * Holds the sorted favorite games as a Vector and saves them to the default shared preferences
 * under FAVORITES_KEY. Each game is stored as four decimal digits: two for the group number and
 * two for the index within the group. init must run before setDefault() or store, because both use
 * mContext or mGameList. addAndStore rejects a game whose Id is already present, then re-sorts,
 * persists the list and shows a toast.
 */
package com.telsafen.android.select;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.R;

import java.util.Collections;
import java.util.Vector;

public class Favorites extends Vector<GamesGroupElement>{

	public static final String FAVORITES_KEY = "Favorites";
	
	private Context mContext;
	private GameList mGameList;

	private static final long serialVersionUID = 3642954620429686679L;

	// game ids: (group << 8) + index in group
	private static final int[] mDefaultIds = { 
		(13 << 8) + 2,
		(2 << 8) + 1,
		(5 << 8) + 14,
		(13 << 8) + 9,
		(7 << 8) + 18,
		(9 << 8) + 16,
		(12 << 8) + 10,
		(4 << 8) + 8
	};

	public void init(Context context, GameList game_list) {
		mContext = context;
		mGameList = game_list;
		
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String str = pref.getString(FAVORITES_KEY, null);
		if (str != null) {
			// Every four characters encode one game, and leftover characters past a multiple of
			// four are ignored. A stored empty string leaves the list empty; it does not restore
			// the defaults.
			int size = str.length() / 4;
			clear();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					// Example: the digits "1302" give (13 << 8) = 3328 here, plus the index 02 on
					// the next line, for id 3330.
					int id = ((str.charAt(i * 4) - '0') * 10 + (str.charAt(i * 4 + 1) - '0')) << 8;
					id += (str.charAt(i * 4 + 2) - '0') * 10 + (str.charAt(i * 4 + 3) - '0');

					// An id that no longer resolves to a game is dropped without notice.
					final GamesGroupElement game = mGameList.getGameById(id);
					if (game != null)
						add(game);
				}

				Collections.sort(this);
			}
		} else {
			// The default list is used only when the key has never been written.
			setDefault();
		}
	}
	
	public void init(Context context, GameList game_list, int[] default_ids) {
		mContext = context;
		mGameList = game_list;
		setDefault(default_ids);
	}

	public void setDefault() {
		setDefault(mDefaultIds);
	}

	public void setDefault(int[] default_ids) {
		clear();
		for (int i = 0; i < default_ids.length; i++) {
			final GamesGroupElement game = mGameList.getGameById(default_ids[i]);
			if (game != null)
				add(game);
		}

		Collections.sort(this);
	}

	public void store() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		final SharedPreferences.Editor editor = pref.edit();
		final StringBuilder buf = new StringBuilder();
		for (GamesGroupElement element : this) {
			// Each half is written as exactly two digits, so the round trip through init holds
			// only for group and index values 0..99.
			int id = (element.Id >> 8) & 0xff;

			buf.append ((char)(id / 10 + '0'));
			buf.append ((char)(id % 10 + '0'));

			id = element.Id & 0xff;
			buf.append ((char)(id / 10 + '0'));
			buf.append ((char)(id % 10 + '0'));
		}

		editor.putString(FAVORITES_KEY, buf.toString());
		// commit writes synchronously, so the string is saved before store returns.
		editor.commit();
	}
	
	public boolean addAndStore (GamesGroupElement element) {
		// Duplicates are detected by Id, not by reference.
		for (GamesGroupElement item : this)
			if (item.Id == element.Id) {
				Utils.Toast(mContext, R.string.already_in_favorites, element.Name);
				return false;
			}
		
		add (element);
		Collections.sort(this);
		store();
		Utils.Toast(mContext, R.string.added_to_favorites, element.Name);
		return true;		
	}

	public GameList getGameList() {
		return mGameList;
	}	
}
