/*
 * Shows a dialog with a grid of color swatches and reports the tapped color with the caller's id.
 * The object is its own grid adapter: the first cells show the colors, and one extra last cell
 * opens a ColorEditor. A color accepted in that editor comes back through onColorSelected, is
 * appended as a new swatch and the grid refreshes, while the chooser stays open.
 */
package com.telsafen.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class ColorChooser implements 
	ListAdapter, AdapterView.OnItemClickListener, ColorSelectListener {
		
	private final Context mContext;
	private Dialog mDialog;
	private final ColorSelectListener mListener;
	private final GridView mGridView;
	private int[] mColors;
	private final int mId;
	private ArrayList<DataSetObserver> mObserverList = new ArrayList<DataSetObserver>();
	
	/**
	 * Each instance copies these 27 colors into mColors, so added colors never change this table.
	 */
	private final static int[] mStandardColors = new int[] {
			0xFF000000, 
			0xFF444444,
			0xFF888888,
			0xFFCCCCCC,
			0xFFFFFFFF,			
			
			0xFF7F0000,
			0xFFFF0000,
			0xFF00FF00,
			0xFF007F00,
			0xFF0000FF,
			
			0xFF00007F,
			0xFFFF7F7F,
			0xFFFF6A00,
			0xFFFFE97F,
			0xFFFFD800,
			
			0xFF7F6A00,
			0xFFB6FF00,
			0xFF00FF90,
			0xFF00FFFF,
			0xFF007F7F,
			
			0xFF0094FF,
			0xFFA17FFF,
			0xFFB200FF,
			0xFF7F006E,
			0xFFFF00DC,
			
			0xFFFF006E,
			0xFF7F0037,
		};
	
	private ColorChooser(Context context, int id, ColorSelectListener listener) {
		super();
		
		mContext = context;
		mListener = listener;
		mId = id;
		mColors = new int[mStandardColors.length];
		System.arraycopy(mStandardColors, 0, mColors, 0, mStandardColors.length);
		
		mDialog = new Dialog(context);
		mDialog.setContentView(R.layout.color_select);		
		mGridView = (GridView)mDialog.findViewById(R.id.ColorSelectGrid);
		mGridView.setAdapter(this);
		mGridView.setOnItemClickListener(this);
	}
	
	public static void show(Context context, int id, ColorSelectListener listener) {
		ColorChooser ch = new ColorChooser(context, id, listener);
		ch.mDialog.show();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObserverList.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A missing observer gives -1 from indexOf and is ignored.
		int index = mObserverList.indexOf(observer);
		if ((index >= 0) && (index < mObserverList.size())) {
			mObserverList.remove(index);
		}
	}

	@Override
	public int getCount() {
		// One cell beyond the colors: 27 swatches give 28 cells, with position 27 as the add cell.
		return mColors.length + 1;
	}

	@Override
	public Object getItem(int location) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Two view types keep recycled ColorPreview cells apart from the add cell's inflated
		// layout.
		return position < mColors.length ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (position < mColors.length) {
			ColorPreview preview;
			if (view == null) {
				preview = new ColorPreview(mContext);
				view = preview;
				view.setMinimumWidth(50);
			}
			else
				preview = (ColorPreview)view;
			
			preview.setColor(mColors[position]);
		} else if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.color_add_item, null);
		}

		view.setMinimumHeight(50);
		return view;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Swatch taps report the color and close the dialog; the add cell opens the editor with
		// opaque black, alpha hidden, and this chooser as its listener.
		if (position < mColors.length) {
			// With no listener a swatch tap does nothing and the dialog stays open.
			if (mListener != null) {
				mListener.onColorSelected(mId, mColors[position]);
				mDialog.dismiss();
			}
		} else
			ColorEditor.show(mContext, this, mId, 0xFF000000, true);
	}

	@Override
	public void onColorSelected(int id, int color) {
		// Grows the array by one and puts the new color last, just before the add cell; the id
		// from the editor is not used.
		int[] oldColors = mColors;
		int count = oldColors.length;
		mColors = new int[count + 1];
		System.arraycopy(oldColors, 0, mColors, 0, count);
		mColors[count] = color;
		// Observers are told the data changed before the grid redraws its views.
		for (DataSetObserver observer : mObserverList)
			observer.onChanged();
		
		mGridView.invalidateViews();
	}	
}
