/*
 * Builds a UTF-8 XML document in a growable byte buffer, one element at a time, and writes it to a
 * file. Callers open an element, set its attributes, open and close its children, then close it. A
 * linked stack of XmlTag records tracks the open elements and whether each already has attributes
 * or children. These records decide whether a start tag still needs its closing bracket and
 * whether an element ends self-closing. Attributes must be set before an element's first child is
 * opened, because everything is appended at the current end of the buffer.
 */
package com.telsafen.android.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class XmlBuilder {
	/**
	 * Initial buffer size, and the amount added each time space runs out.
	 */
	private static final int QUANTUM = 8192;
	private byte[] mData = new byte[QUANTUM]; 
	private int mSize = 0;
	private XmlTag mCurrentTag = null;
	private int mTagCount = 0;

	public XmlBuilder() {
		appendAscii("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
	}

	/**
	 * Returns the whole backing array, which is longer than the content; only the first getSize()
	 * bytes are meaningful.
	 */
	public byte[] getData() {
		return mData;
	}

	public int getSize() {
		return mSize;
	}

	/**
	 * If the enclosing element has no child yet, its start tag is finished here first, on its own
	 * indented line when it has attributes. The new start tag is left open so attributes can
	 * follow.
	 */
	public void openTag(String name) {
		if (mCurrentTag != null) {
			if (mCurrentTag.childCount == 0) {
				if (mCurrentTag.attributeCount > 0)
					appendTabs(mTagCount);
				appendAscii(">\n");			
			}
			mCurrentTag.childCount++;
		}
		
		appendTabs(mTagCount);
		appendAscii("<");
		append(name, false);
		mCurrentTag = new XmlTag(mCurrentTag, name);
		mTagCount++;
	}

	/**
	 * Does nothing when no element is open. An element without children ends as a self-closing
	 * tag; otherwise an end tag is written at the parent's indentation.
	 */
	public void closeTag() {
		if ((mTagCount > 0) && (mCurrentTag != null)) {
			mTagCount--;
			if (mCurrentTag.childCount == 0) {
				if (mCurrentTag.attributeCount > 0) {
					appendTabs(mTagCount);
					appendAscii("/>\n");
				} else {
					appendAscii(" />\n");
				}
			} else {
				appendTabs(mTagCount);
				appendAscii("</");
				append(mCurrentTag.name, false);
				appendAscii(">\n");
			}
			
			mCurrentTag = mCurrentTag.prev;
		}
	}

	private void appendTabs(int tab_count) {
		// Grows the buffer once, by QUANTUM, when the tabs would not fit; one byte is written per
		// nesting level.
		if (mSize + tab_count >= mData.length) {
			byte[] old_data = mData;
			mData = new byte[old_data.length + QUANTUM];
			System.arraycopy(old_data, 0, mData, 0, mSize);
		}
		
		for (int i = 0; i < tab_count; i++) {
			mData[mSize] = 9;
			mSize++;
		}
	}

	private void append(String text, boolean is_data) {
		int len = text.length();
		for (int i = 0; i < len; i++) {
			// Checked for each character, keeping 16 bytes free, which is more than any single
			// character below writes directly.
			if (mSize >= mData.length - 16) {
				byte[] old_data = mData;
				mData = new byte[old_data.length + QUANTUM];
				System.arraycopy(old_data, 0, mData, 0, mSize);
			}

			char ch = text.charAt(i);
			byte[] data = null;

			// Only attribute values are escaped: each of these characters is written as the fixed
			// byte sequence given instead of as itself.
			if (is_data) {
				switch (ch) {
				case '<':
					data = new byte[] { 38, 108, 116, 59 };
					break;
				case '>':
					data = new byte[] { 38, 103, 116, 59 };
					break;
				case '\'':
					data = new byte[] { 38, 97, 112, 111, 115, 59 };
					break;
				case '"':
					data = new byte[] { 38, 113, 117, 111, 116, 59 };
					break;
				case '&':
					data = new byte[] { 38, 97, 109, 112, 59 };
					break;
				case '\n':
					data = new byte[] { 38, 35, 49, 48, 59 };
					break;
				}
			}

			if (data != null) {
				System.arraycopy(data, 0, mData, mSize, data.length);
				mSize += data.length;
			} else if (ch < 32) {
				switch (ch) {
				case '\n':
					mData[mSize] = 13;
					mSize++;
					mData[mSize] = 10;
					mSize++;
					break;
				case ' ':
				case '\t':
					mData[mSize] = (byte) ch;
					mSize++;
					break;
				case '\r':
					break;
				default:
					mData[mSize] = 38;
					mSize++;
					mData[mSize] = 35;
					mSize++;
					mData[mSize] = 120;
					mSize++;
					appendAscii(Integer.toHexString(ch));
					mData[mSize] = 59;
					mSize++;
					break;
				}
			} else if (ch < 0x80) {
				mData[mSize] = (byte) ch;
				mSize++;
			} else if (ch < 0x800) {
				mData[mSize] = (byte) ((ch >> 6) + 192);
				mSize++;
				mData[mSize] = (byte) ((ch & 63) + 128);
				mSize++;
			} else if ((i + 1 < len) && Character.isSurrogatePair(ch, text.charAt(i + 1))) {
				int code = Character.toCodePoint(ch, text.charAt(++i));
				mData[mSize] = (byte) ((code >> 18) + 240);
				mSize++;
				mData[mSize] = (byte) (((code >> 12) & 63) + 128);
				mSize++;
				mData[mSize] = (byte) (((code >> 6) & 63) + 128);
				mSize++;
				mData[mSize] = (byte) ((code & 63) + 128);
				mSize++;
			} else {
				mData[mSize] = (byte) (((ch >> 12) & 15) + 224);
				mSize++;
				mData[mSize] = (byte) (((ch >> 6) & 63) + 128);
				mSize++;
				mData[mSize] = (byte) ((ch & 63) + 128);
				mSize++;
			}
		}
	}

	private void appendAscii(String text) {

		int len = text.length();
		// Used for fixed markup: chars are copied as single bytes without escaping or UTF-8
		// encoding, and each newline is preceded by byte 13.
		if (mSize + len >= mData.length) {
			byte[] old_data = mData;
			mData = new byte[old_data.length + QUANTUM];
			System.arraycopy(old_data, 0, mData, 0, mSize);
		}

		for (int i = 0; i < len; i++) {
			if (text.charAt(i) == '\n') {
				mData[mSize] = 13;
				mSize++;
			}
			mData[mSize] = (byte) text.charAt(i);
			mSize++;
		}
	}

	public void setAttribute(String name, String data) {
		// A null name, or a null or empty value, writes nothing. The first attribute starts a new
		// line after the element name.
		if ((mCurrentTag != null) && (name != null) && (data != null) && (data.length() != 0)) {
			if (mCurrentTag.attributeCount == 0)
				appendAscii("\n");
			mCurrentTag.attributeCount++;
			
			appendTabs(mTagCount);
			append(name, false);
			appendAscii("=\"");
			append(data, true);
			appendAscii("\"\n");
		}
	}

	public void setAttribute(String name, int data) {
		setAttribute(name, Integer.toString(data));
	}

	public void setAttribute(String name, boolean data) {
		setAttribute(name, data ? "true" : "false");
	}

	/**
	 * Writes each value followed by a semicolon, so {3, 5} gives "3;5;". An empty array gives an
	 * empty string and therefore no attribute.
	 */
	public void setAttribute(String name, int[] data) {
		StringBuilder builder = new StringBuilder();
		for (int d : data) {
			builder.append(d);
			builder.append(';');
		}
		setAttribute(name, builder.toString());
	}
	
	/**
	 * Replaces any existing file and writes only the first mSize bytes; the stream is closed even
	 * when writing fails.
	 */
	public void save(File file) throws IOException {
		file.delete();
		file.createNewFile();
		
		FileOutputStream stream = new FileOutputStream(file);
		try {
			stream.write(mData, 0, mSize);
		} finally {
			stream.close();
		}
	}
	
	/**
	 * One open element. The parent link forms the stack that closeTag walks back through, and the
	 * two counts decide how its start tag is finished.
	 */
	private static class XmlTag {
		final String name;
		final XmlTag prev;
		int childCount = 0;
		int attributeCount = 0;
		
		XmlTag(XmlTag prev, String name) {
			this.name = name;
			this.prev = prev;
		}
	}
}
