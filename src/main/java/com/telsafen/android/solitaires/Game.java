/*
 * Runs one solitaire game: it lays out the pack and pile groups, deals and redeals, and moves
 * cards between piles and the pack, with or without animation. The layout comes from either a
 * packed rule bit stream or a RulesFile, and the piles of all groups are flattened into mPiles in
 * group order. Multi-step work is chained through GameAction objects. Animated moves hand the next
 * action to CardMoveView, while instant moves post it to the view, so later steps run after the
 * current call returns. Areas needing repaint build up in mRedrawRect and are flushed by
 * CorrectAndRedrawIfNeed. A full relayout, requested through mNeedCorrect, waits until
 * setScreenSize has created mCardData.
 */
package com.telsafen.android.solitaires;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

import com.telsafen.android.data.GameRules;
import com.telsafen.android.data.PileGroupRules;
import com.telsafen.android.data.RulesFile;
import com.telsafen.android.ui.CardMoveView;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.ToolbarButton;

public abstract class Game implements CommandListener {
	/**
	 * Autoplay levels; getAutoplayType can raise the activity's AUTOPLAY_TWO setting to
	 * AUTOPLAY_ALL, and card locking is on only above AUTOPLAY_ONE.
	 */
	static final int AUTOPLAY_DISABLED = 0;
	static final int AUTOPLAY_ONE = 1;
	static final int AUTOPLAY_TWO = 2;
	static final int AUTOPLAY_ALL = 3;
	static final int ADDITION_OFFSET = 2;

	/**
	 * A pack round counter at or above this value is never decremented when pack piles are
	 * gathered back, so the redeals never run out.
	 */
	static final int UNLIMITED_PACK_ROUND = 11;

	/**
	 * setScreenSize picks landscape when the width is at least ten normal card widths.
	 */
	static final int SCREEN_NORMAL = 0;
	static final int SCREEN_LANDSCAPE = 1;

	Rect mScreen = new Rect();
	int mScreenType;

	final View mView;
	public final GameBaseActivity mActivity;
	CardData mCardData;

	/**
	 * 16 dp converted to pixels; for example, a density of 2.0 gives 32.
	 */
	public final int mTouchArrea;

	final DataSource mSource;
	final int mGameType;
	protected String mGameName;
	protected int mGameId;
	final boolean mEnableMirror;
	final int mNormalCardSize, mLanscapeCardSize;
	final boolean mDealByOne;
	final boolean mEnableRedeal;
	final int mRedealCount;
	final boolean mRedealNotDeal;
	final boolean mNoWrap, mUseCardLock;
	private final int mAutoplayType;
	final CardOrder mTrashRule;

	public final Pack mPack;
	final PileGroup[] mGroup;
	final Pile[] mPiles;
	/**
	 * Field width used to read the group count from the rule stream; it is fixed at 1 for
	 * RulesFile games.
	 */
	final int mIndexSize;
	/**
	 * Counts redeals since the last DealStart, which resets it to 0.
	 */
	int mRedealCurrent;
	final CardList mTrash = new CardList();
	/**
	 * Pending repaint area; null means nothing is pending. It grows by union and is cleared by
	 * draw and CorrectAndRedrawIfNeed.
	 */
	public Rect mRedrawRect;

	public boolean mStarted;
	/**
	 * True while cards are being dealt; draw then paints the pack above the piles instead of below
	 * them.
	 */
	boolean mDeal = false;
	/**
	 * Requests a full layout correction and invalidation on the next CorrectAndRedrawIfNeed.
	 */
	public boolean mNeedCorrect;

	public AdditionalDraw mDraw = null;

	private Paint mPaint = new Paint();

