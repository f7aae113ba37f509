/*
 * Abstract rule test for moving a card. Load reads the rule stream: a count of 0 gives an
 * always-true test, 1 reads a second count for a single element or flat group, and larger counts
 * build a group of subgroups.
 */
package com.telsafen.android.solitaires;

abstract class Condition {
	abstract boolean Examine(int card_mask,int current_pile_number,PileGroup src_group);

	static final Condition Load(Game game) {

		int count = game.mSource.mRule.getInt(1,3)+1;
		switch (count) {
		case 0 :
			return new ConditionEmpty();
		case 1 :
			count = game.mSource.mRule.getInt(3,5)+1;
			switch(count) {
			case 0 :
				return new ConditionEmpty();
			case 1 :
				return new ConditionElement(game);
			default :
				return new ConditionGroup(game,count,false);
			}
		default :
			return new ConditionGroup(game,count,true);
		}
	}
	
	/**
	 * By default no size cap applies, and 65535 is returned.
	 */
	int getMaxSize(Pile pile) {
		return 65535;
	}
	
	boolean isMaxSizeCondition(Pile pile) {
		return false;
	} 
}
