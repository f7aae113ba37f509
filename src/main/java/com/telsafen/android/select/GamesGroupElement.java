/*
 * Reads one game record from the catalog stream, in little-endian byte order. A record is a string
 * offset word, a packed attribute byte, a four-byte data position, then three words giving the
 * rule, demo and help sizes. Ordering is by name, ignoring case, with a special case for numbered
 * variants.
 */
package com.telsafen.android.select;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

final class GamesGroupElement implements Comparable<GamesGroupElement> {

	final String Name;

	final int Type;
	final int Probability;
	final int Complexity;

	final int Id;
	final int Position;

	final int RuleSize;
	final int DemoSize;
	final int HelpSize;

	int Wins;
	int Losses;

	GamesGroupElement(Resources res, InputStream stream, int id) throws IOException {
		Id = id;
		// offset from the first string resource id
		Name = res.getString (2131165184 + readWord(stream));
		final int packed = stream.read();
		// The low two bits hold Type, the next two hold Probability and the upper four hold
		// Complexity. Example: 0x5B gives Type 3, Probability 2, Complexity 5.
		Type = packed & 3;
		Probability = (packed >> 2) & 3;
		Complexity = (packed >> 4) & 0xf;

		Position = readDword(stream);
		RuleSize = readWord(stream);
		DemoSize = readWord(stream);
		HelpSize = readWord(stream);
	}

	@Override
	public int compareTo(GamesGroupElement another) {
		// Keeps a "10x" variant after its single-digit siblings. Example: "Foo 10x" against "Foo
		// 2x" finds pos 4 and prefix "Foo", then reads '2' and returns 1, whereas plain text order
		// would put "10x" first.
		int pos = Name.indexOf("10x");
		if (pos > 0) {
			if (another.Name.startsWith(Name.substring(0, pos - 1)) && (another.Name.length() > pos)) {
				char ch = another.Name.charAt(pos);
				if ((ch > '1') && (ch <= '9'))
					return ch - '1';
			}
			
		} else {			
			pos = another.Name.indexOf("10x");
			if (pos > 0) {
				if (Name.startsWith(another.Name.substring(0, pos - 1)) && (Name.length() > pos)) {
					char ch = Name.charAt(pos);
					if ((ch > '1') && (ch <= '9'))
						return '1' - ch;					
				}
			}
		}
		
		return Name.compareToIgnoreCase(another.Name);
	}

	private final int readDword(final InputStream stream) throws IOException {
		int word = (stream.read() & 0xff);
		word |= ((stream.read() & 0xff) << 8);
		word |= ((stream.read() & 0xff) << 16);
		// The top byte is not masked, so a top byte of 0x80 or more makes the result negative.
		word |= ((stream.read()) << 24);
		return word;
	}

	private final int readWord(final InputStream stream) throws IOException {
		int word = (stream.read() & 0xff);
		word |= ((stream.read() & 0xff) << 8);
		return word;
	}
}
