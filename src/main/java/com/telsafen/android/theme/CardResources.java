/*
 * Contract for per-size card artwork and metrics: picture data, joker, picture and suit bitmaps,
 * border, picture height and angle, each chosen by a CardSize. The int constants number screen
 * resolution classes from 0 for QVGA to 5 for 720x1280.
 */
package com.telsafen.android.theme;

import android.graphics.Bitmap;

import com.telsafen.android.solitaires.CardSize;

public interface CardResources {

	public static final int QVGA = 0;
	public static final int HVGA = 1;
	public static final int VGA = 2;
	public static final int SVGA = 3;
	public static final int XVGA = 4;
	public static final int HD720x1280 = 5;

	public abstract int[] getPictureData(CardSize card_size);

	public abstract Bitmap getJokerImage(CardSize card_size);

	public abstract Bitmap getPictureImages(CardSize card_size);

	public abstract Bitmap getSuitImages(CardSize card_size);

	public abstract int getBorder(CardSize card_size);

	public abstract int getPictureImageHeight(CardSize card_size);

	public abstract int getAngle(CardSize card_size);

}
