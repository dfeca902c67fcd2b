/*
 * Fills text-book metadata: the constructor clears the book's title, and readMetaInfo adds the
 * default author name from a utility and then returns false.
 */
package org.geometerplus.fbreader.formats.txt;

import com.zalratec.laputa.util.ebook.EBookFileUtil;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

public class TxtMetaInfoReader extends ZLXMLReaderAdapter {
	private final Book myBook;
	public TxtMetaInfoReader(Book book) {
		myBook = book;
		myBook.setTitle("");
	}

	public boolean dontCacheAttributeValues() {
		return true;
	}

	public boolean readMetaInfo() {
		return readDocument();
	}

	private boolean readDocument() {
		myBook.addAuthor(EBookFileUtil.getDefaultAuthorName());
		return false;
	}
}
