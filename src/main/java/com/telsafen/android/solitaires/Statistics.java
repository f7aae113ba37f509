/*
 * Keeps one game's win and loss counts, best time and winning streaks in memory, formats them as
 * display strings, and moves them to and from a database row through the same five column names.
 * win and lose update the counts and streak, and each win also asks Backup to run its scheduled
 * backup.
 */
package com.telsafen.android.solitaires;

import android.content.ContentValues;
import android.database.Cursor;

public class Statistics {
	private int mWins;
	private int mLosses;
	private int mBestTime;
	private int mCurrentSeries;
	private int mBestSeries;

	public Statistics() {
	}

	public void clear() {
		mWins = 0;
		mLosses = 0;
		mBestTime = 0;
		mCurrentSeries = 0;
		mBestSeries = 0;
	}

	/**
	 * The percentage is in integer hundredths and truncated: 2 wins and 1 loss give 10000*2/3 =
	 * 6666, shown as "2 (66.66%)". With no games at all only "0" is shown.
	 */
	public String getWins() {
		if( mWins == 0 )
			return (mLosses == 0)? "0" : "0 (0.00%)"; 

		if( mLosses == 0 )
			return String.format("%d (100.00%%)", mWins);

		int p = 10000*mWins/(mWins + mLosses);
		return String.format("%d (%d.%02d%%)", mWins, p/100, p % 100);
	}

	public String getLosses() {
		if( mLosses == 0 )
			return (mWins == 0)? "0" : "0 (0.00%)"; 

		if( mWins == 0 )
			return String.format("%d (100.00%%)", mLosses);

		// The loss share is 10000 minus the truncated win share, so the two add to 100.00%: 2 wins
		// and 1 loss give 3334, shown as "1 (33.34%)".
		int p = 10000 - (10000*mWins)/(mWins + mLosses);
		return String.format("%d (%d.%02d%%)", mLosses, p/100, p%100);
	}

	public String getTotal() {
		return Integer.toString(mWins+mLosses);
	}

	public String getBestTime() {
		// Best time is in seconds, with 0 meaning none yet: 125 shows as "2:05".
		return (mBestTime == 0)? "-" : String.format("%d:%02d", mBestTime/60, mBestTime%60);
	}

	public String getCurrentSeries() {
		return Integer.toString(mCurrentSeries);
	}

	public String getBestSeries() {
		return Integer.toString(mBestSeries);
	}

	public void win(GamePlay game, int time) {
		mWins++;

		mCurrentSeries++;
		if( mCurrentSeries > mBestSeries )
			mBestSeries = mCurrentSeries;

		// A time of 0 or less never becomes the best time, and any positive time replaces an unset
		// best.
		if( (time > 0) && ((mBestTime <= 0) || (time < mBestTime)) )
			mBestTime = time;

		Backup.backupBySchedule(game.mActivity);
	}

	public void lose(GamePlay game) {
		mLosses++;
		// A loss ends the current streak but keeps the best streak.
		mCurrentSeries = 0;
	}

	/**
	 * These column names must match the ones load reads.
	 */
	public void getContentValues(ContentValues values) {
		values.put("wins", Integer.valueOf(mWins));
		values.put("losses", Integer.valueOf(mLosses));
		values.put("best_time", Integer.valueOf(mBestTime));
		values.put("series", Integer.valueOf(mCurrentSeries));
		values.put("best_series", Integer.valueOf(mBestSeries));
	}

	public void load(Cursor c) {
		mWins = c.getInt(c.getColumnIndexOrThrow("wins"));
		mLosses = c.getInt(c.getColumnIndexOrThrow("losses"));
		mBestTime = c.getInt(c.getColumnIndexOrThrow("best_time"));
		mCurrentSeries = c.getInt(c.getColumnIndexOrThrow("series"));
		mBestSeries = c.getInt(c.getColumnIndexOrThrow("best_series"));
	}
}
