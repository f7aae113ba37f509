/*
 * Lays out the game screen's children by id in this view's own coordinates, and picks a portrait
 * or a landscape arrangement from the view's aspect ratio. In portrait, the toolbar runs along the
 * bottom as a horizontal strip, the ad sits centred at the top, the title goes under the ad, and
 * the game area fills what is left. In landscape, the toolbar becomes a vertical strip on the side
 * chosen in preferences. The ad goes in a top corner and the title fills the space beside it, with
 * the area below both. The card-move view is placed last, at the rectangle it reports itself.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GameViewGroup extends ViewGroup {

	/**
	 * Id the ad child must carry so that layout can find it; it is placed only while visible.
	 */
	public final static int AD_VIEW_ID = 12306;  

	private final Context mContext;

	public GameViewGroup(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public GameViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public GameViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;    

		// Children are laid out in this view's own coordinates
		left = 0;
		top = 0;
		right = width;
		bottom = height;
  
		// A strictly taller view takes the portrait branch, so a square view is laid out as
		// landscape.
		if(width < height) {
			//Вертикальная ориентация
			Toolbar toolbar = (Toolbar) findViewById(R.id.GameToolbar);			
			if(toolbar != null) {
				// Switches the toolbar to a horizontal row, for both drawing and touch mapping,
				// before its strip is placed.
				toolbar.setVertical(false);
				int h = toolbar.getHorizontalHeight();
				toolbar.layout(0, height - h, width, height);
				// The area's bottom stops above the toolbar: with height 800 and a strip 60 high,
				// the toolbar spans 740..800 and the area ends at 740.
				bottom = height - h;			
			}
			
			View adView = findViewById(AD_VIEW_ID);
			if(adView != null && adView.getVisibility() == View.VISIBLE) {
				// UNSPECIFIED specs let the ad report its natural size; with width 480 and ad
				// width 320, x = 80 centres it.
				int wwSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int whSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				adView.measure(wwSpec, whSpec);			 
				int h = adView.getMeasuredHeight();
				int w = adView.getMeasuredWidth();
				int x = left + (width - w)/2;
				adView.layout(x, top, x + w, top + h);
				// Moves top below the ad, so the title and area stack beneath it.
				top += h;
			}
			
			Title title = (Title) findViewById(R.id.GameTitle);
			if(title != null) {			    
				int h = title.getMinHeight(); 
				title.layout(left, top, right, top + h);
				top += h;
			}

			View arrea = findViewById(R.id.GameArrea);
			if(arrea != null)
				arrea.layout(left, top, right, bottom);
		} else {
			// If the preference can't be read, mirror stays false and the ad goes on the left.
			boolean mirror = false;
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		    	mirror = prefs.getBoolean(getResources().getString(R.string.pref_mirror), false);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }

			int toolbarWidth = 0;

			Toolbar toolbar = (Toolbar) findViewById(R.id.GameToolbar);
			if(toolbar != null) {
				toolbar.setVertical(true);

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				// A missing value defaults to "0", which puts the toolbar on the left; any other
				// stored value puts it on the right.
				String v = pref.getString(mContext.getString(R.string.pref_landscape_toolbar_key), "0");
				
				// With width 800 and toolbarWidth 90 on the left, the toolbar spans 0..90 and the
				// remaining region starts at left 90.
				toolbarWidth = toolbar.getVerticalWidth();
				if(v.equals("0")) {
					toolbar.layout(left, top, left + toolbarWidth, bottom);
					left += toolbarWidth;
				} else {
					toolbar.layout(right - toolbarWidth, top, right, bottom);
					right -= toolbarWidth;
				}
			}
			
			int adw = 0;
			int adh = 0;
			View adView = findViewById(AD_VIEW_ID);			
			if(adView != null && adView.getVisibility() == View.VISIBLE) {
				int wwSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int whSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				adView.measure(wwSpec, whSpec);		
				adh = adView.getMeasuredHeight();
				adw = adView.getMeasuredWidth();
				// The ad sits at the top-left of the remaining region, or flush with its right
				// edge when mirrored.
				int x = left;
				if(mirror)
					x = right - adw;
				adView.layout(x, top, x + adw, top + adh);
			}
		    
			int titleHeight = 0;
			Title title = (Title) findViewById(R.id.GameTitle);
			if(title != null) {
				// Title height is raised to the ad's height so the area starts below both: min 40
				// and ad 50 give 50.
				titleHeight = title.getMinHeight();
				if(titleHeight < adh)
					titleHeight = adh;
				if(mirror)
					title.layout(left, top, right - adw, top + titleHeight);
				else
					title.layout(left + adw, top, right, top + titleHeight);
			}

			View arrea = findViewById(R.id.GameArrea);
			if(arrea != null)
				arrea.layout(left, top + titleHeight, right, bottom);
		}

		// Placed from its own reported rect, independent of the regions computed above.
		CardMoveView moveView = (CardMoveView) findViewById(R.id.GameCardMove);
		
		Rect r = moveView.getRect();
		moveView.layout(r.left, r.top, r.right, r.bottom);		
	}
}
