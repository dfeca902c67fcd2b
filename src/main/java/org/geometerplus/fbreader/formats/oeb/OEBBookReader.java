/*
 * Parses an OPF file with the handlers below, which record manifest hrefs and types by id, the
 * spine's NCX id, and the HTML files the spine lists in order. readBook then reads each such file
 * with an XHTMLReader into the main text model and labels the file's first paragraph with its
 * alias. generateTOC then reads the NCX with NCXReader and turns its navPoints into nested
 * contents paragraphs, finding their targets through myFileNumbers, which is shared with every
 * XHTMLReader.
 */
package org.geometerplus.fbreader.formats.oeb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.fbreader.formats.util.MiscUtil;
import org.geometerplus.fbreader.formats.xhtml.XHTMLReader;
import org.geometerplus.zlibrary.core.filesystem.ZLArchiveEntryFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

/**
 * Reads an OPF package: its manifest and spine give the chapters' files in reading order, and the
 * NCX named by the spine gives the contents.
 */
public class OEBBookReader extends ZLXMLReaderAdapter {
	private static final String NCX_TYPE = "application/x-dtbncx+xml";

	final BookReader myModelReader;
	final List<String> myHtmlFileNames = new ArrayList<String>();
	/**
	 * The OPF file's directory, ending in "/" or ":"; manifest hrefs are joined to it.
	 */
	String myFilePrefix;
	final TreeMap<String,Integer> myFileNumbers = new TreeMap<String,Integer>();
	/**
	 * The alias of each chapter file, mapped to the index of that file's first paragraph.
	 */
	final Map<String,Integer> myTOCLabels = new HashMap<String,Integer>();

	private final HashMap<String,String> myIdToHref = new HashMap<String,String>();
	private final HashMap<String,String> myIdToType = new HashMap<String,String>();
	private String myNCXId;

	public OEBBookReader(BookModel model) {
		myModelReader = new BookReader(model);
	}

	void prepareReadBook(ZLFile file) {
		myFilePrefix = MiscUtil.htmlDirectoryPrefix(file);
		myHtmlFileNames.clear();
		myIdToHref.clear();
		myIdToType.clear();
		myNCXId = null;
	}

	/** Reads every chapter of the book, then the contents. */
	boolean readBook(ZLFile file) {
		prepareReadBook(file);
		if (!read(file)) {
			return false;
		}
		myModelReader.setMainTextModel();
		myModelReader.pushKind((byte)0);
		for (String fileName : myHtmlFileNames) {
			final ZLFile htmlFile = ZLFile.createFileByPath(myFilePrefix + fileName);
			final XHTMLReader xhtmlReader = new XHTMLReader(myModelReader, myFileNumbers);
			// The alias comes from the entry name inside the archive. The paragraph count is read
			// before the file is added, so it is the file's first paragraph: 120 when the earlier
			// files gave 120 paragraphs. Anchors in the file get labels "alias#id".
			final String refName = xhtmlReader.getFileAlias(MiscUtil.archiveEntryName(htmlFile.getPath()));
			myTOCLabels.put(refName, myModelReader.Model.BookTextModel.getParagraphsNumber());
			myModelReader.addHyperlinkLabel(refName);
			xhtmlReader.readFile(htmlFile, refName + '#');
			myModelReader.insertEndOfSectionParagraph();
		}
		generateTOC();
		myModelReader.unsetCurrentTextModel();
		return true;
	}

