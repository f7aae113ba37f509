/*
 * Holds the play rules and placement settings for one group of solitaire piles as public fields.
 * An instance is built from a Pile XML element, copied from another instance, or created with
 * default values and a name. The XML constructor reads each dependent attribute only when the type
 * that controls it enables it; for example, the add series order is read only for series add
 * types. save writes attributes under those same conditions. compare reports whether two instances
 * match, differ only in layout, or differ in how the pile plays, and set copies one instance into
 * another with its arrays cloned.
 */
package com.telsafen.android.data;

import com.telsafen.android.solitaires.Pile;

import java.util.Arrays;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Several fields mean something only when their controlling type enables them: the series orders,
 * the empty card, the close cards, the fixed cards and the finish size. Parsing, set, compare and
 * save all follow these same gates, so a change to one gate must be made in all four places.
 */
public class PileGroupRules
{
//////////////////////////////////////////////////////////////
///////////////////// Tag and attributes /////////////////////
//////////////////////////////////////////////////////////////
	public static final String XML_TAG = "Pile";

	/**
	 * XML attribute keys. Every key here is read by the Node constructor and written by save under
	 * the same name.
	 */
	private final static String ATTR_ADD_EMPTY_CARD  = "AddEmptyCard";
	private final static String ATTR_ADD_EMPTY_TYPE  = "AddEmpty";
    /**
     * The constant name differs from its XML key; this key fills mAddEmptyOnlyFromSource, not an
     * auto-fill field.
     */
    private final static String ATTR_AUTO_FILL       = "AddEmptyFromSource";
    private final static String ATTR_EMPTY_SOURCE    = "EmptySource";

	private final static String ATTR_LEFT_BORDER     = "LeftBorder";
	private final static String ATTR_TOP_BORDER      = "TopBorder";
	private final static String ATTR_RIGHT_BORDER    = "RightBorder";
	private final static String ATTR_BOTTOM_BORDER   = "BottomBorder";

	private final static String ATTR_LEFT_BORDER_ANCHOR   = "LeftBorderAnchor";
	private final static String ATTR_TOP_BORDER_ANCHOR    = "TopBorderAnchor";
	private final static String ATTR_RIGHT_BORDER_ANCHOR  = "RightBorderAnchor";
	private final static String ATTR_BOTTOM_BORDER_ANCHOR = "BottomBorderAnchor";

	private final static String ATTR_ADD_ORDER       = "AddOrder";
	private final static String ATTR_NAME            = "Name";
	private final static String ATTR_LAYOUT_TYPE     = "LayoutType";
	private final static String ATTR_LAYOUT_ELEMENT_COUNT  = "LayoutElementCount";
	private final static String ATTR_LAYOUT_WIDTH    = "LayoutWidth";
	private final static String ATTR_LAYOUT_HEIGHT   = "LayoutHeight";
	private final static String ATTR_ADD             = "Add";
  	private final static String ATTR_REMOVE          = "Remove";
	private final static String ATTR_FOUNDATION      = "Foundation";
	private final static String ATTR_PACK_PILE       = "PackPile";
	private final static String ATTR_VISIBLE         = "Visible";
	private final static String ATTR_ADD_SERIES_ORDER= "AddSeriesOrder";
	private final static String ATTR_REMOVE_SERIES_ORDER = "RemoveSeriesOrder";
	private final static String ATTR_FIXED_CARD_TYPE = "FixedCardType";
	private final static String ATTR_CLOSE_CARDS     = "CloseCards";
	private final static String ATTR_START_SIZE_TYPE = "StartSizeType";
	private final static String ATTR_START_SIZES     = "StartSizes";
	private final static String ATTR_CLOSE_TYPE      = "CloseType";
	private final static String ATTR_FINISH_TYPE     = "Finish";
	private final static String ATTR_FINISH_SIZE     = "FinishSize";
	private final static String ATTR_CARDS_LAYOUT    = "CardsLayout";
	private final static String ATTR_FIXED_CARDS     = "FixedCards";

//////////////////////////////////////////////////////////////
///////////////////////// Add order constants ////////////////
//////////////////////////////////////////////////////////////
	public final static int SUIT_ORDER_NONE = 0;

