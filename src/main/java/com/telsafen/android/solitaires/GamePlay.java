/*
 * Runs a solitaire session on top of Game. It builds the toolbar, dispatches toolbar and
 * popup-menu commands, routes touches to nearby piles, records moves in mMoves and ticks a title
 * timer once a second. Saved progress is read from a BitStack string in the constructor and
 * written by Store, and StoreState and LoadState must keep the same field order. After each move,
 * ResumeMoveAction (animated) or fastResumeMove (immediate) opens top cards, fills empty piles,
 * checks for a win or a dead end and may autoplay to foundations. Elapsed time lives in mStartTime
 * while running and in mCurrentTime while paused.
 */
package com.telsafen.android.solitaires;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import com.telsafen.android.ui.R;
import com.telsafen.android.ui.Title;
import com.telsafen.android.ui.ToolbarButton;

import java.util.Vector;

/**
 * Subclasses supply touch handling and available-moves navigation through the abstract methods
 * declared below.
 */
abstract public class GamePlay  extends Game {
	/**
	 * Compared with mGameType: golf skips auto-filling empty piles and also saves mTrash, while
	 * type 0 gets the collect button and menu item.
	 */
	protected final static int GAME_TYPE_GOLF  = 1;
	
	private final static int REDEAL_COMMAND = Command.REDEAL;
	private final static int START_COMMAND = Command.START;
	private final static int RESTART_COMMAND  = Command.RESTART;
	private final static int STATISTICS_COMMAND = Command.STATISTICS;
	private final static int COLLECT_COMMAND = Command.COLLECT;
    private final static int SET_BOOKMARK = Command.SET_BOOKMARK;
    private final static int BACK_TO_BOOKMARK = Command.BACK_BOOKMARK;
	private final static int AVAILABLE_MOVES_COMMAND = Command.AVAILABLE;
	private final static int HELP_COMMAND = Command.HELP;
    private final static int DEMO_COMMAND = Command.DEMO;  
    private final static int RULES_COMMAND = Command.RULES;
    private final static int ABOUT_COMMAND = Command.ABOUT;

	private final static int OK_AVAILABLE_MOVES_COMMAND  = Command.AVAILABLE_BACK;
	private final static int NEXT_AVAILABLE_MOVES_COMMAND = Command.AVAILABLE_NEXT;

	private final static int UNDO_COMMAND = Command.UNDO;
	private final static int REDO_COMMAND  = Command.REDO;

	private final static int GAME_MENU = Command.GAME_MENU;
	private final static int MOVE_MENU  = Command.MOVE_MENU;
	private final static int HELP_MENU = Command.HELP_MENU;

	/**
	 * Elapsed play time in milliseconds; it is current only while paused (set by PauseTime) or
	 * just after loading.
	 */
	public long mCurrentTime;
	/**
	 * Wall-clock origin of the timer; on resume it is moved back by mCurrentTime so elapsed time
	 * continues instead of restarting.
	 */
	public long mStartTime = System.currentTimeMillis();
	final MoveMemory mMoves = new MoveMemory(this);

	/**
	 * While true, the toolbar shows mAvailableButton, PenDown swallows touches and isEnableEvent
	 * does not speed up animations.
	 */
	protected boolean mAvailableMovesMode = false;
	
	public final Statistics mStatistics = new Statistics();

	/**
	 * Index 0 leaves available-moves mode; index 1 steps to the next hint and is enabled only
	 * while isNextAvailableMovesExist holds.
	 */
	private final ToolbarButton[] mAvailableButton  = new ToolbarButton[2];

	/**
	 * updateToolbar relies on index 0 being undo and index 1 being redo, matching the order in
	 * which initToolbar adds them.
	 */
	private ToolbarButton[] mGameToolbarButton;

	protected long mPenDownTime;
	
	/**
	 * Set only by Start from DealStart's result; restart and redeal leave it unchanged.
	 */
	private int mGameNumber;

