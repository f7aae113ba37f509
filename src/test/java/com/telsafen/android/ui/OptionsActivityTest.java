/*
 * Robolectric tests that drive the options screen as a user would. They open it from the menu of
 * the select or play screen, click or choose preferences through the list and its dialogs, then
 * check the game, the play screen or the stored preferences. The static helpers are shared with
 * BackupTest. Each acting helper ends with idle(), so posted work such as animations, dialogs and
 * preference writes has run before the next assertion.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsafen.android.RealTabShadow;
import com.telsafen.android.select.Games;
import com.telsafen.android.select.SelectActivity;
import com.telsafen.android.solitaires.Backup;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.PlayActivity;
import com.telsafen.android.solitaires.Wins;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadow.class, RealTabShadow.RealTabHost.class, RealTabShadow.RealTabSpec.class })
public class OptionsActivityTest {

	static void idle() {
		// Advances the main looper's clock by 30 seconds and runs every task due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	static SelectActivity select() {
		// setup() takes the activity through create, start and resume, so its views and menu are
		// ready.
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
		idle();
		return select;
	}

	static ActivityController<PlayActivity> play(Intent intent) {
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Picks the item of the screen's options menu that has this title. */
	static void menu(Activity screen, int title) {
		// A fresh RoboMenu is filled by the screen's own onCreateOptionsMenu. Every item whose
		// title matches is selected; if no title matches, nothing happens.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(screen.getString(title))) {
				screen.onMenuItemSelected(0, item);
			}
		}
		idle();
	}

	/** Opens the options screen from the screen's options menu, as the program starts it. */
	static OptionsActivity options(Activity screen) {
		menu(screen, R.string.options_menu_item);
		// The menu click only records the intent it started. Building OptionsActivity from that
		// intent gives the options screen the same extras the program passes.
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		idle();
		return options;
	}

	/** Clicks the preference with this key in the options list. */
	static void click(OptionsActivity options, int key) {
		ListView list = options.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items are compared by identity with the preference found for the key, so a
			// key that is not in the list clicks nothing.
			if (adapter.getItem(i) == options.findPreference(options.getString(key))) {
				shadowOf(list).performItemClick(i);
			}
		}
		idle();
	}

	/** Chooses an item of a list preference. */
	static void choose(OptionsActivity options, int key, int item) {
		click(options, key);
		// The click opened the list preference's dialog; picking the item by position stores that
		// entry's value.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static SharedPreferences prefs() {
		// These are the default shared preferences of the application.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void tap(View view, Rect r) {
		// Down and up carry the same time and the centre of r, so the view sees a tap rather than
		// a drag.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	@Test
	public void gameScreenOptions() throws Exception {
		ActivityController<PlayActivity> controller = play(Games.start(Games.PLAY, "Klondike"));
		PlayActivity play = controller.get();
		GamePlay game = (GamePlay) play.mView.mGame;
		// The game's own autoplay type, kept to compare with the middle list item below.
		int own = game.getAutoplayType();
		int width = play.mView.getWidth();
		Rect pack = new Rect(game.mPack.mBounds);
		// The SoundPool is a private field, so it is read by reflection to check which sounds
		// played.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(play, "mSoundPool"));
		tap(play.mView, pack);
		// With the default settings, a tap on the pack animates the card and plays no move sound.
		assertTrue(play.mCardMoveView.isAnimation());
		idle();
		assertFalse(sounds.wasResourcePlayed(R.raw.move));

		OptionsActivity options = options(play);
		for (int key : new int[] { R.string.pref_animation, R.string.pref_deal_animation, R.string.pref_mirror,
				R.string.pref_hide_pack_size, R.string.pref_hide_pack_redeal, R.string.pref_move_by_tapping,
				R.string.pref_movement_sound }) {
			// Each click flips one switch from its default.
			click(options, key);
		}
		int[] autoplay = new int[3];
		// Items are chosen in the order 0, 2, 1, but results are stored by item index. Saving,
		// pausing and resuming makes the game pick up each choice: item 0 gives 0, item 1 the
		// game's own type, and item 2 gives 3.
		for (int i : new int[] { 0, 2, 1 }) {
			choose(options, R.string.pref_autoplay, i);
			controller.saveInstanceState(new Bundle()).pause().resume();
			autoplay[i] = game.getAutoplayType();
		}
		assertArrayEquals(new int[] { 0, own, 3 }, autoplay);
		assertFalse(game.isAnimation());
		assertFalse(game.isDealAnimation());
		assertTrue(game.isHidePackSize());
		assertTrue(game.isHidePackRedeal());
		assertTrue(play.isMoveByTapping());
		// Mirroring moves the pack into the right half of the view.
		assertTrue(game.mPack.mBounds.left > width / 2);

		tap(play.mView, game.mPack.mBounds);
		assertFalse(play.mCardMoveView.isAnimation());
		// The default sound level shown is 5, and the volume is the level divided by 10, so 0.5;
		// soundLevel shows 3 giving 0.3.
		assertEquals(0.5f, sounds.getResourcePlaybacks(R.raw.move).get(0).leftVolume, 0);
	}

	@Test
	public void selectScreenOptions() throws Exception {
		SelectActivity select = select();
		OptionsActivity options = options(select);
		choose(options, R.string.pref_orientation, 2);
		choose(options, R.string.pref_game_item_click, 1);
		choose(options, R.string.pref_landscape_toolbar_key, 1);
		// Delivers an OK result from the options screen so the select screen reapplies the
		// settings; orientation item 2 gives landscape.
		shadowOf((Activity) select).receiveResult(options.getIntent(), Activity.RESULT_OK, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, select.getRequestedOrientation());

		ListView list = (ListView) select.findViewById(R.id.AllGamesList);
		// With the chosen game-click item, one click on list row 1 starts PlayActivity.
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf((Activity) select).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());

		// The landscape qualifier makes the play screen use its landscape layout. There the
		// toolbar's right edge meets its parent's width and its left edge is past 0.
		RuntimeEnvironment.setQualifiers("+land");
		PlayActivity play = play(intent).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		View toolbar = play.findViewById(R.id.GameToolbar);
		assertEquals(((View) toolbar.getParent()).getWidth(), toolbar.getRight());
		assertTrue(toolbar.getLeft() > 0);
	}

	@Test
	public void soundLevel() {
		OptionsActivity options = options(select());
		String key = options.getString(R.string.pref_sound_level);
		click(options, R.string.pref_sound_level);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) dialog.findViewById(R.id.SoundLevelText);
		// The dialog opens at level 5 when no level is stored.
		assertEquals("5", text.getText().toString());
		((SeekBar) dialog.findViewById(R.id.SoundLevelSpinner)).setProgress(3);
		// Moving the seek bar updates the text at once, before any button is pressed.
		assertEquals("3", text.getText().toString());
		View test = dialog.findViewById(R.id.SoundLevelTest);
		test.performClick();
		// The test button plays through its own click listener's SoundPool, not the activity's.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(
				shadowOf(test).getOnClickListener(), "mSoundPool"));
		assertEquals(0.3f, sounds.getResourcePlaybacks(R.raw.move).get(0).leftVolume, 0);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel leaves the key absent, so the level falls back to 5.
		assertFalse(prefs().contains(key));

		click(options, R.string.pref_sound_level);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.SoundLevelSpinner)).setProgress(8);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK stores the seek bar's value as an int.
		assertEquals(8, prefs().getInt(key, 0));
	}

	@Test
	public void victorySoundAfterWin() throws Exception {
		PlayActivity play = play(Games.start(Games.PLAY, "Klondike")).get();
		OptionsActivity options = options(play);
		ContentValues file = new ContentValues();
		file.put(MediaStore.Audio.Media.DISPLAY_NAME, "fanfare.mp3");
		file.put(MediaStore.Audio.Media.TITLE, "Fanfare");
		// A row in the shadow media provider makes the song appear in the picker at position 1.
		options.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file);
		click(options, R.string.pref_select_victory_sound);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fanfare", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(1);
		String path = prefs().getString(options.getString(R.string.pref_select_victory_sound), "");
		// The stored value is the chosen song's file path, not its title.
		assertTrue(path.endsWith(".mp3"));
		click(options, R.string.pref_victory_sound);

		// Any source reports a 100,000 ms duration, so the player can be prepared. The create
		// listener captures the player, because it is built inside the app.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		// These two calls end the game in a win, which must start the victory sound from the
		// stored path.
		Wins.lastMove(play);
		((GamePlay) play.mView.mGame).doCommand(105);
		idle();
		assertEquals(DataSource.toDataSource(path), shadowOf(player[0]).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
		// The win also made the daily backup, as none was made before.
		BackupTest.waitBackup();
		assertTrue(Backup.isBackupExists(play));
		// The win dialog is kept in a static until it is dismissed: later tests need it gone.
		ShadowDialog.getLatestDialog().dismiss();
	}

	@Test
	public void translateAndAbout() {
		SelectActivity select = select();
		menu(select, R.string.translate);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(select.getString(R.string.translate_message), shadowOf(dialog).getMessage());
		// Accepting the translate dialog starts an ACTION_VIEW intent that carries a data URI.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf((Activity) select).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertNotNull(intent.getData());

		menu(select, R.string.about);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(select.getString(R.string.about), shadowOf(dialog).getTitle());
		// The about dialog shows a custom view rather than a plain message.
		assertNotNull(shadowOf(dialog).getView());
	}

	@Test
	public void gameScreenOrientation() throws Exception {
		PlayActivity play = play(Games.start(Games.PLAY, "Klondike")).get();
		OptionsActivity options = options(play);
		choose(options, R.string.pref_orientation, 2);
		// The play screen reapplies the orientation from the OK result just as the select screen
		// does.
		shadowOf((Activity) play).receiveResult(options.getIntent(), Activity.RESULT_OK, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
	}
}
