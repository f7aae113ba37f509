/*
 * Measures and prepares everything needed to draw a card face at one size. The constructor reads
 * the shared preferences and the screen size, then picks the card width, border and value label
 * strings. It measures each label with the chosen font to derive the text offsets and the card
 * height, then builds the back bitmap and three blank rounded faces. The draw methods reuse those
 * measurements and the one shared value Paint, so their glyph handling must match the
 * constructor's measuring loop. release recycles the bitmaps, while isNeedReload and
 * updateCardBack react to later preference changes.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.telsafen.android.theme.BuildinCardResources;
import com.telsafen.android.theme.CardBack;
import com.telsafen.android.theme.CardResources;
import com.telsafen.android.ui.R;

public final class CardData {
	public final static int CARD_TYPE_NORMAL = 0;
	public final static int CARD_TYPE_MARKED = 1;
	public final static int CARD_TYPE_DRAG = 2;

	public static final String CARD_BACK_KEY = "CardBack";
	public static final String SMALL_VALUE_FONT_KEY = "SMALL_VALUE_FONT";
	public static final String NORMAL_VALUE_FONT_KEY = "NORMAL_VALUE_FONT";
	public static final String VALUE_FONT_KEY = "VALUE_FONT";
	public static final String USE_AJQK_KEY = "USE_AJQK";
	public static final String CARD_BACK_TYPE_KEY = "CARD_BACK_TYPE";

	public final int Width;
	public final int Height;
	public final CardSize mSizeType;
	public final int xOffset;
	public final int yOffset;
	public final int Angle;

	private final ValueFont mValueFont;
	private final int mSingleWidth;
	/**
	 * Per-value label widths, indexed like mValues. One-character labels hold their bounds width
	 * and longer ones the sum of per-glyph widths. Index 0 is never measured and stays 0.
	 */
	private final int[] mValueWidth = new int[14];
	private final Paint mValuePaint;
	public Bitmap mBorderImage;
	public Bitmap mJokerImage;
	public Bitmap mSuitImage;
	public Bitmap mPictureImage;
	public Bitmap mBaseImage;
	public Bitmap mMarkImage;
	public Bitmap mDragImage;
	public Bitmap mBackImage = null;
	final int[] PictureData;
	private final int mValueFontSize;
	private final Context mContext;
	/**
	 * Label for each card value: 0 is the joker, 1 the ace, 2 to 10 their digits, and 11 to 13 the
	 * face cards.
	 */
	private final String[] mValues = new String[14];
	private final int[] mValueDescent = new int[14];
	/**
	 * Vertical text padding, starting at the border width; it is not final because the constructor
	 * may raise it.
	 */
	private int yTextOffset;

	/**
	 * Back settings as last read from preferences; isNeedReload compares the stored values against
	 * these to decide whether to rebuild mBackImage.
	 */
	public int mBackType = 0;
	public int mBackNumber = 0;

	private final int mBorder;
	private final int mValueAscent;
	private final int mMaxValueDescent;

	public CardData(CardSize size, Context context, ValueFont value_font,
					boolean load_images) throws InvalidSizeException {
		mContext = context;
		mSizeType = size;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		ValueFont font = value_font;
		if (font == null) {
			// A null argument falls back to the stored font id, and the DEFAULT fallback below
			// covers a null result from that lookup.
			font = ValueFont.getById(settings.getInt(VALUE_FONT_KEY, 0));
		}

		for (int i = 2; i <= 10; i++)
			mValues[i] = Integer.toString(i);

		// With this preference set, fixed letters replace the localized strings.
		if (settings.getBoolean(USE_AJQK_KEY, false)) {
			mValues[0] = "Joker";
			mValues[1] = "A";
			mValues[11] = "J";
			mValues[12] = "Q";
			mValues[13] = "K";
		} else {
			mValues[0] = context.getString(R.string.Joker);
			mValues[1] = context.getString(R.string.A);
			mValues[11] = context.getString(R.string.J);
			mValues[12] = context.getString(R.string.Q);
			mValues[13] = context.getString(R.string.K);
		}

		mValueFont = font == null ? ValueFont.DEFAULT : font;

		CardResources card_res = new BuildinCardResources(context);
		Resources resources = context.getResources();

		DisplayMetrics metrix = Utils.getDisplayMetrics(context);
		int min_dimension = Math.min(metrix.widthPixels, metrix.heightPixels);

		// Width is a tenth (small) or an eighth (normal) of the shorter screen side, so a 480
		// pixel side gives 48 or 60.
		switch (size) {
			case SMALL:
				Width = min_dimension / 10;
				break;

			case NORMAL:
			default:
				Width = min_dimension / 8;
				break;
		}

		Angle = card_res.getAngle(size);
		mBorder = card_res.getBorder(size);
		PictureData = card_res.getPictureData(size);
		yTextOffset = mBorder;

		if (load_images) {
			mBorderImage = Utils.loadBitmap(resources, R.drawable.border);
			mJokerImage = card_res.getJokerImage(size);
			mSuitImage = card_res.getSuitImages(size);
			mPictureImage = card_res.getPictureImages(size);
		}

		// On a 320 pixel short side, a one-pixel border still gets two pixels of text padding.
		if (min_dimension == 320) {
			if (yTextOffset == 1) yTextOffset = 2;
		}

		int value_font_size = getDefaultValueFontSize(context, size);
		// A stored font size string overrides the screen-based default; an unparsable value keeps
		// the default.
		String font_size = settings.getString(size == CardSize.SMALL
				? SMALL_VALUE_FONT_KEY : NORMAL_VALUE_FONT_KEY, null);
		if (font_size != null) {
			try {
				value_font_size = Integer.parseInt(font_size);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		mValueFontSize = value_font_size;

		int max_width = 0;
		int single_width = 0;
		int value_ascent = 0;
		int max_value_descent = 0;

		Paint paint = new Paint();
		Rect bounds = new Rect();
		paint.setAntiAlias(true);
		paint.setTextSize(mValueFontSize);
		paint.setTypeface(mValueFont.mTypeface);

		// Value 0 is skipped, so the joker label has no stored width or descent.
		for (int value = 1; value <= 13; value++) {
			String str = mValues[value];

			int len = str.length();
			int value_width = 0;
			// Multi-character labels such as 10 are measured one glyph at a time because the draw
			// methods place them glyph by glyph. BOLD and SERIF switch to the default typeface
			// here exactly as the draw methods do, so the widths match.
			if (len > 1) {
				if (mValueFont == ValueFont.BOLD || mValueFont == ValueFont.SERIF) {
					paint.setTypeface(Typeface.DEFAULT);
				}

				for (int i = 0; i < len; i++) {
					paint.getTextBounds(str, i, i + 1, bounds);
					value_width += bounds.width();

					mValueDescent[value] = Math.max(mValueDescent[value],
							bounds.bottom);
					value_ascent = Math.max(value_ascent, -bounds.top);
				}

				max_value_descent = Math.max(max_value_descent, bounds.bottom);

				paint.setTypeface(mValueFont.mTypeface);
			} else {
				paint.getTextBounds(str, 0, 1, bounds);
				value_width = bounds.width();
				// Only one-character labels feed mSingleWidth, the slot used to align them in both
				// corners.
				single_width = Math.max(single_width, value_width);

				value_ascent = Math.max(value_ascent, -bounds.top);
				max_value_descent = Math.max(max_value_descent, bounds.bottom);
				mValueDescent[value] = bounds.bottom;
			}

			mValueWidth[value] = value_width;
		}

		mSingleWidth = single_width;
		// max_width starts at 0, so xOffset ends up as three borders plus the widest single label.
		max_width = Math.max(max_width, mBorder * 2 + single_width);
		mValueAscent = value_ascent;
		mMaxValueDescent = max_value_descent;

		xOffset = mBorder + max_width;

		// yOffset adds the deepest descent plus one or twice the padding, whichever is larger.
		// With border 2, padding 2, ascent 20 and descent 3, the 4 is not above 4, so yOffset is 2
		// + 20 + 4 = 26.
		if (mMaxValueDescent + 1 > yTextOffset * 2) {
			yOffset = mBorder + mValueAscent + mMaxValueDescent + 1;
		} else {
			yOffset = mBorder + mValueAscent + yTextOffset * 2;
		}

		// Takes a quarter of the picture height, from the loaded bitmap or, when images were not
		// loaded, from the card resources.
		int pictutre_height = (mPictureImage != null ? mPictureImage.getHeight()
				: card_res.getPictureImageHeight(size)) / 4;
		int picture_y_offset = 0;
		if (mMaxValueDescent > yTextOffset) {
			picture_y_offset = mBorder * 2 + mValueAscent + mMaxValueDescent;
		} else {
			picture_y_offset = yOffset + mBorder;
		}
		int max_height = picture_y_offset + pictutre_height;
		// Height is at least four thirds of Width (60 gives 80) and grows when the label block
		// plus the picture would not fit.
		Height = Math.max(Width * 4 / 3, max_height);

		mValuePaint = new Paint();
		mValuePaint.setAntiAlias(true);
		mValuePaint.setTextSize(mValueFontSize);
		mValuePaint.setTypeface(mValueFont.mTypeface);

		// Without images, the back settings are only recorded and mBackImage stays null. Either
		// way this runs after every size field is set.
		if (load_images) {
			updateCardBack();
		} else {
			mBackType = settings.getInt(CARD_BACK_TYPE_KEY, 0);
			mBackNumber = settings.getInt(CARD_BACK_KEY, 0);
		}

		// The three blank faces differ only in fill: opaque white, a yellow tint, and white at
		// alpha 0xC0.
		mBaseImage = createBaseImage(0xFFFFFFFF);
		mMarkImage = createBaseImage(0xFFFFE97F);
		mDragImage = createBaseImage(0xC0FFFFFF);
	}

	public static int getDefaultValueFontSize(Context context, CardSize size) {
		int font_size = 0;

		DisplayMetrics metrix = Utils.getDisplayMetrics(context);
		int min_dimension = Math.min(metrix.widthPixels, metrix.heightPixels);

		// Exact 720 is tested before the ranges, so it gets 44 or 48 rather than the 40 the 600
		// branch would give. 800 also gives 48 for normal, and 540 gives 38.
		if (min_dimension == 240) {
			switch (size) {
				case SMALL:
					font_size = 12;
					break;

				case NORMAL:
					font_size = 14;
					break;
			}
		} else if (min_dimension == 720) {
			switch (size) {
				case SMALL:
					font_size = 44;
					break;

				case NORMAL:
					font_size = 48;
					break;
			}
		} else if (min_dimension >= 768) {
			switch (size) {
				case SMALL:
					font_size = 44;
					break;

				case NORMAL:
					font_size = 48;
					break;
			}
		} else if (min_dimension >= 600) {
			switch (size) {
				case SMALL:
					font_size = 40;
					break;

				case NORMAL:
					font_size = 40;
					break;
			}
		} else if (min_dimension >= 480) {
			switch (size) {
				case SMALL:
					font_size = 32;
					break;

				case NORMAL:
					font_size = 38;
					break;
			}
		} else {
			switch (size) {
				case SMALL:
					font_size = 22;
					break;

				case NORMAL:
					font_size = 26;
					break;
			}
		}

		return font_size;
	}

	private Bitmap createBaseImage(int bk_color) {
		Bitmap base_image;
		// On OutOfMemoryError one garbage collection is requested and the allocation is retried
		// once; a second failure propagates out of the constructor.
		try {
			base_image = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		} catch (java.lang.OutOfMemoryError ex) {
			ex.printStackTrace();
			System.gc();

			base_image = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		}

		base_image.eraseColor(0x00000000);

		Canvas canvas = new Canvas(base_image);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bk_color);

		// The fill is inset by half the border width, so the outline strokes drawn next cover its
		// edge.
		float off = mBorder / 2f;
		float r = getBorderRadius();

		RectF rect = new RectF(off, off, Width - off, Height - off);
		canvas.drawRoundRect(rect, r, r, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		rect.set(0.5f, 0.5f, Width - 0.5f, Height - 0.5f);

		if (mBorder > 1) {
			paint.setColor(0xFFA0A0A0);
			canvas.drawRoundRect(rect, r, r, paint);

			// Centres a stroke of width border minus one so it reaches from one pixel in to the
			// full border. With border 3 the centre is 2 and the stroke covers 1 to 3, just inside
			// the grey ring.
			off = (mBorder - 1) / 2f + 1f;
			rect.set(off, off, Width - off, Height - off);

			paint.setStrokeWidth(mBorder - 1);
			paint.setColor(0xFF000000);
			canvas.drawRoundRect(rect, r, r, paint);
		} else {
			paint.setColor(0xFF000000);
			canvas.drawRoundRect(rect, r, r, paint);
		}

		return base_image;
	}

	/**
	 * Recycles every bitmap, the back too.
	 */
	public void release() {
		// Each field is nulled after recycling, so a second call does nothing.
		if (mBackImage != null) {
			mBackImage.recycle();
			mBackImage = null;
		}

		if (mJokerImage != null) {
			mJokerImage.recycle();
			mJokerImage = null;
		}

		if (mSuitImage != null) {
			mSuitImage.recycle();
			mSuitImage = null;
		}

		if (mPictureImage != null) {
			mPictureImage.recycle();
			mPictureImage = null;
		}

		if (mBorderImage != null) {
			mBorderImage.recycle();
			mBorderImage = null;
		}

		if (mBaseImage != null) {
			mBaseImage.recycle();
			mBaseImage = null;
		}

		if (mMarkImage != null) {
			mMarkImage.recycle();
			mMarkImage = null;
		}

		if (mDragImage != null) {
			mDragImage.recycle();
			mDragImage = null;
		}
	}

	/**
	 * Returns true only when the stored value font differs, in which case the caller must build a
	 * new CardData. Otherwise it rebuilds the back in place when the type or number changed, or
	 * always for back type 1, and returns false.
	 */
	public boolean isNeedReload() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		ValueFont font = ValueFont.getById(settings.getInt(VALUE_FONT_KEY, 0));
		if (font == mValueFont) {
			int back_type = settings.getInt(CARD_BACK_TYPE_KEY, 0);
			int back_num = settings.getInt(CARD_BACK_KEY, 0);
			if (back_type != mBackType || back_type == 1 ||
					back_num != mBackNumber) {
				updateCardBack();
			}
			return false;
		}

		return true;
	}

	public final int getBorderWidth() {
		return mBorder;
	}

	public final float getBorderRadius() {
		// Angle doubled is the corner radius used by every rounded outline; an Angle of 4 gives 8.
		return Angle * 2f;
	}

	public static final int getNormalWidth(Context context) {
		DisplayMetrics metrix = Utils.getDisplayMetrics(context);
		int min_dimension = Math.min(metrix.widthPixels, metrix.heightPixels);

		// Exact 240 is tested first and other sizes map by range, so 320 gets 40 and 720 gets 75.
		if (min_dimension == 240) {
			return 30;
		} else if (min_dimension >= 600) {
			return 75;
		} else if (min_dimension >= 480) {
			return 60;
		} else {
			return 40;
		}
	}

	public final void updateCardBack() {
		// The old back is recycled before the new one is made, so nothing may draw the previous
		// bitmap after this call.
		if (mBackImage != null) {
			mBackImage.recycle();
			mBackImage = null;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mBackType = settings.getInt(CARD_BACK_TYPE_KEY, 0);
		CardBack back;
		// Back type 1 builds the back from the context alone and leaves mBackNumber unchanged;
		// other types use the stored back number.
		if (mBackType == 1) {
			back = new CardBack(mContext);
		} else {
			mBackNumber = settings.getInt(CARD_BACK_KEY, 0);
			back = new CardBack(mBackNumber);
		}

		// createBitmap receives this object, and the constructor calls this method only after the
		// size fields are set.
		mBackImage = back.createBitmap(mContext, this);
	}

	public void drawTopLeftValue(Canvas canvas, int card_x, int card_y,
								 int value, int color) {
		Paint paint = mValuePaint;
		String str = mValues[value];

		int len = str.length();
		paint.setAntiAlias(true);
		paint.setTextSize(mValueFontSize);
		paint.setColor(color);
		// BOLD and SERIF switch to the default typeface for multi-character values, as the
		// measuring loop in the constructor does.
		paint.setTypeface(len > 1 && (mValueFont == ValueFont.BOLD
				|| mValueFont == ValueFont.SERIF) ? Typeface.DEFAULT : mValueFont.mTypeface);

		// The baseline is the card top plus the border, plus one pixel when this label's descent
		// exceeds the padding (or the padding otherwise), plus the shared ascent, so labels of all
		// values line up.
		float y = card_y + mBorder
				+ (mValueDescent[value] > yTextOffset ? 1 : yTextOffset)
				+ mValueAscent;
		if (len > 1) {
			paint.setTextAlign(Paint.Align.LEFT);
			Rect bounds = new Rect();
			float x = mBorder + card_x;
			// Each glyph is shifted left by its own bounds.left and the pen advances by its bounds
			// width. This packs the glyphs tightly, matching the width summed in the constructor.
			for (int i = 0; i < len; i++) {
				paint.getTextBounds(str, i, i + 1, bounds);
				canvas.drawText(str, i, i + 1, x - bounds.left, y, paint);
				x += bounds.width();
			}

		} else {
			paint.setTextAlign(Paint.Align.CENTER);
			// A single character is centred in a slot of mSingleWidth that starts two borders in
			// from the card edge.
			canvas.drawText(str, mBorder * 2 + card_x + mSingleWidth / 2, y,
					paint);
		}
	}

	public void drawBottomRightValue(Canvas canvas, int card_x, int card_y,
									 int value, int color) {
		Paint paint = mValuePaint;
		String str = mValues[value];

		int len = str.length();
		paint.setAntiAlias(true);
		paint.setTextSize(mValueFontSize);
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(len > 1 && (mValueFont == ValueFont.BOLD
				|| mValueFont == ValueFont.SERIF) ? Typeface.DEFAULT : mValueFont.mTypeface);

		float y = card_y + Height - mBorder;
		// The baseline is lifted by the label's descent plus one, or by the padding when the
		// descent is zero, to keep descenders inside the border.
		if (mValueDescent[value] > 0) {
			y -= mValueDescent[value] + 1;
		} else {
			y -= yTextOffset;
		}

		float x;
		if (len > 1) {
			// Right-aligns using the stored summed width, so the last glyph ends at the border.
			x = card_x + Width - mBorder - mValueWidth[value];
			Rect bounds = new Rect();
			for (int i = 0; i < len; i++) {
				paint.getTextBounds(str, i, i + 1, bounds);
				canvas.drawText(str, i, i + 1, x - bounds.left, y, paint);
				x += bounds.width();
			}
		} else {
			// Sits in a right-aligned slot of mSingleWidth and is centred by half the spare width,
			// rounded up: a slot of 20 and a label of 15 give an offset of 3.
			x = card_x + Width - mBorder * 2 - mSingleWidth
					+ (mSingleWidth - mValueWidth[value] + 1) / 2;

			canvas.drawText(str, x, y, paint);
		}
	}

	public void DrawEmpty(Canvas canvas, int x, int y, int symbol) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// Relies on mBorderImage, which the constructor loads only when load_images is true; the
		// outline is tiled from that bitmap.
		paint.setShader(new BitmapShader(mBorderImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		paint.setStrokeWidth(mBorder);

		float r = getBorderRadius();
		float off = mBorder / 2f;
		canvas.drawRoundRect(new RectF(x + off, y + off, Width + x - off,
				Height + y - off), r, r, paint);

		// Values 1 to 13 add a white label; any other symbol draws only the outline.
		if (symbol > 0 && symbol <= 13)
			drawTopLeftValue(canvas, x, y, symbol, 0xFFFFFFFF);
	}

	public class InvalidSizeException extends Exception {
	}

}