	/**
	 * With saved data, the clock origin is rebuilt from the restored elapsed time, but fTimePause
	 * stays true, so nothing ticks until ResumeTime.
	 */
	GamePlay(GameActivity activity, View view, DataSource source) {
		super(activity, view, source);
		String data = Storage.load(mActivity, getGameId(), this);
		if (data != null) {			
			LoadState(new BitStack(data));
			mStartTime = System.currentTimeMillis() - mCurrentTime;
		}
	}

	@Override
	public void initToolbar() {
		Vector<ToolbarButton> buttons = new  Vector<ToolbarButton>();

		buttons.add(new ToolbarButton(mActivity, R.drawable.icon_undo,
				R.drawable.icon_undo_disable, R.string.undo_menu_item, UNDO_COMMAND));
		buttons.add(new ToolbarButton(mActivity, R.drawable.icon_redo,
				R.drawable.icon_redo_disable, R.string.redo_menu_item, REDO_COMMAND));
		buttons.add(new ToolbarButton(mActivity, R.drawable.icon_game,
				R.drawable.icon_game, R.string.game_menu_item, GAME_MENU));
			
		// The undo icon's width serves as the unit for deciding whether the screen is large enough
		// for the extra buttons.
		Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(),  R.drawable.icon_undo);
		DisplayMetrics dm = Utils.getDisplayMetrics(mActivity);
		int min_size = Math.min(dm.widthPixels, dm.heightPixels);			
		// Integer division: a 720 px short side with 48 px icons gives 15, so the bookmark, hint
		// and collect buttons go on the toolbar; at 719 px it gives 14 and a single move-menu
		// button replaces them.
		if (min_size / icon.getWidth() >= 15) {
		    buttons.add(new ToolbarButton(mActivity, R.drawable.icon_bookmark,
		            R.drawable.icon_bookmark, R.string.set_bookmark_menu_item, SET_BOOKMARK));
		    buttons.add(new ToolbarButton(mActivity, R.drawable.icon_bookmark_back,
		            R.drawable.icon_bookmark_back, R.string.back_button, BACK_TO_BOOKMARK));
            buttons.add(new ToolbarButton(mActivity, R.drawable.icon_available_moves, 
            		R.drawable.icon_available_moves, R.string.available_moves_menu_item, AVAILABLE_MOVES_COMMAND));
            if  (mGameType == 0)
		    	buttons.add(new ToolbarButton(mActivity, R.drawable.icon_collect,
		    		R.drawable.icon_collect, R.string.collect_menu_item, COLLECT_COMMAND));
		}  else {
		    buttons.add(new ToolbarButton(mActivity, R.drawable.icon_collect,
		    		R.drawable.icon_collect, R.string.move_menu_item, MOVE_MENU));
		}
		buttons.add(new ToolbarButton(mActivity, R.drawable.icon_help,
				R.drawable.icon_help, R.string.help_menu_item, HELP_MENU));
		

		mGameToolbarButton = new ToolbarButton[buttons.size()];
		buttons.toArray(mGameToolbarButton);

		mAvailableButton[0] = new ToolbarButton(mActivity, R.drawable.icon_ok,
				R.drawable.icon_ok, R.string.back_button, OK_AVAILABLE_MOVES_COMMAND);
		mAvailableButton[1] = new ToolbarButton(mActivity, R.drawable.icon_next,
				R.drawable.icon_next_disable, R.string.next_button, NEXT_AVAILABLE_MOVES_COMMAND);

