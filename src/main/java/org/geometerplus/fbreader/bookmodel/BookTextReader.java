/*
 * Splits a block of plain text into one paragraph per line and writes each one through the base
 * reader.
 */
package org.geometerplus.fbreader.bookmodel;

/**
 * A BookReader for plain text that arrives in large pieces.
 */
public class BookTextReader extends BookReader {
	public BookTextReader(BookModel model) {
		super(model);
	}

	/** One paragraph per line; "\r\n", "\n" and "\r" all end a line. */
	public final void addAutoParagraphText(String text) {
		final int length = text.length();
		int start = 0;
		for (int i = 0; i < length; ++i) {
			final char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				addParagraph(text.substring(start, i));
				// Treats "\r\n" as a single line end, so "a\r\nb" gives "a" and "b" with no empty
				// paragraph between them, while "a\n\nb" gives "a", "" and "b". Trailing text
				// without a line end still forms the last paragraph.
				if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
					++i;
				}
				start = i + 1;
			}
		}
		if (start < length) {
			addParagraph(text.substring(start));
		}
	}
}
