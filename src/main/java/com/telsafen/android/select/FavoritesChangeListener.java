/*
 * Callback that GameResources invokes after a command that may have changed the favorites or the
 * last played game.
 */
package com.telsafen.android.select;

public interface FavoritesChangeListener {

	public void onFavoritesChanged();
}
