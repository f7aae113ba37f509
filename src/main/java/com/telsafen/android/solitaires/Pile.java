/*
 * Models one pile of a solitaire layout. It takes its per-pile settings (fixed card, start size,
 * closed region) either from the game's BitStack rule or from a PileGroupRules object, and reads
 * every other rule from its owning PileGroup. Reset empties it, and repeated DealStep calls then
 * take cards from the game's work pack until the deal latches complete. Correct turns mBounds into
 * positions for every card, and draw and the hit tests read those positions. isEnableRemove and
 * isEnableAdd are the basic legality checks; Autoplay, the variant searches and the complex-move
 * counters build on them and also scan the other piles of the game.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.telsafen.android.data.PileGroupRules;

import java.util.Vector;

/**
 * Cards are kept in CardList order and are also chained through next and prev, so many methods
 * walk runs card by card instead of by index.
 */
final public class Pile extends CardList {

	/**
	 * Opening modes compared with mOwner.mStartOpen. The layout code relies on their order: values
	 * below COMMON_CLOSE_REGION allow the compressed spacing for leading closed cards.
	 */
	public final static int OPEN_ALL = 0;
	public final static int CLOSE_ALL_EXCEPT_LAST = 1;
	public final static int CLOSE_ALL = 2;
	public final static int COMMON_CLOSE_REGION = 3;
	public final static int PERSONAL_CLOSE_REGION = 4;

	/**
	 * Removal modes read from mOwner.mRemoveType by isEnableRemove, Autoplay and the variant
	 * searches.
	 */
	public final static int REMOVE_DISABLE = 0;
	public final static int REMOVE_LAST_ONLY = 1;
	public final static int REMOVE_ANY_ONE = 2;
	public final static int REMOVE_ONE_OR_SERIES = 3;
	public final static int REMOVE_SERIES_ONLY = 4;

	/**
	 * Add modes read from mOwner.mAddType. getAddCard and getEmptyAddCard test for values at or
	 * below ADD_DISABLE, and Autoplay tries series only for values above ADD_ONE_ONLY.
	 */
	public final static int ADD_DISABLE = 0;
	public final static int ADD_ONE_ONLY = 1;
	public final static int ADD_ONE_OR_SERIES = 2;
	public final static int ADD_SERIES_ONLY = 3;

	/**
	 * Empty-pile modes used by getEmptyAddCard: DISABLE gives mask 0, ANY gives 0xf3fff, CERTAIN
	 * gives the group's mAddEmptyCard.
	 */
	public final static int ADD_EMPTY_DISABLE = 0;
	public final static int ADD_EMPTY_ANY = 1;
	public final static int ADD_EMPTY_CERTAIN = 2;

	/**
	 * isDealComplete and SetFixedCard compare with START_SIZE_VARIABLE, so the first two kinds
	 * finish once mStartSize cards are dealt, while VARIABLE stops on the group's start condition
	 * instead.
	 */
	public final static int START_SIZE_ONE = 0;
	public final static int START_SIZE_PERSONAL = 1;
	public final static int START_SIZE_VARIABLE = 2;

	/**
	 * Selects the placement path inside HorizontalCorrect and VerticalCorrect.
	 */
	public final static int VISIBLE_ALL = 0;
	public final static int VISIBLE_ONE = 1;
	public final static int VISIBLE_OPTIMAL = 2;

	/**
	 * mNumber is this pile's index within its group; it picks entries from rule arrays and is
	 * passed to every condition Examine call.
	 */
	final public PileGroup mOwner;
	final public int mNumber;
	/**
	 * Fixed card that SetFixedCard searches for; both values are 0 when the rules define no fixed
	 * card.
	 */
	final public int mFixedValue;
	final public int mFixedSuit;
	final public int mStartSize;
	/**
	 * Either this pile's own region or the same object shared by the whole group.
	 */
	final public CloseRegion mCloseRegion;

	/**
	 * Latched true by DealFinish, isDealComplete, DealStep and SetFixedCard; only Reset clears it.
	 */
	private boolean mDealComplete;
	/**
	 * Mask of cards accepted on the empty pile. draw uses it to choose the placeholder symbol, and
	 * CorrectEmptyCard refreshes it.
	 */
	private int mEmptyCard;

	/**
	 * mBounds is the area given to the pile; each layout pass first sets mCardBounds to the first
	 * card's rectangle.
	 */
	public final Rect mBounds = new Rect();
	public final Rect mCardBounds = new Rect();
	/**
	 * Anchor of the bottom card as computed by Correct; it is also where the empty placeholder is
	 * drawn and hit-tested.
	 */
	private int xPos, yPos;
	/**
	 * Cleared at the start of each Correct and set when the layout had to hide cards or squeeze
	 * their spacing.
	 */
	private boolean mExpandable;

	/**
	 * Builds a pile from the BitStack rule; values are read from rule only when the group flags
	 * ask for them, in the order fixed card, personal start size, then personal close region.
	 */
	Pile(int number, PileGroup owner) {
		super();

		mOwner = owner;
		mNumber = number;

		BitStack rule = mOwner.mGame.mSource.mRule;

		if (mOwner.mFixedCardFlag) {
			mFixedSuit = rule.getInt(2);
			mFixedValue = rule.getInt(4);
		} else {
			mFixedSuit = 0;
			mFixedValue = 0;
		}

		if (mOwner.mStartType == START_SIZE_PERSONAL)
			mStartSize = rule.getIntF(4, 13);
		else
			mStartSize = mOwner.mStartSize;

		// A PERSONAL_CLOSE_REGION group builds a separate CloseRegion from the rule for each pile;
		// any other mode shares the group's region.
		mCloseRegion = mOwner.mStartOpen == PERSONAL_CLOSE_REGION ? new CloseRegion(rule)
				: mOwner.mCloseRegion;
	}

