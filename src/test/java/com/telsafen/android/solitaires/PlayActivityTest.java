package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;

import com.telsafen.android.select.Games;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	@Test
	public void firstDeal() throws Exception {
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
				Games.start(Games.PLAY, "Klondike")).setup();
		PlayActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		GamePlay game = (GamePlay) activity.mView.mGame;
		assertTrue(game.mStarted);
		int cards = 0;
		for (PileGroup group : game.mGroup) {
			for (Pile pile : group.mPile) {
				cards += pile.size();
			}
		}
		assertEquals(52, cards + game.mPack.mWorkPack.size());
	}
}