	/**
	 * Each suit flag is a distinct power of two below 256, and each value flag is a power of two
	 * from 256 up. A suit choice and a value choice can therefore share one int without overlap,
	 * as in SUIT_ORDER_EQUAL | VALUE_ORDER_DESCENT = 1 + 1024 = 1025.
	 */
	public final static int SUIT_ORDER_EQUAL = 1;

	public final static int SUIT_ORDER_ALTERNATION = 2;
  
	public final static int SUIT_ORDER_COLOR = 4;

	public final static int SUIT_ORDER_DIFFERENT = 8;

	public final static int SUIT_ORDER_DIFFERENT_BUT_EQUAL_COLOR = 16;

	public final static int SUIT_ORDER_ANY = 128;

	public final static int VALUE_ORDER_NONE = 0;

	/**
	 * Value flags start at 256, above every suit flag, so no value bit can be mistaken for a suit
	 * bit.
	 */
	public final static int VALUE_ORDER_EQUAL = 256;

	public final static int VALUE_ORDER_ASCENT = 512;

	public final static int VALUE_ORDER_DESCENT = 1024;

	public final static int VALUE_ORDER_ANY = 2048;

//////////////////////////////////////////////////////////////
////////////////////////// Layout constants //////////////////
//////////////////////////////////////////////////////////////
	public final static int LAYOUT_TABLE = 0;

	/**
	 * With this layout and the next one, the layout height is capped by getMaxLayoutHeight from
	 * the layout width.
	 */
	public final static int LAYOUT_PYRAMID = 1;

	public final static int LAYOUT_DIMOND = 2;

//////////////////////////////////////////////////////////////
/////////////////////// Anchor constants ////////////////////
/////////////////////////////////////////////////////////////
	public final static int ANCHOR_LEFT = 0;
	/**
	 * The horizontal and vertical anchors reuse the same numbers: LEFT and TOP are both 0, RIGHT
	 * and BOTTOM are both 1, and CENTER is 2 on either axis.
	 */
	public final static int ANCHOR_RIGHT = 1;
	public final static int ANCHOR_TOP = 0;
	public final static int ANCHOR_BOTTOM = 1;
	public final static int ANCHOR_CENTER = 2;

//////////////////////////////////////////////////////////////
////////////////////// Cards open constants /////////////////
/////////////////////////////////////////////////////////////
	public final static int ALL_CARDS_OPENED = 0;

	/**
	 * mCloseType and mCardsLayout both use these values; only SEPARATE_CARDS_CLOSED makes parsing
	 * load the CloseCards list.
	 */
	public final static int ALL_CARDS_CLOSED = 1;

	public final static int SEPARATE_CARDS_CLOSED = 2;

//////////////////////////////////////////////////////////////
////////////////////// Start size constants /////////////////
/////////////////////////////////////////////////////////////
	public final static int START_SIZE_TABLE = 0;

	/**
	 * The start size type sets the length of mStartSizes: TABLE needs 1 entry, INCREASE and
	 * DECREASE need 2, and SEPARATE needs one entry per layout element.
	 */
	public final static int START_SIZE_INCREASE = 1;

	public final static int START_SIZE_DECREASE = 2;

	public final static int START_SIZE_SEPARATE = 3;

//////////////////////////////////////////////////////////////
///////////////////// Finish size constants /////////////////
/////////////////////////////////////////////////////////////
	public final static int FINISH_ANY_STATE = 0;

	/**
	 * Any type other than FINISH_ANY_STATE makes parsing, compare and save use mFinishSize.
	 */
	public final static int FINISH_FIXED_SIZE = 1;

	public final static int FINISH_EMPTY_OR_FIXED_SIZE = 2;

/////////////////////////////////////////////////////////////
///////////////////// Fixed card type constants //////////
///////////////////////////////////////////////////////////
	public final static int NO_FIXED_CARD = 0;

