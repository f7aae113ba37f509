/*
 * Builds one group of piles and the rules its piles share. It gets those rules either by reading a
 * packed rule stream from game.mSource.mRule or by copying fields from GameRules and
 * PileGroupRules objects. It then creates the Pile objects, which refer back to this group. The
 * stream constructor must consume fields in exactly the encoded order, since each getFlag or
 * getInt call advances the stream. Correct positions the group on screen and gives each pile its
 * rectangle, while isEnableUse, SetFixedCard and Autoplay act on the piles during play, using the
 * owning Game's screen, redeal and autoplay settings.
 */
package com.telsafen.android.solitaires;

import android.graphics.Rect;

import com.telsafen.android.data.GameRules;
import com.telsafen.android.data.PileGroupRules;

import java.util.Vector;

public class PileGroup {
	public final Game mGame;
	public final int mIndex;
	/**
	 * Bits needed to number the piles, from getNumberSize of the pile count; for example, 7 piles
	 * give 3.
	 */
	public final int mNumberSize;

	public final boolean mFoundation;
	public final boolean mPackPile;

	public final boolean mRedealPile;
	public final boolean mRedealUsedFlag;
	public final Condition mRedealCondition;
	/**
	 * Bit mask of redeal passes in which the group may be used; bit n matches mGame.mRedealCurrent
	 * equal to n, as tested in isEnableUse.
	 */
	public final int mRedealUsed;

	public final int mRemoveType;
	public final int mRemoveSeriesSize;
	public final int mAddType;
	public final int mAddSeriesSize;
	public final int mAddEmptyType;
	/**
	 * For ADD_EMPTY_CERTAIN this holds the suit in the upper 16 bits and the value in the lower
	 * 16; otherwise the stream constructor leaves it 0.
	 */
	public final int mAddEmptyCard;
	public final boolean mDisableEmplyFirstPile;
	public final boolean mAddEmptyAuto;
	public final boolean mEmptySource;

	public final Condition mRemoveCondition;
	public final Condition mAddCondition;
	public final Condition mAddEmptyCondition;

	public final CardOrder mRemoveSeries;
	public final CardOrder mAddSeries;
	public final CardOrder mAdd;

	public final boolean mFixedCardFlag;
	public final int mStartType;
	public final int mStartSize;
	public final int mStartLastCard;
	public final CardOrder mStartCondition;
	public final int mStartOpen;
	public final Condition mOpenCondition;
	public final CloseRegion mCloseRegion;
	public final int mVisible;

	public final Condition mFinishCondition;

	public final CardsLayout mLayout;
	public final CardsLayout mLandscapeLayout;

	/**
	 * Screen rectangle of the whole group, recomputed by Correct.
	 */
	Rect mBounds = new Rect();
	Pile[] mPile;

	/**
	 * Set only for pyramid and diamond layouts: a row-major grid of mMatrixWidth times
	 * mMatrixHeight cells, one cell per half card, with null in cells that hold no pile.
	 */
	public final Pile[] mLayoutMatrix;
	public final int mMatrixWidth;
	public final int mMatrixHeight;
	
