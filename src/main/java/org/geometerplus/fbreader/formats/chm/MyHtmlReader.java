/*
 * Feeds one HTML page through ZLXMLProcessor and turns its events into paragraphs of the main text
 * model. The start and end handlers close paragraphs and track skipped and pre elements, and
 * characterDataHandler opens a paragraph only when text arrives. read must wrap the parse, because
 * it selects the main text model before and unsets it after.
 */
package org.geometerplus.fbreader.formats.chm;

import java.io.InputStream;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLProcessor;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

/**
 * Writes the text of one HTML page into the book's text: block tags end paragraphs, runs of
 * white space become one space, the head, scripts and styles are left out; in pre every line is
 * a paragraph.
 */
class MyHtmlReader extends ZLXMLReaderAdapter {
	/**
	 * The lists are padded with spaces, so among matches whole names only: "P" finds " p ", but
	 * "pr" is not found even though "pre" is listed.
	 */
	private static final String BLOCKS = " p div br h1 h2 h3 h4 h5 h6 li dt dd tr td th blockquote hr table ul ol pre ";
	private static final String SKIPPED = " head title script style ";

	private final BookReader myReader;
	/**
	 * Nesting count of open skipped elements; text is dropped while it is above zero, and an
	 * unmatched end tag cannot push it below zero.
	 */
	private int mySkipDepth;
	private boolean myPreformatted;
	// white space at the end of the text so far, written only if more text follows
	private boolean mySpacePending;

	MyHtmlReader(BookModel model) {
		myReader = new BookReader(model);
	}

	public boolean read(InputStream stream) {
		myReader.setMainTextModel();
		myReader.pushKind((byte)0);
		final boolean result = ZLXMLProcessor.read(this, stream, 8192);
		myReader.unsetCurrentTextModel();
		return result;
	}

	private static boolean among(String list, String tag) {
		return list.contains(" " + tag.toLowerCase() + " ");
	}

	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		if (among(SKIPPED, tag)) {
			++mySkipDepth;
		} else if (among(BLOCKS, tag)) {
			myReader.endParagraph();
			if ("pre".equalsIgnoreCase(tag)) {
				myPreformatted = true;
			}
		}
		return false;
	}

	@Override
	public boolean endElementHandler(String tag) {
		if (among(SKIPPED, tag)) {
			mySkipDepth = Math.max(mySkipDepth - 1, 0);
		} else if (among(BLOCKS, tag)) {
			myReader.endParagraph();
			if ("pre".equalsIgnoreCase(tag)) {
				myPreformatted = false;
			}
		}
		return false;
	}

	@Override
	public void characterDataHandler(char[] ch, int start, int length) {
		if (mySkipDepth > 0) {
			return;
		}
		if (myPreformatted) {
			// The -1 limit keeps trailing empty pieces, so "a\nb\n" gives three lines and each
			// line break starts a new paragraph.
			final String[] lines = new String(ch, start, length).split("\r\n|\r|\n", -1);
			for (int i = 0; i < lines.length; ++i) {
				if (i > 0) {
					myReader.endParagraph();
					myReader.beginParagraph();
				}
				addText(lines[i]);
			}
			return;
		}
		String text = new String(ch, start, length).replaceAll("[ \t\r\n\f]+", " ");
		// At a paragraph's start the text is trimmed and any held space is dropped. Later, a
		// leading or trailing space is held back and written only before the next text. For
		// example, with a paragraph open, the chunks " Hello " and "world" add " Hello" and then "
		// world".
		if (!myReader.paragraphIsOpen()) {
			text = text.trim();
			if (text.length() == 0) {
				return;
			}
			mySpacePending = false;
		}
		if (text.startsWith(" ")) {
			mySpacePending = true;
			text = text.substring(1);
		}
		if (text.length() == 0) {
			return;
		}
		if (mySpacePending) {
			text = " " + text;
		}
		mySpacePending = text.endsWith(" ");
		addText(mySpacePending ? text.substring(0, text.length() - 1) : text);
	}

	private void addText(String text) {
		if (!myReader.paragraphIsOpen()) {
			myReader.beginParagraph();
		}
		myReader.addData(text.toCharArray(), 0, text.length(), false);
	}
}
