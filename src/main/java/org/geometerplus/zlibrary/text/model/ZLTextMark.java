/*
 * A search hit placed by paragraph and char offset; marks sort by paragraph, then offset, and
 * length plays no part in the order.
 */
package org.geometerplus.zlibrary.text.model;

/**
 * A found piece of text: Length chars from char Offset of the paragraph's text.
 */
public class ZLTextMark implements Comparable<ZLTextMark> {
	public final int ParagraphIndex;
	public final int Offset;
	public final int Length;

	public ZLTextMark(int paragraphIndex, int offset, int length) {
		ParagraphIndex = paragraphIndex;
		Offset = offset;
		Length = length;
	}

	public int compareTo(ZLTextMark mark) {
		final int diff = ParagraphIndex - mark.ParagraphIndex;
		return diff != 0 ? diff : Offset - mark.Offset;
	}
}
