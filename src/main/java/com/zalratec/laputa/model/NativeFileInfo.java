/*
 * Describes a local file offered for import: its name, its path, whether it is EPUB, and two
 * flags. One flag records the user's import selection and the other records a file that is already
 * imported. Identity is the file path, since equals compares paths and hashCode hashes the path.
 */
package com.zalratec.laputa.model;

import java.io.Serializable;

public class NativeFileInfo implements Serializable {

	private static final long serialVersionUID = 857315223193983854L;
	private String fileName;
	private String filePath;
	private boolean isEpubBook;
	private boolean isImportMarked;
	private boolean hasAlreadyImported;

	public boolean equals(Object obj) {
		// Casts without a type check, so the argument must be a NativeFileInfo. This object's
		// filePath must be non-null.
		NativeFileInfo nf = (NativeFileInfo) obj;
		return filePath.equals(nf.filePath);
	}

	public int hashCode() {
		// String.valueOf turns a null path into "null", so hashing works even before setFilePath
		// is called.
		return String.valueOf(filePath).hashCode();
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setEpubBook(boolean isEpub) {
		this.isEpubBook = isEpub;
	}

	public boolean isEpubBook() {
		return isEpubBook;
	}

	public void setImportMarked(boolean isImportMarked) {
		this.isImportMarked = isImportMarked;
	}

	public boolean isImportMarked() {
		return isImportMarked;
	}

	public void setHasAlreadyImported(boolean hasAlreadyImported) {
		this.hasAlreadyImported = hasAlreadyImported;
	}

	public boolean isHasAlreadyImported() {
		return hasAlreadyImported;
	}

}
