package com.telsafen.android.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardData;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.ValueFont;

/**
 * A few cards of one size drawn with the current card settings and a value font.
 */
public class CardsPreview extends View {
	// Suit and value of each card shown: an ace, a ten and the three pictures.
	private static final int[][] CARDS = { { 0, 1 }, { 1, 10 }, { 2, 11 }, { 3, 12 }, { 0, 13 } };

	private CardData mCardData;

	public CardsPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCards(CardSize size, ValueFont font) {
		// The old card data is released before the new one is built; if the size is refused,
		// mCardData stays null and nothing is drawn.
		if (mCardData != null) {
			mCardData.release();
			mCardData = null;
		}
		try {
			mCardData = new CardData(size, getContext(), font, true);
		} catch (CardData.InvalidSizeException e) {
			e.printStackTrace();
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCardData == null) {
			return;
		}
		int x = 0;
		for (int[] data : CARDS) {
			Card card = new Card(data[0], data[1], mCardData);
			card.mOpen = true;
			card.xPos = x;
			card.yPos = 0;
			card.draw(canvas, null);
			// Cards sit side by side, two pixels apart, from the left edge; a width of 40 puts
			// them at 0, 42, 84, 126 and 168.
			x += mCardData.Width + 2;
		}
	}
}
