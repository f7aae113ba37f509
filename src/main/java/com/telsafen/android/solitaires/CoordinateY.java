/*
 * Converts a vertical Coordinate into top and bottom pixel edges inside a border and screen
 * height, using the card height from CardData. Both methods share the alignment and gap rules, so
 * their results span one card slot.
 */
package com.telsafen.android.solitaires;

class CoordinateY extends Coordinate {
	CoordinateY(DataSource source) {
		super(source);		
	}
	
	CoordinateY(int alignType, int position) {
		super(alignType,position);
	}
	
	CoordinateY() {
		super();
	}

	/**
	 * With border 0, screen 800 and card 100, bottom alignment at 1 gives 600, and half-centre at
	 * 0 gives 350. The gap shifts the edge 2 pixels away from the anchor.
	 */
	int getTop(int top_border,int screen_height,CardData data) {
		int pos = top_border;
		
		switch (mType) {
		case Coordinate.ALIGN_TOP :
			pos += mPos * data.Height;
			if (mOffset)
				pos += 2;
			break;
		case Coordinate.ALIGN_BOTTOM :
			pos += screen_height - (mPos + 1) * data.Height;
			if (mOffset)
				pos -= 2;
			break;
		case Coordinate.ALIGN_CENTER :
			pos += screen_height / 2 + mPos * data.Height;
			if (mOffset)
				pos += mPos < 0 ? -2 : 2;
			break;
		case Coordinate.ALIGN_CENTER_HALF :
			pos += (screen_height / 2) - (data.Height / 2) + mPos * data.Height;
			if (mOffset)
				pos += mPos < 0 ? -2 : 2;
			break;
		}
		
		return pos;
	}
	
	/**
	 * This is the matching lower edge. With the same numbers, bottom alignment at 1 gives 700 and
	 * half-centre at 0 gives 450, one card height below the top.
	 */
	int getBottom(int top_border,int screen_height,CardData data) {
		int pos = top_border;
		
		switch (mType) {
		case Coordinate.ALIGN_TOP :
			pos += (mPos + 1) * data.Height;
			if (mOffset)
				pos += 2;
			break;
		case Coordinate.ALIGN_BOTTOM :
			pos += screen_height - mPos * data.Height;
			if (mOffset)
				pos -= 2;
			break;
		case Coordinate.ALIGN_CENTER :
			pos += screen_height / 2 + mPos * data.Height;
			if (mOffset)
				pos += (mPos < 0) ? -2 : 2;
			break;
		case Coordinate.ALIGN_CENTER_HALF :
			pos += (screen_height / 2) + (data.Height / 2) + mPos * data.Height;
			if (mOffset)
				pos += (mPos < 0) ? -2 : 2;
			break;
		}
		
		return pos;
	}

}
