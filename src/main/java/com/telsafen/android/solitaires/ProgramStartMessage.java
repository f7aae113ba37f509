/*
 * Offers a static show method whose body is empty, so calling it does nothing.
 */
package com.telsafen.android.solitaires;

import android.content.Context;

public class ProgramStartMessage {
	public static void show(Context context) {
	}
}
