/*
 * A bookmark's stored state: its book, a start position (paragraph, element, character), an end
 * position and text for notes, and its creation, modification and access times. myId is -1 until
 * save stores the bookmark through BooksDatabase, and delete sets it back to -1. onOpen saves only
 * a stored bookmark, so opening an unsaved one never writes it.
 */
package org.geometerplus.fbreader.library;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/**
 * A place in a book, kept with a text and, for a note, the end of the marked range and the note.
 */
public final class Bookmark {
	public static final int CREATION = 0;
	public static final int MODIFICATION = 1;
	public static final int ACCESS = 2;

	public static List<Bookmark> bookmarks() {
		return BooksDatabase.Instance().loadAllBookmarks();
	}

	/** Newest first, by the latest of the three times. */
	public static class ByTimeComparator implements Comparator<Bookmark> {
		public int compare(Bookmark bm0, Bookmark bm1) {
			// The arguments are swapped, so a later time sorts earlier; latest times of 300 and
			// 200 put the 300 one first.
			return Long.compare(bm1.getLatestTime(), bm0.getLatestTime());
		}
	}

	private long myId;
	private final long myBookId;
	private final String myBookTitle;
	private String myText;
	private final Date myCreationDate;
	private Date myModificationDate;
	private Date myAccessDate;
	private int myAccessCount;
	private final String myModelId;
	private final int myParagraph, myElement, myChar;
	private final boolean myHasNote;
	private String myNote;
	private final int myEndParagraph, myEndElement, myEndChar;

	public Bookmark(long id, long bookId, String bookTitle, String text, Date creationDate, Date modificationDate,
			Date accessDate, int accessCount, String modelId, int paragraphIndex, int elementIndex, int charIndex,
			boolean hasNote, String note, int endParagraphIndex, int endElementIndex, int endCharIndex) {
		myId = id;
		myBookId = bookId;
		myBookTitle = bookTitle;
		myText = text;
		myCreationDate = creationDate;
		myModificationDate = modificationDate;
		myAccessDate = accessDate;
		myAccessCount = accessCount;
		myModelId = modelId;
		myParagraph = paragraphIndex;
		myElement = elementIndex;
		myChar = charIndex;
		myHasNote = hasNote;
		myNote = note;
		myEndParagraph = endParagraphIndex;
		myEndElement = endElementIndex;
		myEndChar = endCharIndex;
	}

	public Bookmark(Book book, String text, String modelId, ZLTextWordCursor start, ZLTextWordCursor end,
			boolean hasNote, String note) {
		// A new bookmark starts unsaved with id -1, created now, never modified or opened; without
		// an end cursor its end position is all zeros.
		this(-1, book.getId(), book.getTitle(), text, new Date(), null, null, 0, modelId,
			start.getParagraphIndex(), start.getElementIndex(), start.getCharIndex(), hasNote, note,
			end == null ? 0 : end.getParagraphIndex(), end == null ? 0 : end.getElementIndex(),
			end == null ? 0 : end.getCharIndex());
	}

	public long getId() {
		return myId;
	}

	public long getBookId() {
		return myBookId;
	}

	public String getBookTitle() {
		return myBookTitle;
	}

	public String getText() {
		return myText;
	}

	public void setText(String text) {
		// A null or unchanged text leaves both the text and the modification time alone; setNote
		// follows the same rule.
		if (text != null && !text.equals(myText)) {
			myText = text;
			myModificationDate = new Date();
		}
	}

	public String getModelId() {
		return myModelId;
	}

	public int getParagraphIndex() {
		return myParagraph;
	}

	public int getElementIndex() {
		return myElement;
	}

	public int getCharIndex() {
		return myChar;
	}

	public int getEndParagraphIndex() {
		return myEndParagraph;
	}

	public int getEndElementIndex() {
		return myEndElement;
	}

	public int getEndCharIndex() {
		return myEndChar;
	}

	public boolean hasNote() {
		return myHasNote;
	}

	public String getNote() {
		return myNote;
	}

	public void setNote(String note) {
		if (note != null && !note.equals(myNote)) {
			myNote = note;
			myModificationDate = new Date();
		}
	}

	public int getAccessCount() {
		return myAccessCount;
	}

	/** CREATION, MODIFICATION or ACCESS; null when it never happened. */
	public Date getTime(int timeStamp) {
		switch (timeStamp) {
			case MODIFICATION:
				return myModificationDate;
			case ACCESS:
				return myAccessDate;
			// Any value other than MODIFICATION or ACCESS gives the creation time.
			default:
				return myCreationDate;
		}
	}

	private long getLatestTime() {
		// The creation time is the starting point, and the later of the other two replaces it;
		// created at 100, modified at 250 and never opened gives 250.
		long time = myCreationDate.getTime();
		if (myModificationDate != null) {
			time = Math.max(time, myModificationDate.getTime());
		}
		if (myAccessDate != null) {
			time = Math.max(time, myAccessDate.getTime());
		}
		return time;
	}

	/** Counts an opening of the bookmark, kept at once for a saved one. */
	public void onOpen() {
		myAccessDate = new Date();
		++myAccessCount;
		if (myId != -1) {
			save();
		}
	}

	/** Stores a new bookmark, or the changes of one read back by its id. */
	public void save() {
		// The id the database returns replaces the old one, so a new bookmark gets its id here.
		myId = BooksDatabase.Instance().saveBookmark(this);
	}

	public void delete() {
		if (myId != -1) {
			BooksDatabase.Instance().deleteBookmark(myId);
			// Resetting the id means a later onOpen does not save the deleted bookmark again.
			myId = -1;
		}
	}
}