	/**
	 * Any type other than NO_FIXED_CARD makes parsing load mFixedCards and makes compare and save
	 * use it.
	 */
	public final static int FIXED_CARD_BY_VALUE = 1;

	public final static int FIXED_CARD_VALUE_AND_SUIT = 2;

/////////////////////////////////////////////////////////////
///////////////////// Public fields ///////////////////////
///////////////////////////////////////////////////////////

	public int mAddType = 0;

	public int mAddEmptyType = 0; //Тип заполнения пустых стопок

	/**
	 * This value is read from XML, compared and saved only when mAddEmptyType is
	 * Pile.ADD_EMPTY_CERTAIN. In every other case the Node constructor sets it back to this same
	 * default.
	 */
	public int mAddEmptyCard = 999423; //Дополнение пустых стопок

	public int mRemoveType = 0; //Какие карты можно брать со стопки

	public int mLayoutType = LAYOUT_TABLE; //Тип раскладки: "Table", "Pyramid" или "Dimond"

	public int mLayoutElementCount = 1; //Количество элементов в раскладке

	public int mLayoutWidth = 1; //Ширина раскладки

	public int mLayoutHeight = 1; //Высота раскладки

	public int mLeftBorder = 0; //Отступ стопки отн. левого края ячейки раскладки
	public int mLeftBorderAnchor = ANCHOR_LEFT;

	public int mTopBorder = 0; //Отступ стопки отн. верхнего края ячейки раскладки
	public int mTopBorderAnchor = ANCHOR_TOP;

	public int mRightBorder = 0; //Отступ стопки отн. правого края ячейки раскладки
	public int mRightBorderAnchor = ANCHOR_RIGHT;

	public int mBottomBorder = 0; //Отступ стопки отн. нижнего края ячейки раскладки
	public int mBottomBorderAnchor = ANCHOR_BOTTOM;

	public int mCardsLayout = ALL_CARDS_OPENED; //Все ли карты в стопке открыты или нет

	public int mVisible = 0; //Открыта ли стопка

	public int mStartSizeType = START_SIZE_TABLE;

	/**
	 * Starts with one entry to match the default START_SIZE_TABLE type. The Node constructor
	 * resizes it to the length its start size type requires.
	 */
	public int[] mStartSizes = new int[1];

	public int mCloseType = ALL_CARDS_OPENED;

	/**
	 * Holds the list only while mCloseType is SEPARATE_CARDS_CLOSED; parsing and set clear it to
	 * null for the other close types.
	 */
	public int[] mCloseCards = null;

	public int mFinishType = FINISH_ANY_STATE;

	/**
	 * Used only when mFinishType is not FINISH_ANY_STATE; otherwise parsing leaves it at its
	 * current value.
	 */
	public int mFinishSize = 0;

  	public int mFixedCardType = NO_FIXED_CARD;

	/**
	 * Non-null only when mFixedCardType is not NO_FIXED_CARD, though it can still be null if the
	 * attribute yields no array.
	 */
	public int[] mFixedCards = null;

	public boolean mFoundation;

	public int mAddOrder;

	public boolean mPackPile;

	/**
	 * Read, compared and saved only for Pile.ADD_ONE_OR_SERIES and Pile.ADD_SERIES_ONLY.
	 */
	public int mAddSeriesOrder;

	/**
	 * Read, compared and saved only for Pile.REMOVE_ONE_OR_SERIES and Pile.REMOVE_SERIES_ONLY.
	 */
	public int mRemoveSeriesOrder;

    public boolean mEmptySource;

    public String mName;

	/**
	 * Filled from the AddEmptyFromSource attribute, and only when adding is enabled and
	 * mAddEmptyType is not Pile.ADD_EMPTY_DISABLE.
	 */
	public boolean mAddEmptyOnlyFromSource;

//////////////////////////////////////////////////////////////
//////////// Заполнение полей класса из XML /////////////////
////////////////////////////////////////////////////////////
	public PileGroupRules(PileGroupRules rules)
	{
		set(rules);
	}

	/**
	 * Leaves every other field at its declared default, which includes a one-entry mStartSizes, so
	 * the result can be passed to set or compare.
	 */
	public PileGroupRules(String name)
	{
		mName = name;
	}

