/*
 * Drives FBView under Robolectric, with native graphics, over a generated 42-paragraph TXT book.
 * It pages forward and back and compares the words shown with the words of the file, then checks
 * chapter starts, going to a position, search, a word too long for a line, word selection, and
 * chapter breaks in an EPUB. setUp writes the book, builds the BookModel, sets the base font size
 * and the 320x480 paint size, and only then gives the model to a new FBView. Every check of page
 * content reads words between the view's start and end cursors through pageWords.
 */
package org.geometerplus.zlibrary.text.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidPaintContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZLTextViewTest {
	/**
	 * Paragraph index of the "Chapter Two" line that writeBook writes; the tests expect the
	 * chapter starts [0, 21].
	 */
	private static final int CHAPTER_TWO = 21;
	private final List<String> myWords = new ArrayList<String>();
	private BookModel myModel;
	private FBView myView;

	/** A TXT book: "Chapter One", 20 paragraphs of words, "Chapter Two", 20 more; "needle" 3 times. */
	static File writeBook() throws Exception {
		final StringBuilder text = new StringBuilder();
		for (int p = 0; p < 42; ++p) {
			if (p == 0 || p == CHAPTER_TWO) {
				text.append(p == 0 ? "Chapter One" : "Chapter Two");
			} else {
				for (int w = 0; w < 15; ++w) {
					// Every word is unique, for example w1x0 for paragraph 1, word 0, except
					// "needle" at paragraph 5 word 3, paragraph 30 word 0 and paragraph 40 word
					// 14, which makes three hits.
					text.append(w > 0 ? " " : "").append(p == 5 && w == 3 || p == 30 && w == 0 || p == 40 && w == 14 ? "needle" : "w" + p + "x" + w);
				}
			}
			// One line per paragraph, so the TXT model is expected to give paragraphs 0 to 41.
			text.append('\n');
		}
		final File file = File.createTempFile("book", ".txt");
		final FileOutputStream out = new FileOutputStream(file);
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Before
	public void setUp() throws Exception {
		final File file = writeBook();
		myModel = BookModel.createModel(new Book(ZLFile.createFileByPath(file.getPath())));
		// The file starts with a letter, so splitting on whitespace gives no empty first element,
		// and the list matches what turnThrough collects word by word.
		for (String word : new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").split("\\s+")) {
			myWords.add(word);
		}
		ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(16);
		ZLAndroidPaintContext.Instance().setSize(320, 480, 0);
		myView = new FBView();
		myView.setModel(myModel);
	}

	private static List<String> pageWords(ZLTextWordCursor start, ZLTextWordCursor end) {
		final List<String> words = new ArrayList<String>();
		final ZLTextWordCursor cursor = new ZLTextWordCursor(start);
		// The end is exclusive: for an end of 3/5 the walk takes every word before paragraph 3,
		// element 5. The char index of the end is not compared.
		while (cursor.getParagraphIndex() < end.getParagraphIndex()
				|| (cursor.getParagraphIndex() == end.getParagraphIndex() && cursor.getElementIndex() < end.getElementIndex())) {
			// At a paragraph end the walk moves to the next paragraph, and stops if there is none.
			// Any other element is cast to ZLTextWord, because these TXT books hold only words.
			if (cursor.isEndOfParagraph()) {
				if (!cursor.nextParagraph()) {
					break;
				}
				continue;
			}
			final ZLTextWord word = (ZLTextWord) cursor.getElement();
			words.add(new String(word.Data, word.Offset, word.Length));
			cursor.nextWord();
		}
		return words;
	}

	private List<String> shown() {
		return pageWords(myView.getStartCursor(), myView.getEndCursor());
	}

	private static String position(ZLTextWordCursor cursor) {
		// Paragraph, element and char index joined with slashes, for example 0/0/0 at the start of
		// the book.
		return cursor.getParagraphIndex() + "/" + cursor.getElementIndex() + "/" + cursor.getCharIndex();
	}

	/** Turns forward to the end, checks the text, then back to the start; returns the page count. */
	private int turnThrough() {
		// Going forward, the words of all pages joined together must equal the words of the file,
		// so no word is skipped or repeated. Going back starts at size - 2 because the view is
		// already on the last recorded page: with starts [a, b, c], the back turns must land
		// exactly on b and then a. After that no further back turn is possible.
		final List<String> starts = new ArrayList<String>();
		final List<String> text = new ArrayList<String>();
		while (true) {
			starts.add(position(myView.getStartCursor()));
			text.addAll(shown());
			if (!myView.canScroll(true)) {
				break;
			}
			myView.doScrollPage(true);
		}
		assertEquals(myWords, text);
		for (int i = starts.size() - 2; i >= 0; --i) {
			assertTrue(myView.canScroll(false));
			myView.doScrollPage(false);
			assertEquals(starts.get(i), position(myView.getStartCursor()));
		}
		assertFalse(myView.canScroll(false));
		assertEquals("0/0/0", position(myView.getStartCursor()));
		return starts.size();
	}

	@Test
	public void pagesFollowTheTextForwardAndBackAndALargerFontGivesMore() {
		final int pages = turnThrough();
		assertTrue(pages > 2);
		// The first turnThrough ends at 0/0/0, so the second pass starts from the top again; with
		// the 28 font the test expects more pages.
		ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(28);
		assertTrue(turnThrough() > pages);
	}

	@Test
	public void gotoChapterStartAndSearch() {
		// The new TOC entry points at paragraph 21 before the chapter starts are read.
		final TOCTree chapter = new TOCTree(myModel.TOCTree);
		chapter.setReference(CHAPTER_TWO);
		assertEquals(List.of(0, CHAPTER_TWO), myView.getChapterStarts());
		myView.gotoPosition(CHAPTER_TWO, 0, 0);
		assertEquals(List.of("Chapter", "Two"), shown().subList(0, 2));
		assertEquals(CHAPTER_TWO, myView.getCurrentChapterStartParagraphIndex());

		myView.gotoPosition(0, 0, 0);
		// NEEDLE with case ignored matches all three lowercase needles. Inside the loop,
		// canFindNext holds only before the third hit, and findPrevious after the loop must still
		// show a page with needle.
		assertEquals(3, myView.search("NEEDLE", true));
		for (int i = 0; i < 3; ++i) {
			assertTrue(shown().contains("needle"));
			assertEquals(i < 2, myView.canFindNext());
			myView.findNext();
		}
		myView.findPrevious();
		assertTrue(shown().contains("needle"));
		myView.clearFindResults();
		assertFalse(myView.hasFindResults());
		assertFalse(myView.canFindPrevious());
	}

	@Test
	public void aWordWiderThanTheLineIsCutAndWordsAreSelected() throws Exception {
		// A second book: "one two three", then one 400-letter word, shown in a 320x100 area.
		final File file = File.createTempFile("long", ".txt");
		final FileOutputStream out = new FileOutputStream(file);
		// A new char[400] holds 400 '\0' characters, and each is replaced with 'm'.
		final String longWord = new String(new char[400]).replace('\0', 'm');
		out.write(("one two three\n" + longWord + "\n").getBytes("UTF-8"));
		out.close();
		myView.setModel(BookModel.createModel(new Book(ZLFile.createFileByPath(file.getPath()))));
		ZLAndroidPaintContext.Instance().setSize(320, 100, 0);
		myView.doScrollPage(true);
		final ZLTextWordCursor end = myView.getEndCursor();
		assertEquals(1, end.getParagraphIndex());
		// The long word is cut inside the page, so the end lies in paragraph 1 with a char index
		// strictly between 0 and 400. The next page must start at exactly that position, char
		// index included.
		assertTrue(end.getCharIndex() > 0 && end.getCharIndex() < 400);
		myView.doScrollPage(true);
		assertEquals(position(end), position(myView.getStartCursor()));

		myView.gotoPosition(0, 0, 0);
		// One pixel inside the top-left margins is expected to hit "one". The extension to x = 300
		// on the same row reaches "three", whose last letter is char index 4 of element 2.
		assertTrue(myView.selectWordAt(FBView.MARGIN + 1, FBView.MARGIN + 1));
		assertEquals("one", myView.getSelectedText());
		myView.extendSelectionTo(300, FBView.MARGIN + 1);
		assertEquals("one two three", myView.getSelectedText());
		assertEquals("0/2/4", position(myView.getSelectionEndCursor()));
		myView.clearSelection();
		assertEquals(null, myView.getSelectionStartCursor());
	}

	@Test
	public void aChapterOfAnEpubStartsAPage() {
		// The path is relative to the working directory, so the test expects to run from the
		// project root.
		final File epub = new File("stubs/catalogue/books/lighthouse.epub");
		myView.setModel(BookModel.createModel(new Book(ZLFile.createFileByPath(epub.getAbsolutePath()))));
		final List<String> starts = new ArrayList<String>();
		// The page is turned before its start is recorded, so the first page is never in starts.
		// The second chapter must begin a page of its own, at element 0, char 0.
		do {
			myView.doScrollPage(true);
			starts.add(position(myView.getStartCursor()));
		} while (myView.canScroll(true));
		assertEquals(2, myView.getChapterStarts().size());
		assertTrue(starts.contains(myView.getChapterStarts().get(1) + "/0/0"));
	}
}
