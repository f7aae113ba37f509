package com.telsafen.android.solitaires;

import java.util.Vector;

import android.view.View;

// TEMPORARY skeleton so that the tree compiles; issue 9 writes the real class.
class GamePlay_Type1 extends GamePlay {

	GamePlay_Type1(GameActivity activity, View view, DataSource data_source) {
		super(activity, view, data_source);
	}

	@Override
	void PenDownAction(int x, int y, Vector<Pile> pile_list) {
	}

	@Override
	boolean isPenDownPackOpen() {
		return true;
	}

	@Override
	boolean isPenDownPile(Pile pile) {
		return false;
	}

	@Override
	boolean isNextAvailableMovesExist() {
		return false;
	}

	@Override
	void NextAvailableMoves() {
	}
}
