/*
 * Parses a color text into a packed ARGB int, throwing ManifestParseException on anything it
 * cannot read. Six or eight hex digits are read directly; otherwise the text is split on commas
 * into three (RGB) or four (alpha first) components, either all integers 0..255 or all decimals
 * 0..1, as decided by the first one.
 */
package com.telsafen.android.theme;

import java.util.Scanner;

public final class ParseUtil {

	private static final int parseFloatColorComponent(String value_text)
			throws ManifestParseException {
		// Each decimal component must contain a dot; 0.5 becomes (int)(0.5 * 255) = 127.
		if (value_text.indexOf('.') < 0)
			throw new ManifestParseException();

		float value;

		try {
			value = Float.parseFloat(value_text);
			if (value < 0 || value > 1)
				throw new ManifestParseException();
		} catch (NumberFormatException e) {
			throw new ManifestParseException();
		}

		return (int) (value * 255);
	}

	private static final int parseIntColorComponent(String value_text)
			throws ManifestParseException {
		int value;

		try {
			value = Integer.parseInt(value_text);
			if (value < 0 || value > 255)
				throw new ManifestParseException();
		} catch (NumberFormatException e) {
			throw new ManifestParseException();
		}

		return value;
	}

	public static final int parseColor(String color_str)
			throws ManifestParseException {

		String str = color_str.trim().toUpperCase();

		int len = str.length();
		if (len == 6 || len == 8) {

			boolean hex = true;
			for (int i = 0; i < len; i++) {
				char ch = str.charAt(i);
				// Any digit string of the right length counts as hex, so "100200" gives
				// 0xFF100200, not components.
				if (ch < '0' || (ch > '9' && ch <'A') || ch > 'F') {
					hex = false;
					break;
				}
			}

			if (hex) {
				// Parsed as a long so eight digits above 7FFFFFFF fit; the cast keeps the low 32
				// bits.
				int color = (int) Long.parseLong(str, 16);

				if (len == 6)
					color |= 0xFF000000;

				return color;
			}
		}

		Scanner scn = new Scanner(str);
		scn.useDelimiter(",");

		if (!scn.hasNext())
			throw new ManifestParseException();

		String first_value = scn.next().trim();
		int values[] = new int[] { 0, 0, 0, 0 };

		int index;
		if (first_value.indexOf('.') >= 0) {
			values[0] = parseFloatColorComponent(first_value);

			for (index = 1; index < 4 && scn.hasNext(); index++) {
				values[index] = parseFloatColorComponent(scn.next().trim());
			}
		} else {
			values[0] = parseIntColorComponent(first_value);

			for (index = 1; index < 4 && scn.hasNext(); index++) {
				values[index] = parseIntColorComponent(scn.next().trim());
			}
		}

		// index ends as the component count: fewer than three, or a fifth left over, is an error.
		// Example: "128,255,0,0" gives 0x80FF0000.
		if (scn.hasNext() || index < 3)
			throw new ManifestParseException();

		if (index == 3)
			return 0xFF000000 | (values[0] << 16) | (values[1] << 8)
					| values[2];
		else
			return (values[0] << 24) | (values[1] << 16) | (values[2] << 8)
					| values[3];
	}

}
