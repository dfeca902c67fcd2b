/*
 * Recognises .epub files, finds the OPF package inside them, reads title and authors from its
 * metadata, and reads the model through OEBDelayBookReader. Readers of virtual models are kept in
 * myReaders, an access-ordered map capped at KEPT_READERS, so that a later readModel(null) can
 * hand a chapter request to the right reader.
 */
package org.geometerplus.fbreader.formats.oeb;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.FormatPlugin;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;
import org.geometerplus.zlibrary.text.model.ZLTextVirtualWritableModel;

/**
 * EPUB books. The reader that read a book into a virtual model is kept, so that readModel(null),
 * which the model calls when it reaches a chapter not yet read, loads that chapter through it.
 */
public class OEBPlugin extends FormatPlugin {
	private static final int KEPT_READERS = 2;

	// by book path, the most recently used last
	private final LinkedHashMap<String,OEBDelayBookReader> myReaders = new LinkedHashMap<String,OEBDelayBookReader>(4, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String,OEBDelayBookReader> eldest) {
			// This runs after each put: once a third reader is added, the least recently used one
			// is dropped, so after putting A, B and C only B and C remain.
			return size() > KEPT_READERS;
		}
	};

	@Override
	public boolean acceptsFile(ZLFile file) {
		return "epub".equals(file.getExtension());
	}

	/** The package (OPF) file named by META-INF/container.xml, else the first .opf entry. */
	static ZLFile opfFile(ZLFile epub) {
		// A one-slot array lets the anonymous handler hand the found path back out.
		final String[] path = new String[1];
		new ZLXMLReaderAdapter() {
			@Override
			public boolean startElementHandler(String tag, ZLStringMap attributes) {
				if (tag.endsWith("rootfile")) {
					path[0] = attributes.getValue("full-path");
					return path[0] != null;
				}
				return false;
			}
		}.read(ZLFile.createFileByPath(epub.getPath() + ":META-INF/container.xml"));
		if (path[0] != null) {
			// Archive entries are addressed as the epub's path, a colon, then the entry path.
			return ZLFile.createFileByPath(epub.getPath() + ":" + path[0]);
		}
		for (ZLFile entry : epub.children()) {
			if (entry.getExtension().equalsIgnoreCase("opf")) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public boolean readMetaInfo(final Book book) {
		final ZLFile opf = opfFile(book.File);
		if (opf == null) {
			return false;
		}
		final StringBuilder title = new StringBuilder();
		final boolean ok = new ZLXMLReaderAdapter() {
			private StringBuilder myText;

			@Override
			public boolean startElementHandler(String tag, ZLStringMap attributes) {
				tag = tag.toLowerCase();
				// Capture of a title starts only while title is still empty, so the first title
				// that is non-empty after trimming wins; every creator is captured.
				if (tag.endsWith("title") && title.length() == 0 || tag.endsWith("creator")) {
					myText = new StringBuilder();
				}
				return false;
			}

			@Override
			public void characterDataHandler(char[] ch, int start, int length) {
				if (myText != null) {
					myText.append(ch, start, length);
				}
			}

			@Override
			public boolean endElementHandler(String tag) {
				tag = tag.toLowerCase();
				if (myText != null) {
					if (tag.endsWith("title")) {
						title.append(myText.toString().trim());
					} else if (tag.endsWith("creator")) {
						// Creator text goes to addAuthor untrimmed; addAuthor trims it and skips
						// duplicates.
						book.addAuthor(myText.toString());
					}
					myText = null;
				}
				return tag.endsWith("metadata");
			}
		}.read(opf);
		if (title.length() > 0) {
			book.setTitle(title.toString());
		}
		return ok;
	}

	@Override
	public boolean readModel(BookModel model) {
		// A null model is a chapter request for a book already open. The kept reader serving it
		// reads on with readBook(null), and false comes back when no reader is kept.
		if (model == null) {
			final OEBDelayBookReader reader = readerOfChapterRequest();
			return reader != null && reader.readBook(null);
		}
		final ZLFile opf = opfFile(model.Book.File);
		if (opf == null) {
			return false;
		}
		final OEBDelayBookReader reader = new OEBDelayBookReader(model);
		if (!reader.readBook(opf)) {
			return false;
		}
		// Only readers of virtual models are kept, which is what makes the cast in
		// readerOfChapterRequest hold.
		if (model.BookTextModel instanceof ZLTextVirtualWritableModel) {
			synchronized (myReaders) {
				myReaders.put(model.Book.File.getPath(), reader);
			}
		}
		return true;
	}

	/** The kept reader whose model asks for a chapter; else the one used last. */
	private OEBDelayBookReader readerOfChapterRequest() {
		synchronized (myReaders) {
			OEBDelayBookReader last = null;
			// Access order lists the least recently used reader first, and iterating does not
			// change that order. When no model reports a chapter other than -1, last ends as the
			// most recently used reader.
			for (Iterator<OEBDelayBookReader> it = myReaders.values().iterator(); it.hasNext(); ) {
				last = it.next();
				if (((ZLTextVirtualWritableModel)last.myModelReader.Model.BookTextModel).getCurrentReadingChapter() != -1) {
					return last;
				}
			}
			return last;
		}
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
