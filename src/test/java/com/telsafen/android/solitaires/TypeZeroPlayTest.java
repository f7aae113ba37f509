/*
 * Plays type-0 games through PlayScreen, whose lay, tap, drag, menu and button calls build
 * positions and send input, and checks the outcome through cards(), which renders a pile as card
 * codes each followed by a space. Each test builds its own screen, lays the cards it needs onto
 * chosen piles, acts, and then runs idle so that moves and animations finish before the piles are
 * read. dropWithTwoVariants is shared by two tests, which go on from the point where the variant
 * has been picked. shownPile, size and marked read the result from the pile viewer, a pile group
 * and the card marks.
 */
package com.telsafen.android.solitaires;

import static com.telsafen.android.solitaires.PlayScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.view.MotionEvent;

import com.telsafen.android.ui.R;

/**
 * Type-0 play on the game screen: the squeezed-pile dialog, move variants, moves by tapping, the
 * stock, Collect, bookmarks and available moves.
 */
@RunWith(RobolectricTestRunner.class)
public class TypeZeroPlayTest {

	static String shownPile() {
		// Assumes the latest alert dialog is the pile viewer, whose custom view holds the cards it
		// shows.
		return cards(((ShowPileDialog.PileView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).mCards);
	}

	@Test
	public void tapShowsSqueezedPile() throws Exception {
		PlayScreen s = new PlayScreen("Klondike", false, true);
		Pile foundation = s.mGame.mPiles[0];
		s.lay(foundation, S + 1, S + 2, S + 3);
		// Three cards on a foundation make it squeezed, which is what lets a tap open the viewer.
		assertTrue(foundation.isExpandable());

		s.tap(foundation.mCardBounds.centerX(), foundation.mCardBounds.centerY());
		assertEquals("1 2 3 ", shownPile());
		// Showing the pile leaves it as it was.
		assertEquals(3, foundation.size());
	}

	@Test
	public void holdShowsSqueezedPileWithMoveByTapping() throws Exception {
		PlayScreen s = new PlayScreen("Klondike", true, true);
		Pile foundation = s.mGame.mPiles[0];
		s.lay(foundation, S + 1, S + 2);

		int x = foundation.mCardBounds.centerX(), y = foundation.mCardBounds.centerY();
		touch(s.mActivity.mView, MotionEvent.ACTION_DOWN, x, y);
		// Holds the finger down for 2 seconds before lifting it; with move by tapping on, it is
		// this hold, not a tap, that opens the viewer.
		idle(2);
		touch(s.mActivity.mView, MotionEvent.ACTION_UP, x, y);
		assertEquals("1 2 ", shownPile());
		assertEquals(2, foundation.size());
	}

	// Beleaguered Castle: the 2 and 3 of spades dropped onto the ace, chosen "one by one"; a 2 of
	// hearts that autoplay would take home waits on another pile.
	static PlayScreen dropWithTwoVariants() throws Exception {
		PlayScreen s = new PlayScreen("Beleaguered Castle", false, false);
		Pile pile = s.mGame.mPiles[4];
		// The 2 of spades lies on the 3, so grabbing the top card carries both.
		s.lay(pile, S + 3, S + 2);
		s.lay(s.mGame.mPiles[5], H + 9, H + 2);

		// Grabs 5 px inside the top card and drops it over foundation 0's top card.
		s.drag(pile.lastElement().xPos + 5, pile.lastElement().yPos + 5, s.mGame.mPiles[0].lastElement());
		// Exactly two variants are offered for this drop.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		choose(s.mActivity.getString(R.string.move_variant_sequentially, "3\u2660", 2));
		return s;
	}

	@Test
	public void dropWithVariantsOffersChooser() throws Exception {
		PlayScreen s = dropWithTwoVariants();
		idle(30);
		// The foundation ends with the three spades, leaving the source pile empty.
		assertEquals("1 2 3 ", cards(s.mGame.mPiles[0]));
		assertEquals(0, s.mGame.mPiles[4].size());
	}

	@Test
	public void tapDuringAnimationWithAutoplayOffMovesNothingHome() throws Exception {
		PlayScreen s = dropWithTwoVariants();
		assertTrue(s.mActivity.mCardMoveView.isAnimation());
		// A tap elsewhere during the animation ends it at once.
		s.tap(300, 300);
		idle(30);
		assertEquals("1 2 3 ", cards(s.mGame.mPiles[0]));
		// Pile 5 still holds both cards it was laid with: with autoplay off nothing moves home.
		assertEquals("57 50 ", cards(s.mGame.mPiles[5]));
	}

	@Test
	public void tapMovesRunToBestPile() throws Exception {
		PlayScreen s = new PlayScreen("Klondike", true, true);
		Pile from = s.mGame.mPiles[6];
		s.lay(s.mGame.mPiles[4], C + 9, D + 2);
		s.lay(s.mGame.mPiles[5], S + 9);
		s.lay(from, H + 8, C + 7);

		// Touches 20 px in and 1 px down on the bottom card, the 8, taking the 7 on it as well.
		s.tap(from.firstElement().xPos + 20, from.firstElement().yPos + 1);
		idle(30);
		assertEquals(0, from.size());
		// The run lands on the 9 of spades on pile 5, not on pile 4, whose top card is a 2.
		assertEquals("9 56 23 ", cards(s.mGame.mPiles[5]));
	}

	@Test
	public void tapTakesCardBackOnlyWhenNoOtherPileTakesIt() throws Exception {
		PlayScreen s = new PlayScreen("Beleaguered Castle", true, false);
		Pile[] piles = s.mGame.mPiles;
		s.lay(piles[4], D + 6, S + 5);
		s.lay(piles[5], S + 6);
		s.lay(piles[6], H + 6);
		for (int i = 7; i < piles.length; i++)
			s.lay(piles[i], D + i);
		Card five = piles[4].lastElement();

		// The first tap moves the 5 onto the 6 of spades; the second, at the card's new position,
		// moves it on to the 6 of hearts rather than back to pile 4.
		s.tap(five.xPos + 20, five.yPos + 5);
		idle(30);
		assertEquals("6 5 ", cards(piles[5]));
		s.tap(five.xPos + 20, five.yPos + 5);
		idle(30);
		assertEquals("54 5 ", cards(piles[6]));
	}

	@Test
	public void tapJustBelowStockOpensIt() throws Exception {
		PlayScreen s = new PlayScreen("Klondike", false, false);
		Pack pack = s.mGame.mPack;
		int stock = pack.mWorkPack.size();

		// The stock lies at the top edge of the game view, so "near" is just below it.
		s.tap(pack.mBounds.left + 1, pack.mBounds.bottom + 4);
		idle(30);
		assertEquals(stock - 1, pack.mWorkPack.size());
		assertEquals(1, s.mGame.mPiles[11].size());
	}

	static int size(PileGroup group) {
		// Counts every card on every pile of the group.
		int size = 0;
		for (Pile pile : group.mPile)
			size += pile.size();
		return size;
	}

	@Test
	public void collectIsOneUndoStep() throws Exception {
		PlayScreen s = new PlayScreen("Klondike", false, false);
		Pile[] piles = s.mGame.mPiles;
		s.lay(piles[4], D + 1);
		s.lay(piles[5], C + 1);
		// The deal may already have cards home, so the count is taken first and compared relative
		// to it.
		int home = size(s.mGame.mGroup[0]);

		s.menu(R.string.collect_menu_item);
		assertEquals(0, piles[4].size() + piles[5].size());
		// At least the two aces went home; Collect may move other cards too.
		assertTrue(size(s.mGame.mGroup[0]) >= home + 2);

		// One undo step takes back the whole Collect.
		s.button(UNDO, BUTTONS);
		idle(30);
		assertEquals(home, size(s.mGame.mGroup[0]));
		assertEquals("33 17 ", cards(piles[4]) + cards(piles[5]));
	}

	@Test
	public void backToBookmark() throws Exception {
		PlayScreen s = new PlayScreen("Klondike", false, false);
		Pack pack = s.mGame.mPack;
		int stock = pack.mWorkPack.size();
		for (int i = 0; i < 3; i++) {
			// The bookmark is set after the first draw, so returning to it leaves one card drawn.
			if (i == 1)
				s.menu(R.string.set_bookmark_menu_item);
			s.tap(pack.mBounds.centerX(), pack.mBounds.centerY());
			idle(30);
		}
		assertEquals(stock - 3, pack.mWorkPack.size());

		s.menu(R.string.back_bookmark_menu_item);
		assertEquals(stock - 1, pack.mWorkPack.size());
		assertEquals(1, s.mGame.mPiles[11].size());
	}

	static List<String> marked(GamePlay game) {
		// One "pile:suit:value" entry for each marked card, in pile order, so two markings compare
		// equal only when the same cards are marked.
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < game.mPiles.length; i++)
			for (Card card : game.mPiles[i])
				if (card.mMark)
					marked.add(i + ":" + card.mSuit + ":" + card.mValue);
		return marked;
	}

	@Test
	public void availableMovesNextAndOk() throws Exception {
		PlayScreen s = new PlayScreen("Beleaguered Castle", false, false);
		s.lay(s.mGame.mPiles[4], S + 9, S + 5);
		s.lay(s.mGame.mPiles[5], H + 9, H + 6);
		s.lay(s.mGame.mPiles[6], D + 9, D + 5);

		// Next steps through the moves; after the last one it is disabled, and a tap on it keeps the move shown.
		s.menu(R.string.available_moves_menu_item);
		List<List<String>> shown = new ArrayList<List<String>>();
		// Records each marking until one repeats; per the comment above, that happens once Next is
		// disabled on the last move.
		while (!shown.contains(marked(s.mGame))) {
			assertFalse(marked(s.mGame).isEmpty());
			shown.add(marked(s.mGame));
			s.button(1, 2);
		}
		assertTrue(shown.size() >= 2);
		assertEquals(shown.get(shown.size() - 1), marked(s.mGame));

		// The first of the two buttons ends the mode and clears every mark.
		s.button(0, 2);
		assertTrue(marked(s.mGame).isEmpty());
		assertFalse(s.mGame.mAvailableMovesMode);
	}
}
