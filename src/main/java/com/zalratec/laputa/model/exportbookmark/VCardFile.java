/*
 * An immutable name and path pair, both fixed by the constructor and only read afterwards.
 */
package com.zalratec.laputa.model.exportbookmark;

/**
 * A bookmark backup file (*.lbm) found on the card: its file name and canonical path.
 */
public class VCardFile {

	private final String name;
	private final String path;

	public VCardFile(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
