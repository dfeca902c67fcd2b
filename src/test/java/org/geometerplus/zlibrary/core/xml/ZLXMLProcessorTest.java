/*
 * Feeds small XHTML and HTML documents to ZLXMLProcessor.read and records start tags and text as
 * the handler receives them. The first two tests read from a file through a SAX DefaultHandler and
 * check named entities under an external XHTML DTD and under an HTML5 doctype. The third reads a
 * stream through ZLXMLReaderAdapter and checks tolerant scanning of unclosed, unquoted markup.
 */
package org.geometerplus.zlibrary.core.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ZLXMLProcessorTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** "localName:text" pieces as SAX gives them. */
	private String sax(String document) throws Exception {
		final File f = dir.newFile();
		Files.write(f.toPath(), document.getBytes("UTF-8"));
		final StringBuilder out = new StringBuilder();
		final boolean ok = ZLXMLProcessor.read(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				out.append('<').append(localName).append('>');
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				out.append(ch, start, length);
			}
		}, new ZLPhysicalFile(f));
		// On failure the partial output is still returned after a prefix, so a failed assertion
		// shows how far parsing got.
		return ok ? out.toString() : "failed: " + out;
	}

	@Test
	public void xhtmlWithExternalDtdGetsEntitiesWithoutFetchingIt() throws Exception {
		// nbsp and mdash from the XHTML 1.1 doctype are expected to resolve, while the escaped
		// &amp;amp; stays as literal text.
		assertEquals("<html><body><p>a\u00A0b\u2014c &amp;", sax("<?xml version=\"1.0\"?>\n"
			+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>a&nbsp;b&mdash;c &amp;amp;</p></body></html>"));
	}

	@Test
	public void htmlFiveDoctypeStillKnowsNamedEntities() throws Exception {
		assertEquals("<html><p>x\u00E9", sax("<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><p>x&eacute;</p></html>"));
	}

	@Test
	public void htmlScanGivesTagsOfUnclosedAndUnquotedMarkup() throws Exception {
		final StringBuilder out = new StringBuilder();
		ZLXMLProcessor.read(new ZLXMLReaderAdapter() {
			@Override
			public boolean startElementHandler(String tag, ZLStringMap attributes) {
				// Elements with no attributes print null=null; the expected output shows that
				// lookups of "name" and "VALUE" both find the values written as name and value.
				out.append('<').append(tag).append(' ').append(attributes.getValue("name")).append('=').append(attributes.getValue("VALUE")).append('>');
				// Returning true for stop ends the scan, so the param after it never appears.
				return "stop".equals(tag);
			}

			@Override
			public void characterDataHandler(char[] ch, int start, int length) {
				out.append(new String(ch, start, length).trim());
			}
		}, new java.io.ByteArrayInputStream(("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n<UL><LI><param name=Local value='a b.htm'>"
			+ "<script>if (a<b) x();</script><!-- <param> -->t&lt;&#x41;&nbsp;&bogus;<stop><param name=z>").getBytes("UTF-8")), 1024);
		// The script text and the comment give no output; &lt;, &#x41; and &nbsp; are decoded, and
		// the unknown &bogus; stays as written.
		assertEquals("<UL null=null><LI null=null><param Local=a b.htm><script null=null>t<A\u00A0&bogus;<stop null=null>", out.toString());
	}
}
