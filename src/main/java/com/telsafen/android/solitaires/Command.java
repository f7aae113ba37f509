/*
 * Integer codes for menu commands and activities.
 */
package com.telsafen.android.solitaires;

public final class Command
{
	//Menu commands
	public static final int  REDEAL = 0x65;

	public static final int  START = 0x66;

	public static final int  RESTART = 0x67;

	public static final int  STATISTICS = 0x68;

	public static final int  COLLECT = 0x69;

	public static final int  SET_BOOKMARK = 0x6A;

	public static final int  BACK_BOOKMARK = 0x6B;

	public static final int  AVAILABLE = 0x6C;

	public static final int  HELP = 0x6D;

	public static final int  DEMO = 0x6E;

	public static final int  RULES = 0x6F;

	public static final int  ABOUT = 0x70;

	public static final int  OPTIONS = 0x71;

	public static final int  CARD_BACK = 0x72;

	public static final int  BACKGROUND = 0x73;

	/**
	 * ADD_TO_FAVOTITES and REMOVE_FAVOTITE take 0x75 and 0x74, so these two codes do not follow
	 * declaration order.
	 */
	public static final int  ADD_TO_FAVOTITES = 0x75;

	public static final int  REMOVE_FAVOTITE = 0x74;

	public static final int  TRANSLATE = 0x76;

	/**
	 * Demo controls occupy the consecutive codes 0x78 to 0x7C.
	 */
	public static final int  DEMO_BACK = 0x78;

	public static final int  DEMO_PAUSE = 0x79;

	public static final int  DEMO_RESUME = 0x7A;

	public static final int  DEMO_SLOWLY = 0x7B;

	public static final int  DEMO_FAST = 0x7C;

	public static final int  AVAILABLE_BACK = 0x7D;

	public static final int  AVAILABLE_NEXT = 0x7E;

	public static final int  UNDO = 0x7F;

	public static final int  REDO = 0x80;

	public static final int  GAME_MENU = 0x81;

	public static final int  MOVE_MENU = 0x82;

	public static final int  HELP_MENU = 0x83;

	public static final int  GAME_RULES = 0x84;

	public static final int  ADD_PILES = 0x85;

	public static final int  DELETE_PILES = 0x86;

	public static final int  SAVE = 0x87;

	public static final int  TEST_RUN = 0x88;

	/**
	 * Activity codes start at 0x3E9, above the 0x65–0x88 command block, so no activity code equals
	 * a command code.
	 */
	public static final int PLAY_ACTIVITY =  0x3E9;

	public static final int OPTIONS_ACTIVITY =  0x3EA;

	public static final int BACKGROUND_ACTIVITY =  0x3EB;

	public static final int CARDS_ACTIVITY =  0x3EC;

	public static final int SELECT_ACTIVITY =  0x3ED;
}
