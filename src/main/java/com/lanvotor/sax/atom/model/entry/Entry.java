package com.lanvotor.sax.atom.model.entry;

import com.lanvotor.sax.atom.model.entry.compoment.Author;
import com.lanvotor.sax.atom.model.entry.compoment.Category;
import com.lanvotor.sax.atom.model.entry.compoment.Content;
import com.lanvotor.sax.atom.model.entry.compoment.Link;

import java.util.ArrayList;
import java.util.List;

public class Entry {
	private final List<Link> links = new ArrayList<Link>();
	private final List<Category> categories = new ArrayList<Category>();
	private Author author;
	private String id;
	private String title;
	private String updated;
	private String lauguage;
	private String summary;
	private Content content;
	private String price;
	private String paiddownLoadUrl;

	public List<Link> getLinks() {
		return links;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getLauguage() {
		return lauguage;
	}

	public void setLauguage(String lauguage) {
		this.lauguage = lauguage;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPaiddownLoadUrl() {
		return paiddownLoadUrl;
	}

	public void setPaiddownLoadUrl(String paiddownLoadUrl) {
		this.paiddownLoadUrl = paiddownLoadUrl;
	}
}
