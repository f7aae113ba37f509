/*
 * Drives the demo screen under Robolectric. Most tests start a named game's demo, advance the main
 * looper's clock and check that the recorded play ends in a won game. Other tests check that the
 * toolbar buttons pause, change speed and stop the demo. The helpers draw views onto a recording
 * canvas to read the texts and icons they show, tap toolbar buttons by position, and summarize a
 * game as pile sizes. The demo speed is stored in default shared preferences, so a demo built
 * later in the same test starts at the speed left by the one before it.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.select.Games;
import com.telsafen.android.ui.R;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
	/**
	 * Button indexes from the left on the four-button demo toolbar, passed to tap with a count of
	 * 4.
	 */
	private static final int STOP = 0, PAUSE = 1, SLOWER = 2, FASTER = 3;

	private static ActivityController<DemoActivity> demo(String name) throws Exception {
		return Robolectric.buildActivity(DemoActivity.class, Games.start(Games.DEMO, name)).setup();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// The texts and icons that a view draws, in order.
	private static List<Object> drawn(View view) {
		final List<Object> drawn = new ArrayList<Object>();
		// The canvas records instead of painting: texts and bitmaps are listed in the order draw
		// calls them, and every other drawing call falls through to the real canvas.
		view.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
				drawn.add(bitmap);
			}
		});
		return drawn;
	}

	// Taps button n of a toolbar of count buttons.
	private static void tap(View toolbar, int n, int count) {
		// Aims at the middle of button n. For a 320 px toolbar with 4 buttons and n = 1, x = 320 *
		// 3 / 8f = 120.
		float x = toolbar.getWidth() * (2 * n + 1) / (2f * count), y = toolbar.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		toolbar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		toolbar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String layout(Game game) {
		StringBuilder layout = new StringBuilder();
		for (Pile pile : game.mPiles)
			layout.append(pile.size()).append(' ');
		// The result is the size of every pile, then the stock size. Equal strings taken before
		// and after a wait mean no card moved.
		return layout.append(game.mPack.mWorkPack.size()).toString();
	}

	// Every record is played: the shipped demos all end in a won game.
	private static void assertCompleted(DemoActivity activity, int seconds) {
		idle(seconds);
		assertTrue(activity.mView.mGame.isWinFinish());
		assertTrue(drawn(activity.mView).contains("Demo completed"));
	}

	// Whether the toolbar draws this icon for the button: each button draws its icon, then its text.
	private static boolean shows(DemoActivity activity, int button, int icon) {
		// Each button draws its icon and then its text, so button b's icon is item 2b; FASTER (3)
		// gives item 6. The bitmap is compared pixel by pixel with the decoded resource.
		Bitmap shown = (Bitmap) drawn(activity.mToolbar).get(2 * button);
		return shown.sameAs(BitmapFactory.decodeResource(activity.getResources(), icon));
	}

	@Test
	public void selectMenuDemoPlaysToTheEnd() throws Exception {
		assertCompleted(demo("Klondike").get(), 600);
	}

	@Test
	public void helpMenuDemoPlaysToTheEnd() throws Exception {
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
				Games.start(Games.PLAY, "Klondike")).setup().get();
		idle(30);
		// Taps the last of the play toolbar's five buttons, picks the first item of the dialog
		// that opens, and then builds the demo from the intent the play screen started.
		tap(play.mToolbar, 4, 5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(play).getNextStartedActivity();
		assertEquals(DemoActivity.class.getName(), intent.getComponent().getClassName());
		assertCompleted(Robolectric.buildActivity(DemoActivity.class, intent).setup().get(), 600);
	}

	@Test
	public void otherDemosReplay() throws Exception {
		assertCompleted(demo("Thirteens").get(), 600);
		assertCompleted(demo("Streets and Alleys").get(), 600);
		assertCompleted(demo("Beleaguered Castle").get(), 600);
	}

	@Test
	public void redealDemoWinsThroughBothRedeals() throws Exception {
		DemoActivity activity = demo("La Belle Lucie").get();
		assertCompleted(activity, 600);
		// After a completed La Belle Lucie demo, the redeal counter must show that both redeals
		// were used.
		assertEquals(2, activity.mView.mGame.mRedealCurrent);
	}

	@Test
	public void pauseAndResume() throws Exception {
		DemoActivity activity = demo("Klondike").get();
		idle(20);
		tap(activity.mToolbar, PAUSE, 4);
		String paused = layout(activity.mView.mGame);
		// Ten paused minutes are far longer than the demo needs, so an unchanged layout shows that
		// no step ran while paused.
		idle(600);
		assertEquals(paused, layout(activity.mView.mGame));
		assertTrue(drawn(activity.mView).contains("Pause"));
		assertTrue(drawn(activity.mToolbar).contains("Resume"));
		tap(activity.mToolbar, PAUSE, 4);
		// Paused and resumed again while a step waits: the step runs once.
		idle(20);
		// Two taps in a row pause and resume before the pending step fires; the demo must still
		// finish normally.
		tap(activity.mToolbar, PAUSE, 4);
		tap(activity.mToolbar, PAUSE, 4);
		assertCompleted(activity, 600);
	}

	@Test
	public void slowerAndFaster() throws Exception {
		DemoActivity activity = demo("Klondike").get();
		// Three taps on faster reach the top speed: the faster icon turns disabled and the stored
		// speed becomes 1.
		for (int i = 0; i < 3; i++)
			tap(activity.mToolbar, FASTER, 4);
		assertTrue(shows(activity, FASTER, R.drawable.icon_fast_disable));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("DemoSpeed", 0));
		// One second a step: the 104 steps of Klondike end before the default speed's 260 seconds.
		assertCompleted(activity, 150);

		activity = demo("Klondike").get();
		// The new demo reads the stored speed, so faster is disabled from the start.
		assertTrue(shows(activity, FASTER, R.drawable.icon_fast_disable));
		// From speed 1, nine taps on slower reach 10. Slower is then disabled and faster is
		// enabled again.
		for (int i = 0; i < 9; i++)
			tap(activity.mToolbar, SLOWER, 4);
		assertFalse(shows(activity, FASTER, R.drawable.icon_fast_disable));
		assertTrue(shows(activity, SLOWER, R.drawable.icon_slow_disable));
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(activity).getInt("DemoSpeed", 0));
	}

	@Test
	public void stopGoesBack() throws Exception {
		DemoActivity activity = demo("Klondike").get();
		idle(10);
		tap(activity.mToolbar, STOP, 4);
		// Stop finishes the activity and releases the wake lock taken while playing.
		assertTrue(activity.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void screenStaysOnWhilePlaying() throws Exception {
		DemoActivity activity = demo("Klondike").get();
		idle(10);
		// The wake lock is held while the demo plays and released once it completes.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertCompleted(activity, 600);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	// A demo resumed after leaving its screen goes on where it was, in one chain of steps.
	@Test
	public void resumeGoesOn() throws Exception {
		ActivityController<DemoActivity> controller = demo("Klondike");
		idle(20);
		// The controller pauses and resumes the same activity, as happens when the user leaves the
		// screen and returns to it.
		controller.pause().resume();
		assertCompleted(controller.get(), 600);
	}
}
