/*
 * Resolves a packed id, which is the group number shifted left by eight plus the index within the
 * group, to its game.
 */
package com.telsafen.android.select;

public interface GameList {

	public GamesGroupElement getGameById(int id);
}
