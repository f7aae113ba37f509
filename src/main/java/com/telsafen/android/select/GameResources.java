/*
 * Loads the game catalog from a raw resource into groups sorted by name and into one sorted list
 * of all games. It owns the Favorites set and initializes it only after the catalog exists, so id
 * lookups can succeed. doCommand dispatches the demo, rules, play, add-favorite and
 * remove-favorite commands. Play records the last started game and a counter of consecutive starts
 * in preferences, and ten consecutive starts add the game to favorites. The listener is notified
 * after play, after a successful add, or after a confirmed removal.
 */
package com.telsafen.android.select;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.DemoActivity;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.PlayActivity;
import com.telsafen.android.solitaires.RulesDialog;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public class GameResources implements GameList {

	public static final String LAST_GAME_ID = "LAST_GAME_ID";
	private static final String LAST_GAME_START_COUNTER = "LAST_GAME_START_COUNTER";
	
	final Activity mActivity;
	final Vector<GamesGroupElement> mAllGames;
	final GamesGroup[] mGroups;

	final Favorites mFavorites = new Favorites();

	GameResources(Activity activity) throws IOException {
		mActivity = activity;
		final Resources res = activity.getResources();
		InputStream stream = res.openRawResource(R.raw.games_list);
		// The first byte is the group count. On an empty stream, read returns -1 and the array
		// allocation throws.
		final int size = stream.read();
		mGroups = new GamesGroup[size];
		try {
			// Groups are read one after another from the same stream, and each gets id i << 8 from
			// its position in the file before sorting.
			for (int i = 0; i < size; i++)
				mGroups[i] = new GamesGroup(res, stream, i);
		} finally {
			stream.close();
		}

		// Sorting happens after the ids are assigned, so a group's position in mGroups no longer
		// matches its id.
		Arrays.sort(mGroups);
		mAllGames = new Vector<GamesGroupElement>();
		for (GamesGroup group : mGroups)
			for (GamesGroupElement element : group.Game)
				mAllGames.add(element);

		Collections.sort(mAllGames);

		// Must come after mGroups is filled, since init resolves the stored ids through
		// getGameById.
		mFavorites.init(activity, this);
	}

	@Override
	public GamesGroupElement getGameById(int id) {
		// Masking keeps only the group bits. Example: id 0x0D02 gives 0x0D00, which matches group
		// 13. The scan is linear because the sorted array can no longer be indexed by group
		// number.
		int group_id = (id & 0xff00);
		for (GamesGroup group : mGroups)
			if (group.Id == group_id) {
				for (GamesGroupElement element : group.Game)
					if (element.Id == id) return element;
				// Group ids are unique, so the search stops after the first matching group even if
				// no element matched.
				break;
			}

		return null;
	}

	public void doCommand (int command, GamesGroupElement element, 
			FavoritesChangeListener listener) {
		switch (command) {
		case Command.DEMO: 
			Demo(element);
			break;
		case Command.RULES:
			Rules(element);
			break;
		case Command.START: 
			Play(element, listener);
			break;
		case Command.ADD_TO_FAVOTITES: 
			// The listener is called only when the game was actually added, not when it was
			// already a favorite.
			if (mFavorites.addAndStore(element) && (listener != null))
				listener.onFavoritesChanged();
			break;
		case Command.REMOVE_FAVOTITE: 
			removeFromFavorites(element, listener);
			break;
		}
	}

	private void removeFromFavorites(GamesGroupElement element,
			FavoritesChangeListener listener) {
		// The removal runs only after the user confirms in the question dialog.
		Utils.Question(mActivity, 
				R.string.remove_from_favorites, 
				element.Name,
				-1, 
				new RemoveFromFavorites (element, listener));
	}

	private class RemoveFromFavorites implements DialogInterface.OnClickListener {

		private final GamesGroupElement removeElement;
		private final FavoritesChangeListener mListener;

		public RemoveFromFavorites(GamesGroupElement element, FavoritesChangeListener listener) {
			removeElement = element;
			mListener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {			
			// Vector.remove(Object) uses equals, which GamesGroupElement does not override, so the
			// element is matched by reference.
			mFavorites.remove(removeElement);
			mFavorites.store();
			dialog.dismiss();
			
			if (mListener != null)
				mListener.onFavoritesChanged();
		}		
	}

	private void Play(GamesGroupElement element, FavoritesChangeListener listener) {
		final Intent intent = new Intent(mActivity, PlayActivity.class);
		Game.putExtra(intent, element.Id, element.Type, element.Name, 
				element.Position,
				element.RuleSize, 
				element.DemoSize, 
				element.HelpSize);

		mActivity.startActivityForResult(intent, Command.PLAY_ACTIVITY);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		final int last_game = pref.getInt(LAST_GAME_ID, -1);
		int count = pref.getInt(LAST_GAME_START_COUNTER, 0);
		final SharedPreferences.Editor editor = pref.edit();

		// The counter tracks consecutive starts of the same game. Example: starting A nine times,
		// then B, then A again leaves A's count at 1, not 10.
		if (last_game == element.Id)
			count++;
		else {
			count = 1;
			editor.putInt(LAST_GAME_ID, element.Id);
		}

		editor.putInt(LAST_GAME_START_COUNTER, count);
		editor.commit();

		// a game started often enough in a row becomes a favorite
		if (count >= 10) {
			// The check is by Id, so a game that is already a favorite is not added twice.
			boolean exists = false;
			for (GamesGroupElement item : mFavorites)
				if (item.Id == element.Id) {
					exists = true;
					break;
				}

			if (!exists) {
				mFavorites.add(element);
				Collections.sort(mFavorites);
				mFavorites.store();
			}
		}
		
		// This is called even when the favorites did not change, which lets the listener refresh
		// the last-game row.
		if (listener != null)
			listener.onFavoritesChanged();
	}

	private void Rules(GamesGroupElement element) {
		// Help text follows the rule and demo data. Example: Position 1000, RuleSize 200 and
		// DemoSize 50 give offset 1250.
		final int off = element.Position + element.RuleSize + element.DemoSize;
		RulesDialog.show(mActivity, element.Name, off, element.HelpSize);
	}

	private void Demo(GamesGroupElement element) {
		final Intent intent = new Intent(mActivity, DemoActivity.class);
		Game.putExtra(intent, element.Id, element.Type, element.Name, element.Position,
				element.RuleSize, 
				element.DemoSize, element.HelpSize);
		mActivity.startActivity(intent);
	}
	
	public boolean isFavorite(int id) {
		for (GamesGroupElement element : mFavorites)
			if (element.Id == id)
				return true;
		
		return false;
	}
}