	public Game(final GameActivity activity, final View view,
			final DataSource source) {
		mView = view;

		mActivity = activity;
		mTouchArrea = (int) (16.0F * mActivity
				.getResources().getDisplayMetrics().density);

		mSource = source;
		mDeal = false;

		BitStack rule = source.mRule;
		// Fields below are read in the stream's fixed order, so reading must start from the
		// beginning and no read may be reordered or skipped.
		rule.ResetPos();

		mGameType = activity.mGameType;
		mGameName = activity.mGameName;
		mGameId = activity.mGameId;

		mEnableMirror = rule.getFlag();
		// Unused flag, read only to advance the stream
		if (mEnableMirror) {
			rule.getFlag();
		}

		mNormalCardSize = rule.getInt(1);
		// The landscape size is optional in the stream; without its flag, landscape reuses the
		// normal size.
		if (rule.getFlag()) {
			mLanscapeCardSize = rule.getInt(1);
		} else {
			mLanscapeCardSize = mNormalCardSize;
		}
		// Deal By One
		mDealByOne = rule.getFlag();

		// Enable redeal
		mEnableRedeal = rule.getFlag();
		if (mEnableRedeal) {
			// Stored plus one, so an encoded 0 still allows one redeal.
			mRedealCount = rule.getIntF(3, 4) + 1;
			mRedealNotDeal = rule.getFlag();
		} else {
			mRedealCount = 0;
			mRedealNotDeal = false;
		}

		// Golf streams carry no autoplay or wrap fields: golf disables autoplay and locking and
		// gets a trash order rule, while other types read these values.
		if (mGameType == GamePlay.GAME_TYPE_GOLF) {
			mAutoplayType = AUTOPLAY_DISABLED;
			mNoWrap = false;
			mUseCardLock = false;
			mTrashRule = new CardOrder(this);
		} else {
			mAutoplayType = rule.getInt(2);
			mNoWrap = rule.getFlag();
			mUseCardLock = (mAutoplayType > AUTOPLAY_ONE);
			mTrashRule = null;
		}

		mPack = new Pack(this);

		// The group count is read with mIndexSize and stored minus one, so there is always at
		// least one group.
		mIndexSize = rule.getIntF(2, 4) + 1;
		int group_count = rule.getInt(mIndexSize) + 1;
		mGroup = new PileGroup[group_count];

		// First pass counts the piles so mPiles can be sized; the second pass copies them in group
		// order.
		int n = 0;
		for (int i = 0; i < group_count; ++i) {
			mGroup[i] = new PileGroup(i, this);
			n += mGroup[i].mPile.length;
		}

		mPiles = new Pile[n];
		n = 0;
		for (PileGroup group : mGroup) {
			for (Pile pile : group.mPile) {
				mPiles[n++] = pile;
			}
		}
	}

	/**
	 * Builds the game from a RulesFile with no data source. Game type 0 lets getAutoplayType
	 * consult the activity, and autoplay is fixed at AUTOPLAY_ONE, so card locking stays off.
	 */
	public Game(final GameBaseActivity activity, final View view,
			RulesFile data) {
		mView = view;

		mActivity = activity;
		mTouchArrea = (int) (16.0F * mActivity
				.getResources().getDisplayMetrics().density);

		mSource = null;
		mDeal = false;

		mGameType = 0;

		mGameName = data.getInfo().mName;
		mGameId = 0x10000;

		mEnableMirror = true;

		mLanscapeCardSize = mNormalCardSize = 1;

		GameRules rules = data.getRules();

		// Deal By One
		mDealByOne = false;

		// Enable redeal
		mEnableRedeal = rules.mRedealCount > 0;
		mRedealCount = rules.mRedealCount;
		mRedealNotDeal = false;

		mAutoplayType = AUTOPLAY_ONE;

		mNoWrap = rules.mBaseCardType == GameRules.BASE_CARD_FIXED_NO_WRAP;

		mUseCardLock = (mAutoplayType > AUTOPLAY_ONE);

		mTrashRule = null;

		mPack = new Pack(this, rules);

		mIndexSize = 1;
		mGroup = new PileGroup[rules.mPileGroup.size()];

		int n = 0;
		int index = 0;
		for (PileGroupRules group_rules : rules.mPileGroup) {
			mGroup[index] = new PileGroup(index, this, rules, group_rules);
			n += mGroup[index].mPile.length;
			index++;
		}

		mPiles = new Pile[n];
		n = 0;
		for (PileGroup group : mGroup) {
			for (Pile pile : group.mPile) {
				mPiles[n++] = pile;
			}
		}
	}

	/**
	 * Deals the pack round-robin over mPiles; mPileNumber holds the current pile so an animated
	 * deal can resume where it stopped.
	 */
	protected final class DealAction implements GameAction {
		private int mPileNumber;
		private final GameAction mFinishAction;

