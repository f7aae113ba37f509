package com.telsafen.android.solitaires;

import java.util.Vector;

// TEMPORARY skeleton so that the tree compiles; issue 4 writes the real class.
class MoveVariantChooser {
	static void show(PlayActivity activity, Pile from, Pile to, Vector<MoveVariant> variants) {
	}
}
