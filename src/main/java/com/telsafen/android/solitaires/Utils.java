package com.telsafen.android.solitaires;

import java.io.File;
import java.io.IOException;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.telsafen.android.theme.CardSettingsActivity;
import com.telsafen.android.ui.OptionsActivity;
import com.telsafen.android.ui.R;

/**
 * Helpers shared by the screens: bitmaps, display size, dialogs, the home folder and the options
 * menu.
 */
public final class Utils {
	/**
	 * These ids are what onMenuItemSelected switches on, so they must stay distinct.
	 */
	private static final int MENU_OPTIONS = 1;
	private static final int MENU_CARDS = 2;
	private static final int MENU_TRANSLATE = 3;
	private static final int MENU_ABOUT = 4;

	private Utils() {
	}

	public static Bitmap loadBitmap(Resources res, int id) {
		return BitmapFactory.decodeResource(res, id);
	}

	/**
	 * Loads an image file scaled down by a power of two while it stays at least width x height;
	 * null when the file can't be read.
	 */
	public static Bitmap loadBitmap(String file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the size into outWidth and outHeight; no pixels are decoded.
		BitmapFactory.decodeFile(file, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// The sample size doubles while the halved image still covers the target. A 4000x3000 file
		// for 1000x700 gets 4, giving 1000x750; 8 would give 500 wide.
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		// The second pass decodes the pixels at that sample size.
		return BitmapFactory.decodeFile(file, options);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int getMinDislpaySide(Context context) {
		DisplayMetrics metrics = getDisplayMetrics(context);
		// The shorter side is the same in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Applies the orientation option: 0 follows the device, 1 portrait, 2 landscape.
	 */
	public static void setOrientation(Activity activity) {
		switch (new Settings(activity).getOrientation()) {
		case 1:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		// Any other value, 0 included, leaves the orientation to the device.
		default:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}
	}

	/**
	 * The app's folder on external storage, for the backup and the game definition files.
	 */
	public static File getHomeFolder() throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), "Solitaires");
		// An existing folder is used as is. A failed mkdirs, for example because a file has that
		// name, throws.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Can't create " + folder);
		}
		return folder;
	}

	public static void Toast(Context context, int text_id, String arg) {
		// text_id must be a format string taking arg.
		android.widget.Toast.makeText(context, context.getString(text_id, arg),
				android.widget.Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a message with an OK button; title_id -1 means no title.
	 */
	public static void Message(Context context, int text_id, int title_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// -1 stands for no title, since it is never a resource id.
		if (title_id != -1) {
			builder.setTitle(title_id);
		}
		builder.setMessage(text_id);
		builder.setPositiveButton(R.string.ok_button, null);
		builder.show();
	}

	/**
	 * Asks a Yes/No question; Yes runs the listener, title_id -1 means no title.
	 */
	public static void Question(Context context, int text_id, int title_id,
			DialogInterface.OnClickListener listener) {
		Question(context, context.getString(text_id), title_id, listener);
	}

	public static void Question(Context context, int text_id, String arg, int title_id,
			DialogInterface.OnClickListener listener) {
		Question(context, context.getString(text_id, arg), title_id, listener);
	}

	private static void Question(Context context, String text, int title_id,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title_id != -1) {
			builder.setTitle(title_id);
		}
		builder.setMessage(text);
		// Only Yes runs the listener; No just closes the dialog.
		builder.setPositiveButton(R.string.yes, listener);
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	public static void About(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.about)
				.setView(LayoutInflater.from(context).inflate(R.layout.about_view, null))
				.setPositiveButton(R.string.ok_button, null)
				.show();
	}

	/**
	 * The options menu of the select and game screens.
	 */
	public static void createMenu(Activity activity, Menu menu) {
		// Order 0 for all four keeps them in the order they are added.
		menu.add(0, MENU_OPTIONS, 0, R.string.options_menu_item);
		menu.add(0, MENU_CARDS, 0, R.string.cards).setIcon(R.drawable.icon_cardback);
		menu.add(0, MENU_TRANSLATE, 0, R.string.translate);
		menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(R.drawable.icon_about);
	}

	public static boolean onMenuItemSelected(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPTIONS:
			// The select and game screens reapply the orientation when request 1001 returns.
			activity.startActivityForResult(new Intent(activity, OptionsActivity.class), 1001);
			return true;
		case MENU_CARDS:
			// No result is needed here: the game screen's onResume picks up card changes.
			activity.startActivity(new Intent(activity, CardSettingsActivity.class));
			return true;
		case MENU_TRANSLATE:
			Translation.show(activity);
			return true;
		case MENU_ABOUT:
			About(activity);
			return true;
		}
		// False leaves any other item to the caller.
		return false;
	}
}
