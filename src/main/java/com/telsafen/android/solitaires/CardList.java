/*
 * Keeps cards in a doubly linked chain threaded through the cards' own prev and next fields, with
 * the head, tail and size counter kept in step by every mutator. Because the links live in the
 * cards, adding a card overwrites its links, and moving a card means removing it from one list and
 * adding it to another, as LoadState does with the pack's work pack. StoreState and LoadState
 * write and read the sequence through a BitStack in matching order.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Iterator;

public class CardList implements Iterable<Card> {

	private Card mLast = null;
	private Card mFirst = null;
	private int mSize = 0;

	public CardList() {
	}

	public CardList(Card[] cards) {
		for (int i = 0; i < cards.length; i++)
			add(cards[i]);
	}

	public final int size() {
		return mSize;
	}

	public Card firstElement() {
		return mFirst;
	}

	public Card lastElement() {
		return mLast;
	}

	public final void clear() {
		mLast = null;
		mFirst = null;
		mSize = 0;
	}

	/**
	 * Null is ignored; the card's old links are overwritten and it becomes the tail.
	 */
	public final void add(Card card) {
		if (card != null) {
			if (mSize == 0) {
				mFirst = card;
			} else {
				mLast.next = card;
			}
			card.prev = mLast;
			card.next = null;
			mLast = card;
			mSize++;
		}
	}

	/**
	 * Splices the other list's whole chain onto the tail in constant time by relinking its end
	 * cards; the cards themselves are not copied.
	 */
	public final void add(CardList list) {
		if (list.mSize > 0) {
			if (mSize == 0) {
				mFirst = list.mFirst;
				mFirst.prev = null;
			} else {
				mLast.next = list.mFirst;
			}
			list.mFirst.prev = mLast;
			list.mLast.next = null;
			mLast = list.mLast;
			mSize += list.mSize;
		}
	}

	/**
	 * Positions past the end append. Otherwise the walk stops at index number minus one and the
	 * card goes after it, so inserting X at 2 into A B C gives A B X C.
	 */
	public final void insert(Card card, int number) {
		if (card != null) {
			if (number >= mSize) {
				add(card);
			} else if (number > 0) {
				Card prev_card = mFirst;
				for (int i = 1; i < number; i++)
					prev_card = prev_card.next;

				card.prev = prev_card;
				card.next = prev_card.next;
				card.next.prev = card;
				prev_card.next = card;
				mSize++;
			} else {
				card.next = mFirst;
				if (mFirst != null) mFirst.prev = card;
				mFirst = card;
				mSize++;
			}
		}
	}

	/**
	 * Out-of-range indexes return null and leave the list unchanged. The head and tail cases are
	 * handled separately so the neighbours' outer links are cleared.
	 */
	public final Card remove(int number) {
		Card card;

		if (number >= 0 && number < mSize) {
			if (number == 0) {
				card = mFirst;
				if (mSize > 1) {
					mFirst = mFirst.next;
					mFirst.prev = null;
				} else {
					mLast = null;
					mFirst = null;
				}
			} else if (number == mSize - 1) {
				card = mLast;
				mLast = mLast.prev;
				mLast.next = null;
			} else {
				card = mFirst;
				for (int i = 0; i < number; i++)
					card = card.next;

				card.prev.next = card.next;
				card.next.prev = card.prev;
			}

			mSize--;
		} else {
			card = null;
		}

		return card;
	}

	public final Card removeLast() {
		final Card card = mLast;

		switch (mSize) {
			case 0:
				break;
			case 1:
				mLast = null;
				mFirst = null;
				mSize = 0;
				break;
			default:
				mLast = mLast.prev;
				mLast.next = null;
				mSize--;
				break;
		}

		return card;
	}

	/**
	 * Detaches the last count cards as a new list in their original order by walking back from the
	 * tail: with five cards and a count of 2, the result holds the last two and three remain. A
	 * count at or above the size moves everything and empties this list.
	 */
	public final CardList removeLast(int count) {
		final CardList list = new CardList();

		if (count < mSize) {
			list.mSize = count;
			list.mFirst = list.mLast = mLast;
			for (int i = 1; i < count; i++)
				list.mFirst = list.mFirst.prev;

			mLast = list.mFirst.prev;
			mLast.next = null;
			mSize -= count;
		} else {
			list.mSize = mSize;
			list.mFirst = mFirst;
			list.mLast = mLast;

			mLast = null;
			mFirst = null;
			mSize = 0;
		}

		return list;
	}

	public final Card getCard(int number) {
		if (number >= 0 && number < mSize) {
			Card card = mFirst;
			for (int i = 0; i < number; i++) {
				if (card == null)
					return null;
				card = card.next;
			}
			return card;
		} else {
			return null;
		}
	}

	/**
	 * Writes the size, then for each card its open and lock flags, suit and value, in exactly the
	 * order LoadState reads them.
	 */
	final void StoreState(BitStack stack) {
		stack.add(mSize, 5, 10);
		Card card = mFirst;
		for (int i = 0; i < mSize; i++) {
			stack.add(card.mOpen);
			stack.add(card.mLock);
			stack.add(card.mSuit, 2);
			stack.add(card.mValue, 4);
			card = card.next;
		}
	}

	/**
	 * Each record is matched by value and suit against the pack's work pack, searched from its
	 * tail. The found card takes the stored flags and moves into this list. Returns false at the
	 * first record with no match, and cards matched before it stay moved.
	 */
	final boolean LoadState(BitStack stack, Pack pack) {
		final int size = stack.getInt(5, 10);
		for (int i = 0; i < size; i++) {
			boolean f_open = stack.getFlag();
			boolean f_lock = stack.getFlag();
			int suit = stack.getInt(2);
			int value = stack.getInt(4);

			Card card = pack.mWorkPack.mLast;
			int k;
			for (k = pack.mWorkPack.mSize - 1; k >= 0; k--) {
				if (card.mValue == value && card.mSuit == suit) {

					card.mOpen = f_open;
					card.mLock = f_lock;
					add(pack.mWorkPack.remove(k));
					break;
				}
				card = card.prev;
			}

			if (k < 0) return false;
		}

		return true;
	}

	void draw(Canvas canvas, Rect clip_rect) {
		Card card = mFirst;
		for (int i = 0; i < mSize; i++) {
			// Cards whose offset is INVISIBLE_CARD are skipped.
			if (card.mNextOffset != Card.INVISIBLE_CARD)
				card.draw(canvas, clip_rect);

			card = card.next;
		}
	}

	/**
	 * Every card is assumed to share the first card's size; an empty list leaves rect untouched.
	 */
	public final void getBounds(Rect rect) {
		if (mSize > 0) {
			int width = mFirst.getWidth();
			int height = mFirst.getHeight();
			rect.set(mFirst.xPos, mFirst.yPos, mFirst.xPos + width, mFirst.yPos
					+ height);
			Card card = mFirst.next;
			for (int i = 1; i < mSize; i++) {
				rect.union(card.xPos, card.yPos, card.xPos + width, card.yPos
						+ height);
				card = card.next;
			}
		}
	}

	@Override
	public Iterator<Card> iterator() {
		return new Iterator<Card>() {
			Card card = mFirst;
			int number = 0;

			@Override
			public boolean hasNext() {
				// Stops by count rather than on a null link; remove does nothing.
				return number < mSize;
			}

			@Override
			public Card next() {
				Card ret = card;
				card = card.next;
				number++;
				return ret;
			}

			@Override
			public void remove() {}
		};
	}

	public void unmarkAll() {
		Iterator<Card> iterator = iterator();
		while (iterator.hasNext()) {
			Card card = iterator.next();
			card.mMark = false;
		}
	}
}
