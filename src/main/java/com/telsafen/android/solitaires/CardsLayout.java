/*
 * Holds how cards are placed in a pile group: direction code, alignment, line size, column and
 * optimal-size flags, and four border coordinates. One constructor takes them from PileGroupRules,
 * fixing alignment and both flags at defaults; the other reads every field from a rule stream.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.data.PileGroupRules;

public class CardsLayout {
	public static final int TOP_DOWN = 0;
	public static final int BOTTOM_UP = 1;
	public static final int LEFT_TO_RIGHT = 2;
	public static final int RIGHT_TO_LEFT = 3;
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_BOTTOM = 1;
	public static final int ALIGN_CENTER = 2;

	public final int Layout, Align, LineSize;
	public final boolean fCollumnLayout, fOptimalLineSize;
	public final CoordinateX Left, Right;
	public final CoordinateY Top, Bottom;

	public CardsLayout(PileGroupRules rule) {
		// A non-zero element count leaves Layout and LineSize at 0 rather than taking them from
		// the rule.
		if (rule.mLayoutElementCount == 0) {
			Layout = rule.mCardsLayout;
			LineSize = rule.mLayoutWidth;
		} else {
			Layout = 0;
			LineSize = 0;
		}
		
		Align = 0;
		fCollumnLayout = false;
		Top = new CoordinateY(rule.mTopBorderAnchor, rule.mTopBorder);
		Left = new CoordinateX(rule.mLeftBorderAnchor, rule.mLeftBorder);
		Bottom = new CoordinateY(rule.mBottomBorderAnchor, rule.mBottomBorder);
		Right = new CoordinateX(rule.mRightBorderAnchor, rule.mRightBorder);
		fOptimalLineSize = false;
	}

	public CardsLayout(DataSource source) {
		// Fields are read in fixed stream order: layout, align, column flag, line size, then Top,
		// Left, Bottom, Right, then the optimal flag. Reordering these lines would misread every
		// later field.
		Layout = source.mRule.getInt(2);
		Align = source.mRule.getInt(1, 2);
		fCollumnLayout = source.mRule.getFlag();
		LineSize = source.mRule.getInt(4);
		Top = new CoordinateY(source);
		Left = new CoordinateX(source);
		Bottom = new CoordinateY(source);
		Right = new CoordinateX(source);
		fOptimalLineSize = source.mRule.getFlag();

	}
}
