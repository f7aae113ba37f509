/*
 * Plays Klondike and La Belle Lucie on the game screen under Robolectric. The tests cover the
 * deal, drags, the stock, autoplay, undo and redo, the game-menu dialogs, statistics, the win and
 * dead-end questions, redeals, saving on pause, the options menu and the title timer. open builds
 * PlayActivity from a Games.start intent and keeps the controller, activity and GamePlay in fields
 * that the helpers read. Most tests call openDeal for a known layout, then drag cards or place
 * them directly with arrange. After each touch the main looper is advanced so animations and
 * autoplay settle before checks. Dialogs are read through the latest AlertDialog shadow.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telsafen.android.select.Games;
import com.telsafen.android.theme.CardSettingsActivity;
import com.telsafen.android.ui.OptionsActivity;
import com.telsafen.android.ui.R;
import com.telsafen.android.ui.Title;

/**
 * Plays Klondike on the game screen as a player does: touches on the game view and the toolbar,
 * answers in the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
	// the five toolbar buttons of a narrow screen: undo, redo, game menu, move menu, help menu
	static final int UNDO = 0, REDO = 1, GAME_MENU = 2;
	/**
	 * Item indexes in the list dialog opened by the game-menu button, passed to menu together with
	 * GAME_MENU.
	 */
	static final int NEW_GAME = 0, RESTART = 1, STATISTICS = 2;

	/**
	 * Set by open and replaced whenever a test opens the game again, as savedOnPauseAndRestored
	 * does.
	 */
	ActivityController<PlayActivity> mController;
	PlayActivity mActivity;
	GamePlay mGame;

	void open() throws Exception {
		open("Klondike");
	}

	void open(String name) throws Exception {
		mController = Robolectric.buildActivity(PlayActivity.class, Games.start(Games.PLAY, name)).setup();
		mActivity = mController.get();
		mGame = (GamePlay) mActivity.mView.mGame;
	}

	/** With the frames paused the clock no longer jumps to the end of each card's flight. */
	void openForHalfSecond() throws Exception {
		ShadowChoreographer.setPaused(true);
		open();
		// Half a second lets the deal begin but not finish, so firstDeal sees an animation running
		// and more than 24 cards still in the stock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	void setOption(int key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(key), value).commit();
	}

	static android.content.Context app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** Opens the game, then deals game number 168 or 8 at once and without autoplay, as a known layout. */
	void openDeal(int number) throws Exception {
		open();
		idle();
		// The move list is cleared before the fixed deal replaces the one dealt at start.
		mGame.mMoves.Reset();
		mGame.DealStart(number, false, null);
		idle();
	}

	Pile pile(int group, int n) {
		// In these tests group 0 holds the foundations, group 1 the tableau or fans, and group 2
		// the waste.
		return mGame.mGroup[group].mPile[n];
	}

	static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Drags the cards of from so that the dragged card covers the top card of to. */
	void drag(Pile from, Pile to) {
		// The press lands 4 px inside the bottom edge of from's card bounds, so it falls within
		// the bounds and not on their border.
		touch(mActivity.mView, MotionEvent.ACTION_DOWN, from.mCardBounds.centerX(), from.mCardBounds.bottom - 4);
		// Moving to the bottom edge of to's card bounds puts the dragged card over to's top card.
		touch(mActivity.mView, MotionEvent.ACTION_MOVE, to.mCardBounds.centerX(), to.mCardBounds.bottom);
		touch(mActivity.mView, MotionEvent.ACTION_UP, to.mCardBounds.centerX(), to.mCardBounds.bottom);
		idle();
	}

	void tap(int x, int y) {
		touch(mActivity.mView, MotionEvent.ACTION_DOWN, x, y);
		touch(mActivity.mView, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	View toolbar() {
		return mActivity.findViewById(R.id.GameToolbar);
	}

	void tool(int button) {
		View toolbar = toolbar();
		// This is the middle of button b of five in integer math: on a 320 px toolbar, b = 2 gives
		// 320 * 5 / 10 = 160.
		int x = toolbar.getWidth() * (2 * button + 1) / 10;
		touch(toolbar, MotionEvent.ACTION_DOWN, x, toolbar.getHeight() / 2);
		touch(toolbar, MotionEvent.ACTION_UP, x, toolbar.getHeight() / 2);
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void answer(int button) {
		// button is one of AlertDialog's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
		dialog().getButton(button).performClick();
		idle();
	}

	void menu(int button, int item) {
		tool(button);
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static String top(Pile pile) {
		Card card = pile.lastElement();
		// An empty pile gives "-"; otherwise the result is suit and value joined by a slash, such
		// as "3/10".
		return card == null ? "-" : card.mSuit + "/" + card.mValue;
	}

	int cards(int group) {
		int n = 0;
		for (Pile pile : mGame.mGroup[group].mPile)
			n += pile.size();
		return n;
	}

	@Test
	public void firstDeal() throws Exception {
		openForHalfSecond();
		assertTrue(mActivity.mCardMoveView.isAnimation());
		assertTrue(mGame.mPack.mWorkPack.size() > 24);
		ShadowChoreographer.setPaused(false);
		idle();
		assertTrue(mGame.mStarted);
		assertEquals(28, cards(0) + cards(1));
		assertEquals(24, mGame.mPack.mWorkPack.size());
	}

	@Test
	public void firstDealWithoutAnimation() throws Exception {
		setOption(R.string.pref_deal_animation, false);
		openForHalfSecond();
		assertFalse(mActivity.mCardMoveView.isAnimation());
		assertEquals(28, cards(0) + cards(1));
		assertEquals(24, mGame.mPack.mWorkPack.size());
	}

	@Test
	public void dragCardAndRun() throws Exception {
		setOption(R.string.pref_movement_sound, true);
		openDeal(8);
		// The activity's private SoundPool is read by reflection. Clearing it first drops the
		// deal's sounds, so only the drag's playbacks are counted.
		SoundPool sounds = ReflectionHelpers.getField(mActivity, "mSoundPool");
		shadowOf(sounds).clearPlayed();
		// 10 of hearts onto the jack of spades: one take sound and one move sound
		drag(pile(1, 5), pile(1, 1));
		assertEquals("3/10", top(pile(1, 1)));
		assertEquals("1/9", top(pile(1, 5)));
		assertTrue(pile(1, 5).lastElement().mOpen);
		assertEquals(2, shadowOf(sounds).getResourcePlaybacks(R.raw.move).size());
		// the run jack of spades, 10 of hearts onto the queen of hearts
		drag(pile(1, 1), pile(1, 0));
		assertEquals(3, pile(1, 0).size());
		assertEquals("3/10", top(pile(1, 0)));
		assertEquals("2/8", top(pile(1, 1)));
		// 8 of spades onto the 5 of spades goes back
		drag(pile(1, 2), pile(1, 3));
		// An illegal drop returns the eight to its pile, and the target keeps its five.
		assertEquals("0/8", top(pile(1, 2)));
		assertEquals("0/5", top(pile(1, 3)));
	}

	@Test
	public void openAndRecycleStock() throws Exception {
		openDeal(8);
		Pile waste = pile(2, 0);
		Rect stock = mGame.mPack.mBounds;
		// Each tap on the stock moves one card to the waste, so the 24-card stock drops to 23.
		tap(stock.centerX(), stock.centerY());
		assertEquals(23, mGame.mPack.mWorkPack.size());
		assertEquals("2/6", top(waste));
		while (mGame.mPack.mWorkPack.size() > 0)
			tap(stock.centerX(), stock.centerY());
		int left = waste.size();
		// Once the stock is empty, a further tap turns the whole waste back into the stock, card
		// for card.
		tap(stock.centerX(), stock.centerY());
		assertEquals(0, waste.size());
		assertEquals(left, mGame.mPack.mWorkPack.size());
	}

	@Test
	public void autoplayToFoundations() throws Exception {
		openDeal(168);
		// 7 of clubs onto the 8 of hearts opens the ace of diamonds; both red aces go up
		drag(pile(1, 5), pile(1, 6));
		assertEquals(2, cards(0));
		assertEquals("0/10", top(pile(1, 5)));
	}

	@Test
	public void undoAndRedo() throws Exception {
		openDeal(8);
		// The flag is cleared first, so the later check sees only invalidations caused by the
		// drag.
		shadowOf(toolbar()).clearWasInvalidated();
		drag(pile(1, 5), pile(1, 1));
		// the undo button is drawn enabled
		assertTrue(shadowOf(toolbar()).wasInvalidated());
		tool(UNDO);
		assertEquals("3/10", top(pile(1, 5)));
		assertEquals("0/11", top(pile(1, 1)));
		// Undo also closes the card below the ten again, which the drag had turned face up.
		assertFalse(pile(1, 5).getCard(4).mOpen);
		tool(REDO);
		assertEquals("3/10", top(pile(1, 1)));
		assertEquals("1/9", top(pile(1, 5)));

		// a finger that slides off undo leaves it drawn unpressed and undoes nothing
		View toolbar = toolbar();
		// x is the middle of the first of five buttons, width / 10, so 7 * x is the middle of the
		// fourth.
		int x = toolbar.getWidth() / 10, y = toolbar.getHeight() / 2;
		touch(toolbar, MotionEvent.ACTION_DOWN, x, y);
		touch(toolbar, MotionEvent.ACTION_MOVE, 7 * x, y);
		// A one-element array lets the anonymous canvas count drawRect calls.
		final int[] rects = new int[1];
		toolbar.draw(new Canvas(Bitmap.createBitmap(toolbar.getWidth(), toolbar.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect rect, Paint paint) {
				rects[0]++;
			}
		});
		// The test expects exactly one rectangle once the finger has left undo.
		assertEquals(1, rects[0]);
		touch(toolbar, MotionEvent.ACTION_UP, 7 * x, y);
		// Lifting over another button undoes nothing: the ten stays on pile 1.
		assertEquals("3/10", top(pile(1, 1)));
	}

	static int card(int suit, int value) {
		// Values run from 1 to 13 and stay below 16, so codes never collide; the largest, card(3,
		// 13), is 61 and fits in arrange's 64 slots.
		return suit * 16 + value;
	}

	/**
	 * Lays the cards out: foundation i holds suit i from the ace to foundation[i], the tableau
	 * piles hold the given cards (only the last face up), the other cards go to the stock.
	 */
	void arrange(int[] foundation, int[]... tableau) {
		// The array has one slot per code from 0 to 63. Every card is collected by its code from
		// all piles and from the stock, leaving them empty.
		Card[] cards = new Card[64];
		for (Pile pile : mGame.mPiles)
			while (pile.size() > 0) {
				Card c = pile.removeLast();
				cards[card(c.mSuit, c.mValue)] = c;
			}
		for (Card c : mGame.mPack.mWorkPack)
			cards[card(c.mSuit, c.mValue)] = c;
		mGame.mPack.mWorkPack.clear();
		for (int suit = 0; suit < 4; suit++)
			for (int value = 1; value <= foundation[suit]; value++)
				put(pile(0, suit), cards, card(suit, value), true);
		for (int i = 0; i < tableau.length; i++)
			for (int j = 0; j < tableau[i].length; j++)
				put(pile(1, i), cards, tableau[i][j], j == tableau[i].length - 1);
		// The cards not placed go to the stock in ascending code order.
		for (Card c : cards)
			if (c != null)
				mGame.mPack.mWorkPack.add(c);
		// The lists were edited directly rather than through moves, so Correct is called on every
		// pile and on the pack afterwards.
		for (Pile pile : mGame.mPiles)
			pile.Correct();
		mGame.mPack.Correct();
	}

	static void put(Pile pile, Card[] cards, int n, boolean open) {
		// The slot is cleared so the card is not also added to the stock at the end.
		cards[n].mOpen = open;
		pile.add(cards[n]);
		cards[n] = null;
	}

	@Test
	public void newGameAndRestart() throws Exception {
		openDeal(8);
		drag(pile(1, 5), pile(1, 1));
		menu(GAME_MENU, RESTART);
		assertEquals(app().getString(R.string.restart_question), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Restart brings back the dealt layout and leaves nothing to undo.
		assertEquals("3/10", top(pile(1, 5)));
		assertEquals("0/11", top(pile(1, 1)));
		assertFalse(mGame.mMoves.isUndoAvailable());
		drag(pile(1, 5), pile(1, 1));
		int number = mGame.getGameNumber();
		menu(GAME_MENU, NEW_GAME);
		assertEquals(app().getString(R.string.start_question), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The game left for a new one after a move counts as a loss, 1 of 1 games.
		assertEquals("1 (100.00%)", mGame.mStatistics.getLosses());
		assertTrue(mGame.getGameNumber() != number);
		assertEquals(24, mGame.mPack.mWorkPack.size());
	}

	@Test
	public void statisticsViewAndClear() throws Exception {
		openDeal(8);
		// Here the new game is confirmed with no move made, and the statistics still show one
		// loss.
		menu(GAME_MENU, NEW_GAME);
		answer(AlertDialog.BUTTON_POSITIVE);
		menu(GAME_MENU, STATISTICS);
		assertEquals("1 (100.00%)", text(dialog(), R.id.StatisticsLosses));
		AlertDialog statistics = dialog();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.clear_question), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming the clear question opens a new statistics dialog that shows zero games.
		assertTrue(dialog() != statistics);
		assertEquals("0", text(dialog(), R.id.StatisticsTotal));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertEquals("0", mGame.mStatistics.getTotal());
	}

	static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void winDialog() throws Exception {
		openDeal(8);
		// Three foundations are complete and suit 3 stops at the queen. Its king alone on tableau
		// pile 0 makes one drag win the game.
		arrange(new int[] { 13, 13, 13, 12 }, new int[] { card(3, 13) });
		drag(pile(1, 0), pile(0, 3));
		// The win dialog shows its message in the statistics layout's game-name view.
		assertEquals(app().getString(R.string.win_message), text(dialog(), R.id.StatisticsGameName));
		assertEquals("1 (100.00%)", mGame.mStatistics.getWins());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The positive answer deals a new Klondike game: 24 cards in the stock and 28 on the
		// table.
		assertEquals(24, mGame.mPack.mWorkPack.size());
		assertEquals(28, cards(0) + cards(1));
		arrange(new int[] { 13, 13, 13, 12 }, new int[] { card(3, 13) });
		drag(pile(1, 0), pile(0, 3));
		assertEquals("2 (100.00%)", mGame.mStatistics.getWins());
		answer(AlertDialog.BUTTON_NEGATIVE);
		// The negative answer to the win dialog finishes the activity.
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void deadEndQuestion() throws Exception {
		openDeal(8);
		// 39 foundation cards and 13 tableau cards place all 52, so the stock is empty. Dragging
		// the ten of suit 3 up leaves a position where the dead-end question appears.
		arrange(new int[] { 10, 10, 10, 9 },
				new int[] { card(0, 11), card(1, 11), card(0, 13), card(1, 13), card(0, 12), card(1, 12), card(3, 12) },
				new int[] { card(2, 11), card(3, 11), card(2, 13), card(3, 13), card(2, 12) },
				new int[] { card(3, 10) });
		drag(pile(1, 2), pile(0, 3));
		assertEquals(app().getString(R.string.no_moves_start_question), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Accepting a new game counts the abandoned one as a loss and deals a fresh stock of 24.
		assertEquals("1 (100.00%)", mGame.mStatistics.getLosses());
		assertEquals(24, mGame.mPack.mWorkPack.size());
	}

	@Test
	public void lastStockCardIsAMove() throws Exception {
		openDeal(8);
		// Hearts on the tableau; the stock holds the five of hearts over the ace, which is the
		// only card that can go anywhere.
		arrange(new int[] { 13, 13, 13, 0 }, new int[] { card(3, 2) }, new int[] { card(3, 3) },
				new int[] { card(3, 4) }, new int[] { card(3, 6) }, new int[] { card(3, 7) }, new int[] { card(3, 8) },
				new int[] { card(3, 9), card(3, 10), card(3, 11), card(3, 12), card(3, 13) });
		// 39 foundation cards and 11 tableau cards leave two cards for the stock.
		assertEquals(2, mGame.mPack.mWorkPack.size());
		// Button 3 of five opens the move menu.
		tool(3);
		PlayScreen.choose(app().getString(R.string.available_moves_menu_item));
		assertEquals(app().getString(R.string.only_stock_available), message());
	}

	@Test
	public void titleShowsNameAndTimer() throws Exception {
		open();
		idle();
		// Thread.sleep lets real time pass, which idleFor alone does not. The title must then show
		// a time other than 0:00.
		Thread.sleep(1100);
		idle();
		String title = ((Title) mActivity.findViewById(R.id.GameTitle)).getText().toString();
		// The regex requires the game name, one or more spaces, then minutes, a colon and two
		// digits of seconds.
		assertTrue(title, title.matches("Klondike +\\d+:\\d\\d") && !title.endsWith(" 0:00"));
	}

	@Test
	public void savedOnPauseAndRestored() throws Exception {
		openDeal(8);
		drag(pile(1, 5), pile(1, 1));
		mController.pause();
		// Waits for the thread named GamePlaySaving so the saved game is complete before the game
		// is opened again.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("GamePlaySaving"))
				thread.join();
		// The new activity restores the dragged layout, and undo still reaches the move made
		// before the pause.
		open();
		assertEquals("3/10", top(pile(1, 1)));
		assertEquals("1/9", top(pile(1, 5)));
		tool(UNDO);
		assertEquals("3/10", top(pile(1, 5)));
	}

	@Test
	public void optionsMenu() throws Exception {
		open();
		idle();
		Menu menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		// The four items are tested in order: options, card settings, a confirmation dialog whose
		// positive answer starts an ACTION_VIEW intent, and the about dialog.
		assertEquals(4, menu.size());
		mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		assertEquals(OptionsActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		assertEquals(CardSettingsActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(2));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());
		mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(3));
		assertTrue(dialog().isShowing());
		assertEquals(app().getString(R.string.about), shadowOf(dialog()).getTitle());
	}

	/** Opens La Belle Lucie without autoplay and deals game number 3: the ace of spades tops fan 0. */
	void openLucie() throws Exception {
		// Autoplay is stored as the string "0", not as a boolean.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(app().getString(R.string.pref_autoplay), "0").commit();
		open("La Belle Lucie");
		idle();
		mGame.DealStart(3, false, null);
		idle();
	}

	String fans() {
		StringBuilder text = new StringBuilder();
		for (Pile pile : mGame.mGroup[1].mPile)
			text.append(pile.size()).append(':').append(top(pile)).append(' ');
		return text.toString();
	}

	void redeal() {
		tool(GAME_MENU);
		PlayScreen.choose(app().getString(R.string.redeal_menu_item));
		idle();
	}

	String title() {
		return ((Title) mActivity.findViewById(R.id.GameTitle)).getText().toString();
	}

	@Test
	public void redealWithQuestion() throws Exception {
		openLucie();
		// 17 fans of three, the 18th gets the last card
		assertTrue(fans(), fans().startsWith("3:0/1 3:3/7 ") && fans().endsWith(" 3:3/9 1:3/1 "));
		assertEquals(52, cards(1));
		drag(pile(1, 0), pile(0, 0));
		// The bracketed number in the title falls by one with each redeal: 2, then 1, then 0.
		assertTrue(title(), title().contains("[ 2 ]"));
		String fans = fans();
		redeal();
		assertEquals(app().getString(R.string.redeal_question), message());
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Declining the question leaves the fans untouched.
		assertEquals(fans, fans());
		redeal();
		answer(AlertDialog.BUTTON_POSITIVE);
		// the foundation keeps its ace, the 51 other cards are dealt anew in fans of three
		assertEquals("0/1", top(pile(0, 0)));
		assertEquals(1, cards(0));
		// The 51 cards left are dealt as 17 fans of three, and the eighteenth fan stays empty.
		assertTrue(fans(), fans().matches("(3:\\d/\\d+ ){17}0:- "));
		assertTrue(title(), title().contains("[ 1 ]"));
		redeal();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(title(), title().contains("[ 0 ]"));
		redeal();
		// With the count at 0, a further redeal shows a message instead of the question.
		assertEquals(app().getString(R.string.no_more_redeal), message());
	}

	@Test
	public void deadEndOffersRedeal() throws Exception {
		openLucie();
		// after the nine of hearts goes up, no fan top can go anywhere
		arrange(new int[] { 9, 13, 13, 8 }, new int[] { card(0, 10), card(0, 12), card(3, 11) },
				new int[] { card(3, 10), card(3, 12), card(0, 11) }, new int[] { card(0, 13), card(3, 13) },
				new int[] { card(3, 9) });
		drag(pile(1, 3), pile(0, 3));
		assertEquals(app().getString(R.string.no_moves_redeal_question), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The foundations hold 9 + 13 + 13 + 8 = 43 cards, plus the nine of hearts makes 44. The
		// other 8 cards are redealt as fans of 3, 3 and 2.
		assertEquals(44, cards(0));
		assertTrue(fans(), fans().matches("3:\\S+ 3:\\S+ 2:\\S+ (0:- ){15}"));
		// Taking the offered redeal uses up one of them.
		assertEquals(1, mGame.mRedealCurrent);
	}

	@Test
	public void statisticsAfterRecreate() throws Exception {
		open();
		idle();
		menu(GAME_MENU, STATISTICS);
		// recreate replaces the activity, so the field is refreshed. The menu must still open a
		// working statistics dialog after a statistics dialog was shown before.
		mActivity = mController.recreate().get();
		idle();
		menu(GAME_MENU, STATISTICS);
		assertTrue(dialog().isShowing());
		assertEquals(app().getString(R.string.statistics), text(dialog(), R.id.StatisticsGameName));
		answer(AlertDialog.BUTTON_NEGATIVE);
	}
}
