/*
 * SAX handler that turns one XHTML file into calls on a BookReader. Start and end tags are
 * dispatched by their lower-cased local name to XHTMLTagAction objects, which receive this handler
 * and can use its package-visible state: body and preformatted flags and path prefixes. readFile
 * resets that state and then runs the parse. getFileAlias gives each normalized file name a
 * number-string alias, stored in a map passed in by the caller that may be shared across files.
 */
package org.geometerplus.fbreader.formats.xhtml;

import java.util.HashMap;
import java.util.TreeMap;

import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.fbreader.formats.util.MiscUtil;
import org.geometerplus.zlibrary.core.filesystem.ZLArchiveEntryFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLXMLProcessor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XHTMLContentHandler extends DefaultHandler {
    boolean myInsideBody;
    /**
     * Static, so a single action table obtained from XHTMLReader serves every handler instance.
     */
    private static HashMap<String, XHTMLTagAction> ourTagActions = XHTMLReader.getOurTagActions();
    String myReferencePrefix;
    String myPathPrefix;
    String myLocalPathPrefix;
    boolean myPreformatted;
    private final BookReader myModelReader;
    private final TreeMap<String,Integer> myFileNumbers;

    public XHTMLContentHandler(BookReader modelReader, TreeMap<String,Integer> fileNumbers) {
        myModelReader = modelReader;
        myFileNumbers = fileNumbers;
    }

    public BookReader getModelReader() {
        return myModelReader;
    }

	/**
	 * In preformatted mode a chunk that begins with CR or LF ends the current paragraph and starts
	 * a new one, wrapping control 21 around the break. Leading whitespace then becomes fixed
	 * horizontal space. For "\n  ab" there is a paragraph break, 3 fixed spaces because the
	 * newline is counted too, and then the text "ab".
	 */
	public void characters(char ch[], int start, int length) throws SAXException
    {
        if (myPreformatted)
        {
            // Only the first character of the chunk is checked. The SAX parser decides where
            // chunks split.
            switch (ch[start])
            {
                case '\r': // DOS eol
                case '\n':
                    myModelReader.addControl((byte) 21, false);
                    myModelReader.endParagraph();
                    myModelReader.beginParagraph();
                    myModelReader.addControl((byte) 21, true);
                    break;
            }

            int end = start + length;
            int pos = start;
            scan:
            while(pos < end) {
                switch (ch[pos]) {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                    case 0x0B:
                    case 0x0C:
                    case 0x08:
                        ++pos;
                        break;
                    default:
                        break scan;
                }
            }
            // Called even when no whitespace was found, in which case it adds a width of 0.
            myModelReader.addFixedHSpace((short) (pos - start));
            start = pos;
            length = end - pos;
        }
        if (length > 0)
        {
            // Outside the body the text is still added, but no paragraph is opened for it.
            if (myInsideBody && !myModelReader.paragraphIsOpen())
                myModelReader.beginParagraph();
            myModelReader.addData(ch, start, length, false);
        }
	}

	public void startElement(String namespaceURI, String lname, String qname,
			Attributes attributes) throws SAXException {
        // The label is added before the tag action runs, so it points at the element's start. The
        // reference prefix keeps ids from different files apart.
        final String id = attributes.getValue("id");
        if (id != null)
            myModelReader.addHyperlinkLabel(myReferencePrefix + id);

        final XHTMLTagAction action = ourTagActions.get(lname.toLowerCase());
        if (action != null)
            action.doAtStart(this, attributes);

	}

	public void endElement(String uri, String lname, String qname) throws SAXException {
        final XHTMLTagAction action = ourTagActions.get(lname.toLowerCase());
        if (action != null)
            action.doAtEnd(this);
	}

    /**
     * The name is decoded and normalized before lookup, so different spellings of the same entry
     * share one alias. A new name gets the current map size: the first name in an empty map gets
     * "0", the next new name "1", and a repeated name returns its earlier alias.
     */
    public final String getFileAlias(String name) {
        name = MiscUtil.decodeHtmlReference(name);
        name = ZLArchiveEntryFile.normalizeEntryName(name);
        Integer num = myFileNumbers.get(name);
        if (num == null) {
            num = myFileNumbers.size();
            myFileNumbers.put(name, num);
        }
        return num.toString();
    }

    /**
     * Resets all per-file state before parsing, since one handler may read several files in turn.
     * The result is the parser's success flag.
     */
    public boolean readFile(ZLFile file, String referencePrefix) {
        myReferencePrefix = referencePrefix;
        myPathPrefix = MiscUtil.htmlDirectoryPrefix(file);
        myLocalPathPrefix = MiscUtil.archiveEntryName(myPathPrefix);
        myPreformatted = false;
        myInsideBody = false;
        return ZLXMLProcessor.read(this, file);
    }

    /**
     * Only prints the error and does not rethrow it from here.
     */
    public void fatalError(SAXParseException e) throws SAXException {
		e.printStackTrace();
	}
}
