// Stand-in for the ad library's banner view: a plain placeholder of the banner's size that makes
// no network call. Ad services are not rebuilt here.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View implements Ad {
	private final AdSize mSize;
	private final Paint mPaint = new Paint();

	public AdView(Activity activity, AdSize size, String unitId) {
		super(activity);
		mSize = size;
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
		setBackgroundColor(0xFFE0E0A0);
	}

	/**
	 * Listener ignored; the library's view reports ad events to it.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (mSize.mWidth * density), (int) (mSize.mHeight * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawText("Ad", 4, getHeight() / 2, mPaint);
	}
}
