/*
 * Plugs CHM files into the format layer: a "chm" extension alone selects this plugin, and the
 * model is filled by a fresh ChmReader over the book's file. Covers and annotations are never
 * produced.
 */
package org.geometerplus.fbreader.formats.chm;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.FormatPlugin;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

public class ChmPlugin extends FormatPlugin {

	@Override
	public boolean acceptsFile(ZLFile file) {
		return "chm".equals(file.getExtension()); //$NON-NLS-1$
	}

	@Override
	public boolean readMetaInfo(Book book) {
		// Stores a null cover and reports success without reading any metadata.
		book.saveCover(null);
		return true;
	}

	@Override
	public boolean readModel(BookModel model) {
		return new ChmReader(model).readBook(model.Book.File);
	}

	@Override
	public ZLImage readCover(ZLFile file) {
		return null;
	}

	@Override
	public String readAnnotation(ZLFile file) {
		return null;
	}
}
