/*
 * Supplies the text view's margins, its colours from the chosen colour profile, and whether a
 * range of paragraphs holds a bookmark. isBookmarked loads every stored bookmark once into
 * myBookmarks, and notifyBookmarkChanged drops that list. Both methods are synchronized on the
 * view, so a reset never interleaves with a lookup.
 */
package org.geometerplus.fbreader.fbreader;

import java.util.List;

import com.zalratec.laputa.client.epub.ZLApplication;

import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/**
 * The book's text view: margins, the colour profile's colours, and bookmarks on the page.
 */
public final class FBView extends ZLTextView {
	/** The top margin while the top menu is shown: room for the menu. */
	public static final int TOP_MARGIN_SHOW_MENU = 60;
	public static final int MARGIN = 15;

	private final ZLStringOption myColorProfileOption = new ZLStringOption("Options", "ColorProfile", ColorProfile.DAY);
	private final ZLIntegerRangeOption myTopMarginOption = new ZLIntegerRangeOption("Options", "TopMargin", 0, 100, MARGIN);
	/**
	 * All bookmarks of all books, loaded on first need; null means not loaded yet or dropped by
	 * notifyBookmarkChanged.
	 */
	private List<Bookmark> myBookmarks;

	public ZLIntegerRangeOption getTopMarginOption() {
		return myTopMarginOption;
	}

	/** Turns one page forward or back and shows it. */
	public void doScrollPage(boolean forward) {
		// The finished scroll moves the view to the next or previous page first, and the repaint
		// then shows it; the repaint is skipped when no application instance exists.
		onScrollingFinished(forward ? PAGE_NEXT : PAGE_PREVIOUS);
		final ZLApplication application = ZLApplication.Instance();
		if (application != null) {
			application.repaintView();
		}
	}

	private ColorProfile getColorProfile() {
		return ColorProfile.get(myColorProfileOption.getValue());
	}

	@Override
	protected int getBackgroundColor() {
		// The profile's colour is ORed with 0xff000000, so the alpha byte is always fully opaque.
		return 0xff000000 | getColorProfile().BackgroundOption.getValue().getIntValue();
	}

	@Override
	protected int getTextColor() {
		return 0xff000000 | getColorProfile().RegularTextOption.getValue().getIntValue();
	}

	@Override
	protected int getHighlightColor() {
		return 0x6633b5e5;
	}

	@Override
	protected int getLeftMargin() {
		return MARGIN;
	}

	@Override
	protected int getRightMargin() {
		return MARGIN;
	}

	@Override
	protected int getTopMargin() {
		return myTopMarginOption.getValue();
	}

	@Override
	protected int getBottomMargin() {
		return MARGIN;
	}

	@Override
	protected synchronized boolean isBookmarked(ZLTextWordCursor start, ZLTextWordCursor end) {
		if (getModel() == null || getBookModel() == null) {
			return false;
		}
		if (myBookmarks == null) {
			myBookmarks = Bookmark.bookmarks();
		}
		// The cached list holds every book's bookmarks, so each is matched on this book's id and
		// bookmarks with notes are left out. A bookmark's paragraph counts when it lies in the
		// range with both ends included; for example, start 10, end 12 and a bookmark in paragraph
		// 12 give true.
		final long bookId = getBookModel().Book.getId();
		for (Bookmark bookmark : myBookmarks) {
			if (bookmark.getBookId() == bookId && !bookmark.hasNote()
					&& start.getParagraphIndex() <= bookmark.getParagraphIndex()
					&& bookmark.getParagraphIndex() <= end.getParagraphIndex()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void notifyBookmarkChanged() {
		myBookmarks = null;
		super.notifyBookmarkChanged();
	}
}
