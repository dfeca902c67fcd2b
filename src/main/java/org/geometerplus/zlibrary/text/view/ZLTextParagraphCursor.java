/*
 * Builds a paragraph's word list once, at construction. It prepares the paragraph, joins its text
 * entries, adds a space for each fixed space and splits the result at whitespace. Next and
 * previous paragraphs come through the model's index walk and the cursor factory.
 * getTextElementList cuts the word list down to the part of the page left to read and passes the
 * joined words to the speech info.
 */
package org.geometerplus.zlibrary.text.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zalratec.laputa.model.tts.TTSTextInfo;

import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.model.ZLTextParagraph;

/**
 * One paragraph of a model as a list of words (its text split at white space).
 */
public final class ZLTextParagraphCursor {
	public final ZLTextModel Model;
	public final int Index;
	private final byte myKind;
	private final ArrayList<ZLTextElement> myElements = new ArrayList<ZLTextElement>();

	ZLTextParagraphCursor(ZLTextModel model, int index) {
		Model = model;
		Index = index;
		// Prepared first, so a lazily loaded paragraph has its entries before they are read.
		model.prepareParagraph(index);
		final ZLTextParagraph paragraph = model.getParagraph(index);
		final StringBuilder text = new StringBuilder();
		// With no paragraph from the model, the cursor is a text paragraph with no words.
		byte kind = ZLTextParagraph.Kind.TEXT_PARAGRAPH;
		if (paragraph != null) {
			kind = paragraph.getKind();
			for (ZLTextParagraph.EntryIterator it = paragraph.iterator(); it.hasNext(); ) {
				it.next();
				switch (it.getType()) {
					case ZLTextParagraph.Entry.TEXT:
						text.append(it.getTextData(), it.getTextOffset(), it.getTextLength());
						break;
					case ZLTextParagraph.Entry.FIXED_HSPACE:
						text.append(' ');
						break;
				}
			}
		}
		myKind = kind;
		final char[] data = new char[text.length()];
		text.getChars(0, data.length, data, 0);
		int start = -1;
		// The loop runs one past the end so a word that reaches the text end is closed; " ab  c"
		// yields "ab" at 1 with length 2 and "c" at 5 with length 1.
		for (int i = 0; i <= data.length; ++i) {
			final boolean space = i == data.length || Character.isWhitespace(data[i]) || data[i] == '\u3000';
			if (space && start >= 0) {
				// All words share the one data array.
				myElements.add(new ZLTextWord(data, start, i - start));
				start = -1;
			} else if (!space && start < 0) {
				start = i;
			}
		}
	}

	public int getParagraphLength() {
		return myElements.size();
	}

	public ZLTextElement getElement(int index) {
		return index >= 0 && index < myElements.size() ? myElements.get(index) : null;
	}

	public boolean isEndOfSection() {
		return myKind == ZLTextParagraph.Kind.END_OF_SECTION_PARAGRAPH;
	}

	public ZLTextParagraphCursor next() {
		final int index = Model.getNextIndex(Index);
		// Null past either end of the model.
		return index < 0 ? null : ZLTextParagraphCursorFactory.cursor(Model, index);
	}

	public ZLTextParagraphCursor previous() {
		final int index = Model.getPreviousIndex(Index);
		return index < 0 ? null : ZLTextParagraphCursorFactory.cursor(Model, index);
	}

	/**
	 * The paragraph's words joined by single spaces, or null when it has none.
	 */
	public String getSimpleTextList() {
		return join(myElements);
	}

	/**
	 * Gives the reader the words of this paragraph it has still to read on the page: from its
	 * current word (when it is in this paragraph) up to the page end (when the page ends here).
	 */
	public List<ZLTextElement> getTextElementList(TTSTextInfo info) {
		// Starts at the reader's current word only when that word is in this paragraph; otherwise
		// at the first word.
		int from = info.getCurrentParagraphIndex() == Index ? info.getCurrentElementIndex() : 0;
		final ZLTextWordCursor end = info.getTTSPageEndCursor();
		final boolean pageEndsHere = !end.isNull() && end.getParagraphIndex() == Index;
		// The page end's element index is exclusive and capped at the word count.
		final int to = pageEndsHere ? Math.min(end.getElementIndex(), myElements.size()) : myElements.size();
		// Clamping from into [0, to] turns an out-of-range current index into an empty slice
		// instead of an exception: from 7 with to 4 gives an empty list.
		from = Math.max(0, Math.min(from, to));
		// An unmodifiable view over the word list, not a copy.
		final List<ZLTextElement> result = Collections.unmodifiableList(myElements.subList(from, to));
		// The speech text is the slice joined by spaces, or null when the slice is empty.
		info.setTTSText(join(result));
		info.changeSpeechParagraph(pageEndsHere
			? TTSTextInfo.SpeechParagraphEnum.PAGE_LAST_PARAGRAPH
			: TTSTextInfo.SpeechParagraphEnum.PAGE_HAS_MORE_PARAGRAPH);
		return result;
	}

	private static String join(List<ZLTextElement> elements) {
		if (elements.isEmpty()) {
			return null;
		}
		final StringBuilder builder = new StringBuilder();
		for (ZLTextElement element : elements) {
			// Every element is a ZLTextWord, since the constructor adds only words.
			final ZLTextWord word = (ZLTextWord) element;
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(word.Data, word.Offset, word.Length);
		}
		return builder.toString();
	}
}
