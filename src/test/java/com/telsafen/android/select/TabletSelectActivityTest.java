/*
 * Runs the select flow on an xlarge screen, where LaunchActivity picks TabletSelectActivity, which
 * shows a group list beside a game list. It reuses SelectActivityTest's helpers to check that
 * Favorites is the first group and is shown at start, and that choosing a group fills the game
 * list. It also checks that the search panel appears only for All games and filters that list, and
 * that adding a favorite from the menu updates the game's icon in place.
 */
package com.telsafen.android.select;

import static com.telsafen.android.select.SelectActivityTest.choose;
import static com.telsafen.android.select.SelectActivityTest.launch;
import static com.telsafen.android.select.SelectActivityTest.rows;
import static com.telsafen.android.select.SelectActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.telsafen.android.ui.R;

/** A display over 7 inches: LaunchActivity picks the tablet screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class TabletSelectActivityTest {

	@Test
	public void groupsGamesFavoritesAndSearch() {
		Activity activity = launch(TabletSelectActivity.class);
		ListView groups = (ListView) activity.findViewById(R.id.SelectGroupList);
		ListView games = (ListView) activity.findViewById(R.id.SelectGameList);
		View search = activity.findViewById(R.id.SelectTabletSearchPanel);
		assertEquals("Favorites|All games|Castle|Fans|Klondike|Pairs|", rows(groups));
		assertEquals("Streets and Alleys|", rows(games));
		// Group row 2 is Castle. Row 1, All games, shows the search panel and the game list with
		// letter rows.
		tap(groups, 2);
		assertEquals("Beleaguered Castle|Streets and Alleys|", rows(games));
		assertEquals(View.GONE, search.getVisibility());
		tap(groups, 1);
		assertEquals(View.VISIBLE, search.getVisibility());
		((EditText) activity.findViewById(R.id.TabletGameSearch)).setText("k");
		assertEquals("K|Klondike|", rows(games));
	}

	@Test
	public void gameListIconsRefreshAfterAdd() {
		Activity activity = launch(TabletSelectActivity.class);
		tap((ListView) activity.findViewById(R.id.SelectGroupList), 1);
		ListView games = (ListView) activity.findViewById(R.id.SelectGameList);
		// Idling lets the game list lay out its children, which tap and getChildAt read. After Add
		// is chosen, idling again lets the row refresh before its icon is read.
		shadowOf(Looper.getMainLooper()).idle();
		tap(games, 3);
		choose(3);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView icon = (ImageView) games.getChildAt(3).findViewById(R.id.SelectGameItemIcon);
		assertEquals(R.drawable.icon_game_favorite, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