		DealAction(GameAction finish_action) {
			mFinishAction = finish_action;
		}

		/**
		 * Recomputes the pack, group and empty-card layout first, then either starts the animated
		 * deal with the whole screen marked dirty or deals everything at once and flags a full
		 * relayout.
		 */
		void start(final boolean f_deal_animation) {
			mPack.Correct();
			for (PileGroup group : mGroup) {
				group.Correct();
				for (Pile pile : group.mPile) {
					pile.CorrectEmptyCard();
				}
			}

			mDeal = true;
			mPileNumber = 0;

			if (isDealAnimation() & f_deal_animation) {
				addRedrawRect(mScreen);
				run();
			} else {
				fastRun();

				mDeal = false;
				mNeedCorrect = true;
			}
			CorrectAndRedrawIfNeed();
		}

		/**
		 * Advances cyclically to the next pile whose deal is incomplete and returns true when
		 * dealing is over, either because the pack is empty or because every pile is complete.
		 * With 3 piles starting at 0, it tries 1, then 2, and on wrapping back to 0 checks pile 0
		 * itself.
		 */
		private boolean nextPile() {

			if (mPack.mWorkPack.size() == 0) {
				addRedrawRect(mPack.mBounds);
				mDeal = false;
				return true;
			}

			int start_pile = mPileNumber;
			for (;;) {
				mPileNumber = (mPileNumber + 1) % mPiles.length;
				if (start_pile == mPileNumber) {
					break;
				}

				if (!mPiles[mPileNumber].isDealComplete()) {
					return false;
				}
			}

			if (mPiles[mPileNumber].isDealComplete()) {
				addRedrawRect(mPack.mBounds);
				mDeal = false;
				return true;
			}
			return false;
		}

		/**
		 * Instant deal: DealStep gets no callback. With mDealByOne it moves to the next pile after
		 * each card; otherwise it fills one pile until complete.
		 */
		@Override
		public void fastRun() {
			Pile pile = mPiles[mPileNumber];
			while (mPack.mWorkPack.size() > 0) {
				pile.DealStep(null);
				if (mDealByOne || pile.isDealComplete()) {
					if (nextPile()) {
						break;
					}
					pile = mPiles[mPileNumber];
				}
			}

			mDeal = false;
			if (mFinishAction != null) {
				mFinishAction.fastRun();
			}
		}

		/**
		 * Animated deal: a true return from DealStep means an animation took over with this action
		 * as its callback, so run returns and resumes later from the saved mPileNumber.
		 */
		@Override
		public void run() {
			while (mPack.mWorkPack.size() > 0) {
				if (!mPiles[mPileNumber].isDealComplete()) {
					if (mPiles[mPileNumber].DealStep(this)) {
						return;
					}
				}

				if (mPiles[mPileNumber].isDealComplete() || mDealByOne) {
					if (nextPile()) {
						break;
					}
				}
			}
			mDeal = false;
			addRedrawRect(mScreen);

			if (mFinishAction != null) {
				mFinishAction.run();
			}
		}
	}

	/**
	 * A non-zero game type always disables autoplay. Otherwise the activity setting decides:
	 * DISABLED disables, TWO forces ALL, and any other value falls back to the game's own level;
	 * for example, setting 1 with game level 3 returns 3.
	 */
	public int getAutoplayType() {
		if (mGameType != 0) {
			return AUTOPLAY_DISABLED;
		}
		switch (mActivity.getAutoplay()) {
		case AUTOPLAY_DISABLED:
			return AUTOPLAY_DISABLED;
		case AUTOPLAY_TWO:
			return AUTOPLAY_ALL;
		}
		return mAutoplayType;
	}

	/**
	 * Stores the game identity and rule data offsets under the keys the receiving activity reads
	 * back.
	 */
	public static void putExtra(Intent intent, int game_id, int game_type,
			String game_name, int offset, int rule_size, int demo_size,
			int help_size) {
		intent.putExtra("ID", game_id);
		intent.putExtra("Type", game_type);
		intent.putExtra("Name", game_name);
		intent.putExtra(DataSource.OFFSET, offset);
		intent.putExtra(DataSource.RULE_SIZE, rule_size);
		intent.putExtra(DataSource.DEMO_SIZE, demo_size);
		intent.putExtra(DataSource.HELP_SIZE, help_size);
	}

