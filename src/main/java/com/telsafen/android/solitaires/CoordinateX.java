/*
 * Converts a horizontal Coordinate into left and right pixel edges inside a border and screen
 * width, using the card width from CardData. The two methods use the same type and gap rules, so
 * together they span one card slot.
 */
package com.telsafen.android.solitaires;

class CoordinateX extends Coordinate {
	CoordinateX(DataSource source) {
		super(source);		
	}
	
	CoordinateX(int alignType, int position) {
		super(alignType,position);
	}
	
	CoordinateX() {
		super();
	}

	/**
	 * With border 0, screen 480 and card 60, right alignment at 0 gives 420, and half-centre at 0
	 * gives 210. The gap moves the edge 2 pixels away from the anchor side.
	 */
	int getLeft(int left_border,int screen_width,CardData data) {
		int pos = left_border;
		
		switch (mType) {
		case Coordinate.ALIGN_LEFT :
			pos += mPos * data.Width;
			if (mOffset)
				pos += 2;
			break;
		case Coordinate.ALIGN_RIGHT :
			pos += screen_width - (mPos + 1) * data.Width;
			if (mOffset)
				pos -= 2;
			break;
		case Coordinate.ALIGN_CENTER :
			pos += screen_width / 2 + mPos * data.Width;
			if (mOffset)
				pos += mPos < 0 ? -2 : 2;
			break;
		case Coordinate.ALIGN_CENTER_HALF :
			pos += (screen_width / 2) - (data.Width / 2) + mPos * data.Width;
			if (mOffset)
				pos += mPos < 0 ? -2 : 2;
			break;
		}
		
		return pos;
	}
	
	/**
	 * This is the matching far edge. With the same numbers, right alignment at 0 gives 480 and
	 * half-centre at 0 gives 270, so each slot is exactly one card wide.
	 */
	int getRight(int left_border,int screen_width,CardData data) {
		int pos = left_border;
		
		switch (mType) {
		case Coordinate.ALIGN_LEFT :
			pos += (mPos + 1) * data.Width;
			if (mOffset)
				pos += 2;
			break;
		case Coordinate.ALIGN_RIGHT :
			pos += screen_width - mPos * data.Width;
			if (mOffset)
				pos -= 2;
			break;
		case Coordinate.ALIGN_CENTER :
			pos += screen_width / 2 + mPos * data.Width;
			if (mOffset)
				pos += (mPos < 0) ? -2 : 2;
			break;
		case Coordinate.ALIGN_CENTER_HALF :
			pos += (screen_width / 2) + (data.Width / 2) + mPos * data.Width;
			if (mOffset)
				pos += (mPos < 0) ? -2 : 2;
			break;
		}
		
		return pos;
	}

}
