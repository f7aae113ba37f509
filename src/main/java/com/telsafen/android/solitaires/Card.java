/*
 * Represents one playing card and draws it from bitmaps in a shared CardData. Suit and value fix a
 * colour and bit masks, while mOpen and mMark choose the back, plain or marked face. mNextOffset
 * says how the following card overlaps this one; draw, isBelong and getOverlapping read it to
 * crop, hide or measure the visible part. xPos and yPos give the top-left corner in pixels.
 */
package com.telsafen.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Card
{
	public static final int JOKER = 0;

	public static final int INVISIBLE_CARD = -1;

	public static final int NEXT_NO = 0;

	public static final int NEXT_DOWN = 1;

	public static final int NEXT_UP = 2;

	public static final int NEXT_RIGHT = 3;

	public static final int NEXT_LEFT = 4;

	public static final int NEXT_DRAG = 5;

	public final int mSuit;

	public final int mValue;

	/**
	 * Suits 0 and 1 give colour 0 and draw their index in black; suits 2 and 3 give colour 1 and
	 * draw it in red.
	 */
	public final int mColor;

	public final int mValueMask;

	public final int mSuitMask;

	public final int mCardMask;

	public boolean mOpen;

	public boolean mMark;

	/**
	 * Holds one of the NEXT_ constants or INVISIBLE_CARD; INVISIBLE_CARD makes isBelong and
	 * getOverlapping ignore the card.
	 */
	public int mNextOffset;

	public boolean mLock;

	public int xPos;

	public int yPos;

	public Card prev;

	public Card next;

	private CardData mCardData;

	public Card(int suit, int value, CardData card_data)
	{

		mCardData = card_data;
		mSuit = suit;
		mValue = value;
		mColor = suit / 2;

		// The value bit sits in the low 16 bits and the suit bit at 16 plus suit, so suit 2 value
		// 5 gives 0x20 | 0x40000 = 0x40020.
		mValueMask = (1 << value);
		mSuitMask = (1 << 16) << suit;
		mCardMask = mValueMask | mSuitMask;
	}

	public Card(Card card)
	{
		this(card.mSuit, card.mValue, card.mCardData);

		// Only the open state and overlap mode are copied; mark, lock, position and links keep
		// their defaults.
		mOpen = card.mOpen;
		mNextOffset = card.mNextOffset;
	}

	public void getRect(Rect r)
	{
		r.set(xPos, yPos, xPos + mCardData.Width, yPos + mCardData.Height);
	}

	public Rect getRect()
	{
		return new Rect(xPos, yPos, xPos + mCardData.Width, yPos + mCardData.Height);
	}

	public void setCardData(CardData card_data)
	{
		mCardData = card_data;
	}

	public CardData getCardData()
	{
		return mCardData;
	}

	public int getWidth()
	{
		return mCardData == null ? 0 : mCardData.Width;
	}

	public int getHeight()
	{
		return mCardData == null ? 0 : mCardData.Height;
	}

	public final void draw(Canvas canvas, Rect clip_rect)
	{
		try
		{
			CardData card_data = mCardData;
			Bitmap image;
			if (!mOpen)
				image = card_data.mBackImage;
			else
				image = mMark ? card_data.mMarkImage : card_data.mBaseImage;

			Rect dst_rect = new Rect(xPos, yPos, xPos + card_data.Width, yPos + card_data.Height);
			Rect src_rect = new Rect(0, 0, card_data.Width, card_data.Height);

			// Crops to the strip the next card leaves visible. DOWN keeps the top yOffset+Angle
			// rows and UP the same height at the bottom; RIGHT and LEFT keep matching left or
			// right columns. DRAG draws the whole drag image.
			switch (mNextOffset)
			{
			case NEXT_DOWN:
				src_rect.bottom = card_data.yOffset + card_data.Angle;
				dst_rect.bottom = yPos + src_rect.bottom;
				break;
			case NEXT_UP:
				src_rect.top = card_data.Height - card_data.yOffset - card_data.Angle;
				dst_rect.top += src_rect.top;
				break;
			case NEXT_RIGHT:
				src_rect.right = card_data.xOffset + card_data.Angle;
				dst_rect.right = xPos + src_rect.right;
				break;
			case NEXT_LEFT:
				src_rect.left = card_data.Width - card_data.xOffset - card_data.Angle;
				dst_rect.left += src_rect.left;
				break;
			case NEXT_DRAG:
				image = card_data.mDragImage;
				break;
			}

			// A null clip always draws; otherwise a card outside the clip is skipped.
			if ((clip_rect == null) || Rect.intersects(dst_rect, clip_rect))
			{
				Paint paint = new Paint();

				canvas.drawBitmap(image, src_rect, dst_rect, paint);

				// Negative values draw only the image; value 0 draws the centred joker, and higher
				// values draw the index, suit icon and picture.
				if (mOpen && mValue >= 0)
				{
					if (mValue > JOKER)
					{
						int color = 0;

						if (mSuit / 2 == 0)
							color = Color.BLACK;
						else
							color = 0xFFE70000;

						// The index goes top-left unless that corner is covered, as under UP or
						// LEFT; in that case it goes bottom-right.
						switch (mNextOffset)
						{
						case NEXT_NO:
						case NEXT_DOWN:
						case NEXT_RIGHT:
						case NEXT_DRAG:
							card_data.drawTopLeftValue(canvas, xPos, yPos, mValue, color);
							break;
						default:
							card_data.drawBottomRightValue(canvas, xPos, yPos, mValue, color);
							break;
						}

						// The suit sheet holds four equal icons side by side, indexed by suit. The
						// icon goes top-right, or bottom-left in the remaining modes such as UP
						// and RIGHT.
						int w = card_data.mSuitImage.getWidth() / 4;
						int h = card_data.mSuitImage.getHeight();

						src_rect.left = mSuit * w;
						src_rect.right = src_rect.left + w;
						src_rect.top = 0;
						src_rect.bottom = h;

						switch (mNextOffset)
						{
						case NEXT_NO:
						case NEXT_DOWN:
						case NEXT_LEFT:
						case NEXT_DRAG:
							dst_rect.left = xPos + card_data.Width - card_data.getBorderWidth() * 2 - w;
							dst_rect.top = yPos + card_data.getBorderWidth() * 2;
							break;
						default:
							dst_rect.left = xPos + card_data.getBorderWidth() * 2;
							dst_rect.top = yPos + card_data.Height - card_data.getBorderWidth() * 2 - h;
							break;
						}
						dst_rect.right = dst_rect.left + w;
						dst_rect.bottom = dst_rect.top + h;

						canvas.drawBitmap(card_data.mSuitImage, src_rect, dst_rect, paint);

						// The central picture appears only on a fully shown card. PictureData
						// holds an x offset and a width per value, so value 3 uses entries 4 and
						// 5; the picture sheet has one row per suit.
						if (mNextOffset == NEXT_NO || mNextOffset == NEXT_DRAG)
						{
							int n = (mValue - 1) * 2;
							w = card_data.PictureData[n + 1];
							h = card_data.mPictureImage.getHeight() / 4;

							src_rect.left = card_data.PictureData[n];
							src_rect.right = src_rect.left + w;
							src_rect.top = mSuit * h;
							src_rect.bottom = src_rect.top + h;

							dst_rect.left = xPos + (card_data.Width - w) / 2;
							dst_rect.right = dst_rect.left + w;
							dst_rect.top = yPos + card_data.Height - card_data.getBorderWidth() - h;
							dst_rect.bottom = dst_rect.top + h;

							canvas.drawBitmap(card_data.mPictureImage, src_rect, dst_rect, paint);
						}
					}
					else
					{
						int w = card_data.mJokerImage.getWidth();
						int h = card_data.mJokerImage.getHeight();

						src_rect.left = src_rect.top = 0;
						src_rect.right = w;
						src_rect.bottom = h;

						dst_rect.left = xPos + (card_data.Width - w) / 2;
						dst_rect.right = dst_rect.left + w;
						dst_rect.top = yPos + (card_data.Height - h) / 2;
						dst_rect.bottom = dst_rect.top + h;

						canvas.drawBitmap(card_data.mJokerImage, src_rect, dst_rect, paint);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any drawing error, such as missing CardData, is printed and the rest of the card is
			// skipped.
			ex.printStackTrace();
		}
	}

	public boolean isBelong(int x, int y)
	{
		if ((mCardData == null) || (mNextOffset == INVISIBLE_CARD))
			return false;

		// The hit test covers the whole card rectangle, right and bottom edges excluded, even when
		// only a strip is visible.
		if ((xPos <= x) && (x < xPos + mCardData.Width) && (yPos <= y) && (y < yPos + mCardData.Height))
			return true;

		return false;
	}

	// Area of the visible part of this card that is covered by the given card
	public int getOverlapping(Card card)
	{
		if (mCardData == null)
			return 0;

		CardData data = mCardData;

		int left = xPos;
		int top = yPos;
		int width = data.Width;
		int height = data.Height;

		// The visible part here is exactly xOffset or yOffset wide, without Angle; UP and LEFT
		// move it to the bottom or right edge. The other card is assumed to have this card's size.
		switch (mNextOffset)
		{
		case INVISIBLE_CARD:
			return 0;
		case NEXT_UP:
			top += data.Height - data.yOffset;
			// fall through
		case NEXT_DOWN:
			height = data.yOffset;
			break;
		case NEXT_LEFT:
			left += data.Width - data.xOffset;
			// fall through
		case NEXT_RIGHT:
			width = data.xOffset;
			break;
		}

		int right = left + width;
		int bottom = top + height;
		int card_right = card.xPos + data.Width;
		int card_bottom = card.yPos + data.Height;

		// Example: Width 60, Height 80 and yOffset 20, with this card at 0,0 under NEXT_DOWN and
		// the other at 10,15. The clipped rectangle is 10..60 by 15..20, giving an area of 250.
		if (card.xPos < right && left < card_right && card.yPos < bottom && top < card_bottom)
		{
			if (left < card.xPos)
				left = card.xPos;
			if (card_right < right)
				right = card_right;
			if (top < card.yPos)
				top = card.yPos;
			if (card_bottom < bottom)
				bottom = card_bottom;

			return (right - left) * (bottom - top);
		}

		return 0;
	}
}
