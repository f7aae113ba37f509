/*
 * Picks one fixed screen-size class from the device's smaller display dimension and serves card
 * artwork and layout numbers for that class. The size class is chosen once, in the constructor,
 * and stored in mSizeIndex. Every per-size lookup then combines mSizeIndex with the CardSize id as
 * mSizeIndex*2 + size.mId into parallel twelve-entry tables. Those tables hold drawable ids for
 * the joker, suit and picture sheets, a table of picture-data arrays, and angle values. Bitmaps
 * are decoded from app resources on each call and are not cached here.
 */
package com.telsafen.android.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.R;

public class BuildinCardResources implements CardResources {

	private final Context mContext;
    // The per-size tables are indexed by mSizeIndex * 2 + CardSize.mId
    private static final int[] JOKER_ID = {R.drawable.joker_24, R.drawable.joker_32,
										   R.drawable.joker_32, R.drawable.joker_40, 
								           R.drawable.joker_48, R.drawable.joker_60, 
								           R.drawable.joker_60, R.drawable.joker_75, 
								           R.drawable.joker_75, R.drawable.joker_96,
								           R.drawable.joker_75, R.drawable.joker_96};

    /**
     * Uses the same index layout as JOKER_ID. Each entry is the drawable holding the suit images
     * for one size class and card size.
     */
    private static final int[] SUIT_ID = {R.drawable.suit_8, R.drawable.suit_12,
                                          R.drawable.suit_12, R.drawable.suit_14,
                                          R.drawable.suit_17, R.drawable.suit_21,
                                          R.drawable.suit_21, R.drawable.suit_25,
                                          R.drawable.suit_25, R.drawable.suit_28,
                                          R.drawable.suit_25, R.drawable.suit_28};

    /**
     * Uses the same index layout as JOKER_ID. getPictureImages and getPictureImageHeight both read
     * this table, so the height they report always belongs to the same drawable.
     */
    private static final int[] PICTURES_ID = {R.drawable.pictures_24, R.drawable.pictures_32,
    										  R.drawable.pictures_32, R.drawable.pictures_40,
    								          R.drawable.pictures_48, R.drawable.pictures_60,
    								          R.drawable.pictures_60, R.drawable.pictures_75,
    								          R.drawable.pictures_75, R.drawable.pictures_96,
                                              R.drawable.pictures_75, R.drawable.pictures_90};

    /**
     * Each PICTURES_DATA_* array holds 13 integer pairs. getPictureData passes them to callers
     * unchanged, and no code in this class reads them.
     */
    private static final int[] PICTURES_DATA_24 = new int[] {
            0, 9,
            9, 5,
            34, 5,
            9, 15,
            19, 15,
            34, 15,
            44, 15,
            54, 15,
            69, 12,
            77, 12,
            89, 20,
            109, 20,
            129, 20
    };

    private static final int[] PICTURES_DATA_30 = new int[] {
            199, 14,
            0, 7,
            35, 7,
            0, 21,
            14, 21,
            35, 21,
            49, 21,
            63, 21,
            84, 15,
            94, 15,
            110, 28,
            170, 28,
            140, 28
    };

    private static final int[] PICTURES_DATA_32 = new int[] {
            199, 14,
            0, 7,
            35, 7,
            0, 21,
            14, 21,
            35, 21,
            49, 21,
            63, 21,
            84, 15,
            94, 15,
            109, 30,
            169, 30,
            139, 30
    };

    private static final int[] PICTURES_DATA_40 = new int[] {
            261, 17,
            0, 9,
            45, 9,
            0, 27,
            18, 27,
            45, 27,
            63, 27,
            81, 27,
            108, 23,
            124, 23,
            147, 38,
            185, 38,
            223, 38
    };

    private static final int[] PICTURES_DATA_48 = new int[] {
            0, 20,
            20, 11,
            79, 11,
            20, 35,
            44, 35,
            79, 35,
            103, 35,
            127, 35,
            162, 33,
            186, 33,
            219, 44,
            263, 44,
            307, 44
    };

    private static final int[] PICTURES_DATA_60 = new int[] {
            0, 25,
            25, 13,
            98, 13,
            25, 43,
            55, 43,
            98, 43,
            128, 43,
            158, 43,
            201, 43,
            233, 43,
            276, 56,
            332, 56,
            388, 56
    };

    private static final int[] PICTURES_DATA_72 = new int[] {
            0, 25,
            25, 15,
            100, 15,
            25, 45,
            55, 45,
            100, 45,
            130, 45,
            160, 45,
            205, 43,
            235, 43,
            280, 68,
            351, 68,
            422, 68
    };

