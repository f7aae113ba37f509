/*
 * Callback contract for drawing extra content onto a supplied Android Canvas.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;

public interface AdditionalDraw
{
	public void draw (Canvas canvas);
}
