/*
 * Builds a three-paragraph text model with the writable model's add calls, then reads it back: the
 * entries of each paragraph, cumulative text lengths, finding a paragraph by text length, and
 * search marks with and without case. The helper entries turns one paragraph into a short string
 * so one assertion checks the whole paragraph.
 */
package org.geometerplus.zlibrary.text.model;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.geometerplus.zlibrary.core.image.ZLImageMap;
import org.junit.Test;

public class ZLTextWritablePlainModelTest {
	/**
	 * A TEXT entry prints as T, its length, a colon and at most its first five characters. Any
	 * other entry prints only its type code, so even long text gives a short string.
	 */
	private static String entries(ZLTextModel model, int index) {
		final StringBuilder out = new StringBuilder();
		for (ZLTextParagraph.EntryIterator it = model.getParagraph(index).iterator(); it.hasNext(); ) {
			it.next();
			switch (it.getType()) {
				case ZLTextParagraph.Entry.TEXT:
					out.append("T").append(it.getTextLength()).append(':').append(it.getTextData(), it.getTextOffset(), Math.min(it.getTextLength(), 5)).append(' ');
					break;
				default:
					out.append(it.getType()).append(' ');
					break;
			}
		}
		return out.toString().trim();
	}

	@Test
	public void entriesReadBackAcrossBlocks() {
		final ZLTextWritablePlainModel model = new ZLTextWritablePlainModel(null, "", 0, 1024, null, null, new ZLImageMap());
		// 1500 characters, more than the 1024 given to the constructor; the expected string still
		// shows them as one T1500 entry.
		final char[] big = new char[1500];
		Arrays.fill(big, 'x');
		model.createParagraph(ZLTextParagraph.Kind.TEXT_PARAGRAPH);
		model.addControl((byte)21, true);
		model.addText("hello".toCharArray());
		model.addHyperlinkControl((byte)15, (byte)1, "0#note");
		model.addText(big);
		model.addFixedHSpace((short)3);
		model.addImage("cover", (short)-2);
		model.addControl((byte)21, false);
		model.createParagraph(ZLTextParagraph.Kind.END_OF_SECTION_PARAGRAPH);
		model.createParagraph(ZLTextParagraph.Kind.TEXT_PARAGRAPH);
		// Offset 4 and length 12 of "say hello, HELLO" give "hello, HELLO", hence T12:hello below.
		model.addText("say hello, HELLO".toCharArray(), 4, 12);

		assertEquals(3, model.getParagraphsNumber());
		// Both controls report type 3, the hyperlink 4, the fixed space 5 and the image 2.
		assertEquals("3 T5:hello 4 T1500:xxxxx 5 2 3", entries(model, 0));
		assertEquals(ZLTextParagraph.Kind.END_OF_SECTION_PARAGRAPH, model.getParagraph(1).getKind());
		assertEquals("", entries(model, 1));
		assertEquals("T12:hello", entries(model, 2));
		// Lengths add up across paragraphs: 5 + 1500 = 1505 through paragraph 1, which adds no
		// text, and 1505 + 12 = 1517 through paragraph 2. A length of 1506 lies past 1505, so it
		// falls in paragraph 2.
		assertEquals(1505, model.getTextLength(1));
		assertEquals(1517, model.getTextLength(2));
		assertEquals(2, model.findParagraphByTextLength(1506));

		// With true, case is ignored: hello in paragraph 0, plus hello and HELLO in paragraph 2,
		// and the last mark is HELLO at offset 7 with length 5. The case-sensitive search drops
		// HELLO, which leaves 2 marks; the one after the first is in paragraph 2.
		assertEquals(3, model.search("hello", 0, 3, true));
		assertEquals(0, new ZLTextMark(2, 7, 5).compareTo(model.getLastMark()));
		assertEquals(2, model.search("hello", 0, 3, false));
		assertEquals(2, model.getNextMark(model.getFirstMark()).ParagraphIndex);
		assertNull(model.getPreviousMark(model.getFirstMark()));
	}
}
