/*
 * Reads the game's options from the app's default shared preferences, each under a key taken from
 * string resources and with a built-in default, and packs most of them into a compact binary block
 * that can be unpacked again. store writes the block and restore reads one back, so both must keep
 * the same byte layout and flag bits. restore stages every value in one editor and commits once at
 * the end. The last backup time sits beside the options under a fixed key.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsafen.android.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Settings {
	/**
	 * A fixed key rather than a resource string, so it stays outside the keys that store and
	 * restore carry.
	 */
	private static final String LAST_BACKUP_DATE = "LAST_BACKUP_DATE";


	private final SharedPreferences mPreferences;
	private final Context mContext;

	public Settings(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isDealAnimation() {
		return mPreferences.getBoolean(mContext.getString(R.string.pref_deal_animation), true);
	}

	public boolean isAnimation() {
		return mPreferences.getBoolean(mContext.getString(R.string.pref_animation), true);
	}

	public boolean isMirrorLayout() {
		return mPreferences.getBoolean(mContext.getString(R.string.pref_mirror), false);
	}

	public boolean isHidePackSize() {
		return mPreferences.getBoolean(mContext.getString(R.string.pref_hide_pack_size), false);
	}

    public boolean isHidePackRedeal() {
        return mPreferences.getBoolean(mContext.getString(R.string.pref_hide_pack_redeal), false);
    }

    public boolean isMoveByTapping() {
        return mPreferences.getBoolean(mContext.getString(R.string.pref_move_by_tapping), false);
    }

	public boolean isEnableMovementSound() {
		return mPreferences.getBoolean(mContext.getString(R.string.pref_movement_sound), false);
	}

	/**
	 * Kept as an int, unlike autoplay and orientation, which are kept as strings; 5 when unset.
	 */
	public int getSoundLevel() {
		return mPreferences.getInt(mContext.getString(R.string.pref_sound_level), 5);
	}

	/**
	 * The value is stored as text, so it is parsed here; an unset key gives "1", and any text that
	 * is not a whole number also falls back to 1 after printing the trace.
	 */
	public int getAutoplay() {
		int res;
		try {
			String text = mPreferences.getString(mContext.getString(R.string.pref_autoplay),"1");
			res = Integer.parseInt(text);
		} catch (Exception e) {
			e.printStackTrace();
			res = 1;
		} 
		return res;
	} 

	/**
	 * Same parse as getAutoplay, with 0 as both the unset default and the fallback.
	 */
	public int getOrientation() {
		int res;
		try {
			String text = mPreferences.getString(mContext.getString(R.string.pref_orientation),"0");
			res = Integer.parseInt(text);
		} catch (Exception e) {
			e.printStackTrace();
			res = 0;
		} 
		return res;
	} 

	/**
	 * Returns null when the victory sound switch is off, otherwise the trimmed chosen path, which
	 * is empty if none was chosen; the statistics dialog plays its bundled applause for the empty
	 * case.
	 */
	public String getVictorySound() {
		if( mPreferences.getBoolean(mContext.getString(R.string.pref_victory_sound), false) )
			return mPreferences.getString(mContext.getString(R.string.pref_select_victory_sound), "").trim();
		return null;
	}

	public boolean isBackupEnabled() {
		return mPreferences.getBoolean(mContext.getString(R.string.pref_backup_statistics), true);
	}

	/**
	 * 0 means no backup time has been recorded.
	 */
	public long getLastBackupTime() {
		return mPreferences.getLong(LAST_BACKUP_DATE, 0);
	}

	public void setLastBackupTime(long time) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putLong(LAST_BACKUP_DATE, time); 
		// commit writes synchronously before returning.
		editor.commit(); 
	}


	/**
	 * One bit per option in byte 0 of the stored block; bit 0x01 is not given a meaning.
	 */
	private static final byte DEAL_ANIMATION_FLAG = (byte) 0x80;
	private static final byte ANIMATION_FLAG = (byte) 0x40;
	private static final byte MIRROR_LAYOUT_FLAG = (byte) 0x20;
	private static final byte HIDE_PACK_SIZE_FLAG = (byte) 0x10;
	private static final byte MOVEMENT_SOUND_FLAG = (byte) 0x08;
	private static final byte VICTORY_SOUND_FLAG = (byte) 0x04;
	private static final byte MOVE_BY_TAPPING_FLAG = (byte) 0x02;


	/**
	 * Writes one 5-byte block: the flags in byte 0, then autoplay, orientation and sound level in
	 * bytes 2 to 4. If the victory sound is on, a two-byte big-endian length and the path bytes
	 * follow.
	 */
	public void store(OutputStream out) throws IOException {
		// A new array starts zeroed, so only the set options show up as bits and byte 1 stays 0.
		byte[] data = new byte[5];

		if( isDealAnimation() )
			data[0] |= DEAL_ANIMATION_FLAG;

		if( isAnimation() )
			data[0] |= ANIMATION_FLAG;

		if( isMirrorLayout() )
			data[0] |= MIRROR_LAYOUT_FLAG;

		if( isHidePackSize() )
			data[0] |= HIDE_PACK_SIZE_FLAG;

		if( isEnableMovementSound() )
			data[0] |= MOVEMENT_SOUND_FLAG;

        if( isMoveByTapping() )
            data[0] |= MOVE_BY_TAPPING_FLAG;

		String victory_sound = getVictorySound();
		if( victory_sound != null )
			data[0] |= VICTORY_SOUND_FLAG;

		// Each int is narrowed to one byte and keeps only its low 8 bits, so restore gets the same
		// number back only for values from -128 to 127.
		data[2] = (byte) getAutoplay();
		data[3] = (byte) getOrientation();
		data[4] = (byte) getSoundLevel();

		out.write(data);

		if( victory_sound != null ) {
			// getBytes encodes with the platform default charset, and restore decodes with new
			// String using the same default.
			byte[] victory_data = victory_sound.getBytes();

			// Reuses the first two bytes of the already written block array for the length; a
			// 300-byte path gives 0x01 then 0x2C.
			data[0] = (byte) ((victory_data.length >> 8) & 0xFF);
			data[1] = (byte) (victory_data.length & 0xFF);
			out.write(data, 0, 2);
			if( victory_data.length > 0 )
				out.write(victory_data);
		}
	}

	/**
	 * Expects exactly the layout store writes: a 5-byte block, then the 2-byte length and the path
	 * bytes only when the victory flag bit is set.
	 */
	public void restore(InputStream in, byte version) throws IOException {
		byte[] data = new byte[5];
		SharedPreferences.Editor editor = mPreferences.edit();

		in.read(data);

		// DEAL_ANIMATION_FLAG is negative as a byte, but both operands of & are sign-extended
		// alike, so the result is nonzero exactly when that bit is set in data[0].
		editor.putBoolean(mContext.getString(R.string.pref_deal_animation), (data[0] & DEAL_ANIMATION_FLAG) != 0);
		editor.putBoolean(mContext.getString(R.string.pref_animation), (data[0] & ANIMATION_FLAG) != 0);
		editor.putBoolean(mContext.getString(R.string.pref_mirror), (data[0] & MIRROR_LAYOUT_FLAG) != 0);
		editor.putBoolean(mContext.getString(R.string.pref_hide_pack_size), (data[0] & HIDE_PACK_SIZE_FLAG) != 0);
		editor.putBoolean(mContext.getString(R.string.pref_movement_sound), (data[0] & MOVEMENT_SOUND_FLAG) != 0);
		editor.putBoolean(mContext.getString(R.string.pref_victory_sound), (data[0] & VICTORY_SOUND_FLAG) != 0);
		editor.putBoolean(mContext.getString(R.string.pref_move_by_tapping), (data[0] & MOVE_BY_TAPPING_FLAG) != 0);

        if( isMoveByTapping() )
            data[0] |= MOVE_BY_TAPPING_FLAG;

		// Autoplay and orientation go back as strings to match how getAutoplay and getOrientation
		// read them; sound level goes back as an int.
		editor.putString(mContext.getString(R.string.pref_autoplay), Integer.toString(data[2]));
		editor.putString(mContext.getString(R.string.pref_orientation), Integer.toString(data[3]));
		editor.putInt(mContext.getString(R.string.pref_sound_level), data[4]);

		if( (data[0] & VICTORY_SOUND_FLAG) != 0 ) {
			in.read(data, 0, 2);
			// Masks each byte to 0..255 before joining, so 0x01 0x2C gives 300 rather than a
			// negative number.
			int length = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF); 
			String sound;
			// A zero length stores an empty path, which getVictorySound returns as empty so the
			// dialog plays the bundled applause.
			if( length > 0 ) {
				byte[] victory_data = new byte[length];
				in.read(victory_data);
				sound = new String(victory_data);
			}
			else
				sound = "";
			editor.putString(mContext.getString(R.string.pref_select_victory_sound), sound);
		}
		// Nothing is saved until this single commit, so an IOException thrown by a read above
		// leaves the stored preferences unchanged.
		editor.commit();
	}
}
