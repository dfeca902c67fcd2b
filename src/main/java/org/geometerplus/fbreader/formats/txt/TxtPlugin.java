/*
 * Format plugin for plain text: files are accepted by their extension, the book model is built by
 * TxtReader, and no cover, annotation or extra metadata is read.
 */
package org.geometerplus.fbreader.formats.txt;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.FormatPlugin;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

public class TxtPlugin extends FormatPlugin {
	private final String TAG = TxtPlugin.class.getSimpleName();

	public boolean acceptsFile(ZLFile file) {
		// intern() makes the identity comparison with the literal work; the match is
		// case-sensitive, so "TXT" is not accepted.
		return file.getExtension().intern() == "txt";

	}

	public boolean readMetaInfo(Book book) {
		return true;
	}

	public boolean readModel(BookModel model) {
		try {
			return new TxtReader(model).readBook();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public ZLImage readCover(ZLFile file) {
		return null;
	}

	public String readAnnotation(ZLFile file) {
		return null;
	}
}
