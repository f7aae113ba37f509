/*
 * Shows a prompt inviting the user to help translate the app and, if they agree, opens a
 * translation web page through a view intent. The listener carries the context from show to
 * startTranslationPage, since the click callback receives only the dialog.
 */
package com.telsafen.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telsafen.android.ui.R;

public class Translation {

	public static void show(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.translate_message);
		// A null listener still lets Cancel close the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.translate, new TranslateButtonListener(context));
		builder.show();
	}

	public static void startTranslationPage(Context context) {
		Uri translate = Uri.parse("http://solitaire-site.example/translation.html");
		// ACTION_VIEW on a web address is handled by an installed browser.
		Intent intent = new Intent(Intent.ACTION_VIEW, translate);
		context.startActivity(intent);
	}

	private static class TranslateButtonListener 
		implements DialogInterface.OnClickListener {

		private final Context mContext;

		TranslateButtonListener(Context context) {
			mContext = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			startTranslationPage(mContext);
		}
	}
}
