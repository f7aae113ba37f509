/*
 * Callback receiving the file path of an image the user picked.
 */
package com.telsafen.android.theme;

public interface GalleryResultListener {
	public void onGalleryResult(String filename);
}