	/**
	 * Builds a pile from PileGroupRules and derives its fixed card, start size and close region
	 * from its index number.
	 */
	Pile(int number, PileGroup owner, PileGroupRules rule) {
		super();

		mOwner = owner;
		mNumber = number;

		switch (rule.mFixedCardType) {
		case PileGroupRules.FIXED_CARD_BY_VALUE:
			// The suit cycles with the pile index (pile 5 gets suit 1), and every pile shares the
			// first listed value, or 0 when there is no list.
			mFixedSuit = number % 4;
			mFixedValue = rule.mFixedCards != null ? rule.mFixedCards[0] : 0;
			break;
		case PileGroupRules.FIXED_CARD_VALUE_AND_SUIT:
			// mFixedCards holds one value,suit pair per pile. Pile 2 reads entries 4 and 5, so it
			// needs length 6 or more; a shorter array gives 0/0.
			if ((rule.mFixedCards != null) && (rule.mFixedCards.length >= (number + 1) * 2)) {
				mFixedSuit = rule.mFixedCards[number * 2 + 1];
				mFixedValue = rule.mFixedCards[number * 2];
			} else {
				mFixedSuit = 0;
				mFixedValue = 0;
			}
			break;
		default:
			mFixedSuit = 0;
			mFixedValue = 0;
			break;
		}

		// START_SIZE_ONE piles ignore the per-pile size rules and use the group size.
		if (mOwner.mStartType != START_SIZE_ONE) {
			switch (rule.mStartSizeType) {
			case PileGroupRules.START_SIZE_INCREASE:
				// Grows by one per pile up to a cap. With sizes {1,7}, pile 3 gets 4 and pile 9
				// gets 7.
				mStartSize = Math.min(rule.mStartSizes[0] + number, rule.mStartSizes[1]);
				break;
			case PileGroupRules.START_SIZE_DECREASE:
				// When the group's pile array already exists, the size counts down toward the last
				// pile. With sizes {7,1} and 7 piles, pile 0 gets min(1+6,7)=7 and pile 6 gets 1.
				// Without the array it is sizes[0] minus the index, floored at 0.
				if (owner.mPile != null)
					mStartSize = Math.min(rule.mStartSizes[1] + owner.mPile.length - number - 1,
							rule.mStartSizes[0]);
				else
					mStartSize = Math.max(0, rule.mStartSizes[0] - number);
				break;
			case PileGroupRules.START_SIZE_SEPARATE:
				// One entry per pile; a pile beyond the end of the array starts with 0 cards.
				mStartSize = rule.mStartSizes.length > number ? rule.mStartSizes[number] : 0;
				break;
			default:
				mStartSize = mOwner.mStartSize;
				break;
			}
		} else
			mStartSize = mOwner.mStartSize;

		if (rule.mCloseType == PileGroupRules.SEPARATE_CARDS_CLOSED)
			mCloseRegion = new CloseRegion(number, rule.mCloseCards);
		else
			mCloseRegion = mOwner.mCloseRegion;
	}

	/**
	 * Runs only when the bounds have area and card images are loaded, so the first call can come
	 * before layout without harm. Layout values below LEFT_TO_RIGHT are vertical. The final
	 * getBounds call runs after the positions are set, so it sees the new coordinates.
	 */
	public void Correct() {
		if ((mBounds.width() != 0) && (mBounds.height() != 0) && (mOwner.mGame.mCardData != null)) {
			mExpandable = false;

			if (mOwner.getCardLayout() < CardsLayout.LEFT_TO_RIGHT)
				VerticalCorrect();
			else
				HorizontalCorrect();

			getBounds(mCardBounds);
		}
	}

	/**
	 * Stacks every card on the anchor. The loop starts at 1 so that it stops on the top card,
	 * which alone stays visible with NEXT_NO; all cards below it become INVISIBLE_CARD.
	 */
	private void CorrectVisibleOneCard() {
		int x = xPos;
		int y = yPos;
		int size = size();
		Card card = firstElement();
		int i = 1;

		while ((i < size) && (card != null)) {
			card.xPos = x;
			card.yPos = y;
			card.mNextOffset = Card.INVISIBLE_CARD;
			mExpandable = true;
			card = card.next;
			i++;
		}

		if (card != null) {
			card.xPos = x;
			card.yPos = y;
			card.mNextOffset = Card.NEXT_NO;
		}
	}

	/**
	 * The bottom size - visible_count cards are hidden on the anchor, and the rest fan out by
	 * off_x/off_y. Example: size 10 and visible_count 4 hide cards 0-5, fan cards 6-8, and leave
	 * card 9 on top with NEXT_NO. When visible_count is at least size, nothing is hidden.
	 */
	private void CorrectVisibleOptimal(int off_x, int off_y, int offset, int visible_count) {
		int x = xPos;
		int y = yPos;
		int size = size();
		Card card = firstElement();
		int i = 0;

		while ((i < size - visible_count) && (card != null)) {
			card.xPos = x;
			card.yPos = y;
			card.mNextOffset = Card.INVISIBLE_CARD;
			mExpandable = true;
			card = card.next;
			i++;
		}

		while ((i < size - 1) && (card != null)) {
			card.xPos = x;
			card.yPos = y;
			card.mNextOffset = offset;
			card = card.next;

			x += off_x;
			y += off_y;

			i++;
		}

		if (card != null) {
			card.xPos = x;
			card.yPos = y;
			card.mNextOffset = Card.NEXT_NO;
		}
	}

