/*
 * Holds one open book and its text view, loads books on a background thread, and registers the
 * reading screen's actions by name. A static listener slot, guarded by the class lock, reports
 * each load's outcome. A listener that arrives after a load has finished still hears the result,
 * and openBookInBackground clears that result before each new load.
 */
package org.geometerplus.fbreader.fbreader;

import android.app.Activity;

import com.zalratec.laputa.client.epub.ZLApplication;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

/**
 * The reader: reads a book into its model off the UI thread, shows it in the book text view and
 * runs the reading screen's actions.
 */
public final class FBReader extends ZLApplication {
	public static final int MY_MARGIN_TOP_SHOW_MENU = FBView.TOP_MARGIN_SHOW_MENU;

	private static com.zalratec.laputa.client.epub.FBReader.BookParsingListener ourListener;
	/** The latest parsing result: the book, or null after an error; unset while none is known. */
	private static Book ourParsedBook;
	/**
	 * Together with ourParsedBook this is the last known outcome; it is cleared when a new load
	 * starts.
	 */
	private static boolean ourParsed;

	/**
	 * The listener hears the result of the latest parsing, also when that ended before it was set.
	 */
	public static synchronized void setBookParsingListener(com.zalratec.laputa.client.epub.FBReader.BookParsingListener listener) {
		ourListener = listener;
		// The result is replayed, so a listener set after the load has finished still hears it.
		if (ourParsed) {
			report(listener, ourParsedBook);
		}
	}

	public static synchronized void removeParsingListener() {
		ourListener = null;
	}

	private static synchronized void onParsed(Book book) {
		// Runs on the parser thread. The flag and the book are set together under the lock so
		// setBookParsingListener sees a consistent pair.
		ourParsed = true;
		ourParsedBook = book;
		if (ourListener != null) {
			report(ourListener, book);
		}
	}

	private static void report(com.zalratec.laputa.client.epub.FBReader.BookParsingListener listener, Book book) {
		// A null book means the load failed.
		if (book != null) {
			listener.parserSuccess(book);
		} else {
			listener.parseError();
		}
	}

	public final ZLStringOption TextSearchPatternOption = new ZLStringOption("TextSearch", "Pattern", "");
	private final ZLStringOption myColorProfileOption = new ZLStringOption("Options", "ColorProfile", ColorProfile.DAY);
	public final FBView BookTextView = new FBView();
	/**
	 * Volatile because the parser thread sets it while other threads read it.
	 */
	public volatile BookModel Model;

	public FBReader(String[] args) {
		setView(BookTextView);
		addAction("day", new ColorProfileAction(ColorProfile.DAY));
		addAction("night", new ColorProfileAction(ColorProfile.NIGHT));
		// The font actions change the base size by 2 in either direction.
		addAction("increaseFont", new FontSizeAction(2));
		addAction("decreaseFont", new FontSizeAction(-2));
		addAction("search", new ZLAction() {
			public void run() {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.onSearchRequested();
				}
			}
		});
		addAction("findNext", new ZLAction() {
			public boolean isEnabled() {
				return BookTextView.canFindNext();
			}

			public void run() {
				BookTextView.findNext();
				repaintView();
			}
		});
		addAction("findPrevious", new ZLAction() {
			public boolean isEnabled() {
				return BookTextView.canFindPrevious();
			}

			public void run() {
				BookTextView.findPrevious();
				repaintView();
			}
		});
		addAction("clearFindResults", new ZLAction() {
			public boolean isEnabled() {
				return BookTextView.hasFindResults();
			}

			public void run() {
				BookTextView.clearFindResults();
				repaintView();
			}
		});
		addAction("quit", new ZLAction() {
			public void run() {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
			}
		});
		// With no arguments the path is null, so the load reports parseError.
		openBookInBackground(args.length > 0 ? args[0] : null, null, null);
	}

	private final class ColorProfileAction extends ZLAction {
		private final String myProfile;

		ColorProfileAction(String profile) {
			myProfile = profile;
		}

		public void run() {
			myColorProfileOption.setValue(myProfile);
			repaintView();
		}
	}

	private final class FontSizeAction extends ZLAction {
		private final int myDelta;

		FontSizeAction(int delta) {
			myDelta = delta;
		}

		public void run() {
			final ZLIntegerRangeOption option = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;
			// The base style's font size option changes first, then the cached layout is dropped
			// so the text is laid out at the new size.
			option.setValue(option.getValue() + myDelta);
			clearTextCaches();
			repaintView();
		}
	}

	private void openBookInBackground(final String path, final Book book, final Bookmark bookmark) {
		synchronized (FBReader.class) {
			// Cleared before the thread starts, so a listener set in the meantime does not receive
			// the previous book.
			ourParsed = false;
		}
		new Thread("BookParser") {
			public void run() {
				// A given Book wins over the path; without either there is nothing to read.
				final Book b = book != null ? book : (path == null ? null : Book.getByFile(ZLFile.createFileByPath(path)));
				final BookModel model = b == null ? null : BookModel.createModel(b);
				if (model != null) {
					// The model is set before the view and any bookmark jump, which need it. A
					// failed load leaves the current model unchanged.
					Model = model;
					BookTextView.setModel(model);
					if (bookmark != null) {
						gotoBookmark(bookmark);
					}
					repaintView();
				}
				// Runs in every case, so the listener always hears success or an error.
				onParsed(model == null ? null : b);
			}
		}.start();
	}

	public ZLTextView getTextView() {
		return BookTextView;
	}

	public void openBook(Book book, Bookmark bookmark) {
		openBookInBackground(null, book, bookmark);
	}

	public void gotoBookmark(Bookmark bookmark) {
		// Moves the view to the bookmark's paragraph, element and character, then shows and
		// repaints it.
		BookTextView.gotoPosition(bookmark.getParagraphIndex(), bookmark.getElementIndex(), bookmark.getCharIndex());
		showBookTextView();
	}

	public void showBookTextView() {
		setView(BookTextView);
		repaintView();
	}

	/** The text is laid out again, e.g. for a new font. */
	public void clearTextCaches() {
		BookTextView.clearCaches();
	}

	public void clearView() {
		BookTextView.clearSelection();
		BookTextView.clearFindResults();
		BookTextView.clearCaches();
	}

	public void clearCurrentBook() {
		Model = null;
		// The model field and the view's model are both cleared, so neither keeps the book.
		BookTextView.setModel(null);
	}

	public void clearPanel() {
		unregisterButtonPanels();
	}
}
