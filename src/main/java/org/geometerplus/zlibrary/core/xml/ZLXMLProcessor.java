/*
 * Reads the whole document into memory and then hands it either to a JDK SAX parser or to the
 * inner Scanner. Both paths share one entity table, built lazily and once from a bundled resource
 * by entityDeclarations. The SAX path feeds that resource's text to the parser in place of every
 * external DTD. The scanner path instead looks names up through entity and decodeEntities. Read
 * and parse failures end in a false result, not an exception.
 */
package org.geometerplus.zlibrary.core.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Two ways of reading markup. A ZLXMLReaderAdapter gets a forgiving scan that also takes HTML
 * (doctype, unclosed tags, unquoted values, named entities). A SAX handler gets a namespace-aware
 * parser that fetches no DTD: every external DTD reads as the XHTML entity declarations, and a
 * document without one is given it, so that XHTML's named entities are known.
 */
public abstract class ZLXMLProcessor {
	/**
	 * Name of a resource next to this class; it is also the document's system id and the injected
	 * DOCTYPE's system literal, so the parser asks the resolver for it.
	 */
	private static final String ENTITIES_NAME = "xhtml-entities.ent";
	/**
	 * Raw resource text, null until first needed; set only under the class lock in
	 * entityDeclarations.
	 */
	private static String ourEntityDeclarations;
	/**
	 * Name-to-char map parsed from that text plus the five XML predefined entities; filled in the
	 * same locked step as ourEntityDeclarations.
	 */
	private static HashMap<String,Character> ourEntities;