	private void HorizontalCorrect() {
		CardData card_data = mOwner.mGame.mCardData;

		CardsLayout layout = mOwner.mGame.mScreenType == Game.SCREEN_LANDSCAPE ? mOwner.mLandscapeLayout : mOwner.mLayout;

		int card_width = card_data.Width;
		int card_height = card_data.Height;
		int card_x_offset = card_data.xOffset;

		boolean f_mirror = mOwner.mGame.isMirrorLayout();
		int layout_layout;

		// The mirror mode swaps the two directions
		switch (layout.Layout) {
		case CardsLayout.LEFT_TO_RIGHT:
			layout_layout = f_mirror ? CardsLayout.RIGHT_TO_LEFT : CardsLayout.LEFT_TO_RIGHT;
			break;
		case CardsLayout.RIGHT_TO_LEFT:
			layout_layout = f_mirror ? CardsLayout.LEFT_TO_RIGHT : CardsLayout.RIGHT_TO_LEFT;
			break;
		default:
			return;
		}

		int off_x, offset;

		// The anchor is either the left edge, growing rightwards, or the right edge minus one card
		// width, growing leftwards; offset records that direction for drawing.
		switch (layout_layout) {
		case CardsLayout.LEFT_TO_RIGHT:
			xPos = mBounds.left;
			off_x = card_x_offset;
			offset = Card.NEXT_RIGHT;
			break;
		case CardsLayout.RIGHT_TO_LEFT:
			xPos = mBounds.right - card_width;
			off_x = -card_x_offset;
			offset = Card.NEXT_LEFT;
			break;
		default:
			return;
		}

		// Any alignment other than bottom or center places the row at the top of the bounds.
		switch (layout.Align) {
		case CardsLayout.ALIGN_BOTTOM:
			yPos = mBounds.bottom - card_height;
			break;
		case CardsLayout.ALIGN_CENTER:
			yPos = mBounds.top + (mBounds.height() - card_height) / 2;
			break;
		default:
			yPos = mBounds.top;
			break;
		}

		mCardBounds.set(xPos, yPos, xPos + card_width, yPos + card_height);

		int size = size();

		// A single card is placed directly, so the spacing formulas below never divide by size - 1
		// = 0.
		switch (size) {
		case 0:
			break;
		case 1:
			firstElement().xPos = xPos;
			firstElement().yPos = yPos;
			firstElement().mNextOffset = Card.NEXT_NO;
			break;
		default:
			switch (mOwner.mVisible) {
			case VISIBLE_ONE:
				CorrectVisibleOneCard();
				break;
			case VISIBLE_OPTIMAL:
				// Counts how many cards fit: the steps of card_x_offset after the first card, plus
				// one. Width 300, card 100 and offset 40 give 200/40+1 = 6 visible cards.
				CorrectVisibleOptimal(off_x, 0, offset, (mBounds.width() - card_width)
						/ card_x_offset + 1);
				break;
			default:
				int x = xPos;
				int y = yPos;
				int half_close_count = 0;
				Card card = firstElement();

				// Leading closed cards are counted only in the plain-open or closed start modes
				// with all cards visible. The count starts at 1, so the top card is never counted
				// even when it is closed.
				boolean f_half_close_offset = (mOwner.mStartOpen < COMMON_CLOSE_REGION)
						&& (mOwner.mVisible == VISIBLE_ALL);

				if (f_half_close_offset) {
					int i = 1;

					while ((i < size) && (card != null) && (!card.mOpen)) {
						half_close_count++;
						card = card.next;
						i++;
					}
				}

				// Closed cards step a third of the normal offset. Example: offset 30, card 100,
				// size 6, 2 closed gives close_width 20 and visible_width 20+3*30+100 = 210.
				int half_offset_x = off_x / 3;
				int close_width = half_close_count * card_x_offset / 3;
				int visible_width = close_width + (size - half_close_count - 1) * card_x_offset
						+ card_width;

				// Too wide: with no closed cards, or with every card but the top one closed, all
				// gaps are spread evenly. Otherwise only the open gaps shrink: in the example,
				// width 180 gives (180-100-20)/3 = 20. Width 140 would give 6, which is less than
				// the closed step of 10, so every gap becomes 40/5 = 8.
				if (visible_width > mBounds.width()) {
					// The recomputed steps are magnitudes here; the sign for right-to-left is
					// restored below.
					half_offset_x = (card_x_offset / 3);

					if ((half_close_count == 0) || (half_close_count == size - 1)) {
						off_x = (mBounds.width() - card_width) / (size - 1);
						mExpandable = true;
					} else {
						off_x = (mBounds.width() - card_width - close_width)
								/ (size - half_close_count - 1);
						if (off_x < half_offset_x) {
							off_x = (mBounds.width() - card_width) / (size - 1);
							half_offset_x = off_x;
						}
					}

					if (layout_layout == CardsLayout.RIGHT_TO_LEFT) {
						half_offset_x = -half_offset_x;
						off_x = -off_x;
					}
				}

				card = firstElement();
				int i = 0;

				// After this loop, card is the first open card, at index half_close_count.
				while ((i < half_close_count) && (card != null)) {
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = offset;

					x += half_offset_x;
					card = card.next;

					i++;
				}

				// The extra increment makes the next loop stop one card short, so the top card is
				// left for the NEXT_NO block. With size 6 and 2 closed cards, it places cards 2-4
				// and leaves card 5.
				i++;

				while ((i < size) && (card != null)) {
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = offset;

					x += off_x;
					card = card.next;

					i++;
				}

				if (card != null) {
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = Card.NEXT_NO;
				}
			}
		}
	}

	/**
	 * Same rules as HorizontalCorrect along the y axis. Here mirroring changes only which side the
	 * column sits on, not the direction in which it grows.
	 */
	private void VerticalCorrect() {
		CardData card_data = mOwner.mGame.mCardData;

		CardsLayout layout = mOwner.mGame.mScreenType == Game.SCREEN_LANDSCAPE ? mOwner.mLandscapeLayout : mOwner.mLayout;

		int card_width = card_data.Width;
		int card_height = card_data.Height;
		int card_y_offset = card_data.yOffset;

		boolean f_mirror = mOwner.mGame.isMirrorLayout();

		int off_y, offset;

		// A layout that is neither top-down nor bottom-up returns early and leaves every position
		// as it was.
		switch (layout.Layout) {
		case CardsLayout.TOP_DOWN:
			yPos = mBounds.top;
			off_y = card_y_offset;
			offset = Card.NEXT_DOWN;
			break;
		case CardsLayout.BOTTOM_UP:
			yPos = mBounds.bottom - card_height;
			off_y = -card_y_offset;
			offset = Card.NEXT_UP;
			break;
		default:
			return;
		}

		switch (layout.Align) {
		case CardsLayout.ALIGN_RIGHT:
			// ALIGN_RIGHT puts the column on the right, or on the left when mirrored; the default is
			// the reverse.
			xPos = f_mirror ? mBounds.left : mBounds.right - card_width;
			break;
		case CardsLayout.ALIGN_CENTER:
			xPos = mBounds.left + (mBounds.width() - card_width) / 2;
			break;
		default:
			xPos = !f_mirror ? mBounds.left : mBounds.right - card_width;
			break;
		}
 
		mCardBounds.set(xPos, yPos, xPos + card_width, yPos + card_height);

		int size = size();

		switch (size) {
		case 0:
			break;
		case 1:
			firstElement().xPos = xPos;
			firstElement().yPos = yPos;
			firstElement().mNextOffset = Card.NEXT_NO;
			break;
		default:
			switch (mOwner.mVisible) {
			case VISIBLE_ONE:
				CorrectVisibleOneCard();
				break;
			case VISIBLE_OPTIMAL:
				// Number of cards whose y offsets fit under the first card, plus one, exactly as
				// in the horizontal case.
				CorrectVisibleOptimal(0, off_y, offset, (mBounds.height() - card_height)
						/ card_y_offset + 1);
				break;
			default:
				int x = xPos;
				int y = yPos;
				int half_close_count = 0;
				Card card = firstElement();

				// Same closed-card counting as the horizontal pass: it starts at index 1 and never
				// includes the top card.
				boolean f_half_close_offset = (mOwner.mStartOpen < COMMON_CLOSE_REGION)
						&& (mOwner.mVisible == VISIBLE_ALL);

				if (f_half_close_offset) {
					int i = 1;

					while ((i < size) && (card != null) && (!card.mOpen)) {
						half_close_count++;
						card = card.next;
						i++;
					}
				}

				int half_offset_y = off_y / 3;
				int close_height = half_close_count * card_y_offset / 3;
				int visible_height = (size - half_close_count - 1) * card_y_offset + close_height
						+ card_height;

				// Same compression rules as HorizontalCorrect; only the two degenerate closed-card
				// cases set mExpandable.
				if (visible_height > mBounds.height()) {
					half_offset_y = card_y_offset / 3;

					if ((half_close_count == 0) || (half_close_count == size - 1)) {
						off_y = (mBounds.height() - card_height) / (size - 1);
						mExpandable = true;
					} else {
						off_y = (mBounds.height() - card_data.Height - close_height)
								/ (size - half_close_count - 1);
						if (off_y < half_offset_y) {
							off_y = (mBounds.height() - card_height) / (size - 1);
							half_offset_y = off_y;
						}
					}

					// The shrunken steps were computed as positive values, so a bottom-up column
					// negates them here.
					if (layout.Layout == CardsLayout.BOTTOM_UP) {
						half_offset_y = -half_offset_y;
						off_y = -off_y;
					}
				}

				card = firstElement();
				int i = 0;

				while ((i < half_close_count) && (card != null)) {
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = offset;

					y += half_offset_y;
					card = card.next;

					i++;
				}

				i++;

				while ((i < size) && (card != null)) {
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = offset;

					y += off_y;
					card = card.next;

					i++;
				}

				if (card != null) {
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = Card.NEXT_NO;
				}
			}
		}
	}