	/**
	 * For example, with normal cards 60 px wide, a width of 540 is below 600 and gives
	 * SCREEN_NORMAL, while 720 gives SCREEN_LANDSCAPE. The old dimensions are read before mScreen
	 * is overwritten so the final comparison can see them.
	 */
	void setScreenSize(int screen_width, int screen_height) {
		int screen_w = mScreen.width();
		int screen_h = mScreen.height();

		int type = screen_width < CardData.getNormalWidth(mActivity) * 10 ? SCREEN_NORMAL
				: SCREEN_LANDSCAPE;
		mScreen.set(0, 0, screen_width, screen_height);

		mScreenType = type;

		CardSize card_size = CardSize
				.get(type == SCREEN_LANDSCAPE ? mLanscapeCardSize
						: mNormalCardSize);

		// Card bitmaps are recreated only when the chosen size differs, and the old data is
		// released first.
		if (mCardData == null || mCardData.mSizeType != card_size) {
			if (mCardData != null) {
				mCardData.release();
			}

			try {
				mCardData = new CardData(card_size, mActivity, null, true);
			} catch (CardData.InvalidSizeException e) {
				e.printStackTrace();
			}
		}

		mPack.setCardData(mCardData);
		mPack.Correct();

		for (PileGroup group : mGroup) {
			group.Correct();
		}

		if (screen_w != screen_width || screen_h != mScreen.height()) {
			mActivity.mBackground.updateImage(screen_width, screen_height);
		}
	}

	/**
	 * Without a background image, fills with a vertical black-to-green gradient spanning the view
	 * height.
	 */
	protected void drawBackground(Canvas g, Rect bounds) {
		final int width = mView.getWidth();
		final int height = mView.getHeight();
		if (mActivity.mBackground == null) {
			mPaint.setShader(new LinearGradient(width / 2, 0, width / 2,
					height, Color.BLACK, 0xff007f00, Shader.TileMode.MIRROR));
			g.drawRect(bounds, mPaint);
			mPaint.setShader(null);
		} else {
			mActivity.mBackground.draw(g, bounds, width, height);
		}
	}

	/**
	 * Only the pack and piles intersecting clip_rect are drawn. After drawing, the pending repaint
	 * area is treated as done.
	 */
	void draw(Canvas g, Rect clip_rect) {
		drawBackground(g, new Rect(0, 0, mView.getWidth(), mView.getHeight()));

		if (!mDeal && Rect.intersects(mPack.mBounds, clip_rect)) {
			mPack.draw(g);
		}

		for (Pile pile : mPiles) {
			if (Rect.intersects(pile.mCardBounds, clip_rect)) {
				pile.draw(g, clip_rect);
			}
		}

		if (mDeal && Rect.intersects(mPack.mBounds, clip_rect)) {
			mPack.draw(g);
		}

		if (mDraw != null) {
			mDraw.draw(g);
		}

		mRedrawRect = null;
	}

	/**
	 * A full correction needs card data. It invalidates the whole view, which also covers any
	 * pending rectangle, so that rectangle is dropped.
	 */
	public void CorrectAndRedrawIfNeed() {
		if (mNeedCorrect && mCardData != null) {
			mPack.Correct();
			for (PileGroup group : mGroup) {
				group.Correct();
			}

			mNeedCorrect = false;
			mView.invalidate();
			mRedrawRect = null;
		}
		if (mRedrawRect != null) {
			mView.invalidate(mRedrawRect);
			mRedrawRect = null;
		}
	}

	/**
	 * Copies the first rectangle so later unions never change the caller's Rect.
	 */
	public void addRedrawRect(Rect rect) {
		if (mRedrawRect != null) {
			mRedrawRect.union(rect);
		} else {
			mRedrawRect = new Rect(rect);
		}
	}

	/**
	 * Default input handlers do nothing; returning false reports the event as not handled.
	 */
	void ResetSelection() {
	}

	boolean PenDown(int x, int y) {
		return false;
	}

	boolean PenUp(int x, int y) {
		return false;
	}

	boolean PenDrag(int x, int y) {
		return false;
	}

