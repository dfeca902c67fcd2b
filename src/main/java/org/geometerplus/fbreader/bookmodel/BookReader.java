/*
 * Turns parser events into a book model: paragraph text, controls, hyperlink labels and contents
 * entries. Text goes into the current model only between setMainTextModel and
 * unsetCurrentTextModel, and only inside an open paragraph. Buffered text is flushed before every
 * control, fixed space or direct text and at each paragraph end, so the model receives everything
 * in document order.
 */
package org.geometerplus.fbreader.bookmodel;

import java.nio.charset.CharsetDecoder;

import org.geometerplus.zlibrary.text.model.ZLTextParagraph;
import org.geometerplus.zlibrary.text.model.ZLTextVirtualWritableModel;
import org.geometerplus.zlibrary.text.model.ZLTextWritableModel;

/**
 * Writes paragraphs and contents into a BookModel. Text comes in pieces through addData and is
 * written to the model when the paragraph's next entry or its end arrives. Kinds pushed with
 * pushKind are opened as controls at the start of every paragraph.
 */
public class BookReader {
	public final BookModel Model;

	/**
	 * Null when no model is set, in which case no paragraph can be opened.
	 */
	private ZLTextWritableModel myCurrentTextModel;
	/**
	 * True from beginParagraph until endParagraph; while false, text, controls and spaces are
	 * ignored.
	 */
	private boolean myTextParagraphExists;
	/**
	 * Joins the pieces of text that addData receives until the next flush.
	 */
	private final StringBuilder myTextBuffer = new StringBuilder();
	/**
	 * Starts with room for 10 kinds and doubles when full; myKindStackSize counts the entries in
	 * use.
	 */
	private byte[] myKindStack = new byte[10];
	private int myKindStackSize;

	/**
	 * The contents entry that is currently open; it starts at the root.
	 */
	private TOCTree myCurrentContentsTree;
	/**
	 * Collects title text until the entry's text is set.
	 */
	private final StringBuilder myContentsBuffer = new StringBuilder();

	public BookReader(BookModel model) {
		Model = model;
		myCurrentContentsTree = model.TOCTree;
	}

	public final void setMainTextModel() {
		myCurrentTextModel = (ZLTextWritableModel)Model.BookTextModel;
	}

	public final void unsetCurrentTextModel() {
		// The open paragraph is closed first so that its buffered text reaches the model before
		// reading stops.
		endParagraph();
		if (myCurrentTextModel != null) {
			myCurrentTextModel.stopReading();
		}
		myCurrentTextModel = null;
	}

	/** Text reaches this reader already decoded (addData takes chars), so the decoder is not kept. */
	public final void setByteDecoder(CharsetDecoder decoder) {
	}

	public final void pushKind(byte kind) {
		// A full stack doubles before the push, so the eleventh kind grows it from 10 to 20.
		if (myKindStackSize == myKindStack.length) {
			final byte[] stack = new byte[myKindStackSize * 2];
			System.arraycopy(myKindStack, 0, stack, 0, myKindStackSize);
			myKindStack = stack;
		}
		myKindStack[myKindStackSize++] = kind;
	}

	public final boolean paragraphIsOpen() {
		return myTextParagraphExists;
	}

	public final void beginParagraph() {
		beginParagraph(ZLTextParagraph.Kind.TEXT_PARAGRAPH);
	}

	public final void beginParagraph(byte kind) {
		// Closing the previous paragraph first keeps its buffered text out of the new one.
		endParagraph();
		final ZLTextWritableModel model = myCurrentTextModel;
		if (model != null) {
			model.createParagraph(kind);
			// Each pushed kind is opened as a control, from the bottom of the stack up, so every
			// paragraph starts inside the same styles.
			for (int i = 0; i < myKindStackSize; ++i) {
				model.addControl(myKindStack[i], true);
			}
			myTextParagraphExists = true;
		}
	}

	public final void endParagraph() {
		if (myTextParagraphExists) {
			flushTextBufferToParagraph();
			myTextParagraphExists = false;
		}
	}

	/** One whole paragraph of plain text. */
	public final void addParagraph(String text) {
		beginParagraph();
		addData(text.toCharArray(), 0, text.length(), false);
		endParagraph();
	}

	/**
	 * Adds text to the open paragraph; with no paragraph open (e.g. text of an XHTML head) it is
	 * dropped. direct writes it at once instead of joining it with the text around it.
	 */
	public final void addData(char[] data, int offset, int length, boolean direct) {
		// Empty pieces are also ignored, so an empty addParagraph creates a paragraph with no
		// text.
		if (!myTextParagraphExists || length == 0) {
			return;
		}
		if (direct) {
			// Buffered text is flushed first so that it comes before the direct text.
			flushTextBufferToParagraph();
			myCurrentTextModel.addText(data, offset, length);
		} else {
			myTextBuffer.append(data, offset, length);
		}
	}

