/*
 * Immutable value that pairs a MoveVariantType with a card, an index and a count.
 */
package com.telsafen.android.solitaires;

final class MoveVariant {
    final int Number;
    final int Count;
    final Card card;
    final MoveVariantType Type;

    MoveVariant(MoveVariantType type, int number, int count, Card card) {
        Number = number;
        Count = count;
        this.card = card;
        Type = type;
    }
}
