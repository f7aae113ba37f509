package com.telsafen.android.solitaires;

import android.graphics.Typeface;

/**
 * The fonts of the card values; the id is the position in the font spinner of the card settings.
 */
public enum ValueFont {
	DEFAULT(0, Typeface.DEFAULT),
	BOLD(1, Typeface.DEFAULT_BOLD),
	SANS_SERIF(2, Typeface.SANS_SERIF),
	SERIF(3, Typeface.SERIF);

	public final int mId;
	public final Typeface mTypeface;

	ValueFont(final int id, final Typeface typeface) {
		mId = id;
		mTypeface = typeface;
	}

	/**
	 * @return the font with this id, or null for an unknown id
	 */
	public static ValueFont getById(final int id) {
		// A linear scan over the four fonts; ids are the spinner positions 0 to 3, and any other
		// id gives null.
		for (ValueFont font : values()) {
			if (font.mId == id) {
				return font;
			}
		}
		return null;
	}
}
