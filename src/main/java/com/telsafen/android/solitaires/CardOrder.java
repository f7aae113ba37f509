/*
 * Decides which cards may follow one another in a run, and which top cards of several piles may be
 * removed together. Cards are int masks: bits 1–13 mark values and bits 16–19 mark suits. A
 * CardOrder holds one or more CardOrderElement alternatives, each pairing one value rule with one
 * suit rule. They are built either from the Game's packed rule stream or from pile-group flags.
 * The outer methods combine the alternatives: next and previous masks are unions, the trash limit
 * is a maximum, and a test succeeds when any single alternative accepts the whole group.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.data.PileGroupRules;

final class CardOrder
{
	/**
	 * TestTrashPiles relies on this numbering: codes VALUE_EQUAL through VALUE_PAIR_SYMMETRIC form
	 * the range that demands exactly two cards, so renumbering changes which rules pair cards.
	 */
	public static final	int	VALUE_ANY				= 0;
	public static final	int	VALUE_EQUAL				= 1;
	public static final	int	VALUE_INCREASE			= 2;
	public static final	int	VALUE_DECREASE			= 3;
	public static final	int	VALUE_SYMMETRIC			= 4;
	public static final	int	VALUE_PAIR_SYMMETRIC	= 5;
	public static final	int	VALUE_SUMMA				= 6;
	public static final	int	VALUE_DIRECT			= 7;

	/**
	 * Of these suit codes, SUIT_DIRECT is the only one that makes the stream constructor read
	 * extra suit data.
	 */
	public static final	int	SUIT_ANY						= 0;
	public static final	int	SUIT_EQUAL						= 1;
	public static final	int	SUIT_RED_BLACK					= 2;
	public static final	int	SUIT_EQUAL_COLOR				= 3;
	public static final	int	SUIT_DIFFERENT					= 4;
	public static final	int	SUIT_DIFFERENT_BUT_EQUAL_COLOR	= 5;
	public static final	int	SUIT_DIRECT						= 6;

	/**
	 * One value rule combined with one suit rule; every mask it produces is the OR of a suit part
	 * from getSuit and a value part from its own value switch.
	 */
	private static final class CardOrderElement
	{
		/**
		 * The meaning of mValueData depends on mValueRule: step for increase/decrease, symmetry
		 * parameter for the two symmetric rules, target sum for VALUE_SUMMA, a raw value mask for
		 * VALUE_DIRECT, and 0 otherwise.
		 */
		final int		mValueRule, mValueData;
		/**
		 * mSuit is set only for SUIT_DIRECT and is already shifted into bits 16–19, so getSuit
		 * returns it unchanged.
		 */
		final int		mSuitRule, mSuit;
		final Game		mGame;

		CardOrderElement(final Game game)  {
		
			mGame = game;

			// Reads in a fixed order from the shared rule stream: suit rule, optional suit data,
			// value rule, optional value data. The next element starts reading where this one
			// stops.
			BitStack rule = game.mSource.mRule;

			mSuitRule = rule.getInt(3);
			mSuit = (mSuitRule == SUIT_DIRECT) ? rule.getInt(4) << 16 : 0;

			mValueRule = rule.getInt(3);
			switch (mValueRule) {
                case VALUE_INCREASE, VALUE_DECREASE -> {
                    // The step is 1 unless the flag is set; with the flag, the following field
                    // plus 2 gives the step.
                    if (rule.getFlag())
                        mValueData = rule.getInt(3) + 2;
                    else mValueData = 1;
                }
                case VALUE_SYMMETRIC, VALUE_PAIR_SYMMETRIC -> mValueData = rule.getInt(4);
                case VALUE_SUMMA -> mValueData = rule.getInt(4, 8) + 2;
                case VALUE_DIRECT -> mValueData = rule.getInt(14);
                default -> mValueData = 0;
            }
		}

		/**
		 * The flag-based CardOrder constructor always passes 0 for suit_data here.
		 */
		CardOrderElement(final Game game, final int suit_rule, final int suit_data,
				final int value_rule, final int order_data) {
			
			mGame = game;
			mSuitRule = suit_rule;
			mSuit = suit_data;
			mValueRule = value_rule;
			mValueData = order_data;
		}

		/**
		 * Returns the suit bits a neighbouring card may have. Several input suits give the union
		 * of their results, and an input with no suit bits yields 0 except under SUIT_DIRECT and
		 * SUIT_ANY.
		 */
		final int getSuit(final int card_mask) {

			int out_card_mask = 0;
			
			switch (mSuitRule) {
			case SUIT_EQUAL:
				out_card_mask = card_mask & 0x000F0000;
				break;

			// Bits 16–17 and bits 18–19 form the two colour groups; a suit in one group allows
			// both suits of the other.
			case SUIT_RED_BLACK:
				if ((card_mask & 0x00030000) != 0)
					out_card_mask |= 0x000C0000;
				
				if ((card_mask & 0x000C0000) != 0)
					out_card_mask |= 0x00030000;
				
				break;

			case SUIT_EQUAL_COLOR:
				if ((card_mask & 0x00030000) != 0)
					out_card_mask |= 0x00030000;

				if ((card_mask & 0x000C0000) != 0)
					out_card_mask |= 0x000C0000;
				
				break;

			// Each suit allows the other three; for example 0x00010000 gives 0x000E0000.
			case SUIT_DIFFERENT:
				if ((card_mask & 0x00010000) != 0)
					out_card_mask |= 0x000E0000;

				if ((card_mask & 0x00020000) != 0)
					out_card_mask |= 0x000D0000;
				
				if ((card_mask & 0x00040000) != 0)
					out_card_mask |= 0x000B0000;
				
				if ((card_mask & 0x00080000) != 0)
					out_card_mask |= 0x00070000;
				
				break;

			// Swaps within a colour group: bit 16 with 17, and bit 18 with 19.
			case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
				if ((card_mask & 0x00010000) != 0)
					out_card_mask |= 0x00020000;
				
				if ((card_mask & 0x00020000) != 0)
					out_card_mask |= 0x00010000;
				
				if ((card_mask & 0x00040000) != 0)
					out_card_mask |= 0x00080000;

				if ((card_mask & 0x00080000) != 0)
					out_card_mask |= 0x00040000;
			
				break;

			case SUIT_DIRECT:
				out_card_mask = mSuit;
				break;

			case SUIT_ANY:
				out_card_mask = 0x000F0000;
				break;
			}

			return out_card_mask;
		}

		final int getNextCard(final int card_mask) {
		
			int out_card_mask = getSuit(card_mask);
			
			switch (mValueRule) {
			case VALUE_EQUAL:
				out_card_mask |= card_mask & 0x00003FFF;
				break;

			case VALUE_INCREASE:
				// Shifts up by the step and drops anything past bit 13; unless mNoWrap is set,
				// shifting down by 13 - step adds the wrapped successors. With step 1, bit 13
				// moves to bit 14 and is masked off, while 13 >> 12 sets bit 1, so 13 is followed
				// by 1.
				out_card_mask |= ((card_mask & 0x00003FFE) << mValueData) & 0x00003FFE;
				if (!mGame.mNoWrap)
					out_card_mask |= ((card_mask & 0x00003FFE) >> (13 - mValueData)) & 0x00003FFE;
				break;

			case VALUE_DECREASE:
				// Mirror of the increase case: with step 1 and wrap, value 1 drops to bit 0 and is
				// masked off, while 1 << 12 sets bit 13, so 1 is followed by 13.
				out_card_mask |= ((card_mask & 0x00003FFE) >> mValueData) & 0x00003FFE;
				if (!mGame.mNoWrap)
					out_card_mask |= ((card_mask & 0x00003FFE) << (13 - mValueData)) & 0x00003FFE;
				break;

			case VALUE_SYMMETRIC:
				// Maps value i to 2*mValueData + 2 - i, folded once into 1..13; with mValueData 6,
				// 1 maps to 13 and 7 maps to itself.
				int mask = 2;
				for (int i = 1; i <= 13; i++) {
					if ((card_mask & mask) != 0) {
						int k = mValueData + mValueData + 2 - i;
						if (k > 13)
							k -= 13;
						else if (k < 1)
							k += 13;
						out_card_mask |= 1 << k;
					}
					mask <<= 1;
				}
				break;

			case VALUE_PAIR_SYMMETRIC:
				// Same as the symmetric case with the sum one higher: with mValueData 5 the
				// partner of i is 13 - i, so 6 pairs with 7 and 13 folds back to 13.
				mask = 2;
				for (int i = 1; i <= 13; i++) {
					if ((card_mask & mask) != 0) {
						int k = mValueData + mValueData + 3 - i;
						if (k > 13)
							k -= 13;
						else if (k < 1)
							k += 13;
						out_card_mask |= 1 << k;
					}
					mask <<= 1;
				}
				break;

			case VALUE_SUMMA:
				// The partner of i is mValueData - i, folded into 1..13 in steps of 13; with
				// mValueData 13, value 5 allows 8, and 13 allows 13 after 0 folds up.
				mask = 2;
				for (int i = 1; i <= 13; i++) {
					if ((card_mask & mask) != 0) {
						int k = mValueData - i;
						while (k > 13)
							k -= 13;
						while (k < 1)
							k += 13;
						out_card_mask |= 1 << k;
					}
					mask <<= 1;
				}
				break;

			case VALUE_DIRECT:
				out_card_mask |= mValueData;
				break;

			case VALUE_ANY:
				out_card_mask |= 0x3FFF;
				break;
			}

			return out_card_mask;
		}

		/**
		 * Inverse of getNextCard: only the two shift rules differ, with their directions swapped.
		 * The other rules are their own inverses, so those cases repeat getNextCard.
		 */
		final int getPrevCard(final int card_mask) {
		
			int out_card_mask = getSuit(card_mask);
			
			switch (mValueRule) {
			case VALUE_EQUAL:
				out_card_mask |= card_mask & 0x00003FFF;
				break;

			case VALUE_INCREASE:
				out_card_mask |= ((card_mask & 0x00003FFE) >> mValueData) & 0x00003FFE;
				if (!mGame.mNoWrap)
					out_card_mask |= ((card_mask & 0x00003FFE) << (13 - mValueData)) & 0x00003FFE;
				break;

			case VALUE_DECREASE:
				out_card_mask |= ((card_mask & 0x00003FFE) << mValueData) & 0x00003FFE;
				if (!mGame.mNoWrap)
					out_card_mask |= ((card_mask & 0x00003FFE) >> (13 - mValueData)) & 0x00003FFE;
				break;

			case VALUE_SYMMETRIC:
				int mask = 2;
				for (int i = 1; i <= 13; i++) {
					if ((card_mask & mask) != 0) {
						int k = mValueData + mValueData + 2 - i;
						if (k > 13)
							k -= 13;
						else if (k < 1)
							k += 13;
						out_card_mask |= 1 << k;
					}
					mask <<= 1;
				}
				break;

			case VALUE_PAIR_SYMMETRIC:
				mask = 2;
				for (int i = 1; i <= 13; i++) {
					if ((card_mask & mask) != 0) {
						int k = mValueData + mValueData + 3 - i;
						if (k > 13)
							k -= 13;
						else if (k < 1)
							k += 13;
						out_card_mask |= 1 << k;
					}
					mask <<= 1;
				}
				break;

			case VALUE_SUMMA:
				mask = 2;
				for (int i = 1; i <= 13; i++) {
					if ((card_mask & mask) != 0) {
						int k = mValueData - i;
						while (k > 13)
							k -= 13;
						while (k < 1)
							k += 13;
						out_card_mask |= 1 << k;
					}
					mask <<= 1;
				}
								
				break;

			case VALUE_DIRECT:
				out_card_mask |= mValueData;
				break;

			case VALUE_ANY:
				out_card_mask |= 0x3FFF;
				break;
			}

			return out_card_mask;
		}

		/**
		 * Upper bound on the size of one removable group. It starts from the value rule (1 for
		 * direct or any, mValueData for a sum, else 2), then the suit rule adjusts it. Example:
		 * VALUE_SUMMA with target 13 under SUIT_DIFFERENT is clamped from 13 to 4.
		 */
		final int getMaxTrashCards() {

			int result = 2;

			switch (mValueRule) {
			case VALUE_DIRECT:
			case VALUE_ANY:
				result = 1;
				break;

			case VALUE_SUMMA:
				result = mValueData;
				break;
			}

			// The two-card suit rules force 2, and the equal-suit rules raise 1 to 2; SUIT_ANY and
			// SUIT_DIRECT keep the value-based count.
			switch (mSuitRule) {
			case SUIT_RED_BLACK:
			case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
				result = 2;
				break;

			case SUIT_EQUAL:
			case SUIT_EQUAL_COLOR:
				if (result == 1)
					result = 2;
				break;

			case SUIT_DIFFERENT:
				if (result > 4)
					result = 4;
				else if (result < 2)
					result = 2;
				break;
			}

			return result;
		}

		/**
		 * Checks whether the top cards of the first count piles form one removable group under
		 * this element; a joker satisfies any pairwise comparison it takes part in.
		 */
		final boolean TestTrashPiles(final Pile[] piles, final int count) {
		
			if ((count < 1) || (piles[0] == null))
				return false;

			Card last0 = piles[0].lastElement();
			if (last0 == null)
				return false;

			Card last1;
			if ((count == 1) || (piles[1] == null))
				last1 = null;
			else
				last1 = piles[1].lastElement();

			// This guard also guarantees a non-null last1 for the value cases below that
			// dereference it.
			if ((mValueRule >= VALUE_EQUAL) && (mValueRule <= VALUE_PAIR_SYMMETRIC)
					&& ((count != 2) || (last1 == null)))
				return false;
			
			switch (mValueRule) {
            case VALUE_EQUAL:
                if ((last0.mValue != last1.mValue) && (last0.mValue != Card.JOKER) && (last1.mValue != Card.JOKER))
                    return false;
                break;

            case VALUE_INCREASE:
            case VALUE_DECREASE:
                // A difference of 12 with step 1 passes through wrap (13 - 12 == 1) unless mNoWrap
                // is set, matching getNextCard, where 13 is followed by 1.
                int n = last0.mValue - last1.mValue;
                if (n < 0) n = -n;

                if ((mValueData != n) && ((mGame.mNoWrap) || (13 - n != mValueData))
                        && (last0.mValue != Card.JOKER) && (last1.mValue != Card.JOKER))
                    return false;
                break;

            case VALUE_SYMMETRIC:
                if ((last0.mValue != Card.JOKER) && (last1.mValue != Card.JOKER)) {
                    // (mValueData + 1) * 2 equals the 2*mValueData + 2 used by getNextCard, so
                    // partners agree between the two methods.
                    n = (mValueData + 1) * 2 - last0.mValue;
                    if (n < 1)
                        n += 13;
                    else if (n > 13) n -= 13;
                    if (n != last1.mValue)
                        return false;
                }
                break;

            case VALUE_PAIR_SYMMETRIC:
                if ((last0.mValue != Card.JOKER) && (last1.mValue != Card.JOKER)) {
                    n = mValueData * 2 + 3 - last0.mValue;
                    if (n < 1)
                        n += 13;
                    else if (n > 13) n -= 13;
                    if (n != last1.mValue)
                        return false;
                }
                break;

            case VALUE_SUMMA:
                int j = 0;
                n = 0;
                for (int i = 0; i < count; i++) {
                    if (piles[i] == null)
                        return false;

                    final Card card = piles[i].lastElement();
                    if (card == null)
                        return false;

                    n += card.mValue;
                    if (card.mValue == Card.JOKER)
                        j++;
                }

                // Without jokers the values must sum exactly to the target, e.g. 6 and 7 for 13.
                // With j jokers, the sum n (including each joker's own mValue) must fall short of
                // the target by at least 1 and by at most 13 per joker.
                if (j == 0) {
                    if (n != mValueData)
                        return false;
                } else if ((n >= mValueData) || (mValueData - n > j * 13))
                    return false;
                break;

            case VALUE_DIRECT:
                for (int i = 0; i < count; i++) {
                    if (piles[i] == null)
                        return false;

                    final Card card = piles[i].lastElement();
                    // A joker passes; any other card needs at least one value bit in common with
                    // the direct mask.
                    if ((card == null) || ((card.mValue != Card.JOKER) && ((card.mValueMask & mValueData) == 0)))
                        return false;
                }
                break;
            }
			
			// Suit checks run after the value checks, and a group must pass both.
			switch (mSuitRule) {
			case SUIT_EQUAL:
				// Compares each card with the previous one, so every pair of neighbouring
				// non-joker cards must share a suit.
				for (int i = 1; i < count; i++) {
					if (piles[i] == null)
						return false;

					last1 = piles[i].lastElement();
					if (last1 == null)
						return false;

					if ((last1.mSuit != last0.mSuit) && (last0.mValue != Card.JOKER) && (last1.mValue != Card.JOKER))
						return false;
					last0 = last1;
				}
				break;

			case SUIT_EQUAL_COLOR:
                for (int i = 1; i < count; i++) {
                    if (piles[i] == null)
                        return false;

                    last1 = piles[i].lastElement();
                    if (last1 == null)
                        return false;

                    // mSuit / 2 puts suits 0 and 1 in one group and suits 2 and 3 in the other.
                    if (((last1.mSuit / 2) != (last0.mSuit / 2)) && (last0.mValue != Card.JOKER)
                            && (last1.mValue != Card.JOKER))
                        return false;
                    last0 = last1;
                }
                break;

			case SUIT_RED_BLACK:
				if ((count != 2) || (last1 == null))
					return false;

				if ((((last0.mSuit / 2) == (last1.mSuit / 2))) && (last0.mValue != Card.JOKER)
						&& (last1.mValue != Card.JOKER))
					return false;
				break;

			case SUIT_DIFFERENT:
				if (count > 4)
					return false;

				for (int i = 1; i < count; i++) {
					if (piles[i] == null)
						return false;

					final Card card_i = piles[i].lastElement();
					if (card_i == null)
						return false;

					// piles[j] needs no null check here: index 0 was checked on entry and the
					// others on earlier passes; earlier jokers are skipped by the mValue test.
					if (card_i.mValue != Card.JOKER)
						for (int j = 0; j < i; j++) {
							final Card card_j = piles[j].lastElement();
							if ((card_i.mSuit == card_j.mSuit) && (card_j.mValue != Card.JOKER))
								return false;
						}
				}
				break;

			case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
				if ((count != 2) || (last1 == null))
					return false;
				// Both cards must share a colour group without having the same suit.
				if (((last0.mValue != Card.JOKER) && (last1.mValue != Card.JOKER))
						&& (((last0.mSuit / 2) != (last1.mSuit / 2)) || (last0.mSuit == last1.mSuit)))
					return false;
				break;

			case SUIT_DIRECT:
                for (int i = 0; i < count; i++) {
                    if (piles[i] == null)
                        return false;

                    final Card card = piles[i].lastElement();
                    if ((card == null) || ((card.mValue != Card.JOKER) && ((card.mSuitMask & mSuit) == 0)))
                        return false;
                }
                break;
			}

			return true;
		}

		/**
		 * Walks count open cards along next. mask holds every card allowed after the current one,
		 * and a real card must fit wholly inside it. A joker takes the whole mask as its own flag,
		 * so the card after it may follow anything the joker could stand for.
		 */
		final boolean TestOrder(final Card first_card, final int count, final boolean f_enable_jokers) {

			Card card = first_card;
			if (!card.mOpen)
				return false;

			// A leading joker counts as every suit and every value 1–13.
			int flag = (card.mValue == Card.JOKER) ? 0x000F3FFE : card.mCardMask;
			int mask = getNextCard(flag);
						
			for (int i = 1; i < count; i++) {
				card = card.next;
				if ((card == null) || !card.mOpen)
					return false;

				if (card.mValue > Card.JOKER) {
					flag = card.mCardMask;
					if ((mask & flag) != flag)
						return false;
				} else
					flag = mask;

				mask = getNextCard(flag);
			}

			return true;		
		}
	}

	private final CardOrderElement[] mOrder;
	
	/**
	 * Builds n + 1 elements, each reading its own fields from the same rule stream in turn.
	 */
	CardOrder(Game game) {
	
		final int n = game.mSource.mRule.getInt(1, 4);
		mOrder = new CardOrderElement[n+1]; 
		for (int i = 0; i <= n; i++)
			mOrder[i] = new CardOrderElement(game);
	}

	/**
	 * Builds the cross product of allowed value and suit rules, each using step as its value data.
	 * Example: ascent and descent with equal suit and alternation give four elements at i * m + j:
	 * INCREASE/EQUAL, INCREASE/RED_BLACK, DECREASE/EQUAL, DECREASE/RED_BLACK. If n or m is 0 the
	 * array is empty, so the tests return false and the masks 0.
	 */
	CardOrder(Game game, final int order, final int step) {
	
		int value_rule[] = new int[2];
		int n = 0;

		// The ANY flag excludes ascent and descent, so value_rule needs only two slots.
		if ((order & PileGroupRules.VALUE_ORDER_ANY) != 0) {
			value_rule[0] = VALUE_ANY;
			n++;
		} else {
			if ((order & PileGroupRules.VALUE_ORDER_ASCENT) != 0) {
				value_rule[n] = VALUE_INCREASE;
				n++;
			}

			if ((order & PileGroupRules.VALUE_ORDER_DESCENT) != 0) {
				value_rule[n] = VALUE_DECREASE;
				n++;
			}
		}

		int suit_rule[] = new int[5];
		int m = 0;

		// Likewise SUIT_ORDER_ANY excludes the others, and the five remaining flags exactly fill
		// suit_rule.
		if ((order & PileGroupRules.SUIT_ORDER_ANY) != 0) {
			suit_rule[0] = SUIT_ANY;
			m++;
		} else {
			if ((order & PileGroupRules.SUIT_ORDER_EQUAL) != 0) {
				suit_rule[m] = SUIT_EQUAL;
				m++;
			}

			if ((order & PileGroupRules.SUIT_ORDER_ALTERNATION) != 0) {
				suit_rule[m] = SUIT_RED_BLACK;
				m++;
			}

			if ((order & PileGroupRules.SUIT_ORDER_COLOR) != 0) {
				suit_rule[m] = SUIT_EQUAL_COLOR;
				m++;
			}

			if ((order & PileGroupRules.SUIT_ORDER_DIFFERENT) != 0) {
				suit_rule[m] = SUIT_DIFFERENT;
				m++;
			}

			if ((order & PileGroupRules.SUIT_ORDER_DIFFERENT_BUT_EQUAL_COLOR) != 0) {
				suit_rule[m] = SUIT_DIFFERENT_BUT_EQUAL_COLOR;
				m++;
			}
		}

		mOrder = new CardOrderElement[n * m];

		for (int i = 0; i < n; i++)
			for (int j = 0; j < m; j++)
				mOrder[i * m + j] = new CardOrderElement(game, suit_rule[j], 0, value_rule[i], step);
	}

	final int getNextCard(final int card_mask) {
		int out_card_mask = 0;

		for (int i = 0; i < mOrder.length; i++)
			out_card_mask |= mOrder[i].getNextCard(card_mask);
	
		return out_card_mask;
	}

	final int getPrevCard(final int card_mask) {
		int out_card_mask = 0;

		for (int i = 0; i < mOrder.length; i++)
			out_card_mask |= mOrder[i].getPrevCard(card_mask);

		return out_card_mask;
	}

	/**
	 * Returns 0 when there are no alternatives.
	 */
	final int getMaxTrashCards() {

		int result = 0;

		for (int i = 0; i < mOrder.length; i++) {
			int n = mOrder[i].getMaxTrashCards();
			if (result < n)
				result = n;
		}

		return result;
	}

	final boolean TestTrashPiles(final Pile piles[],final int count) {

		for (int i = 0; i < mOrder.length; i++)
			if (mOrder[i].TestTrashPiles(piles, count))
				return true;

		return false;
	}

	/**
	 * Each alternative must accept the whole run by itself, so a run cannot switch between
	 * ascending and descending part way.
	 */
	final boolean TestOrder(final Card first_card, final int count, final boolean f_enable_jokers) {

		// With jokers disabled, a joker among the first count cards rejects the run before any
		// rule is tried.
		if (!f_enable_jokers) {
			Card card = first_card;
			for (int i = 0; i < count; i++) {
				if (card.mValue == Card.JOKER)
					return false;
				card = card.next;
			}
		}

		for (int i = 0; i < mOrder.length; i++)
			if (mOrder[i].TestOrder(first_card, count, f_enable_jokers))
				return true;

		return false;
	}
}
