package com.telsafen.android.theme;

/**
 * A card theme's manifest or back description that can't be read.
 */
public class ManifestParseException extends Exception {
	/**
	 * Exception is Serializable, so the serial version is fixed here.
	 */
	private static final long serialVersionUID = 1L;
}