	/**
	 * Empties the pile and re-arms dealing. mEmptyCard becomes the full mask when the group
	 * defines any empty-pile card, and 0 otherwise, until CorrectEmptyCard recomputes it.
	 */
	void Reset() {
		clear();

		mEmptyCard = mOwner.mAddEmptyCard == 0 ? 0 : 0xf3fff;
		mDealComplete = false;
	}

	/**
	 * n tracks the for-each position so the matching card can be removed by index. The loop breaks
	 * right after removing it, so the iterator is not advanced over the changed pack. When no card
	 * matches, nothing moves.
	 */
	void SetFixedCard() {
		CardList pack = mOwner.mGame.mPack.mWorkPack;
		int n = 0;

		for (Card card : pack)
			if ((card.mValue == mFixedValue) && (card.mSuit == mFixedSuit)) {
				card.mOpen = true;
				add(pack.remove(n));
				break;
			} else
				n++;

		if ((mOwner.mStartType < START_SIZE_VARIABLE) && (size() >= mStartSize))
			mDealComplete = true;
	}

	/**
	 * number is the index the dealt card will take. With CLOSE_ALL_EXCEPT_LAST and mStartSize 5,
	 * only index 4 is dealt open. In the region modes, an index inside any [first, first+length)
	 * range is closed; first 0 with length 3 closes indexes 0, 1 and 2.
	 */
	boolean isDealCardOpen(int number) {
		boolean f_result = true;

		switch (mOwner.mStartOpen) {
		case OPEN_ALL:
			f_result = true;
			break;
		case CLOSE_ALL_EXCEPT_LAST:
			f_result = number == mStartSize - 1;
			break;
		case CLOSE_ALL:
			f_result = false;
			break;
		case COMMON_CLOSE_REGION:
		case PERSONAL_CLOSE_REGION:
			for (int i = 0; i < mCloseRegion.mCount; i++)
				if ((number >= mCloseRegion.mFirst[i])
						&& (number < mCloseRegion.mFirst[i] + mCloseRegion.mLength[i])) {
					f_result = false;
					break;
				}
			break;
		}

		return f_result;
	}

	/**
	 * Opens the top card when the deal stopped with it closed, for example when the pack ran out
	 * before mStartSize, and queues a redraw of that card's rectangle.
	 */
	void DealFinish() {
		if ((size() > 0) && (!lastElement().mOpen) && (mOwner.mStartOpen == CLOSE_ALL_EXCEPT_LAST)) {
			lastElement().mOpen = true;
			mOwner.mGame.addRedrawRect(lastElement().getRect());
		}

		mDealComplete = true;
	}

	/**
	 * Latches completion lazily: a group that cannot be used, or a fixed-size pile that is already
	 * full, counts as dealt.
	 */
	boolean isDealComplete() {
		if (!mDealComplete) {
			if (!mOwner.isEnableUse())
				mDealComplete = true;
			else if ((mOwner.mStartType < START_SIZE_VARIABLE) && (size() >= mStartSize))
				mDealComplete = true;
		}

		return mDealComplete;
	}