    private static final int[] PICTURES_DATA_75 = new int[] {
            0, 25,
            25, 15,
            100, 15,
            25, 45,
            55, 45,
            100, 45,
            130, 45,
            160, 45,
            205, 43,
            235, 43,
            278, 71,
            349, 71,
            420, 71
    };

    private static final int[] PICTURES_DATA_90 = new int[] {
            0, 31,
            31, 21,
            140, 21,
            31, 65,
            75, 65,
            140, 65,
            184, 65,
            228, 65,
            293, 61,
            335, 61,
            396, 86,
            482, 86,
            568, 86
    };

    private static final int[] PICTURES_DATA_96 = new int[] {
            0, 31,
            31, 21,
            140, 21,
            31, 65,
            75, 65,
            140, 65,
            184, 65,
            228, 65,
            293, 61,
            335, 61,
            396, 96,
            492, 96,
            588, 96
    };

	/**
	 * Indexed the same way as PICTURES_ID. Some arrays appear at more than one index, so several
	 * size slots share identical picture data.
	 */
	private static final int[][] PICTURES_DATA = {PICTURES_DATA_24, PICTURES_DATA_30,
                                                  PICTURES_DATA_32, PICTURES_DATA_40,
                                                  PICTURES_DATA_48, PICTURES_DATA_60,
                                                  PICTURES_DATA_60, PICTURES_DATA_75,
                                                  PICTURES_DATA_75, PICTURES_DATA_96,
                                                  PICTURES_DATA_72, PICTURES_DATA_90};

    /**
     * Always a size-class constant chosen in the constructor. Every table lookup needs
     * mSizeIndex*2 + size.mId to stay below 12, which means mSizeIndex at most 5 when mId is 0 or
     * 1.
     */
    public final int mSizeIndex;

    public BuildinCardResources(Context context) {
        mContext = context;
        DisplayMetrics dm = Utils.getDisplayMetrics(context);
    	int min_dimension = Math.min(dm.widthPixels, dm.heightPixels);

        // Only exactly 240 and exactly 720 are matched precisely, and 720 is tested before the >=
        // 600 branch so it does not become SVGA. For example, 480x800 gives VGA, 1080x1920 gives
        // XVGA, and 320x480 falls through to HVGA.
        if (min_dimension == 240)
            mSizeIndex = QVGA;
        else
        if (min_dimension == 720)
                mSizeIndex = HD720x1280;
        else if (min_dimension >= 768)
            mSizeIndex = XVGA;
        else if (min_dimension >= 600)
            mSizeIndex = SVGA;
        else if (min_dimension >= 480)
			mSizeIndex = VGA;
        else 
		    mSizeIndex = HVGA;
    }

    @Override
    public Bitmap getJokerImage(CardSize size) {
    	return Utils.loadBitmap(mContext.getResources(), JOKER_ID[mSizeIndex*2 + size.mId]);
    }

    @Override
    public Bitmap getSuitImages(CardSize size) {
    	return Utils.loadBitmap(mContext.getResources(), SUIT_ID[mSizeIndex*2 + size.mId]);
    }

    @Override
    public Bitmap getPictureImages(CardSize size) {
        return Utils.loadBitmap(mContext.getResources(), PICTURES_ID[mSizeIndex*2 + size.mId]);
    }
    
    @Override
    public int getPictureImageHeight(CardSize size) {
    	// With inJustDecodeBounds set, BitmapFactory reads only the image header and fills
    	// outWidth and outHeight without allocating pixels. This makes the height query cheap
    	// compared with getPictureImages.
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(mContext.getResources(), PICTURES_ID[mSizeIndex*2 + size.mId], opts);
    	return opts.outHeight;
    }

    @Override
    public int[] getPictureData(CardSize size) {
        return PICTURES_DATA[mSizeIndex*2 + size.mId];
    }
    
	@Override
	public int getBorder(CardSize size) {
		// The size argument is ignored here. Size indexes 0 and 1 get a one-pixel border, and
		// every larger index gets two pixels.
		return mSizeIndex < 2 ? 1 : 2;
	}

	@Override
	public int getAngle(CardSize size) {
		return ANGLE[mSizeIndex*2 + size.mId];
	}

    /**
     * Uses the same twelve-entry index layout as the drawable tables.
     */
    private static final int[] ANGLE = {1, 2, 2, 2, 3, 3, 3, 3, 3, 4, 3, 4};
}
