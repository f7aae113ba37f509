/*
 * Callback receiving a picked color int together with the caller's id.
 */
package com.telsafen.android.ui;

public interface ColorSelectListener {
	public void onColorSelected(int id, int color);
}
