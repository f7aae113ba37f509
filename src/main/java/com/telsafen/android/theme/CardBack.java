/*
 * Builds the bitmap for the back of a card and holds its styling: an image source, how the image
 * fills the card, an outer border color and an optional inner frame. mImageId chooses the source:
 * a built-in drawable, an entry in a theme ZIP (ZIP_FILE_BITMAP), or a user image path kept in
 * shared preferences (CUSTOM_BITMAP). createBitmap draws in order: frame fill, image, frame
 * stroke, one-pixel border. When a ZIP or custom image cannot be loaded, it falls back to built-in
 * back 0. Only the custom kind is read from and written to preferences, through the context
 * constructor and save.
 */
package com.telsafen.android.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.CardData;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CardBack {
	public static final int TILE = 0;
	public static final int STRETCH = 1;
	public static final int STRETCH_AND_CUT = 2;	

	private static final String TYPE_KEY = "CARDBACK_IMAGE_TYPE";
	private static final String IMAGE_FILE_KEY = "CARDBACK_IMAGE_FILE";
	private static final String BORDER_COLOR_KEY = "CARDBACK_BORDER";
	private static final String FRAME_COLOR_KEY = "CARDBACK_FRAME_COLOR";
	private static final String FRAME_KEY = "CARDBACK_FRAME";

	private static final String ATTR_BORDER_COLOR = "border";
	private static final String ATTR_ADDITIONAL_COLOR = "additional_color";
	private static final String ATTR_FILENAME = "filename";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_VALUE_TILE = "TILE";
	private static final String ATTR_VALUE_STRETCH = "STRETCH";
	private static final String ATTR_VALUE_STRETCH_AND_CUT = "STRETCH AND CUT";

	/**
	 * Both markers are negative, so they stay distinct from the drawable ids that built-in backs
	 * store in mImageId.
	 */
	private static final int ZIP_FILE_BITMAP = -1;
	private static final int CUSTOM_BITMAP = -2;

	public final int mImageId;
	private int mType;
	private String mImageFile;
	private ZipFile mZipFile;
	private int mBorderColor;
	private int mFrameColor;
	private boolean mFrame;

	/**
	 * With no ZIP file set, createBitmap on this instance always falls back to built-in back 0.
	 */
	public CardBack() {
		mImageId = ZIP_FILE_BITMAP;
	}

	public CardBack(Context context) {
		mImageId = CUSTOM_BITMAP;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mImageFile = prefs.getString(IMAGE_FILE_KEY, null);
		mType = prefs.getInt(TYPE_KEY, STRETCH);
		mBorderColor = prefs.getInt(BORDER_COLOR_KEY, Color.BLACK);
		mFrame = prefs.getBoolean(FRAME_KEY, false);
		mFrameColor = prefs.getInt(FRAME_COLOR_KEY, Color.WHITE);
	}

	/**
	 * Numbers outside 0 to 7 become ZIP_FILE_BITMAP with no file, so they also render as back 0.
	 * Cases 2 to 7 leave mFrame false, so those backs have no inner frame.
	 */
	public CardBack(int buildin_number) {
		switch (buildin_number) {
			case 0:
				mImageId = R.drawable.back0;
				mBorderColor = Color.BLACK;
				mFrame = true;
				mFrameColor = Color.WHITE;
				mType = TILE;
				break;

			case 1:
				mImageId = R.drawable.back1;
				mBorderColor = Color.BLACK;
				mFrame = true;
				mFrameColor = Color.WHITE;
				mType = TILE;
				break;

			case 2:
				mImageId = R.drawable.back2;
				mBorderColor = 0xFFBC9D00;
				mType = STRETCH_AND_CUT;
				break;

			case 3:
				mImageId = R.drawable.back3;
				mBorderColor = 0xFFC4A300;
				mType = STRETCH_AND_CUT;
				break;

			case 4:
				mImageId = R.drawable.back4;
				mBorderColor = 0xFF7777D6;
				mType = STRETCH;
				break;

			case 5:
				mImageId = R.drawable.back5;
				mBorderColor = 0xFFFFD800;
				mType = STRETCH;
				break;

			case 6:
				mImageId = R.drawable.back6;
				mBorderColor = 0xFF0026FF;
				mType = STRETCH;
				break;

			case 7:
				mImageId = R.drawable.back7;
				mBorderColor = 0xFF7777D6;
				mType = STRETCH;
				break;

			default:
				mImageId = ZIP_FILE_BITMAP;
				break;
		}
	}

	/**
	 * mZipFile is assigned only after parse succeeds. A failed manifest node never leaves a
	 * half-configured instance behind, because the constructor throws.
	 */
	public CardBack(ZipFile zip_file, Node node_root) throws ManifestParseException {
		mImageId = ZIP_FILE_BITMAP;
		if (!parse(zip_file, node_root))
			throw new ManifestParseException();
		mZipFile = zip_file;
	}

	/**
	 * Returns false only when the node has no attributes, has no filename, or names an entry
	 * missing from the ZIP. Bad type or color values are tolerated and leave the earlier field
	 * values in place.
	 */
	private boolean parse(ZipFile zip_file, Node node_root) {
		NamedNodeMap attrs = node_root.getAttributes();
		if (attrs == null) 
			return false;

		Node node = attrs.getNamedItem(ATTR_FILENAME);
		if (node == null)
			return false;

		mImageFile = node.getNodeValue();
		if(zip_file.getEntry(mImageFile) == null)
			return false;

		node = attrs.getNamedItem(ATTR_TYPE);
		if (node != null) {
			// The value is upper-cased, so "tile" and "Stretch and cut" are accepted, as are the
			// digits "0", "1" and "2". An unrecognized value keeps the field default, which is 0,
			// meaning TILE.
			String value = node.getNodeValue().toUpperCase();
			if (value.equals(ATTR_VALUE_TILE) || value.equals(Integer.toString(TILE))) 
				mType = TILE;
			else if (value.equals(ATTR_VALUE_STRETCH) || value.equals(Integer.toString(STRETCH))) 
				mType = STRETCH;
			else if (value.equals(ATTR_VALUE_STRETCH_AND_CUT) || value.equals(Integer.toString(STRETCH_AND_CUT))) 
				mType = STRETCH_AND_CUT;
		}

		node = attrs.getNamedItem(ATTR_BORDER_COLOR);
		if (node != null) {
			try {
				mBorderColor = ParseUtil.parseColor(node.getNodeValue());
			} catch (DOMException ex) {
				ex.printStackTrace();
			} catch (ManifestParseException ex) {
				ex.printStackTrace();
			}
		}

		node = attrs.getNamedItem(ATTR_ADDITIONAL_COLOR);
		if (node != null) {
			try {
				mFrameColor = ParseUtil.parseColor(node.getNodeValue());
				// mFrame is set only after the color parses, so a present but unreadable
				// additional_color leaves the frame off.
				mFrame = true;
			} catch (DOMException ex) {
				ex.printStackTrace();
			} catch (ManifestParseException ex) {
				ex.printStackTrace();
			}
		}
		else
			mFrame = false;

		return true;
	}

	/**
	 * An unknown type is rejected and mType stays unchanged.
	 */
	public boolean setType(int type) {
		switch (type) {
			case TILE:
			case STRETCH:
			case STRETCH_AND_CUT:
				mType = type;
				return true;
		}
		return false;
	}

	public int getType() {
		return mType;
	}

	public void setImageFile(String image_file) {
		mImageFile = image_file;
	}

	public String getImageFile() {
		return mImageFile;
	}

	public void setFrameBorder(boolean frame, int color) {
		mFrame = frame;
		mFrameColor = color;
	}

	public boolean isFrame() {
		return mFrame;
	}

	public int getFrameColor() {
		return mFrameColor;
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	public Bitmap createBitmap(Context context, CardData data) {
		Bitmap back_image = null;

		if (mImageId == ZIP_FILE_BITMAP) {
			if((mZipFile != null) && (mImageFile != null)) {
				ZipEntry entry = mZipFile.getEntry(mImageFile);
				if(entry != null)
					try {
						InputStream in_stream = mZipFile.getInputStream(entry);
						back_image = BitmapFactory.decodeStream(in_stream);
						in_stream.close();			
					}
					catch(IOException ex) {
						ex.printStackTrace();
					}
			}

			// fall back to the first built-in card back
			if(back_image == null) 
				return new CardBack(0).createBitmap(context, data);
		}
		else if(mImageId == CUSTOM_BITMAP) {
			if(mImageFile != null)
				back_image = Utils.loadBitmap(mImageFile, data.Width - 2, data.Height - 2);

			// This recursion ends because back 0 is a drawable resource, and that branch never
			// recurses.
			if(back_image == null)
				return new CardBack(0).createBitmap(context, data);
		}
		else 
			back_image = BitmapFactory.decodeResource(context.getResources(), mImageId);

		Bitmap card_image;
		// On OutOfMemoryError the code runs one garbage collection and retries once. If the retry
		// also fails it returns null, so callers must handle a null result.
		try {
			card_image = Bitmap.createBitmap(data.Width, data.Height, Config.ARGB_8888);
		}
		catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			System.gc();

			try {
				card_image = Bitmap.createBitmap(data.Width, data.Height, Config.ARGB_8888);
			}
			catch(OutOfMemoryError err) {
				err.printStackTrace();
				return null;
			}
		}

		card_image.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(card_image);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);

		float radius = data.getBorderRadius();
		// The half-pixel inset centers the later one-pixel stroke on the outermost pixel row,
		// keeping it inside the bitmap.
		RectF border_rect = new RectF(0.5f, 0.5f, data.Width - 0.5f, data.Height - 0.5f);
		RectF back_rect;

		// With a frame, the whole rounded card is filled with the frame color first, and the image
		// sits inset by 1 + border width. For example, border width 2 and radius 6 give an inset
		// of 3 and an image radius of 4. The radius never goes below 1.
		if (mFrame) {
			paint.setColor(mFrameColor);
			canvas.drawRoundRect(border_rect, radius, radius, paint);
			float border = 1 + data.getBorderWidth();
			back_rect = new RectF(border, border, data.Width - border, data.Height - border);
			radius -= data.getBorderWidth();
			if (radius < 1)
				radius = 1;
		}
		else if (mType != TILE)
			back_rect = new RectF(1, 1, data.Width - 1, data.Height - 1);
		else
			back_rect = border_rect;

		if (back_image != null) {
			switch (mType) {
				case TILE: {
					// A repeating BitmapShader lets drawRoundRect both tile the image and clip it
					// to the rounded corners. The previous shader is restored afterward so the
					// stroke passes below draw plain color.
					Shader old_shader = paint.setShader(new BitmapShader(back_image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
					canvas.drawRoundRect(back_rect, radius, radius, paint);
					paint.setShader(old_shader);
					break;
				}

				case STRETCH:
					// The whole image is scaled into the rectangle, ignoring aspect ratio. Unlike
					// TILE, this does not clip to the rounded corners.
					canvas.drawBitmap(back_image, new Rect(0, 0, back_image.getWidth(), back_image.getHeight()),
							back_rect, paint);
					break;

				case STRETCH_AND_CUT: {
					int back_width = back_image.getWidth();
					int back_height = back_image.getHeight();

					// Takes the largest centered crop whose aspect ratio matches back_rect, using
					// integer arithmetic that truncates. For example, a 200x300 image into a 70x98
					// rect gives src_height 200*98/70 = 280, which is at most 300, so the crop is
					// 200x280 at x=0, y=10.
					int src_width = back_width;
					int src_height = src_width * (int) back_rect.height() / (int) back_rect.width();
					if (src_height > back_height) {
						src_height = back_height;
						src_width = src_height * (int) back_rect.width() / (int) back_rect.height();
					}

					int x = (back_width - src_width) / 2;
					int y = (back_height - src_height) / 2;

					canvas.drawBitmap(back_image, new Rect(x, y, x + src_width, y + src_height),
							back_rect, paint);
					break;
				}
			}
		}

		// The reset drops the fill style and color used above before the outline passes.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		if (mFrame) {
			// A stroke is centered on its path, so offsetting by half the width makes a stroke of
			// width w cover exactly the band from 1 to 1 + w, inside the outer border pixel.
			float border = 1 + data.getBorderWidth() / 2f;
			back_rect.set(border, border, data.Width - border, data.Height - border);
			paint.setStrokeWidth(data.getBorderWidth());
			paint.setColor(mFrameColor);
			radius = data.getBorderRadius() - border;
			canvas.drawRoundRect(back_rect, radius, radius, paint);
		}

		// The outer border is drawn last so it always lies on top of the frame and the image
		// edges.
		paint.setStrokeWidth(1);
		paint.setColor(mBorderColor);
		radius = data.getBorderRadius();
		canvas.drawRoundRect(border_rect, radius, radius, paint);

		return card_image;
	}

	/**
	 * Only custom backs are persisted, using the same keys the context constructor reads. Built-in
	 * and ZIP backs are defined by their number or manifest instead.
	 */
	public void save(Context context) {
		if (mImageId == CUSTOM_BITMAP) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = prefs.edit();
			editor.putString(IMAGE_FILE_KEY, mImageFile);
			editor.putInt(TYPE_KEY, mType);
			editor.putInt(BORDER_COLOR_KEY, mBorderColor);
			editor.putBoolean(FRAME_KEY, mFrame);
			editor.putInt(FRAME_COLOR_KEY, mFrameColor);
			editor.commit();
		}
	}
}
