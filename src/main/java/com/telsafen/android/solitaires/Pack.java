/*
 * Builds and manages a solitaire stock. The constructors read the card set either from a packed
 * rule bit stream or from GameRules, and init turns per-deck suit masks into Card objects kept in
 * a fixed master array. StartDeal fills the working list from that array, either by a seeded
 * shuffle or by replaying a stored order, and records each card as a byte; Correct then lays the
 * cards out on screen. StoreState and LoadState write and read the start order, the current round
 * and the working-list order through a BitStack, testing the same conditions in the same sequence
 * so the two stay in step. draw, isAvailable and isAvailableMove combine the working list with the
 * game's pile groups.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telsafen.android.data.GameRules;

public final class Pack {

    /**
     * Cards now in the stock, linked through next and prev; Correct places the first at the origin
     * and every other card 2 pixels down and right.
     */
    public CardList mWorkPack = new CardList();
    /**
     * Every card created by init, in creation order; StartDeal and LoadState rebuild mWorkPack
     * from it.
     */
    private Card[] mGamePack;
    /**
     * One byte per card in dealt order, holding the suit in the high bits and the value in the low
     * four bits; same length as mGamePack.
     */
    private byte[] mStartPack;

    /**
     * False when the rules give no stock; open count and round count are then zero, and the stored
     * state holds only the start order.
     */
    private boolean mUse;
    private int mOpenCount;
    private int mRoundCount;
    private boolean mFinishNotEmpty;

    /**
     * OR of the mCardMask of every card, with bit 1 also set when jokers exist.
     */
    private int mAvailableCards;

    final public Game mGame;

    /**
     * Reset to mRoundCount on each deal; an empty stock with this at zero or below is no longer
     * available.
     */
    public int mRoundCurrent;

    /**
     * Landscape coordinates fall back to these portrait ones when the rule stream has no separate
     * landscape position.
     */
    private final CoordinateX xPos;
    private final CoordinateY yPos;
    private final CoordinateX xLandscapePos;
    private final CoordinateY yLandscapePos;
    public Rect mBounds = new Rect();

    public final static int RANDOM_GAME_NUMBER = 0;

    /**
     * Reads the rule stream strictly in order: stock flags, deck and joker counts, deck specs,
     * positions; changing the order of any getFlag or getInt desynchronises every later read.
     */
    Pack(Game game) {
        mGame = game;

        BitStack rule = game.mSource.mRule;

        mUse = rule.getFlag();
        if(mUse) {
            // Stored less one, so a stored 0 gives one card opened at a time.
            mOpenCount = rule.getInt(3, 5) + 1;
            mRoundCount = rule.getInt(3, 4);
            mFinishNotEmpty = rule.getFlag();
        } else {
            mOpenCount = 0;
            mRoundCount = 0;
            mFinishNotEmpty = false;
        }

		int deck_count = rule.getInt(2, 4) + 1;
        int joker_count = rule.getFlag() ? rule.getInt(3, 5) + 1 : 0;

        // When all decks share one spec only deck 0 is read from the stream; otherwise each deck
        // has its own spec.
        boolean f_equal_dock = true;
        int deck_specs = 1;
        if(deck_count > 1) {
            f_equal_dock = rule.getFlag();
            if(!f_equal_dock)
                deck_specs = deck_count;
        }

        boolean[] f_full_deck = new boolean[deck_count];
        boolean[] f_equal_suit = new boolean[deck_count];
        // per deck and suit: bit mask of the 13 card values
        int[][] deck = new int[deck_count][4];

        // A full deck needs no further bits; otherwise a 13-bit value mask is read for suit 0, and
        // either reused for suits 1 to 3 or read separately for each.
        for (int i=0; i<deck_specs; i++) {
            f_full_deck[i] = rule.getFlag();
            if (!f_full_deck[i]) {
                f_equal_suit[i] = rule.getFlag();
                deck[i][0] = rule.getInt(13);
                if (!f_equal_suit[i]) {
                    for (int j = 1; j < 4; j++)
                        deck[i][j] = rule.getInt(13);
                } else
                for (int j = 1; j < 4; j++)
                    deck[i][j] = deck[i][0];
            }
        }

        xPos = new CoordinateX(game.mSource);
        yPos = new CoordinateY(game.mSource);
        // This flag sits between the deck specs and the mask fill in the stream, so landscape
        // positions are read only when it is set.
        if(rule.getFlag()) {
            xLandscapePos = new CoordinateX(game.mSource);
            yLandscapePos = new CoordinateY(game.mSource);
        } else {
            xLandscapePos = xPos;
            yLandscapePos = yPos;
        }

        // 0x1fff sets all 13 bits, values 1 to 13; with equal decks every later deck copies deck
        // 0's masks.
        if (f_equal_dock) {
            if (f_full_deck[0])
                for (int j = 0; j < 4; j++)
                    deck[0][j] = 0x1fff;
            else if (f_equal_suit[0])
                for (int j = 1; j < 4; j++)
                    deck[0][j] = deck[0][0];

            for (int i = 1; i < deck_count; i++)
                for (int j = 0; j < 4; j++)
                    deck[i][j] = deck[0][j];
        } else {
            for (int i = 0; i < deck_count; i++) {
                if (f_full_deck[i])
                    for (int j = 0; j < 4; j++)
                        deck[i][j] = 0x1fff;
                else if (f_equal_suit[i])
                    for (int j = 1; j < 4; j++)
                        deck[i][j] = deck[i][0];
            }
        }

        init(deck, joker_count);
    }

    /**
     * Builds full decks only, with one shared position for both orientations; deck[0] is filled
     * first, so rules.mPackCount must be at least one.
     */
    Pack(Game game, GameRules rules) {
        mGame = game;

        mUse = true;
        mOpenCount = rules.mOpenCount;
        mRoundCount = rules.mRoundCount;
        mFinishNotEmpty = false;

        xPos = new CoordinateX();
        yPos = new CoordinateY();
        xLandscapePos = xPos;
        yLandscapePos = yPos;

        int[][] deck = new int[rules.mPackCount][4];
        for(int j = 0; j < 4; j++)
            deck[0][j] = 0x1fff;
        for(int i = 1; i < deck.length; i++)
            System.arraycopy(deck[0], 0, deck[i], 0, 4);

        init(deck, rules.mJokerCount);
    }

    /**
     * Creates jokers first, then cards ordered by value, then deck, then suit; with two full decks
     * the first nine cards after any jokers are the eight aces, deck 0 suits 0 to 3, then deck 1
     * suits 0 to 3, followed by the 2s.
     */
    private void init(int[][] deck, int joker_count) {
        for(int i = 0; i < joker_count; i++)
            mWorkPack.add(new Card(0, Card.JOKER, mGame.mCardData));

        int set_mask = joker_count > 0 ? 1 : 0;
        // mask tracks the bit of the current value: 1 for ace, 0x1000 for value 13.
        for(int value = 1, mask = 1; value <= 13; value++, mask <<= 1) {
            for(int i = 0; i < deck.length; i++) {
                for(int j = 0; j < 4; j++) {
                    if ((deck[i][j] & mask) != 0) {
                        Card card = new Card(j, value, mGame.mCardData);
                        mWorkPack.add(card);
                        set_mask |= card.mCardMask;
                    }
                }
            }
        }

        mAvailableCards = set_mask;

        // The master and start arrays are created only when at least one card exists.
        if(mWorkPack.size() > 0) {
            int cnt = mWorkPack.size();
            mGamePack = new Card[cnt];
            mStartPack = new byte[cnt];
            Card card = mWorkPack.firstElement();
            for(int i = 0; i < cnt; i++) {
                mGamePack[i] = card;
                card = card.next;
            }
        }
    }

    void setCardData(CardData card_date) {
        for(Card card : mGamePack)
            card.setCardData(card_date);
    }

    /**
     * 6 bits suffice for a start byte, as the largest is suit 3 and value 13, (3 << 4) | 13 = 61.
     */
    final void StoreState(BitStack state) {
        for (int i = 0; i < mGamePack.length; i++)
            state.add(mStartPack[i], 6);

        if(mUse) {
            // The round is written in 4 bits only for a limited count above zero; LoadState
            // applies the same test.
            if(mRoundCount > 0 && mRoundCount < Game.UNLIMITED_PACK_ROUND)
                state.add(mRoundCurrent, 4);

            // Size is written in 9 bits, followed by 2 bits of suit and 4 bits of value for each
            // stock card.
            state.add(mWorkPack.size(), 9);
            for (Card card : mWorkPack) {
                state.add(card.mSuit, 2);
                state.add(card.mValue, 4);
            }
        }
    }

    /**
     * Resets mWorkPack to master order, then for each stored card i walks back from the end toward
     * i, carrying card along with j, and moves the first match to position i, so the first size
     * positions follow the stored order.
     */
    final void LoadState(BitStack state) {
        mWorkPack.clear();

        for (int i = 0; i < mGamePack.length; i++) {
            mStartPack[i] = (byte) state.getInt(6);
            mWorkPack.add(mGamePack[i]);
        }

        if(mUse) {
            // When the round was not stored it is restored as mRoundCount, the same value a fresh
            // deal sets.
            if (mRoundCount > 0 && mRoundCount < Game.UNLIMITED_PACK_ROUND)
                mRoundCurrent = state.getInt(4);
            else
                mRoundCurrent = mRoundCount;

            int size = state.getInt(9);
            for (int i = 0; i < size; i++) {
                int suit = state.getInt(2);
                int value = state.getInt(4);
                Card card = mWorkPack.lastElement();
                for (int j = mWorkPack.size() - 1; j > i; j--) {
                    if ((card.mValue != value) || (card.mSuit != suit))
                        card = card.prev;
                    else {
                        card = mWorkPack.remove(j);
                        mWorkPack.insert(card, i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets mBounds from the orientation's coordinates, then stacks all stock cards closed,
     * unlocked and unmarked.
     */
    public final void Correct() {
        CardData cardData = mGame.mCardData;
        if(cardData == null)
            return;

        int x, y;
        if(mGame.mScreenType == Game.SCREEN_LANDSCAPE) {
            x = xLandscapePos.getLeft(mGame.mScreen.left, mGame.mScreen.width(), cardData);
            y = yLandscapePos.getTop(mGame.mScreen.top, mGame.mScreen.height(), cardData);
        } else {
            x = xPos.getLeft(mGame.mScreen.left, mGame.mScreen.width(), cardData);
            y = yPos.getTop(mGame.mScreen.top, mGame.mScreen.height(), cardData);
        }
        // Mirrors about the screen: with left 0, width 480, x 10 and card width 70, x becomes 480
        // - 10 - 70 - 2 = 398.
        if(mGame.isMirrorLayout())
            x = mGame.mScreen.left + mGame.mScreen.width() - x - cardData.Width - 2;

        mBounds.left = x;
        mBounds.top = y;
        mBounds.right = x + cardData.Width;
        mBounds.bottom = y + cardData.Height;

        Card card;
        switch (mWorkPack.size()) {
            case 0:
                return;
            case 1:
                card = mWorkPack.firstElement();
                card.mOpen = false;
                card.mLock = false;
                card.mMark = false;
                card.xPos = x;
                card.yPos = y;
                card.mNextOffset = Card.NEXT_NO;
                return;
        }
        // Two or more cards show a 2-pixel step, so bounds grow to cover the offset card.
        mBounds.right += 2;
        mBounds.bottom += 2;

        card = mWorkPack.firstElement();
        card.mOpen = false;
        card.mLock = false;
        card.mMark = false;
        card.xPos = x;
        card.yPos = y;
        card.mNextOffset = Card.NEXT_NO;
        x += 2;
        y += 2;

        for(int i = 1; i < mWorkPack.size(); i++) {
            card = card.next;
            card.mOpen = false;
            card.mLock = false;
            card.mMark = false;
            card.xPos = x;
            card.yPos = y;
            card.mNextOffset = Card.NEXT_NO;
        }
    }

    /**
     * A null order falls back to a random deal.
     */
    final void StartDeal(byte[] start_pack) {
        if(start_pack == null) {
            StartDeal(RANDOM_GAME_NUMBER);
            return;
        }

        mWorkPack.clear();
        CardList src_pack = new CardList(mGamePack);
        int len = mGamePack.length;

        for(int i = 0; i < len; i++) {
            // Byte 0x2B gives suit 2 and value 11.
            int suit = start_pack[i] >> 4;
            int value =  start_pack[i] & 0xf;
            int n = 0;
            // Takes the first matching card left in src_pack; a byte with no remaining match is
            // skipped and any unmatched cards go to the end.
            for(Card card : src_pack) {
                if((card.mSuit == suit) && (card.mValue == value)) {
                    card = src_pack.remove(n);
                    mWorkPack.add(card);
                    break;
                }
                n++;
            }
        }

        if(src_pack.size() > 0)
            mWorkPack.add(src_pack);

        Correct();

        // Rebuilt from the actual result, so mStartPack holds the order used even if the given
        // bytes did not match.
        int i = 0;
        for(Card card : mWorkPack) {
            mStartPack[i] = (byte)((card.mSuit << 4) | card.mValue);
            i++;
        }

        mRoundCurrent = mRoundCount;
    }

    /**
     * Returns the game number used, which for RANDOM_GAME_NUMBER is the time-derived seed, so the
     * deal can be replayed.
     */
    final int StartDeal(int game_number)
    {
        mWorkPack.clear();
        CardList src_pack = new CardList(mGamePack);
        game_number = Deal(game_number, src_pack, mWorkPack);
        Correct();

        int i = 0;
        for(Card card : mWorkPack) {
            mStartPack[i] = (byte)((card.mSuit << 4) | card.mValue);
            i++;
        }

        mRoundCurrent = mRoundCount;
        return game_number;
    }

    /**
     * Each step removes the card at card_num modulo the remaining count; with 7 and 52 cards the
     * card at index 7 comes out first. Later values are masked to 31 bits, so only the first index
     * depends on the given number being non-negative.
     */
    final int Deal(int card_num, CardList src_pack, CardList result_pack) {
        if(card_num == RANDOM_GAME_NUMBER)
            card_num = (int)(System.currentTimeMillis() & 0x7FFFFFFF);

        int game_numb = card_num;

        result_pack.clear();
        // Stops at one card, which is then appended without another index.
        while (src_pack.size() > 1) {
            Card card = src_pack.remove(card_num % src_pack.size());
            if(card != null) {
                card.mLock = false;
                result_pack.add(card);
            }
            // next pseudo-random value, so a game number always gives the same deal
            card_num = (1220703125 * card_num) & 0x7FFFFFFF;
        }

        Card card = src_pack.removeLast();
        if(card != null) {
            card.mLock = false;
            result_pack.add(card);
        }

        return game_numb;
    }

    final void draw(Canvas g) {
        CardData cardData = mGame.mCardData;
        if(cardData == null)
            return;

        // An empty stock draws the empty slot only while it can still be refilled; with two or
        // more cards only the first and last are drawn, as those are the only visible positions.
        switch(mWorkPack.size()) {
            case 0:
                if(isAvailable()) {
                    cardData.DrawEmpty(g, mBounds.left, mBounds.top, -1);
                    drawSizeText(g, cardData, mBounds.left, mBounds.top);
                }
                return;
            case 1:  {
                Card card = mWorkPack.firstElement();
                card.draw(g, null);
                drawSizeText(g, cardData, card.xPos, card.yPos);
                return;
            }
        }

        mWorkPack.firstElement().draw(g, null);
        Card card = mWorkPack.lastElement();
        card.draw(g, null);
        drawSizeText(g, cardData, card.xPos, card.yPos);
    }

    /**
     * Draws a rounded label centred on the card showing the count, plus "/" and the round while
     * rounds are limited and not hidden.
     */
    private void drawSizeText(Canvas g, CardData cardData, int xPos, int yPos) {
        if(mGame.isHidePackSize())
            return;

        String text = Integer.toString(mWorkPack.size());
        if((mRoundCurrent < Game.UNLIMITED_PACK_ROUND) && !mGame.isHidePackRedeal())
            text += "/" + mRoundCurrent;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int minDisplaySide = Utils.getMinDislpaySide(mGame.mActivity);
        // Text size follows the smaller display side: 480 and up gives 18 or 24, below 320 gives 9
        // or 12, otherwise 14 or 18, the smaller for small cards.
        if(minDisplaySide >= 480)
            paint.setTextSize(cardData.mSizeType == CardSize.SMALL ? 18 : 24);
        else
        if(minDisplaySide < 320)
            paint.setTextSize(cardData.mSizeType == CardSize.SMALL ? 9 : 12);
        else
            paint.setTextSize(cardData.mSizeType == CardSize.SMALL ? 14 : 18);

        int w = (int)paint.measureText(text);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int h = metrics.bottom - metrics.top + 2;

        // Short labels become a square: with h 30 and text width 20, 26 is at most 30, so w
        // becomes 30.
        if(w + 6 <= h)
            w = h;
        else
            w += 6;

        xPos += (cardData.Width - w)/2;
        yPos += (cardData.Height - h)/2;
        int arch_h = h/6;

        RectF rect = new RectF(xPos, yPos, xPos + w, yPos + h);
        Paint rect_paint = new Paint();
        rect_paint.setAntiAlias(true);
        rect_paint.setStyle(Paint.Style.FILL);
        rect_paint.setColor(0xC0FFFFFF);
        g.drawRoundRect(rect, arch_h, arch_h, rect_paint);
        rect_paint.setStyle(Paint.Style.STROKE);
        rect_paint.setColor(0xFF0000FF);
        rect_paint.setStrokeWidth(2);
        g.drawRoundRect(rect, arch_h, arch_h, rect_paint);

        // metrics.top is negative, so this moves the baseline down until the text top sits 1 pixel
        // inside the box.
        yPos -= metrics.top - 1;
        xPos += (w - (int)paint.measureText(text))/2;
        paint.setColor(0xFF000000);
        g.drawText(text, xPos, yPos, paint);
    }

    /**
     * True when the stock has cards, or when rounds remain and an enabled pack pile has cards to
     * gather back.
     */
    final boolean isAvailable() {
        if (!mUse)
            return false;

        if(mWorkPack.size() > 0)
            return true;

        if(mRoundCurrent <= 0)
            return false;

        for(PileGroup group : mGame.mGroup) {
            if((group.mPackPile) && group.isEnableUse()) {
                for(Pile pile : group.mPile)
                    if(pile.size() > 0)
                        return true;
            }
        }

        return false;
    }

    final boolean isAvailableMove() {
        if(!mUse)
            return false;

        // Unlike isAvailable, this empty-stock check does not test isEnableUse on the pack groups.
        if(mWorkPack.size() == 0) {
            if(mRoundCurrent <= 0)
                return false;

            for(PileGroup group : mGame.mGroup) {
                if(group.mPackPile) {
                    for(Pile pile : group.mPile)
                        if(pile.size() > 0)
                            return true;
                }
            }
            return false;
        }

        Pile stock = null;
        int cnt_stock = 0;

        for(PileGroup group : mGame.mGroup) {
            if ((group.mPackPile) && group.isEnableUse()) {
                for(Pile pile : group.mPile)
                    if(pile.size() > 0)
                        return true;

                // stock ends as the first pile of the last enabled pack group; more than one such
                // pile is taken as a possible move.
                cnt_stock += group.mPile.length;
                stock = group.mPile[0];
            }
        }

        if(cnt_stock > 1)
            return true;

        if(mGame.mGameType == GamePlay.GAME_TYPE_GOLF) {
            if(mGame.mTrashRule.getMaxTrashCards() <= 2) {
                Pile[] mark_pile = new Pile[2];
                mark_pile[0] = stock;
                // Tests each card that would turn up: with 10 cards and open count 3 this tries
                // indices 7, 4 and 1, then index 0 because 10 % 3 is 1.
                int n = mWorkPack.size() - mOpenCount;
                for(; n >= 0; n -= mOpenCount) {
                    if(TestType1StockCard(mark_pile, n))
                        return true;
                }
                return (mWorkPack.size() % mOpenCount) > 0 && TestType1StockCard(mark_pile, 0);
            }
            return true;
        }

        // Walks back through the same turn-up cards; with 10 cards and open count 3 it opens index
        // 7, then 4, then 1, then 0, and asks each enabled non-pack pile whether it accepts the
        // card from stock.
        Card card = mWorkPack.lastElement();
        int n = mWorkPack.size() - 1;
        while(true) {
            for(int i = 1; (i < mOpenCount) && (n > 0); i++, n--)
                card = card.prev;

            // The card is opened only for the test and closed again on every path.
            card.mOpen = true;
            for(PileGroup group : mGame.mGroup) {
                if((!group.mPackPile) && group.isEnableUse()) {
                    for(Pile pile : group.mPile) {
                        if(pile.isEnableAdd(stock, 1, card)) {
                            card.mOpen = false;
                            return true;
                        }
                    }
                }
            }
            card.mOpen = false;

            if(n > 0)
                card = card.prev;

            if(--n < 0)
                return false;
        }
    }

    /**
     * Places card n face up on the stock pile and asks the trash rule about it alone, then paired
     * with each removable pile, then undoes the move so the stock is unchanged.
     */
    private final boolean TestType1StockCard(Pile[] mark_pile, int n) {
        Card card = mWorkPack.remove(n);
        card.mOpen = true;
        mark_pile[0].add(card);
        boolean f_result = mGame.mTrashRule.TestTrashPiles(mark_pile, 1);
        if(!f_result) {
            loop:
            for(PileGroup group : mGame.mGroup) {
                if(!group.mPackPile && group.isEnableUse()) {
                    for(Pile pile : group.mPile) {
                        if(pile.isEnableType1Remove()) {
                            mark_pile[1] = pile;
                            if((f_result = mGame.mTrashRule.TestTrashPiles(mark_pile, 2)))
                                break loop;
                        }
                    }
                }
            }
        }

        mark_pile[0].removeLast();

        card.mOpen = false;
        mWorkPack.insert(card, n);

        return f_result;
    }

    boolean isBelong(int x, int y) {
        return mBounds.contains(x, y);
    }

    /**
     * Within the touch distance, measured as the larger of the horizontal and vertical gaps to
     * mBounds; left 100 and x 90 with y inside gives 10.
     */
    boolean isAround(int x, int y) {
        if(!isAvailable())
            return false;
        if(mBounds.contains(x, y))
            return true;

        int d = 0;

        if(x < mBounds.left)
            d = mBounds.left - x;
        else if(x >= mBounds.right)
            d = x - mBounds.right;

        if(y < mBounds.top)
            d = Math.max(d, mBounds.top - y);
        else if(y >= mBounds.bottom)
            d = Math.max(d, y - mBounds.bottom);

        return d <= mGame.mTouchArrea;
    }

    public boolean isUse() {
        return mUse;
    }

    /**
     * Counts as finished when there is no stock, when the rule lets the stock stay non-empty, or
     * when it is empty.
     */
    public boolean isFinish() {
        return !mUse || mFinishNotEmpty || (mWorkPack.size() == 0);
    }

    public int getAvailableCards() {
        return mAvailableCards;
    }

    public int getOpenCount() {
        return mOpenCount;
    }

    public byte[] getStartPack() {
        return mStartPack;
    }

    public int getMaxSize() {
        return mGamePack.length;
    }
}