	/**
	 * Deals at most one card per call. The result is true when Game.MoveCard was asked to move a
	 * card, or when variable mode took a card; in the fixed modes a card added directly returns
	 * false.
	 */
	boolean DealStep(GameAction deal_action) {
		if (mDealComplete) {
			return false;
		} else if (!mOwner.isEnableUse()) {
			mDealComplete = true;
			return false;
		}

		CardList pack = mOwner.mGame.mPack.mWorkPack;
		int size = size();
		// The current size is the index the new card will take, so it decides whether that card is
		// dealt open.
		boolean f_open = isDealCardOpen(size);

		switch (mOwner.mStartType) {
		case START_SIZE_ONE:
		case START_SIZE_PERSONAL:
			if ((size >= mStartSize) || (pack.size() == 0)) {
				DealFinish();
				return false;
			} else if (deal_action == null) {
				add(pack.removeLast());
				lastElement().mOpen = f_open;

				if (size >= mStartSize)
					DealFinish();
				return false;
			} else {
				// With an animation action, Game.MoveCard performs the move into index size, so
				// this pile does not grow here.
				mOwner.mGame.MoveCard(null, 1, this, size, f_open, deal_action);
				return true;
			}
		case START_SIZE_VARIABLE:
			// The top card of the work pack is tested against the start condition mask. On a
			// match, mStartLastCard 0 latches completion but still deals the card below, 1 puts
			// the card at the bottom (index 0) and finishes, and 2 finishes without taking it
			// unless the pile is empty.
			int card_mask = mOwner.mStartCondition.getNextCard(0);
			int new_card_mask = pack.lastElement().mCardMask;

			if ((card_mask & new_card_mask) == new_card_mask) {
				switch (mOwner.mStartLastCard) {
				case 0:
					mDealComplete = true;
					break;
				case 1:
					if (deal_action == null) {
						mDealComplete = true;
						insert(pack.removeLast(), 0);

						firstElement().mOpen = f_open;
					} else {
						mDealComplete = true;
						mOwner.mGame.MoveCard(null, 1, this, 0, f_open, deal_action);
					}

					return true;
				case 2:
					if (size > 0) {
						DealFinish();
						return false;
					}
					break;
				}
			}

			if (deal_action == null) {
				add(pack.removeLast());
				lastElement().mOpen = f_open;
			} else
				mOwner.mGame.MoveCard(null, 1, this, size, f_open, deal_action);

			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns whether the empty-pile mask changed, so the caller can decide whether a redraw is
	 * needed.
	 */
	boolean CorrectEmptyCard() {
		int empty_old = mEmptyCard;
		mEmptyCard = getEmptyAddCard();

		return empty_old != mEmptyCard;
	}

	/**
	 * Opens a closed top card if the group's open condition accepts it, recording the change in
	 * memory when one is given. On an empty pile it instead refreshes the empty mask and reports
	 * whether that changed.
	 */
	boolean OpenLastCard(MoveMemory memory) {
		if (size() > 0) {
			Card card = lastElement();

			if (card.mOpen || !mOwner.mOpenCondition.Examine(card.mCardMask, mNumber, null))
				return false;

			card.mOpen = true;
			if (memory != null)
				memory.addOpenCard(this);
			return true;
		} else
			return CorrectEmptyCard();
	}

	/**
	 * An empty pile also takes the placeholder path, because the scan finds no visible card.
	 */
	@Override
	void draw(Canvas g, Rect clip_rect) {
		CardData card_data = mOwner.mGame.mCardData;

		if (card_data != null) {
			boolean invisible_cards = true;

			for (Card card : this)
				if (card.mNextOffset != Card.INVISIBLE_CARD) {
					invisible_cards = false;
					break;
				}

			if (invisible_cards) {
				if ((mEmptyCard & 0x3fff) != 0) {
					// symbol stays -1 unless the low part of mEmptyCard is a single bit n that the
					// pack still has; a low part of exactly 0x1 draws symbol 0.
					int symbol = -1;
					int mask = 1;
					int available_cards = mOwner.mGame.mPack.getAvailableCards();

					// a symbol is drawn only when exactly one value may be placed here
					for (int n = 0; n <= 13; n++, mask <<= 1)
						if (((mEmptyCard & 0x3fff) == mask)
								&& ((available_cards & mask) != 0)) {
							symbol = n;
							break;
						}

					card_data.DrawEmpty(g, xPos, yPos, symbol);
				}
			} else
				super.draw(g, clip_rect);
		}
	}

	/**
	 * number is the index of the lowest card to lift and count is how many cards. Checks run in
	 * this order: pile bounds, group usability, the remove condition on that card, the rule
	 * against emptying pile 0, then the removal mode, and finally every lifted card must be open.
	 */
	boolean isEnableRemove(int number, int count) {
		int size = size();
		if ((size == 0) || (number >= size))
			return false;

		Card card = getCard(number);

		if (!mOwner.isEnableUse() || (mOwner.mRemoveType == REMOVE_DISABLE)
				|| !mOwner.mRemoveCondition.Examine(card.mCardMask, mNumber, mOwner))
			return false;

		if (mOwner.mDisableEmplyFirstPile && (mNumber == 0) && (size == count))
			return false;

		switch (mOwner.mRemoveType) {
		case REMOVE_LAST_ONLY:
			// Only the top card may be lifted: for size 5, only (4, 1) passes.
			if ((count > 1) || (number != size - 1))
				return false;
			break;
		case REMOVE_ANY_ONE:
			if (count > 1)
				return false;
			break;
		case REMOVE_ONE_OR_SERIES:
			// The run must reach the top of the pile: for size 5, (2, 3) passes and (1, 3) fails.
			if (number + count != size)
				return false;

			if (!mOwner.mRemoveSeries.TestOrder(card, count, true))
				return false;
			break;
		case REMOVE_SERIES_ONLY:
			if (mOwner.mRemoveSeriesSize != count)
				return false;

			if (number + count != size)
				return false;

			if (!mOwner.mRemoveSeries.TestOrder(card, count, true))
				return false;
			break;
		}

		for (int i = 0; i < count; i++, card = card.next)
			if (!card.mOpen)
				return false;

		return true;
	}

	/**
	 * Tests the remove condition with an empty mask 0 instead of a real card's mask.
	 */
	final boolean isEnableType1Remove() {
		return (size() > 0) && (mOwner.mRemoveCondition.Examine(0, mNumber, null));
	}

	/**
	 * first_card is the lowest card of the moving run. A source equal to this pile is refused. An
	 * empty target must also pass the empty-pile condition, and the add mode then checks count and
	 * series order.
	 */
	boolean isEnableAdd(Pile from_pile, int count, Card first_card) {
		if ((from_pile == this) || !mOwner.isEnableUse() || (mOwner.mAddType == ADD_DISABLE)
				|| !mOwner.mAddCondition.Examine(first_card.mCardMask, mNumber, from_pile.mOwner))
			return false;

		if ((this.size() == 0)
				&& !mOwner.mAddEmptyCondition.Examine(first_card.mCardMask, mNumber,
						from_pile.mOwner))
			return false;

		switch (mOwner.mAddType) {
		case ADD_ONE_ONLY:
			if (count > 1)
				return false;
			break;
		case ADD_ONE_OR_SERIES:
			if (!mOwner.mAddSeries.TestOrder(first_card, count, !mOwner.mFoundation))
				return false;
			break;
		case ADD_SERIES_ONLY:
			if (count != mOwner.mAddSeriesSize)
				return false;

			if (!mOwner.mAddSeries.TestOrder(first_card, count, !mOwner.mFoundation))
				return false;
			break;
		}

		int mask;
		// A foundation refuses a leading joker. Elsewhere, the first real card at distance k is
		// stepped back k times with getPrevCard to get the mask the joker stands for; a run made
		// only of jokers keeps the full mask.
		if (first_card.mValue == Card.JOKER)
			if (mOwner.mFoundation)
				return false;
			else {
				// a joker: derive the mask from the first non-joker card of the series
				mask = 0xf3fff;

				Card card = first_card.next;
				for (int k = 1; k < count; k++)
					if (card.mValue != Card.JOKER) {
						mask = card.mCardMask;
						for (int n = k; n > 0; n--)
							mask = mOwner.mAddSeries.getPrevCard(mask);
						break;
					} else
						card = card.next;
			}
		else
			mask = first_card.mCardMask;

		// The move is legal only when both the 0xf0000 part and the 0x3fff part keep a bit after
		// the mask is intersected with what the pile accepts.
		mask &= getAddCard();

		return ((mask & 0xf0000) != 0)
				&& ((mask & 0x3fff) != 0);
	}

	/**
	 * Mask of cards that may be placed on top: getNextCard of the top card, or the empty-pile mask
	 * when the pile is empty.
	 */
	int getAddCard() {
		if (mOwner.mAddType <= ADD_DISABLE)
			return 0;

		int size = size();
		if (size > 0) {
			if (lastElement().mValue != Card.JOKER)
				return mOwner.mAdd.getNextCard(lastElement().mCardMask);
			else {
				// Jokers on top are skipped downward, then getNextCard is applied once per skipped
				// step. For real card X under one joker, the result is two getNextCard steps from
				// X's mask. If every card is a joker, the empty mask is stepped size times.
				Card card = lastElement().prev;
				int result = getEmptyAddCard();

				int k = 1;
				while (k < size) {
					if (card.mValue != Card.JOKER) {
						result = mOwner.mAdd.getNextCard(card.mCardMask);
						break;
					} else {
						card = card.prev;
					}

					k++;
				}

				for (; k > 0; k--)
					result = mOwner.mAdd.getNextCard(result);

				return result;
			}
		} else
			return getEmptyAddCard();
	}

	/**
	 * ADD_EMPTY_DISABLE and unknown modes give 0. The result is always limited to the cards the
	 * pack still has available.
	 */
	int getEmptyAddCard() {
		if (mOwner.mAddType <= ADD_DISABLE)
			return 0;

		int result = 0;

		switch (mOwner.mAddEmptyType) {
		case ADD_EMPTY_ANY:
			result = 0xf3fff;
			break;
		case ADD_EMPTY_CERTAIN:
			result = mOwner.mAddEmptyCard;
			break;
		}

		// drop the values the empty pile condition does not accept
		if (!(mOwner.mAddEmptyCondition instanceof ConditionEmpty))
			for (int mask = 1; mask < 0x4000; mask <<= 1)
				if (((mask & result) != 0)
						&& !mOwner.mAddEmptyCondition.Examine((result & 0xf0000) | mask,
								mNumber, null))
					result &= ~mask;

		return mOwner.mGame.mPack.getAvailableCards() & result;
	}

	/**
	 * This pile is the target. Non-foundation groups are scanned in order, and the first legal
	 * move is recorded in moves and then performed. Without an action, cards move at once and
	 * mNeedCorrect asks for a new layout; with an action, Game.MoveCard or Game.MoveCards does the
	 * move into index my_size. This pile is skipped as a source, because isEnableAdd refuses it.
	 */
	boolean Autoplay(MoveMemory moves, boolean f_lock_autoplay_ignored,
			GameAction autoplay_action, boolean new_move) {
		Game game = mOwner.mGame;
		int my_size = size();

		for (PileGroup group : game.mGroup) {

			if (group.mFoundation)
				continue;

			for (Pile pile : group.mPile) {
				Card card = pile.lastElement();
				int num = pile.size() - 1;

				if ((pile.size() > 0) && (!card.mLock || f_lock_autoplay_ignored)
						&& pile.isEnableRemove(num, 1) && isEnableAdd(pile, 1, card)) {

					if (new_move)
						moves.IncreaseMoveNumber();

					moves.addOneCardMove(pile, num, this);

					if (autoplay_action == null) {
						add(pile.remove(num));
						game.mNeedCorrect = true;
					} else
						game.MoveCard(pile, num, this, my_size, true, autoplay_action);

					return true;
				} else
					switch (group.mRemoveType) {
					case REMOVE_ANY_ONE:
						for (int i = 2; i <= pile.size(); i++) {
							card = card.prev;
							num--;

							if ((card == null) || (num < 0))
								break;

							if (((!card.mLock) || f_lock_autoplay_ignored) && pile.isEnableRemove(num, 1)
									&& isEnableAdd(pile, 1, card)) {

								if (new_move)
									moves.IncreaseMoveNumber();

								moves.addOneCardMove(pile, num, this);

								if (autoplay_action == null) {
									add(pile.remove(num));
									game.mNeedCorrect = true;
								} else
									game.MoveCard(pile, num, this, my_size, true, autoplay_action);
								return true;
							}
						}
						break;
					case REMOVE_SERIES_ONLY:
					case REMOVE_ONE_OR_SERIES:
						// Runs are tried only when this pile accepts more than single cards, and
						// they grow from length 2 until a closed card is reached.
						if (mOwner.mAddType > ADD_ONE_ONLY)
							for (int i = 2; i <= pile.size(); i++) {
								card = card.prev;
								num--;

								if (!card.mOpen)
									break;

								if (((!card.mLock) || f_lock_autoplay_ignored)
										&& pile.isEnableRemove(num, i) && isEnableAdd(pile, i, card)) {

									if (new_move)
										moves.IncreaseMoveNumber();

									moves.addSeriesCardMove(pile, this, i);

									if (autoplay_action == null) {
										add(pile.removeLast(i));
										game.mNeedCorrect = true;
									} else
										game.MoveCards(pile, this, i, autoplay_action);
									return true;
								}
							}
						break;
					}
			}
		}

		return false;
	}

	/**
	 * Fixed ranks for move ordering. A foundation target gives 2 for a move between foundations of
	 * the same group and 6 otherwise. An empty target gives 1 when a whole pile moves within its
	 * own group and 3 otherwise. Any other target gives 5 when the suit matches its top card and 4
	 * otherwise.
	 */
	int getAddPriority(Pile from_pile, int number, int count, Card first_card) {
		if (mOwner.mFoundation)
			return from_pile.mOwner.mFoundation && (mOwner == from_pile.mOwner) ? 2 : 6;
		else if (size() == 0)
			return ((count == from_pile.size()) && (mOwner == from_pile.mOwner)) ? 1 : 3;
		else
			return first_card.mSuit == lastElement().mSuit ? 5 : 4;
	}

	int getMaxSize() {
		return mOwner.mAddCondition.getMaxSize(this);
	}

	/**
	 * Classifies this pile as a temporary holder for a multi-card move: 0 means it cannot help, 1
	 * means it is empty and can hold as many cards as the pack's maximum, and 2 means it is empty
	 * but limited. Only empty piles whose rules allow lifting single cards and adding them
	 * qualify.
	 */
	int getComplexMovePileType(Pile from_pile, int count) {
		if (size() > 0)
			return 0;

		int max_size = getMaxSize();

		if ((mOwner.mRemoveType != REMOVE_DISABLE)
				&& (mOwner.mRemoveType != REMOVE_SERIES_ONLY)
				&& (mOwner.mAddType != ADD_DISABLE) && (mOwner.mAddType != ADD_SERIES_ONLY)
				&& (mOwner.mAddEmptyType != ADD_EMPTY_DISABLE)) {

			int mask = mOwner.mGame.mPack.getAvailableCards() & 0xf3ffe;

			// With a fixed empty-card mask, the pile must accept every available card other than
			// the lowest bit, or it is not counted.
			if ((mOwner.mAddEmptyType == ADD_EMPTY_CERTAIN)
					&& ((mOwner.mAddEmptyCard & mask) != mask))
				return 0;

			return max_size >= mOwner.mGame.mPack.getMaxSize() ? 1 : 2;
		}

		return 0;
	}

	/**
	 * Finds how many cards could move one by one from from_pile's top by moving them for real,
	 * counting, and moving them back in reverse order, so from_pile ends as it started. Moved
	 * jokers on this pile's top are not counted unless every moved card is a joker. A result of 1
	 * is reported as 0.
	 */
	int getSequentiallyAddCount(Pile from_pile) {
		int count = 0;

		while ((from_pile.size() > 0)
				&& from_pile.isEnableRemove(from_pile.size() - 1, 1)
				&& isEnableAdd(from_pile, 1, from_pile.lastElement())) {
			add(from_pile.removeLast());
			count++;
		}

		int joker_count = 0;
		Card card = lastElement();

		for (int i = 0; (i < count) && (card.mValue == Card.JOKER); i++) {
			card = card.prev;
			joker_count++;
		}

		for (int i = 0; i < count; i++)
			from_pile.add(removeLast());

		if (joker_count < count)
			count -= joker_count;

		return count > 1 ? count : 0;
	}

	/**
	 * Finds the longest run from from_pile's top, of at least 2 cards, that fits under getMaxSize,
	 * is all open, follows mAdd's previous-card chain, and whose lowest card matches getAddCard.
	 * It then checks whether enough holder piles exist to carry a run that long.
	 */
	int getComplexAddCount(Pile from_pile) {
		if (mOwner.mAddType == ADD_DISABLE)
			return 0;

		int result = 0;
		int max_size = getMaxSize();
		int move_count = 0;
		Card card = from_pile.lastElement();

		if ((max_size > size()) && (card.mOpen)) {
			int availabe_card = getAddCard();
			int work_card;

			if (card.mValue == Card.JOKER)
				if (mOwner.mFoundation)
					return 0;
				else
					work_card = 0xf3fff;
			else
				work_card = card.mCardMask;

			for (int i = 2; i <= from_pile.size(); i++) {
				card = card.prev;

				if ((max_size < size() + i) || (!card.mOpen))
					break;

				// Each lower card must match the mask stepped back from the card above it; a joker
				// passes on the stepped mask, except on a foundation.
				work_card = mOwner.mAdd.getPrevCard(work_card);

				if (card.mValue == Card.JOKER) {
					if (mOwner.mFoundation)
						break;
				} else if (((card.mValueMask & work_card) == 0)
						|| ((card.mSuitMask & work_card) == 0))
					break;
				else
					work_card = card.mCardMask;

				if (((work_card & availabe_card & 0x3fff) != 0)
						&& ((work_card & availabe_card & 0xf0000) != 0))
					move_count = i;
			}
		}

		if (move_count < 2)
			return 0;

		int empty_to_piles = 0;
		int complex_to_piles = 0;

		for (Pile pile : mOwner.mGame.mPiles) {
			if ((pile != from_pile) && (pile != this))
				switch (pile.getComplexMovePileType(from_pile, move_count)) {
				case 1:
					empty_to_piles++;
					break;
				case 2:
					complex_to_piles++;
					break;
				}
		}

		// Without any limited holder, one empty holder is counted as limited. With no holders at
		// all this gives -1 empty and 1 limited, so n_count is 0 and no run of 2 or more can pass.
		if (complex_to_piles == 0) {
			empty_to_piles--;
			complex_to_piles++;
		}

		int n_count = empty_to_piles + complex_to_piles;

		// Nested capacity: limited holders c plus (c+1)*i for each empty holder i. With c=1 and
		// e=2 the result is 1+2+4 = 7.
		if ((n_count >= 2) && (empty_to_piles > 0)) {
			result = complex_to_piles;

			for (int i = 1; i <= empty_to_piles; i++)
				result += (complex_to_piles + 1) * i;
		} else
			result = 0;

		// Walks down to the lowest card of the longest run, then tries shorter runs going upward
		// and returns the first length whose lowest card can be added and whose helpers suffice.
		card = from_pile.lastElement();

		for (int i = 1; i < move_count; i++)
			card = card.prev;

		for (int i = move_count; i > 1; i--) {
			if (((result >= i - 1) || (n_count >= i - 1)) && isEnableAdd(from_pile, 1, card))
				return i;

			card = card.next;
		}

		return 0;
	}

	/**
	 * Checks one exact run length: there must be room, every card must be open, a joker at the
	 * bottom gets the same mask handling as in isEnableAdd, and the run must follow mAdd's order.
	 * It then checks the helper piles. With count 4, one limited and one empty holder, n_count is
	 * 2 < 3, but the nested capacity 1+2*1 = 3 is enough.
	 */
	boolean isEnableComplexAdd(Pile from_pile, int count) {
		Card card = from_pile.lastElement();

		if ((mOwner.mAddType == ADD_DISABLE) || (getMaxSize() < size() + count) || (!card.mOpen))
			return false;

		for (int i = 1; i < count; i++) {
			card = card.prev;
			if (!card.mOpen)
				return false;
		}

		if (card.mValue == Card.JOKER) {
			int mask = 0xf3fff;

			Card card2 = card.next;
			for (int k = 1; k < count; k++)
				if (card2.mValue != Card.JOKER) {
					mask = card2.mCardMask;
					for (int n = k; n > 0; n--)
						mask = mOwner.mAdd.getPrevCard(mask);
					break;
				} else {
					card2 = card2.next;
				}

			mask &= getAddCard();

			if (((mask & 0xf0000) == 0) || ((mask & 0x3fff) == 0))
				return false;
		}

		if (!isEnableAdd(from_pile, 1, card)
				|| !mOwner.mAdd.TestOrder(card, count, !mOwner.mFoundation))
			return false;

		int empty_to_piles = 0;
		int complex_to_piles = 0;

		for (Pile pile : mOwner.mGame.mPiles) {
			if ((pile != from_pile) && (pile != this))
				switch (pile.getComplexMovePileType(from_pile, count)) {
				case 1:
					empty_to_piles++;
					break;
				case 2:
					complex_to_piles++;
					break;
				}
		}

		if (complex_to_piles == 0) {
			empty_to_piles--;
			complex_to_piles++;
		}

		int n_count = empty_to_piles + complex_to_piles;

		if (n_count >= count - 1)
			return true;

		int result = 0;

		if ((n_count >= 2) && (empty_to_piles > 0)) {
			result = complex_to_piles;

			for (int i = 1; i <= empty_to_piles; i++)
				result += (complex_to_piles + 1) * i;
		} else
			result = 0;

		return result >= count - 1;
	}

	/**
	 * Counts the distinct legal removals. For ONE_OR_SERIES the runs grow from the top and
	 * counting stops at the first failure, so three valid top runs followed by a bad fourth card
	 * give 3.
	 */
	int getRemoveVariantCount() {
		int result = 0;
		int size = size();

		if (size > 0) {
			switch (mOwner.mRemoveType) {
			case REMOVE_ANY_ONE:
				for (int i = 0; i < size; i++)
					if (isEnableRemove(i, 1))
						result++;
				break;
			case REMOVE_LAST_ONLY:
				if (isEnableRemove(size - 1, 1))
					result++;
				break;
			case REMOVE_ONE_OR_SERIES:
				for (int i = 1; i <= size; i++)
					if (isEnableRemove(size - i, i))
						result++;
					else
						break;
				break;
			case REMOVE_SERIES_ONLY:
				if ((size >= mOwner.mRemoveSeriesSize)
						&& isEnableRemove(size - mOwner.mRemoveSeriesSize,
								mOwner.mRemoveSeriesSize))
					result++;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the index of the lowest card of the first legal move found, or -1. The order is: top
	 * card, deeper single cards, then series from the top. card, count and number are reused
	 * across cases because each switch body is one scope, so moving their declarations would break
	 * compilation.
	 */
	int getAddVariant(Pile from_pile) {

		int from_size = from_pile.size();
		if (from_size == 0)
			return -1;

		switch (mOwner.mAddType) {
		case ADD_ONE_ONLY:
		case ADD_ONE_OR_SERIES:
			int number = from_size - 1;
			if (from_pile.isEnableRemove(number, 1)
					&& isEnableAdd(from_pile, 1, from_pile.lastElement()))
				return number;

			switch (from_pile.mOwner.mRemoveType) {
			case REMOVE_ANY_ONE:
				Card card = from_pile.firstElement();
				int count = from_size - 1;
				for (number = 0; number < count; number++) {
					if (from_pile.isEnableRemove(number, 1) && isEnableAdd(from_pile, 1, card))
						return number;
					card = card.next;
				}
				break;
			case REMOVE_ONE_OR_SERIES:
				if (mOwner.mAddType == ADD_ONE_OR_SERIES) {
					card = from_pile.lastElement().prev;
					for (count = 2; count <= from_size; count++) {
						number = from_size - count;
						if (from_pile.isEnableRemove(number, count) == false)
							break;
						if (isEnableAdd(from_pile, count, card))
							return number;
						card = card.prev;
					}
				}
				break;
			case REMOVE_SERIES_ONLY:
				if (mOwner.mAddType == ADD_ONE_OR_SERIES) {
					count = from_pile.mOwner.mRemoveSeriesSize;
					number = from_size - count;
					if ((number >= 0) && from_pile.isEnableRemove(number, count)
							&& isEnableAdd(from_pile, count, from_pile.getCard(number)))
						return number;
				}
				break;
			}

			break;

		case ADD_SERIES_ONLY:
			int count = mOwner.mAddSeriesSize;
			number = from_size - count;

			if ((number >= 0) && from_pile.isEnableRemove(number, count)
					&& isEnableAdd(from_pile, count, from_pile.getCard(number)))
				return number;
			break;
		}

		return -1;
	}

	/**
	 * Collects every legal move from from_pile as MoveVariant objects, returning null instead of
	 * an empty vector. The card variable starts at the bottom with count from_size, so number and
	 * card stay aligned as the run shrinks.
	 */
	Vector<MoveVariant> getAllAddVariants(Pile from_pile) {
		int from_size = from_pile.size();
		if (from_size == 0)
			return null;

		Vector<MoveVariant> result = new Vector<MoveVariant>();

		switch (mOwner.mAddType) {
		case ADD_ONE_ONLY:
		case ADD_ONE_OR_SERIES:
			if (mOwner.mAddType == ADD_ONE_OR_SERIES)
				switch (from_pile.mOwner.mRemoveType) {
				case REMOVE_ONE_OR_SERIES: {
					Card card = from_pile.firstElement();
					for (int count = from_size; count > 1; count--) {
						int number = from_size - count;
						if (from_pile.isEnableRemove(number, count) && isEnableAdd(from_pile, count, card))
							result.add(new MoveVariant(MoveVariantType.ONE, number, count, card));
						card = card.next;
					}
					break;
				}
				case REMOVE_SERIES_ONLY: {
					int count = from_pile.mOwner.mRemoveSeriesSize;
					int number = from_size - count;

					if ((number >= 0) && from_pile.isEnableRemove(number, count)) {
						Card card = from_pile.getCard(number);
						if (isEnableAdd(from_pile, count, card))
							result.add(new MoveVariant(MoveVariantType.ONE, number, count, card));
					}
					break;
				}
				}

			if (from_pile.mOwner.mRemoveType == REMOVE_ANY_ONE) {
				Card card = from_pile.firstElement();
				for (int number = 0; number < from_size; number++) {
					if (from_pile.isEnableRemove(number, 1) && isEnableAdd(from_pile, 1, card))
						result.add(new MoveVariant(MoveVariantType.ONE, number, 1, card));
					card = card.next;
				}
			} else {
				int number = from_size - 1;
				if (from_pile.isEnableRemove(number, 1)
						&& isEnableAdd(from_pile, 1, from_pile.lastElement()))
					result.add(new MoveVariant(MoveVariantType.ONE, number, 1, from_pile.lastElement()));
				// getSequentiallyAddCount restores from_pile before returning, so the indexes
				// taken here are still valid. Each shorter count starting one card higher is
				// listed as a separate variant.
				int count = getSequentiallyAddCount(from_pile);
				if (count > 1) {
					number = from_size - count;
					Card card2 = from_pile.getCard(number);
					while (count > 1) {
						result.add(new MoveVariant(MoveVariantType.SEQUENTIALLY, number, count, card2));
						number++;
						count--;
						card2 = card2.next;
					}
				}
				Card card2 = from_pile.firstElement();
				count = from_size;
				while (count > 1) {
					number = from_size - count;
					// Complex moves are added for each length of 2 or more, unless a ONE or
					// COMPLEX variant with the same number, count and card is already listed.
					if (isEnableAdd(from_pile, 1, card2) && isEnableComplexAdd(from_pile, count)) {
						boolean f_exist = false;
						for (MoveVariant variant : result)
							if (((variant.Type == MoveVariantType.ONE) || (variant.Type == MoveVariantType.COMPLEX))
									&& (variant.Number == number) && (variant.Count == count)
									&& (variant.card == card2)) {
								f_exist = true;
								break;
							}
						if (!f_exist)
							result.add(new MoveVariant(MoveVariantType.COMPLEX, number, count, card2));
					}
					card2 = card2.next;
					count--;
				}
			}
			break;
		case ADD_SERIES_ONLY:
			int count = mOwner.mAddSeriesSize;
			int number = from_size - count;

			if ((number >= 0) && from_pile.isEnableRemove(number, count)) {
				Card card = from_pile.getCard(number);
				if (isEnableAdd(from_pile, count, card))
					result.add(new MoveVariant(MoveVariantType.ONE, number, count, card));
			}
		}

		return result.size() > 0 ? result : null;
	}

	/**
	 * Overlap area used to pick a drop target. An empty pile that accepts adds uses its
	 * placeholder rectangle: card 100x150 shifted by 30 and 20 gives 70*130 = 9100. A non-empty
	 * pile sums the overlaps of its cards.
	 */
	int getOverlapping(Card card) {
		CardData card_data = mOwner.mGame.mCardData;

		if (card_data == null)
			return 0;

		if (size() == 0) {
			if ((mOwner.mAddType == ADD_DISABLE)
					|| ((card.xPos >= xPos + card_data.Width) || (xPos >= card.xPos + card_data.Width))
					|| ((card.yPos >= yPos + card_data.Height) || (yPos >= card.yPos + card_data.Height)))
				return 0;
			else
				return (card_data.Width - Math.abs(xPos - card.xPos))
						* (card_data.Height - Math.abs(yPos - card.yPos));
		} else {
			int result = 0;

			for (Card pile_card : this)
				result += pile_card.getOverlapping(card);

			return result;
		}
	}

	/**
	 * An empty pile reacts to touches only when it accepts adds; the rectangle includes its left
	 * and top edges but excludes its right and bottom edges.
	 */
	boolean isBelong(int x, int y) {
		CardData card_data = mOwner.mGame.mCardData;

		if (card_data == null)
			return false;

		if (size() == 0)
			return ((mOwner.mAddType != ADD_DISABLE) && (xPos <= x)
					&& (x < xPos + card_data.Width) && (yPos <= y) && (y < yPos + card_data.Height));
		else {
			for (Card card : this)
				if (card.isBelong(x, y))
					return true;

			return false;
		}
	}

	/**
	 * Reflects the last Correct pass: true when cards were hidden or squeezed to fit.
	 */
	public boolean isExpandable() {
		return mExpandable;
	}

	public int getX() {
		return xPos;
	}

	public int getY() {
		return yPos;
	}
}
