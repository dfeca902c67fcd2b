/*
 * Carries one website row through plain getters and setters: its id, name, summary, address and
 * whether the user added it.
 */
package com.zalratec.laputa.model;

/**
 * Row model for the catalogue website table.
 */
public class WebsiteInfo {
	public static final String TABLE_NAME = "Laputa_Website";

	/**
	 * website_url comes after website_summary here, unlike the table's creation order, so cursor
	 * column indexes follow this array, not the schema.
	 */
	public static final String[] PROJECTION = new String[] { "_id",
			"website_name", "website_summary", "website_url", "is_user_define" };

	private int id;
	private String websiteName;
	private String websiteSummary;
	private String websiteURL;
	/**
	 * Stored in the table as the INTEGER column is_user_define.
	 */
	private boolean isUserDefine;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setWebsiteName(String websiteName) {
		this.websiteName = websiteName;
	}

	public String getWebsiteName() {
		return websiteName;
	}

	public void setWebsiteSummary(String websiteSummary) {
		this.websiteSummary = websiteSummary;
	}

	public String getWebsiteSummary() {
		return websiteSummary;
	}

	public void setWebsiteURL(String websiteURL) {
		this.websiteURL = websiteURL;
	}

	public String getWebsiteURL() {
		return websiteURL;
	}

	public void setWebsiteIsUserDefine(boolean isUserDefine) {
		this.isUserDefine = isUserDefine;
	}

	public boolean isUserDefineWebsite() {
		return isUserDefine;
	}
}
