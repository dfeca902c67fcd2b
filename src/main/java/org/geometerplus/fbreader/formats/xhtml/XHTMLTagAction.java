/*
 * Each tag's action gets the reading handler, and changes its model reader and flags at the tag's
 * start and end.
 */
package org.geometerplus.fbreader.formats.xhtml;

import org.xml.sax.Attributes;

/**
 * What a tag does to the book model at its start and at its end.
 */
public abstract class XHTMLTagAction {
	protected abstract void doAtStart(XHTMLContentHandler reader, Attributes attributes);

	protected abstract void doAtEnd(XHTMLContentHandler reader);
}
