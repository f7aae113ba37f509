package com.telsafen.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.telsafen.android.ui.CardMoveView;
import com.telsafen.android.ui.R;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.ToolbarButton;

/**
 * The game screen: its views, the cached options and the movement sound.
 */
public abstract class GameBaseActivity extends Activity {
	public GameView mView;
	public CardMoveView mCardMoveView;
	GameBackground mBackground = new GameBackground();
	Toolbar mToolbar;

	private boolean mAnimation;
	private boolean mDealAnimation;
	private boolean mMirror;
	private boolean mHidePackSize;
	private boolean mHidePackRedeal;
	private boolean mMoveByTapping;
	private boolean mMovementSound;
	private int mAutoplay;
	private float mVolume;

	private SoundPool mSoundPool;
	private int mMoveSound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation option is requested before anything is laid out.
		Utils.setOrientation(this);
		super.onCreate(savedInstanceState);
		// The options are read before mView exists; subclasses test for that.
		loadOptions();

		setContentView(R.layout.game_view);
		mToolbar = (Toolbar) findViewById(R.id.GameToolbar);
		mCardMoveView = (CardMoveView) findViewById(R.id.GameCardMove);
		mCardMoveView.setGameActivity(this);
		mView = (GameView) findViewById(R.id.GameArrea);

		// The banner goes first among the children, below the moving cards; GameViewGroup places it.
		DisplayMetrics metrics = Utils.getDisplayMetrics(this);
		Advertisement advertisement = new Advertisement(this, metrics.widthPixels, metrics.heightPixels);
		((ViewGroup) mView.getParent()).addView(advertisement.getView(), 0);
		advertisement.loadAd();

		// At most one stream plays, so a new move sound cuts the one still playing.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Loading finishes in the background, and a play before then may give no sound.
		mMoveSound = mSoundPool.load(this, R.raw.move, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The options are read again because the options screen may have changed them while this
		// one was hidden.
		loadOptions();
		// Card settings changed while this screen was hidden: a new value font needs new card
		// data, a new back is rebuilt in place.
		Game game = mView.mGame;
		// With no game or no card data yet, there is nothing to refresh.
		if (game != null && game.mCardData != null) {
			if (game.mCardData.isNeedReload()) {
				// The old card data is released before its reference is dropped. The same screen
				// size is then set again.
				game.mCardData.release();
				game.mCardData = null;
				game.setScreenSize(game.mScreen.width(), game.mScreen.height());
			}
			mView.invalidate();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1001 returns from the options, which may have changed the orientation.
		if (requestCode == 1001) {
			// The result code is ignored, so the orientation is reapplied whether the options were
			// confirmed or left.
			Utils.setOrientation(this);
		}
	}

	@Override
	protected void onDestroy() {
		// The sound pool is released here; no sound can play afterwards.
		mSoundPool.release();
		super.onDestroy();
	}

	protected void loadOptions() {
		Settings settings = new Settings(this);
		mAnimation = settings.isAnimation();
		mDealAnimation = settings.isDealAnimation();
		mMirror = settings.isMirrorLayout();
		mHidePackSize = settings.isHidePackSize();
		mHidePackRedeal = settings.isHidePackRedeal();
		mMoveByTapping = settings.isMoveByTapping();
		mMovementSound = settings.isEnableMovementSound();
		mAutoplay = settings.getAutoplay();
		// Level 7 plays at 0.7, as in SoundLevelDialog.
		mVolume = settings.getSoundLevel() / 10.0f;
	}

	public boolean isAnimation() {
		return mAnimation;
	}

	public boolean isDealAnimation() {
		return mDealAnimation;
	}

	public boolean isMirror() {
		return mMirror;
	}

	public boolean isHidePackSize() {
		return mHidePackSize;
	}

	public boolean isHidePackRedeal() {
		return mHidePackRedeal;
	}

	public boolean isMoveByTapping() {
		return mMoveByTapping;
	}

	public int getAutoplay() {
		return mAutoplay;
	}

	/**
	 * Plays the movement sound for a take (0), a drop (1) or a move (2); all three use raw/move.
	 */
	public void playSound(int sound) {
		// With the sound switched off, nothing plays, whatever the argument.
		if (mMovementSound) {
			// Same volume on both channels, priority 0, no loop, normal rate.
			mSoundPool.play(mMoveSound, mVolume, mVolume, 0, 0, 1.0f);
		}
	}

	public void setToolbarButton(ToolbarButton[] buttons) {
		mToolbar.setToolbarButton(buttons);
	}

	public void invalidateToolbar() {
		mToolbar.invalidate();
	}
}
