/*
 * Drives the game screen through Robolectric by sending synthetic touches to the game view and the
 * toolbar, then checks pile contents, card marks, dialogs and restored state. start builds the
 * activity and keeps its game in mGame, and every helper reads piles and card size from that
 * field, so each test must call start first. put and clearTable rearrange cards directly and then
 * have the game correct its layout, so a test can reach a position without playing to it. Every
 * gesture ends with idle, which runs the main looper far enough ahead for posted and delayed work
 * to finish before the assertions.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telsafen.android.select.Games;
import com.telsafen.android.ui.R;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.ToolbarButton;

/**
 * Thirteens (type 1: discard pairs adding up to 13 and Kings alone) and Streets and Alleys
 * (type 2), played on the game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TypeOneTwoPlayTest {
	/**
	 * Command codes compared with each toolbar button's mCommand in press; the command must be on
	 * the toolbar, because press searches the button array with no bound.
	 */
	private static final int UNDO = 127, REDO = 128, MOVE_MENU = 130, OK = 125, NEXT = 126;

	/**
	 * Kept so that a test can save, stop and destroy the activity and then start a fresh one on
	 * the saved state.
	 */
	private ActivityController<PlayActivity> mController;
	private GamePlay mGame;

	/**
	 * Runs after every test, so a dialog left open by one test is not what getLatestDialog returns
	 * in the next.
	 */
	@After
	public void closeDialogs() {
		// The win dialog allows one instance at a time, kept in a static until it is dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Nothing to close when the test showed no dialog.
		if (dialog != null)
			dialog.dismiss();
		// Lets the work posted by the dismissal run before the next test starts.
		idle();
	}

	/**
	 * setup takes the activity through create, start and resume; the cast to GamePlay holds for
	 * the games these tests start.
	 */
	private void start(String name) throws Exception {
		mController = Robolectric.buildActivity(PlayActivity.class, Games.start(Games.PLAY, name)).setup();
		// Runs posted start-up work before the game is read from the view.
		idle();
		mGame = (GamePlay) mController.get().mView.mGame;
	}

	private static void idle() {
		// Advances the looper clock 30 seconds, running every task due in that time, so delayed
		// animation steps also complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	private void touch(int action, int x, int y) {
		// Down time, event time and meta state are all 0; the event enters through
		// dispatchTouchEvent as a real touch would.
		mController.get().mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void tap(Card card) {
		// Touches the card's centre, e.g. a card at (100, 200) with Width 60 and Height 80 is
		// touched at (130, 240); down and up at one point with no move between make a tap rather
		// than a drag.
		int x = card.xPos + mGame.mCardData.Width / 2, y = card.yPos + mGame.mCardData.Height / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Drops the card so that the dragged card lies right over the top card of the pile. */
	private void drag(Card card, Pile to) {
		Card target = to.lastElement();
		// An empty pile has no top card, so the pile's own position is used instead.
		int x = (target == null ? to.getX() : target.xPos) + mGame.mCardData.Width / 2;
		// The finger starts at the card's centre and ends at the horizontal centre and bottom edge
		// of the target, e.g. target at (200, 300), Width 60, Height 80 gives a drop point of
		// (230, 380).
		int y = (target == null ? to.getY() : target.yPos) + mGame.mCardData.Height;
		touch(MotionEvent.ACTION_DOWN, card.xPos + mGame.mCardData.Width / 2, card.yPos + mGame.mCardData.Height / 2);
		// A single move event carries the finger from the grab point to the drop point.
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Presses the toolbar button of the command. */
	private void press(int command) throws Exception {
		Toolbar toolbar = (Toolbar) mController.get().findViewById(R.id.GameToolbar);
		// mButton is private, so it is read by reflection.
		Field field = Toolbar.class.getDeclaredField("mButton");
		field.setAccessible(true);
		ToolbarButton[] buttons = (ToolbarButton[]) field.get(toolbar);
		int n = 0;
		while (buttons[n].mCommand != command)
			n++;
		// Treats the toolbar as equal slots and taps the centre of slot n: width 600, five
		// buttons, n 2 gives 600 × 5 / 10 = 300.
		int x = toolbar.getWidth() * (2 * n + 1) / (2 * buttons.length), y = toolbar.getHeight() / 2;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	/** Takes every card off the table and the stock, so that put() builds the whole layout. */
	private void clearTable() {
		for (Pile pile : mGame.mPiles)
			while (pile.size() > 0)
				mGame.mTrash.add(pile.removeLast());
		while (mGame.mPack.mWorkPack.size() > 0)
			mGame.mTrash.add(mGame.mPack.mWorkPack.removeLast());
	}

	/** Moves a card of the value (and suit, unless -1) from wherever it lies, face up, onto pile. */
	private Card put(int suit, int value, Pile pile) {
		// Searches the piles first, then the stock's work pack, then the trash, and takes the
		// first matching card in that order, never from the destination pile itself.
		CardList[] lists = new CardList[mGame.mPiles.length + 2];
		System.arraycopy(mGame.mPiles, 0, lists, 0, mGame.mPiles.length);
		lists[lists.length - 2] = mGame.mPack.mWorkPack;
		lists[lists.length - 1] = mGame.mTrash;
		for (CardList list : lists) {
			int i = 0;
			for (Card card : list) {
				if (list != pile && card.mValue == value && (suit < 0 || card.mSuit == suit)) {
					// The method returns right after this removal, so the for-each loop never
					// advances past a changed list.
					list.remove(i);
					card.mOpen = true;
					pile.add(card);
					// Flagging the layout as needing correction gives the moved card a position
					// before a test taps or drags it.
					mGame.mNeedCorrect = true;
					mGame.CorrectAndRedrawIfNeed();
					return card;
				}
				i++;
			}
		}
		// No such card anywhere: the setup asked for more cards of a value than exist, and the
		// value becomes the failure message.
		throw new AssertionError(value);
	}

	private Card put(int value, int pile) {
		// Any suit, onto the pile with that index.
		return put(-1, value, mGame.mPiles[pile]);
	}

	private static void setOption(int key, Object value) {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Boolean values are stored as booleans; anything else is cast to String, so other types
		// throw.
		if (value instanceof Boolean)
			editor.putBoolean(app.getString(key), (Boolean) value);
		else
			editor.putString(app.getString(key), (String) value);
		// commit writes at once, so the preference is in place when start builds the activity.
		editor.commit();
	}

	private static String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown; otherwise the latest dialog must be an AlertDialog.
		return dialog == null ? null : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
	}

	private boolean isWinDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView name = dialog == null ? null : (TextView) dialog.findViewById(R.id.StatisticsGameName);
		// The win dialog is told apart by a StatisticsGameName view that shows win_message; other
		// dialogs lack the view or show other text.
		return name != null && dialog.isShowing() && name.getText().toString().equals(mGame.mActivity.getString(R.string.win_message));
	}

	// Type 1: Thirteens, piles 0-7 the tableau, pile 8 the waste.

	@Test
	public void discardsPairAndKingButNotAWrongPair() throws Exception {
		start("Thirteens");
		// Each put lifts a card of that value from anywhere and lays it face up on top of the
		// given pile.
		Card five = put(5, 0), seven = put(7, 1), king = put(13, 2), six = put(6, 3);
		tap(five);
		tap(seven);
		// 5 + 7 fails: nothing goes, and the selection starts again with the 7
		assertEquals(0, mGame.mTrash.size());
		assertSame(five, mGame.mPiles[0].lastElement());
		assertTrue(seven.mMark && !five.mMark);
		// 6 + 7 = 13, so both leave the table, the 6 (the card tapped last) ending on top of the
		// trash.
		tap(six);
		assertEquals(2, mGame.mTrash.size());
		assertSame(six, mGame.mTrash.lastElement());
		assertNotSame(seven, mGame.mPiles[1].lastElement());
		// A King is discarded alone, raising the trash from 2 to 3.
		tap(king);
		assertEquals(3, mGame.mTrash.size());
		assertSame(king, mGame.mTrash.lastElement());
		assertFalse(seven.mMark || six.mMark || king.mMark);
	}

	@Test
	public void undoAndRedoADiscard() throws Exception {
		start("Thirteens");
		// Pile 8 is the waste; Queen 12 + Ace 1 = 13 makes a pair.
		Card ace = put(1, 4), queen = put(12, 8);
		tap(queen);
		tap(ace);
		press(UNDO);
		assertSame(ace, mGame.mPiles[4].lastElement());
		assertSame(queen, mGame.mPiles[8].lastElement());
		assertEquals(0, mGame.mTrash.size());
		press(REDO);
		assertEquals(2, mGame.mTrash.size());
		assertNotSame(ace, mGame.mPiles[4].lastElement());
		assertNotSame(queen, mGame.mPiles[8].lastElement());
	}

	@Test
	public void tapOnTheStockOpensIt() throws Exception {
		start("Thirteens");
		Card top = mGame.mPack.mWorkPack.lastElement();
		int stock = mGame.mPack.mWorkPack.size();
		// Only a down event is sent: the stock opens on the press, moving its top card face up
		// onto the waste.
		touch(MotionEvent.ACTION_DOWN, mGame.mPack.mBounds.centerX(), mGame.mPack.mBounds.centerY());
		idle();
		assertEquals(stock - 1, mGame.mPack.mWorkPack.size());
		assertSame(top, mGame.mPiles[8].lastElement());
		assertTrue(top.mOpen);
	}

	@Test
	public void lastDiscardWins() throws Exception {
		start("Thirteens");
		clearTable();
		// After clearTable only these two cards remain, and 6 + 7 = 13 clears the table.
		Card six = put(6, 0), seven = put(7, 7);
		tap(six);
		tap(seven);
		assertTrue(isWinDialog());
	}

	@Test
	public void deadEndAsksForANewGame() throws Exception {
		start("Thirteens");
		clearTable();
		Card ace = put(1, 0), queen = put(12, 1);
		put(2, 2);
		put(3, 3);
		tap(ace);
		// While the Ace and Queen can still pair, no question is shown.
		assertEquals(null, latestMessage());
		// After 1 + 12 goes, only 2 and 3 remain: they sum to 5, no King is left and the stock is
		// empty, so no move is left.
		tap(queen);
		assertEquals(mGame.mActivity.getString(R.string.no_moves_start_question), latestMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the question deals a new game, which leaves the trash empty again.
		assertEquals(0, mGame.mTrash.size());
		assertEquals(5, mGame.mPiles[7].size());
	}

	@Test
	public void availableMovesMarkEachSetThatPasses() throws Exception {
		start("Thirteens");
		clearTable();
		// Three sets pass: Ace + Queen, 5 + 8 and the King alone on the waste.
		Card ace = put(1, 0), queen = put(12, 1), five = put(5, 2), eight = put(8, 3);
		put(13, 8);
		press(MOVE_MENU);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // available moves
		idle();
		assertTrue(ace.mMark && queen.mMark && !five.mMark);
		// Next moves the marks on to the following set, clearing the earlier one.
		press(NEXT);
		assertTrue(five.mMark && eight.mMark && !ace.mMark);
		press(NEXT);
		assertTrue(mGame.mPiles[8].lastElement().mMark && !five.mMark);
		// OK clears the marks and returns to normal play.
		press(OK);
		assertFalse(mGame.mPiles[8].lastElement().mMark);
		tap(ace); // play goes on after OK
		assertTrue(ace.mMark);
	}

	@Test
	public void discardIsSavedAndRestored() throws Exception {
		start("Thirteens");
		Card jack = put(11, 5), two = put(2, 6);
		tap(jack);
		tap(two);
		int size = mGame.mPiles[5].size();
		// Saves the state, then ends the activity as the system would before a restart.
		mController.saveInstanceState(new Bundle()).pause().stop().destroy();
		start("Thirteens");
		// The restored game keeps both the discard and its undo history.
		assertEquals(2, mGame.mTrash.size());
		assertEquals(size, mGame.mPiles[5].size());
		press(UNDO);
		assertEquals(size + 1, mGame.mPiles[5].size());
		assertEquals(11, mGame.mPiles[5].lastElement().mValue);
		assertEquals(2, mGame.mPiles[6].lastElement().mValue);
	}

	// Type 2: Streets and Alleys, piles 0-3 the foundations, 4-11 the tableau.

	@Test
	public void dragMovesACardAndUndoRedo() throws Exception {
		start("Streets and Alleys");
		put(13, 4); // a 4 under the 5 would offer a second way to move
		Card five = put(5, 4);
		put(6, 5);
		// Moves the 5 onto the 6 on pile 5.
		drag(five, mGame.mPiles[5]);
		assertSame(five, mGame.mPiles[5].lastElement());
		press(UNDO);
		assertSame(five, mGame.mPiles[4].lastElement());
		press(REDO);
		assertSame(five, mGame.mPiles[5].lastElement());
	}

	@Test
	public void tapMovesACard() throws Exception {
		setOption(R.string.pref_move_by_tapping, true);
		start("Streets and Alleys");
		Card ace = put(1, 4);
		tap(ace);
		// The tap alone moves the Ace off pile 4; the loop checks that it now tops some pile.
		assertNotSame(ace, mGame.mPiles[4].lastElement());
		boolean moved = false;
		for (Pile pile : mGame.mPiles)
			moved |= pile.lastElement() == ace;
		assertTrue(moved);
	}

	@Test
	public void noCardFliesHome() throws Exception {
		// Stored as a string, as the setting's list value.
		setOption(R.string.pref_autoplay, "2"); // autoplay all, as far as the game allows
		start("Streets and Alleys");
		put(13, 4);
		Card ace = put(1, 6), five = put(5, 4);
		put(6, 5);
		drag(five, mGame.mPiles[5]);
		assertSame(five, mGame.mPiles[5].lastElement());
		// The Ace on pile 6 stays put and foundations 0-3 stay empty, so no card moves home on its
		// own.
		assertSame(ace, mGame.mPiles[6].lastElement());
		for (int i = 0; i < 4; i++)
			assertEquals(0, mGame.mPiles[i].size());
	}

	@Test
	public void lastCardHomeWins() throws Exception {
		start("Streets and Alleys");
		clearTable();
		for (int suit = 0; suit < 4; suit++)
			for (int value = 1; value <= 13; value++)
				put(suit, value, mGame.mPiles[suit == 0 && value == 13 ? 4 : suit]);
		// Dragging that King home completes the last foundation.
		drag(mGame.mPiles[4].lastElement(), mGame.mPiles[0]);
		assertTrue(isWinDialog());
	}

	@Test
	public void moveIsSavedAndRestored() throws Exception {
		start("Streets and Alleys");
		put(13, 4);
		Card five = put(5, 4);
		put(6, 5);
		drag(five, mGame.mPiles[5]);
		mController.saveInstanceState(new Bundle()).pause().stop().destroy();
		start("Streets and Alleys");
		// The restored game holds new Card objects, so suit and value are compared instead of
		// identity.
		assertEquals(five.mSuit, mGame.mPiles[5].lastElement().mSuit);
		assertEquals(5, mGame.mPiles[5].lastElement().mValue);
		press(UNDO);
		assertEquals(5, mGame.mPiles[4].lastElement().mValue);
		assertEquals(6, mGame.mPiles[5].lastElement().mValue);
	}
}