	/**
	 * Loads once under the class lock and returns the cached text afterwards; the map is complete
	 * before the lock is released, so entity() can read it after calling this.
	 */
	private static synchronized String entityDeclarations() {
		if (ourEntityDeclarations == null) {
			try {
				final InputStream stream = ZLXMLProcessor.class.getResourceAsStream(ENTITIES_NAME);
				try {
					ourEntityDeclarations = new String(readAll(stream, 8192), "US-ASCII");
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			ourEntities = new HashMap<String,Character>();
			// Only declarations of exactly this form, with a decimal character reference, are
			// taken; any other spelling is skipped.
			final Matcher m = Pattern.compile("<!ENTITY (\\w+) \"&#(\\d+);\">").matcher(ourEntityDeclarations);
			while (m.find()) {
				ourEntities.put(m.group(1), (char)Integer.parseInt(m.group(2)));
			}
			// Added because XML predefines them, so the resource need not declare them; they
			// overwrite any same-named entries found above.
			ourEntities.put("amp", '&');
			ourEntities.put("lt", '<');
			ourEntities.put("gt", '>');
			ourEntities.put("quot", '"');
			ourEntities.put("apos", '\'');
		}
		return ourEntityDeclarations;
	}

	private static byte[] readAll(InputStream stream, int bufferSize) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// At least 1024 bytes whatever the caller asks, so a zero or negative size still reads.
		final byte[] buffer = new byte[Math.max(bufferSize, 1024)];
		for (int n; (n = stream.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the whole file first so its prologue can be rewritten before parsing; true only when
	 * the parse ends without any exception, and the handler also receives error and DTD events.
	 */
	public static boolean read(DefaultHandler handler, ZLFile file) {
		try {
			final InputStream stream = file.getInputStream();
			final byte[] data;
			try {
				data = readAll(stream, 8192);
			} finally {
				stream.close();
			}
			// Loaded before the parser is built so the resolver below can capture the text.
			final String entities = entityDeclarations();
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Not validating, so the DTD serves only to declare entities.
			factory.setValidating(false);
			final XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.setDTDHandler(handler);
			// Every external entity, whatever its public or system id, resolves to the entity
			// declarations, so no DTD is fetched from its id.
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					final InputSource source = new InputSource(new StringReader(entities));
					source.setSystemId(systemId);
					return source;
				}
			});
			final InputSource source = new InputSource(new ByteArrayInputStream(withEntityDoctype(data)));
			// The system id that the injected DOCTYPE's relative system literal is resolved
			// against before it reaches the resolver.
			source.setSystemId(ENTITIES_NAME);
			reader.parse(source);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Gives the document a DOCTYPE with an external DTD (which the resolver turns into the entity
	 * declarations) unless it has one already. UTF-16 documents are left as they are.
	 */
	private static byte[] withEntityDoctype(byte[] data) throws IOException {
		// UTF-16 input, found by either byte order mark or a zero in the first two bytes, is
		// passed through, since the splice below works one byte per char.
		if (data.length >= 2 && ((data[0] == (byte)0xFE && data[1] == (byte)0xFF) || (data[0] == (byte)0xFF && data[1] == (byte)0xFE) || data[0] == 0 || data[1] == 0)) {
			return data;
		}
		// ISO-8859-1 maps each byte to one char and back, so splicing here keeps every byte of a
		// UTF-8 or single-byte document unchanged.
		final String text = new String(data, "ISO-8859-1");
		// A UTF-8 byte order mark reads as these three chars in ISO-8859-1 and is skipped.
		int pos = text.startsWith("\u00EF\u00BB\u00BF") ? 3 : 0;
		// Steps past leading whitespace, processing instructions (including the XML declaration)
		// and comments, which may all precede a DOCTYPE.
		while (true) {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				++pos;
			}
			if (text.startsWith("<?", pos)) {
				pos = text.indexOf("?>", pos) + 2;
			} else if (text.startsWith("<!--", pos)) {
				pos = text.indexOf("-->", pos) + 3;
			} else {
				break;
			}
			// An unterminated processing instruction makes indexOf return -1 and pos 1; such a
			// document is passed through as it is.
			if (pos < 2) {
				return data;
			}
		}
		final String doctype = "<!DOCTYPE html SYSTEM \"" + ENTITIES_NAME + "\">";
		// An existing DOCTYPE that names an external id or has an internal subset is kept; a bare
		// one such as <!DOCTYPE html> is replaced by the injected one.
		if (text.startsWith("<!DOCTYPE", pos)) {
			final int end = text.indexOf('>', pos);
			final String given = text.substring(pos, end + 1);
			if (end < 0 || given.contains("[") || given.contains("PUBLIC") || given.contains("SYSTEM")) {
				return data;
			}
			return (text.substring(0, pos) + doctype + text.substring(end + 1)).getBytes("ISO-8859-1");
		}
		// Otherwise the DOCTYPE goes after the skipped prologue, right before the root: "<?xml
		// version="1.0"?><p/>" becomes "<?xml version="1.0"?><!DOCTYPE html SYSTEM
		// "xhtml-entities.ent"><p/>".
		return (text.substring(0, pos) + doctype + text.substring(pos)).getBytes("ISO-8859-1");
	}

	/**
	 * Reads and decodes the whole stream, then scans it; the stream is not closed here, and only
	 * an IOException while reading gives false.
	 */
	public static boolean read(ZLXMLReaderAdapter reader, InputStream stream, int bufferSize) {
		try {
			return new Scanner(reader, decode(readAll(stream, bufferSize))).scan();
		} catch (IOException e) {
			return false;
		}
	}

	/** By the byte order mark or the XML declaration; else UTF-8, or windows-1252 when not UTF-8. */
	private static String decode(byte[] data) throws IOException {
		if (data.length >= 2 && data[0] == (byte)0xFF && data[1] == (byte)0xFE) {
			return new String(data, 2, data.length - 2, "UTF-16LE");
		}
		if (data.length >= 2 && data[0] == (byte)0xFE && data[1] == (byte)0xFF) {
			return new String(data, 2, data.length - 2, "UTF-16BE");
		}
		// Only the first 200 bytes, read as ISO-8859-1, are searched for an XML declaration.
		final String head = new String(data, 0, Math.min(data.length, 200), "ISO-8859-1");
		// Takes the encoding of a declaration at the very start after optional whitespace, e.g.
		// <?xml version="1.0" encoding="windows-1251"?> gives windows-1251.
		final Matcher m = Pattern.compile("^\\s*<\\?xml[^>]*encoding=[\"']([\\w.:-]+)[\"']").matcher(head);
		if (m.find()) {
			try {
				// An unknown charset name throws UnsupportedEncodingException, an IOException, so
				// decoding falls through to the guess below.
				return new String(data, m.group(1));
			} catch (IOException e) {
			}
		}
		try {
			// REPORT makes malformed UTF-8 throw rather than insert replacement chars, which
			// switches to windows-1252; every U+FEFF, the byte order mark included, is removed.
			return Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(data)).toString().replace("\uFEFF", "");
		} catch (CharacterCodingException e) {
			return new String(data, "windows-1252");
		}
	}

	/**
	 * Resolves a name given without '&' and ';': "#65" and "#x41" both give 'A', "amp" gives '&';
	 * 0 means unknown or unparsable, and callers treat 0 as no match.
	 */
	static char entity(String name) {
		// Makes sure ourEntities is loaded before the lookup below.
		entityDeclarations();
		if (name.startsWith("#")) {
			try {
				return (char)(name.startsWith("#x") || name.startsWith("#X")
					? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1)));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		final Character c = ourEntities.get(name);
		return c != null ? c : 0;
	}

	/**
	 * Forgiving single-pass tokenizer over the decoded text; myPos is the next unread char and
	 * only moves forward. It reports text, CDATA, start and end tags, skips comments, declarations
	 * and processing instructions, and stops when a handler returns true.
	 */
	private static final class Scanner {
		private final ZLXMLReaderAdapter myReader;
		private final String myText;
		private int myPos;

		Scanner(ZLXMLReaderAdapter reader, String text) {
			myReader = reader;
			myText = text;
		}

		/**
		 * A missing delimiter maps to the text end, so an unterminated construct runs to the end
		 * of input instead of failing.
		 */
		private int find(String what, int from) {
			final int index = myText.indexOf(what, from);
			return index >= 0 ? index : myText.length();
		}

		/**
		 * Returns true both when the reader stops early and when the text runs out.
		 */
		boolean scan() {
			final String text = myText;
			final int length = text.length();
			while (myPos < length) {
				final int lt = find("<", myPos);
				if (lt > myPos) {
					// Text before the next '<' is entity-decoded and delivered as one chunk.
					characters(text.substring(myPos, lt));
				}
				myPos = lt;
				if (lt >= length) {
					break;
				}
				if (text.startsWith("<!--", lt)) {
					// Math.min keeps myPos within the text when the closing delimiter is missing
					// and find returned the length.
					myPos = Math.min(find("-->", lt + 4) + 3, length);
				} else if (text.startsWith("<![CDATA[", lt)) {
					final int end = find("]]>", lt + 9);
					// CDATA content goes to the reader raw, without entity decoding.
					final char[] data = text.substring(lt + 9, end).toCharArray();
					myReader.characterDataHandler(data, 0, data.length);
					myPos = Math.min(end + 3, length);
				} else if (text.startsWith("<!", lt) || text.startsWith("<?", lt)) {
					myPos = Math.min(find(">", lt) + 1, length);
				} else if (text.startsWith("</", lt)) {
					final int end = find(">", lt);
					myPos = Math.min(end + 1, length);
					// The end tag name is trimmed, so "</p >" gives "p"; its case is kept as
					// written.
					if (myReader.endElementHandler(text.substring(lt + 2, end).trim())) {
						return true;
					}
				} else if (lt + 1 < length && Character.isLetter(text.charAt(lt + 1))) {
					if (tag()) {
						return true;
					}
				} else {
					characters("<");
					myPos = lt + 1;
				}
			}
			return true;
		}

		/** A start tag at myPos; true when the reader asks to stop. */
		private boolean tag() {
			final String text = myText;
			final int length = text.length();
			int pos = myPos + 1;
			int start = pos;
			// The tag name runs up to whitespace, '>' or '/', so "<br/>" gives "br".
			while (pos < length && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != '>' && text.charAt(pos) != '/') {
				++pos;
			}
			final String name = text.substring(start, pos);
			final ZLStringMap attributes = new ZLStringMap();
			boolean empty = false;
			// Each pass takes one attribute or one separator char; a '/' makes the tag empty only
			// when no attribute follows it, so "<a/ b>" is not empty.
			while (pos < length) {
				final char c = text.charAt(pos);
				if (c == '>') {
					++pos;
					break;
				} else if (c == '/') {
					empty = true;
					++pos;
				} else if (Character.isWhitespace(c)) {
					++pos;
				} else {
					empty = false;
					start = pos;
					// Attribute names end at '=', '>', '/', space, tab, CR or LF.
					while (pos < length && "=>/ \t\r\n".indexOf(text.charAt(pos)) < 0) {
						++pos;
					}
					final String key = text.substring(start, pos);
					while (pos < length && Character.isWhitespace(text.charAt(pos))) {
						++pos;
					}
					// A name without '=' becomes its own value, so <input checked> gives
					// checked="checked".
					String value = key;
					if (pos < length && text.charAt(pos) == '=') {
						++pos;
						while (pos < length && Character.isWhitespace(text.charAt(pos))) {
							++pos;
						}
						if (pos < length && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
							// A quoted value runs to the matching quote and may hold '>' or
							// whitespace; without a closing quote it runs to the text end.
							final int end = find(String.valueOf(text.charAt(pos)), pos + 1);
							value = text.substring(pos + 1, end);
							pos = Math.min(end + 1, length);
						} else {
							// An unquoted value ends at whitespace or '>' and may hold '/', so
							// href=a/b> gives "a/b".
							start = pos;
							while (pos < length && text.charAt(pos) != '>' && !Character.isWhitespace(text.charAt(pos))) {
								++pos;
							}
							value = text.substring(start, pos);
						}
					}
					// Values are entity-decoded; duplicate names are all kept.
					attributes.put(key, decodeEntities(value));
				}
			}
			myPos = pos;
			if (myReader.startElementHandler(name, attributes)) {
				return true;
			}
			// A self-closing tag gets its end event right after the start event.
			if (empty && myReader.endElementHandler(name)) {
				return true;
			}
			final String lower = name.toLowerCase();
			// Script and style bodies are skipped with no text events: myPos jumps to a "</"
			// followed by the tag name in any case, so in "<script>if (a</b) x()</SCRIPT>" the
			// "</b" is passed over; scan then reports the end tag.
			if (!empty && ("script".equals(lower) || "style".equals(lower))) {
				final int end = find("</", pos);
				myPos = end;
				while (myPos < length && !text.regionMatches(true, myPos + 2, name, 0, name.length())) {
					myPos = find("</", myPos + 2);
				}
			}
			return false;
		}

		/**
		 * Plain text is entity-decoded before it reaches the reader.
		 */
		private void characters(String data) {
			final char[] chars = decodeEntities(data).toCharArray();
			myReader.characterDataHandler(chars, 0, chars.length);
		}
	}

	/**
	 * Replaces each recognised "&name;" with its char and leaves everything else, a lone '&'
	 * included, as written; text without '&' is returned as is.
	 */
	static String decodeEntities(String data) {
		int amp = data.indexOf('&');
		if (amp < 0) {
			return data;
		}
		final StringBuilder out = new StringBuilder();
		int pos = 0;
		while (amp >= 0) {
			out.append(data, pos, amp);
			final int semicolon = data.indexOf(';', amp);
			// Only names of 1 to 10 chars up to the next ';' are tried: "&amp;" has semicolon -
			// amp = 4, while "AT&T; x" tries "T", finds nothing and keeps the '&'.
			final char c = semicolon > amp + 1 && semicolon - amp < 12 ? entity(data.substring(amp + 1, semicolon)) : 0;
			if (c != 0) {
				out.append(c);
				pos = semicolon + 1;
			} else {
				out.append('&');
				// Only the '&' is consumed on failure, so a later '&' inside the span is still
				// examined: "&x &lt;" gives "&x <".
				pos = amp + 1;
			}
			amp = data.indexOf('&', pos);
		}
		return out.append(data, pos, data.length()).toString();
	}
}
