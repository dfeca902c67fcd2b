/*
 * Builds the tag-action table that XHTMLContentHandler's static initialiser asks for, together
 * with the actions themselves. body marks the handler as inside the body, paragraph-like tags
 * close the current paragraph at both ends, and pre wraps its text in a paragraph with the
 * PREFORMATTED control switched on.
 */
package org.geometerplus.fbreader.formats.xhtml;

import java.util.HashMap;
import java.util.TreeMap;

import org.geometerplus.fbreader.bookmodel.BookReader;
import org.xml.sax.Attributes;

/**
 * Reads XHTML files into paragraphs: block tags end the open paragraph (text opens the next one),
 * pre keeps its lines and leading spaces.
 */
public class XHTMLReader extends XHTMLContentHandler {
	private static final byte PREFORMATTED = 21;

	private static HashMap<String,XHTMLTagAction> ourTagActions;

	/**
	 * Built on first use: XHTMLContentHandler's static initialiser asks for the map, possibly
	 * while this class is still being initialised.
	 */
	public static synchronized HashMap<String,XHTMLTagAction> getOurTagActions() {
		if (ourTagActions == null) {
			final HashMap<String,XHTMLTagAction> actions = new HashMap<String,XHTMLTagAction>();
			actions.put("body", new BodyAction());
			final XHTMLTagAction paragraph = new ParagraphAction();
			// ParagraphAction holds no fields, so one instance serves all these tags.
			for (String tag : new String[] { "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "br" }) {
				actions.put(tag, paragraph);
			}
			actions.put("pre", new PreAction());
			ourTagActions = actions;
		}
		return ourTagActions;
	}

	public XHTMLReader(BookReader modelReader, TreeMap<String,Integer> fileNumbers) {
		super(modelReader, fileNumbers);
	}

	private static final class BodyAction extends XHTMLTagAction {
		protected void doAtStart(XHTMLContentHandler reader, Attributes attributes) {
			reader.myInsideBody = true;
		}

		protected void doAtEnd(XHTMLContentHandler reader) {
			// Closing the last paragraph at the end of body leaves none open when the file is
			// done, before OEBBookReader inserts the end-of-section paragraph.
			reader.getModelReader().endParagraph();
			reader.myInsideBody = false;
		}
	}

	private static final class ParagraphAction extends XHTMLTagAction {
		protected void doAtStart(XHTMLContentHandler reader, Attributes attributes) {
			reader.getModelReader().endParagraph();
		}

		protected void doAtEnd(XHTMLContentHandler reader) {
			reader.getModelReader().endParagraph();
		}
	}

	private static final class PreAction extends XHTMLTagAction {
		protected void doAtStart(XHTMLContentHandler reader, Attributes attributes) {
			final BookReader modelReader = reader.getModelReader();
			modelReader.endParagraph();
			// A paragraph is opened at once, so the control has a paragraph to go into even before
			// any text arrives.
			modelReader.beginParagraph();
			modelReader.addControl(PREFORMATTED, true);
			reader.myPreformatted = true;
		}

		protected void doAtEnd(XHTMLContentHandler reader) {
			final BookReader modelReader = reader.getModelReader();
			// The control is switched off before the paragraph ends, so it closes inside the same
			// paragraph.
			modelReader.addControl(PREFORMATTED, false);
			modelReader.endParagraph();
			reader.myPreformatted = false;
		}
	}
}