	/**
	 * Moves one card. A null src takes the top card of the pack, and a null dst puts the card back
	 * on the pack. Returns false only if no card was obtained.
	 */
	final boolean MoveCard(Pile src, int position, Pile dst, int dst_pos,
			boolean open, final GameAction next_action) {
		Card card;
		if (src == null) {
			if (!isAnimation()) {
				addRedrawRect(mPack.mBounds);
			}
			card = mPack.mWorkPack.removeLast();
			card.mOpen = open;
			mPack.Correct();
		} else {
			if (!isAnimation()) {
				addRedrawRect(src.mCardBounds);
			}

			// The position of the card below is saved so a shift in layout after removal can be
			// detected and that area redrawn.
			Card prev_card;
			if (position > 0) {
				prev_card = src.getCard(position - 1);
			} else {
				prev_card = null;
			}

			// True when the moved card is not the top one, so the cards above it shift and the
			// source needs a redraw.
			final boolean offset = position < src.size() - 1;
			final int old_x;
			final int old_y;

			if (prev_card != null) {
				old_x = prev_card.xPos;
				old_y = prev_card.yPos;
			} else {
				old_x = old_y = 0;
			}

			card = src.remove(position);
			src.Correct();

			if (offset || prev_card != null && (old_x != prev_card.xPos ||
					old_y != prev_card.yPos)) {
				addRedrawRect(src.mCardBounds);
			}
		}

		if (card == null) {
			StringBuilder buf = new StringBuilder("Null card. ");
			if (src != null) {
				buf.append("Card number = ");
				buf.append(position);
				buf.append("; pile size = ");
				buf.append(src.size());
			} else {
				buf.append("Move from Pack. Pack size = ");
				buf.append(mPack.mWorkPack.size());
			}
			Log.e("Game.MoveCard", buf.toString());
			return false;
		}

		if (isAnimation()) {
			playMoveSound();
			getCardMoveView().setSourceCard(card, next_action);
		} else {
			playDropSound();
		}

		if (open) {
			card.mOpen = true;
		}

		// A card keeps a lock only when it leaves a foundation group; cards from the pack are
		// unlocked, as are all cards already in dst.
		card.mLock = src == null ? false : src.mOwner.mFoundation;
		card.mMark = false;

		if (dst != null) {
			for (Card c : dst) {
				c.mLock = false;
			}
			dst.insert(card, dst_pos);
			dst.Correct();

			// While animating, the card below the inserted one gets NEXT_NO and the moving card is
			// set to INVISIBLE_CARD before CardMoveView.start.
			if (isAnimation()) {
				if (dst_pos > 0) {
					dst.getCard(dst_pos - 1).mNextOffset = Card.NEXT_NO;
				}
			} else {
				addRedrawRect(dst.mCardBounds);
			}
		} else {
			mPack.mWorkPack.add(card);
			mPack.Correct();

			if (!isAnimation()) {
				addRedrawRect(mPack.mBounds);
			}
		}

		CorrectAndRedrawIfNeed();

		if (isAnimation()) {
			card.mNextOffset = Card.INVISIBLE_CARD;
			getCardMoveView().start(card, dst);
		} else if (next_action != null) {
			mView.post(new RunnableAndRedraw(next_action));
		}
		return true;
	}

