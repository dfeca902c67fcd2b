package com.lanvotor.sax.atom.model;

import com.lanvotor.sax.atom.model.entry.Entry;
import com.lanvotor.sax.atom.model.entry.compoment.Author;
import com.lanvotor.sax.atom.model.entry.compoment.Link;

import java.util.ArrayList;
import java.util.List;

public class Feed {
	private final List<Entry> entries = new ArrayList<Entry>();
	private final List<Link> links = new ArrayList<Link>();
	private Author author;
	private String id;
	private String title;
	private String updated;
	private String icon;

	public List<Entry> getEntries() {
		return entries;
	}

	public List<Link> getLinks() {
		return links;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
