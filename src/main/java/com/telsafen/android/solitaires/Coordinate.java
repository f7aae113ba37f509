/*
 * Stores a screen alignment, a position counted in card sizes, and a flag that adds a 2-pixel gap.
 * CoordinateX and CoordinateY turn these into pixel edges.
 */
package com.telsafen.android.solitaires;

abstract class Coordinate {
	protected final static int ALIGN_LEFT = 0;
	protected final static int ALIGN_TOP = 0;
	protected final static int ALIGN_RIGHT = 1;
	protected final static int ALIGN_BOTTOM = 1;
	protected final static int ALIGN_CENTER = 2;
	protected final static int ALIGN_CENTER_HALF = 3;
	
	protected final int mType;
	protected final int mPos;
	protected final boolean mOffset;
	
	/**
	 * For the centre types, nonzero stream positions are remapped to signed steps. Values 1 to 8
	 * become -8 to -1 and values from 9 up become 1 up, so 3 gives -6 and 10 gives 2.
	 */
	Coordinate(DataSource source) {

		mType = source.mRule.getInt(2);
		int pos = source.mRule.getInt(1, 5);
		
		if ((mType >= 2) && (pos != 0))
			if (pos < 9)
				pos -= 9;
			else
				pos -= 8; 
		
		mPos = pos;
		
		mOffset = source.mRule.getFlag();
	}
	
	Coordinate() {
		mType = Coordinate.ALIGN_LEFT;
		mPos = 0;
		mOffset = false;
	}
	
	/**
	 * Centre positions are in half cards. Even 4 gives ALIGN_CENTER with 2, and odd 3 gives
	 * ALIGN_CENTER_HALF with 2. Left and right get the gap only when the position is positive.
	 */
	Coordinate(int alignType, int position) {
		switch (alignType) {
		case Coordinate.ALIGN_CENTER :
			if ((position & 1) == 0) {
				mType = Coordinate.ALIGN_CENTER;
				mPos = position / 2;
			} else {
				mType = Coordinate.ALIGN_CENTER_HALF;
				mPos = (position + 1) / 2;
			}
			mOffset = false;
			break;
		case Coordinate.ALIGN_RIGHT :
			mType = Coordinate.ALIGN_RIGHT;
			mPos = position;
			mOffset = position > 0; 
			break;
		case Coordinate.ALIGN_LEFT :
		default :
			mType = Coordinate.ALIGN_LEFT;
			mPos = position;
			mOffset = position > 0;
		}
	}
}
