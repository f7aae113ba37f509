/*
 * Runs play of a solitaire game. createGame builds the GamePlay subclass chosen by mGameType and
 * attaches it to the view, and onResume either starts the game once the view has a size or resumes
 * its clock. The game is saved either synchronously in onSaveInstanceState or on a background
 * thread in onPause. mGameSaved stops the second save when the first already ran, and onResume
 * clears it. Changes to mirroring or pack-size display trigger a layout correction and redraw.
 */
package com.telsafen.android.solitaires;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.telsafen.android.ui.R;
import com.telsafen.android.ui.Title;

public class PlayActivity extends GameActivity {
	/**
	 * Set once onSaveInstanceState has stored the game, so the following onPause skips its own
	 * save.
	 */
	private boolean mGameSaved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Title title = (Title)findViewById(R.id.GameTitle);
		title.setTitle(mGameName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mGameSaved = false;

		GamePlay game_play = (GamePlay)mView.mGame;
		// A game not yet started is started through mGameStart, which is posted so it runs after
		// the current callbacks.
		if (game_play != null) {
			if (game_play.mStarted)
				game_play.ResumeTime();
			else
				new Handler().post(mGameStart);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle save) {
		mCardMoveView.cancel();
		GamePlay game_play = (GamePlay)mView.mGame;
		game_play.Store();
		mGameSaved = true;
	}

	@Override
	protected void onPause() {
		if (!mGameSaved) {
			mCardMoveView.cancel();
			GamePlay game_play = (GamePlay)mView.mGame;
			game_play.PauseTime();
			// Storing runs off the UI thread, after the clock is paused.
			new Thread(new GamePlaySaving(game_play), "GamePlaySaving").start();
		}
		super.onPause();
	}

	@Override
	protected void createGame(GameView view) {
		GamePlay game;
		switch (mGameType) {
		case 0: game = new GamePlay_Type0(this, view, mSource);
		break;
		case 1: game = new GamePlay_Type1(this, view, mSource);
		break;
		case 2: game = new GamePlay_Type2(this, view, mSource);
		break;
		// Any other type leaves the view without a game.
		default: return;
		}

		view.setGame(this, game);
	}

	// starts the game once the view has been laid out
	private final Runnable mGameStart = new Runnable() {
		@Override
		public void run() {
			// Retries every 100 ms until the view has nonzero width and height.
			if ((mView.getWidth() > 0) && (mView.getHeight() > 0))
				((GamePlay)mView.mGame).Start();
			else
				new Handler().postDelayed(this, 100);
		}
	};

	private class GamePlaySaving implements Runnable {
		private final GamePlay mGamePlay;

		GamePlaySaving(GamePlay game_play) {
			mGamePlay = game_play;
		}

		@Override
		public void run() {
			mGamePlay.Store();
		}
	}
	
	@Override
	protected void loadOptions() {
		boolean f_old_mirror = isMirror();
		boolean f_old_hide_pack_size = isHidePackSize();
		
		super.loadOptions();
		
		// A redraw is only needed when mirroring or the pack-size display actually changed; the
		// layout is corrected first, as mirroring moves the piles.
		if (((isMirror() != f_old_mirror) || (f_old_hide_pack_size != isHidePackSize())) 
				&& (mView != null)) {
			mView.mGame.mNeedCorrect = true;
			mView.mGame.CorrectAndRedrawIfNeed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Utils.createMenu(this, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		GamePlay game = (GamePlay)mView.mGame;
		game.isEnableEvent();
		return Utils.onMenuItemSelected(this, item);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GamePlay game = (GamePlay)mView.mGame;
			game.isEnableEvent();
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
