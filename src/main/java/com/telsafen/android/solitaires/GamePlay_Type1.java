package com.telsafen.android.solitaires;

import java.util.Arrays;
import java.util.Vector;

import android.view.View;

/**
 * Type-1 (golf) games: piles never take cards; the top cards of one or more piles are discarded
 * together to the trash when they pass the trash rule.
 */
class GamePlay_Type1 extends GamePlay {

	// The piles whose top cards are marked, in the order they were touched.
	private final Pile[] mSelection = new Pile[mTrashRule.getMaxTrashCards()];
	private int mSelectionCount = 0;

	private Vector<Pile[]> mHints;
	private int mHintNumber;

	GamePlay_Type1(GameActivity activity, View view, DataSource data_source) {
		super(activity, view, data_source);
	}

	@Override
	boolean isPenDownPile(Pile pile) {
		return pile.isEnableType1Remove();
	}

	@Override
	boolean isPenDownPackOpen() {
		return true;
	}

	/**
	 * A touch marks the pile's top card, or unmarks it when it is marked already.
	 */
	@Override
	void PenDownAction(int x, int y, Vector<Pile> pile_list) {
		Pile pile = pile_list.get(0);
		playTakeSound();
		addRedrawRect(pile.mCardBounds);
		// A marked pile is unmarked and taken out. The later entries shift down by one to keep
		// touch order: [A,B,C] with B touched becomes [A,C].
		for (int i = 0; i < mSelectionCount; i++) {
			if (mSelection[i] == pile) {
				pile.lastElement().mMark = false;
				mSelectionCount--;
				System.arraycopy(mSelection, i + 1, mSelection, i, mSelectionCount - i);
				return;
			}
		}
		// The pile is not marked yet, so it joins the selection.
		select(pile);
	}

	/**
	 * The marked cards are discarded as soon as they pass the rule.
	 */
	private void select(Pile pile) {
		// mSelectionCount is below the array length here, because a full selection is always
		// trashed or reset before select returns.
		mSelection[mSelectionCount++] = pile;
		pile.lastElement().mMark = true;
		if (mTrashRule.TestTrashPiles(mSelection, mSelectionCount))
			TrashSelection();
		else if (mSelectionCount == mSelection.length) {
			// A full selection that fails the rule starts again with the touched pile alone.
			ResetSelection();
			// With a one-card limit this card has already failed alone, so it is not tried again.
			// Otherwise the retry holds one card and recurses no further.
			if (mSelection.length > 1)
				select(pile);
		}
	}

	/**
	 * Records the discard, then moves each pile's top card to the trash in the recorded order, as
	 * redo does, so undo puts every card back on its own pile.
	 */
	private void TrashSelection() {
		// The count is kept before ResetSelection zeroes it.
		int count = mSelectionCount;
		// ResetSelection drops the marks and the count but leaves the piles in mSelection.
		ResetSelection();
		// The move is recorded, with the piles in touch order, before any card leaves its pile.
		mMoves.IncreaseMoveNumber();
		mMoves.addTrashMove(mSelection, count);
		for (int i = 0; i < count; i++) {
			mTrash.add(mSelection[i].removeLast());
			mSelection[i].Correct();
		}
		new ResumeMoveAction(true).run();
	}

	@Override
	void ResetSelection() {
		for (int i = 0; i < mSelectionCount; i++) {
			mSelection[i].lastElement().mMark = false;
			addRedrawRect(mSelection[i].mCardBounds);
		}
		mSelectionCount = 0;
	}

	/**
	 * Tries the sets of removable piles, in pile order, that add piles after index first to set
	 * from index count on. Every set that passes the trash rule goes to found; with no found list
	 * the search stops at the first one.
	 */
	private boolean findTrashSets(Pile[] piles, int first, Pile[] set, int count, Vector<Pile[]> found) {
		// The count < set.length test caps a set at the most cards the trash rule takes.
		for (int i = first; i < piles.length && count < set.length; i++) {
			set[count] = piles[i];
			if (mTrashRule.TestTrashPiles(set, count + 1)) {
				if (found == null)
					return true;
				// Copied because set is reused and overwritten by later tries.
				found.add(Arrays.copyOf(set, count + 1));
			}
			// Only piles after i are added, so each combination is tried once. With piles A,B,C
			// the order is A, AB, ABC, AC, B, BC, C.
			if (findTrashSets(piles, i + 1, set, count + 1, found))
				return true;
		}
		return false;
	}

	private boolean findTrashSets(Vector<Pile[]> found) {
		Vector<Pile> piles = new Vector<Pile>();
		for (Pile pile : mPiles)
			if (pile.isEnableType1Remove())
				piles.add(pile);
		// The scratch set is as long as the selection limit.
		return findTrashSets(piles.toArray(new Pile[piles.size()]), 0, new Pile[mSelection.length], 0, found);
	}

	@Override
	boolean isAvailablePileMove() {
		// A null found list stops the search at the first set that passes.
		return findTrashSets(null);
	}

	private void markHint(boolean mark) {
		for (Pile pile : mHints.get(mHintNumber))
			pile.lastElement().mMark = mark;
		mView.invalidate();
	}

	@Override
	boolean AvailableMoves() {
		// The player's marks are cleared before the hint marks go on.
		ResetSelection();
		mHints = new Vector<Pile[]>();
		findTrashSets(mHints);
		if (mHints.size() > 0) {
			mHintNumber = 0;
			markHint(true);
			// The first hint is marked before the base class runs its part.
			return super.AvailableMoves();
		}

		NoAvailableMovesMessage();
		return false;
	}

	@Override
	boolean isNextAvailableMovesExist() {
		// Hints are shown one at a time, in the order findTrashSets found them.
		return mHintNumber + 1 < mHints.size();
	}

	@Override
	void NextAvailableMoves() {
		// The current hint is unmarked before the next one is marked.
		markHint(false);
		mHintNumber++;
		markHint(true);
	}

	@Override
	void AvailableMovesFinish() {
		markHint(false);
		super.AvailableMovesFinish();
	}
}
