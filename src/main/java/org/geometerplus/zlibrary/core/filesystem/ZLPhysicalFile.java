/*
 * Wraps a java.io.File, which supplies the path, existence, reading and parent. children lists a
 * directory, or falls back to ZLFile's archive listing for other files.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZLPhysicalFile extends ZLFile {
	private final File myFile;

	public ZLPhysicalFile(File file) {
		myFile = file;
	}

	public File javaFile() {
		return myFile;
	}

	@Override
	public String getPath() {
		return myFile.getPath();
	}

	@Override
	public boolean exists() {
		return myFile.exists();
	}

	@Override
	public boolean isDirectory() {
		return myFile.isDirectory();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(myFile);
	}

	@Override
	public ZLFile getParent() {
		final File parent = myFile.getParentFile();
		// A file with no parent directory gives null.
		return parent != null ? new ZLPhysicalFile(parent) : null;
	}

	@Override
	public List<ZLFile> children() {
		if (!isDirectory()) {
			return super.children();
		}
		final List<ZLFile> list = new ArrayList<ZLFile>();
		// listFiles returns null on an I/O error, and that case gives an empty list.
		final File[] files = myFile.listFiles();
		if (files != null) {
			for (File f : files) {
				list.add(new ZLPhysicalFile(f));
			}
		}
		return list;
	}
}
