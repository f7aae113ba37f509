package com.telsafen.android.solitaires;

import java.util.Arrays;

/**
 * Test helper: lays a dealt type-0 game out with every card on the foundations but one king,
 * left on a tableau pile, so that Collect (command 105) wins it.
 */
public class Wins {
	public static void lastMove(PlayActivity activity) {
		GamePlay game = (GamePlay) activity.mView.mGame;
		Card[] cards = new Card[52];
		int n = 0;
		while (game.mPack.mWorkPack.size() > 0) {
			cards[n++] = game.mPack.mWorkPack.removeLast();
		}
		for (Pile pile : game.mPiles) {
			while (pile.size() > 0) {
				cards[n++] = pile.removeLast();
			}
		}
		// Cards are ordered by suit, then value. The weight of 16 exceeds any value gap: suit + 1
		// with Ace against King gives 16 + 1 - 13 = 4 > 0.
		Arrays.sort(cards, (a, b) -> (a.mSuit - b.mSuit) * 16 + a.mValue - b.mValue);
		Pile free = null;
		Pile last = null;
		n = 0;
		for (PileGroup group : game.mGroup) {
			for (Pile pile : group.mPile) {
				if (group.mFoundation) {
					// Each foundation takes 13 cards, so the cards must be exactly 52 and the
					// foundations four.
					for (int i = 0; i < 13; i++) {
						cards[n].mOpen = true;
						pile.add(cards[n++]);
					}
					last = pile;
				} else if (free == null && group.mRemoveType > 0) {
					free = pile;
				}
			}
		}
		// The top card of the last foundation filled goes to the first pile of a group with
		// mRemoveType > 0. With no such group, free stays null.
		free.add(last.removeLast());
		game.mNeedCorrect = true;
		game.CorrectAndRedrawIfNeed();
	}
}