	public PileGroupRules(Node root_node) throws XmlParseException
	{
		// Each call below passes the field's current value as its third argument, so field order
		// matters wherever one read depends on an earlier one.
		NamedNodeMap attrs = root_node.getAttributes();

		mName = RulesFile.getAttribute(attrs, ATTR_NAME);
		mFoundation = RulesFile.getAttribute(attrs, ATTR_FOUNDATION, mFoundation);
		mPackPile = RulesFile.getAttribute(attrs, ATTR_PACK_PILE, mPackPile);
		mEmptySource = RulesFile.getAttribute(attrs, ATTR_EMPTY_SOURCE, mEmptySource);

		//Доступ к стопке
		mAddType = RulesFile.getAttribute(attrs, ATTR_ADD, mAddType);

		// When adding is disabled, none of the add-related fields are read and they keep their
		// defaults. This matches compare and save, which both skip those fields in this case.
		if (mAddType != Pile.ADD_DISABLE) {
			mAddOrder = RulesFile.getAttribute(attrs, ATTR_ADD_ORDER, mAddOrder);
            if (mAddType  == Pile.ADD_ONE_OR_SERIES || mAddType == Pile.ADD_SERIES_ONLY)
				mAddSeriesOrder = RulesFile.getAttribute(attrs, ATTR_ADD_SERIES_ORDER, mAddSeriesOrder);
			mAddEmptyType = RulesFile.getAttribute(attrs, ATTR_ADD_EMPTY_TYPE, mAddEmptyType);
			// The card is reset before the conditional read, so for any empty type other than
			// ADD_EMPTY_CERTAIN the field holds the default and no value from the element.
			mAddEmptyCard = 999423;
			if (mAddEmptyType == Pile.ADD_EMPTY_CERTAIN)
				mAddEmptyCard = RulesFile.getAttribute(attrs, ATTR_ADD_EMPTY_CARD, mAddEmptyCard);

			if (mAddEmptyType != Pile.ADD_EMPTY_DISABLE)
				mAddEmptyOnlyFromSource = RulesFile.getAttribute(attrs, ATTR_AUTO_FILL, mAddEmptyOnlyFromSource);
		}
		mRemoveType = RulesFile.getAttribute(attrs, ATTR_REMOVE, mRemoveType);
		// The remove series order is read only when removal is enabled and works on series.
		if (mRemoveType != Pile.REMOVE_DISABLE)
			  if  (mRemoveType == Pile.REMOVE_ONE_OR_SERIES || mRemoveType == Pile.REMOVE_SERIES_ONLY)
  		      mRemoveSeriesOrder = RulesFile.getAttribute(attrs, ATTR_REMOVE_SERIES_ORDER, mRemoveSeriesOrder);

		//Раскладка
		mLayoutType = RulesFile.getAttribute(attrs, ATTR_LAYOUT_TYPE, mLayoutType);

		mLayoutElementCount = RulesFile.getAttribute(attrs, ATTR_LAYOUT_ELEMENT_COUNT, mLayoutElementCount);

		mLayoutWidth = RulesFile.getAttribute(attrs, ATTR_LAYOUT_WIDTH, mLayoutWidth);
		mLayoutHeight = RulesFile.getAttribute(attrs, ATTR_LAYOUT_HEIGHT, mLayoutHeight);
		// The height is capped after width and type are known. For a diamond of width 4, the cap
		// is 4 * 2 - 1 = 7, so a requested height of 10 becomes 7; a table layout is not capped.
		mLayoutHeight = Math.min(mLayoutHeight, getMaxLayoutHeight(mLayoutType, mLayoutWidth));

		mLeftBorder = RulesFile.getAttribute(attrs, ATTR_LEFT_BORDER, mLeftBorder);
		mLeftBorderAnchor = RulesFile.getAttribute(attrs, ATTR_LEFT_BORDER_ANCHOR, mLeftBorderAnchor);

		mTopBorder =   RulesFile.getAttribute(attrs, ATTR_TOP_BORDER, mTopBorder);
		mTopBorderAnchor = RulesFile.getAttribute(attrs, ATTR_TOP_BORDER_ANCHOR, mTopBorderAnchor);

		mRightBorder = RulesFile.getAttribute(attrs, ATTR_RIGHT_BORDER, mRightBorder);
		mRightBorderAnchor = RulesFile.getAttribute(attrs, ATTR_RIGHT_BORDER_ANCHOR, mRightBorderAnchor);

		mBottomBorder = RulesFile.getAttribute(attrs, ATTR_BOTTOM_BORDER, mBottomBorder);
		mBottomBorderAnchor = RulesFile.getAttribute(attrs, ATTR_BOTTOM_BORDER_ANCHOR, mBottomBorderAnchor);

		mCardsLayout = RulesFile.getAttribute(attrs, ATTR_CARDS_LAYOUT, mCardsLayout);

		mVisible = RulesFile.getAttribute(attrs, ATTR_VISIBLE, mVisible);

		mStartSizeType = RulesFile.getAttribute(attrs, ATTR_START_SIZE_TYPE, mStartSizeType);
		// The list is checked against the chosen start size type. When its length is wrong, it is
		// replaced by a zero-filled array of the right length and the parsed values are dropped.
		mStartSizes = RulesFile.getIntArrayAttribute(attrs, ATTR_START_SIZES);
		if (mStartSizes != null) {
			switch (mStartSizeType) {
				case START_SIZE_TABLE:
				  // For example, a table type given the list 3,5 gets a new one-entry array
				  // holding 0.
				  if (mStartSizes.length != 1)
            mStartSizes = new int[1];
					break;

				case START_SIZE_INCREASE:
        case START_SIZE_DECREASE:
					if (mStartSizes.length != 2)
            mStartSizes = new int[2];
					break;

				case START_SIZE_SEPARATE:
					// This depends on mLayoutElementCount, which is read earlier. With 4 elements
					// and a list of 3 values, the result is four zeros.
					if (mStartSizes.length != mLayoutElementCount)
            mStartSizes = new int[mLayoutElementCount];
					break;

			}
		}
		else switch (mStartSizeType) {
			// With no usable list, a zero-filled array of the required length is created instead.
			case START_SIZE_TABLE:
        mStartSizes = new int[1];
        break;

			case START_SIZE_INCREASE:
			case START_SIZE_DECREASE:
        mStartSizes = new int[2];
				break;

			case START_SIZE_SEPARATE:
        mStartSizes = new int[mLayoutElementCount];
        break;

		}

		mCloseType = RulesFile.getAttribute(attrs, ATTR_CLOSE_TYPE, mCloseType);
		// Close cards are loaded only for separate closing; every other close type clears the
		// array.
		if (mCloseType == SEPARATE_CARDS_CLOSED)
			mCloseCards = RulesFile.getIntArrayAttribute(attrs, ATTR_CLOSE_CARDS);
		else
			mCloseCards = null;

		mFixedCardType = RulesFile.getAttribute(attrs, ATTR_FIXED_CARD_TYPE, mFixedCardType);
		// Every fixed card type except NO_FIXED_CARD loads the list; NO_FIXED_CARD clears it.
		if (mFixedCardType != NO_FIXED_CARD)
			mFixedCards = RulesFile.getIntArrayAttribute(attrs, ATTR_FIXED_CARDS);
		else
			mFixedCards = null;

		mFinishType = RulesFile.getAttribute(attrs, ATTR_FINISH_TYPE, mFinishType);
		// The finish size is read only for finish types that check a size.
		if (mFinishType != FINISH_ANY_STATE)
          mFinishSize = RulesFile.getAttribute(attrs, ATTR_FINISH_SIZE, mFinishSize);
	}

