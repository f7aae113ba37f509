/*
 * The three kinds of move variant, carried as the Type of MoveVariant.
 */
package com.telsafen.android.solitaires;

enum MoveVariantType {ONE, COMPLEX, SEQUENTIALLY}
