/*
 * Turns the text model into pages for the paint context and keeps up to three of them laid out:
 * the shown page and, built only when asked for, its neighbours. Every lookup goes through
 * currentPage. It first compares a key of all layout inputs, drops the pages when the key differs,
 * and then rebuilds from myStartCursor, the shown page's start. Page turns shift the three-page
 * window, and painting, search and selection all measure words the same way on the shown page's
 * lines.
 */
package org.geometerplus.zlibrary.text.view;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.zalratec.laputa.client.epub.ZLView;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.style.ZLTextBaseStyle;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidPaintContext;

/**
 * Lays a book's text out into pages of lines for the paint context's size, the base font and the
 * line spacing, and paints them. Words are broken into lines greedily; a word wider than a line is
 * cut. Every line has the same height, so a page holds a fixed number of lines; a section's end
 * ends the page.
 */
public abstract class ZLTextView extends ZLView {

	/**
	 * Told, after the position moves or bookmarks change, whether the shown page holds a bookmark.
	 */
	public interface OnBookmarkedListener {
		void onBookmarked(boolean isBookMark);
	}

	private static final char[] SPACE = { ' ' };

	/** Positions are paragraph, word and character; the end of a line is exclusive. */
	private static final class Line {
		final ZLTextParagraphCursor Paragraph;
		/**
		 * EndChar 0 means the line stops before EndElement; otherwise the line takes EndElement's
		 * characters before EndChar, as where a long word is cut.
		 */
		final int StartElement, StartChar, EndElement, EndChar;

		Line(ZLTextParagraphCursor paragraph, int startElement, int startChar, int endElement, int endChar) {
			Paragraph = paragraph;
			StartElement = startElement;
			StartChar = startChar;
			EndElement = endElement;
			EndChar = endChar;
		}
	}

	/**
	 * End is the end of the last line, or a copy of Start for an empty page; nextStart turns it
	 * into the next page's start.
	 */
	private static final class Page {
		final ArrayList<Line> Lines;
		final ZLTextWordCursor Start;
		final ZLTextWordCursor End;

		Page(ArrayList<Line> lines, ZLTextWordCursor start) {
			Lines = lines;
			Start = start;
			if (lines.isEmpty()) {
				End = new ZLTextWordCursor(start);
			} else {
				final Line last = lines.get(lines.size() - 1);
				End = new ZLTextWordCursor(last.Paragraph, last.EndElement, last.EndChar);
			}
		}
	}

	/** A search hit: words StartElement..EndElement (inclusive) of a paragraph. */
	private static final class Hit {
		final int Paragraph, StartElement, EndElement;

		Hit(int paragraph, int startElement, int endElement) {
			Paragraph = paragraph;
			StartElement = startElement;
			EndElement = endElement;
		}
	}

	private BookModel myBookModel;
	private ZLTextModel myModel;
	/**
	 * Start of the shown page, kept across relayouts so that a new size or font rebuilds from the
	 * same place; null when there is no text.
	 */
	private ZLTextWordCursor myStartCursor;
	private Page myCurrentPage;
	private Page myPreviousPage;
	private Page myNextPage;
	/**
	 * All layout inputs joined into one string; a change drops the pages, and null forces that on
	 * the next layout.
	 */
	private String myLayoutKey;
	private int myTextVerticalSpace;
	private int myLineHeight;
	private final ArrayList<Hit> myHits = new ArrayList<Hit>();
	private int myHitIndex = -1;
	private ZLTextWordCursor mySelectionStart;
	private ZLTextWordCursor mySelectionEnd;
	/**
	 * The word the selection began at; start and end are this word and the word last dragged to,
	 * in text order.
	 */
	private ZLTextWordCursor mySelectionAnchor;
	private OnBookmarkedListener myOnBookmarkedListener;

	protected abstract int getBackgroundColor();
	protected abstract int getTextColor();
	protected abstract int getHighlightColor();
	protected abstract int getLeftMargin();
	protected abstract int getRightMargin();
	protected abstract int getTopMargin();
	protected abstract int getBottomMargin();

	/** Whether the text from start to end holds a bookmark. */
	protected boolean isBookmarked(ZLTextWordCursor start, ZLTextWordCursor end) {
		return false;
	}

