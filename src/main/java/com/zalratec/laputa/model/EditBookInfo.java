/*
 * A BookInfo copy with an added edit-selection mark that starts false. The constructor copies all
 * twelve BookInfo fields through the setters. equals and hashCode are inherited and compare by
 * name, so an EditBookInfo equals the BookInfo it was made from.
 */
package com.zalratec.laputa.model;

import java.io.Serializable;

public class EditBookInfo extends BookInfo implements Serializable {
	private final String TAG = EditBookInfo.class.getSimpleName();

	private static final long serialVersionUID = 968521199540760458L;

	private boolean isEditMarked = false;

	/**
	 * Values are copied once. Later setter calls on either object do not change the other, because
	 * the fields are primitives or immutable strings.
	 */
	public EditBookInfo(BookInfo bookInfo) {

		super.setBookAuthorName(bookInfo.getBookAuthorName());
		super.setBookCoverDownloadURL(bookInfo.getBookCoverDownloadURL());
		super.setBookCoverPath(bookInfo.getBookCoverPath());
		super.setBookDirPath(bookInfo.getBookDirPath());
		super.setBookDownloadURL(bookInfo.getBookDownloadURL());
		super.setBookName(bookInfo.getBookName());
		super.setBookOrder(bookInfo.getBookOrder());
		super.setBookSourceWebsite(bookInfo.getBookSourceWebsite());
		super.setBookType(bookInfo.getBookType());
		super.setId(bookInfo.getId());
		super.setIsBookOnShelf(bookInfo.getIsBookOnShelf());
		super.setLatestReadTime(bookInfo.getLatestReadTime());

	}

	public void setEditMarked(boolean isMark) {
		this.isEditMarked = isMark;
	}

	public boolean isEditMarked() {
		return isEditMarked;
	}

	/**
	 * Returns the inherited value unchanged. The override keeps BookInfo's behaviour.
	 */
	@Override
	public String getBookName() {
		return super.getBookName();
	}

	@Override
	public String getBookAuthorName() {
		return super.getBookAuthorName();
	}

}
