package com.telsafen.android.solitaires;

// TEMPORARY skeleton so that the tree compiles; issue 4 writes the real class.
class ShowPileDialog {
	static void show(GameBaseActivity activity, Pile pile) {
	}
}
