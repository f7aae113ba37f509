package com.telsafen.android.solitaires;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps each game's statistics and saved state by game id. The UI thread and the saving thread
 * may store at once, so every method is synchronized.
 */
final class Storage {
	private static final String TABLE = "games";
	private static final String STATE = "state";
	private static final String[] COLUMNS = { "wins", "losses", "best_time", "series", "best_series" };

	private Storage() {
	}

	private static SQLiteDatabase open(Context context) {
		// The database is opened and closed on every call. Synchronization keeps one open at a
		// time within this class.
		SQLiteDatabase db = context.openOrCreateDatabase("games.db", Context.MODE_PRIVATE, null);
		// The table is created on first use, so every method can query without any setup.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY, wins INTEGER, "
				+ "losses INTEGER, best_time INTEGER, series INTEGER, best_series INTEGER, " + STATE + " TEXT)");
		return db;
	}

	/**
	 * Fills the game's statistics and returns its saved state, or null when there is none.
	 */
	static synchronized String load(Context context, int id, GamePlay game) {
		SQLiteDatabase db = open(context);
		// The id is passed as a bound argument, not written into the SQL.
		Cursor c = db.query(TABLE, null, "id=?", new String[] { String.valueOf(id) }, null, null, null);
		String state = null;
		// With no row, the statistics stay untouched and null is returned.
		if (c.moveToFirst()) {
			game.mStatistics.load(c);
			state = c.getString(c.getColumnIndexOrThrow(STATE));
		}
		c.close();
		db.close();
		return state;
	}

	/**
	 * Stores the statistics and the state; a null state (a won game) clears the old one.
	 */
	static synchronized void store(Context context, int id, Statistics statistics, String state) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		statistics.getContentValues(values);
		// A null state is stored as SQL NULL.
		values.put(STATE, state);
		SQLiteDatabase db = open(context);
		// replace swaps out the whole row with this id, so a null state erases the saved one.
		db.replace(TABLE, null, values);
		db.close();
	}

	/**
	 * Writes every game's statistics, then the settings.
	 */
	static synchronized void backupSave(Context context, OutputStream output) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		SQLiteDatabase db = open(context);
		Cursor c = db.query(TABLE, null, null, null, null, null, null);
		// The count goes first so restore knows how many records follow.
		out.writeInt(c.getCount());
		Statistics statistics = new Statistics();
		// One values object is reused; each game's load overwrites the same keys.
		ContentValues values = new ContentValues();
		while (c.moveToNext()) {
			statistics.load(c);
			statistics.getContentValues(values);
			// Each record is the id and then the five columns in COLUMNS order, as 4-byte ints.
			// Ten games take 4 + 10 × 24 = 244 bytes before the settings.
			out.writeInt(c.getInt(c.getColumnIndexOrThrow("id")));
			for (String column : COLUMNS) {
				out.writeInt(values.getAsInteger(column));
			}
		}
		c.close();
		db.close();
		// The settings come after the games, the order backupRestore reads them in.
		new Settings(context).store(out);
		out.flush();
	}

	/**
	 * Reads what backupSave wrote; each game's saved state stays as it is.
	 */
	static synchronized void backupRestore(Context context, InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		SQLiteDatabase db = open(context);
		// A count of zero or less restores no games.
		for (int n = in.readInt(); n > 0; n--) {
			ContentValues values = new ContentValues();
			String[] id = new String[] { String.valueOf(in.readInt()) };
			values.put("id", id[0]);
			for (String column : COLUMNS) {
				values.put(column, in.readInt());
			}
			// update writes only the id and statistics, so the state column keeps its value. A row
			// is inserted only when none exists.
			if (db.update(TABLE, values, "id=?", id) == 0) {
				db.insert(TABLE, null, values);
			}
		}
		db.close();
		new Settings(context).restore(in, (byte) 1);
	}
}
