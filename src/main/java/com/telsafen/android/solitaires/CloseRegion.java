/*
 * Lists closed spans as parallel arrays of first index and length, both null when mCount is 0;
 * spans come from a bit stream or from (number, first) pairs.
 */
package com.telsafen.android.solitaires;

final class CloseRegion {
	final int mCount;
	final int[] mFirst, mLength;

	CloseRegion(BitStack bits) {
		mCount = bits.getIntF(3, 8);
		if (mCount > 0) {
			mFirst = new int[mCount];
			mLength = new int[mCount];

			for (int i = 0; i < mCount; i++) {
				mFirst[i] = bits.getInt(4, 8);
				// Each stored length is the read value plus one.
				mLength[i] = bits.getInt(4, 8) + 1;
			}
		} else {
			mFirst = null;
			mLength = null;
		}
	}

	CloseRegion(final int number, final int[] closed) {
		int count = 0;
		// Rounds down to even, ignoring an unpaired last entry; {2, 5, 3, 1, 2, 7} with number 2
		// gives first {5, 7}.
		int closed_length = closed.length & 0xFFFFFFFE;
		int i;

		for (i = 0; i < closed_length; i += 2) {
			if (closed[i] == number) {
				count++;
			}
		}

		mCount = count;
		if (mCount > 0) {
			mFirst = new int[mCount];
			mLength = new int[mCount];

			count = 0;
			for (i = 0; i < closed_length; i += 2) {
				if (closed[i] == number) {
					mFirst[count] = closed[i + 1];
					mLength[count] = 1;
					count++;
				}
			}
		} else {
			mFirst = null;
			mLength = null;
		}
	}
}
