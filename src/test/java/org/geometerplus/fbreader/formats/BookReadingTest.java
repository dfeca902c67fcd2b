/*
 * Builds small books in a temporary folder, opens each through BookModel.createModel, and compares
 * the paragraph text and the contents tree with what the format should give. TXT books are checked
 * for line splitting, background reading of large files and GBK detection. UMD and EPUB books are
 * built in memory by umdBook and epub, a CHM book comes from a test resource, and files without a
 * supported extension must get no plugin. text and texts read a model paragraph by paragraph,
 * while contents flattens the contents tree.
 */
package org.geometerplus.fbreader.formats;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.model.ZLTextParagraph;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookReadingTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Each EPUB spine item owns a block of 2^20 (1048576) paragraph indexes, so chapter n starts
	 * at n * CHAPTER.
	 */
	private static final int CHAPTER = 1 << 20;

	private File file(String name, byte[] data) throws Exception {
		final File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static Book book(File f) {
		return new Book(new ZLPhysicalFile(f));
	}

	static String text(ZLTextModel model, int index) {
		final StringBuilder text = new StringBuilder();
		// Only TEXT entries are kept; other entry kinds in the paragraph add nothing.
		for (ZLTextParagraph.EntryIterator it = model.getParagraph(index).iterator(); it.hasNext(); ) {
			it.next();
			if (it.getType() == ZLTextParagraph.Entry.TEXT) {
				text.append(it.getTextData(), it.getTextOffset(), it.getTextLength());
			}
		}
		return text.toString();
	}

	private static List<String> texts(ZLTextModel model) {
		final List<String> list = new ArrayList<String>();
		for (int i = 0; i < model.getParagraphsNumber(); ++i) {
			list.add(text(model, i));
		}
		return list;
	}

	/** "text@index" for every contents entry below the root, indented by level. */
	private static List<String> contents(BookModel model) {
		final List<String> list = new ArrayList<String>();
		for (TOCTree tree : model.TOCTree) {
			// Iteration also visits the root itself, which carries no entry and is skipped.
			if (tree != model.TOCTree) {
				final TOCTree.Reference ref = tree.getReference();
				// The indent is two spaces per level below 1, cut from a two-space string, so only
				// levels 1 and 2 can be formatted; a missing reference shows as -1.
				list.add("  ".substring(0, 2 * (tree.Level - 1)).concat(tree.getText() + "@" + (ref != null ? ref.ParagraphIndex : -1)));
			}
		}
		return list;
	}

	@Test
	public void txtBookGivesOneParagraphPerLine() throws Exception {
		// The CRLF counts as one break and the lone LF after it yields an empty paragraph, giving
		// three paragraphs.
		final BookModel model = BookModel.createModel(book(file("plain.txt", "First line\r\n\nThird, last".getBytes("US-ASCII"))));
		assertEquals(List.of("First line", "", "Third, last"), texts(model.BookTextModel));
		assertEquals(List.of("Content@0"), contents(model));
		assertEquals("utf-8", model.Book.getEncoding());
	}

	@Test
	public void largeTxtBookIsFinishedInTheBackground() throws Exception {
		final StringBuilder data = new StringBuilder();
		final int lines = 40000;
		for (int i = 0; i < lines; ++i) {
			data.append("Line ").append(i).append(" of a book large enough to be read in the background\n");
		}
		final BookModel model = BookModel.createModel(book(file("large.txt", data.toString().getBytes("US-ASCII"))));
		// Right after createModel only part of the book has to be present; the loop below polls
		// every 20 ms, for up to 20 seconds, until all 40000 lines arrive.
		assertTrue(model.BookTextModel.getParagraphsNumber() >= 513);
		for (long end = System.currentTimeMillis() + 20000; model.BookTextModel.getParagraphsNumber() < lines && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertEquals(lines, model.BookTextModel.getParagraphsNumber());
		assertEquals("Line 39999 of a book large enough to be read in the background", text(model.BookTextModel, lines - 1));
		assertEquals("Line 20000 of a book large enough to be read in the background", text(model.BookTextModel, 20000));
	}

	@Test
	public void gbkTxtBookIsDecoded() throws Exception {
		final BookModel model = BookModel.createModel(book(file("zh.txt", "第一章 开始\n这是一段中文的文本，用来测试字符集的识别是否正确。\n".getBytes("GBK"))));
		assertEquals(List.of("第一章 开始", "这是一段中文的文本，用来测试字符集的识别是否正确。"), texts(model.BookTextModel));
	}

	private static void section(ByteArrayOutputStream out, int type, byte[] payload) {
		// A section is '#', the type as two little-endian bytes, a zero byte, a one-byte total
		// length, then the payload. The length counts the five header bytes, so the 18-byte title
		// gets 23. Because write(int) keeps only the low byte, payloads must stay under 251 bytes.
		out.write('#');
		out.write(type);
		out.write(type >> 8);
		out.write(0);
		out.write(payload.length + 5);
		out.write(payload, 0, payload.length);
	}

	private static byte[] le32(long v) {
		return new byte[] { (byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24) };
	}

	/**
	 * An additional block is '$', a 32-bit check value, a 32-bit total length that includes the
	 * nine header bytes, then the payload; the 8-byte offsets table gets 17.
	 */
	private static void additional(ByteArrayOutputStream out, long check, byte[] payload) {
		out.write('$');
		out.write(le32(check), 0, 4);
		out.write(le32(payload.length + 9), 0, 4);
		out.write(payload, 0, payload.length);
	}

	/** A text UMD book: title, author, chapters "Chapter 1" ("One a", "One b") and "Chapter 2" ("Two only"). */
	public static byte[] umdBook() throws Exception {
		// U+2029 separates paragraphs, so the text holds three paragraphs in 40 bytes.
		final byte[] content = "One a\u2029One b\u2029Two only".getBytes("UTF-16LE");
		// Byte offset of chapter 2: "One a", a separator, "One b" and a separator make 12
		// characters, which is 24 bytes in UTF-16LE.
		final int secondChapter = "One a\u2029One b\u2029".getBytes("UTF-16LE").length;
		final Deflater deflater = new Deflater();
		deflater.setInput(content);
		deflater.finish();
		// One deflate call into a 1024-byte buffer is enough for 40 bytes of input, and only the
		// first zippedLength bytes are copied out below.
		final byte[] zipped = new byte[1024];
		final int zippedLength = deflater.deflate(zipped);

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte)0x89, (byte)0x9B, (byte)0x9A, (byte)0xDE }, 0, 4);
		section(out, 0x01, new byte[] { 1, 0, 0 });
		section(out, 0x02, "Umd Title".getBytes("UTF-16LE"));
		section(out, 0x03, "Umd Author".getBytes("UTF-16LE"));
		section(out, 0x0B, le32(content.length));
		// This section's payload is the check value 0x1001 of the chapter offset block written
		// right after it; section 0x84 points the same way at the title block 0x2002.
		section(out, 0x83, le32(0x1001));
		final ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		offsets.write(le32(0), 0, 4);
		offsets.write(le32(secondChapter), 0, 4);
		additional(out, 0x1001, offsets.toByteArray());
		section(out, 0x84, le32(0x2002));
		final ByteArrayOutputStream titles = new ByteArrayOutputStream();
		for (String title : new String[] { "Chapter 1", "Chapter 2" }) {
			final byte[] bytes = title.getBytes("UTF-16LE");
			// Each title is preceded by its byte length in one byte, 18 for "Chapter 1".
			titles.write(bytes.length);
			titles.write(bytes, 0, bytes.length);
		}
		additional(out, 0x2002, titles.toByteArray());
		additional(out, 0x3003, java.util.Arrays.copyOf(zipped, zippedLength));

		return out.toByteArray();
	}

	@Test
	public void umdBookGivesChaptersAsContentsAndParagraphs() throws Exception {
		final Book book = book(file("b.umd", umdBook()));
		assertTrue(book.readMetaInfo());
		assertEquals("Umd Title", book.getTitle());
		assertEquals("Umd Author", book.authors().get(0).DisplayName);
		final BookModel model = BookModel.createModel(book);
		assertEquals(List.of("One a", "One b", "Two only"), texts(model.BookTextModel));
		// Chapter 2 starts at byte 24, the start of the third paragraph, hence index 2.
		assertEquals(List.of("Chapter 1@0", "Chapter 2@2"), contents(model));
	}

	@Test
	public void chmBookGivesSitemapContentsAndPageText() throws Exception {
		final InputStream in = getClass().getResourceAsStream("chm/book.chm");
		final File f = file("book.chm", in.readAllBytes());
		in.close();
		final BookModel model = BookModel.createModel(book(f));
		assertEquals(List.of("Chapter one", "Hello\u00A0CHM world.", "Second paragraph", "Page two text", "after break"), texts(model.BookTextModel));
		// The "&" in the first title and the no-break space in the page text come out decoded.
		assertEquals(List.of("First & page@0", "Second page@3"), contents(model));
	}

	public static byte[] epub(String[][] entries) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			// Entries are written in the given array order with UTF-8 content, so mimetype comes
			// first.
			zip.write(entry[1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	public static String xhtml(String body) {
		// The head title is not expected among the paragraphs; only body content is.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Head text</title></head><body>" + body + "</body></html>";
	}

	public static String navPoint(String id, int order, String text, String src, String inner) {
		return "<navPoint id=\"" + id + "\" playOrder=\"" + order + "\"><navLabel><text>" + text + "</text></navLabel><content src=\"" + src + "\"/>" + inner + "</navPoint>";
	}

	@Test
	public void epubBookGivesNcxContentsFirstChapterAndLaterChaptersOnDemand() throws Exception {
		final byte[] data = epub(new String[][] {
			{ "mimetype", "application/epub+zip" },
			{ "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
			{ "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Epub Title</dc:title><dc:creator>Ann Writer</dc:creator></metadata><manifest>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"text/ch%202.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c3\" href=\"ch3.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>" },
			{ "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
				+ navPoint("n1", 1, "Chapter One", "ch1.xhtml", navPoint("n2", 2, "Section", "ch1.xhtml#s1", ""))
				+ navPoint("n3", 3, "Chapter Two", "text/ch%202.xhtml", "")
				+ navPoint("n4", 4, "Chapter Three", "ch3.xhtml#end", "")
				+ "</navMap></ncx>" },
			{ "OEBPS/ch1.xhtml", xhtml("<h1>One</h1><p>Caf&eacute;&nbsp;first</p><div><p>Nested</p></div><h2 id=\"s1\">Section</h2><p>Last of one</p>") },
			{ "OEBPS/text/ch 2.xhtml", xhtml("<p>Two</p><pre>Kept as is</pre>") },
			{ "OEBPS/ch3.xhtml", xhtml("<p>Three begins</p><p id=\"end\">Three ends</p>") },
		});
		final Book book = book(file("b.epub", data));
		assertTrue(book.readMetaInfo());
		assertEquals("Epub Title", book.getTitle());
		assertEquals("Ann Writer", book.authors().get(0).DisplayName);

		final BookModel model = BookModel.createModel(book);
		final ZLTextModel text = model.BookTextModel;
		// The count covers all three chapter blocks: 3 * 1048576 = 3145728 indexes.
		assertEquals(3 * CHAPTER, text.getParagraphsNumber());
		final List<String> first = new ArrayList<String>();
		// Indexes within a chapter may be spaced by a step, so the loop follows getNextIndex and
		// stops at a negative index or at the end of the first block.
		for (int i = 0; i >= 0 && i < CHAPTER; i = text.getNextIndex(i)) {
			first.add(text(text, i));
		}
		// the end-of-section paragraph closes the chapter
		assertEquals(List.of("One", "Caf\u00E9\u00A0first", "Nested", "Section", "Last of one", ""), first);
		final int step = text.getParagraphIndexStep(0);
		// Section is the fourth paragraph of chapter one, so its index is 3 * step. The
		// percent-encoded href resolves to "text/ch 2.xhtml", and the "#end" link of chapter three
		// is expected at the start of its block.
		assertEquals(List.of("Chapter One@0", "  Section@" + 3 * step, "Chapter Two@" + CHAPTER, "Chapter Three@" + 2 * CHAPTER), contents(model));

		// Chapter three is asked for before chapter two, so chapters must load on demand in any
		// order.
		assertEquals("Three begins", text(text, 2 * CHAPTER));
		assertEquals("Three ends", text(text, text.getNextIndex(2 * CHAPTER)));
		assertEquals("Two", text(text, CHAPTER));
		assertEquals("Kept as is", text(text, text.getNextIndex(CHAPTER)));
	}

	@Test
	public void otherFilesGetNoPlugin() throws Exception {
		final PluginCollection plugins = PluginCollection.Instance();
		// There is no plugin for PDF, nor for the upper-case .TXT extension, and a file without an
		// extension gives no model at all.
		assertNull(plugins.getPlugin(new ZLPhysicalFile(file("doc.pdf", new byte[] { 1 }))));
		assertNull(plugins.getPlugin(new ZLPhysicalFile(file("upper.TXT", new byte[] { 65 }))));
		assertNull(BookModel.createModel(book(file("noext", new byte[] { 65 }))));
	}
}
