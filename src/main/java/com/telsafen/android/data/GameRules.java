/*
 * Describes a card game's rules and pack layout as integer settings plus an ordered list of pile
 * groups. The rules are loaded from a Rules XML element, deep-copied by set() and saved back in
 * the same shape. compare() lets callers tell a change in play rules from a change in layout only:
 * it checks the rule fields first, then each group pairwise by index, then the layout fields. The
 * list order therefore matters for both compare() and save().
 */
package com.telsafen.android.data;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GameRules {
	public static final String XML_TAG = "Rules";

	/**
	 * Results of compare(), ranked from no difference up to a rule difference; a rule difference
	 * takes precedence over a layout one.
	 */
	public static final int EQUAL_RULES_AND_LAYOUT = 0;
	public static final int DIFFERENT_LAYOUT = 1;
	public static final int DIFFERENT_RULES = 2;

	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_BOTTOM = 1;
	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_CENTER_HALF = 3;
	/**
	 * ALIGN_LEFT and ALIGN_RIGHT reuse the values 0 and 1 of ALIGN_TOP and ALIGN_BOTTOM, so an
	 * alignment value means something only together with the axis field that holds it.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;

	public static final int BASE_CARD_FIXED_WRAP = 0;
	public static final int BASE_CARD_FIXED_NO_WRAP = 1;
	public static final int BASE_CARD_RANDOM_WRAP = 2;	
	
	/**
	 * ALL_SUIT has the low four bits set and ALL_VALUE the low thirteen bits; they are the
	 * defaults of mPackSuit and mPackValue.
	 */
	public static final int ALL_SUIT = 0x0F;
	public static final int ALL_VALUE = 0x1FFF;
	
	private static final String ATTR_BASE_CARD_TYPE = "BaseCardType";	
	private static final String ATTR_REDEAL_COUNT = "RedealCount";
	private static final String ATTR_AUTOPLAY = "Autoplay";
	private static final String ATTR_PACK_COUNT = "PackCount";
	private static final String ATTR_JOKER_COUNT = "JokerCount";
	private static final String ATTR_PACK_SUIT = "PackSuit";
	private static final String ATTR_PACK_VALUE = "PackValue";
	private static final String ATTR_OPEN_COUNT = "OpenCount";
	private static final String ATTR_ROUND_COUNT = "RoundCount";
	private static final String ATTR_PACK_ALIGN_X = "PackAlignX";
	private static final String ATTR_PACK_ALIGN_Y = "PackAlignY";
	private static final String ATTR_PACK_X = "PackX";
	private static final String ATTR_PACK_Y = "PackY";
	
	public int mAutoplay = 0;
	public int mBaseCardType = BASE_CARD_FIXED_WRAP;
	public int mRedealCount = 0;
	public int mPackCount = 1;
	public int mJokerCount = 0;
	public int mPackSuit = ALL_SUIT;
	public int mPackValue = ALL_VALUE;
	public int mOpenCount = 1;
	
	public int mRoundCount = 0;
	public int mPackAlignX = ALIGN_RIGHT;
	public int mPackAlignY = ALIGN_TOP;
	public int mPackX = 0;
	public int mPackY = 0;		
	public final Vector<PileGroupRules> mPileGroup = new Vector<PileGroupRules>();

	public GameRules() {}

	public GameRules(GameRules rules) {
		set(rules);
	}

	public GameRules(Node root_node) throws XmlParseException {		
		NamedNodeMap attrs = root_node.getAttributes();
		// Each read passes the field's initialized value as the third argument, so the field
		// defaults above are what RulesFile is handed for every attribute.
		mBaseCardType = RulesFile.getAttribute(attrs, ATTR_BASE_CARD_TYPE, mBaseCardType);
		mRedealCount = RulesFile.getAttribute(attrs, ATTR_REDEAL_COUNT, mRedealCount);
		mAutoplay = RulesFile.getAttribute(attrs, ATTR_AUTOPLAY, mAutoplay);
		mPackCount = RulesFile.getAttribute(attrs, ATTR_PACK_COUNT, mPackCount);
		mJokerCount = RulesFile.getAttribute(attrs, ATTR_JOKER_COUNT, mJokerCount);
		mPackSuit = RulesFile.getAttribute(attrs, ATTR_PACK_SUIT, mPackSuit);
		mPackValue = RulesFile.getAttribute(attrs, ATTR_PACK_VALUE, mPackValue);
		mOpenCount = RulesFile.getAttribute(attrs, ATTR_OPEN_COUNT, mOpenCount);
		mRoundCount = RulesFile.getAttribute(attrs, ATTR_ROUND_COUNT, mRoundCount);		
		mPackAlignX = RulesFile.getAttribute(attrs, ATTR_PACK_ALIGN_X, mPackAlignX);		
		mPackAlignY = RulesFile.getAttribute(attrs, ATTR_PACK_ALIGN_Y, mPackAlignY);		
		mPackX = RulesFile.getAttribute(attrs, ATTR_PACK_X, mPackX);		
		mPackY = RulesFile.getAttribute(attrs, ATTR_PACK_Y, mPackY);		
		
		// Only children named PileGroupRules.XML_TAG become groups, kept in document order; text
		// nodes and other elements are skipped.
		NodeList nodes = root_node.getChildNodes();
		for (int n = 0, count = nodes.getLength(); n < count; n++) {
			Node node = nodes.item(n);
			if (node.getNodeName().equals(PileGroupRules.XML_TAG)) {
				mPileGroup.add(new PileGroupRules(node));
			}
		}
	}

	public void set(GameRules rules) {
		mAutoplay = rules.mAutoplay;
		mBaseCardType = rules.mBaseCardType;
		mRedealCount = rules.mRedealCount;		
		mPackCount = rules.mPackCount;
		mJokerCount = rules.mJokerCount;
		mPackSuit = rules.mPackSuit;
		mPackValue = rules.mPackValue;
		mOpenCount = rules.mOpenCount;		

		mRoundCount = rules.mRoundCount;		
		mPackAlignX = rules.mPackAlignX;		
		mPackAlignY = rules.mPackAlignY;		
		mPackX = rules.mPackX;		
		mPackY = rules.mPackY;		
		
		// Copies the groups, so that an edit of a group after set() shows in compare().
		mPileGroup.clear();
		// Null entries stay null, so the copy keeps the same size and indices, which compare()
		// relies on.
		for (PileGroupRules group : rules.mPileGroup)
			mPileGroup.add(group != null ? new PileGroupRules(group) : null);

	}

	/**
	 * A mismatch in any pack or count field returns DIFFERENT_RULES at once. Otherwise groups are
	 * compared in order: a null on either side or a group rule difference returns DIFFERENT_RULES
	 * immediately, while a group layout difference only sets delta, so the loop keeps looking for
	 * a rule difference.
	 */
	public int compare(GameRules rules) {
		int pile_group_count = mPileGroup.size();
		if ((mBaseCardType == rules.mBaseCardType) &&  
			(mRedealCount == rules.mRedealCount) &&
			(mPackCount == rules.mPackCount) &&
			(mJokerCount == rules.mJokerCount) &&
			(mPackSuit == rules.mPackSuit) &&
			(mPackValue == rules.mPackValue) &&
			(mOpenCount == rules.mOpenCount) &&

			(mRoundCount == rules.mRoundCount) &&

			(pile_group_count == rules.mPileGroup.size())) {
			int delta = 0;			
			for (int index = 0; index < pile_group_count; index++) {
				PileGroupRules pr = mPileGroup.get(index);
				PileGroupRules pc = rules.mPileGroup.get(index);
				if ((pr != null) && (pc != null)) {					
					switch (pr.compare(pc)) {
					case DIFFERENT_LAYOUT: delta = 1; break;
					case DIFFERENT_RULES: return DIFFERENT_RULES;
					default: break;
					}
				} else
					return DIFFERENT_RULES;
			}
			
			// mAutoplay is checked here with the layout fields, so two rule sets that differ only
			// in autoplay, or only in mPackX (for example 10 against 0), give DIFFERENT_LAYOUT.
			if ((delta == 1) || 
					(mAutoplay != rules.mAutoplay) ||					
					(mPackAlignX != rules.mPackAlignX) ||
					(mPackAlignY != rules.mPackAlignY) ||
					(mPackX != rules.mPackX) ||
					(mPackY != rules.mPackY)) {
				return DIFFERENT_LAYOUT;
			}
			
			return  EQUAL_RULES_AND_LAYOUT;
		}
		return DIFFERENT_RULES;
	}
	
	public void save(XmlBuilder xml_builder) {
		xml_builder.openTag(XML_TAG);
		xml_builder.setAttribute(ATTR_REDEAL_COUNT,mRedealCount);
		xml_builder.setAttribute(ATTR_BASE_CARD_TYPE, mBaseCardType);
		xml_builder.setAttribute(ATTR_AUTOPLAY, mAutoplay);		
		xml_builder.setAttribute(ATTR_PACK_COUNT, mPackCount);
		xml_builder.setAttribute(ATTR_JOKER_COUNT, mJokerCount);
		xml_builder.setAttribute(ATTR_PACK_SUIT, mPackSuit);
		xml_builder.setAttribute(ATTR_PACK_VALUE, mPackValue);
		xml_builder.setAttribute(ATTR_OPEN_COUNT, mOpenCount);
		
		xml_builder.setAttribute(ATTR_ROUND_COUNT, mRoundCount);
		xml_builder.setAttribute(ATTR_PACK_ALIGN_X, mPackAlignX);
		xml_builder.setAttribute(ATTR_PACK_ALIGN_Y, mPackAlignY);
		xml_builder.setAttribute(ATTR_PACK_X, mPackX);
		xml_builder.setAttribute(ATTR_PACK_Y, mPackY);
		
		// Groups are written as child elements after the attributes; null entries are skipped, so
		// reloading yields fewer groups than the vector held.
		for (PileGroupRules group : mPileGroup) {
			if (group != null)
				group.save(xml_builder);
		}			
		xml_builder.closeTag();
	}
	
}
