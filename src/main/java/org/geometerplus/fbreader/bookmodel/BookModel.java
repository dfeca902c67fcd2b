/*
 * Builds a book's in-memory model through the plugin that accepts its file and keeps the hyperlink
 * labels that map names to paragraph indexes. Readers add labels while parsing and the view looks
 * them up later, so the label methods are synchronized. Labels from chapters a virtual model has
 * not yet placed are held back and resolved lazily in getLabel.
 */
package org.geometerplus.fbreader.bookmodel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.geometerplus.fbreader.formats.FormatPlugin;
import org.geometerplus.fbreader.formats.PluginCollection;
import org.geometerplus.fbreader.formats.oeb.OEBPlugin;
import org.geometerplus.zlibrary.core.image.ZLImageMap;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.model.ZLTextVirtualWritableModel;
import org.geometerplus.zlibrary.text.model.ZLTextWritablePlainModel;

/**
 * A book read into memory: its text, contents and hyperlink labels. EPUB books get a virtual
 * text model whose chapters are read when first reached.
 */
public final class BookModel {
	/**
	 * The block size both text models are given.
	 */
	private static final int TEXT_BLOCK_SIZE = 65536;

	/** The book's model, read by its plugin; null when no plugin takes the file or reading fails. */
	public static BookModel createModel(org.geometerplus.fbreader.library.Book book) {
		// The plugin is chosen by the book's file; null means no format accepts it.
		final FormatPlugin plugin = PluginCollection.Instance().getPlugin(book.File);
		if (plugin == null) {
			return null;
		}
		// OEB-plugin books get the virtual model, all others the plain one.
		final BookModel model = new BookModel(book, plugin instanceof OEBPlugin);
		// A model whose reading fails is discarded and the method returns null.
		return plugin.readModel(model) ? model : null;
	}

	public final org.geometerplus.fbreader.library.Book Book;
	public final ZLTextModel BookTextModel;
	public org.geometerplus.fbreader.bookmodel.TOCTree TOCTree = new TOCTree();
	private final ZLImageMap myImageMap = new ZLImageMap();
	/**
	 * Maps each label to its final paragraph index in BookTextModel.
	 */
	private final HashMap<String,Integer> myLabels = new HashMap<String,Integer>();
	// labels by real paragraph index, in chapters a virtual model has not yet placed
	private final HashMap<String,Integer> myHeldBackLabels = new HashMap<String,Integer>();

	public BookModel(org.geometerplus.fbreader.library.Book book) {
		// Asks the plugin collection a second time to choose the model type, so the choice matches
		// createModel.
		this(book, PluginCollection.Instance().getPlugin(book.File) instanceof OEBPlugin);
	}

	private BookModel(org.geometerplus.fbreader.library.Book book, boolean virtual) {
		Book = book;
		// Both models share myImageMap. Only the virtual one receives this model, through which it
		// refers back to the book.
		BookTextModel = virtual
			? new ZLTextVirtualWritableModel(null, "", 0, TEXT_BLOCK_SIZE, null, null, myImageMap, this)
			: new ZLTextWritablePlainModel(null, "", 0, TEXT_BLOCK_SIZE, null, null, myImageMap);
	}

	public ZLImageMap getImageMap() {
		return myImageMap;
	}

	synchronized void addHyperlinkLabel(String label, int paragraphIndex) {
		myLabels.put(label, paragraphIndex);
	}

	synchronized void holdBackHyperlinkLabel(String label, int realParagraphIndex) {
		myHeldBackLabels.put(label, realParagraphIndex);
	}

	/** The paragraph a hyperlink label points at, or -1. */
	public synchronized int getLabel(String label) {
		// Each held-back label is moved to myLabels once the virtual model can translate its real
		// index. Labels it cannot place yet (-1) stay held back for a later call. Only a reader
		// writing into a virtual model holds labels back, which is what the cast relies on.
		if (!myHeldBackLabels.isEmpty()) {
			final ZLTextVirtualWritableModel model = (ZLTextVirtualWritableModel)BookTextModel;
			for (Iterator<Map.Entry<String,Integer>> it = myHeldBackLabels.entrySet().iterator(); it.hasNext(); ) {
				final Map.Entry<String,Integer> entry = it.next();
				final int index = model.translateParsedRealParagraphIndex(entry.getValue());
				if (index != -1) {
					myLabels.put(entry.getKey(), index);
					it.remove();
				}
			}
		}
		final Integer index = myLabels.get(label);
		// Also -1 when the label is still held back.
		return index != null ? index : -1;
	}
}
