/*
 * Drives the phone select screen under Robolectric from LaunchActivity. It checks the favorites,
 * group tree and alphabetical game tabs, the search, the per-game menu and its commands, favorites
 * kept in shared preferences across a new launch, and the start of PlayActivity. The static
 * helpers read list rows through their adapters, simulate taps, long presses and menu choices, and
 * switch tabs, and TabletSelectActivityTest reuses several of them. Preferences written with prefs
 * within a test are read by any later launch in that test.
 */
package com.telsafen.android.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.RealTabShadow;
import com.telsafen.android.solitaires.PlayActivity;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.R;
import com.telsafen.android.ui.Title;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadow.class, RealTabShadow.RealTabHost.class, RealTabShadow.RealTabSpec.class })
public class SelectActivityTest {

	/** Starts LaunchActivity and the select screen it asks for. */
	static Activity launch(Class<? extends Activity> expected) {
		// LaunchActivity starts the select screen for a result. The recorded intent is reused, so
		// the select activity gets the same extras, and the class check fails the test if the
		// other screen was chosen.
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent intent = shadowOf(launch).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static void prefs(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	/** The text of every row of the list, as its adapter draws it. */
	static String rows(AbsListView list) {
		StringBuilder text = new StringBuilder();
		// getView with a null convertView makes a new row for every position, so rows outside the
		// visible area are read too. Each row ends with a bar, so an empty list gives the empty
		// string.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			text.append(text(list.getAdapter().getView(i, null, list))).append('|');
		return text.toString();
	}

	static CharSequence text(View row) {
		// Rows that are a plain TextView give their text directly; game rows are read from
		// SelectGameItemText, and rows without it from SelectGroupItemText.
		if (row instanceof TextView)
			return ((TextView) row).getText();
		View text = row.findViewById(R.id.SelectGameItemText);
		return ((TextView) (text != null ? text : row.findViewById(R.id.SelectGroupItemText))).getText();
	}

	static void tap(AbsListView list, int position) {
		// The position is used directly as the child index, which assumes the list's first row is
		// at the top. The item id comes from the adapter.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	static void longPress(AbsListView list, int position) {
		// Unlike tap, the child index here is offset by the first visible position. Both events
		// hit the row's centre, and idling the looper for two seconds between down and up lets the
		// long-press timeout fire, so the list handles a long click rather than a tap.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The open menu's title and items. */
	static String menu() {
		// Gives the latest AlertDialog as its title, a colon, then each list item followed by a
		// bar, e.g. Klondike:Play|Demo|Rules|Add to favorites|.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		StringBuilder text = new StringBuilder(shadowOf(dialog).getTitle()).append(':');
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			text.append(dialog.getListView().getItemAtPosition(i)).append('|');
		return text.toString();
	}

	static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** Shows the tab page of the tag as a tap on its tab does, and returns the view of the id. */
	static <T extends View> T page(SelectActivity activity, String tag, int id) {
		// Switching the tab and idling the looper lets the page be shown and laid out before the
		// view is looked up; the generic findViewById returns the view as T.
		activity.getTabHost().setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(id);
	}

	@Test
	public void threeTabs() {
		// Both preferences are set before launch, so the favorites page opens with a Last game
		// section and a Favorites section, as the asserted rows show.
		prefs(Favorites.FAVORITES_KEY, "00000100");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(GameResources.LAST_GAME_ID, 0x200).commit();
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		assertEquals(3, activity.getTabHost().getTabWidget().getTabCount());
		ListView favorites = list(activity, R.id.favorites_list);
		// At first only the favorites page is visible, and the tree's list stays gone until its
		// tab is chosen.
		assertEquals(View.VISIBLE, favorites.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.game_tree_list).getVisibility());
		assertEquals("Last game|Beleaguered Castle|Favorites|Klondike|Thirteens|", rows(favorites));
		ExpandableListView tree = page(activity, "game_tree", R.id.game_tree_list);
		assertEquals(View.GONE, favorites.getVisibility());
		assertEquals("Castle|Fans|Klondike|Pairs|", rows(tree));
		// The groups expand in place, so Thirteens becomes row 6 of the tree adapter: Castle, its
		// two games, Fans, Klondike, Pairs, Thirteens.
		tree.expandGroup(0);
		tree.expandGroup(3);
		assertEquals("Castle|Beleaguered Castle|Streets and Alleys|Fans|Klondike|Pairs|Thirteens|", rows(tree));
		ImageView thirteens = (ImageView) tree.getAdapter().getView(6, null, tree)
				.findViewById(R.id.SelectGameItemIcon);
		// The icon is matched by the resource id its drawable was created from, and Thirteens gets
		// the favorite icon because of the stored favorites.
		assertEquals(R.drawable.icon_game_favorite, shadowOf(thirteens.getDrawable()).getCreatedFromResId());
		// On the alphabetical page each game is preceded by a row with its first letter.
		assertEquals("B|Beleaguered Castle|K|Klondike|L|La Belle Lucie|S|Streets and Alleys|T|Thirteens|",
				rows(page(activity, "game_list", R.id.AllGamesList)));
	}

	@Test
	public void searchFiltersAndClears() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		ListView games = page(activity, "game_list", R.id.AllGamesList);
		EditText search = (EditText) activity.findViewById(R.id.GameSearch);
		// Matching ignores case and the leading space and finds st inside a word, so Beleaguered
		// Castle matches through Castle and Streets and Alleys matches at its start.
		search.setText(" st");
		assertEquals("B|Beleaguered Castle|S|Streets and Alleys|", rows(games));
		// 4 rows are two letters plus two games. With the search cleared all 10 rows return: five
		// letters and five games.
		assertEquals(4, games.getCount());
		Spanned name = (Spanned) text(games.getAdapter().getView(3, null, games));
		// The matched part of the name carries an UnderlineSpan, and reading its range back shows
		// that it covers the capital St of the name as shown.
		UnderlineSpan mark = name.getSpans(0, name.length(), UnderlineSpan.class)[0];
		assertEquals("St", name.subSequence(name.getSpanStart(mark), name.getSpanEnd(mark)).toString());
		search.setText("");
		assertEquals(10, games.getCount());
	}

	@Test
	public void tapOpensMenuOrPlaysAtOnce() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		ListView games = page(activity, "game_list", R.id.AllGamesList);
		// Row 3 of the alphabetical list is Klondike.
		tap(games, 3);
		assertEquals("Klondike:Play|Demo|Rules|Add to favorites|", menu());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// With the item-click preference at "1", a tap starts the game at once and opens no menu,
		// so the latest dialog is still the earlier one.
		prefs(activity.getString(R.string.pref_game_item_click), "1");
		tap(games, 3);
		assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog());
		Intent play = shadowOf((Activity) activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// PlayActivity receives the chosen game by name in the Name extra.
		assertEquals("Klondike", play.getStringExtra("Name"));
	}

