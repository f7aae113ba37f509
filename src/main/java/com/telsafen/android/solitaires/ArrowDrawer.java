/*
 * Draws a red straight arrow with a two-line head on a Canvas. Stroke width, head length and head
 * spread are chosen once in the constructor from the shorter display side, and every draw call
 * reuses them.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class ArrowDrawer
{
	public static final int COLOR = Color.RED; 
	
	private final int ARROW_SIZE;
	private final int ARROW_SWING;
	private final int WIDTH;
	private final Paint mPaint = new Paint ();

	public ArrowDrawer (Context context)
	{
		int min_size = Utils.getMinDislpaySide(context);
		
		// Three tiers: above 360 is large, below 320 is small, and 320 to 360 inclusive is medium.
		if (min_size > 360)
		{
			ARROW_SWING = 10;
			ARROW_SIZE = 32;
			WIDTH = 4;
		}
		else if (min_size < 320)
		{
			ARROW_SWING = 6;
			ARROW_SIZE = 16;
			WIDTH = 2;
		}
		else
		{
			ARROW_SWING = 8;
			ARROW_SIZE = 24;
			WIDTH = 3;
		}
			
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(COLOR);
		mPaint.setStrokeWidth(WIDTH);
		mPaint.setAntiAlias(true);
	}

	public Paint getPaint ()
	{
		return mPaint;
	}
	
	public void draw (Canvas canvas, int x0, int y0, int x1, int y1)
	{
		int dx = x1 - x0;
		int dy = y1 - y0;
		
		int len = (int)Math.sqrt(dx * dx + dy * dy);
		
		// The head base lies ARROW_SIZE back from the tip along the line, and the barbs spread
		// ARROW_SWING sideways. For 0,0 to 100,0 with size 24 and swing 8, the base is 76,0 and
		// the barbs start at 76,8 and 76,-8. A zero-length arrow falls back to the tip with a
		// 1-pixel spread.
		int xn = len != 0 ? x1 - ARROW_SIZE*dx/len : x1;
		int yn = len != 0 ? y1 - ARROW_SIZE*dy/len : y1;
		
		int dxn = len > 0 ? Math.abs(ARROW_SWING*dy/len) : 1;
		int dyn = len > 0 ? Math.abs(ARROW_SWING*dx/len) : 1;
		
		int xn1 = xn - dxn;
		int xn2 = xn + dxn;
		
		int yn1, yn2;
		// The offsets are absolute values, so their signs are paired here: when dx and dy have the
		// same sign, the x and y offsets must have opposite signs to stay perpendicular to the
		// shaft.
		if ((x1 < x0 && y1 < y0) || (x1 >= x0 && y1 >= y0))
		{
			yn1 = yn + dyn;
			yn2 = yn - dyn;
		}
		else
		{
			yn1 = yn - dyn;
			yn2 = yn + dyn;
		}
		canvas.drawRect(x0 - WIDTH/2, y0 - WIDTH/2, x0 + WIDTH/2, y0 + WIDTH/2, mPaint);
		
		canvas.drawLine(x0, y0, x1, y1, mPaint);
		canvas.drawLine(xn1, yn1, x1, y1, mPaint);
		canvas.drawLine(xn2, yn2, x1, y1, mPaint);
	}
}