	public synchronized void setModel(BookModel model) {
		myBookModel = model;
		myModel = model == null ? null : model.BookTextModel;
		myHits.clear();
		myHitIndex = -1;
		mySelectionStart = mySelectionEnd = mySelectionAnchor = null;
		myStartCursor = null;
		if (myModel != null && myModel.getParagraphsNumber() > 0) {
			myStartCursor = new ZLTextWordCursor(ZLTextParagraphCursorFactory.cursor(myModel, 0), 0, 0);
		}
		resetPages();
	}

	public BookModel getBookModel() {
		return myBookModel;
	}

	public ZLTextModel getModel() {
		return myModel;
	}

	public synchronized void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
		if (myModel == null || myModel.getParagraphsNumber() == 0) {
			return;
		}
		paragraphIndex = Math.max(0, Math.min(paragraphIndex, myModel.getParagraphsNumber() - 1));
		myStartCursor = new ZLTextWordCursor(ZLTextParagraphCursorFactory.cursor(myModel, paragraphIndex), elementIndex, charIndex);
		resetPages();
		fireBookmarked();
	}

	/**
	 * Copies keep callers from moving the view's cursors; without a layout the stored start is
	 * used, and without text a null cursor is returned.
	 */
	public synchronized ZLTextWordCursor getStartCursor() {
		final Page page = currentPage();
		if (page != null) {
			return new ZLTextWordCursor(page.Start);
		}
		return myStartCursor == null ? new ZLTextWordCursor() : new ZLTextWordCursor(myStartCursor);
	}

	public synchronized ZLTextWordCursor getEndCursor() {
		final Page page = currentPage();
		return page == null ? null : new ZLTextWordCursor(page.End);
	}

	public int getTextVerticalSpace() {
		return myTextVerticalSpace;
	}

	public synchronized void setTextVerticalSpace(int space) {
		// Negative space becomes 0; the value is part of the layout key, so the pages follow it at
		// the next layout.
		myTextVerticalSpace = Math.max(0, space);
	}

	/** Forgets the laid-out pages, so that they are laid out again from the current page start. */
	public synchronized void clearCaches() {
		myLayoutKey = null;
		resetPages();
	}

	// ---------- layout ----------

	private void resetPages() {
		myCurrentPage = myPreviousPage = myNextPage = null;
	}

	private int textWidth() {
		return ZLAndroidPaintContext.Instance().getWidth() - getLeftMargin() - getRightMargin();
	}

	private int linesPerPage() {
		final int height = ZLAndroidPaintContext.Instance().getHeight() - getTopMargin() - getBottomMargin();
		// One spacing is added back because the last line needs none below it. Example: 760
		// pixels, text height 28 and spacing 4 give line height 32 and 764 / 32 = 23 lines; there
		// is always at least one line. This needs myLineHeight from prepareLayout.
		return Math.max(1, (height + myTextVerticalSpace) / myLineHeight);
	}

	/** Sets the paint context's font; false when there is nothing to lay out. */
	private boolean prepareLayout() {
		final ZLAndroidPaintContext context = ZLAndroidPaintContext.Instance();
		// Nothing is laid out without a start or before the paint context has a size.
		if (myStartCursor == null || context.getWidth() <= 0 || context.getHeight() <= 0) {
			return false;
		}
		final ZLTextBaseStyle style = ZLTextStyleCollection.Instance().getBaseStyle();
		// The font goes onto the shared paint context, so every width measured later in layout,
		// painting and selection uses it.
		context.setTextSize(style.FontSizeOption.getValue());
		context.setFontFamily(style.getFontFamily());
		myLineHeight = context.getStringHeight() + myTextVerticalSpace;
		final String key = context.getWidth() + "x" + context.getHeight() + ":" + style.FontSizeOption.getValue()
			+ ":" + style.getFontFamily() + ":" + myTextVerticalSpace + ":" + getLeftMargin() + ":"
			+ getRightMargin() + ":" + getTopMargin() + ":" + getBottomMargin();
		// A change of size, font, spacing or margins drops all three pages; they are rebuilt
		// lazily from myStartCursor.
		if (!key.equals(myLayoutKey)) {
			myLayoutKey = key;
			resetPages();
		}
		return true;
	}

	/** Breaks a paragraph into lines from the given position to its end. */
	private ArrayList<Line> breakLines(ZLTextParagraphCursor paragraph, int element, int charIndex) {
		final ArrayList<Line> lines = new ArrayList<Line>();
		final int count = paragraph.getParagraphLength();
		if (count == 0) {
			lines.add(new Line(paragraph, 0, 0, 0, 0));
			return lines;
		}
		final ZLAndroidPaintContext context = ZLAndroidPaintContext.Instance();
		final int width = Math.max(1, textWidth());
		final int spaceWidth = context.getStringWidth(SPACE, 0, 1);
		// x is the width used on the open line, 0 while it is empty; lineElement and lineChar are
		// where that line began.
		int lineElement = element, lineChar = charIndex, x = 0;
		while (element < count) {
			final ZLTextWord word = (ZLTextWord) paragraph.getElement(element);
			final int wordWidth = context.getStringWidth(word.Data, word.Offset + charIndex, word.Length - charIndex);
			// A word, or its rest, that is wider than a line is cut when it starts a line, keeping
			// the most characters that fit but at least one and never all. Example: ten 30-pixel
			// characters in 100 pixels are cut after 3, 6 and 9, and then the last one fits.
			if (x == 0 && wordWidth > width) {
				int fit = 1;
				while (fit < word.Length - charIndex - 1
						&& context.getStringWidth(word.Data, word.Offset + charIndex, fit + 1) <= width) {
					++fit;
				}
				charIndex += fit;
				lines.add(new Line(paragraph, lineElement, lineChar, element, charIndex));
				lineElement = element;
				lineChar = charIndex;
			} else if (x == 0 || x + spaceWidth + wordWidth <= width) {
				x += (x == 0 ? 0 : spaceWidth) + wordWidth;
				++element;
				charIndex = 0;
			} else {
				lines.add(new Line(paragraph, lineElement, lineChar, element, charIndex));
				lineElement = element;
				lineChar = charIndex;
				x = 0;
			}
		}
		// The open line runs to the paragraph's end, count,0; a start already at that end gives no
		// lines.
		if (x > 0) {
			lines.add(new Line(paragraph, lineElement, lineChar, count, 0));
		}
		return lines;
	}

	/**
	 * Sign of the line's start, or end, against the cursor: negative when the line position comes
	 * first, hence the negation.
	 */
	private static int compare(Line line, ZLTextWordCursor cursor, boolean end) {
		final int element = end ? line.EndElement : line.StartElement;
		final int charIndex = end ? line.EndChar : line.StartChar;
		return -cursor.compareTo(line.Paragraph.Index, element, charIndex);
	}

	/** The page from start on; when limit is given, the page stops there. */
	private Page buildPage(ZLTextWordCursor start, ZLTextWordCursor limit) {
		final ArrayList<Line> lines = new ArrayList<Line>();
		final int max = linesPerPage();
		ZLTextParagraphCursor paragraph = start.getParagraphCursor();
		int element = start.getElementIndex(), charIndex = start.getCharIndex();
		fill:
		while (paragraph != null) {
			for (Line line : breakLines(paragraph, element, charIndex)) {
				// With a limit, lines from it on are left out and a line crossing it is cut there,
				// so a page built backwards ends where the next one begins.
				if (lines.size() == max || (limit != null && compare(line, limit, false) >= 0)) {
					break fill;
				}
				if (limit != null && compare(line, limit, true) > 0) {
					line = new Line(paragraph, line.StartElement, line.StartChar, limit.getElementIndex(), limit.getCharIndex());
				}
				lines.add(line);
			}
			if (lines.size() == max || paragraph.isEndOfSection()) {
				break;
			}
			paragraph = paragraph.next();
			element = charIndex = 0;
		}
		return new Page(lines, new ZLTextWordCursor(start));
	}

	/** Where the page after the one ending at end starts, or null at the end of the text. */
	private static ZLTextWordCursor nextStart(ZLTextWordCursor end) {
		final ZLTextWordCursor start = new ZLTextWordCursor(end);
		// A page ending at a paragraph's end goes on at the next paragraph; with no next paragraph
		// the text is over.
		if (start.isEndOfParagraph() && !start.nextParagraph()) {
			return null;
		}
		return start;
	}

	private Page buildPreviousPage(ZLTextWordCursor start) {
		final ArrayList<Line> lines = new ArrayList<Line>();
		ZLTextParagraphCursor paragraph = start.getParagraphCursor();
		if (!start.isStartOfParagraph()) {
			for (Line line : breakLines(paragraph, 0, 0)) {
				if (compare(line, start, false) < 0) {
					lines.add(line);
				}
			}
		}
		final int max = linesPerPage();
		for (paragraph = paragraph.previous(); paragraph != null && lines.size() < max; paragraph = paragraph.previous()) {
			if (paragraph.isEndOfSection() && !lines.isEmpty()) {
				break;
			}
			lines.addAll(0, breakLines(paragraph, 0, 0));
		}
		if (lines.isEmpty()) {
			return null;
		}
		final Line first = lines.get(Math.max(0, lines.size() - max));
		return buildPage(new ZLTextWordCursor(first.Paragraph, first.StartElement, first.StartChar), start);
	}

	private Page currentPage() {
		if (!prepareLayout()) {
			return null;
		}
		if (myCurrentPage == null) {
			myCurrentPage = buildPage(myStartCursor, null);
		}
		return myCurrentPage;
	}

	private Page nextPage() {
		final Page current = currentPage();
		if (current != null && myNextPage == null) {
			final ZLTextWordCursor start = nextStart(current.End);
			if (start != null) {
				myNextPage = buildPage(start, null);
			}
		}
		return myNextPage;
	}

	private Page previousPage() {
		final Page current = currentPage();
		if (current != null && myPreviousPage == null) {
			myPreviousPage = buildPreviousPage(current.Start);
		}
		return myPreviousPage;
	}

	/** Whether there is a page to turn to, forward or back. */
	public synchronized boolean canScroll(boolean forward) {
		return (forward ? nextPage() : previousPage()) != null;
	}

	/**
	 * After a forward turn the old page becomes the previous one and the next is rebuilt when
	 * needed, and a backward turn does the same the other way; with no page to go to nothing
	 * changes. myStartCursor follows the new page so that relayouts keep the place.
	 */
	@Override
	public synchronized void onScrollingFinished(int viewPage) {
		final Page current = currentPage();
		if (viewPage == PAGE_NEXT && nextPage() != null) {
			myPreviousPage = current;
			myCurrentPage = myNextPage;
			myNextPage = null;
		} else if (viewPage == PAGE_PREVIOUS && previousPage() != null) {
			myNextPage = current;
			myCurrentPage = myPreviousPage;
			myPreviousPage = null;
		} else {
			return;
		}
		myStartCursor = new ZLTextWordCursor(myCurrentPage.Start);
		fireBookmarked();
	}

	@Override
	public void onTrackballRotated(int diffX, int diffY) {
		if (diffY != 0) {
			onScrollingFinished(diffY > 0 ? PAGE_NEXT : PAGE_PREVIOUS);
		}
	}

	// ---------- painting ----------

	@Override
	public synchronized void paint(int viewPage) {
		final ZLAndroidPaintContext context = ZLAndroidPaintContext.Instance();
		// Clearing first makes a missing page, such as the one past the end, show as empty
		// background.
		context.clear(getBackgroundColor());
		final Page page = viewPage == PAGE_NEXT ? nextPage() : (viewPage == PAGE_PREVIOUS ? previousPage() : currentPage());
		if (page == null) {
			return;
		}
		context.setTextColor(getTextColor());
		final int spaceWidth = context.getStringWidth(SPACE, 0, 1);
		// Height without spacing: the baseline sits descent above its bottom, and the spacing
		// falls below each line.
		final int textHeight = myLineHeight - myTextVerticalSpace;
		final int descent = context.getDescent();
		int y = getTopMargin();
		for (Line line : page.Lines) {
			int x = getLeftMargin();
			// EndElement itself is drawn only when the line takes some of its characters.
			final int last = line.EndChar > 0 ? line.EndElement : line.EndElement - 1;
			for (int i = line.StartElement; i <= last; ++i) {
				final ZLTextWord word = (ZLTextWord) line.Paragraph.getElement(i);
				final int from = i == line.StartElement ? line.StartChar : 0;
				final int to = i == line.EndElement ? line.EndChar : word.Length;
				final int width = context.getStringWidth(word.Data, word.Offset + from, to - from);
				if (isHighlighted(line.Paragraph.Index, i)) {
					// Except after the line's last word, the highlight takes in the following
					// space, so highlighted words form one band.
					final int extra = i < last ? spaceWidth : 0;
					context.fillRectangle(x, y, x + width + extra, y + textHeight, getHighlightColor());
				}
				context.drawString(x, y + textHeight - descent, word.Data, word.Offset + from, to - from);
				x += width + spaceWidth;
			}
			y += myLineHeight;
		}
	}

	/**
	 * Works on whole words: selection bounds sit at character 0, so the range includes both end
	 * words; a word cut over two lines is highlighted on both.
	 */
	private boolean isHighlighted(int paragraph, int element) {
		if (mySelectionStart != null
				&& mySelectionStart.compareTo(paragraph, element, 0) <= 0
				&& mySelectionEnd.compareTo(paragraph, element, 0) >= 0) {
			return true;
		}
		for (Hit hit : myHits) {
			if (hit.Paragraph == paragraph && hit.StartElement <= element && element <= hit.EndElement) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The scale is the model's text length at the last paragraph, at least 1, and 1 without text.
	 */
	@Override
	public int getScrollbarFullSize(int viewPage) {
		final ZLTextModel model = myModel;
		return model == null || model.getParagraphsNumber() == 0 ? 1 : Math.max(1, model.getTextLength(model.getParagraphsNumber() - 1));
	}

	@Override
	public synchronized int getScrollbarThumbPosition(int viewPage) {
		if (myStartCursor == null) {
			return 0;
		}
		// The thumb starts at the text length of the paragraph that getPreviousIndex gives for the
		// page's first one, or at 0 when there is none.
		final int previous = myModel.getPreviousIndex(myStartCursor.getParagraphIndex());
		return previous < 0 ? 0 : myModel.getTextLength(previous);
	}

	@Override
	public synchronized int getScrollbarThumbLength(int viewPage) {
		final Page page = currentPage();
		if (page == null) {
			return 0;
		}
		// The thumb reaches the text length at the page's last paragraph and is at least 1 long.
		return Math.max(1, myModel.getTextLength(page.End.getParagraphIndex()) - getScrollbarThumbPosition(viewPage));
	}

	// ---------- chapters ----------

	/** The paragraphs the contents point at, in ascending order. */
	public List<Integer> getChapterStarts() {
		final TreeSet<Integer> starts = new TreeSet<Integer>();
		final BookModel model = myBookModel;
		if (model != null && model.TOCTree != null) {
			for (TOCTree tree : model.TOCTree) {
				if (tree.getReference() != null) {
					starts.add(tree.getReference().ParagraphIndex);
				}
			}
		}
		return new ArrayList<Integer>(starts);
	}

	/** The start of the chapter the page is in, or -1 when no chapter starts before it. */
	public synchronized int getCurrentChapterStartParagraphIndex() {
		if (myStartCursor == null) {
			return -1;
		}
		// floor picks the greatest start at or before the page's paragraph: starts 0, 12 and 40
		// with paragraph 25 give 12.
		final Integer start = new TreeSet<Integer>(getChapterStarts()).floor(myStartCursor.getParagraphIndex());
		return start == null ? -1 : start;
	}

	// ---------- search ----------

	/**
	 * Finds the pattern in the whole text, highlights every hit and shows the first one on or
	 * after the page start. Returns the number of hits.
	 */
	public synchronized int search(String pattern, boolean ignoreCase) {
		myHits.clear();
		myHitIndex = -1;
		// Runs of whitespace become one space because the word numbering below takes each space as
		// one word break; a blank pattern finds nothing.
		final String text = pattern == null ? "" : pattern.trim().replaceAll("\\s+", " ");
		if (myModel == null || text.length() == 0 || myModel.getParagraphsNumber() == 0) {
			return 0;
		}
		for (int index = 0; index >= 0; index = myModel.getNextIndex(index)) {
			// not kept in the cursor cache: the search reads the whole book
			final String plain = new ZLTextParagraphCursor(myModel, index).getSimpleTextList();
			if (plain == null) {
				continue;
			}
			// word number of every character of the plain text
			final int[] wordOf = new int[plain.length()];
			// The space after a word counts toward that word: "ab cd" gives 0,0,0,1,1.
			for (int i = 0, word = 0; i < plain.length(); ++i) {
				wordOf[i] = word;
				if (plain.charAt(i) == ' ') {
					++word;
				}
			}
			// Matches never overlap, since the scan resumes after a match's last character: "aa"
			// is found once in "aaa".
			for (int i = 0; i + text.length() <= plain.length(); ++i) {
				if (plain.regionMatches(ignoreCase, i, text, 0, text.length())) {
					myHits.add(new Hit(index, wordOf[i], wordOf[i + text.length() - 1]));
					i += text.length() - 1;
				}
			}
		}
		if (myHits.isEmpty()) {
			return 0;
		}
		// The first hit at or after the page start is shown, or the very first hit when all of
		// them lie before it.
		myHitIndex = 0;
		for (int i = 0; i < myHits.size(); ++i) {
			final Hit hit = myHits.get(i);
			if (myStartCursor.compareTo(hit.Paragraph, hit.StartElement, 0) <= 0) {
				myHitIndex = i;
				break;
			}
		}
		showHit();
		return myHits.size();
	}

	public synchronized boolean hasFindResults() {
		return !myHits.isEmpty();
	}

	public synchronized boolean canFindNext() {
		return myHitIndex >= 0 && myHitIndex < myHits.size() - 1;
	}

	public synchronized boolean canFindPrevious() {
		return myHitIndex > 0;
	}

	public synchronized void findNext() {
		if (canFindNext()) {
			++myHitIndex;
			showHit();
		}
	}

	public synchronized void findPrevious() {
		if (canFindPrevious()) {
			--myHitIndex;
			showHit();
		}
	}

	public synchronized void clearFindResults() {
		myHits.clear();
		myHitIndex = -1;
	}

	/** Turns to the page with the current hit: the one from the start of the hit's line. */
	private void showHit() {
		final Hit hit = myHits.get(myHitIndex);
		final Page page = currentPage();
		// A hit whose first word is already on the shown page leaves the page as it is.
		if (page != null && page.Start.compareTo(hit.Paragraph, hit.StartElement, 0) <= 0
				&& page.End.compareTo(hit.Paragraph, hit.StartElement, 0) > 0) {
			return;
		}
		final ZLTextParagraphCursor paragraph = ZLTextParagraphCursorFactory.cursor(myModel, hit.Paragraph);
		int element = 0, charIndex = 0;
		// The page starts at the last line beginning at or before the hit's first word, so that
		// word shows on the page's first line; without a layout, lines cannot be measured, so the
		// paragraph's start is used.
		if (page != null) {
			for (Line line : breakLines(paragraph, 0, 0)) {
				if (line.StartElement > hit.StartElement) {
					break;
				}
				element = line.StartElement;
				charIndex = line.StartChar;
			}
		}
		gotoPosition(hit.Paragraph, element, charIndex);
	}

	// ---------- selection ----------

	/** The word under the point on the shown page as a cursor at its start, or null. */
	private ZLTextWordCursor wordAt(int x, int y) {
		final Page page = currentPage();
		if (page == null || page.Lines.isEmpty()) {
			return null;
		}
		// The row comes from y, clamped to the page: top margin 20, line height 32 and y 100 give
		// row 2, and points off the page take the first or last row.
		final int index = Math.max(0, Math.min(page.Lines.size() - 1, (y - getTopMargin()) / myLineHeight));
		final Line line = page.Lines.get(index);
		final int last = line.EndChar > 0 ? line.EndElement : line.EndElement - 1;
		if (last < line.StartElement) {
			return null;
		}
		final ZLAndroidPaintContext context = ZLAndroidPaintContext.Instance();
		final int spaceWidth = context.getStringWidth(SPACE, 0, 1);
		int left = getLeftMargin();
		int element = line.StartElement;
		// Each word adds its width and a space; the first word whose right edge plus a space lies
		// past x is taken, or else the line's last word.
		for (; element < last; ++element) {
			final ZLTextWord word = (ZLTextWord) line.Paragraph.getElement(element);
			final int from = element == line.StartElement ? line.StartChar : 0;
			left += context.getStringWidth(word.Data, word.Offset + from, word.Length - from) + spaceWidth;
			if (x < left) {
				break;
			}
		}
		// The cursor is at character 0 even where the line starts inside a cut word, so selection
		// goes by whole words.
		return new ZLTextWordCursor(line.Paragraph, element, 0);
	}

	/** Selects the word under the point; false when there is none. */
	public synchronized boolean selectWordAt(int x, int y) {
		mySelectionAnchor = wordAt(x, y);
		mySelectionStart = mySelectionEnd = mySelectionAnchor;
		return mySelectionAnchor != null;
	}

	/** Moves the free end of the selection to the word under the point. */
	public synchronized void extendSelectionTo(int x, int y) {
		final ZLTextWordCursor word = wordAt(x, y);
		if (mySelectionAnchor == null || word == null) {
			return;
		}
		// The anchor stays fixed and the two ends are put in text order, whichever way the point
		// moves.
		final boolean before = word.compareTo(mySelectionAnchor) < 0;
		mySelectionStart = before ? word : mySelectionAnchor;
		mySelectionEnd = before ? mySelectionAnchor : word;
	}

	public synchronized void clearSelection() {
		mySelectionStart = mySelectionEnd = mySelectionAnchor = null;
	}

	public synchronized ZLTextWordCursor getSelectionStartCursor() {
		return mySelectionStart == null ? null : new ZLTextWordCursor(mySelectionStart);
	}

	/** The last selected character. */
	public synchronized ZLTextWordCursor getSelectionEndCursor() {
		if (mySelectionEnd == null) {
			return null;
		}
		final ZLTextWordCursor end = new ZLTextWordCursor(mySelectionEnd);
		// Moving to the largest character clamps to the word's last one: character 4 of a
		// five-letter word.
		end.moveTo(end.getElementIndex(), Integer.MAX_VALUE);
		return end;
	}

	/** The selected words joined by spaces, or null. */
	public synchronized String getSelectedText() {
		if (mySelectionStart == null) {
			return null;
		}
		final StringBuilder text = new StringBuilder();
		final ZLTextWordCursor cursor = new ZLTextWordCursor(mySelectionStart);
		// End is at character 0 of the last word, so that word is included; at a paragraph's end
		// the walk goes on in the next paragraph.
		while (cursor.compareTo(mySelectionEnd) <= 0) {
			if (cursor.isEndOfParagraph()) {
				if (!cursor.nextParagraph()) {
					break;
				}
				continue;
			}
			final ZLTextWord word = (ZLTextWord) cursor.getElement();
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(word.Data, word.Offset, word.Length);
			cursor.nextWord();
		}
		return text.toString();
	}

	/** Where the selection starts (top left) or ends (bottom right) on the shown page. */
	public synchronized Point getSelectionPoint(boolean start) {
		final ZLTextWordCursor cursor = start ? mySelectionStart : mySelectionEnd;
		final Page page = currentPage();
		if (cursor == null || page == null) {
			return null;
		}
		final ZLAndroidPaintContext context = ZLAndroidPaintContext.Instance();
		final int spaceWidth = context.getStringWidth(SPACE, 0, 1);
		int y = getTopMargin();
		for (Line line : page.Lines) {
			// A line holds the word when it starts at or before it and either ends after it or
			// takes part of it; for a word cut over lines, the first such line wins.
			if (line.Paragraph == cursor.getParagraphCursor() && line.StartElement <= cursor.getElementIndex()
					&& (cursor.getElementIndex() < line.EndElement || (cursor.getElementIndex() == line.EndElement && line.EndChar > 0))) {
				int x = getLeftMargin();
				for (int i = line.StartElement; i <= cursor.getElementIndex(); ++i) {
					final ZLTextWord word = (ZLTextWord) line.Paragraph.getElement(i);
					final int from = i == line.StartElement ? line.StartChar : 0;
					final int to = i == line.EndElement ? line.EndChar : word.Length;
					final int width = context.getStringWidth(word.Data, word.Offset + from, to - from);
					if (i == cursor.getElementIndex()) {
						return start ? new Point(x, y) : new Point(x + width, y + myLineHeight);
					}
					x += width + spaceWidth;
				}
			}
			y += myLineHeight;
		}
		// Off the shown page, the start falls to the text area's top left and the end to the left
		// margin below the last line.
		return start ? new Point(getLeftMargin(), getTopMargin()) : new Point(getLeftMargin(), y);
	}

	// ---------- bookmarks and notes ----------

	public void setOnBookmarkedListener(OnBookmarkedListener listener) {
		myOnBookmarkedListener = listener;
	}

	/**
	 * Nothing is reported without a listener or without text; when no layout is possible, the page
	 * counts as not bookmarked.
	 */
	private void fireBookmarked() {
		final OnBookmarkedListener listener = myOnBookmarkedListener;
		if (listener != null && myStartCursor != null) {
			final Page page = currentPage();
			listener.onBookmarked(page != null && isBookmarked(page.Start, page.End));
		}
	}

	/** Called when bookmarks were added, changed or deleted. */
	public void notifyBookmarkChanged() {
		fireBookmarked();
	}

	/** Called when notes were added, changed or deleted; the selection they were made on ends. */
	public void notifyNotesChanged() {
		clearSelection();
	}
}