	/**
	 * Moves the top count cards. A count of 1 goes through MoveCard, opening the card only when
	 * dst is a pile, and a count above the pile size is clamped.
	 */
	final void MoveCards(Pile src, Pile dst, int count,
			final GameAction next_action) {
		if (count == 1) {
			MoveCard(src, src == null ? 0 : src.size() - 1, dst,
					dst == null ? 0 : dst.size(), dst != null, next_action);
			return;
		}

		CardList cards;
		if (src == null) {
			if (!isAnimation()) {
				addRedrawRect(mPack.mBounds);
			}
			cards = new CardList();

			// Cards taken from the pack are opened, and they are collected top card first.
			for (int i = 0; i < count; ++i) {
				cards.add(mPack.mWorkPack.removeLast());
				cards.lastElement().mOpen = true;
			}
			mPack.Correct();
		} else {
			if (!isAnimation()) {
				addRedrawRect(src.mCardBounds);
			}
			if (count > src.size()) {
				count = src.size();
			}

			Card prev_card =
					count >= src.size() ? null : src.getCard(src.size()
							- count - 1);
			final int old_x;
			final int old_y;

			if (prev_card != null) {
				old_x = prev_card.xPos;
				old_y = prev_card.yPos;
			} else {
				old_x = old_y = 0;
			}

			// Returning cards to the pack removes them one by one and closes them, which reverses
			// their order. For example, pile A,B,C becomes C,B,A appended to the pack, so A ends
			// on top.
			if (dst == null) {
				cards = new CardList();

				for (int i = 0; i < count; ++i) {
					cards.add(src.removeLast());
					cards.lastElement().mOpen = false;
				}
			} else {
				cards = src.removeLast(count);
			}

			src.Correct();
			if (prev_card != null && (old_x != prev_card.xPos || old_y != prev_card.yPos)) {
				addRedrawRect(src.mCardBounds);
			}
		}

		for (Card card : cards) {
			card.mMark = false;
		}

		if (isAnimation()) {
			playMoveSound();

			getCardMoveView().setSourceCards(cards, next_action);
		} else {
			playDropSound();
		}

		if (dst != null) {
			for (Card card : dst) {
				card.mLock = false;
			}
			dst.add(cards);
			dst.Correct();

			if (!isAnimation()) {
				addRedrawRect(dst.mCardBounds);
			}
		} else {
			mPack.mWorkPack.add(cards);
			mPack.Correct();

			if (!isAnimation()) {
				addRedrawRect(mPack.mBounds);
			}
		}

		CorrectAndRedrawIfNeed();

		if (isAnimation()) {
			for (Card card : cards) {
				card.mNextOffset = Card.INVISIBLE_CARD;
			}
			// During animation, the card just below the moved run gets NEXT_NO.
			if (dst != null && count < dst.size()) {
				dst.getCard(dst.size() - count - 1).mNextOffset = Card.NEXT_NO;
			}
			getCardMoveView().start(cards, dst);
		} else if (next_action != null) {
			mView.post(new RunnableAndRedraw(next_action));
		}
	}