	/**
	 * Copies every field from rules. rules.mStartSizes must be non-null because it is cloned
	 * without a check. The optional arrays are cloned only when their type makes them apply and
	 * they exist; otherwise they become null, following the same rule as parsing.
	 */
	public void set(PileGroupRules rules)
	{
		mName = rules.mName;
		mFoundation = rules.mFoundation;
		mPackPile = rules.mPackPile;
		mEmptySource = rules.mEmptySource;

		mAddType = rules.mAddType;
		mRemoveType = rules.mRemoveType;
		mAddEmptyOnlyFromSource = rules.mAddEmptyOnlyFromSource;
		mAddEmptyType = rules.mAddEmptyType;
		mAddEmptyCard = rules.mAddEmptyCard;

		mAddOrder = rules.mAddOrder;
		mRemoveSeriesOrder = rules.mRemoveSeriesOrder;
		mAddSeriesOrder = rules.mAddSeriesOrder;

		mLayoutType = rules.mLayoutType;
		mLayoutElementCount = rules.mLayoutElementCount;
		mLayoutWidth = rules.mLayoutWidth;
		mLayoutHeight = rules.mLayoutHeight;

		mLeftBorder = rules.mLeftBorder;
		mLeftBorderAnchor = rules.mLeftBorderAnchor;
		mTopBorder = rules.mTopBorder;
		mTopBorderAnchor = rules.mTopBorderAnchor;
		mRightBorder = rules.mRightBorder;
		mRightBorderAnchor = rules.mRightBorderAnchor;
		mBottomBorder = rules.mBottomBorder;
		mBottomBorderAnchor = rules.mBottomBorderAnchor;

		mCardsLayout = rules.mCardsLayout;
		mVisible = rules.mVisible;

		mStartSizeType = rules.mStartSizeType;
      	// Cloning gives this instance its own array, so later edits to one copy's start sizes do
      	// not change the other copy.
      	mStartSizes = rules.mStartSizes.clone();

		mCloseType = rules.mCloseType;
		// A close card list on the source is dropped here when its close type does not use it.
		if (mCloseType == SEPARATE_CARDS_CLOSED && rules.mCloseCards != null)
			mCloseCards = rules.mCloseCards.clone();
		else
			mCloseCards = null;

		mFixedCardType = rules.mFixedCardType;
		if (mFixedCardType != NO_FIXED_CARD && rules.mFixedCards != null)
			mFixedCards = rules.mFixedCards.clone();
		else
			mFixedCards = null;

		mFinishType = rules.mFinishType;
		mFinishSize = rules.mFinishSize;
	}

