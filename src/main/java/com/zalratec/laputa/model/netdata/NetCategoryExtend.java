/*
 * Carries the book-level details of one catalogue entry as serializable fields with getters and
 * mostly setters. NetCategoryInfo holds one of these, so the details are serialized along with the
 * entry.
 */
package com.zalratec.laputa.model.netdata;

import java.io.Serializable;

/**
 * The book side of a catalogue entry: author, cover, download links and the like. An empty
 * author name means the entry named none.
 */
public class NetCategoryExtend implements Serializable {

	/**
	 * Kept fixed so that instances serialized earlier still deserialize after compatible changes;
	 * changing it makes them unreadable.
	 */
	private static final long serialVersionUID = 4075521735390147714L;

	/**
	 * Starts empty rather than null, so callers may test it with isEmpty without a null check.
	 */
	private String bookAuthorName = "";
	private String bookAuthorURL;
	private String bookCoverURL;
	private String linkDownloadEPUB;
	private String linkDownloadMOBI;
	private String linkDownloadPDF;
	private String issuesd;
	private String language;
	private String right;
	private String source;
	private String updateTime;
	/**
	 * An int, so it is 0 when never set.
	 */
	private int failedTime;
	/**
	 * Held as one string, not a list; any joining is done by whoever calls setCategory.
	 */
	private String category;
	private String browserLink;

	public String getBookAuthorName() {
		return bookAuthorName;
	}

	public void setBookAuthorName(String bookAuthorName) {
		this.bookAuthorName = bookAuthorName;
	}

	public String getBookAuthorURL() {
		return bookAuthorURL;
	}

	public void setBookAuthorURL(String bookAuthorURL) {
		this.bookAuthorURL = bookAuthorURL;
	}

	public String getBookCoverURL() {
		return bookCoverURL;
	}

	/**
	 * NetCategoryInfo.getIconURL returns this same value, so setting it changes the entry's icon.
	 */
	public void setBookCoverURL(String bookCoverURL) {
		this.bookCoverURL = bookCoverURL;
	}

	public String getLinkDownloadEPUB() {
		return linkDownloadEPUB;
	}

	public void setLinkDownloadEPUB(String linkDownloadEPUB) {
		this.linkDownloadEPUB = linkDownloadEPUB;
	}

	public String getLinkDownloadMOBI() {
		return linkDownloadMOBI;
	}

	public void setLinkDownloadMOBI(String linkDownloadMOBI) {
		this.linkDownloadMOBI = linkDownloadMOBI;
	}

	public String getLinkDownloadPDF() {
		return linkDownloadPDF;
	}

	public void setLinkDownloadPDF(String linkDownloadPDF) {
		this.linkDownloadPDF = linkDownloadPDF;
	}

	public String getIssuesd() {
		return issuesd;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getRight() {
		return right;
	}

	public String getSource() {
		return source;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getFailedTime() {
		return failedTime;
	}

	/**
	 * The labels (or terms) of the entry's categories, joined for display.
	 */
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * The entry's HTML page, opened in the browser when it has no catalogue link.
	 */
	public String getBrowserLink() {
		return browserLink;
	}

	public void setBrowserLink(String browserLink) {
		this.browserLink = browserLink;
	}
}
