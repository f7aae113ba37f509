/*
 * Holds one rule check read from the game's rule stream or built in code. It can test a card at a
 * pile position, a pile or pack size, whether a matching card exists, the card order in a pile, an
 * open top card, or the source group. getTestPile resolves which pile a check looks at, and
 * Examine runs the check for a candidate card mask.
 */
package com.telsafen.android.solitaires;

final class ConditionElement extends Condition {
	private static final int CHECK_CARD = 0;
	private static final int CHECK_PILE_SIZE = 1;
	private static final int CHECK_PACK_SIZE = 2;
	private static final int CHECK_CARD_EXIST = 3;
	private static final int CHECK_ORDER = 4;
	private static final int CHECK_OPEN_CARD = 5;
	private static final int CHECK_SOURCE = 6;
	
	private Game mGame;
	
	private int mType;
	
	private int mGroupNumber;
	private int mPileNumberRule;
	private int mPileNumber;

	//---- CHECK_CARD ----
	private boolean mCardFromEnd;
	private int mCardNumber;
	private CardOrder mCardRule;
	
	//---- CHECK_*_SIZE ---
	private int mSizeType;
	private int mSize;
	
	ConditionElement(Game game) {
		mGame = game;
		
		BitStack rule = mGame.mSource.mRule;
		
		// The check type read here decides which of the fields below are read next, so the order
		// of reads must match the stream layout.
		mType = rule.getInt(3);

		
		// Pack-size checks read no group or pile. Source checks read only the group.
		if (mType != CHECK_PACK_SIZE) {
		
			mGroupNumber = rule.getInt(mGame.mIndexSize);

			if (mType != CHECK_SOURCE) {
				mPileNumberRule = rule.getInt(2);
				
				// Rule 1 means the pile under test itself, so no pile number follows in the
				// stream.
				if (mPileNumberRule != 1)
					mPileNumber =  rule.getIntF(4,10);
				else
					mPileNumber = 0;
			}  else {
				mPileNumberRule = 0;
				mPileNumber = 0;
			}
		} else {
			mPileNumberRule = 0;
			mPileNumber = 0;
		}
		
		// CHECK_CARD has no break and falls through, so it also reads an order rule into
		// mCardRule, just like the existence and order checks.
		switch (mType) {
		case CHECK_CARD :
			mCardFromEnd = rule.getFlag();
			mCardNumber = rule.getInt(1,6);
		case CHECK_CARD_EXIST :
		case CHECK_ORDER :	
			mCardRule = new CardOrder(game);
			break;
		case CHECK_PILE_SIZE :
		case CHECK_PACK_SIZE :
			mSizeType = rule.getInt(1,2);
			// When the flag is clear the size is 0. Otherwise the value read plus one is used.
			if (rule.getFlag())
				mSize = rule.getIntF(4,13) + 1;
			else 
				mSize = 0;
		}
	}
	
	// Pile size equals the given size
	ConditionElement(Game game,int group_number,int size) {
		mGame = game;
		
		mType = CHECK_PILE_SIZE;
		mSize = size;
		mSizeType = 0;

		mPileNumberRule = 1;
		mGroupNumber = group_number;
	}
	
	// Cards of the pile follow the given order
	ConditionElement(Game game,int group_number,CardOrder order) {
		mGame = game;
		
		mType = CHECK_ORDER;
		mCardRule = order;
		mPileNumberRule = 1;
		mGroupNumber = group_number;
	}
	
	/**
	 * Rule 1 uses the current pile, 2 adds mPileNumber, 3 subtracts it, and any other rule uses
	 * mPileNumber as a fixed index. Null is returned for a missing group or an index outside the
	 * group, for example current 4, rule 3, offset 5 gives -1.
	 */
	final Pile getTestPile(int current_pile_number) {
		
		PileGroup group = mGame.mGroup[mGroupNumber];
		if ( group == null) {
			 return null;
		}
		
		int n;
		switch (mPileNumberRule) {
		case 1 :
			n = current_pile_number;
			break;
		case 2 :
			n = current_pile_number + mPileNumber;
			break;
		case 3 :
			n = current_pile_number - mPileNumber;
			break;
		default : 
			n = mPileNumber;
		}
		
		if ((n >= 0) && (n < group.mPile.length))
			return group.mPile[n];
	
		return null;
	}
	