	/**
	 * Reads the group definition from the packed rule stream; the piles are created only after
	 * every group field is read, because each Pile is built against this group.
	 */
	PileGroup(int index, Game game) {
		mGame = game;
		mIndex = index;

		BitStack rule = game.mSource.mRule;
		Condition empty_condition = new ConditionEmpty();

		// The stored count is increased by one, so a stored zero yields one pile.
		int size = rule.getIntF(4, 10) + 1;
		mNumberSize = getNumberSize (size);

		mFoundation = rule.getFlag();

		// The pack flag is in the stream only when the game uses a pack; otherwise nothing is read
		// and the group is not a pack pile.
		mPackPile = game.mPack.isUse() ? rule.getFlag() : false;

		// Redeal fields exist in the stream only when redeal is enabled, so skipping them here
		// keeps the later reads aligned.
		if (game.mEnableRedeal) {
			mRedealPile = rule.getFlag();
			if (mRedealPile) 
				if (rule.getFlag())
					mRedealCondition = Condition.Load(game);
				else
					mRedealCondition = empty_condition;
			else
				mRedealCondition = empty_condition;

			mRedealUsedFlag = rule.getFlag();
			// The mask read here is tested bit by bit against the current redeal pass in
			// isEnableUse.
			mRedealUsed = mRedealUsedFlag ? rule.getInt(game.mRedealCount + 1) : 0;
		}
		else {
			mRedealPile = false;
			mRedealCondition = empty_condition;
			mRedealUsedFlag = false;
			mRedealUsed = 0;
		}

		int remove_series_size = 0;
		int add_series_size = 0;
		int add_empty_card = 0;
		boolean f_disable_emply_first_pile = false;
		boolean f_add_empty_auto = false;
		boolean f_empty_source = false;
		Condition add_empty_condition = empty_condition;
		CardOrder remove_series = null;
		CardOrder add_series = null;
		CardOrder add = null;

		// Golf groups fix the move rules and read only an optional remove condition, so the remove
		// and add blocks below are absent from their stream.
		if (game.mGameType == GamePlay.GAME_TYPE_GOLF) {
			mRemoveType = Pile.REMOVE_LAST_ONLY;
			mAddEmptyType = Pile.ADD_EMPTY_DISABLE;
			mAddType = Pile.ADD_DISABLE;
			mAddCondition = empty_condition;

			if (rule.getFlag()) {
				mRemoveCondition = Condition.Load(game);
			}
			else
				mRemoveCondition = empty_condition;
		}
		else {
			// The series cases fall through on purpose: REMOVE_SERIES_ONLY reads a series size, then
			// both build the series order, then every nonzero type reads the condition and two
			// flags. The read order must match the encoded rule data.
			mRemoveType = rule.getInt(1, 3);
			switch (mRemoveType) {
				case Pile.REMOVE_SERIES_ONLY:
					remove_series_size = rule.getIntF(4, 9) + 1;
				case Pile.REMOVE_ONE_OR_SERIES:
					remove_series = new CardOrder(game);
				case Pile.REMOVE_LAST_ONLY:
				case Pile.REMOVE_ANY_ONE:
					if (rule.getFlag())
						mRemoveCondition = Condition.Load(game);
					else
						mRemoveCondition = empty_condition;
					f_disable_emply_first_pile = rule.getFlag();
					f_empty_source = rule.getFlag();
					break;
				default:
					mRemoveCondition = empty_condition;
			}

			mAddType = rule.getInt(2);
			switch (mAddType) {
				// Falls through like the remove switch: ADD_SERIES_ONLY reads a size, both series
				// types build a series order, and every add type builds mAdd and reads the
				// add-empty block.
				case Pile.ADD_SERIES_ONLY:
					add_series_size = rule.getIntF(4, 9) + 1;
				case Pile.ADD_ONE_OR_SERIES:
					add_series = new CardOrder(game);
				case Pile.ADD_ONE_ONLY:
					add = new CardOrder(game);
					if (rule.getFlag())
						mAddCondition = Condition.Load(game);
					else
						mAddCondition = empty_condition;

					mAddEmptyType = rule.getInt(1, 2);
					switch (mAddEmptyType) {
						// Falls through to ADD_EMPTY_ANY so a specific empty card still reads the
						// optional condition and the auto flag.
						case Pile.ADD_EMPTY_CERTAIN: {
							int suit = rule.getInt(4);
							int value = rule.getInt(14);
							// suit in the high word, value in the low word
							add_empty_card = (suit << 16) | value;
						}
						case Pile.ADD_EMPTY_ANY:
							if (rule.getFlag())
								add_empty_condition = Condition.Load(game);
							f_add_empty_auto = rule.getFlag();
							break;
					}
					break;
				default:
					mAddEmptyType = Pile.ADD_EMPTY_DISABLE;
					mAddCondition = empty_condition;
			}
		}

		// The locals filled in by the fall-through switches are copied into the final fields in
		// one place, because each case assigns only some of them.
		mRemoveSeriesSize = remove_series_size;
		mAddSeriesSize = add_series_size;
		mAddEmptyCard = add_empty_card;
		mDisableEmplyFirstPile = f_disable_emply_first_pile;
		mAddEmptyCondition = add_empty_condition;
		mRemoveSeries = remove_series;
		mAddSeries = add_series;
		mAdd = add;
		mAddEmptyAuto = f_add_empty_auto;
		mEmptySource = f_empty_source;

		mFixedCardFlag = rule.getFlag();

		mStartType = rule.getInt(1, 2);
		switch (mStartType) {
			case Pile.START_SIZE_ONE:
				mStartSize = rule.getIntF(4, 13);
				mStartCondition = null;
				mStartLastCard = 0;
				break;
			case Pile.START_SIZE_VARIABLE:
				mStartSize = 0;
				mStartCondition = new CardOrder(game);
				mStartLastCard = rule.getInt(1, 2);
				break;
			default:
				mStartSize = 0;
				mStartCondition = null;
				mStartLastCard = 0;
		}

		// Open and close settings are read only when piles start with cards; otherwise every card
		// counts as open and no bits are consumed.
		if ((mStartType > 0) || (mStartSize > 0)) {
			mStartOpen = rule.getInt(1, 3);
			if (mStartOpen > 0) {
				if (rule.getFlag())
					mOpenCondition = Condition.Load(game);
				else
					mOpenCondition = empty_condition;

				// Only COMMON_CLOSE_REGION carries a close-region record, which CloseRegion reads
				// from the same stream.
				mCloseRegion = (mStartOpen == Pile.COMMON_CLOSE_REGION) ? new CloseRegion(rule) : null;
			}
			else {
				mCloseRegion = null;
				mOpenCondition = empty_condition;
			}
		}
		else {
			mStartOpen = Pile.OPEN_ALL;
			mCloseRegion = null;
			mOpenCondition = empty_condition;
		}

		if (rule.getFlag())
			mFinishCondition = Condition.Load(game);
		else
			mFinishCondition = empty_condition;

		mLayout = new CardsLayout(game.mSource);
		// Without a flagged landscape layout, both orientations share the portrait layout object.
		if (rule.getFlag())
			mLandscapeLayout = new CardsLayout(game.mSource);
		else
			mLandscapeLayout = mLayout;

		mVisible = rule.getInt(1, 2);

		// The piles are numbered 0 to size-1 and form a single row, as the matrix dimensions
		// record.
		mPile = new Pile[size];
		for (int i = 0; i < size; i++)
			mPile[i] = new Pile(i, this);

		mLayoutMatrix = null;
		mMatrixWidth = size;
		mMatrixHeight = 1;
	}