	private void flushTextBufferToParagraph() {
		if (myTextBuffer.length() > 0) {
			final char[] text = new char[myTextBuffer.length()];
			myTextBuffer.getChars(0, text.length, text, 0);
			// The buffer is cleared before the text is added, so each piece reaches the model only
			// once.
			myTextBuffer.setLength(0);
			myCurrentTextModel.addText(text);
		}
	}

	public final void addControl(byte kind, boolean start) {
		// Text buffered so far is flushed first, so it comes before the control.
		if (myTextParagraphExists) {
			flushTextBufferToParagraph();
			myCurrentTextModel.addControl(kind, start);
		}
	}

	public final void addFixedHSpace(short length) {
		if (myTextParagraphExists) {
			flushTextBufferToParagraph();
			myCurrentTextModel.addFixedHSpace(length);
		}
	}

	/** Closes the open paragraph and adds an end-of-section paragraph. */
	public final void insertEndOfSectionParagraph() {
		if (myCurrentTextModel != null) {
			endParagraph();
			// No paragraph is marked open afterwards, so text and controls that follow are dropped
			// until the next beginParagraph.
			myCurrentTextModel.createParagraph(ZLTextParagraph.Kind.END_OF_SECTION_PARAGRAPH);
		}
	}

	public final void addHyperlinkLabel(String label, int paragraphIndex) {
		Model.addHyperlinkLabel(label, paragraphIndex);
	}

	/**
	 * A label at the open paragraph, or at the next one when none is open. While a virtual model
	 * reads a chapter it cannot yet give the paragraph's index, so the label is held back by its
	 * real index until it can.
	 */
	public final void addHyperlinkLabel(String label) {
		if (myCurrentTextModel == null) {
			return;
		}
		if (myCurrentTextModel instanceof ZLTextVirtualWritableModel) {
			final ZLTextVirtualWritableModel model = (ZLTextVirtualWritableModel)myCurrentTextModel;
			// While a paragraph is open it has already been counted, so subtracting one points at
			// it; otherwise the index points at the paragraph to come.
			int realIndex = model.getLastParsedRealParagraphIndex();
			if (myTextParagraphExists) {
				--realIndex;
			}
			Model.holdBackHyperlinkLabel(label, realIndex);
		} else {
			// For example, with 5 paragraphs and one open, the label gets index 4; with none open
			// it gets 5, the next paragraph.
			int index = myCurrentTextModel.getParagraphsNumber();
			if (myTextParagraphExists) {
				--index;
			}
			Model.addHyperlinkLabel(label, index);
		}
	}

	/** Opens a contents entry, under the open one, pointing at the given paragraph (none if < 0). */
	public final void beginContentsParagraph(int paragraphIndex) {
		endContentsData();
		// The new entry is a child of the open one. Text still buffered is given to the open entry
		// first.
		final TOCTree tree = new TOCTree(myCurrentContentsTree);
		if (paragraphIndex >= 0) {
			tree.setReference(paragraphIndex);
		}
		myCurrentContentsTree = tree;
	}

	/** Opens a contents entry pointing at the next paragraph of the text. */
	public final void beginContentsParagraph() {
		int index = Model.BookTextModel.getParagraphsNumber();
		if (myTextParagraphExists) {
			// Counts in BookTextModel, as addHyperlinkLabel does: the open paragraph, or the next
			// one when none is open.
			--index;
		}
		beginContentsParagraph(index);
	}

	public final void addContentsData(char[] data) {
		myContentsBuffer.append(data);
	}

	private void endContentsData() {
		// The root never receives text, and buffered text is dropped when the root is open.
		if (myContentsBuffer.length() > 0 && myCurrentContentsTree != Model.TOCTree) {
			final String text = myCurrentContentsTree.getText();
			// Text from several addContentsData calls is appended to what the entry already has.
			// setText trims it.
			myCurrentContentsTree.setText(text != null ? text + myContentsBuffer : myContentsBuffer.toString());
		}
		myContentsBuffer.setLength(0);
	}

	public final void endContentsParagraph() {
		endContentsData();
		if (myCurrentContentsTree.getText() == null) {
			// An entry that received no text gets "..." as its title.
			myCurrentContentsTree.setText("...");
		}
		// Moves back to the parent entry, but never above the root.
		if (myCurrentContentsTree.Parent != null) {
			myCurrentContentsTree = myCurrentContentsTree.Parent;
		}
	}
}