	/**
	 * Every check that needs a pile passes when getTestPile returns null. A check type not handled
	 * below fails.
	 */
	@Override
	final boolean Examine(int card_mask, int current_pile_number,PileGroup src_group) {
		
		boolean f_result = false;
		PileGroup group = mGame.mGroup[mGroupNumber];
		
		switch (mType) {
		case CHECK_CARD :{
			Pile pile = getTestPile(current_pile_number);
			if (pile == null) {
				f_result = true;
				break;
			}
			
			// mCardNumber counts steps from the top (last) or bottom card, so 0 picks that end
			// card itself. A pile with no more cards than that leaves the result false.
			if (mCardNumber < pile.size()) {
				Card test_card;
				if (mCardFromEnd) {
					test_card = pile.lastElement();
					for (int i=0; i<mCardNumber; i++) 
						test_card = test_card.prev;
				} else {
					test_card = pile.firstElement();
					for (int i=0; i<mCardNumber; i++)
						test_card = test_card.next;					
				}
				
				int mask = test_card.mCardMask;

				// The test card's mask is cut down to the cards the order rule allows before
				// card_mask. The check passes only if both bit fields still have a bit set.
				mask &= mCardRule.getPrevCard(card_mask);
				if (((0xf0000 & mask) != 0) && ((mask & 0x3fff) != 0))
					f_result = true;
			}
			}
			break;
		case CHECK_PILE_SIZE : {
			Pile pile = getTestPile(current_pile_number);
			if (pile != null) {
				// Size type 0 tests for equal, 1 for fewer than mSize, 2 for more than mSize.
				switch (mSizeType) {
					case 0 : 
						f_result = pile.size() == mSize;
						break;
					case 1 :
						f_result = pile.size() < mSize;
						break;
					case 2 :
						f_result = pile.size() > mSize;
				}
			} else
				f_result = true;
			}
			break;
		// Works on the work pack, not a pile, so there is no null-pile pass here.
		case CHECK_PACK_SIZE :
			switch (mSizeType) {
			case 0 : 
				f_result = mGame.mPack.mWorkPack.size() == mSize;
				break;
			case 1 :
				f_result = mGame.mPack.mWorkPack.size() < mSize;
				break;
			case 2 :
				f_result = mGame.mPack.mWorkPack.size() > mSize;
			}
			break;
		case CHECK_CARD_EXIST : {
			Pile pile = getTestPile(current_pile_number);
			if (pile == null) {
				f_result = true;
				break;
			}
			Card work_card = pile.firstElement();
			// Walks from the bottom card and stops at the first card whose allowed successor mask
			// overlaps card_mask in both bit fields.
			for (int i=0; i<pile.size(); i++) {
				int mask = mCardRule.getNextCard(work_card.mCardMask) & card_mask;
				if (((mask & 0xf0000) != 0) && ((mask & 0x3fff) != 0)) {
					f_result = true;
					break;
				}
				
				work_card = work_card.next;
			}				
			}

			break;
			
		case CHECK_ORDER : {
			Pile pile = getTestPile(current_pile_number);
			if (pile == null) {
				f_result = true;
				break;
			}
			
			// Empty and single-card piles count as correctly ordered.
			f_result = true;
			if (pile.size() > 1) {
				Card work_card = pile.firstElement();
				
				int next_mask = mCardRule.getNextCard(work_card.mCardMask);
				
				for (int i=1; i<pile.size(); i++) {
					work_card = work_card.next;
					int mask = work_card.mCardMask;
					// Each card's mask must lie wholly inside the successor mask of the card below
					// it. Otherwise the order is broken.
					if ( (next_mask & mask) != mask) {
						f_result = false;
						break;
					}
					next_mask = mCardRule.getNextCard(mask);
				}
			}
			}
			break;
			
		case CHECK_OPEN_CARD : {
			Pile pile = getTestPile(current_pile_number);
			if (pile == null) {
				f_result = true;
				break;
			}

			// An empty pile passes. Otherwise the top card must be open.
			f_result = (pile.size() == 0) || pile.lastElement().mOpen;
			}
			break;
			
		case CHECK_SOURCE :
			// Passes when the move comes from the configured group, or when either group is null.
			f_result = (src_group == group) || (group == null) || (src_group == null);
			break;
		}
		
		return f_result;
	}
	
	/**
	 * Only a "fewer than" size check aimed at this same pile lowers the limit, to mSize. For
	 * example mSize 13 caps the pile at 13 cards. Every other case returns the pack's maximum.
	 */
	@Override
	final int getMaxSize(Pile pile) {
		
		int result = mGame.mPack.getMaxSize();
		
		if (mType == CHECK_PILE_SIZE) {
			Pile test_pile = getTestPile(pile.mNumber);
			
			if ((pile == test_pile) && (mSizeType == 1))
				result = mSize; 
		}
		
		return result;
	}
	
	/**
	 * True in exactly the case where getMaxSize returns mSize instead of the pack maximum.
	 */
	@Override
	final boolean isMaxSizeCondition(Pile pile) {
		if (mType == CHECK_PILE_SIZE) {
			Pile test_pile = getTestPile(pile.mNumber);
			
			return (pile == test_pile) && (mSizeType == 1); 
		}
		
		return false;
	}
}
