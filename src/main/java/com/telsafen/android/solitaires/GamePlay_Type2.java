package com.telsafen.android.solitaires;

import android.view.View;

/**
 * Type-2 games: type 0's rules, input and hints, without autoplay and Collect (the base classes
 * switch those off by the game type).
 */
class GamePlay_Type2 extends GamePlay_Type0 {

	/**
	 * Built exactly as type 0.
	 */
	GamePlay_Type2(GameActivity activity, View view, DataSource data_source) {
		super(activity, view, data_source);
	}
}