	@Test
	public void longPressOpensMenu() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		ExpandableListView tree = page(activity, "game_tree", R.id.game_tree_list);
		tree.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		// With Castle expanded, row 2 is Streets and Alleys, which is a favorite from the start,
		// so its menu offers Remove.
		longPress(tree, 2);
		assertEquals("Streets and Alleys:Play|Demo|Rules|Remove from favorites|", menu());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0 is the Castle group row; a long press there opens no game menu, so the latest
		// dialog is unchanged.
		longPress(tree, 0);
		assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void addToFavoritesKeptAcrossRestarts() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		tap(page(activity, "game_list", R.id.AllGamesList), 3);
		// Item 3 of Klondike's menu is Add to favorites; afterwards the favorites list shows
		// Klondike before Streets and Alleys.
		choose(3);
		assertEquals("Klondike is added to favorites", ShadowToast.getTextOfLatestToast());
		assertEquals("Klondike|Streets and Alleys|", rows(list(activity, R.id.favorites_list)));
		// The menu offers Add only for a game that is no favorite; the command itself refuses a second one.
		activity.mCurrentItem = activity.mGames.getGameById(0);
		activity.doCommand(117);
		assertEquals("Klondike is already in favorites", ShadowToast.getTextOfLatestToast());
		// A new launch reads the favorites back from preferences and shows that Klondike was
		// stored once.
		assertEquals("Klondike|Streets and Alleys|", rows(list(launch(SelectActivity.class), R.id.favorites_list)));
	}

	@Test
	public void defaultFavoriteRemovedAfterYesForGood() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		ListView favorites = list(activity, R.id.favorites_list);
		assertEquals("Streets and Alleys|", rows(favorites));
		tap(favorites, 0);
		// For a favorite, item 3 asks for confirmation first, and only the positive button removes
		// the game.
		choose(3);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove Streets and Alleys from favorites?", shadowOf(question).getMessage());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work queued by the click run before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", rows(favorites));
		assertEquals("", rows(list(launch(SelectActivity.class), R.id.favorites_list)));
	}

	@Test
	public void tenStartsInARowMakeAFavorite() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		prefs(activity.getString(R.string.pref_game_item_click), "1");
		ListView games = page(activity, "game_list", R.id.AllGamesList);
		// Five Klondike starts, then one start of the game at row 9 to break the run, then nine
		// more Klondike starts. Ten starts in a row are needed, so the ninth leaves Klondike no
		// favorite and the tenth makes it one.
		for (int i = 0; i < 5; i++)
			tap(games, 3);
		tap(games, 9);
		for (int i = 0; i < 9; i++)
			tap(games, 3);
		assertFalse(activity.mGames.isFavorite(0));
		tap(games, 3);
		assertTrue(activity.mGames.isFavorite(0));
		// The favorites page then lists Klondike under Last game.
		assertEquals("Last game|Klondike|Favorites|Streets and Alleys|", rows(list(activity, R.id.favorites_list)));
	}

	@Test
	public void rulesShowHelpText() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		// Row 7 is Streets and Alleys. Menu item 2 is Rules, which opens a dialog titled with the
		// game's name and holding its help text.
		tap(page(activity, "game_list", R.id.AllGamesList), 7);
		choose(2);
		AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Streets and Alleys", shadowOf(rules).getTitle());
		String help = shadowOf(rules).getMessage().toString();
		assertTrue(help.startsWith("Streets and Alleys. All 52 cards are dealt face up into eight piles"));
		assertTrue(help.endsWith("but the Aces have to be dug out first."));
	}

	@Test
	public void playOpensGameAndReturnReappliesOrientation() {
		SelectActivity activity = (SelectActivity) launch(SelectActivity.class);
		tap(page(activity, "game_list", R.id.AllGamesList), 1);
		choose(0);
		// Play starts PlayActivity for a result with request code 1001. Building the game from
		// that intent checks that its title begins with the chosen game's name.
		ShadowActivity.IntentForResult play = shadowOf((Activity) activity).getNextStartedActivityForResult();
		assertEquals(1001, play.requestCode);
		PlayActivity game = Robolectric.buildActivity(PlayActivity.class, play.intent).setup().get();
		assertTrue(((Title) game.findViewById(R.id.GameTitle)).getText().toString()
				.startsWith("Beleaguered Castle"));
		// The orientation preference is changed while the game is open; receiving the result makes
		// the select screen apply it again, here as landscape.
		prefs(activity.getString(R.string.pref_orientation), "2");
		shadowOf((Activity) activity).receiveResult(play.intent, Activity.RESULT_OK, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}
