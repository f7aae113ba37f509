/*
 * Lists one label per drop variant in a dialog, using a string chosen by the variant's type,
 * filled with the first card's name and the count. The chosen variant goes, with both piles, to
 * the type-0 game's VariantAction, and the game is then corrected and redrawn.
 */
package com.telsafen.android.solitaires;

import java.util.Vector;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telsafen.android.ui.R;

/**
 * Lists the ways a drop can be made when there are several; the chosen one is made.
 */
class MoveVariantChooser {
	static void show(final PlayActivity activity, final Pile from, final Pile to, final Vector<MoveVariant> variants) {
		String[] items = new String[variants.size()];
		for (int i = 0; i < items.length; i++) {
			MoveVariant variant = variants.get(i);
			// Any type other than SEQUENTIALLY or COMPLEX keeps the one-card label.
			int text = R.string.move_variant_one;
			if (variant.Type == MoveVariantType.SEQUENTIALLY)
				text = R.string.move_variant_sequentially;
			else if (variant.Type == MoveVariantType.COMPLEX)
				text = R.string.move_variant_complex;
			items[i] = activity.getString(text, getCardName(activity, variant.card), variant.Count);
		}

		new AlertDialog.Builder(activity)
				.setTitle(R.string.move_menu_item)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The game must be a GamePlay_Type0 or a subclass for the cast below.
						Game game = activity.mView.mGame;
						((GamePlay_Type0) game).VariantAction(from, to, variants.get(which));
						game.CorrectAndRedrawIfNeed();
					}
				})
				.show();
	}

	// The first card of the move: its value and suit sign (suits 0..3: spades, clubs, diamonds, hearts).
	private static String getCardName(PlayActivity activity, Card card) {
		// A joker gets its own string and no suit sign.
		if (card.mValue == Card.JOKER)
			return activity.getString(R.string.Joker);
		String value = Integer.toString(card.mValue);
		switch (card.mValue) {
		case 1: value = activity.getString(R.string.A); break;
		case 11: value = activity.getString(R.string.J); break;
		case 12: value = activity.getString(R.string.Q); break;
		case 13: value = activity.getString(R.string.K); break;
		}
		// The suit indexes the four signs, so it must be 0..3; for example value 12 and suit 2
		// give the Q string followed by the diamond sign.
		return value + "\u2660\u2663\u2666\u2665".charAt(card.mSuit);
	}
}
