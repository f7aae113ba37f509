/*
 * Two card sizes with ids; get maps 0 to SMALL and any other id to NORMAL.
 */
package com.telsafen.android.solitaires;

public enum CardSize {
	SMALL(0),
	NORMAL(1);

	public final int mId;

	CardSize(final int id) {
		mId = id;
	}

	public final static CardSize get(final int id) {
		return (id == 0) ? SMALL : NORMAL;
	}
}
