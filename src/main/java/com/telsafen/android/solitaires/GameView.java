/*
 * Draws the attached game within the canvas clip bounds and passes it size changes and down, move
 * and up touches. Until setGame attaches a game, nothing is drawn and touches are declined;
 * setGame also makes the game the toolbar's command listener before it sets up its toolbar.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game area: it draws the game and hands it the touches.
 */
public class GameView extends View {
	public Game mGame;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setGame(GameBaseActivity activity, Game game) {
		mGame = game;
		activity.mToolbar.setCommandListener(game);
		game.initToolbar();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mGame != null) {
			mGame.setScreenSize(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mGame != null) {
			mGame.draw(canvas, canvas.getClipBounds());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGame == null) {
			return false;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mGame.PenDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mGame.PenDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mGame.PenUp(x, y);
			break;
		}
		// Runs after every handled event, including actions the switch ignores.
		mGame.CorrectAndRedrawIfNeed();
		return true;
	}
}
