/*
 * Base of each book-format reader: PluginCollection asks acceptsFile to choose a plugin for a
 * file, and Book and the model then call the read methods on that plugin.
 */
package org.geometerplus.fbreader.formats;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

/**
 * Reads one kind of book file.
 */
public abstract class FormatPlugin {
	public abstract boolean acceptsFile(ZLFile file);

	public abstract boolean readMetaInfo(Book book);

	public abstract boolean readModel(BookModel model);

	public abstract ZLImage readCover(ZLFile file);

	public abstract String readAnnotation(ZLFile file);
}
