/*
 * Shows a cancelable dialog holding an image grid and turns the user's pick into a file path for a
 * GalleryResultListener. show inflates the grid layout, wires an ImageGridAdapter to this object
 * as its listener, then shows the AlertDialog and stores it. The adapter reports either a
 * MediaStore image id or a ready path; both callbacks close the dialog first and then hand a
 * non-null path to the listener.
 */
package com.telsafen.android.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.telsafen.android.background.ImageGridAdapter;
import com.telsafen.android.ui.R;

public class GalleryDialog implements ImageGridAdapter.Listener {
	private final Context mContext;

	private GalleryResultListener mResultListener;

	private AlertDialog mDialog;

	private GalleryDialog(Context context, GalleryResultListener listener,
			GridView gridView) {
		mContext = context;
		mResultListener = listener;

		gridView.setAdapter(new ImageGridAdapter(context, gridView, this, null));
	}

	public static void show(Context context, GalleryResultListener listener) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.gallery_grid_view, null);

		GalleryDialog dialog = new GalleryDialog(context, listener,
				(GridView) view.findViewById(R.id.GalleryGrid));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setTitle(R.string.select_image);

		// Stored only after show returns; both callbacks dismiss the dialog through this field.
		dialog.mDialog = builder.show();
	}

	@Override
	public void onGalleryImageSelected(int id) {
		mDialog.dismiss();

		if (mResultListener != null) {
			// Looks up the DATA column for the row whose _ID equals id; with no matching row
			// nothing is reported.
			Cursor cursor = MediaStore.Images.Media
					.query(mContext.getContentResolver(),
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA },
							MediaStore.Images.Media._ID + '=' + id, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					try {
						String filename = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						if (filename != null)
							mResultListener.onGalleryResult(filename);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				cursor.close();
			}
		}
	}

	@Override
	public void onImagePathSelected(String imgPath) {
		mDialog.dismiss();

		if (mResultListener != null && imgPath != null){
			mResultListener.onGalleryResult(imgPath);
		}
	}

}
