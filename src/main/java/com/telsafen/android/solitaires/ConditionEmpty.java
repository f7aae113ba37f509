/*
 * A condition that passes for any card, pile and group.
 */
package com.telsafen.android.solitaires;

final class ConditionEmpty extends Condition {

	@Override
	boolean Examine(int card_mask,int current_pile_number,PileGroup group) {
		return true;
	}

}
