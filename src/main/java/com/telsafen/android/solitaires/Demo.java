/*
 * Replays a recorded game by reading bit fields from mSource.mDemo and showing each recorded step
 * on the board. The constructor decodes the start pack. start() deals it and runs mStepAction,
 * whose run() asks loadStepType for the next record and hands it to one of the step methods. Each
 * step method marks cards or sets an overlay in mDraw, then wraps the real change in a DelayedRun;
 * the change is given mStepAction as its continuation, which loads the next step. Pausing parks
 * whichever runnable is pending in mResumeRun, and resuming reposts it. A wake lock is held from
 * start() until the replay ends or Terminate() runs.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.telsafen.android.ui.R;
import com.telsafen.android.ui.ToolbarButton;

public class Demo extends Game {
	private static final String TAG = "Demo";

	/**
	 * Preference key for the playback speed; setSpeed writes it and the constructor reads it back,
	 * defaulting to 4.
	 */
	private static final String SPEED_KEY = "DemoSpeed";
	/**
	 * Milliseconds per delay tick; DelayedRun waits mSpeed + 1 ticks, so a larger mSpeed means
	 * slower playback (speed 4 gives 2500 ms, speed 1 gives 1000 ms).
	 */
	private static final int DELAY_STEP = 500;
	/**
	 * Upper bound of mSpeed; the lower bound, 1, is enforced in doCommand and setSpeed.
	 */
	private static final int MAX_SPEED = 10;

	/**
	 * True when some group can add or remove more than one card, so each move record also carries
	 * a card count.
	 */
	private final boolean mCardSeries;
	/**
	 * True when some group removes any single card, so a one-card move record also carries that
	 * card's index in the source pile.
	 */
	private final boolean mStoreNumber;

	/**
	 * Set by loadStepType for a move step and read later by cardMoveStep and ArrowDraw.
	 */
	private Pile mFromPile, mToPile;
	/**
	 * Piles whose top cards a golf-type step discards; set to null once trashStep has emptied
	 * them.
	 */
	private Pile [] mTrashPiles;
	private int mMoveNumber;
	private int mMoveCount;
	private boolean mPause = false;
	/**
	 * The callback that found mPause set and stopped the chain; DEMO_RESUME posts it again.
	 */
	private Runnable mResumeRun = null;
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private int mSpeed = 4;
	/**
	 * Overlay that was showing when the pause message replaced it, restored on resume.
	 */
	private AdditionalDraw mResumeDraw = null;
	private ArrowDrawer mArrowDrawer;

	/**
	 * Both toolbars share the back, slower and faster buttons, so enabling one of these in either
	 * array changes it in both; only slot 1 differs.
	 */
	private final ToolbarButton [] mPauseButton = new ToolbarButton[4];
	private final ToolbarButton [] mResumeButton = new ToolbarButton[4];

	Demo(GameActivity activity, View view, DataSource source) {
		super(activity, view, source);

		mArrowDrawer = new ArrowDrawer(activity);

		mPowerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

		mSpeed = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt(SPEED_KEY, 4);

		source.mDemo.ResetPos();

		boolean f_card_series = false; boolean f_store_number = false;
		for(PileGroup group:mGroup) {
			// Any add or remove type ranked above the single-card ones means a move may span
			// several cards.
			if ((group.mAddType > Pile.ADD_ONE_ONLY) || (group.mRemoveType > Pile.REMOVE_ANY_ONE))
				f_card_series = true;
			if (group.mRemoveType == Pile.REMOVE_ANY_ONE)
				f_store_number = true;
		}
		mCardSeries = f_card_series;
		mStoreNumber = f_store_number;

		// Each card of the start pack is stored as a 2-bit field (high nibble) and a 4-bit field (low nibble)
		byte [] start_pack = mPack.getStartPack();
		for(int i = 0; i < mPack.getMaxSize(); i++) {
			// Exactly getMaxSize() cards are read here, while a redeal reads an explicit count
			// first.
			start_pack[i] = (byte)(mSource.mDemo.getInt(2) << 4);
			start_pack[i] |= mSource.mDemo.getInt(4);
		}
	}

	@Override
	public void initToolbar() {
		mPauseButton[0] = new ToolbarButton(mActivity, R.drawable.icon_stop, R.drawable.icon_stop, R.string.back_button, Command.DEMO_BACK);
		mPauseButton[1] = new ToolbarButton(mActivity, R.drawable.icon_pause, R.drawable.icon_pause, R.string.pause_button, Command.DEMO_PAUSE);
		mPauseButton[2] = new ToolbarButton(mActivity, R.drawable.icon_slow, R.drawable.icon_slow_disable, R.string.slowly_button, Command.DEMO_SLOWLY);
		mPauseButton[3] = new ToolbarButton(mActivity, R.drawable.icon_fast, R.drawable.icon_fast_disable, R.string.fast_button, Command.DEMO_FAST);

		mResumeButton[0] = mPauseButton[0];
		mResumeButton[1] = new ToolbarButton(mActivity, R.drawable.icon_resume, R.drawable.icon_resume, R.string.resume_button, Command.DEMO_RESUME);
		mResumeButton[2] = mPauseButton[2];
		mResumeButton[3] = mPauseButton[3];

		// Slower is disabled at MAX_SPEED and faster at 1, the same rule setSpeed applies later.
		mResumeButton[2].mEnabled = mSpeed < MAX_SPEED;
		mResumeButton[3].mEnabled = mSpeed > 1;

		setToolbarButtons(mPauseButton);
	}

	void start() {
		int width = mView.getWidth();
		int height = mView.getHeight();
		// Reads the view's size, so the view must already be laid out when start() runs.
		setScreenSize(width, height);

		// Deals without animation and with no continuation, then turns up the top card of each
		// pile.
		DealStart(mPack.getStartPack(), false, null);

		for(Pile pile:mPiles)
			pile.OpenLastCard(null);

		mView.invalidate();

		// The wake lock keeps the screen on while the demo plays; it is released when the demo
		// finishes or terminates.
		if (mWakeLock == null) {
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			mWakeLock.acquire();
		}

		// Starts the step chain; after Terminate mStepAction is null and nothing runs.
		if (mStepAction != null)
			mStepAction.run();
	}

	private void cardMoveStep() {
		// Marks mMoveCount cards by following next links from index mMoveNumber, which
		// loadStepType has already bounds-checked.
		Card card = mFromPile.getCard(mMoveNumber);
		for(int i = 0; i < mMoveCount; i++) {
			card.mMark = true;
			card = card.next;
		}
		mDraw = new ArrowDraw();
		mView.invalidate();

		// The inner runnable checks mPause again, because a pause can come after the delay has
		// ended and before the move is made.
		mView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (mPause)
					mResumeRun = this;
				else {
					mDraw = null;
					addRedrawRect(mScreen);
					try {
						// A single card is taken from index mMoveNumber, which may lie below the
						// top when mStoreNumber holds, and goes on top of mToPile. Both calls pass
						// mStepAction so the next step loads once the move ends.
						if (mMoveCount == 1)
							MoveCard(mFromPile, mMoveNumber, mToPile, mToPile.size(), true, mStepAction);
						else
							MoveCards(mFromPile,mToPile, mMoveCount, mStepAction);
					}
					catch (Exception ex) {
						// Nulling mStepAction ends the chain, since DelayedRun and StepAction both
						// check it.
						mStepAction = null;
						stopDemo();
					}
				}
			}
		}));
	}

	private void trashStep() {
		for(int i = 0; i < mTrashPiles.length; i++)
			mTrashPiles[i].lastElement().mMark = true;
		mView.invalidate();

		mView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (mPause)
					mResumeRun = this;
				else {
					try {
						for(int i = 0; i < mTrashPiles.length; i++) {
							// Each marked top card goes to mTrash and its pile is then corrected.
							mTrash.add(mTrashPiles[i].removeLast());
							mTrashPiles[i].Correct();
						}
						mTrashPiles = null;
						mView.invalidate();

						// No move animation follows, so the continuation is called directly.
						if (mStepAction != null)
							mStepAction.run();

					} catch (Exception e) {
						mStepAction = null;
						stopDemo();
					}
				}
			}
		}));
	}

	private void packOpenStep() {
		mDraw = new PackMarkDraw();
		mView.invalidate();

		mView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (mPause)
					mResumeRun = this;
				else {
					mDraw = null;
					addRedrawRect(mScreen);
					// The pack opening runs with mStepAction as its continuation.
					new PackOpenCardsAction(mStepAction, null).run();
				}
			}
		}));
	}

	private void redealStep() {
		mDraw = new MessageDraw(R.string.redeal_menu_item);
		mView.invalidate();

		mView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (mPause)
					mResumeRun = this;
				else {
					mDraw = null;

					// An 8-bit count of cards for the new deal; with zero the redeal is skipped
					// and the demo stops.
					int count = mSource.mDemo.getInt(8);
					byte [] start_pack = mPack.getStartPack();
					for(int i = 0; i < count; i++) {
						start_pack[i] = (byte)(mSource.mDemo.getInt(2) << 4);
						start_pack[i] |= mSource.mDemo.getInt(4);
					}
					if (count > 0)
						RedealStart(false,start_pack, mStepAction);
					else
						stopDemo();

					mView.invalidate();
				}
			}
		}));
	}

	/**
	 * Leaves mStepAction alone; the chain still ends, because the caller gets STOP.
	 */
	private void stopDemo() {
		mDraw = new MessageDraw(R.string.demo_completed);
		mView.invalidate();

		// The demo has stopped, so the screen can turn off again.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	private enum StepType {STOP, MOVE, TRASH, PACK_OPEN, REDEAL}

	/**
	 * First turns up face-down top cards. A set flag then introduces a 2-bit code: 0 reveals a
	 * pile's top card and reads another record, 1 opens the pack, 2 redeals, and 3 stops. A clear
	 * flag introduces a move or, in golf, a trash step. Any record that cannot be carried out
	 * stops the demo.
	 */
	StepType loadStepType() {
		StepType result = StepType.STOP;
		try {
			boolean f_repeat;
			// Cleared so the check after the loop can tell whether any card was turned up.
			mRedrawRect = null;
			for(Pile pile:mPiles) {
				if ((pile.size() > 0) && !pile.lastElement().mOpen && pile.OpenLastCard(null))
					addRedrawRect(pile.mCardBounds);
			}
			do {
				f_repeat = false;
				if (mSource.mDemo.getFlag()) {
					switch(mSource.mDemo.getInt(2)) {
					case 0: {
						Pile pile = loadDemoPile();
						if ((pile == null) || (pile.size() == 0)) {
							stopDemo();
							result = StepType.STOP;
							return result;
						}
						else {
							pile.lastElement().mOpen = true;
							addRedrawRect(pile.lastElement().getRect());
							// A reveal record is not a step on its own, so the loop reads the next
							// record straight away.
							f_repeat = true;
						}
						break;
					}
					case 1: {
						if (mPack.isAvailable())
							result = StepType.PACK_OPEN;
						else {
							stopDemo();
							result = StepType.STOP;
							return result;
						}
						break;
					}
					case 2: {
						// A redeal is valid only while redeals are enabled and mRedealCurrent has
						// not passed mRedealCount.
						if (mEnableRedeal && (mRedealCurrent <= mRedealCount))
							result = StepType.REDEAL;
						else {
							stopDemo();
							result = StepType.STOP;
							return result;
						}
						break;
					}
					case 3:
						stopDemo();
						result = StepType.STOP;
						return result;
					}
				}
				else {
					if (mGameType == GamePlay.GAME_TYPE_GOLF) {
						// The length is the value read plus one, so at least one pile is always
						// read.
						mTrashPiles = new Pile[mSource.mDemo.getInt(4, 8) + 1];
						for(int i = 0; i < mTrashPiles.length; i++) {
							mTrashPiles[i] = loadDemoPile();
							if (mTrashPiles[i] == null) {
								stopDemo();
								result = StepType.STOP;
								return result;
							}
						}
						if (!mTrashRule.TestTrashPiles(mTrashPiles, mTrashPiles.length)) {
							stopDemo();
							result = StepType.STOP;
							return result;
						}
						else
							result = StepType.TRASH;
					}
					else {
						mFromPile = loadDemoPile();
						mToPile = loadDemoPile();
						if ((mFromPile == null) || (mToPile == null)) {
							stopDemo();
							result = StepType.STOP;
							return result;
						}

						// The flag picks a 9-bit or 4-bit field and the stored value is one less
						// than the count; a clear flag with field 2 moves 3 cards.
						if (mCardSeries) {
							if (mSource.mDemo.getFlag())
								mMoveCount = mSource.mDemo.getInt(9);
							else
								mMoveCount = mSource.mDemo.getInt(4);
							mMoveCount++;
						}
						else
							mMoveCount = 1;

						// Without a stored index the move takes the top mMoveCount cards: 3 cards
						// from a 10-card pile start at index 7.
						if (mStoreNumber && (mMoveCount == 1)) {
							if (mSource.mDemo.getFlag())
								mMoveNumber = mSource.mDemo.getInt(9);
							else
								mMoveNumber = mSource.mDemo.getInt(4);
						}
						else
							mMoveNumber = mFromPile.size() - mMoveCount;

						// Checked in this order, the bounds come before getCard, and an invalid
						// record stops the demo before any pile changes.
						if ((mMoveNumber < 0) || (mMoveNumber + mMoveCount > mFromPile.size())
								|| !mFromPile.isEnableRemove(mMoveNumber, mMoveCount)
								|| !mToPile.isEnableAdd(mFromPile, mMoveCount, mFromPile.getCard(mMoveNumber))) {
							stopDemo();
							result = StepType.STOP;
							return result;
						}
						result = StepType.MOVE;
					}
				}
			} while (f_repeat);
			
			// Empty-pile placeholders are fixed only when some card was turned up above.
			if (mRedrawRect != null)
				CorrectEmpty();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			stopDemo();
			result = StepType.STOP;
		}
		return result;
	}

	/**
	 * The group index is read with mIndexSize bits only when there are several groups, and the
	 * pile number uses that group's mNumberSize bits. An index or number out of range yields null,
	 * which callers treat as the end of the demo.
	 */
	private Pile loadDemoPile() {
		Pile pile = null;
		int index, number;
		if (mGroup.length > 1)
			index = mSource.mDemo.getInt(mIndexSize);
		else
			index = 0;

		if (index < mGroup.length) {
			if (mGroup[index].mNumberSize > 0)
				number = mSource.mDemo.getInt(mGroup[index].mNumberSize);
			else
				number = 0;
			pile = number < mGroup[index].mPile.length ? mGroup[index].mPile[number] : null;
		}
		return pile;
	}

	private void CorrectEmpty() {
		for(Pile pile:mPiles) {
			if ((pile.size() == 0) && pile.CorrectEmptyCard())
				addRedrawRect(pile.mCardBounds);
		}
		CorrectAndRedrawIfNeed();
	}

	/**
	 * Disables slower at MAX_SPEED and faster at 1 and re-enables them otherwise, redrawing the
	 * toolbar only if a button changed, then stores the speed with commit().
	 */
	private void setSpeed(int speed) {
		mSpeed = speed;
		boolean invalidate_toolbar = false;

		if (mSpeed >= MAX_SPEED) {
			if (mPauseButton[2] != null) {
				mPauseButton[2].mEnabled = false;
				invalidate_toolbar = true;
			}
		}
		else if (mSpeed == 1) {
			if (mPauseButton[3] != null) {
				mPauseButton[3].mEnabled = false;
				invalidate_toolbar = true;
			}
		}

		if (mSpeed < MAX_SPEED) {
			if ((mPauseButton[2] != null) && !mPauseButton[2].mEnabled) {
				mPauseButton[2].mEnabled = true;
				invalidate_toolbar = true;
			}
		}

		if (mSpeed > 1) {
			if ((mPauseButton[3] != null) && !mPauseButton[3].mEnabled) {
				mPauseButton[3].mEnabled = true;
				invalidate_toolbar = true;
			}
		}

		if (invalidate_toolbar)
			updateToolbar();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SPEED_KEY, speed);
		editor.commit();
	}

	/**
	 * Nulling mStepAction stops any pending DelayedRun from reposting and makes StepAction.run do
	 * nothing.
	 */
	public void Terminate() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		
		mStepAction = null;
		mActivity.finish();
	}

	@Override
	public boolean isAnimation() {
		return false;
	}

	@Override
	public boolean isDealAnimation() {
		return false;
	}

	@Override
	public void doCommand(int command) {
		switch (command) {
		case Command.DEMO_BACK: Terminate(); break;
		case Command.DEMO_PAUSE: {
			// Callbacks still pending see mPause and park themselves in mResumeRun instead of
			// running.
			mResumeDraw = mDraw;
			mDraw = new MessageDraw(R.string.pause_button);
			mPause = true;
			setToolbarButtons(mResumeButton);
			mView.invalidate();
			break;
		}
		case Command.DEMO_RESUME: {
			mDraw = mResumeDraw;
			mPause = false;
			// Only one callback is ever parked, because the chain runs one step at a time.
			if (mResumeRun != null) {
				mView.post(mResumeRun);
				mResumeRun = null;
			}
			setToolbarButtons(mPauseButton);
			mView.invalidate();
			break;
		}
		// Slower raises mSpeed, which lengthens the delay in DelayedRun.
		case Command.DEMO_SLOWLY: if (mSpeed < MAX_SPEED) setSpeed(mSpeed + 1); break;
		case Command.DEMO_FAST: if (mSpeed > 1) setSpeed(mSpeed - 1); break;
		}		
	}

	private class MessageDraw implements AdditionalDraw {

		private final String mMessage;

		MessageDraw(int message_id) {
			mMessage = mActivity.getString(message_id);
		}

		@Override
		public void draw(Canvas g) {
			Paint paint = new Paint();
			int min_size = Utils.getMinDislpaySide(mActivity);
			// Text size follows the smaller display side: 26 from 480 up, 14 below 320, otherwise
			// 20.
			if (min_size >= 480)
				paint.setTextSize(26);
			else
			if (min_size < 320)
				paint.setTextSize(14);
			else
				paint.setTextSize(20);
			paint.setAntiAlias(true);

			Rect text_rect = new Rect();
			paint.getTextBounds(mMessage, 0, mMessage.length(), text_rect);

			int text_height = text_rect.height();
			// The box is the text width plus one text height on each side, capped at the screen
			// width, and three text heights tall, with the baseline two heights down. Text 100 by
			// 20 gives a 140 by 60 box.
			int width = Math.min(mScreen.width(), text_rect.width() + 2 * text_height);
			int x = (mScreen.width() - width)/2, y = (mScreen.height() - 3 * text_height)/2;

			RectF rect = new RectF(x, y, x + width, y + 3 * text_height);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xC0000000);
			g.drawRoundRect(rect, 4, 4, paint);

			paint.setColor(0xFFFFFFFF);
			g.drawText(mMessage, x + (width - text_rect.width())/2,
					y + text_height * 2, paint);

			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF000000);
			g.drawRoundRect(rect, 4, 4, paint);
		}
	}

	/**
	 * Draws an arrow from the moved card to the centre of the target pile's top card, or to the
	 * pile's origin when it is empty. When cards overlap, the start lies in the middle of the
	 * visible strip of the moved card.
	 */
	private class ArrowDraw implements AdditionalDraw {

		@Override
		public void draw(Canvas g) {
			Card card = mFromPile.getCard(mMoveNumber);
			if (card != null) {
				int start_x = card.xPos + mCardData.Width/2;
				int start_y = card.yPos + mCardData.Height/2;
				switch (card.mNextOffset) {
				case Card.NEXT_DOWN: start_y = card.yPos + mCardData.yOffset/2; break;
				case Card.NEXT_UP: start_y = card.yPos + mCardData.Height - mCardData.yOffset/2; break;
				case Card.NEXT_RIGHT: start_x = card.xPos + mCardData.xOffset/2; break;
				case Card.NEXT_LEFT: start_x = card.xPos + mCardData.Width - mCardData.xOffset/2; break;
				}

				int end_x, end_y;
				if (mToPile.size() > 0) {
					end_x = mToPile.lastElement().xPos;
					end_y = mToPile.lastElement().yPos;
				}
				else {
					end_x = mToPile.getX();
					end_y = mToPile.getY();
				}
				end_x += mCardData.Width/2;
				end_y += mCardData.Height/2;

				mArrowDrawer.draw(g, start_x, start_y, end_x, end_y);
			}
		}
	}

	private class PackMarkDraw implements AdditionalDraw {
		@Override
		public void draw(Canvas g) {
			int x_off = 4, y_off = 4;
			// Draws an oval 4 pixels outside the pack bounds, using the arrow paint.
			g.drawOval(new RectF(mPack.mBounds.left - x_off, mPack.mBounds.top - y_off,
							mPack.mBounds.right + x_off, mPack.mBounds.bottom + y_off),
					mArrowDrawer.getPaint());
		}
	}

	// Waits (mSpeed + 1) delay steps before posting the wrapped action
	private final class DelayedRun implements Runnable {
		private final Runnable mRun;
		private int mDelayCount = 0;

		public DelayedRun(Runnable run) {
			mRun = run;
		}

		@Override
		public void run() {
			if (mPause)
				mResumeRun = this;
			else {
				// mDelayCount survives a pause, so after resuming the wait goes on where it
				// stopped.
				if (mDelayCount <= mSpeed) {
					mDelayCount++;
					// Once mStepAction is null the wait ends without running the wrapped action.
					if (mStepAction != null)
						mView.postDelayed(this, DELAY_STEP);
				}
				else
					mView.post(mRun);
			}
		}
	}

	/**
	 * The continuation passed to every step; setting it to null ends the replay.
	 */
	private StepAction mStepAction = new StepAction();

	private class StepAction implements GameAction {
		@Override
		public void fastRun() {
			run();
		}

		@Override
		public void run() {
			if (mPause)
				mResumeRun = this;
			else {
				// The identity check makes an older StepAction do nothing after mStepAction has
				// been cleared.
				if (mStepAction == this) {
					try {
						StepType step_type = loadStepType();
						// Every step type other than STOP schedules its step and returns, so the
						// loop runs at most once.
						while (step_type != StepType.STOP) {
							switch (step_type) {
								case MOVE:
									cardMoveStep();
									return;
								case TRASH:
									trashStep();
									return;
								case PACK_OPEN:
									packOpenStep();
									return;
								case REDEAL:
									redealStep();
									return;
								default:
									step_type = loadStepType();
									break;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Reached only when the replay ends, so the screen may turn off again.
					if (mWakeLock != null) {
						mWakeLock.release();
						mWakeLock = null;
					}
				}
			}
		}		
	}
}
