/*
 * A word as a slice of a character array that the word references, not copies.
 */
package org.geometerplus.zlibrary.text.view;

/**
 * A word: Length characters of Data from Offset.
 */
public final class ZLTextWord extends ZLTextElement {
	public final char[] Data;
	public final int Offset;
	public final int Length;

	ZLTextWord(char[] data, int offset, int length) {
		Data = data;
		Offset = offset;
		Length = length;
	}
}
