package com.telsafen.android.solitaires;

import android.os.Bundle;
import android.os.Handler;

import com.telsafen.android.ui.R;
import com.telsafen.android.ui.Title;

/**
 * Shows a game replay instead of an interactive game.
 */
public class DemoActivity extends GameActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Title title = (Title) findViewById(R.id.GameTitle);
		title.setTitle("Demo: " + mGameName);
	}

	@Override
	protected void onResume() {
		// Posting start after onResume returns lets the view be laid out first, since start reads
		// its width and height. Only the first resume deals: a later one lets the replay go on.
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				Demo demo = (Demo) mView.mGame;
				if (!demo.mStarted)
					demo.start();
			}
		});

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Demo demo = (Demo) mView.mGame;
		demo.Terminate();

		super.onDestroy();
	}

	@Override
	protected void createGame(GameView view) {
		Game game = new Demo(this, view, mSource);
		view.setGame(this, game);
	}

	/**
	 * The replay never reports a win to the player.
	 */
	void Message_YouHaveWon() {
	}
}
