/*
 * Builds and shows a single-choice dialog as soon as it is constructed. Entry 0 is the built-in
 * sound and the other entries are the device's audio files from MediaStore; the checked entry is
 * the one in the stored preference. Picking an entry writes its path to the same preference key
 * and closes the dialog. mFiles and the shown names are filled in step, so an index means the same
 * file in both.
 */
package com.telsafen.android.ui;

import java.util.Vector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

/**
 * Chooses the victory sound: the built-in applause, stored as "", or a sound file of the device,
 * stored as its path.
 */
class VictorySoundDialog implements DialogInterface.OnClickListener {
	private final Context mContext;
	private final Vector<String> mFiles = new Vector<String>();

	private VictorySoundDialog(Context context) {
		mContext = context;
		Vector<String> names = new Vector<String>();
		// Index 0 pairs the empty path with the built-in name, which keeps mFiles and names
		// aligned.
		mFiles.add("");
		names.add(context.getString(R.string.default_victory_sound));

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mFiles.add(cursor.getString(0));
				names.add(cursor.getString(1));
			}
			cursor.close();
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String current = preferences.getString(context.getString(R.string.pref_select_victory_sound), "");
		// indexOf returns -1 when the stored path is no longer among the device's files, and
		// Math.max then checks the built-in entry instead.
		new AlertDialog.Builder(context)
				.setSingleChoiceItems(names.toArray(new String[names.size()]), Math.max(0, mFiles.indexOf(current)), this)
				.setNegativeButton(R.string.cancel_button, null)
				.show();
	}

	static void show(Context context) {
		new VictorySoundDialog(context);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString(mContext.getString(R.string.pref_select_victory_sound), mFiles.get(which))
				.commit();
		dialog.dismiss();
	}
}
