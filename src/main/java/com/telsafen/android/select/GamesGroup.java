/*
 * Reads one catalog group from the stream: a two-byte little-endian string offset for its name, a
 * count byte, then that many game records. The group Id is its file index shifted left by eight,
 * and each game gets Id | i before the games are sorted by name. Groups compare by name, ignoring
 * case.
 */
package com.telsafen.android.select;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class GamesGroup implements Comparable<GamesGroup> {

	final String Name;
	final GamesGroupElement[] Game;
	final int Id;

	GamesGroup(Resources res, InputStream stream, int id) throws IOException {
		Id = id << 8;
		int offset = stream.read() & 0xff;
		offset += (stream.read() & 0xff) << 8;
		// offset from the first string resource id
		Name = res.getString(2131165184 + offset);
		// The count is a single byte, so a group holds at most 255 games, and indexes stay within
		// the low eight bits of the id.
		int size = stream.read();
		Game = new GamesGroupElement[size];
		for (int i = 0; i < size; i++)
			Game[i] = new GamesGroupElement(res, stream, Id | i);
		Arrays.sort(Game);
	}

	@Override
	public int compareTo(GamesGroup another) {
		return Name.compareToIgnoreCase(another.Name);
	}
}
