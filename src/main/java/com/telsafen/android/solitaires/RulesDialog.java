/*
 * Reads a game's help bytes from the raw resource and shows them as a dialog message titled with
 * the game name.
 */
package com.telsafen.android.solitaires;

import java.io.IOException;
import java.io.InputStream;

import android.app.AlertDialog;
import android.content.Context;

import com.telsafen.android.ui.R;

/**
 * Shows a game's help text: the size bytes at offset of raw/games_data, in UTF-8.
 */
public class RulesDialog {

	public static void show(Context context, String name, int offset, int size) {
		byte[] data = new byte[size];
		try {
			InputStream in = context.getResources().openRawResource(R.raw.games_data);
			in.skip(offset);
			int read = 0;
			// A read can return fewer bytes than asked, so this loops until size bytes or end of
			// stream; unread bytes stay zero.
			while (read < size) {
				int n = in.read(data, read, size - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		new AlertDialog.Builder(context)
				.setTitle(name)
				.setMessage(new String(data, java.nio.charset.StandardCharsets.UTF_8))
				.setPositiveButton(R.string.close_button, null)
				.show();
	}
}
