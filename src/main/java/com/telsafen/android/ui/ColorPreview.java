/*
 * Fills its whole area with one ARGB colour: setColor stores the value and invalidates the view,
 * so the next onDraw paints that colour with drawColor.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour.
 */
public class ColorPreview extends View {
	private int mColor;

	public ColorPreview(Context context) {
		super(context);
	}

	public ColorPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mColor);
	}
}
