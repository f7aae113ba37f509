package com.telsafen.android.solitaires;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.telsafen.android.select.Games;
import com.telsafen.android.ui.R;

/**
 * Test helper: the game screen of a game, started as the select screen starts it with the given
 * options, touched as a player does.
 */
class PlayScreen {
	// Card codes for lay(): suit * 16 + value
	static final int S = 0, C = 16, D = 32, H = 48;
	// The game toolbar on the 320 px wide screen: Undo, Redo, Game, Move, Help
	static final int UNDO = 0, MOVE = 3, BUTTONS = 5;

	final PlayActivity mActivity;
	final GamePlay mGame;

	PlayScreen(String name, boolean tapping, boolean autoplay) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes the preferences before the activity is built and reads them.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.pref_move_by_tapping), tapping)
				.putString(context.getString(R.string.pref_autoplay), autoplay ? "1" : "0").commit();
		mActivity = Robolectric.buildActivity(PlayActivity.class, Games.start(Games.PLAY, name)).setup().get();
		idle(30);
		mGame = (GamePlay) mActivity.mView.mGame;
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static void touch(View view, int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(int x, int y) {
		touch(mActivity.mView, MotionEvent.ACTION_DOWN, x, y);
		// Nothing here runs the looper; callers idle when the result must be seen.
		touch(mActivity.mView, MotionEvent.ACTION_UP, x, y);
	}

	// Drags from a point until the dragged card lies on the card, then lets go.
	void drag(int x, int y, Card onto) {
		touch(mActivity.mView, MotionEvent.ACTION_DOWN, x, y);
		// The release point is the horizontal centre of the target card at its lower edge.
		int x2 = onto.xPos + onto.getWidth() / 2, y2 = onto.yPos + onto.getHeight();
		touch(mActivity.mView, MotionEvent.ACTION_MOVE, x2, y2);
		touch(mActivity.mView, MotionEvent.ACTION_UP, x2, y2);
	}

	void button(int number, int count) {
		View toolbar = mActivity.mToolbar;
		// This is the centre of a button. For example, width 320 with MOVE = 3 of 5 gives 320 * 7
		// / 10 = 224.
		int x = toolbar.getWidth() * (2 * number + 1) / (2 * count), y = toolbar.getHeight() / 2;
		touch(toolbar, MotionEvent.ACTION_DOWN, x, y);
		touch(toolbar, MotionEvent.ACTION_UP, x, y);
	}

	// Clicks the item with the text in the open list dialog (a popup menu or the variant chooser).
	static void choose(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(text)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		// An item that is not in the list fails the test with its text.
		throw new AssertionError(text);
	}

	void menu(int item) {
		button(MOVE, BUTTONS);
		choose(mActivity.getString(item));
		idle(30);
	}

	// Makes the cards the whole pile, face up; they are taken from wherever they are, and the
	// pile's old cards go to the stock.
	void lay(Pile pile, int... cards) {
		CardList stock = mGame.mPack.mWorkPack;
		// The pile's old cards go onto the stock face down.
		while (pile.size() > 0) {
			stock.add(pile.removeLast());
			stock.lastElement().mOpen = false;
		}
		for (int code : cards) {
			Card card = take(stock, code);
			// The stock is searched first, then each pile; the search stops at the first match. A
			// code found nowhere leaves card null.
			for (Pile other : mGame.mPiles)
				if (card == null)
					card = take(other, code);
			card.mOpen = true;
			pile.add(card);
		}
		// The piles were changed directly; the flag makes the next call correct and redraw them.
		mGame.mNeedCorrect = true;
		mGame.CorrectAndRedrawIfNeed();
	}

	private static Card take(CardList list, int code) {
		int n = 0;
		for (Card card : list) {
			if (card.mSuit * 16 + card.mValue == code)
				return list.remove(n);
			n++;
		}
		return null;
	}

	// The card codes, a face-down card marked with "-", e.g. "9 56 23- "
	static String cards(Iterable<Card> list) {
		StringBuilder text = new StringBuilder();
		for (Card card : list)
			text.append(card.mSuit * 16 + card.mValue).append(card.mOpen ? " " : "- ");
		return text.toString();
	}
}
