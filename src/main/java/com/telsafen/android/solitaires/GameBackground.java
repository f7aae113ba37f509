package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * The background of the game area: a vertical gradient made anew for each screen size.
 */
class GameBackground {
	private final Paint mPaint = new Paint();

	void updateImage(int width, int height) {
		// The gradient runs from black at the top to green at the bottom. Past the ends it repeats
		// mirrored.
		mPaint.setShader(new LinearGradient(width / 2, 0, width / 2, height,
				Color.BLACK, 0xff007f00, Shader.TileMode.MIRROR));
	}

	void draw(Canvas g, Rect bounds, int width, int height) {
		g.drawRect(bounds, mPaint);
	}
}