	/**
	 * A win needs a finished pack and every pile's finish condition satisfied by its top card
	 * mask, with 0 standing for an empty pile.
	 */
	final boolean isWinFinish() {
		if (mPack.isFinish()) {
			for (Pile pile : mPiles) {
				if (!pile.mOwner.mFinishCondition.Examine(
						pile.size() > 0 ? pile.lastElement().mCardMask : 0,
						pile.mNumber, null)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs the wrapped action, then flushes any layout or repaint work it queued.
	 */
	protected class RunnableAndRedraw implements Runnable {
		private final Runnable mRunnable;

		RunnableAndRedraw(Runnable runnable) {
			mRunnable = runnable;
		}

		@Override
		public void run() {
			mRunnable.run();
			CorrectAndRedrawIfNeed();
		}

	}

	/**
	 * The direction is fixed at construction. If the pack has cards, it deals getOpenCount cards
	 * face up onto each pile of the enabled pack groups. If the pack is empty, it gathers those
	 * piles back face down and uses up a pack round.
	 */
	protected final class PackOpenCardsAction implements GameAction {
		private int mGroupNumber = 0;
		private int mPileNumber = 0;
		private int mOpen = 0;

		/**
		 * Makes the move number rise only once per action, however many cards move.
		 */
		private boolean mNewMove = true;
		private final GameAction mNextAction;
		private final MoveMemory mMoves;
		private final boolean mFromPack;

		PackOpenCardsAction(final GameAction next_action,
				final MoveMemory moves) {
			mNextAction = next_action;
			mMoves = moves;
			mFromPack = mPack.mWorkPack.size() > 0;
		}

		/**
		 * Does the whole operation at once, then requests a relayout. Without a next action, it
		 * flushes the relayout itself.
		 */
		@Override
		public void fastRun() {
			if (!mFromPack) {
				while (mGroupNumber < mGroup.length) {
					PileGroup group = mGroup[mGroupNumber];
					if (group.mPackPile && group.isEnableUse()) {
						while (mPileNumber < group.mPile.length) {
							Pile pile = group.mPile[mPileNumber++];
							if (pile.size() > 0) {
								if (mNewMove) {
									if (mMoves != null) {
										mMoves.IncreaseMoveNumber();
										mMoves.addRoundIncrease();
									}
									mNewMove = false;
								}
								if (mMoves != null) {
									mMoves.addCardsToPack(pile, pile.size());
								}

								while (pile.size() > 0) {
									Card card = pile.removeLast();
									card.mOpen = false;
									mPack.mWorkPack.add(card);
								}
							}
						}
					}
					++mGroupNumber;
					mPileNumber = 0;
				}

				// For example, a round counter of 11 stays at 11, while 3 becomes 2.
				if (mPack.mRoundCurrent < UNLIMITED_PACK_ROUND) {
					mPack.mRoundCurrent--;
				}
			} else {
				while (mPack.mWorkPack.size() > 0
						&& mGroupNumber < mGroup.length) {
					PileGroup group = mGroup[mGroupNumber];
					if (group.mPackPile && group.isEnableUse()) {
						while (mPack.mWorkPack.size() > 0
								&& mPileNumber < group.mPile.length) {
							Pile pile = group.mPile[mPileNumber];

							while (mPack.mWorkPack.size() > 0
									&& mOpen < mPack.getOpenCount()) {
								++mOpen;
								if (mNewMove) {
									if (mMoves != null) {
										mMoves.IncreaseMoveNumber();
									}
									mNewMove = false;
								}

								if (mMoves != null) {
									mMoves.addOneCardMove(null, 0, pile);
								}

								Card card = mPack.mWorkPack.removeLast();
								card.mOpen = true;
								pile.add(card);
							}
							mPileNumber++;
							mOpen = 0;
						}
					}
					++mGroupNumber;
					mOpen = 0;
					mPileNumber = 0;
				}
			}
			mNeedCorrect = true;

			if (mNextAction != null) {
				mNextAction.fastRun();
			} else {
				CorrectAndRedrawIfNeed();
			}
		}

		/**
		 * Animated version: each call moves one card or one pile and passes itself as the next
		 * action, so mGroupNumber, mPileNumber and mOpen carry the position between calls.
		 */
		@Override
		public void run() {
			if (mFromPack) {
				// Checked on every re-entry, so dealing stops as soon as the pack runs out.
				if (mPack.mWorkPack.size() == 0) {
					if (mNextAction != null) {
						mNextAction.run();
					}
					return;
				}

				while (mGroupNumber < mGroup.length) {
					PileGroup group = mGroup[mGroupNumber];
					if (group.mPackPile && group.isEnableUse()) {
						while (mPileNumber < group.mPile.length) {
							Pile pile = group.mPile[mPileNumber];

							if (mOpen < mPack.getOpenCount()) {
								++mOpen;
								if (mNewMove) {
									if (mMoves != null) {
										mMoves.IncreaseMoveNumber();
									}
									mNewMove = false;
								}

								if (mMoves != null) {
									mMoves.addOneCardMove(null, 0, pile);
								}

								MoveCard(null, 0, pile, pile.size(), true, this);
								return;
							}
							mPileNumber++;
							mOpen = 0;
						}
					}
					mGroupNumber++;
					mOpen = 0;
					mPileNumber = 0;
				}
			} else {
				while (mGroupNumber < mGroup.length) {
					PileGroup group = mGroup[mGroupNumber];
					if (group.mPackPile && group.isEnableUse()) {
						while (mPileNumber < group.mPile.length) {
							Pile pile = group.mPile[mPileNumber++];
							if (pile.size() > 0) {
								if (mNewMove) {
									if (mMoves != null) {
										mMoves.IncreaseMoveNumber();
										mMoves.addRoundIncrease();
									}
									mNewMove = false;
								}
								if (mMoves != null) {
									mMoves.addCardsToPack(pile, pile.size());
								}

								// Moves the whole pile at once, then re-enters run to look for the
								// next non-empty pack pile.
								MoveCards(pile, null, pile.size(), this);
								return;
							}
						}
					}
					++mGroupNumber;
					mPileNumber = 0;
				}

				if (mPack.mRoundCurrent < UNLIMITED_PACK_ROUND) {
					mPack.mRoundCurrent--;
				}
			}

			if (mNextAction != null) {
				mNextAction.run();
			}
		}
	}

	public abstract void initToolbar();

	/**
	 * Clears the trash, the redeal count and all piles, starts the pack from the given card order,
	 * places fixed cards, then deals.
	 */
	void DealStart(byte[] start_pack, boolean f_deal_animation,
			GameAction finish_action) {
		mTrash.clear();
		mRedealCurrent = 0;
		for (Pile pile : mPiles) {
			pile.Reset();
		}

		mPack.StartDeal(start_pack);

		for (PileGroup group : mGroup) {
			group.SetFixedCard();
		}

		mStarted = true;
		new DealAction(finish_action).start(f_deal_animation);
	}

	/**
	 * Same as the order-based start, but it begins from a game number and returns the number
	 * reported by mPack.StartDeal.
	 */
	int DealStart(int game_number, boolean f_deal_animation,
			GameAction finish_action) {
		mTrash.clear();
		mRedealCurrent = 0;
		for (Pile pile : mPiles) {
			pile.Reset();
		}

		game_number = mPack.StartDeal(game_number);

		for (PileGroup group : mGroup) {
			group.SetFixedCard();
		}
		mStarted = true;
		new DealAction(finish_action).start(f_deal_animation);
		return game_number;
	}

	/**
	 * Collects what is left in the pack plus every pile in a redeal group whose redeal condition
	 * holds for its top card, and resets those piles.
	 */
	void RedealStart(boolean f_deal_animation, byte[] start_pack,
			GameAction finish_action) {
		CardList pack = mPack.mWorkPack.size() > 0 ? mPack.mWorkPack
				.removeLast(mPack.mWorkPack.size()) : new CardList();

		for (PileGroup group : mGroup) {
			if (group.mRedealPile) {
				for (Pile pile : group.mPile) {
					if (group.mRedealCondition
							.Examine(pile.size() > 0 ? pile.lastElement().mCardMask
									: 0, pile.mNumber, null)) {
						if (pile.size() > 0) {
							pack.add(pile.removeLast(pile.size()));
						}
						pile.Reset();
					}
				}
			}
		}

		// Each byte holds the suit in its high nibble and the value in its low nibble; for
		// example, 0x2B means suit 2, value 11. Matching cards go to the pack in byte order, bytes
		// with no match are skipped, and leftover cards follow.
		if (start_pack != null) {
			for (byte b : start_pack) {
				final int suit = b >> 4;
				final int value = b & 0xf;
				int i = 0;
				for (Card card : pack) {
					if (card.mSuit == suit && card.mValue == value) {
						mPack.mWorkPack.add(pack.remove(i));
						break;
					}
					i++;
				}
			}
			if (pack.size() > 0) {
				mPack.mWorkPack.add(pack);
			}
		} else if (mRedealNotDeal) {
			mPack.mWorkPack.add(pack);
		} else {
			mPack.Deal(0, pack, mPack.mWorkPack);
		}

		// The redeal is counted before dealing starts.
		mRedealCurrent++;
		new DealAction(finish_action).start(f_deal_animation);
	}

	public void setToolbarButtons(ToolbarButton[] buttons) {
		mActivity.setToolbarButton(buttons);
	}

	public void updateToolbar() {
		mActivity.invalidateToolbar();
	}

	public boolean isAnimation() {
		return mActivity.isAnimation();
	}

	public boolean isDealAnimation() {
		return mActivity.isDealAnimation();
	}

	public boolean isHidePackSize() {
		return mActivity.isHidePackSize();
	}

	public boolean isHidePackRedeal() {
		return mActivity.isHidePackRedeal();
	}

	boolean isMirrorLayout() {
		return mActivity.isMirror();
	}

	boolean isMoveByTapping() {
		return mActivity.isMoveByTapping();
	}

	public String getGameName() {
		return mGameName;
	}

	public int getGameType() {
		return mGameType;
	}

	public int getGameId() {
		return mGameId;
	}

	public CardMoveView getCardMoveView() {
		return mActivity.mCardMoveView;
	}

	/**
	 * Sound indices passed to the activity: 0 for take, 1 for drop, 2 for move.
	 */
	public final void playTakeSound() {
		mActivity.playSound(0);
	}

	public final void playDropSound() {
		mActivity.playSound(1);
	}

	public final void playMoveSound() {
		mActivity.playSound(2);
	}

}
