/*
 * Keeps the undo and redo history of a solitaire game as a packed byte log of records, each made
 * of a type byte, a size byte and a small payload of counts and pile indices. Game code calls
 * IncreaseMoveNumber to write a marker and then the add methods for each step of the move.
 * addUndoMove appends each record and drops any redo tail. Undo and Redo walk the log backwards or
 * forwards up to the next marker, replaying steps through GamePlay either animated (run) or
 * directly (fastRun). Bookmarks hold move numbers to rewind to, and Store and Load write the whole
 * state to a BitStack.
 */
package com.telsafen.android.solitaires;

final class MoveMemory {

    /**
     * Record types, stored in a record's first byte; a MT_MOVE_NUMBER_INCREMENT marker opens the
     * records of one move and bounds every undo and redo step.
     */
    private static final byte MT_MOVE_NUMBER_INCREMENT = 0;
    private static final byte MT_MOVE_ONE = 1;
    private static final byte MT_MOVE_SERIES = 2;
    private static final byte MT_MOVE_FROM_PACK = 3;
    private static final byte MT_MOVE_TO_PACK = 4;
    private static final byte MT_TRASH = 5;
    private static final byte MT_OPEN = 6;
    private static final byte MT_ROUND = 7;

    private final GamePlay mGame;
    /**
     * Record log: the type is at pos; at pos+1 the low four bits hold this record's payload size
     * and the high four bits hold the previous record's payload size; the payload follows. The
     * next record starts at pos + low + 2 and the previous one at pos - (high + 2), so every
     * payload size must fit in four bits.
     */
    private byte[] mData = new byte[8192];
    private int mBookmarkCount;
    private int mMoveNumber;
    /**
     * mUndoCount records, ending with the one at mDataPos, can be undone; mRedoCount records after
     * it can be replayed.
     */
    private int mRedoCount;
    private int mUndoCount;
    private int mDataPos;
    /**
     * Move numbers of up to 15 bookmarks, oldest first; Store writes their count in four bits.
     */
    private int[] mBookmark = new int[15];

    MoveMemory(GamePlay game) {
        mGame = game;
        mBookmarkCount = 0;
        mRedoCount = 0;
        mUndoCount = 0;
        mMoveNumber = 0;
        mDataPos = 0;
    }

    /**
     * Forgets all history without clearing the buffer; the next record is written at offset 0.
     */
    final void Reset() {
        mUndoCount = 0;
        mRedoCount = 0;
        mMoveNumber = 0;
        mBookmarkCount = 0;
        mDataPos = 0;
        mGame.updateToolbar();
    }

    final boolean isUndoAvailable() {
        return mUndoCount > 0;
    }

    final boolean isRedoAvailable() {
        return mRedoCount > 0;
    }

