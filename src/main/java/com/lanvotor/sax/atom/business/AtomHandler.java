/*
 * Builds one Feed from an Atom document as SAX events arrive. startDocument creates the Feed and
 * the text buffer. Each start tag clears the buffer, characters() fills it, and each end tag
 * copies the trimmed text into whichever object is current. flagEntryOn decides whether id, title,
 * updated, author and link belong to the current Entry or to the feed, and the cur* fields hold
 * each element from its start tag to its end tag. Matching uses localName, which SAX leaves empty
 * unless the parser is namespace-aware. Read the result with getFeed after parsing.
 */
package com.lanvotor.sax.atom.business;

import com.lanvotor.sax.atom.model.Feed;
import com.lanvotor.sax.atom.model.entry.Entry;
import com.lanvotor.sax.atom.model.entry.compoment.Author;
import com.lanvotor.sax.atom.model.entry.compoment.Category;
import com.lanvotor.sax.atom.model.entry.compoment.Content;
import com.lanvotor.sax.atom.model.entry.compoment.Link;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class AtomHandler extends DefaultHandler2 {

  /**
   * Holds only the text of the latest element. It is cleared at every start tag and after every
   * end tag, so for a parent whose text is interrupted by a child, only the text after the child's
   * end tag survives.
   */
  private StringBuilder sb;
  private String TAG = AtomHandler.class.getSimpleName();
  private Feed curFeed = null;
  private Entry curEntry = null;
  private Author curAuthor = null;
  private Category curCategory = null;
  private Content curContent = null;
  private Link curLink = null;

  /**
   * True from an entry start tag to its end tag; entries are assumed not to nest.
   */
  private boolean flagEntryOn = false;
  /**
   * While true, each raw character chunk is also appended to the current content body.
   */
  private boolean current_state_content = false;

  @Override
  public void startElement(String uri, String localName, String name,
      Attributes attributes) throws SAXException {
    super.startElement(uri, localName, name, attributes);
    // sb is created only in startDocument, so that event must arrive before any element.
    sb.setLength(0);
    parseStartElement(uri, localName, name, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String name)
      throws SAXException {
    super.endElement(uri, localName, name);
    parseEndElement(uri, localName, name);
  }

  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    super.characters(ch, start, length);
    sb.append(ch, start, length);

    // Chunks are appended as delivered, so content text split over several characters() calls
    // joins up, including text from tags nested inside the content element.
    if (current_state_content && curContent != null) {
      String tempString = new String(ch, start, length);
      if (tempString != null) {
        curContent.setBody(curContent.getBody() + tempString);
      }
    }
  }

  @Override
  public void startDocument() throws SAXException {
    // A new Feed is created for each document, so parsing again with the same handler replaces the
    // earlier result.
    curFeed = new Feed();
    sb = new StringBuilder();
    super.startDocument();
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  private void parseStartElement(String uri, String localName, String name,
      Attributes attributes) {

    // Names are compared without regard to case. Category, content and link read their attributes
    // here, because end events carry none.
    if (localName.equalsIgnoreCase("entry")) {
      flagEntryOn = true;
      curEntry = new Entry();
    } else if (localName.equalsIgnoreCase("author")) {
      curAuthor = new Author();
    } else if (localName.equalsIgnoreCase("category")) {
      curCategory = new Category();
      curCategory.setTerm(attributes.getValue(Category.attributs.TERM));
      curCategory.setLabel(attributes.getValue(Category.attributs.LABEL));
    } else if (localName.equalsIgnoreCase("content")) {
      current_state_content = true;
      curContent = new Content();
      curContent.setType(attributes.getValue(Content.attributs.TYPE));
    } else if (localName.equalsIgnoreCase("link")) {
      curLink = new Link();
      curLink.setType(attributes.getValue("type"));
      curLink.setRel(attributes.getValue("rel"));
      curLink.setTitle(attributes.getValue("title"));
      curLink.setHref(attributes.getValue("href"));
    } else if (localName.equalsIgnoreCase("a") && curEntry != null) {
      curEntry.setPaiddownLoadUrl(attributes.getValue("href"));
    }
  }

  private void parseEndElement(String uri, String localName, String name) {
    if (localName.equalsIgnoreCase("entry")) {
      flagEntryOn = false;
      curFeed.getEntries().add(curEntry);
    } else if (localName.equalsIgnoreCase("author")) {
      if (flagEntryOn) {

        curEntry.setAuthor(curAuthor);
      } else {

        curFeed.setAuthor(curAuthor);
      }
    }

    else if (localName.equalsIgnoreCase("name")) {
      curAuthor.setName(sb.toString().trim());
    } else if (localName.equalsIgnoreCase("uri")) {
      curAuthor.setUri(sb.toString().trim());
    }

    else if (localName.equalsIgnoreCase("email")) {
      curAuthor.setEmail(sb.toString().trim());
    }

    else if (localName.equals("id")) {
      if (flagEntryOn)
        curEntry.setId(sb.toString().trim());
      else
        curFeed.setId(sb.toString().trim());

    } else if (localName.equalsIgnoreCase("title")) {
      if (flagEntryOn)
        curEntry.setTitle(sb.toString().trim());
      else
        curFeed.setTitle(sb.toString().trim());
    }

    else if (localName.equalsIgnoreCase("updated")) {

      if (flagEntryOn)
        curEntry.setUpdated(sb.toString().trim());
      else
        curFeed.setUpdated(sb.toString().trim());
    }

    else if (localName.equalsIgnoreCase("language")) {
      // language and summary always go to the current entry, whatever the value of flagEntryOn.
      curEntry.setLauguage(sb.toString().trim());
    }

    else if (localName.equalsIgnoreCase("link")) {
      if (flagEntryOn)
        curEntry.getLinks().add(curLink);
      else
        curFeed.getLinks().add(curLink);
    }

    else if (localName.equalsIgnoreCase("icon")) {

      curFeed.setIcon(sb.toString().trim());
    }

    else if (localName.equalsIgnoreCase("summary")) {
      curEntry.setSummary(sb.toString().trim());
    }

    else if (localName.equalsIgnoreCase("category")) {
      // Categories outside an entry are parsed but discarded.
      if (flagEntryOn)
        curEntry.getCategories().add(curCategory);
    }

    else if (localName.equalsIgnoreCase("content") && curEntry != null) {
      current_state_content = false;

      curEntry.setContent(curContent);
    } else if (localName.equalsIgnoreCase("span")) {
      curEntry.setPrice(sb.toString().trim());
    }

    // Clearing here keeps a child's text out of whatever text the parent collects after the child.
    sb.setLength(0);
  }

  /**
   * Returns null before any document has started; otherwise returns the feed from the most recent
   * parse.
   */
  public Feed getFeed() {
    return curFeed;
  }
}
