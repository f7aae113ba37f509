package com.telsafen.android.solitaires;

import java.io.IOException;

import android.content.Intent;
import android.os.Bundle;

/**
 * A game screen opened on one game of the list: the extras of Game.putExtra name it.
 */
public abstract class GameActivity extends GameBaseActivity {
	int mGameType;
	String mGameName;
	int mGameId;
	DataSource mSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Missing extras give id 0, type 0 and a null name.
		mGameId = intent.getIntExtra("ID", 0);
		mGameType = intent.getIntExtra("Type", 0);
		mGameName = intent.getStringExtra("Name");
		try {
			mSource = new DataSource(this, intent);
		} catch (IOException e) {
			e.printStackTrace();
			// Without its data source there is nothing to play, so the screen closes before
			// createGame.
			finish();
			return;
		}
		createGame(mView);
	}

	protected abstract void createGame(GameView view);
}
