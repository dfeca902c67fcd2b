/*
 * Defines string constants for Atom feed element and attribute names, plus prefixed dcterms names
 * and the plain markup tags span and a, so code handling the feed model can use one shared
 * spelling for each tag.
 */
package com.lanvotor.sax.atom.model;

public class LabelProvider {
	public static final String FEED = "feed";
	public static final String ENTRY = "entry";
	public static final String AUTHOR = "author";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String UPDATED = "updated";
	public static final String CONTENT = "content";
	public static final String ICON = "icon";
	public static final String ID = "id";
	public static final String URI = "uri";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String LINK = "link";
	public static final String RIGHT = "right";
	public static final String LABEL = "label";
	public static final String CATEGORY = "category";
	public static final String TERM = "term";
	public static final String SPAN = "span";
	public static final String LANGUAGE = "language";
	/**
	 * The dcterm: and dcterms: language spellings are separate constants, so code matching either
	 * prefix has its own name for it.
	 */
	public static final String DCTERM_LANGUAGE = "dcterm:language";
	public static final String DCTERMS_LANGUAGE = "dcterms:language";
	public static final String DCTERMS_ISSUED = "dcterms:issued";
	public static final String DCTERMS_SOURCE = "dcterms:source";
	public static final String A = "a";
	public static final String DCTERMS_EXTENT = "dcterms:extent";
}
