package com.zalratec.laputa.model.netdata;

import java.io.Serializable;

/**
 * One entry of an online catalogue: a sub-catalogue (link) or a book (download links in the
 * category extend).
 */
public class NetCategoryInfo implements Serializable {

	private static final long serialVersionUID = -2384930112345967710L;

	/** The paid link of an entry that has none. */
	public static final String DEFAULT_DOWNLOAD_URL = "no paid link";
	public static final String PRICE_FREE = "free";

	/** -1: no record; an update task read back keeps its row id. */
	private int id = -1;
	private String title;
	private String summary;
	private String link;
	private String paidLink = DEFAULT_DOWNLOAD_URL;
	private String price = PRICE_FREE;
	private NetCategoryExtend categoryExtend = new NetCategoryExtend();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * The Atom address of the sub-catalogue, or null.
	 */
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * The cover, which is the category extend's cover URL.
	 */
	public String getIconURL() {
		return categoryExtend.getBookCoverURL();
	}

	public String getPaidLink() {
		return paidLink;
	}

	public void setPaidLink(String paidLink) {
		this.paidLink = paidLink;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public NetCategoryExtend getCategoryExtend() {
		return categoryExtend;
	}

	public void setCategoryExtend(NetCategoryExtend categoryExtend) {
		this.categoryExtend = categoryExtend;
	}

	/**
	 * The same book: same title and same EPUB link.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NetCategoryInfo)) {
			return false;
		}
		NetCategoryInfo other = (NetCategoryInfo) o;
		return eq(title, other.title)
				&& eq(categoryExtend.getLinkDownloadEPUB(), other.categoryExtend.getLinkDownloadEPUB());
	}

	@Override
	public int hashCode() {
		return String.valueOf(title).hashCode() * 31
				+ String.valueOf(categoryExtend.getLinkDownloadEPUB()).hashCode();
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