	/**
	 * Returns DIFFERENT_RULES when the rules differ in how the pile plays, DIFFERENT_LAYOUT when
	 * only layout borders, visibility or the name differ, and EQUAL_RULES_AND_LAYOUT when equal.
	 * Fields that parsing ignores for the current settings are compared only when they apply.
	 */
	public int compare(PileGroupRules rules)
	{
		    // All checks for play rules come before any layout check, so a difference in both
		    // reports DIFFERENT_RULES. The first mismatch found decides the result.
		    if (mFoundation != rules.mFoundation)
			    return GameRules.DIFFERENT_RULES;

		    if (mPackPile != rules.mPackPile || mEmptySource != rules. mEmptySource)
			    return GameRules.DIFFERENT_RULES;

		    if (mAddType != rules.mAddType || mRemoveType != rules.mRemoveType)
			    return GameRules.DIFFERENT_RULES;

        // The remove series order is compared only for series removal types, matching the cases in
        // which parsing reads it.
        if ((mRemoveType == Pile.REMOVE_ONE_OR_SERIES || mRemoveType == Pile.REMOVE_SERIES_ONLY) && (mRemoveSeriesOrder != rules.mRemoveSeriesOrder))
          return GameRules.DIFFERENT_RULES;

        // The element count and layout type always count, but width and height count only for
        // non-table layouts. For example, two tables of widths 3 and 5 pass this check.
        if (mLayoutType != rules.mLayoutType || mLayoutElementCount != rules.mLayoutElementCount ||
            (mLayoutType != PileGroupRules.LAYOUT_TABLE && (mLayoutWidth != rules.mLayoutWidth || mLayoutHeight != rules.mLayoutHeight)))
          return GameRules.DIFFERENT_RULES;

        // Arrays.equals compares contents and treats two null arrays as equal, so copies made with
        // set compare as the same here.
        if (mStartSizeType != rules.mStartSizeType || !Arrays.equals(mStartSizes, rules.mStartSizes))
			    return GameRules.DIFFERENT_RULES;

		    // The close card lists matter only under separate closing, since other close types
		    // keep them null.
		    if (mCloseType != rules.mCloseType ||
	    		(mCloseType == SEPARATE_CARDS_CLOSED && !Arrays.equals(mCloseCards, rules.mCloseCards)))
			    return GameRules.DIFFERENT_RULES;

        // Finish sizes are ignored when both instances accept any finish state.
        if (mFinishType != rules.mFinishType || (mFinishType != PileGroupRules.FINISH_ANY_STATE && mFinishSize != rules.mFinishSize))
          return GameRules.DIFFERENT_RULES;

        if (mFixedCardType != rules.mFixedCardType ||
      		(mFixedCardType != NO_FIXED_CARD && !Arrays.equals(mFixedCards, rules.mFixedCards)))
			    return GameRules.DIFFERENT_RULES;

		    // Add-related fields count only when adding is enabled. Inside that case, each field
		    // is gated by the same type checks that parsing and save use.
		    if (mAddType != Pile.ADD_DISABLE &&
			      (mAddOrder != rules.mAddOrder || mAddEmptyType != rules.mAddEmptyType ||
				     (mAddEmptyType != Pile.ADD_EMPTY_DISABLE && mAddEmptyOnlyFromSource != rules.mAddEmptyOnlyFromSource) ||
				     (mAddEmptyType == Pile.ADD_EMPTY_CERTAIN && mAddEmptyCard != rules.mAddEmptyCard) ||
             ((mAddType == Pile.ADD_ONE_OR_SERIES || mAddType == Pile.ADD_SERIES_ONLY) &&
              mAddSeriesOrder != rules.mAddSeriesOrder)))
			      return GameRules.DIFFERENT_RULES;

        // Borders, anchors, cards layout and visibility change where and how the pile is shown,
        // not how it plays, so a difference here reports DIFFERENT_LAYOUT.
        if (mLeftBorder != rules.mLeftBorder || mLeftBorderAnchor != rules.mLeftBorderAnchor ||
			      mTopBorder != rules.mTopBorder || mTopBorderAnchor != rules.mTopBorderAnchor ||
			      mRightBorder != rules.mRightBorder || mRightBorderAnchor != rules.mRightBorderAnchor ||
			      mBottomBorder != rules.mBottomBorder || mBottomBorderAnchor != rules.mBottomBorderAnchor ||
			      mCardsLayout != rules.mCardsLayout || mVisible != rules.mVisible)
			    return GameRules.DIFFERENT_LAYOUT;

		    // This instance's mName must be non-null, since equals is called on it.
		    if (!mName.equals(rules.mName))
	    		return GameRules.DIFFERENT_LAYOUT;

		    return GameRules.EQUAL_RULES_AND_LAYOUT;
	}