	/**
	 * Builds the group from rule objects instead of the stream. Redeal is allowed on every
	 * non-foundation group. Through the chained assignments, the remove, add, add-empty, open and
	 * default finish conditions all share one ConditionEmpty instance.
	 */
	PileGroup (int index, Game game, GameRules game_rule, PileGroupRules rule) {
		Condition empty_condition = new ConditionEmpty();
		mGame = game;
		mIndex = index;
		mFoundation = rule.mFoundation;
		mPackPile = rule.mPackPile;
		mEmptySource = rule.mEmptySource;
		mRedealPile = game.mEnableRedeal && (mFoundation == false);
		mRedealUsedFlag = false;
		mRedealUsed = 0;
		mRedealCondition = empty_condition;
		mRemoveType = rule.mRemoveType;

		mRemoveSeries = (mRemoveType == Pile.REMOVE_ONE_OR_SERIES)
				|| (mRemoveType == Pile.REMOVE_SERIES_ONLY) ? new CardOrder(game, rule.mRemoveSeriesOrder, 1) : null;
		mRemoveSeriesSize = 0;
		// Empty-first-pile handling is switched on only for foundations whose base card is random
		// with wrap.
		mDisableEmplyFirstPile = (game_rule.mBaseCardType == GameRules.BASE_CARD_RANDOM_WRAP) && mFoundation;
		mRemoveCondition = mRedealCondition;

		mAddType = rule.mAddType;
		mAdd = new CardOrder(game, rule.mAddOrder, 1);
		mAddSeries = (mAddType == Pile.ADD_ONE_OR_SERIES) || (mAddType == Pile.ADD_SERIES_ONLY) ? new CardOrder(game, rule.mAddSeriesOrder, 1) : null;
		mAddSeriesSize = 0;
		mAddCondition = mRemoveCondition;
		mAddEmptyType = rule.mAddEmptyType;
		mAddEmptyCard = rule.mAddEmptyCard;
		mAddEmptyAuto = rule.mAddEmptyOnlyFromSource;
		mAddEmptyCondition = mAddCondition;
		mVisible = rule.mVisible;
		mOpenCondition = mAddEmptyCondition;

		// Non-table layouts start each pile with one card. Table layouts use the first entry of
		// mStartSizes (0 if there is none), unless each pile has its own start size.
		if (rule.mLayoutType != PileGroupRules.LAYOUT_TABLE) {
			mStartType = Pile.START_SIZE_ONE;
			mStartSize = 1;
		}
		else switch (rule.mStartSizeType) {
			case PileGroupRules.START_SIZE_TABLE: 
				mStartType = Pile.START_SIZE_ONE;
				mStartSize = (rule.mStartSizes != null) && (rule.mStartSizes.length > 0) ? rule.mStartSizes[0] : 0;
				break;
			default:
				mStartType = Pile.START_SIZE_PERSONAL;
				mStartSize = 0;
			}

		mStartCondition = null;
		mStartLastCard = 0;

		switch (rule.mCloseType) {
			case PileGroupRules.ALL_CARDS_CLOSED: mStartOpen = Pile.CLOSE_ALL; break;
			case PileGroupRules.SEPARATE_CARDS_CLOSED: mStartOpen = Pile.PERSONAL_CLOSE_REGION; break;
			default: mStartOpen = Pile.OPEN_ALL;
		}
		mCloseRegion = null;

		mFixedCardFlag = ((rule.mFixedCardType != PileGroupRules.NO_FIXED_CARD) && (rule.mFixedCards != null));

		switch (rule.mFinishType) {
			case PileGroupRules.FINISH_FIXED_SIZE:
			case PileGroupRules.FINISH_EMPTY_OR_FIXED_SIZE:
				// For fixed-size finishes the condition checks cards against the series order when
				// there is one, otherwise the single-add order; with adding disabled or a finish
				// size of 0 it gets no order.
				mFinishCondition = new ConditionGroup(game, index, 
						((mAddType != Pile.ADD_DISABLE) && (rule.mFinishSize != 0)) ?  (mAddSeries != null ? mAddSeries : mAdd) : null,
								rule.mFinishSize, rule.mFinishType == PileGroupRules.FINISH_EMPTY_OR_FIXED_SIZE);
				break;
			default:
				mFinishCondition = mOpenCondition;
		}

		switch (rule.mLayoutType) {
			case PileGroupRules.LAYOUT_PYRAMID:
			case PileGroupRules.LAYOUT_DIMOND:
				// Consecutive elements share one edge column, so their widths sum to W +
				// (E-1)(W-1); doubling gives one matrix column per half card. Example: W 4 and E 2
				// give (4 + 3)*2 = 14.
				mMatrixWidth = (rule.mLayoutWidth + (rule.mLayoutElementCount - 1)*(rule.mLayoutWidth - 1))*2;
				mMatrixHeight = rule.mLayoutHeight;
				mLayoutMatrix = new Pile[mMatrixWidth*mMatrixHeight];

				Vector<Pile> piles = new Vector<Pile>();
				if (rule.mLayoutType == PileGroupRules.LAYOUT_PYRAMID) {
					// Pyramid trace for W 4, H 4, E 1 (matrix width 8): the rows start at cells 3,
					// 10, 17 and 24, which are columns 3, 2, 1 and 0. They place 1, 2, 3 and 4
					// piles two cells apart, so row 3 fills columns 0, 2, 4 and 6.
					int column_size = rule.mLayoutWidth - rule.mLayoutHeight + 1;
					int start_index = rule.mLayoutWidth - column_size;
					for (int y = 0; y < rule.mLayoutHeight; column_size++, y++) {
						for (int e = 0; e < rule.mLayoutElementCount; e++) {
							// Each later element starts one cell left of W*2e, so its first column
							// coincides with the previous element's last column; the null check
							// keeps such shared cells from getting a second pile.
							int pos = e == 0 ? start_index : start_index - 1 + rule.mLayoutWidth*e*2;
							for (int x = 0; x < column_size; x++, pos += 2) 
								if (mLayoutMatrix[pos] == null) {
									// Piles are indexed in creation order: top row first, then
									// left to right across the elements.
									mLayoutMatrix[pos] = new Pile(piles.size(), this, rule);
									piles.add(mLayoutMatrix[pos]);
								}
						}
						// Moving down a row and one cell left makes each row start half a card
						// further out as it gains a pile.
						start_index += mMatrixWidth - 1;
					}
				}
				else {
					// Diamond trace for W 3, H 5, E 1 (matrix width 6): column_size starts at 3 -
					// 3 + 1 = 1, and the upper loop fills rows 0 to 2 with 1, 2 and 3 piles. Then
					// start_index 17 + 2 = 19 (row 3, column 1) and column_size 4 - 2 = 2 begin
					// the lower half. It places 2 and then 1 pile, giving rows of 1, 2, 3, 2, 1.
					int column_size = rule.mLayoutWidth - (rule.mLayoutHeight + 1)/2 + 1;
					int start_index = rule.mLayoutWidth - column_size;
					int y = 0;
					// upper half: rows grow up to the full width
					for (; column_size <= rule.mLayoutWidth; column_size++, y++) {
						for (int e = 0; e < rule.mLayoutElementCount; e++) {
							int pos = e == 0 ? start_index : start_index - 1 + rule.mLayoutWidth*e*2;
							for (int x = 0; x < column_size; x++, pos += 2) 
								if (mLayoutMatrix[pos] == null) {
									mLayoutMatrix[pos] = new Pile(piles.size(), this, rule);
									piles.add(mLayoutMatrix[pos]);
								}
						}
						start_index += mMatrixWidth - 1;
					}

					// The upper loop ends one row lower and one cell left, with column_size one
					// past W; adding 2 shifts to the next column to the right, and subtracting 2
					// gives the first shrinking row.
					start_index += 2;
					column_size -= 2;

					// lower half: rows shrink again
					for (; y < rule.mLayoutHeight; column_size--, y++) {
						for (int e = 0; e < rule.mLayoutElementCount; e++) {
							int pos = e == 0 ? start_index : start_index - 1 + rule.mLayoutWidth*e*2;
							for (int x = 0; x < column_size; x++, pos += 2) 
								if (mLayoutMatrix[pos] == null) {
									mLayoutMatrix[pos] = new Pile(piles.size(), this, rule);
									piles.add(mLayoutMatrix[pos]);
								}
						}
						// Down one row and one cell right, as each row loses a pile.
						start_index += mMatrixWidth + 1;
					}
				}

				mPile = new Pile[piles.size()];
				piles.toArray(mPile);
				break;
			default:
				// Other layouts form one row of mLayoutElementCount piles.
				mMatrixWidth = rule.mLayoutElementCount;
				mMatrixHeight = 1;
				mLayoutMatrix = null;
				mPile = new Pile[rule.mLayoutElementCount];
				for (int i = 0; i < mPile.length; i++)
					mPile[i] = new Pile(i, this, rule);
		}

		mNumberSize = getNumberSize(mPile.length);

		// The rule object supplies one layout, used for both orientations.
		mLandscapeLayout = new CardsLayout(rule);
		mLayout = mLandscapeLayout;
	}

