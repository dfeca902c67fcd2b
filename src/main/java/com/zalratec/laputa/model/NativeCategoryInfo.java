/*
 * Models a row of "Laputa_Category": an id, a name, a summary and the category's book ids kept as
 * one string. SYS_CATEGORY holds the fixed system category names. Two static checks classify a
 * name: Author and My Favorites count as hidden, and All and Recent Read are refused as move
 * targets. equals is identity, and hashCode hashes the id's decimal text.
 */
package com.zalratec.laputa.model;

public class NativeCategoryInfo {

	/**
	 * An inner class holding only compile-time String constants. Code reads them as
	 * SYS_CATEGORY.ALL without any instance.
	 */
	public class SYS_CATEGORY {
		public final static String AUTHOR = "Author";
		public final static String MY_FAVORITES = "My Favorites";
		public final static String LATEST_READ = "Latest Read";
		public final static String RECENT_READ = "Recent Read";
		public final static String ALL = "All";
		public final static String PDF = "PDF";
	}

	public final static String TABLE_NAME = "Laputa_Category";
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_CATEGORY_NAME = "category_name";
	public final static String COLUMN_CATEGORY_SUMMARY = "category_summary";
	public final static String COLUMN_CATEGORY_BOOK_LIST = "category_book_list";

	public final static String[] PROJECTION = new String[] { COLUMN_ID,
			COLUMN_CATEGORY_NAME, COLUMN_CATEGORY_SUMMARY,
			COLUMN_CATEGORY_BOOK_LIST };

	private int id;
	private String categoryName;
	private String categorySummary;
	private String bookIdList;

	/**
	 * Delegates to Object.equals, so two instances are equal only when they are the same object,
	 * even if their ids match. This stays consistent with hashCode, because one object has one id.
	 */
	public boolean equals(Object info) {
		return super.equals(info);
	}

	/**
	 * Hashes the decimal text of the id. An id of 7 hashes like the string "7".
	 */
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setCategoryName(String cateName) {
		this.categoryName = cateName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategorySummary(String categorySummary) {
		this.categorySummary = categorySummary;
	}

	public String getCategorySummary() {
		return this.categorySummary;
	}

	public void setBookIdList(String bookIdList) {
		this.bookIdList = bookIdList;
	}

	public String getBookIdList() {
		return bookIdList;
	}

	/**
	 * Exact, case-sensitive match: "Author" returns true and "author" returns false. The name must
	 * be non-null.
	 */
	public static boolean isHideColellection(String colletionName) {
		if (colletionName.equals(SYS_CATEGORY.AUTHOR)
				|| colletionName.equals(SYS_CATEGORY.MY_FAVORITES)) {
			return true;
		}
		return false;
	}

	/**
	 * Also exact and case-sensitive: "Recent Read" returns true and "Latest Read" returns false.
	 * The name must be non-null.
	 */
	public static boolean isForbidMoveToCollection(String colletionName) {
		if (colletionName.equals(SYS_CATEGORY.ALL)
				|| colletionName.equals(SYS_CATEGORY.RECENT_READ)) {
			return true;
		}
		return false;
	}
}
