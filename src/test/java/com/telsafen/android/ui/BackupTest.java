/*
 * Robolectric tests of the statistics-and-settings backup. They build Klondike play screens and
 * snapshot the stored statistics as ContentValues, then make a backup from the options screen,
 * through Backup.create or by launching LaunchActivity. After changing settings or statistics they
 * restore the backup and compare against the snapshots. Backups can run on a thread named
 * "Backup", so waitBackup joins it before any assertion reads the file or the last backup time.
 * Opening the options screen, clicking preferences and idling the looper all come from
 * OptionsActivityTest's static helpers.
 */
package com.telsafen.android.ui;

import static com.telsafen.android.ui.OptionsActivityTest.click;
import static com.telsafen.android.ui.OptionsActivityTest.choose;
import static com.telsafen.android.ui.OptionsActivityTest.options;
import static com.telsafen.android.ui.OptionsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.telsafen.android.RealTabShadow;
import com.telsafen.android.select.Games;
import com.telsafen.android.solitaires.Backup;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.PlayActivity;
import com.telsafen.android.solitaires.Settings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadow.class, RealTabShadow.RealTabHost.class, RealTabShadow.RealTabSpec.class })
public class BackupTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	// Joins every live thread named "Backup" and returns at once if there is none. A launch or a
	// win can start the backup on that thread, and without the join an assertion could read the
	// file or time before it is written.
	static void waitBackup() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Backup")) {
				thread.join();
			}
		}
	}

	/** Klondike as the select screen starts it, with its stored statistics; a loss is stored. */
	static GamePlay klondike(boolean lose) throws Exception {
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
				Games.start(Games.PLAY, "Klondike")).create();
		// The game lives on the activity's view and is cast to GamePlay so its statistics and pack
		// can be reached.
		GamePlay game = (GamePlay) controller.get().mView.mGame;
		if (lose) {
			game.mStatistics.lose(game);
			// After the loss the test saves the instance state; the tests rely on this step to put
			// the loss in the stored statistics that a later klondike call reads back.
			controller.saveInstanceState(new Bundle());
		}
		return game;
	}

	// Copies the statistics into a fresh ContentValues, so two snapshots can be compared with
	// assertEquals.
	static ContentValues statistics(GamePlay game) {
		ContentValues values = new ContentValues();
		game.mStatistics.getContentValues(values);
		return values;
	}

	// Creating LaunchActivity may start a daily or first-launch backup, so the helper waits for it
	// before returning.
	static void launch() throws InterruptedException {
		Robolectric.buildActivity(LaunchActivity.class).create();
		waitBackup();
	}

	@Test
	public void backupNowAndRestore() throws Exception {
		// Snapshot with one loss, taken before any backup exists.
		ContentValues stored = statistics(klondike(true));
		OptionsActivity options = options(OptionsActivityTest.select());
		Preference now = options.findPreference(options.getString(R.string.pref_backup_statistics_now));
		Preference restore = options.findPreference(options.getString(R.string.pref_restore_statistics));
		// Restore is disabled until a backup file exists.
		assertFalse(restore.isEnabled());
		click(options, R.string.pref_backup_statistics_now);
		// There is no waitBackup here, so the file must already be written when click returns
		// after idling the main looper.
		assertTrue(Backup.getBackupFile().length() > 6);
		long time = new Settings(mContext).getLastBackupTime();
		// The summary is the "last backup" text, a space, and the saved time in the default
		// locale's date-time format.
		assertEquals(options.getString(R.string.last_backup) + ' '
				+ java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(time)), now.getSummary());
		assertTrue(restore.isEnabled());

		// Autoplay and a second loss are changed after the backup, so the restore has something to
		// undo.
		choose(options, R.string.pref_autoplay, 0);
		klondike(true);
		click(options, R.string.pref_restore_statistics);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OptionsActivityTest.idle();
		// Autoplay reads 1 again and the statistics equal the one-loss snapshot, not two losses,
		// so both were rolled back.
		assertEquals(1, new Settings(mContext).getAutoplay());
		assertEquals(stored, statistics(klondike(false)));
	}

	@Test
	public void backupGivesBackEverySettingAndStatistic() throws Exception {
		// Switches this preference off. In dailyBackup, clicking the same preference stops a
		// launch from moving the last backup time.
		prefs().edit().putBoolean(mContext.getString(R.string.pref_backup_statistics), false).commit();
		ActivityController<PlayActivity> controller = OptionsActivityTest.play(Games.start(Games.PLAY, "Klondike"));
		PlayActivity play = controller.get();
		GamePlay game = (GamePlay) play.mView.mGame;
		game.mStatistics.lose(game);
		game.mStatistics.win(game, 77);
		controller.saveInstanceState(new Bundle());
		ContentValues stored = statistics(game);
		// The preferences are cleared and then given a known set of values, which are snapshotted
		// before Backup.create.
		prefs().edit().clear()
				.putBoolean(mContext.getString(R.string.pref_deal_animation), false)
				.putBoolean(mContext.getString(R.string.pref_animation), false)
				.putBoolean(mContext.getString(R.string.pref_mirror), true)
				.putBoolean(mContext.getString(R.string.pref_hide_pack_size), true)
				.putBoolean(mContext.getString(R.string.pref_movement_sound), true)
				.putBoolean(mContext.getString(R.string.pref_move_by_tapping), true)
				.putBoolean(mContext.getString(R.string.pref_victory_sound), true)
				.putString(mContext.getString(R.string.pref_select_victory_sound), "/music/fanfare.ogg")
				.putString(mContext.getString(R.string.pref_autoplay), "2")
				.putString(mContext.getString(R.string.pref_orientation), "1")
				.putInt(mContext.getString(R.string.pref_sound_level), 7).commit();
		Map<String, ?> settings = prefs().getAll();
		assertTrue(Backup.create(mContext));

		// The game goes on (a card from the stock) and its statistics are cleared; restore brings
		// the statistics and settings back and keeps the game's state.
		prefs().edit().clear().commit();
		game.mStatistics.clear();
		// A standard Klondike deal leaves 24 cards in the stock. This tap moves one, so the final
		// count of 23 shows that restore kept the game's state.
		OptionsActivityTest.tap(play.mView, game.mPack.mBounds);
		OptionsActivityTest.idle();
		// Saves the state so the moved card is stored before the restore runs.
		controller.saveInstanceState(new Bundle());
		assertTrue(Backup.restore(mContext));
		Map<String, ?> restored = prefs().getAll();
		// Keys missing from the snapshot are dropped first, so only the settings that were written
		// must match exactly.
		restored.keySet().retainAll(settings.keySet());
		assertEquals(settings, restored);
		game = klondike(false);
		assertEquals(stored, statistics(game));
		assertEquals(23, game.mPack.mWorkPack.size());
	}

	@Test
	public void dailyBackup() throws Exception {
		Settings settings = new Settings(mContext);
		launch();
		assertTrue(Backup.isBackupExists(mContext));
		// One day in milliseconds: 86,400,000.
		long day = 24 * 60 * 60 * 1000L;
		// The last backup is set to one minute short of a day ago, so a launch must not back up
		// and the time stays unchanged.
		long time = System.currentTimeMillis() - day + 60000;
		settings.setLastBackupTime(time);
		launch();
		assertEquals(time, settings.getLastBackupTime());
		// Two minutes earlier makes the time one minute past a day. The launch then backs up, and
		// the new time is at least the current time, above time + day.
		settings.setLastBackupTime(time -= 120000);
		launch();
		assertTrue(settings.getLastBackupTime() > time + day);

		// After this click, a stale backup time stays unchanged across a launch.
		click(options(OptionsActivityTest.select()), R.string.pref_backup_statistics);
		settings.setLastBackupTime(time);
		launch();
		assertEquals(time, settings.getLastBackupTime());
	}

	@Test
	public void firstLaunchRestoresBackup() throws Exception {
		// A backup is made with autoplay "2" and the preferences are then cleared. Launching must
		// bring autoplay back to 2 and record a backup time.
		prefs().edit().putString(mContext.getString(R.string.pref_autoplay), "2").commit();
		assertTrue(Backup.create(mContext));
		prefs().edit().clear().commit();
		launch();
		assertEquals(2, new Settings(mContext).getAutoplay());
		assertTrue(new Settings(mContext).getLastBackupTime() > 0);
	}
}
