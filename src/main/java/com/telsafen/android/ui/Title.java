package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The line above the game area: the game's name and the time played.
 */
public class Title extends TextView {
	private String mTitle = "";
	private String mTimer = "";

	public Title(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.BLACK);
		setSingleLine();
	}

	public void setTitle(String title) {
		mTitle = title;
		setText(mTitle + "   " + mTimer);
	}

	/**
	 * Shows the time as m:ss, after add_info (e.g. the redeals left) when it isn't null.
	 */
	public void setTimer(int seconds, String add_info) {
		// 125 seconds shows as 2:05; minutes aren't wrapped into hours.
		mTimer = String.format("%d:%02d", seconds / 60, seconds % 60);
		if (add_info != null) {
			mTimer = add_info + ' ' + mTimer;
		}
		setText(mTitle + "   " + mTimer);
	}

	@Override
	public int getMinHeight() {
		Paint.FontMetricsInt fm = getPaint().getFontMetricsInt();
		// The height of one text line plus the padding, so the single line fits.
		return fm.descent - fm.ascent + getPaddingTop() + getPaddingBottom();
	}
}
