/*
 * Holds a folder path and its listed entries as the caller sets them; the list object is stored
 * and returned as is.
 */
package com.zalratec.laputa.model;

import java.util.ArrayList;

/**
 * A folder being browsed for import: its path and the folders and book files listed in it.
 */
public class NativeDirInfo {

	private String dirPath;
	private ArrayList<NativeFileInfo> subFileList;

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public void setSubFileList(ArrayList<NativeFileInfo> subFileList) {
		this.subFileList = subFileList;
	}

	public ArrayList<NativeFileInfo> getSubFileList() {
		return subFileList;
	}
}