    /**
     * Grows the log by 4096 bytes and keeps its contents; returns false instead of throwing when
     * memory runs out.
     */
    private boolean IncreaseDataBuffer() {
        try {
            byte[] new_data = new byte[mData.length + 4096];
            System.arraycopy(mData, 0, new_data, 0, mData.length);
            mData = new_data;
            return true;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Appends a record header after the current record and leaves mDataPos on it, so callers write
     * their payload from mDataPos + 2 onward.
     */
    private void addUndoMove(byte type, int add_data_size) {
        // The toolbar changes when undo becomes available or when a redo tail is dropped.
        boolean f_redraw = mUndoCount == 0 || mRedoCount > 0;
        int current_add_data = mUndoCount > 0 ? mData[mDataPos + 1] & 0x0F : 0;

        // The new record starts at mDataPos + current_add_data + 2 and needs 2 + add_data_size
        // bytes. For example, a 3-byte record at 8185 followed by a new 3-byte payload reaches
        // 8195, which is past 8192, so the buffer grows.
        if (mDataPos + current_add_data + 4 + add_data_size >= mData.length) {
            if (!IncreaseDataBuffer()) {
                // If growing fails, the whole history is dropped, so the record is written at 0 in
                // the old buffer.
                mUndoCount = 0;
                mRedoCount = 0;
                mBookmarkCount = 0;
                f_redraw = true;
            }
        }

        // With nothing left to undo, the log restarts at 0, which also discards any redo records.
        if (mUndoCount == 0)
            mDataPos = 0;
        else mDataPos += current_add_data + 2;

        mData[mDataPos] = type;
        // Storing the previous size in the high nibble is what lets undo step backwards.
        mData[mDataPos + 1] = (byte) (add_data_size | (current_add_data << 4));
        mUndoCount++;
        // A new step always cancels redo; the old redo records are overwritten as the log grows.
        mRedoCount = 0;
        mGame.CorrectAndRedrawIfNeed();

        if (f_redraw)
            mGame.updateToolbar();
    }

    /**
     * Finds the pile's index in mGame.mPiles by identity and returns 0 when it is missing; the
     * index is read back as a signed byte, so indices above 127 would not map back.
     */
    private byte getPileNumber(Pile pile) {
        Pile[] piles = mGame.mPiles;
        for (int pile_number = 0; pile_number < piles.length; pile_number++) {
            if (piles[pile_number] == pile)
                return (byte) pile_number;
        }

        return 0;
    }

    /**
     * Writes the marker that opens a move; the card records that follow it are undone and redone
     * together.
     */
    final void IncreaseMoveNumber() {
        mMoveNumber++;
        addUndoMove(MT_MOVE_NUMBER_INCREMENT, 0);
    }

    /**
     * A null from_pile records a card taken from the pack, with the target pile as payload. A null
     * to_pile records a card sent to the pack. Otherwise the payload is the card index, the source
     * pile and the target pile.
     */
    final void addOneCardMove(Pile from_pile, int number, Pile to_pile) {
        if (from_pile == null) {
            addUndoMove(MT_MOVE_FROM_PACK, 1);
            mData[mDataPos + 2] = getPileNumber(to_pile);
            return;
        }

        if (to_pile == null) {
            addCardsToPack(from_pile, 1);
            return;
        }

        addUndoMove(MT_MOVE_ONE, 3);
        mData[mDataPos + 2] = (byte) number;
        mData[mDataPos + 3] = getPileNumber(from_pile);
        mData[mDataPos + 4] = getPileNumber(to_pile);
    }

    /**
     * Payload: count, source pile, target pile; a null to_pile records a move to the pack instead.
     */
    final void addSeriesCardMove(Pile from_pile, Pile to_pile, int count) {
        if (to_pile == null) {
            addCardsToPack(from_pile, count);
            return;
        }

        addUndoMove(MT_MOVE_SERIES, 3);
        mData[mDataPos + 2] = (byte) count;
        mData[mDataPos + 3] = getPileNumber(from_pile);
        mData[mDataPos + 4] = getPileNumber(to_pile);
    }

    /**
     * Payload: card count, source pile.
     */
    final void addCardsToPack(Pile from_pile, int count) {
        addUndoMove(MT_MOVE_TO_PACK, 2);
        mData[mDataPos + 2] = (byte) count;
        mData[mDataPos + 3] = getPileNumber(from_pile);
    }

    /**
     * Payload: the count, then one pile index per trashed card in trashing order; the four-bit
     * size field limits count to 14.
     */
    final void addTrashMove(Pile[] piles, int count) {
        addUndoMove(MT_TRASH, count + 1);
        mData[mDataPos + 2] = (byte) count;
        for (int i = 0; i < count; i++)
            mData[mDataPos + 3 + i] = getPileNumber(piles[i]);
    }

    /**
     * Records that the top card of the pile was turned face up.
     */
    final void addOpenCard(Pile pile) {
        addUndoMove(MT_OPEN, 1);
        mData[mDataPos + 2] = getPileNumber(pile);
    }

    /**
     * Record with no payload; undo increments mGame.mPack.mRoundCurrent and redo decrements it.
     */
    final void addRoundIncrease() {
        addUndoMove(MT_ROUND, 0);
    }

    /**
     * Writes the counters, the used part of the log and the bookmarks; each counter and the byte
     * count take 16 bits.
     */
    final void Store(BitStack stack) {
        stack.add(mMoveNumber, 16);
        stack.add(mUndoCount, 16);
        stack.add(mRedoCount, 16);
        stack.add(mDataPos, 16);

        // Finds the end of the used log: past the current record, then past each redo record using
        // its low nibble. For example, a current record at 10 with size 3 ends at 15, and one redo
        // record with size 1 adds 3, so 18 bytes are stored.
        int size = mUndoCount > 0 ? mDataPos + (mData[mDataPos + 1] & 0x0F) + 2 : 0;
        for (int i = 0; i < mRedoCount; i++)
            size += (mData[size + 1] & 0x0F) + 2;

        stack.add(size, 16);
        for (int i = 0; i < size; i++)
            stack.add(mData[i], 8);

        stack.add(mBookmarkCount, 4);
        for (int i = 0; i < mBookmarkCount; i++)
            stack.add(mBookmark[i], 16);
    }

    /**
     * Reads the fields in the same order Store wrote them.
     */
    final void Load(BitStack stack) {
        mMoveNumber = stack.getInt(16);
        mUndoCount = stack.getInt(16);
        mRedoCount = stack.getInt(16);
        mDataPos = stack.getInt(16);

        int size = stack.getInt(16);
        if (size > mData.length) {
            // Rounds the size up to a multiple of 4096, so 9000 becomes 12288; old contents are
            // not copied because the loop below rewrites every used byte.
            int max_size = ((size + 0x0FFF) / 0x1000) * 0x1000;
            mData = new byte[max_size];
        }
        for (int i = 0; i < size; i++)
            mData[i] = (byte) stack.getInt(8);

        mBookmarkCount = stack.getInt(4);
        for (int i = 0; i < mBookmarkCount; i++)
            mBookmark[i] = stack.getInt(16);
    }

    /**
     * Undoes one whole move: its records back to and including its marker.
     */
    final void Undo() {
        if (mUndoCount > 0)
            new UndoAction(null).run();
    }

    /**
     * Replays one whole move forward.
     */
    void Redo() {
        if (mRedoCount > 0)
            new RedoAction().start();
    }

    /**
     * Bookmarks the current move number; a repeat of the last bookmark is ignored.
     */
    final void setBookmark() {
        if (mBookmarkCount > 0 && mBookmark[mBookmarkCount - 1] == mMoveNumber)
            return;

        // When all 15 slots are full, the oldest bookmark is dropped by shifting the rest down.
        if (mBookmarkCount == mBookmark.length) {
            for (int i = 1; i < mBookmarkCount; i++)
                mBookmark[i - 1] = mBookmark[i];
            mBookmarkCount--;
        }

        mBookmark[mBookmarkCount] = mMoveNumber;
        mBookmarkCount++;

        // The toolbar changes only when bookmarks first become available.
        if (mBookmarkCount == 1)
            mGame.updateToolbar();
    }

    final void backToBookmark() {
        mGame.ResetSelection();

        // A bookmark at the current move would do nothing, so it is dropped and the earlier one
        // becomes the target.
        if (mBookmarkCount > 0 && mBookmark[mBookmarkCount - 1] == mMoveNumber)
            mBookmarkCount--;

        if (mBookmarkCount > 0) {
            new BackToBookmarkAction().run();
        }
    }

    final boolean isBookmarkAvailable() {
        return mBookmarkCount > 0;
    }

    /**
     * Tells whether moving count cards, starting at index number, from from_pile to to_pile would
     * exactly take back the last recorded single or series move.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    final boolean isUndoMove(Pile from_pile, int number, int count, Pile to_pile) {
        Pile[] piles = mGame.mPiles;
        byte[] data = mData;
        int pos = mDataPos;

        int undo;
        // Walks back past the open-card records to the last other record; only a move or series
        // record there is examined, and it matches the move that takes the same cards back.
        for (undo = mUndoCount; undo > 0; undo--) {
            if (data[pos] != MT_OPEN)
                break;

            int add_size = (data[pos + 1] >> 4) & 0x0F;
            pos -= add_size + 2;
        }

        if (undo > 0) {
            switch (data[pos]) {
                case MT_MOVE_ONE:
                    // A single-card reversal must take the top card of the recorded target pile
                    // back to the recorded source pile.
                    return count == 1 && number == from_pile.size() - 1 &&
                            from_pile == piles[data[pos + 4]] && to_pile == piles[data[pos + 3]];

                case MT_MOVE_SERIES:
                    // A series matches on its recorded count, with source and target swapped.
                    return count == data[pos + 2] &&
                            from_pile == piles[data[pos + 4]] && to_pile == piles[data[pos + 3]];
            }
        }

        return false;
    }

    /**
     * Undoes the records of the latest move, from the last one back to its marker. mNextAction, if
     * set, runs once the move is finished, which is how BackToBookmarkAction chains moves.
     */
    private class UndoAction implements GameAction {

        private final GameAction mNextAction;

        UndoAction(GameAction next_action) {
            mGame.ResetSelection();
            mNextAction = next_action;
        }

        /**
         * Pops the marker the loop stopped on, lowers the move number, drops bookmarks that now
         * lie ahead of it and passes control to the next action. mMoveNumber is lowered even when
         * nothing is left to pop.
         */
        private void undoFinish(boolean fast) {
            if (mUndoCount > 0) {
                mDataPos -= 2 + ((mData[mDataPos + 1] >> 4) & 0x0F);
                mUndoCount--;
                mRedoCount++;
            }
            mMoveNumber--;

            if (mBookmarkCount > 0) {
                while (mBookmarkCount > 0 && mBookmark[mBookmarkCount - 1] > mMoveNumber)
                    mBookmarkCount--;
            }

            mGame.updateToolbar();

            if (mNextAction != null) {
                if (!fast)
                    mNextAction.run();
                else
                    mNextAction.fastRun();
            }
        }

        @Override
        public void fastRun() {
            // Applies the inverse of each record directly to the piles without animation, then
            // redraws the whole screen once.
            Pile[] piles = mGame.mPiles;
            byte[] data = mData;
            while (mUndoCount > 0 && data[mDataPos] != MT_MOVE_NUMBER_INCREMENT) {
                int pos = mDataPos;
                // Steps back to the previous record before applying this one, so the loop test
                // checks the record before it.
                mDataPos -= 2 + ((data[pos + 1] >> 4) & 0x0F);
                mUndoCount--;
                mRedoCount++;

                switch (data[pos]) {
                    case MT_MOVE_ONE: {
                        int number = data[pos + 2];
                        Pile from_pile = piles[data[pos + 3]];
                        Pile to_pile = piles[data[pos + 4]];

                        // The card returns to its recorded index rather than onto the top of the
                        // pile.
                        from_pile.insert(to_pile.removeLast(), number);
                        mGame.mNeedCorrect = true;
                        break;
                    }

                    case MT_MOVE_SERIES: {
                        int count = mData[pos + 2];
                        Pile from_pile = piles[data[pos + 3]];
                        Pile to_pile = piles[data[pos + 4]];

                        from_pile.add(to_pile.removeLast(count));
                        mGame.mNeedCorrect = true;
                        break;
                    }

                    case MT_MOVE_FROM_PACK: {
                        Pile to_pile = piles[data[pos + 2]];
                        Card card = to_pile.removeLast();
                        card.mOpen = false;

                        // A card taken from the pack is turned face down again and returned to the
                        // work pack.
                        mGame.mPack.mWorkPack.add(card);
                        mGame.mNeedCorrect = true;
                        break;
                    }

                    case MT_MOVE_TO_PACK: {
                        int count = data[pos + 2];
                        Pile from_pile = piles[data[pos + 3]];

                        for (int i = 0; i < count; i++) {
                            // Taking cards from the top of the work pack one at a time puts them
                            // back in the pile's original order.
                            Card card = mGame.mPack.mWorkPack.removeLast();
                            card.mOpen = true;
                            from_pile.add(card);
                        }
                        mGame.mNeedCorrect = true;

                        break;
                    }

                    case MT_TRASH: {
                        int count = data[pos + 2];
                        // Trashed cards come back in reverse order, because the trash gives up its
                        // newest card first.
                        for (int i = count - 1; i >= 0; i--) {
                            Pile pile = piles[data[pos + 3 + i]];
                            pile.add(mGame.mTrash.removeLast());
                            mGame.mNeedCorrect = true;
                        }

                        break;
                    }

                    case MT_OPEN:
                        piles[data[pos + 2]].lastElement().mOpen = false;
                        break;

                    case MT_ROUND:
                        mGame.mPack.mRoundCurrent++;
                        break;
                }
            }

            mGame.addRedrawRect(mGame.mScreen);
            undoFinish(true);
        }

        @Override
        public void run() {
            // Animated version. Trash, open and round records are applied inside the loop, but a
            // card move is handed to GamePlay together with this action and the method returns at
            // once; the move's remaining records and undoFinish wait until run is called again.
            Pile[] piles = mGame.mPiles;
            byte[] data = mData;
            while (mUndoCount > 0 && data[mDataPos] != MT_MOVE_NUMBER_INCREMENT) {
                int pos = mDataPos;
                mDataPos -= 2 + ((data[pos + 1] >> 4) & 0x0F);
                mUndoCount--;
                mRedoCount++;

                switch (data[pos]) {
                    case MT_MOVE_ONE: {
                        int number = data[pos + 2];
                        Pile from_pile = piles[data[pos + 3]];
                        Pile to_pile = piles[data[pos + 4]];

                        mGame.MoveCard(to_pile, (to_pile != null) ? to_pile.size() - 1 : 1, from_pile, number, true, this);
                        return;
                    }

                    case MT_MOVE_SERIES: {
                        int count = data[pos + 2];
                        Pile from_pile = piles[data[pos + 3]];
                        Pile to_pile = piles[data[pos + 4]];

                        mGame.MoveCards(to_pile, from_pile, count, this);
                        return;
                    }

                    case MT_MOVE_FROM_PACK: {
                        Pile to_pile = piles[data[pos + 2]];
                        mGame.MoveCard(to_pile, to_pile.size() - 1, null, 1, false, this);
                        return;
                    }

                    case MT_MOVE_TO_PACK: {
                        int count = data[pos + 2];
                        Pile from_pile = piles[data[pos + 3]];
                        mGame.MoveCards(null, from_pile, count, this);
                        return;
                    }

                    case MT_TRASH: {
                        int count = mData[pos + 2];
                        for (int i = count - 1; i >= 0; i--) {
                            Pile pile = piles[data[pos + 3 + i]];
                            pile.add(mGame.mTrash.removeLast());

                            pile.Correct();
                            mGame.addRedrawRect(pile.mCardBounds);
                        }

                        break;
                    }

                    case MT_OPEN: {
                        Pile pile = piles[data[pos + 2]];
                        pile.lastElement().mOpen = false;
                        mGame.addRedrawRect(pile.lastElement().getRect());
                        break;
                    }

                    case MT_ROUND:
                        mGame.mPack.mRoundCurrent++;
                        break;
                }
            }

            undoFinish(false);
        }
    }

    private class RedoAction implements GameAction {

        /**
         * If the next record is a move marker, it is consumed first and the move number is raised;
         * run then replays the records up to the following marker.
         */
        void start() {
            mGame.ResetSelection();

            int pos = mUndoCount > 0 ? mDataPos + (mData[mDataPos + 1] & 0x0F) + 2 : 0;
            if (mData[pos] == MT_MOVE_NUMBER_INCREMENT) {
                mDataPos = pos;
                mMoveNumber++;
                mUndoCount++;
                mRedoCount--;
            }

            run();
        }

        /**
         * Only refreshes the toolbar; the fast flag is not used.
         */
        private void redoFinish(boolean fast) {
            mGame.updateToolbar();
        }

        @Override
        public void fastRun() {
            Pile[] piles = mGame.mPiles;
            // The first redo record starts just past the current record, or at 0 when nothing can
            // be undone.
            int pos = mUndoCount > 0 ? mDataPos + (mData[mDataPos + 1] & 0x0F) + 2 : 0;

            while (mRedoCount > 0 && mData[pos] != MT_MOVE_NUMBER_INCREMENT) {
                mDataPos = pos;
                mUndoCount++;
                mRedoCount--;

                switch (mData[pos]) {
                    case MT_MOVE_ONE: {
                        int number = mData[pos + 2];
                        Pile from_pile = piles[mData[pos + 3]];
                        Pile to_pile = piles[mData[pos + 4]];

                        // Takes the card from its recorded index in the source pile.
                        to_pile.add(from_pile.remove(number));
                        mGame.mNeedCorrect = true;
                        break;
                    }

                    case MT_MOVE_SERIES: {
                        int count = mData[pos + 2];
                        Pile from_pile = piles[mData[pos + 3]];
                        Pile to_pile = piles[mData[pos + 4]];

                        to_pile.add(from_pile.removeLast(count));
                        mGame.mNeedCorrect = true;
                        break;
                    }

                    case MT_MOVE_FROM_PACK: {
                        Pile to_pile = piles[mData[pos + 2]];
                        Card card = mGame.mPack.mWorkPack.removeLast();
                        card.mOpen = true;
                        to_pile.add(card);
                        mGame.mNeedCorrect = true;
                        break;
                    }

                    case MT_MOVE_TO_PACK: {
                        int count = mData[pos + 2];
                        Pile from_pile = piles[mData[pos + 3]];

                        for (int i = 0; i < count; i++) {
                            Card card = from_pile.removeLast();
                            card.mOpen = false;
                            mGame.mPack.mWorkPack.add(card);
                        }
                        mGame.mNeedCorrect = true;

                        break;
                    }

                    case MT_TRASH: {
                        int count = mData[pos + 2];
                        for (int i = 0; i < count; i++) {
                            Pile pile = piles[mData[pos + 3 + i]];
                            mGame.mTrash.add(pile.removeLast());
                            mGame.mNeedCorrect = true;
                        }
                        break;
                    }

                    case MT_OPEN: {
                        Pile pile = piles[mData[pos + 2]];
                        pile.lastElement().mOpen = true;
                        break;
                    }

                    case MT_ROUND:
                        mGame.mPack.mRoundCurrent--;
                        break;
                }

                // Moves on to the record after the one just applied.
                pos = mDataPos + (mData[mDataPos + 1] & 0x0F) + 2;
            }

            mGame.addRedrawRect(mGame.mScreen);
            redoFinish(true);
        }

        @Override
        public void run() {
            Pile[] piles = mGame.mPiles;
            int pos = mUndoCount > 0 ? mDataPos + (mData[mDataPos + 1] & 0x0F) + 2 : 0;

            while (mRedoCount > 0 && mData[pos] != MT_MOVE_NUMBER_INCREMENT) {
                mDataPos = pos;
                mUndoCount++;
                mRedoCount--;

                switch (mData[pos]) {
                    case MT_MOVE_ONE: {
                        int number = mData[pos + 2];
                        Pile from_pile = piles[mData[pos + 3]];
                        Pile to_pile = piles[mData[pos + 4]];

                        // Returns after starting the animated move; the remaining records wait
                        // until run is called again.
                        mGame.MoveCard(from_pile, number, to_pile, to_pile.size(), true, this);
                        return;
                    }

                    case MT_MOVE_SERIES: {
                        int count = mData[pos + 2];
                        Pile from_pile = piles[mData[pos + 3]];
                        Pile to_pile = piles[mData[pos + 4]];
                        mGame.MoveCards(from_pile, to_pile, count, this);
                        return;
                    }

                    case MT_MOVE_FROM_PACK: {
                        Pile to_pile = piles[mData[pos + 2]];
                        mGame.MoveCard(null, 1, to_pile, to_pile.size(), true, this);
                        return;
                    }

                    case MT_MOVE_TO_PACK: {
                        int count = mData[pos + 2];
                        Pile from_pile = piles[mData[pos + 3]];
                        mGame.MoveCards(from_pile, null, count, this);
                        return;
                    }

                    case MT_TRASH: {
                        int count = mData[pos + 2];
                        for (int i = 0; i < count; i++) {
                            Pile pile = piles[mData[pos + 3 + i]];
                            // Cards go to the trash in recorded order, so undo can take them back
                            // in reverse.
                            mGame.mTrash.add(pile.removeLast());

                            pile.Correct();
                            mGame.addRedrawRect(pile.mCardBounds);
                        }

                        break;
                    }

                    case MT_OPEN: {
                        Pile pile = piles[mData[pos + 2]];
                        pile.lastElement().mOpen = true;
                        mGame.addRedrawRect(pile.lastElement().getRect());
                        break;
                    }

                    case MT_ROUND:
                        mGame.mPack.mRoundCurrent--;
                        break;
                }

                pos = mDataPos + (mData[mDataPos + 1] & 0x0F) + 2;
            }

            redoFinish(false);
        }
    }

    /**
     * Rewinds to the last bookmark by undoing whole moves. run passes itself as the UndoAction's
     * next action, so each animated undo starts after the previous move finishes.
     */
    private class BackToBookmarkAction implements GameAction {

        @Override
        public void fastRun() {
            UndoAction action = new UndoAction(null);
            // Each fastRun undoes one move and lowers mMoveNumber by one.
            while (mBookmark[mBookmarkCount - 1] < mMoveNumber)
                action.fastRun();
        }

        @Override
        public void run() {
            if (mBookmark[mBookmarkCount - 1] < mMoveNumber)
                new UndoAction(this).run();
        }
    }
}
