/*
 * Runs the Klondike game screen under Robolectric once in portrait and once in landscape. Each
 * pass checks where the banner, the game title and the game view are laid out, then checks that a
 * tap on the stock still reaches the game. In each pass the orientation qualifier is set, the
 * activity is built, and the main looper runs long enough for the deal to finish before views are
 * measured and a touch is sent through the root view.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.select.Games;
import com.telsafen.android.ui.GameViewGroup;
import com.telsafen.android.ui.R;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

	@Test
	public void bannerInPortraitAndLandscape() throws Exception {
		for (String orientation : new String[] { "port", "land" }) {
			// The "+" prefix adds the orientation to the current qualifiers, so the second pass
			// switches the same configuration from port to land.
			RuntimeEnvironment.setQualifiers("+" + orientation);
			PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
					Games.start(Games.PLAY, "Klondike")).setup().get();
			// Thirty seconds of looper time lets the deal's delayed steps finish before layout and
			// game state are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			View root = (View) activity.mView.getParent();
			View ad = root.findViewById(GameViewGroup.AD_VIEW_ID);
			View title = activity.findViewById(R.id.GameTitle);
			// Confirms the qualifier took effect: the root of a portrait screen is narrower than
			// it is tall.
			assertEquals(orientation, root.getWidth() < root.getHeight() ? "port" : "land");
			// The 320x50 banner at 160 dpi sits at the top; the title goes below it or beside it.
			assertEquals(320, ad.getWidth());
			assertEquals(50, ad.getHeight());
			assertEquals(0, ad.getTop());
			if (orientation.equals("port")) {
				assertEquals(ad.getBottom(), title.getTop());
				assertEquals(title.getBottom(), activity.mView.getTop());
			} else {
				assertEquals(ad.getRight(), title.getLeft());
				// In landscape the title sits beside the banner, so the game view starts below
				// whichever of the two is taller.
				assertEquals(Math.max(title.getHeight(), 50), activity.mView.getTop());
			}

			// The deal completes and a tap on the pack still opens a card.
			GamePlay game = (GamePlay) activity.mView.mGame;
			assertTrue(game.mStarted);
			int pack = game.mPack.mWorkPack.size();
			// The pack bounds are relative to the game view, so the view's offset is added to get
			// a point for a touch dispatched to the root.
			float x = activity.mView.getLeft() + game.mPack.mBounds.centerX();
			float y = activity.mView.getTop() + game.mPack.mBounds.centerY();
			long now = SystemClock.uptimeMillis();
			root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// A smaller work pack shows the tap was handled by the game as a stock tap.
			assertTrue(game.mPack.mWorkPack.size() < pack);
		}
	}
}
