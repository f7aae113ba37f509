/*
 * Builds the suit strip and the card-picture strip for one card size from a zipped theme, falling
 * back to the built-in bitmaps wherever the archive has nothing usable. Both strips are built on
 * first request and cached. Picture building asks for the suit strip first, because that call
 * settles mBuildinSuit. Each build reopens the archive, decodes entries with BitmapFactory, scales
 * them with integer arithmetic into fixed cells and recycles the decoded sources afterwards.
 */
package com.telsafen.android.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitaires.CardSize;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CustomCardImages {
	private Bitmap mSuitImage, mPictureImage;
	/**
	 * Thirteen (x offset, width) pairs, one per value index 0 (ace) to 12; pair n sits at indices
	 * 2n and 2n+1.
	 */
	private int [] mPictureData;
	/**
	 * Starts true and is cleared by loadSuitBitmaps once the archive holds any named suit entry,
	 * even one that fails to decode; nothing sets it back.
	 */
	private boolean mBuildinSuit;
	private final CustomCardResources mSources;
	private final CardSize mCardSize;
	private final static int SUIT_COUNT = 4, VALUE_COUNT = 13;

	public CustomCardImages(CustomCardResources resources, CardSize cardSize) {
		mSuitImage = null;
		mPictureImage = null;
		mPictureData = null;
		mBuildinSuit = true;
		mSources = resources;
		mCardSize = cardSize;
	}

	public Bitmap getSuitImages() {
		if (mSuitImage == null)
			createSuitImage();
		return mSuitImage;
	}

	public Bitmap getPictureImages() {
		if (mPictureImage == null) {
			// Failures, including those thrown by the build itself, are only printed and lead to
			// the built-in fallback below.
			try (ZipFile zip_file = new ZipFile(mSources.getFile())) {
				createPictureImages(zip_file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Also when the archive's pictures ask for a strip that is not built here.
			if (mPictureImage == null) {
				// Image and data are replaced together, so the offsets describe the strip that is
				// returned.
				mPictureImage = mSources.getBuildinCardResources().
						getPictureImages(mCardSize);
				mPictureData = mSources.getBuildinCardResources().
						getPictureData(mCardSize);
			}
		}
		return mPictureImage;
	}

	public int[] getPictureData() {
		// Called for its side effect: mPictureData is filled together with the image.
		getPictureImages();
		return mPictureData;
	}

	private Bitmap [] loadSuitBitmaps() {
		// A slot stays null when the theme names no file, the entry is missing, decoding fails or
		// an exception is thrown; callers then use the built-in cell.
		Bitmap [] bitmap = new Bitmap[SUIT_COUNT];
		if (mSources.getFile() != null) {
			ZipFile zip_file = null;
			try {
				zip_file = new ZipFile(mSources.getFile());

				for (int i = 0; i < SUIT_COUNT; i++) {
					String filename = mSources.getSuitFile(i);
					if (filename != null)
						try {
							ZipEntry ze = zip_file.getEntry(filename);
							if (ze != null) {
								bitmap[i] = BitmapFactory.decodeStream(zip_file
										.getInputStream(ze));
								mBuildinSuit = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (zip_file != null)
						zip_file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	private void createSuitImage() {
		Bitmap [] bitmap = loadSuitBitmaps();
		Bitmap buildin_suit = mSources.getBuildinCardResources().
				getSuitImages(mCardSize);

		// Custom suits keep the built-in cell width, and the strip grows to the tallest one scaled
		// to it; e.g. an 80x20 built-in strip gives 20-pixel cells, and a 40x60 suit scales to
		// 20*60/40 = 30, so max_height is 30.
		int suit_width = buildin_suit.getWidth()/SUIT_COUNT;
		int max_height = buildin_suit.getHeight();
		boolean all_is_null = true;
		for (int i = 0; i < SUIT_COUNT; i++) {
			if (bitmap[i] != null) {
				all_is_null = false;
				max_height = Math.max(max_height,
						suit_width*bitmap[i].getHeight()/bitmap[i].getWidth());
			}
		}

		// With no custom suit the built-in strip is kept as the result, which is why it is
		// recycled only when a new strip was drawn.
		mSuitImage = all_is_null ? buildin_suit :
			createSuitImage(bitmap, buildin_suit, suit_width, max_height);

		for (int i = 0; i < bitmap.length; i++) {
			if (bitmap[i] != null) {
				bitmap[i].recycle();
				bitmap[i] = null;
			}
		}

		if (!all_is_null)
			buildin_suit.recycle();
	}

	/**
	 * Picks the cell width for a given height as the widest of the built-in cell and each custom
	 * suit scaled to it; e.g. built-in 80x20 at height 14 gives 14, and a 40x60 suit gives
	 * 40*14/60 = 9, so the width is 14.
	 */
	private Bitmap createSuitImage(Bitmap [] bitmap, Bitmap buildin_suit,
			int max_height) {
		int max_width = (buildin_suit.getWidth()/SUIT_COUNT)*max_height/
				buildin_suit.getHeight();
		for (int i = 0; i < SUIT_COUNT; i++)
			if (bitmap[i] != null)
			max_width = Math.max(max_width,
					bitmap[i].getWidth()*max_height/bitmap[i].getHeight());

		return createSuitImage(bitmap, buildin_suit, max_width, max_height);
	}

	/**
	 * Four cells of the given width, suit i in cell i, each scaled to the cell width with its
	 * aspect kept and centred vertically; e.g. width 20 and height 30 with a 20x20 built-in cell
	 * give cell_height 20 and y = 5.
	 */
	private Bitmap createSuitImage(Bitmap [] bitmap, Bitmap buildin_suit,
			int width, int height) {
		Bitmap result = Bitmap.createBitmap(width*SUIT_COUNT, height,
				Bitmap.Config.ARGB_8888);
		result.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		Rect src = new Rect();
		Rect dest = new Rect();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		Bitmap src_image;
		int x = 0;
		for (int i = 0; i < SUIT_COUNT; i++) {
			int cell_height;
			if (bitmap[i] != null) {
				src.set(0, 0, bitmap[i].getWidth(), bitmap[i].getHeight());
				cell_height = width*bitmap[i].getHeight()/bitmap[i].getWidth();
				src_image = bitmap[i];
			} else {
				int buildin_width = buildin_suit.getWidth()/SUIT_COUNT;
				// A built-in cell is scaled the same way, taken from its own quarter of the built-in
				// strip.
				cell_height = width*buildin_suit.getHeight()/buildin_width;
				src.set(i*buildin_width, 0, (i + 1)*buildin_width, buildin_suit.getHeight());
				src_image = buildin_suit;
			}
			// A cell taller than the strip is fitted to its height instead, narrower and centred.
			int cell_width = width;
			if (cell_height > height) {
				cell_width = width*height/cell_height;
				cell_height = height;
			}
			int y = (height - cell_height)/2;
			int left = x + (width - cell_width)/2;
			dest.set(left, y, left + cell_width, y + cell_height);
			canvas.drawBitmap(src_image, src, dest, paint);
			x += width;
		}
		return result;
	}

	private int getCardWidth() {
		switch (mSources.getBuildinCardResources().mSizeIndex) {
		case CardResources.QVGA:
			return mCardSize == CardSize.SMALL ? 24 : 30;
		case CardResources.VGA:
			return mCardSize == CardSize.SMALL ? 48 : 60;
		case CardResources.SVGA:
			return mCardSize == CardSize.SMALL ? 60 : 75;
		case CardResources.XVGA:
			return mCardSize == CardSize.SMALL ? 76 : 96;
		default:
			return mCardSize == CardSize.SMALL ? 32 : 40;
		}
	}

	/**
	 * Scales every custom picture by one factor, then lays out mPictureData. Only the compact
	 * branch with built-in suits also draws the strip.
	 */
	private void createPictureImages(ZipFile zip_file) {
		String [][] file_name = mSources.getValueFile();
		ZipEntry ze;
		Bitmap [][] bitmap = new Bitmap[SUIT_COUNT][VALUE_COUNT];
		int max_width = 0;
		// Inner width is the card width less a border on each side, e.g. 60 - 2*3 = 54 for a
		// normal VGA card with a 3-pixel border.
		int pict_width = getCardWidth() - 2*
				mSources.getBuildinCardResources().getBorder(mCardSize);
		Bitmap suit_bitmap = getSuitImages();
		int [] buildin_data = mSources.getBuildinCardResources().
				getPictureData(mCardSize);
		Bitmap buildin_pict = mSources.getBuildinCardResources().
				getPictureImages(mCardSize);
		for (int suit = 0; suit < SUIT_COUNT; suit++)
			for (int value = 0; value < VALUE_COUNT; value++) {
				if (file_name[suit][value] != null)
					try {
						ze = zip_file.getEntry(file_name[suit][value]);
						if (ze != null) {
							bitmap[suit][value] = BitmapFactory.
									decodeStream(zip_file.getInputStream(ze));
							if (bitmap[suit][value] != null)
								max_width = Math.max(max_width,
										bitmap[suit][value].getWidth());
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

		// With pict_width 54 and the widest picture 108, scale is 0.5, so a 200-pixel-tall picture
		// counts as 100 rows.
		float scale = (float)pict_width/max_width;

		int pict_height = 0;
		for (int suit = 0; suit < SUIT_COUNT; suit++)
			for (int value = 0; value < VALUE_COUNT; value++)
			if (bitmap[suit][value] != null)
				pict_height = Math.max(pict_height,
						(int)(bitmap[suit][value].getHeight()*scale));

		boolean compact = isCompact(file_name);
		int ace_width = 0;
		// A suit without a custom ace counts the built-in ace width with built-in suits, or a
		// quarter of the suit strip otherwise.
		for (int i = 0; i < SUIT_COUNT; i++) {
			int w;
			if (bitmap[i][0] != null)
				w = (int)(bitmap[i][0].getWidth()*scale);
			else {
				if (mBuildinSuit)
					w = buildin_data[1];
				else
					w = suit_bitmap.getWidth()/SUIT_COUNT;
			}
			ace_width = Math.max(ace_width, w);
		}

		// pairs of (x offset, width) for each card value
		mPictureData = new int[26];
		mPictureData[0] = 0;
		mPictureData[1] = ace_width;
		for (int i = 20; i < 26; i += 2)
			mPictureData[i + 1] = pict_width;

		// Compact means no custom pictures for value indices 1 to 9, so those cells can be copied
		// from the built-in picture strip.
		if (compact && mBuildinSuit)
			createPicture_CompactBuildinSuit(bitmap, scale, pict_height,
					buildin_pict, buildin_data);
		else {
			// Suit strips at a quarter and a third of the picture height, less one pixel; their
			// cell widths size the pip columns.
			Bitmap[] suit = loadSuitBitmaps();
			Bitmap buildin = mSources.getBuildinCardResources().
					getSuitImages(mCardSize);

			Bitmap small = createSuitImage(suit, buildin, pict_height/4 - 1);
			Bitmap with_value = createSuitImage(suit, buildin, pict_height/3 - 1);
			for (int i = 0; i < suit.length; i++) {
				if (suit[i] != null) {
					suit[i].recycle();
					suit[i] = null;
				}
			}
			suit = null;

			buildin.recycle();

			int small_suit_width = small.getWidth()/SUIT_COUNT;
			int value_suit_width = with_value.getWidth()/SUIT_COUNT;

			for (int suit_num = 0; suit_num < SUIT_COUNT; suit_num++) {
				if (bitmap[suit_num][0] != null)
				ace_width = Math.max(ace_width,
						(int)(bitmap[suit_num][0].getWidth()*scale));
			}
			mPictureData[0] = 0;
			mPictureData[1] = ace_width;
			int width = ace_width + 3*pict_width;
			int x = ace_width;
			// Compact cells overlap: value 3 starts with value 1, value 5 with value 2. The x
			// steps total 14 value widths plus 3 small widths, matching the width added above;
			// e.g. widths 10 and 8 end x at ace_width + 164.
			if (compact) {
				width += 3*small_suit_width + 14*value_suit_width;

				mPictureData[6] = x;
				mPictureData[2] = x;
				mPictureData[3] = value_suit_width;
				mPictureData[7] = 3*value_suit_width;
				x += 2*value_suit_width;
				mPictureData[8] = x;
				mPictureData[9] = 3*value_suit_width;
				x += 3*value_suit_width;
				mPictureData[10] = x;
				mPictureData[4] = x;
				mPictureData[5] = value_suit_width;
				mPictureData[11] = 3*value_suit_width;
				x += 2*value_suit_width;
				mPictureData[12] = x;
				mPictureData[13] = 3*value_suit_width;
				x += 2*value_suit_width;
				mPictureData[14] = x;
				mPictureData[15] = 3*value_suit_width;
				x += 3*value_suit_width;
				mPictureData[16] = x;
				mPictureData[17] = value_suit_width + 2*small_suit_width;
				x += value_suit_width + small_suit_width;
				mPictureData[18] = x;
				mPictureData[19] = 2*small_suit_width + value_suit_width;
				x += 2*small_suit_width + value_suit_width;
			} else {
				// Each pip column gets a minimum from the suit cell widths and is widened to its
				// widest scaled custom picture; the columns then follow the ace back to back.
				int [] column_width = new int[9];
				column_width[0] = value_suit_width;
				column_width[1] = value_suit_width;

				for (int i = 2; i < 7; i++)
					column_width[i] = 3*value_suit_width;
				column_width[7] = value_suit_width + 2*small_suit_width;
				column_width[8] = value_suit_width + 2*small_suit_width;


				for (int value = 1; value < 10; value++) {
					for (int suit_num = 0; suit_num < SUIT_COUNT; suit_num++) {
						if (bitmap[suit_num][value] != null) {
							column_width[value - 1] = Math.max(column_width[value - 1],
									(int)(bitmap[suit_num][value].getWidth()*scale));
						}
					}
				}

				for (int i = 0; i < column_width.length; i++) {
					width += column_width[i];
					mPictureData[2*i + 2] = x;
					mPictureData[2*i + 3] = column_width[i];
					x += column_width[i];
				}
			}

			for (int i = 20; i < 26; i += 2) {
				mPictureData[i] = x;
				x += pict_width;
			}
			small.recycle();
			with_value.recycle();
		}

		for (int suit = 0; suit < SUIT_COUNT; suit++)
			for (int value = 0; value < VALUE_COUNT; value++)
				if (bitmap[suit][value] != null) {
					bitmap[suit][value].recycle();
					bitmap[suit][value] = null;
				}

		buildin_pict.recycle();
	}

	/**
	 * True only when no suit names a picture for value indices 1 to 9; aces and face cards do not
	 * count.
	 */
	private boolean isCompact(String [][] file_name) {
		for (int suit = 0; suit < SUIT_COUNT; suit++)
			for (int value = 1; value < 10; value++)
				if (file_name[suit][value] != null)
					return false;
		return true;
	}

	/**
	 * Widens the built-in ace cell for custom aces and shifts the pip offsets to match. It then
	 * appends the face-card cells and copies the built-in pip region into each of the four suit
	 * rows.
	 */
	private void createPicture_CompactBuildinSuit(Bitmap[][] bitmap,
			float scale, int pict_height, Bitmap buildin_pict,
			int[] buildin_data) {
		int width = 0;
		System.arraycopy(buildin_data, 0, mPictureData, 0, buildin_data.length);
		for (int suit = 0; suit < SUIT_COUNT; suit++)
			width = Math.max(width, bitmap[suit][0] == null ? buildin_data[1] :
				(int)(bitmap[suit][0].getWidth()*scale));

		// If the built-in ace starts at 0, the pips move by the growth of the ace cell, e.g. 20 to
		// 26 gives 6; otherwise they move by the whole new width.
		int shift = buildin_data[0] != 0 ? width : width - mPictureData[1];
		mPictureData[0] = 0;
		mPictureData[1] = width;
		if (shift != 0)
			for (int i = 1, j = 2; i < 10; i++, j += 2)
				mPictureData[j] += shift;

		int x = mPictureData[18] + mPictureData[19];
		for (int value = 10, i = 20; value < VALUE_COUNT; value++, i += 2) {
			width = 0;
			for (int suit = 0; suit < SUIT_COUNT; suit++)
				width = Math.max(width, bitmap[suit][value] == null ?
						buildin_data[i + 1] : (int)(bitmap[suit][value].getWidth()*scale));
			mPictureData[i] = x;
			mPictureData[i + 1] = width;
			x += width;
		}

		// The built-in strip has one row per suit; taller new rows stretch the copied pips
		// vertically.
		int buildin_pict_height = buildin_pict.getHeight()/SUIT_COUNT;
		if (pict_height < buildin_pict_height)
			pict_height = buildin_pict_height;

		mPictureImage = Bitmap.createBitmap(x, SUIT_COUNT*pict_height,
				Bitmap.Config.ARGB_8888);
		mPictureImage.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(mPictureImage);
		Paint paint = new Paint();
		Rect src = new Rect(buildin_data[2], 0, buildin_data[18] + buildin_data[19],
				buildin_pict_height);
		// The destination is as wide as the source, since the pip offsets were all shifted by the
		// same amount.
		Rect dest = new Rect(mPictureData[2], 0, mPictureData[20], pict_height);
		for (int suit = 0; suit < SUIT_COUNT; suit++) {
			canvas.drawBitmap(buildin_pict, src, dest, paint);
			src.top = src.bottom;
			src.bottom += buildin_pict_height;

			dest.top = dest.bottom;
			dest.bottom += pict_height;
		}
	}
}
