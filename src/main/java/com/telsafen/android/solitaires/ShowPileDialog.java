package com.telsafen.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.telsafen.android.ui.R;

/**
 * Shows every card of a squeezed pile, drawn with the game's cards: fanned to the right as in
 * the game, in as many rows as the dialog width needs.
 */
class ShowPileDialog {
	static void show(GameBaseActivity activity, Pile pile) {
		new AlertDialog.Builder(activity)
				.setView(new PileView(activity, pile))
				.setPositiveButton(R.string.close_button, null)
				.show();
	}

	static class PileView extends View {
		private final static int BORDER = 4;
		private final CardData mCardData;
		// Copies, so the pile's own positions and offsets are not changed.
		final CardList mCards = new CardList();

		PileView(Context context, Pile pile) {
			super(context);
			// The card data is the game's own; this view only draws with it.
			mCardData = pile.mOwner.mGame.mCardData;
			for (Card card : pile)
				mCards.add(new Card(card));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Each card covers the one before it up to its left strip of xOffset.
			int row = mCards.size();
			// Cards per row: with width 300, card Width 70 and xOffset 20, (300 - 8 - 70) / 20 + 1
			// = 12. The result is at least 1 and at most the card count. With an unspecified
			// width, all cards go in one row.
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
				row = Math.max(1, Math.min(row, (width - 2 * BORDER - mCardData.Width) / mCardData.xOffset + 1));
			else
				width = 2 * BORDER + mCardData.Width + (row - 1) * mCardData.xOffset;

			int i = 0;
			for (Card card : mCards) {
				card.xPos = BORDER + (i % row) * mCardData.xOffset;
				card.yPos = BORDER + (i / row) * (mCardData.Height + BORDER);
				// The last card of a row, and the pile's last card, are drawn whole. The others
				// show only their strip.
				card.mNextOffset = (i % row == row - 1 || card.next == null) ? Card.NEXT_NO : Card.NEXT_RIGHT;
				i++;
			}
			// Rows are rounded up: 13 cards at 12 per row make 2 rows.
			int rows = (mCards.size() + row - 1) / row;
			// The height is the top border plus each row's card height and the border below it.
			setMeasuredDimension(width, BORDER + rows * (mCardData.Height + BORDER));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (Card card : mCards)
				card.draw(canvas, null);
		}
	}
}