	private static String localName(String tag) {
		// Drops any namespace prefix and lower-cases the rest; for example, "opf:Item" gives
		// "item", and a name without a colon is only lower-cased.
		return tag.substring(tag.indexOf(':') + 1).toLowerCase();
	}

	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		tag = localName(tag);
		if ("item".equals(tag)) {
			final String id = attributes.getValue("id");
			final String href = attributes.getValue("href");
			if (id != null && href != null) {
				myIdToHref.put(id, MiscUtil.decodeHtmlReference(href));
				myIdToType.put(id, attributes.getValue("media-type"));
			}
		} else if ("spine".equals(tag)) {
			myNCXId = attributes.getValue("toc");
		} else if ("itemref".equals(tag)) {
			final String id = attributes.getValue("idref");
			final String href = myIdToHref.get(id);
			// Spine items missing from the manifest, or not HTML, are left out of the reading
			// order.
			if (href != null && isHtml(myIdToType.get(id), href)) {
				myHtmlFileNames.add(href);
			}
		}
		return false;
	}

	private static boolean isHtml(String type, String href) {
		if (type != null) {
			// A declared media type decides alone; the extension is checked only when the item has
			// none.
			return type.equals("application/xhtml+xml") || type.equals("text/html") || type.equals("text/x-oeb1-document");
		}
		final String name = href.toLowerCase();
		return name.endsWith(".xhtml") || name.endsWith(".html") || name.endsWith(".htm");
	}

	/**
	 * Builds Model.TOCTree from the NCX. An entry points at its label ("alias#id") when that is
	 * known, else at the start of its file.
	 */
	void generateTOC() {
		String ncxHref = myNCXId != null ? myIdToHref.get(myNCXId) : null;
		// Without a spine toc attribute, any manifest item of the NCX type is used; when several
		// match, HashMap iteration order decides which one is kept.
		if (ncxHref == null) {
			for (Map.Entry<String,String> entry : myIdToType.entrySet()) {
				if (NCX_TYPE.equals(entry.getValue())) {
					ncxHref = myIdToHref.get(entry.getKey());
				}
			}
		}
		if (ncxHref == null) {
			return;
		}
		final ZLFile ncxFile = ZLFile.createFileByPath(myFilePrefix + ncxHref);
		final NCXReader ncx = new NCXReader();
		if (!ncx.read(ncxFile)) {
			return;
		}
		// NCX hrefs are relative to the NCX's own entry directory; for example,
		// "/b/x.epub:OEBPS/toc.ncx" gives "OEBPS/".
		final String entryPrefix = MiscUtil.archiveEntryName(MiscUtil.htmlDirectoryPrefix(ncxFile));
		int openLevel = 0;
		for (NavPoint point : ncx.myNavPoints) {
			// Before a point opens, every open contents paragraph at its level or deeper is
			// closed. With levels 1, 2, 2, 1, the second level-2 point closes one and the last
			// point closes two, and the final loop closes the one left. Levels rise by at most
			// one, so openLevel equals the number of open paragraphs.
			for (; openLevel >= point.Level && openLevel > 0; --openLevel) {
				myModelReader.endContentsParagraph();
			}
			myModelReader.beginContentsParagraph(paragraphIndex(entryPrefix, point.ContentHRef));
			myModelReader.addContentsData(point.Text.toCharArray());
			openLevel = point.Level;
		}
		for (; openLevel > 0; --openLevel) {
			myModelReader.endContentsParagraph();
		}
	}

	private int paragraphIndex(String entryPrefix, String href) {
		final int hash = href.indexOf('#');
		final String fileName = hash >= 0 ? href.substring(0, hash) : href;
		// For example, "text/ch1.xhtml#s2" with prefix "OEBPS/" looks up "OEBPS/text/ch1.xhtml".
		// If its number is 3, the label "3#s2" is tried first, then the start of file 3, and -1 is
		// returned when neither is known.
		final Integer number = myFileNumbers.get(
			ZLArchiveEntryFile.normalizeEntryName(entryPrefix + MiscUtil.decodeHtmlReference(fileName)));
		if (number == null) {
			return -1;
		}
		final String alias = number.toString();
		if (hash >= 0) {
			final int index = myModelReader.Model.getLabel(alias + href.substring(hash));
			if (index >= 0) {
				return index;
			}
		}
		final Integer start = myTOCLabels.get(alias);
		return start != null ? start : -1;
	}

	/** The navPoints of an NCX navMap in document order; Level 1 is the top. */
	private static final class NCXReader extends ZLXMLReaderAdapter {
		final ArrayList<NavPoint> myNavPoints = new ArrayList<NavPoint>();
		private final ArrayList<NavPoint> myStack = new ArrayList<NavPoint>();
		private boolean myInsideText;

		@Override
		public boolean startElementHandler(String tag, ZLStringMap attributes) {
			tag = localName(tag);
			if ("navpoint".equals(tag)) {
				int order;
				try {
					order = Integer.parseInt(attributes.getValue("playOrder"));
				} catch (NumberFormatException e) {
					// A missing or non-numeric playOrder falls back to the number of points read
					// so far.
					order = myNavPoints.size();
				}
				final NavPoint point = new NavPoint(order, myStack.size() + 1);
				myStack.add(point);
				myNavPoints.add(point);
			} else if (!myStack.isEmpty()) {
				// Text and content belong to the innermost open navPoint, so a child's src never
				// lands on its parent.
				final NavPoint point = myStack.get(myStack.size() - 1);
				if ("text".equals(tag)) {
					myInsideText = true;
				} else if ("content".equals(tag) && attributes.getValue("src") != null) {
					point.ContentHRef = attributes.getValue("src");
				}
			}
			return false;
		}

		@Override
		public boolean endElementHandler(String tag) {
			tag = localName(tag);
			if ("navpoint".equals(tag) && !myStack.isEmpty()) {
				myStack.remove(myStack.size() - 1);
			} else if ("text".equals(tag)) {
				myInsideText = false;
			}
			return false;
		}

		@Override
		public void characterDataHandler(char[] ch, int start, int length) {
			if (myInsideText && !myStack.isEmpty()) {
				myStack.get(myStack.size() - 1).Text += new String(ch, start, length);
			}
		}
	}
}