	/**
	 * Returns the number of bits needed to number size piles from 0 to size-1, doubling index from
	 * 2 until it reaches size. Example: 5 gives 3 (index 2, 4, 8); 2 gives 1; 0 or 1 gives 0.
	 */
	private int getNumberSize (int size) {
		if (size > 1) {
			int result = 1;
			int index = 2;
			for (; size > index; result++, index <<=1);
			return result;
		}
		else
			return 0;
	}

	/**
	 * False only when redeal is enabled, the group has a used mask, and the bit for the current
	 * pass is clear. Example: mask 5 (binary 101) allows passes 0 and 2 but not pass 1.
	 */
	boolean isEnableUse() {
		return !mGame.mEnableRedeal || !mRedealUsedFlag || (mRedealUsed & (1 << mGame.mRedealCurrent)) != 0;
	}

	/**
	 * Fixed cards are placed only when the rules define them, and each pile places its own.
	 */
	void SetFixedCard () {
		if (mFixedCardFlag)
			for (Pile pile : mPile)
				pile.SetFixedCard();
	}

	/**
	 * Lays out the group in screen coordinates, then places its piles in lines of layout.LineSize;
	 * it does nothing until card data exists. Example: 7 piles with LineSize 3 give line_count 3
	 * and last_line 1, meaning two full lines of 3 and a last line holding one pile.
	 */
	void Correct () {

		if (mGame.mCardData == null)
			return;

		CardsLayout layout = mGame.mScreenType == Game.SCREEN_LANDSCAPE ? 
				mLandscapeLayout : mLayout;

		Rect screen = mGame.mScreen;
		int screen_width = screen.width();
		int screen_height = screen.height();

		CardData card_data = mGame.mCardData;

		mBounds.top = layout.Top.getTop(screen.top, screen_height, card_data);
		mBounds.left = layout.Left.getLeft(screen.left, screen_width, card_data);
		mBounds.bottom = layout.Bottom.getBottom(screen.top, screen_height, card_data);
		mBounds.right = layout.Right.getRight(screen.left, screen_width, card_data);

		// Mirroring reflects the group horizontally within the screen: with screen left 0 and
		// width 800, bounds 100 to 300 become 500 to 700.
		if (mGame.isMirrorLayout()) {
			int left = mGame.mScreen.left + (screen_width - mBounds.right);
			int right = mGame.mScreen.left + (screen_width - mBounds.left);
			mBounds.left = left;
			mBounds.right = right;
		}

		int pile_width = mBounds.width();
		int pile_height = mBounds.height();

		int line_size = layout.LineSize;
		int line_count = (mPile.length + line_size - 1)/line_size;
		// A remainder of 0 means the last line is full.
		int last_line = mPile.length % line_size;

		int index = 0;

		if (layout.fCollumnLayout) {
			int width = pile_width/line_count;
			int height = pile_height/line_size;

			int x;
			int dx;
			if (mGame.isMirrorLayout()) {
				x = mBounds.left + (line_count - 1)*width;
				dx = -width;
			}
			else {
				x = mBounds.left;
				dx = width;
			}

			// Leftover height pixels are split evenly above and below the columns.
			int start_y = pile_height%line_size/2;
			// Starting at 1 lays out every line except the last, which may be partial and is
			// handled afterwards.
			for (int i = 1; i < line_count; i++) {
				int y = mBounds.top + start_y;
				for (int j = 0; j < line_size; j++)
					if (index < mPile.length) {
						mPile[index].mBounds.set(x, y, x + width, y + height);
						mPile[index++].Correct();
						y += height;
					}
					else 
						break;
				x += dx;
			}

			// With fOptimalLineSize, a partial last column takes the remaining width and divides
			// the height among its own piles. A zero remainder makes the last column hold
			// line_size piles.
			if (last_line > 0) {
				if (layout.fOptimalLineSize) {
					width = pile_width - (line_count - 1)*width;
					height = (pile_height - start_y)/last_line;
				}
			}
			else
				last_line = line_size;

			int y = mBounds.top + start_y;
			for (int j = 0; j < last_line; j++)
				if (index < mPile.length) {
					mPile[index].mBounds.set(x, y, x + width, y + height);
					mPile[index++].Correct();
					y += height;
				}
				else 
					break;
		}
		else {
			int width = pile_width/line_size;
			int height = pile_height/line_count;

			int y = mBounds.top;

			int start_x;
			int dx;
			if (mGame.isMirrorLayout()) {
				// Mirrored rows start at the rightmost cell and step left; leftover width is split
				// on both sides.
				start_x = mBounds.left + pile_width%line_size/2 + (line_size - 1)*width;
				dx = -width;
			}
			else {
				start_x = mBounds.left + pile_width%line_size/2;
				dx = width;
			}

			for (int i = 1; i < line_count; i++) {
				int x = start_x;
				for (int j = 0; j < line_size; j++)
					if (index < mPile.length) {
						mPile[index].mBounds.set(x, y, x + width, y + height);
						mPile[index++].Correct();
						x += dx;
					}
					else 
						break;

				y += height;
			}

			if (last_line > 0) {
				if (layout.fOptimalLineSize) {
					// With fOptimalLineSize, a partial last row spreads its piles across the width
					// and takes whatever height the full rows left.
					width = (pile_width - pile_width%line_size/2)/last_line;
					height = pile_height - (line_count - 1)*height;

					start_x = mBounds.left + pile_width%line_size/2;
					dx = width;
					if (mGame.isMirrorLayout()) {
						start_x += (last_line - 1)*width;
						dx = -width;
					}
				}
			}

			// The index check stops placement once every pile has bounds, so the last row holds
			// only the remaining piles.
			int x = start_x;
			for (int j = 0; j < line_size; j++)
				if (index < mPile.length) {
					mPile[index].mBounds.set(x, y, x + width, y + height);
					mPile[index++].Correct();
					x += dx;
				}
				else 
					break;
		}
	}

