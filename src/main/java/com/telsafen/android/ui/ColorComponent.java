package com.telsafen.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A 0..255 slider for one channel of an ARGB colour: 3 alpha, 2 red, 1 green, 0 blue.
 */
public class ColorComponent extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	public interface Listener {
		/**
		 * @param mask the channel's bits, e.g. 0x0000FF00 for green
		 * @param value the new level in those bits
		 */
		void onColorComponentChanged(int mask, int value);
	}

	private Listener mListener;
	private int mShift;

	public ColorComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMax(255);
		setOnSeekBarChangeListener(this);
	}

	public void setValue(int channel, int color) {
		// The channel picks the byte: channel 0 shifts by 0 to blue, channel 3 by 24 to alpha.
		mShift = channel * 8;
		setProgress((color >> mShift) & 0xFF);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the user's moves are reported, not the values set by setValue.
		if (fromUser && mListener != null) {
			// Mask and value are reported in place; green at 128 gives mask 0x0000FF00 and value
			// 0x00008000.
			mListener.onColorComponentChanged(0xFF << mShift, progress << mShift);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
