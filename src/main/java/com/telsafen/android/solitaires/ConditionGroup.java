/*
 * Combines child conditions with AND or OR. The children come from the rule stream, or are built
 * in code to test a pile's size, order and emptiness.
 */
package com.telsafen.android.solitaires;

final class ConditionGroup extends Condition {
	private Condition[] mCondition;
	//true - AND
	private boolean mTrueAll;
	
	/**
	 * The AND/OR flag is read before any child. With subgroups, each child reads its own count: 1
	 * gives an element, more gives a flat group with no further nesting.
	 */
	ConditionGroup(Game game,int count,boolean f_subgroup) {
		mTrueAll = game.mSource.mRule.getFlag();
		
		mCondition = new Condition[count];
		
		if (f_subgroup)
			for (int i=0;i<count;i++) {
				int sub_count = game.mSource.mRule.getInt(3,5) + 1;
				if (sub_count == 1)
					mCondition[i] = new ConditionElement(game);
				else
					mCondition[i] = new ConditionGroup(game,sub_count,false);
			}
		else
			for (int i=0;i<count;i++)
				mCondition[i] = new ConditionElement(game);
	}
	
	// Pile of (group) has (count) cards in (order), or optionally is empty
	ConditionGroup(Game game,int group_number,CardOrder order,int count,boolean f_or_empty) {
		// With f_or_empty and count 3, this builds an OR of "exactly 3 cards in order" and
		// "exactly 0 cards". Without it, it is an AND of the size check and, when an order is
		// given and count is positive, the order check.
		if (f_or_empty && (count > 0)) {
			mCondition = new Condition[2];
			mTrueAll = false;
			
			mCondition[0] = new ConditionGroup(game,group_number,order,count,false);
			mCondition[1] = new ConditionGroup(game,group_number,null,0,false); 
		} else {
			mCondition = new Condition[(order == null) || (count <= 0) ? 1 : 2];
			mTrueAll = true;
		
			mCondition[0] = new ConditionElement(game,group_number,count);

			if ((order != null) && (count > 0))
				mCondition[1] = new ConditionElement(game,group_number,order);
		}
	}
	
	@Override
	boolean Examine(int card_mask,int current_pile_number,PileGroup group) {
		// AND returns at the first failing child and OR at the first passing one. With no
		// children, AND passes and OR fails.
		if (mTrueAll) {
			for (Condition cond : mCondition)
				if (! cond.Examine(card_mask,current_pile_number,group))
					return false;
			
			return true;
		}
		
		boolean f_result = false; 
		for (Condition cond : mCondition)
			if (cond.Examine(card_mask,current_pile_number,group)) {
				f_result = true;
				break;
			}
		return f_result;
	}
}
