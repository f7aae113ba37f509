package com.telsafen.android.ui;

import android.content.Context;

/**
 * The toolbar's colours by index: 0-1 horizontal gradient, 2 horizontal mirror flag, 3-4 vertical
 * gradient, 5 vertical mirror flag, 6 enabled text, 7 disabled text, 8-9 pressed button gradient,
 * 10 and 11 its horizontal and vertical mirror flags.
 */
class ToolbarTheme {
	private final int[] mValue = { 0xFF505050, 0xFF101010, 0, 0xFF505050, 0xFF101010, 0,
			0xFFFFFFFF, 0xFF808080, 0xFF6080C0, 0xFF203060, 0, 0 };

	ToolbarTheme(Context context) {
	}

	int get(int index) {
		// The index must be 0 to 11; any other index throws ArrayIndexOutOfBoundsException.
		return mValue[index];
	}
}
