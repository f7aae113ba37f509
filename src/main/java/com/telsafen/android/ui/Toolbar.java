/*
 * Custom view that draws buttons in a row or column of equal slices over a theme gradient. It
 * tracks a press and sends a button's command to the listener when the finger lifts over the
 * button it went down on. The parent calls setVertical and sizes the strip from getVerticalWidth
 * or getHorizontalHeight. The button array and the press state (mPushedButton, mPushed) are shared
 * by drawing, hit testing and touch handling.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

public class Toolbar extends View {
	/**
	 * Smallest pixel gap around the icon, used when the font leading is smaller.
	 */
	private final static int MIN_ICON_SPACE = 2;

	private ToolbarButton[] mButton;
	private ToolbarTheme mTheme;
	
	/**
	 * Index of the button pressed down, or -1; mPushed tells whether the finger is still over it,
	 * so the highlight can go and come back while dragging.
	 */
	private int mPushedButton = -1;
	private boolean mPushed;

	private boolean mVertical;
	
	private CommandListener mCommandListener;
	
	public Toolbar(Context context) {
		super(context);
		init(context);
	}
	
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public Toolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(context);
    }
		
	private void init(Context context) {
		mTheme = new ToolbarTheme(context);
	}
	
	public void updateTheme() {
		mTheme = new ToolbarTheme(getContext());
		invalidate();
	}
	
	public  void setToolbarButton(ToolbarButton[] button) {
		mButton =  button;
		// Clears any press so a stale index can't refer into the new array.
		mPushed = false;
		mPushedButton = -1;
		
		invalidate();
	}
	
	public void setToolbarButton(Vector<ToolbarButton> button) {
		if(button == null) 
			mButton = null;
		else {
			mButton = new ToolbarButton[button.size()];
			// Copies into a new array, so later changes to the vector don't reach the toolbar.
			button.toArray(mButton);
		}
			
		mPushed = false;
		mPushedButton = -1;
			
		invalidate();
	}

	/**
	 * Reuses the given paint after reset, or makes a new one; the text size is 10 scaled by
	 * density, for example 20 px at density 2.
	 */
	private Paint getPaint(Paint result) {
		if(result == null) 
			result = new Paint();
		else
			result.reset();
		
		DisplayMetrics metrix = getResources().getDisplayMetrics();

		result.setTextSize(10 * metrix.density);
		result.setAntiAlias(true);		 
		return result;		
	}
	
	public int getVerticalWidth() {
		int width = 0;
		
		if(mButton != null) {
			Paint paint = getPaint(null);
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
				
			Context context = getContext();
			for(ToolbarButton button : mButton) {
				String text = context.getString(button.mTextId);
				// ascent is negative, so this is the text width less the ascent height: text 60
				// and ascent -15 give 45.
				width = Math.max(width, (int) paint.measureText(text) + fm.ascent);
		
				// Icons need 7/4 of their width: a 48 px icon gives 84. The result is the widest
				// need over all buttons, or 0 with none.
				width = Math.max(width, button.mIcon.getWidth() * 7 / 4);
				width = Math.max(width, button.mDisabledIcon.getWidth() * 7 / 4);
			}
		}

		return width;
	}

	public int getHorizontalHeight() {
		Paint paint = getPaint(null);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();

		// With no buttons, the height is just one line of text.
		int height = fm.descent - fm.ascent;

		if(mButton != null) {
			Rect bounds = new Rect();
			int icon_space = Math.max(fm.leading, MIN_ICON_SPACE);

			Context context = getContext();
			
			for(ToolbarButton button : mButton) {
				String text = context.getString(button.mTextId);
							
				// Gap above the icon and below it, the ascent height and the taller icon: gap 2,
				// ascent -15 and icon 48 give 4+15+48 = 67.
				int h = icon_space*2 - fm.ascent + Math.max(button.mIcon.getHeight(), button.mDisabledIcon.getHeight()); 
				paint.getTextBounds(text, 0, text.length(), bounds);    

				// Adds the font descent, or the glyphs' bottom plus one when they reach past it.
				h += (bounds.bottom >= fm.descent) ? (bounds.bottom + 1) : fm.descent;
				height = Math.max(height, h);
			}
		}
		
		return height;
	}
	
	public void setVertical(boolean vertical) {
		mVertical = vertical;
	}

	@Override 
	public void onDraw(Canvas canvas) {
		int width = getWidth();		
		int height = getHeight();
		Rect rect = new Rect(0, 0, width, height);
		Paint paint = new Paint(); 
		paint.setStyle(Paint.Style.FILL);
	    		
		int x2;
		int y2;
		int color1;
		int color2;

		if(mVertical) {
			color1 = mTheme.get(3);
			color2 = mTheme.get(4);
			y2 = 0;
			// When the flag is 1 the gradient ends halfway and MIRROR reflects it, so the colours
			// run there and back across the strip.
			if(mTheme.get(5) == 1)
				x2 = width / 2;
			else
				x2 = width;
		} else {				
			color1 = mTheme.get(0);
			color2 = mTheme.get(1);
			x2 = 0;
			if(mTheme.get(2) == 1)
				y2 = height / 2;
			else
				y2 = height;
		}

		paint.setShader(new LinearGradient(0, 0, x2, y2, color1, color2, Shader.TileMode.MIRROR));
		canvas.drawRect(rect, paint);

		if(mButton != null && mButton.length > 0) {
			
			int x = 0;
			int y = 0;
			int x_step = 0;
			int y_step = 0;
			
			paint = getPaint(paint);
			
			if(mVertical) {
				// Integer slices: height 500 with 3 buttons gives 166 each, leaving 2 pixels
				// unused at the end.
				height /= mButton.length;
				y_step = height;
			} else {
				width /= mButton.length;
				x_step = width;
			}

			int n = 0;
			for(ToolbarButton button : mButton) {
				rect.set(x, y, x + width, y + height);
				// Highlighted only while the finger is still over the button it went down on.
				drawButton(canvas, paint, button, rect, mPushed && mPushedButton == n);
			    x += x_step;
			    y += y_step;
			    n++;
			}
		}
	}
	
	private void drawButton(Canvas canvas, Paint paint, ToolbarButton button, Rect rect, boolean pushed) {
		if(pushed) {
			Paint bk_paint = new Paint();
			
			int x2, y2;
			
			if(mVertical) {
				y2 = rect.top;
				if(mTheme.get(11) == 1)
					x2 = (rect.left + rect.right) / 2;
				else
					x2 = rect.right;
			} else {
				x2 = rect.left;
				if(mTheme.get(10) == 1)
					y2 = (rect.top + rect.bottom) / 2;
				else
					y2 = rect.bottom;
			}

			// The pressed background starts at the slice's own corner, so it shares the strip's
			// gradient style.
			bk_paint.setShader(new LinearGradient(rect.left, rect.top, x2, y2, mTheme.get(8), mTheme.get(9), Shader.TileMode.MIRROR));
			canvas.drawRect(rect, bk_paint);
		}
			
		// Disabled buttons draw their disabled bitmap, which may be the same as the normal one.
		Bitmap icon = button.mEnabled ? button.mIcon : button.mDisabledIcon;
		String text = getContext().getString(button.mTextId);
			 
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int icon_space = Math.max(fm.leading, MIN_ICON_SPACE);
			
		int y = rect.top;
		Rect bounds = new Rect();			 
		paint.getTextBounds(text, 0, text.length(), bounds);

		// Vertical slices centre the icon-plus-text block; horizontal ones start one gap from the
		// top, matching getHorizontalHeight.
		if(mVertical) 
			y += (rect.height() - (icon.getHeight() + icon_space - fm.ascent)) / 2;
		else
			y += icon_space;
			   
		canvas.drawBitmap(icon, rect.left + (rect.width() - icon.getWidth()) / 2, y, paint);		

		// Moves y to the text baseline: below the icon, one gap, then the ascent height.
		y += icon.getHeight() + icon_space - fm.ascent;
		paint.setColor(button.mEnabled ? mTheme.get(6) : mTheme.get(7));
		canvas.drawText(text, rect.left + (rect.width() - bounds.width()) / 2, y, paint);
	}
	
	private int getButtonNumber(int x, int y) {
		int result  = -1;
		
		int width = getWidth();		
		int height = getHeight();

		if(x >= 0 && x < width && y >= 0 && y < height) {
			if(mButton != null && mButton.length > 0) {
				if(mVertical) {
					height /= mButton.length;		
					result =  y / height;
				} else {					
					width /= mButton.length;
					result =  x / width;
				}
				
				// Leftover pixels past the last slice give -1: width 100 with 3 buttons gives
				// slices of 33, so x = 99 maps to 3.
				if(result >= mButton.length)
					result = -1;
			}
		}
		
		return result;		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mButton != null && mButton.length != 0) {
			int number = getButtonNumber((int) event.getX(), (int) event.getY());
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN : {
				// A touch down on leftover space or on a disabled button starts no press.
				if(number < 0 || !mButton[number].mEnabled)
					break;
				mPushedButton = number;
				mPushed = true;
				invalidate();
				break;
				}
			case MotionEvent.ACTION_UP :{
				number = getButtonNumber((int) event.getX(), (int) event.getY());
				// Fires only when the finger lifts over the same button it pressed; the number >=
				// 0 check keeps -1 from matching.
				if(number == mPushedButton && number >= 0) {
					if(mCommandListener != null)
						mCommandListener.doCommand(mButton[number].mCommand);
				}
				mPushedButton = -1;
				mPushed = false;
				invalidate();
				break;
				}
			case MotionEvent.ACTION_CANCEL :
				mPushedButton = -1;
				if(mPushed) {
					mPushed = false;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE : {
				// Moves are ignored unless a press started.
				if(mPushedButton < 0)
					break;

				number = getButtonNumber((int) event.getX(), (int) event.getY());
				if(mPushed) {
					// Leaving the button drops the highlight and returning restores it, without
					// cancelling the press.
					if(number != mPushedButton) {
						mPushed = false;
						invalidate();
					}		
				} else if(number == mPushedButton) {
					mPushed = true;
					invalidate();
				}				
				}
			}
		}

		// Consumes every event, even with no buttons, so the view keeps receiving the gesture.
		return true;
	}	
	
	public void setCommandListener(CommandListener listener) {
	      mCommandListener =  listener;
	}
	
	public CommandListener getCommandListener() {
		return mCommandListener;
	}
}