	/**
	 * Writes one Pile element. Each dependent attribute is written under the same condition the
	 * Node constructor uses to read it, while width and height are always written.
	 */
	public void save(XmlBuilder builder)
	{
        builder.openTag(XML_TAG);

        builder.setAttribute(ATTR_NAME, mName);
	  	builder.setAttribute(ATTR_FOUNDATION, mFoundation);
	  	builder.setAttribute(ATTR_PACK_PILE, mPackPile);
		  builder.setAttribute(ATTR_EMPTY_SOURCE, mEmptySource);
	    builder.setAttribute(ATTR_ADD, mAddType);

		  if (mAddType != Pile.ADD_DISABLE) {
		    builder.setAttribute(ATTR_ADD_ORDER, mAddOrder);
		    if (mAddType == Pile.ADD_ONE_OR_SERIES || mAddType == Pile.ADD_SERIES_ONLY)
			    builder.setAttribute(ATTR_ADD_SERIES_ORDER, mAddSeriesOrder);
        builder.setAttribute(ATTR_ADD_EMPTY_TYPE, mAddEmptyType);
		    if (mAddEmptyType == Pile.ADD_EMPTY_CERTAIN)
		      builder.setAttribute(ATTR_ADD_EMPTY_CARD, mAddEmptyCard);
        if (mAddEmptyType != Pile.ADD_EMPTY_DISABLE)
          builder.setAttribute(ATTR_AUTO_FILL, mAddEmptyOnlyFromSource);
    	}
    	builder.setAttribute(ATTR_REMOVE, mRemoveType);
      	// The remove series order is written only for removal types that move series.
      	if (mRemoveType != Pile.REMOVE_DISABLE)
        	if  (mRemoveType == Pile.REMOVE_ONE_OR_SERIES || mRemoveType == Pile.REMOVE_SERIES_ONLY)
          		builder.setAttribute(ATTR_REMOVE_SERIES_ORDER, mRemoveSeriesOrder);
	    builder.setAttribute(ATTR_LAYOUT_TYPE, mLayoutType);
    	builder.setAttribute(ATTR_LAYOUT_ELEMENT_COUNT, mLayoutElementCount);
    	builder.setAttribute(ATTR_LAYOUT_WIDTH, mLayoutWidth);
    	builder.setAttribute(ATTR_LAYOUT_HEIGHT, mLayoutHeight);
    	builder.setAttribute(ATTR_LEFT_BORDER, mLeftBorder);
    	builder.setAttribute(ATTR_LEFT_BORDER_ANCHOR, mLeftBorderAnchor);
    	builder.setAttribute(ATTR_TOP_BORDER, mTopBorder);
    	builder.setAttribute(ATTR_TOP_BORDER_ANCHOR, mTopBorderAnchor);
    	builder.setAttribute(ATTR_RIGHT_BORDER, mRightBorder);
    	builder.setAttribute(ATTR_RIGHT_BORDER_ANCHOR, mRightBorderAnchor);
    	builder.setAttribute(ATTR_BOTTOM_BORDER, mBottomBorder);
		  builder.setAttribute(ATTR_BOTTOM_BORDER_ANCHOR, mBottomBorderAnchor);
		  builder.setAttribute(ATTR_CARDS_LAYOUT, mCardsLayout);

		  builder.setAttribute(ATTR_VISIBLE, mVisible);
		  builder.setAttribute(ATTR_START_SIZE_TYPE, mStartSizeType);
		  // The start sizes are written as stored; parsing later checks their length against the
		  // start size type.
		  builder.setAttribute(ATTR_START_SIZES, mStartSizes);

		  builder.setAttribute(ATTR_CLOSE_TYPE, mCloseType);
    	// The close and fixed card lists are written only when their type uses them, matching the
    	// conditional reads in parsing.
    	if (mCloseType == SEPARATE_CARDS_CLOSED)
		    builder.setAttribute(ATTR_CLOSE_CARDS, mCloseCards);

        builder.setAttribute(ATTR_FIXED_CARD_TYPE, mFixedCardType);
        if (mFixedCardType != NO_FIXED_CARD)
	 	    builder.setAttribute(ATTR_FIXED_CARDS, mFixedCards);

        builder.setAttribute(ATTR_FINISH_TYPE, mFinishType);
		    if (mFinishType != FINISH_ANY_STATE)
		      builder.setAttribute(ATTR_FINISH_SIZE, mFinishSize);

	  	builder.closeTag();
	}

	/**
	 * Gives the largest layout height allowed for a layout type and width. A pyramid is capped at
	 * its width, so width 5 allows height 5. A diamond is capped at twice its width minus one, so
	 * width 5 allows height 9. A table has no cap.
	 */
	static public int getMaxLayoutHeight(int layout_type, int layout_width)
	{
		switch (layout_type) {
		case LAYOUT_TABLE:
			return Integer.MAX_VALUE;

		case LAYOUT_PYRAMID:
			return layout_width;

		case LAYOUT_DIMOND:
			return layout_width * 2 - 1;
		}

		// Any layout type not listed above gets no cap.
		return Integer.MAX_VALUE;
	}
}
