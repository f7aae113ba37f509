package com.telsafen.android.solitaires;

import static com.telsafen.android.solitaires.PlayScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.preference.PreferenceManager;

import com.telsafen.android.ui.R;

/**
 * The slips of type-0 play: which pile a touch takes, the overlap on horizontal fans, the instant
 * variable deal and the fast run of a complex move.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
	// One group of two piles side by side, each dealt face up until a King, which goes to the bottom
	// of the pile (start type 2, last card 1); the stock keeps the rest. No shipped game deals so.
	// Written with the encoder of ../shared/gamedata/tool (Rules.write).
	static final byte[] KING_AT_BOTTOM = { 0x41, (byte) 0x80, 0x10, 0x00, 0x12, 0x01, (byte) 0x87, (byte) 0x80, 0x02,
			0x00, (byte) 0x88, 0x41, 0x08, 0x00 };

	// The game on the game view, dealt without animation
	static GamePlay kingAtBottom(PlayScreen s) {
		// The rule is set on the source before the game is built, so the game is built with this
		// layout and deal.
		s.mActivity.mSource.mRule = new BitStack(KING_AT_BOTTOM);
		GamePlay game = new GamePlay_Type0(s.mActivity, s.mActivity.mView, s.mActivity.mSource);
		s.mActivity.mView.setGame(s.mActivity, game);
		// The game is sized from the view, so card positions match where taps on the view land.
		game.setScreenSize(s.mActivity.mView.getWidth(), s.mActivity.mView.getHeight());
		game.DealStart(7, false, null);
		return game;
	}

	// One group of five piles in rows of three, the last row stretched (optimal line size).
	static final byte[] OPTIMAL_ROWS = { 0x41, (byte) 0x80, 0x10, 0x00, 0x42, 0x00, 0x10, 0x0C, (byte) 0x84, 0x11,
			0x20 };

	@Test
	public void mirroredLayoutMirrorsStretchedLastRow() throws Exception {
		// The mirror preference is committed before the game is built and sized below, so the
		// layout sees it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_mirror), true).commit();
		PlayScreen s = new PlayScreen("Klondike", false, false);
		s.mActivity.mSource.mRule = new BitStack(OPTIMAL_ROWS);
		GamePlay game = new GamePlay_Type0(s.mActivity, s.mActivity.mView, s.mActivity.mSource);
		game.setScreenSize(s.mActivity.mView.getWidth(), s.mActivity.mView.getHeight());
		Pile[] piles = game.mPiles;
		// The five piles fall in rows 0-2 and 3-4. Mirrored, the first pile of each row lies to
		// the right of the second, including in the stretched last row.
		assertTrue(piles[0].mBounds.left > piles[1].mBounds.left);
		assertTrue(piles[3].mBounds.left > piles[4].mBounds.left);
	}

	@Test
	public void instantVariableDealOpensCardPutAtBottom() throws Exception {
		GamePlay game = kingAtBottom(new PlayScreen("Klondike", false, false));
		for (Pile pile : game.mPiles) {
			// Each pile holds the King at the bottom and at least one card dealt before it. None
			// of its cards is listed with a "-".
			assertTrue(pile.size() > 1);
			assertEquals(13, pile.firstElement().mValue);
			assertFalse(cards(pile), cards(pile).contains("-"));
		}
	}

	@Test
	public void touchOnPileBesideAnotherCountsItOnce() throws Exception {
		PlayScreen s = new PlayScreen("Klondike", false, false);
		GamePlay game = kingAtBottom(s);
		// This is the bottom card of the left pile. The tap below hits its rightmost pixel column.
		Card card = game.mPiles[0].firstElement();
		// On the left pile, 1 px from the right one: with the touched pile counted twice, the
		// distances ran past the end of order[].
		s.tap(card.xPos + card.getWidth() - 1, card.yPos + 1);
	}

	@Test
	public void touchBetweenPilesTakesTheNearerPile() throws Exception {
		PlayScreen s = new PlayScreen("Beleaguered Castle", false, false);
		// The near pile holds one card more than the far pile, so its bottom edge lies lower.
		Pile far = s.mGame.mPiles[4], near = s.mGame.mPiles[5], target = s.mGame.mPiles[9];
		s.lay(far, S + 13, S + 12, S + 11, S + 10, S + 5);
		s.lay(near, H + 13, H + 12, H + 11, H + 10, H + 9, H + 5);
		s.lay(target, C + 6);

		// Below the two piles: 4 px from the longer one, 9 px from the shorter one
		s.drag(near.mCardBounds.left + 1, near.mCardBounds.bottom + 4, target.lastElement());
		idle(30);
		// Only the 5 from the near pile went onto the target. The far pile still ends with its own
		// 5.
		assertEquals("22 53 ", cards(target));
		assertTrue(cards(far).endsWith(" 5 "));
	}

	@Test
	public void horizontalFanOverlapIsOnVisibleStrip() throws Exception {
		CardData data = new PlayScreen("Klondike", false, false).mGame.mCardData;
		Card card = new Card(0, 5, data), over = new Card(1, 5, data);
		// The next card on the right leaves the left strip visible: a card covering only the
		// leftmost pixel column overlaps it.
		card.mNextOffset = Card.NEXT_RIGHT;
		// With the card at x 0, over spans x 1 - Width to 0. For a width of 80 that is -79 to 0,
		// so it covers only column 0.
		over.xPos = 1 - data.Width;
		// Even a one-column overlap counts as the full card height.
		assertEquals(data.Height, card.getOverlapping(over));

		// This is the mirror case: the next card on the left leaves the right strip visible, and
		// over starts on the card's last column.
		card.mNextOffset = Card.NEXT_LEFT;
		over.xPos = data.Width - 1;
		assertEquals(data.Height, card.getOverlapping(over));
	}

	@Test
	public void tapDuringComplexMoveWithAutoplayOffMovesNothingHome() throws Exception {
		PlayScreen s = new PlayScreen("Beleaguered Castle", true, false);
		Pile from = s.mGame.mPiles[4];
		s.lay(from, D + 6, C + 5);
		s.lay(s.mGame.mPiles[5], S + 7);
		s.lay(s.mGame.mPiles[6]);
		s.lay(s.mGame.mPiles[7], H + 9, H + 2);

		// A tap on the 6, under the 5, carries both through the empty pile; a tap during that ends it at once.
		s.tap(from.firstElement().xPos + 20, from.firstElement().yPos + 1);
		// The second tap must land while the move is still animating.
		assertTrue(s.mActivity.mCardMoveView.isAnimation());
		s.tap(300, 300);
		idle(30);
		assertEquals(0, from.size());
		// Pile 7 keeps both hearts: ending the run early takes no card home while autoplay is off.
		assertEquals("57 50 ", cards(s.mGame.mPiles[7]));
	}
}