		// updateToolbar runs right after so the undo and redo buttons match the current move
		// history.
		setToolbarButtons(mGameToolbarButton);
		updateToolbar();
	}

	void Store() {
		// Pausing first makes mCurrentTime current before it is serialized.
		PauseTime();

		String data = null;
		// A won game is saved with null data, so the next launch starts fresh, while statistics
		// are saved either way.
		if (!isWinFinish()) {			
			BitStack stack = new BitStack();
			StoreState(stack);		
			data = stack.toString();
		}

		Storage.store(mActivity, getGameId(), mStatistics, data);
	}
	
	boolean isEnableEvent() {
		// The first event during an animation only speeds the animation up and is consumed; a
		// later event is handled once the animation is done.
		if (mAvailableMovesMode == false && getCardMoveView().isAnimation()) {
			getCardMoveView().setFastRun();
			return false;
		}

		return true;
	}
	
	void ResumeTime() {
		// The guard matters because mCurrentTime is only valid while paused; calling this while
		// running would reset the clock to a stale value.
		if (fTimePause) {			
			mStartTime = System.currentTimeMillis() - mCurrentTime;
			fTimePause = false;
			// A tick still pending from before the pause is dropped, so one chain runs.
			mView.removeCallbacks(gameTimeRunnable);
			// Running the tick right away updates the title at once and starts the
			// self-rescheduling chain.
			gameTimeRunnable.run();
		}
	}

	void PauseTime() {
		// Without the guard, a second pause would measure from a stale mStartTime and count the
		// paused span as play time.
		if (!fTimePause) {
			fTimePause = true;
			mCurrentTime = System.currentTimeMillis() - mStartTime;
		}
	}

	/**
	 * Starts true, so the clock stays stopped until the first ResumeTime.
	 */
	private boolean fTimePause = true;

	/**
	 * The tick reschedules itself only while not paused, so a pause ends the chain at the next
	 * tick.
	 */
	private Runnable gameTimeRunnable = new Runnable() {

		public void run() {
			if (!fTimePause) {
				Title title = (Title) mActivity.findViewById(R.id.GameTitle);
				if (title != null) {
					String add_info = null;
					// Shows the remaining redeals, e.g. count 3 with 1 used gives "[ 2 ]".
					if (mEnableRedeal) 
						add_info = "[ " + (mRedealCount - mRedealCurrent) + " ]";
					
					int time = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
					title.setTimer(time, add_info);
				}
				// Aligns ticks to whole seconds of play: at 2350 ms elapsed the delay is 650, so
				// the next tick lands at 3000.
				long delay = 1000 - (System.currentTimeMillis() - mStartTime) % 1000;
				mView.postDelayed(gameTimeRunnable, delay);
			}
		}
	};

	/**
	 * With len1 above 2, it accepts when cards1 is at most 2, len2 exceeds cards2, or lengths tie
	 * and len1 exceeds cards1; e.g. (4, 3, 5, 3) is true by the tie rule. Otherwise both cards1 ≤
	 * 2 and len2 > cards2 are needed.
	 */
	protected final boolean isVerticalAccept(int cards1, int cards2, int len1, int len2) {
		int add_offset = 2;
		return (len1 > add_offset) ? (cards1 <= add_offset || len2 > cards2 || (len2 == cards2 && len1 > cards1)) : (cards1 <= add_offset && len2 > cards2);
	}

	/**
	 * Same test as isVerticalAccept with the roles of the 1 and 2 arguments swapped.
	 */
	protected final boolean isHorizontalAccept(int cards1, int cards2, int len1, int len2) {
		int add_offset = 2;
		return (len2 > add_offset) ? (cards2 <= add_offset || len1 > cards1 || (len1 == cards1 && len2 > cards2)) : (cards2 <= add_offset && len1 > cards1);
	}

	void MoveCardAndSave(Pile from_pile, int number, Pile to_pile, boolean f_new_move, GameAction next_action) {
		// The card is appended to to_pile and recorded only if MoveCard succeeds; a true
		// f_new_move opens a new undo step first, otherwise the move joins the current step.
		if (MoveCard(from_pile, number, to_pile, to_pile.size(), true, next_action)) {
			if (f_new_move) {
				ResetSelection();
				mMoves.IncreaseMoveNumber();
			}
			mMoves.addOneCardMove(from_pile, number, to_pile);
		}
	}

	void MoveCardsAndSave(Pile from_pile, Pile to_pile, int count, boolean f_new_move, GameAction next_action) {
		// A single card is always the top one, so this reuses the one-card path and its success
		// check.
		if (count == 1) {
			MoveCardAndSave(from_pile, from_pile.size() - 1, to_pile, f_new_move, next_action);
		} else {
			if (f_new_move) {
				ResetSelection();
				mMoves.IncreaseMoveNumber();
			}
			// The series is recorded before MoveCards starts, unlike the one-card path, which
			// records after.
			mMoves.addSeriesCardMove(from_pile, to_pile, count);
			MoveCards(from_pile, to_pile, count, next_action);
		}
	}

	/**
	 * Animated continuation after a move. Each step that starts an animated move passes this
	 * object as the next action, so run is re-entered after the animation, and the chain ends by
	 * running mNextAction.
	 */
	protected class ResumeMoveAction implements GameAction {

		private final boolean mCollect;
		private final GameAction mNextAction;
		/**
		 * Only the first autoplay move of a chain opens a new undo step; later ones join it.
		 */
		private boolean mNewMove = true;

		ResumeMoveAction(GameAction next_action, boolean collect) {
			mNextAction = next_action;
			// Collecting needs autoplay enabled in addition to the caller's request.
			mCollect = (getAutoplayType() > AUTOPLAY_DISABLED) && collect;
		}

		ResumeMoveAction(boolean collect) {
			mNextAction = null;
			mCollect = (getAutoplayType() > AUTOPLAY_DISABLED) && collect;
		}

		public void fastRun() {
			// fastResumeMove returns true on a win or dead end, and only otherwise does the next
			// action fast-run.
			if (!fastResumeMove(mCollect)) {
				if (mNextAction != null)
					mNextAction.fastRun();
			}
		}

		public void run() {
			for (Pile pile : mPiles) {
				if (pile.OpenLastCard(mMoves))
					addRedrawRect(pile.mCardBounds);
			}
			// Fills the first empty pile in a group flagged mAddEmptyAuto with the top card of a
			// pile in a group flagged mEmptySource, if both pile rules allow. One move is made per
			// pass; the return lets the animation call run again.
			if (mGameType != GAME_TYPE_GOLF) {			
				for (PileGroup dst_group : mGroup) {				
					if (dst_group.mAddEmptyAuto)
						for (Pile dst_pile : dst_group.mPile)
							if (dst_pile.size() == 0)
								for (PileGroup src_group : mGroup)
									if (src_group.mEmptySource)
										for (Pile src_pile : src_group.mPile) 
											if (src_pile != dst_pile && src_pile.size() > 0 &&
											       src_pile.isEnableRemove(src_pile.size() - 1, 1) && 
											              dst_pile.isEnableAdd(src_pile, 1, src_pile.lastElement())) {
												// Recorded without increasing the move number, so
												// the auto-fill joins the undo step of the move that
												// caused it.
												mMoves.addOneCardMove(src_pile, src_pile.size() - 1, dst_pile);
												MoveCard(src_pile, src_pile.size() - 1, dst_pile, dst_pile.size(), true, this);
												return;
											}
				}
			} 
			// The win or dead-end check shows its own dialog, so autoplay and the next action run
			// only while play can go on.
			if (!isWinOrDeadend()) {
				if (mCollect) {
					for (PileGroup group : mGroup) {
						// Autoplay gets this as its next action and returns true when it started a
						// move, so the chain resumes after it.
						if (group.mFoundation && group.Autoplay(mMoves, this, mNewMove)) {
							mNewMove = false;
							return;
						}
					}
				}

				if (mNextAction != null)
					mNextAction.run();
			}
		}
	}

	/**
	 * Same steps as ResumeMoveAction.run but without animation, repeating until a pass makes no
	 * move. It returns true on a win or dead end and false otherwise.
	 */
	protected boolean fastResumeMove(boolean collect) {
		boolean f_new_move = true;
		boolean f_repeat;
		do {
			f_repeat = false;
			for (Pile pile : mPiles)
				if (pile.OpenLastCard(mMoves))
					addRedrawRect(pile.mCardBounds);
			if (mGameType != GAME_TYPE_GOLF) {			
				_loop: for (PileGroup dst_group : mGroup) {				
					if (dst_group.mAddEmptyAuto)
						for (Pile dst_pile : dst_group.mPile)
							if (dst_pile.size() == 0)
								for (PileGroup src_group : mGroup)
									if (src_group.mEmptySource)
										for (Pile src_pile : src_group.mPile) 
											if (src_pile != dst_pile && src_pile.size() > 0 &&
										          src_pile.isEnableRemove(src_pile.size() - 1, 1)
										          && dst_pile.isEnableAdd(src_pile, 1, src_pile.lastElement())) {
											     mMoves.addOneCardMove(src_pile, src_pile.size() - 1, dst_pile);
											     // Cards move directly on the piles; mNeedCorrect
											     // makes the next CorrectAndRedrawIfNeed lay out and
											     // redraw.
											     dst_pile.add(src_pile.removeLast());
											     mNeedCorrect = true;
												 f_repeat = true;
											     // Leaving every loop restarts the pass, so newly
											     // exposed cards are opened before the next
											     // auto-fill.
											     break _loop;												
											}
				}
			}
			if (!f_repeat) {
				if (isWinOrDeadend())
					return true;

				if (collect)
					for (PileGroup group : mGroup)
						if (group.mFoundation && group.Autoplay(mMoves, null, f_new_move)) {
							f_new_move = false;
							f_repeat = true;
							break;					
						}
			}
		} while (f_repeat);
		return false;
	}

	final boolean isWinOrDeadend() {
		if (isWinFinish()) {
			// Pending layout is redrawn before any dialog so the final board is visible behind it.
			CorrectAndRedrawIfNeed();
			WinMessage();
			return true;
		}

		// A dead end means neither a pile move nor a stock move exists; the player is offered a
		// redeal if one remains, otherwise a new game that counts as a loss.
		if (!isAvailablePileMove() && !mPack.isAvailableMove()) {
			CorrectAndRedrawIfNeed();
			if (mEnableRedeal && mRedealCurrent < mRedealCount) {
				Utils.Question(mActivity, R.string.no_moves_redeal_question, -1, mRedealDialogListener);
			} else {
				Utils.Question(mActivity, R.string.no_moves_start_question, -1, mStartDialogListener);
			}
			return true;
		}

		return false;
	}

	/**
	 * Always true here, so the dead-end branch can only fire when a subclass overrides this.
	 */
	boolean isAvailablePileMove() {
		return true;
	}
	
	/**
	 * Ends a deal: marks the game started and forces the pause flag so ResumeTime restarts the
	 * clock from mCurrentTime, then resumes play with autoplay.
	 */
	private class DealFinishAction  implements GameAction {
		
		public void fastRun() {
			mStarted = true;
			fTimePause = true;
			ResumeTime();
			new ResumeMoveAction(true).fastRun();
		}
		
		public void run() {
			mStarted = true;
			fTimePause = true;
			ResumeTime();
			new ResumeMoveAction(true).run();
		}
	};

	void Start() {
		ResetSelection();
		mMoves.Reset();
		PauseTime();

		// Zeroing the elapsed time here is what lets DealFinishAction start the clock from 0;
		// restart and redeal skip it, so their clock keeps running on.
		mCurrentTime = 0;
		mStartTime = System.currentTimeMillis();
		
		// Start passes 0 here while RestartCommand passes mPack.getStartPack().
		mGameNumber = DealStart(0, isDealAnimation(), new DealFinishAction());
	}

    private DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Abandoning a game through this dialog is counted as a loss before the new deal.
            mStatistics.lose(GamePlay.this);
            Start();
        }
    };

    private DialogInterface.OnClickListener mRedealDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            ResetSelection();
            // Undo history is cleared because moves from before the redeal cannot be replayed on
            // the new layout.
            mMoves.Reset();
            PauseTime();

            RedealStart(isDealAnimation(), null, new DealFinishAction());
        }
    };

	void StartCommand() {
		// Confirmation and a recorded loss apply only to a started, unfinished game; otherwise the
		// new deal starts directly.
		if (mStarted && !isWinFinish())
            Utils.Question(mActivity, R.string.start_question, -1, mStartDialogListener);
		else Start();
	}

	void RestartCommand() {
		Utils.Question(mActivity, R.string.restart_question, -1, new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ResetSelection();
				mMoves.Reset();
				PauseTime();

				// No loss is recorded, and the elapsed time captured by PauseTime carries over
				// into the replay.
				DealStart(mPack.getStartPack(), isDealAnimation(), new DealFinishAction());
			}
		});
	}

	void RedealCommand() {
		if (mEnableRedeal) {
			if (mRedealCurrent < mRedealCount)
                Utils.Question(mActivity, R.string.redeal_question, -1, mRedealDialogListener);
			else Utils.Message(mActivity, R.string.no_more_redeal, -1);
		} else Utils.Message(mActivity, R.string.disable_redeal, -1);
	}

	void CollectAll() {
	}

	/**
	 * Bit widths of the fields in the saved state.
	 */
	private final static int VERSION_LEN = 1;
	private final static int TIME_LEN = 30;
	private final static int PACK_TYPE_LEN = 7;

	private final void StoreState(BitStack stack) {
		// Elapsed time goes first, in TIME_LEN bits.
		stack.add((int)mCurrentTime, 10, TIME_LEN);

		if (mEnableRedeal)
		    stack.add(mRedealCurrent, 4);

		mPack.StoreState(stack);
		for (Pile pile : mPiles)
			pile.StoreState(stack);
		
		if (mGameType == GAME_TYPE_GOLF)
		    mTrash.StoreState(stack);		

		mMoves.Store(stack);
		// The reserve bit, pack type and version are written as zeros, and LoadState does not read
		// them back.
		stack.add(false); // Reserve
		stack.add(0, PACK_TYPE_LEN);
		stack.add(0, VERSION_LEN);
	}

	private final void LoadState(BitStack stack) {

		// Reads must follow StoreState's order exactly, and mEnableRedeal and mGameType must match
		// what they were when saving, or every later field is misread.
		mCurrentTime = stack.getInt(10, TIME_LEN);

		if (mEnableRedeal)
		    mRedealCurrent = stack.getInt(4);

		mPack.LoadState(stack);
		for (Pile pile : mPiles)
			pile.LoadState(stack, mPack);

        if (mGameType == GAME_TYPE_GOLF)
            mTrash.LoadState(stack, mPack);

        mMoves.Load(stack);
		// Empty-pile placeholders are set only after all piles and moves are restored.
		for (Pile pile : mPiles)
			pile.CorrectEmptyCard();

		// Marking the game started makes a later Start ask for confirmation and record a loss.
		mStarted = true;
	}

	@Override
	public void doCommand(int command) {
		if (isEnableEvent()) {		
			switch (command) {			
			case OK_AVAILABLE_MOVES_COMMAND	: AvailableMovesFinish(); break;
			case NEXT_AVAILABLE_MOVES_COMMAND	: 
				NextAvailableMoves(); 
				// Once no further hint exists, Next is disabled and updateToolbar is called.
				mAvailableButton[1].mEnabled = isNextAvailableMovesExist();				
				if (!mAvailableButton[1].mEnabled)
					updateToolbar();
				break;			
			case UNDO_COMMAND	: mMoves.Undo(); break;
			case REDO_COMMAND	: mMoves.Redo(); break;
			case REDEAL_COMMAND : RedealCommand(); break;
			case COLLECT_COMMAND : CollectAll(); break;
			case START_COMMAND : StartCommand(); break;
			case RESTART_COMMAND : RestartCommand(); break;
			case STATISTICS_COMMAND: ShowStatictics(); break;
			case AVAILABLE_MOVES_COMMAND : AvailableMoves(); break;
            case SET_BOOKMARK : mMoves.setBookmark(); break;
            case BACK_TO_BOOKMARK : mMoves.backToBookmark(); break;
			case HELP_COMMAND : ShowHelp(); break;
            case DEMO_COMMAND:
            {
                Intent intent = new Intent(mActivity, DemoActivity.class);
                putExtra(intent, getGameId(), getGameType(), getGameName(), mSource.mOffset, mSource.mRuleSize, mSource.mDemoSize, mSource.mHelpSize);
                mActivity.startActivity(intent);
            }
            break;
            case RULES_COMMAND:
            {			
                // Help text follows the rule and demo sections, so its offset skips both sizes.
                int off = mSource.mOffset + mSource.mRuleSize + mSource.mDemoSize;
                RulesDialog.show(mActivity, getGameName(), off, mSource.mHelpSize);
            }
            break;
            case ABOUT_COMMAND :  Utils.About(mActivity); break;
			case GAME_MENU: {
				PopupMenu menu = new PopupMenu(mActivity, this);

		        if (mEnableRedeal)
		        	menu.addItem(REDEAL_COMMAND, R.string.redeal_menu_item, R.drawable.icon_redeal);
            	menu.addItem(START_COMMAND, R.string.start_menu_item, R.drawable.icon_start);
            	menu.addItem(RESTART_COMMAND, R.string.restart_menu_item, R.drawable.icon_restart);
 				menu.addItem(STATISTICS_COMMAND, R.string.statistics, R.drawable.icon_statistics);

		        menu.setTitle(R.string.game_menu_item);
		        menu.show();
			} break;
		    case MOVE_MENU: {
		        PopupMenu menu = new PopupMenu(mActivity, this);

                if (mGameType == 0)
		        menu.addItem(COLLECT_COMMAND, R.string.collect_menu_item, R.drawable.icon_collect);
		        menu.addItem(SET_BOOKMARK, R.string.set_bookmark_menu_item, R.drawable.icon_bookmark);
		        // Back-to-bookmark is enabled only when a bookmark exists.
		        menu.addItem(BACK_TO_BOOKMARK, R.string.back_bookmark_menu_item, R.drawable.icon_bookmark_back, mMoves.isBookmarkAvailable());
		        menu.addItem(AVAILABLE_MOVES_COMMAND, R.string.available_moves_menu_item, R.drawable.icon_available_moves);
		        menu.setTitle(R.string.move_menu_item);
		        menu.show();
		    } break;
            case HELP_MENU: {
                PopupMenu menu = new PopupMenu(mActivity, this);

                menu.addItem(DEMO_COMMAND, R.string.demo_menu_item, R.drawable.icon_demo);
                menu.addItem(RULES_COMMAND, R.string.rules, R.drawable.icon_rules);
                menu.addItem(ABOUT_COMMAND, R.string.about, R.drawable.icon_about);
                menu.setTitle(R.string.help_menu_item);
                menu.show();
            }
			}
			// Any command may change piles, so pending layout is redrawn afterwards.
			CorrectAndRedrawIfNeed();
		}
	}	

	abstract void PenDownAction(int x, int y, Vector<Pile> pile_list);
	abstract boolean isPenDownPackOpen();
	abstract boolean isPenDownPile(Pile pile);

	@Override
	final boolean PenDown(int x, int y) {
		// Hints are on display, so the touch is consumed without acting.
		if (mAvailableMovesMode)
			return true;

		if (!isEnableEvent()) 
			return false;

		// A tap on the stock opens cards and then resumes play with autoplay.
		if (mPack.isAvailable() && isPenDownPackOpen() && mPack.isBelong(x, y)) {
			ResetSelection();
			new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
			return true;
		}

		mPenDownTime = System.currentTimeMillis();
		
		Vector<Pile> pile_list = new Vector<Pile>();
		int order_size = 0;

		// Takes at most one pile that contains the touch point; order_size is raised for it too,
		// and order[0] keeps its distance 0, so it stays first.
		for (Pile pile : mPiles) {
			if (pile.isBelong(x, y) && isPenDownPile(pile)) {
				pile_list.add(pile);			
				order_size++;
				break;
			}
		}
	
		if (pile_list.size() == 0 && isPenDownPackOpen() && mPack.isAround(x, y)) {
			ResetSelection();
			new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
			return true;
		}

		// Piles within the touch area, ordered by distance from the touch point
		int order[] = new int[mPiles.length];
		for (Pile pile : mPiles) {
			if (isPenDownPile(pile) && !pile_list.contains(pile)) {
				int d;
				if (x < pile.mCardBounds.left)
					d = pile.mCardBounds.left - x;
				else if (x >= pile.mCardBounds.right)
					d = x - pile.mCardBounds.right;
				else d = 0;

				if (y < pile.mCardBounds.top)
					d = Math.max(d, pile.mCardBounds.top - y);
				else if (y >= pile.mCardBounds.bottom)
					d = Math.max(d, y - pile.mCardBounds.bottom);					

				if (d < mTouchArrea) {					
					int j = order_size;
					for (int i = 0; i < order_size; i++) {
						if (order[i] > d) {
							j = i;
						    break;
						 }
					 }
                     if (j < order_size) {
                         pile_list.insertElementAt(pile, j);
                         for (int i = order_size; i > j; i--)
                        	 order[i] = order[i - 1];
                     } else pile_list.add(pile);
                     order_size++;
                     order[j] = d;
                 }
			}
		}

		// A touch near the stock is passed on even with an empty pile list when the stock is not
		// opened by tapping.
		if (pile_list.size() > 0 || (!isPenDownPackOpen() && mPack.isAround(x, y))) {
			PenDownAction(x, y, pile_list);
			return true;
		}

		return false;
	}

	boolean AvailableMoves() {
		mAvailableMovesMode = true;
		// Next starts enabled only if there is a hint to step to.
		mAvailableButton[1].mEnabled = isNextAvailableMovesExist();
		setToolbarButtons(mAvailableButton);
		mView.invalidate();
		return true;
	}

	abstract boolean isNextAvailableMovesExist();
	abstract void NextAvailableMoves();

	void AvailableMovesFinish() {
		mAvailableMovesMode = false;
		setToolbarButtons(mGameToolbarButton);
		mView.invalidate();
	}

	void NoAvailableMovesMessage() {
		// Four outcomes: stock and redeal remain, only redeal, only stock, or nothing, which
		// offers a new game counted as a loss.
		if (mEnableRedeal && mRedealCurrent < mRedealCount) {
			if (mPack.isAvailableMove())
				Utils.Message(mActivity, R.string.only_stock_and_redeal_available, -1);
			else Utils.Question(mActivity, R.string.only_redeal_available, -1, mRedealDialogListener);					
		} else {
			if (mPack.isAvailableMove())
				Utils.Message(mActivity, R.string.only_stock_available, -1);				
			else Utils.Question(mActivity, R.string.no_moves_start_question, -1, mStartDialogListener);
		}
	}

	private void ShowStatictics() {
		// The clock is paused while statistics show; this method does not resume it.
		PauseTime();
		StatisticsDialog.showStatistics(this);
	}  
    
	private void ShowHelp() {
	}

	private void WinMessage() {
		PauseTime();

		// Whole seconds by integer division, e.g. 125900 ms gives 125.
		mStatistics.win(this, (int)(mCurrentTime / 1000));
		StatisticsDialog.showWimMessage(this);
	}

    @Override  
    public void updateToolbar() {  	
        // The undo and redo buttons are updated even in available-moves mode, so they are correct
        // when that mode ends.
        boolean invalidate = false;
        
        if (mMoves.isUndoAvailable()) {
        	if (!mGameToolbarButton[0].mEnabled) {
        		mGameToolbarButton[0].mEnabled = true;
        		invalidate = true;
        	}
        } else if (mGameToolbarButton[0].mEnabled) {
    		mGameToolbarButton[0].mEnabled = false;
    		invalidate = true;
        }
        
        if (mMoves.isRedoAvailable()) {
        	if (!mGameToolbarButton[1].mEnabled) {
        		mGameToolbarButton[1].mEnabled = true;
        		invalidate = true;
        	}
        } else if (mGameToolbarButton[1].mEnabled) {
    		mGameToolbarButton[1].mEnabled = false;
    		invalidate = true;
        }
        

        // Redraws the toolbar only if a button state changed.
        if (invalidate)
        	super.updateToolbar();
    
    }
    
    /**
     * The value DealStart returned for the last Start.
     */
    public int getGameNumber() {
    	return mGameNumber;
    }

}
