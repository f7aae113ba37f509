/*
 * Animates copies of one or more cards moving from their source bounds to their destination bounds
 * above the game view, then settles the target pile and runs a follow-up GameAction. Callers set
 * the activity, pass the source through setSourceCard or setSourceCards, then call a start method
 * with the destination; the private start lays this view out over the source and builds the
 * animation. onAnimationEnd or cancel ends the move through finishMoving, which hides the view and
 * triggers game corrections.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardList;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameAction;
import com.telsafen.android.solitaires.GameBaseActivity;
import com.telsafen.android.solitaires.Pile;

public class CardMoveView extends View implements Animation.AnimationListener {
	private final CardList mCards = new CardList();
	private final Rect mStartBounds = new Rect();
	private final Rect mEndBounds = new Rect();
	/**
	 * x,y pairs per card, relative to the bounds' top-left; entries 2k and 2k+1 belong to card k.
	 */
	private int[] mStartCardPos;
	private int[] mEndCardPos;
	public Animation mAnimation;
	private GameBaseActivity mActivity;
	private GameAction mFinishAction;
	private boolean mFastRun;
	private Pile mToPile;

	public CardMoveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardMoveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardMoveView(Context context) {
		super(context);
	}

	public boolean isAnimation() {
		return mAnimation != null;
	}

	public void setGameActivity(GameBaseActivity activity) {
		mActivity = activity;
	}

	public void setSourceCard(Card card, GameAction action) {
		mFinishAction = action;
		mFastRun = false;

		// The copy is what gets drawn and repositioned, so the original card is not changed here.
		Card copy = new Card(card);
		copy.mNextOffset = 0;

		mCards.clear();
		mCards.add(copy);

		card.getRect(mStartBounds);
		mStartCardPos = new int[] { 0, 0 };
	}

	public void setSourceCards(CardList cards, GameAction action) {
		mFinishAction = action;
		mFastRun = false;

		cards.getBounds(mStartBounds);
		mStartCardPos = new int[2 * cards.size()];

		int index = 0;
		mCards.clear();

		for (Card card : cards) {
			Card copy = new Card(card);
			// Offsets are rebased to the top-left of the group's bounds, the same corner this view
			// is laid out at.
			copy.xPos = card.xPos - mStartBounds.left;
			copy.yPos = card.yPos - mStartBounds.top;
			mStartCardPos[index++] = copy.xPos;
			mStartCardPos[index++] = copy.yPos;
			mCards.add(copy);
		}
	}

	public void start(Card endCard, Pile toPile) {
		endCard.getRect(mEndBounds);
		mEndCardPos = new int[] { 0, 0 };
		start(toPile);
	}

	public boolean start(CardList cards, Pile toPile) {
		// Start and end lists must hold the same number of cards, since onDraw walks both position
		// arrays in step.
		if (mCards.size() != cards.size())
			return false;

		cards.getBounds(mEndBounds);
		mEndCardPos = new int[2 * cards.size()];

		int index = 0;
		for (Card card : cards) {
			mEndCardPos[index++] = card.xPos - mEndBounds.left;
			mEndCardPos[index++] = card.yPos - mEndBounds.top;
		}

		start(toPile);
		return true;
	}

	private void start(Pile toPile) {
		mToPile = toPile;
		
		// Source bounds are shifted by the game view's position so this view lands over the source
		// cards in its parent.
		final int offsetX = mStartBounds.left + mActivity.mView.getLeft();
		final int offsetY = mStartBounds.top + mActivity.mView.getTop();

		setVisibility(View.VISIBLE);
		layout(offsetX, offsetY, offsetX + mStartBounds.width(), offsetY
				+ mStartBounds.height());

		int maxSize = Math.max(mActivity.mView.getWidth(),
				mActivity.mView.getHeight());

		final int startX = (mStartBounds.left + mStartBounds.right) / 2;
		final int startY = (mStartBounds.top + mStartBounds.bottom) / 2;
		final int endX = (mEndBounds.left + mEndBounds.right) / 2;
		final int endY = (mEndBounds.top + mEndBounds.bottom) / 2;

		int way = Math.max(Math.abs(startX - endX), Math.abs(startY - endY));

		// Centre-to-centre deltas are expressed as fractions of the view's size, which the layout
		// call above has just set to the source bounds.
		mAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, (float) (endX - startX)
						/ getWidth(), Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, (float) (endY - startY)
						/ getHeight());

		if (mStartBounds.width() != mEndBounds.width()
				|| mStartBounds.height() != mEndBounds.height()) {
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(mAnimation);
			set.addAnimation(new ScaleAnimation(1f, (float) mEndBounds.width()
					/ mStartBounds.width(), 1f,
					(float) mEndBounds.height() / mStartBounds.height()));
			mAnimation = set;
		}

		mAnimation.setAnimationListener(this);
		// Duration scales with distance: a 400 px move in an 800 px view takes 250 * 400 / 800 =
		// 125 ms; a view of size zero leaves the duration unset.
		if (maxSize > 0)
			mAnimation.setDuration((250 * way) / maxSize);

		setAnimation(mAnimation);
		mAnimation.start();
	}

	public void setFastRun() {
		mFastRun = true;
	}

	public int getViewWidth() {
		if (mCards.size() == 0)
			return 10;

		Rect bounds = new Rect();
		mCards.getBounds(bounds);
		return bounds.width();
	}

	public int getViewHeight() {
		if (mCards.size() == 0)
			return 10;

		Rect bounds = new Rect();
		mCards.getBounds(bounds);
		return bounds.height();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int startW = mStartBounds.width();
		int startH = mStartBounds.height();
		int endW = mEndBounds.width();
		int endH = mEndBounds.height();
		int w = getWidth();
		int h = getHeight();
		
		// Card offsets are recomputed only on an axis whose size changes, which also keeps the
		// divisions below from dividing by zero.
		boolean updateX = startW != endW;
		boolean updateY = startH != endH;
		int index = 0;
		for (Card card : mCards) {
			if (updateX)
				card.xPos = mStartCardPos[index]
				   		+ (mEndCardPos[index] - mStartCardPos[index]) * (endW - w) / (endW - startW);
			index++;
			
			if (updateY)
				card.yPos = mStartCardPos[index]
				   		+ ((mEndCardPos[index] - mStartCardPos[index]) * (endH - h)) / (endH - startH);
			index++;

			card.draw(canvas, null);
		}
	}

	private void finishMoving() {
		// The null check makes finishMoving run once even when cancel and onAnimationEnd both
		// arrive.
		if (mAnimation != null) {
			mAnimation = null;
			mCards.clear();

			setVisibility(View.INVISIBLE);
			Game game = mActivity.mView.mGame;
			// A fast run defers correction by flagging the game; otherwise the target pile, or the
			// pack when no pile was given, is corrected and only its bounds are redrawn.
			if (mFastRun) 
				game.mNeedCorrect = true;
			else {
				if (mToPile == null) {
					game.mPack.Correct();
					mActivity.mView.invalidate(game.mPack.mBounds);
				}
				else {
					mToPile.Correct();
					mActivity.mView.invalidate(mToPile.mCardBounds);
				}
			}

			if (mFinishAction != null) {
				// The action is cleared before it runs so it can fire only once.
				GameAction action = mFinishAction;
				mFinishAction = null;
				if (mFastRun)
					action.fastRun();
				else
					action.run();
			}
			mActivity.mView.mGame.CorrectAndRedrawIfNeed();
		}
	}

	public void cancel() {
		finishMoving();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		finishMoving();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Returns the internal Rect itself, so changes by the caller alter the source bounds.
	 */
	public Rect getRect() {
		return mStartBounds;
	}
}
