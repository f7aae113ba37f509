/*
 * Reads the ids of all external images once, in the constructor, and serves them to a grid in
 * cursor order. Each cell is an ImageView showing that image's mini thumbnail, fetched each time
 * the cell is bound. The constructor makes the adapter the grid's click listener, and a tap passes
 * the tapped image's id to the listener's onGalleryImageSelected.
 */
package com.telsafen.android.background;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The grid of the device's images; a tap reports the image's id. With no images the grid is
 * empty.
 */
public class ImageGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	public interface Listener {
		void onGalleryImageSelected(int id);

		void onImagePathSelected(String imgPath);
	}

	private final Context mContext;
	private final Listener mListener;
	/**
	 * Starts empty, so getCount is 0 when the query gives a null cursor.
	 */
	private int[] mIds = new int[0];

	/**
	 * @param folder not used: the grid shows all images
	 */
	public ImageGridAdapter(Context context, GridView grid, Listener listener, String folder) {
		mContext = context;
		mListener = listener;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, null, null);
		if (cursor != null) {
			// Sized from the row count; the loop stores one id per row, read from the only
			// requested column.
			mIds = new int[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				mIds[i] = cursor.getInt(0);
			}
			cursor.close();
		}

		grid.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		return mIds.length;
	}

	@Override
	public Object getItem(int position) {
		return mIds[position];
	}

	@Override
	public long getItemId(int position) {
		return mIds[position];
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; any other view is replaced.
		ImageView image = (view instanceof ImageView) ? (ImageView) view : new ImageView(mContext);
		// A thumbnail is scaled to the column width, keeping its shape.
		image.setAdjustViewBounds(true);
		// The thumbnail is fetched synchronously, once per bind.
		image.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
				mIds[position], MediaStore.Images.Thumbnails.MINI_KIND, null));
		return image;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mListener.onGalleryImageSelected(mIds[position]);
	}
}
