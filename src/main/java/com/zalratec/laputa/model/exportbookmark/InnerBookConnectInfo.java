/*
 * Mutable pair of a book id and a file id, both 0 until set.
 */
package com.zalratec.laputa.model.exportbookmark;

public class InnerBookConnectInfo {

	private int bookId = 0;
	private int fileId = 0;

	public void setBookId(int id) {
		bookId = id;
	}

	public int getBookId() {
		return bookId;
	}

	public void setFileId(int id) {
		fileId = id;
	}

	public int getFileId() {
		return fileId;
	}
}
