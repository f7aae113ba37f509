/*
 * Shows the eight built-in card back designs in a grid, highlights the one in use and stores a new
 * choice when a cell is tapped. The constructor renders every sample bitmap once, then attaches
 * the adapter to the given GridView as both adapter and click listener, so creating it is all a
 * caller needs to do. getView draws the cached bitmaps and picks each cell's background by
 * comparing its position with mCardData.mBackNumber. onItemClick saves the tapped position to the
 * default shared preferences, updates mBackNumber and redraws the grid so the highlight moves.
 */
package com.telsafen.android.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.telsafen.android.solitaires.CardData;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.ui.R;

import java.util.ArrayList;

public class CardBackAdapter implements ListAdapter, AdapterView.OnItemClickListener {
	private ArrayList<DataSetObserver> mDataSetObservers;
	private final Context mContext;
	private final GridView mGrid;
	private final CardData mCardData;
	private Bitmap [] mSamples;
	
	public CardBackAdapter(Context context, GridView grid) {
		super();
		mDataSetObservers = new ArrayList<DataSetObserver>();
		mContext = context;
		mGrid = grid;
		mSamples = new Bitmap[8];
		CardData data = null;
		try {
			data = new CardData(CardSize.NORMAL,context, null, false);
			// Eight fixed back designs, indexed 0 to 7; the index is the value stored under
			// CardData.CARD_BACK_KEY and compared with mBackNumber.
			for (int i=0; i<mSamples.length; i++)
				mSamples[i] = new CardBack(i).createBitmap(context, data);
		} catch (CardData.InvalidSizeException e) {
			e.printStackTrace();
		}
		// If CardData construction failed this stays null, so click handling and getView check it.
		mCardData = data;
		// Attached only after mSamples and mCardData are set, because the grid may call getCount
		// and getView as soon as it has an adapter.
		mGrid.setAdapter(this);
		mGrid.setOnItemClickListener(this);	
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the positions themselves (see getItemId), and the set of eight never changes, so
		// they stay stable.
		return true;
	}

	@Override
	public boolean isEmpty() {
		return mSamples.length==0;
	}

	@Override
	public int getCount() {
		return mSamples.length;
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
	public Object getItem(int position) {
		// Items are identified by position alone; callers get no data object.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a cell only when the grid has no recycled view to reuse.
		if (convertView==null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.cardback_view, null);
		}
		
		// A sample is null when CardData could not be built; the image view is then left as it is.
		if (mSamples[position]!=null) {
			ImageView image = (ImageView) convertView.findViewById(R.id.CardBackSample);
			image.setImageBitmap(mSamples[position]);		
		}
		
		// With mBackNumber 3, cell 3 gets current_card_back and the other seven get
		// passive_card_back.
		convertView.setBackgroundResource(mCardData!=null && position==mCardData.mBackNumber
				? R.drawable.current_card_back 
				: R.drawable.passive_card_back);
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.add(observer);		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// indexOf gives -1 for an observer that was never registered, so such a call does nothing.
		int index = mDataSetObservers.indexOf(observer);
		if ((index>=0) && (index<mDataSetObservers.size()))
			mDataSetObservers.remove(index);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mCardData!=null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt(CardData.CARD_BACK_KEY, position);
			// The preference is committed before the in-memory back number changes, so the stored
			// and shown choice agree.
			edit.commit();
			
			mCardData.mBackNumber = position;
		}
		
		// Runs even without CardData, so every cell rebinds and the highlight moves off the old
		// cell.
		mGrid.invalidateViews();	
	}
}
