/*
 * Read side of a paragraph store used by views and search. Paragraphs are fetched by index, found
 * by cumulative text length and walked index by index. A search keeps its hits as marks, which the
 * mark getters step through.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.List;

import org.geometerplus.zlibrary.core.image.ZLImageMap;

/**
 * A book's text as numbered paragraphs. Indices may be virtual (see ZLTextVirtualWritableModel),
 * so walk them with getNextIndex/getPreviousIndex rather than by adding 1.
 */
public interface ZLTextModel {
	String getId();
	String getLanguage();
	ZLImageMap getImageMap();

	int getParagraphsNumber();
	ZLTextParagraph getParagraph(int index);
	/** Loads a lazily read paragraph; false when that fails. */
	boolean prepareParagraph(int index);

	/** The text length of paragraphs 0..index together. */
	int getTextLength(int index);
	/** The first paragraph whose getTextLength reaches textLength. */
	int findParagraphByTextLength(int textLength);

	/** -1 when there is none. */
	int getPreviousIndex(int index);
	/** -1 when there is none. */
	int getNextIndex(int index);
	boolean isLastParagraph(int index);
	int getParagraphIndexStep(int index);

	/** Marks every match in paragraphs [startIndex, endIndex) and returns their count. */
	int search(String text, int startIndex, int endIndex, boolean ignoreCase);
	void removeAllMarks();
	List<ZLTextMark> getMarks();
	ZLTextMark getFirstMark();
	ZLTextMark getLastMark();
	/**
	 * Mark navigation is relative to a given position, so callers step by passing the previous
	 * result back in.
	 */
	ZLTextMark getNextMark(ZLTextMark position);
	ZLTextMark getPreviousMark(ZLTextMark position);
}