	/**
	 * Asks the group's add condition using the first pile as representative, so the group needs at
	 * least one pile.
	 */
	int getPileMaxSize() {
		return mAddCondition.getMaxSize(mPile[0]);
	}

	/**
	 * Returns the Layout value of the layout for the current screen orientation.
	 */
	int getCardLayout () {
		return (mGame.mScreenType == Game.SCREEN_LANDSCAPE ? mLandscapeLayout : mLayout).Layout;
	}


	/**
	 * Tries autoplay on piles in array order and stops at the first pile that moves. Below
	 * AUTOPLAY_ALL only the smallest piles qualify, and AUTOPLAY_TWO also admits piles one card
	 * larger. For sizes 3, 5, 4, only the 3-card pile qualifies, or with AUTOPLAY_TWO the 3- and
	 * 4-card piles. With AUTOPLAY_ALL, min_size stays Integer.MAX_VALUE, so every pile is tried.
	 */
	boolean Autoplay (MoveMemory moves, GameAction autoplay_action, boolean new_move) {
		int min_size = Integer.MAX_VALUE;
		if (mGame.getAutoplayType() < Game.AUTOPLAY_ALL) {
			for (Pile pile : mPile)
				if (pile.size() < min_size)
					min_size = pile.size();

			if (mGame.getAutoplayType() == Game.AUTOPLAY_TWO)
				min_size++;
		}

		for (Pile pile : mPile) 
			if ((pile.size() <= min_size) && pile.Autoplay(moves, !mGame.mUseCardLock, autoplay_action, new_move))
				return true;

		return false;
	}
}
