/*
 * Marks a position as a paragraph cursor plus word and character indexes, and orders positions by
 * paragraph index, then word, then character. moveTo clamps every position it sets into the
 * paragraph, so the only position past the last word is the paragraph's end, word count and 0.
 * Copies share the paragraph cursor object but keep their own indexes.
 */
package org.geometerplus.zlibrary.text.view;

/**
 * A position in the text: a paragraph, a word in it and a character in that word. A cursor
 * without a paragraph is null and reads as position 0,0,0.
 */
public final class ZLTextWordCursor {
	private ZLTextParagraphCursor myParagraphCursor;
	private int myElementIndex;
	private int myCharIndex;

	public ZLTextWordCursor() {
	}

	public ZLTextWordCursor(ZLTextWordCursor cursor) {
		setCursor(cursor);
	}

	ZLTextWordCursor(ZLTextParagraphCursor paragraphCursor, int elementIndex, int charIndex) {
		myParagraphCursor = paragraphCursor;
		// Goes through moveTo so the given indexes are clamped; with a null paragraph both indexes
		// stay 0.
		moveTo(elementIndex, charIndex);
	}

	public void setCursor(ZLTextWordCursor cursor) {
		myParagraphCursor = cursor.myParagraphCursor;
		myElementIndex = cursor.myElementIndex;
		myCharIndex = cursor.myCharIndex;
	}

	public void reset() {
		myParagraphCursor = null;
		myElementIndex = 0;
		myCharIndex = 0;
	}

	public boolean isNull() {
		return myParagraphCursor == null;
	}

	public ZLTextParagraphCursor getParagraphCursor() {
		return myParagraphCursor;
	}

	public int getParagraphIndex() {
		return myParagraphCursor == null ? 0 : myParagraphCursor.Index;
	}

	public int getElementIndex() {
		return myElementIndex;
	}

	public int getCharIndex() {
		return myCharIndex;
	}

	public ZLTextElement getElement() {
		return myParagraphCursor == null ? null : myParagraphCursor.getElement(myElementIndex);
	}

	public boolean isStartOfParagraph() {
		return myElementIndex == 0 && myCharIndex == 0;
	}

	public boolean isEndOfParagraph() {
		// A null cursor is never at a paragraph's end, though isStartOfParagraph holds for it.
		return myParagraphCursor != null && myElementIndex >= myParagraphCursor.getParagraphLength();
	}

	public void nextWord() {
		// At the paragraph's end this does nothing; nextParagraph is needed to go on.
		if (!isEndOfParagraph()) {
			++myElementIndex;
			myCharIndex = 0;
		}
	}

	/**
	 * Moves to the start of the next paragraph; false when there is none.
	 */
	public boolean nextParagraph() {
		final ZLTextParagraphCursor next = myParagraphCursor == null ? null : myParagraphCursor.next();
		if (next == null) {
			return false;
		}
		myParagraphCursor = next;
		myElementIndex = 0;
		myCharIndex = 0;
		return true;
	}

	/**
	 * Moves within the paragraph; the position is kept inside it.
	 */
	public void moveTo(int elementIndex, int charIndex) {
		if (myParagraphCursor == null) {
			return;
		}
		final int length = myParagraphCursor.getParagraphLength();
		// With 6 words, moveTo(7, 3) gives 6,0, the paragraph's end; on a five-letter word,
		// moveTo(2, 9) gives 2,4, its last character, and negative indexes become 0.
		if (elementIndex >= length) {
			myElementIndex = length;
			myCharIndex = 0;
		} else {
			myElementIndex = Math.max(0, elementIndex);
			final ZLTextElement element = myParagraphCursor.getElement(myElementIndex);
			final int max = element instanceof ZLTextWord ? ((ZLTextWord) element).Length - 1 : 0;
			myCharIndex = Math.max(0, Math.min(charIndex, max));
		}
	}

	/**
	 * Negative, zero or positive as this position is before, at or after the other one.
	 */
	int compareTo(int paragraphIndex, int elementIndex, int charIndex) {
		// A null cursor counts as paragraph 0 here.
		if (getParagraphIndex() != paragraphIndex) {
			return getParagraphIndex() < paragraphIndex ? -1 : 1;
		}
		if (myElementIndex != elementIndex) {
			return myElementIndex < elementIndex ? -1 : 1;
		}
		return myCharIndex == charIndex ? 0 : (myCharIndex < charIndex ? -1 : 1);
	}

	int compareTo(ZLTextWordCursor other) {
		return compareTo(other.getParagraphIndex(), other.myElementIndex, other.myCharIndex);
	}
}
