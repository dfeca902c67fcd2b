/*
 * A file is either a disk file or a zip entry, and createFileByPath picks the kind from the path.
 * The short name, extension, archive test and equality are all derived from getPath alone. Files
 * ending in zip or epub report their entries as children.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A file on disk or an entry of a zip archive. An entry's path is "archivePath:entryName".
 */
public abstract class ZLFile {
	public static ZLFile createFileByPath(String path) {
		if (path == null) {
			return null;
		}
		// Only a colon after position 1 splits archive from entry: "/sd/b.epub:OEBPS/c.html" gives
		// archive "/sd/b.epub" and entry "OEBPS/c.html". Any later colons stay in the entry name.
		final int index = path.indexOf(':');
		if (index > 1) {
			final ZLFile archive = createFileByPath(path.substring(0, index));
			return new ZLArchiveEntryFile(archive, path.substring(index + 1));
		}
		return new ZLPhysicalFile(new File(path));
	}

	public abstract String getPath();

	public abstract boolean exists();

	public abstract InputStream getInputStream() throws IOException;

	public abstract ZLFile getParent();

	/** The name without directories, as written. */
	public String getShortName() {
		final String path = getPath();
		// With neither '/' nor ':' present the max is -1, so the whole path is returned;
		// "/sd/b.epub:OEBPS/c.html" gives "c.html".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
	}

	/** The text after the short name's last dot, as written; "" when there is none. */
	public String getExtension() {
		final String name = getShortName();
		final int index = name.lastIndexOf('.');
		return index >= 0 ? name.substring(index + 1) : "";
	}

	public boolean isArchive() {
		// Case is ignored, so "Book.EPUB" counts as an archive.
		final String ext = getExtension().toLowerCase();
		return "zip".equals(ext) || "epub".equals(ext);
	}

	public boolean isDirectory() {
		return false;
	}

	public List<ZLFile> children() {
		return isArchive() ? ZLArchiveEntryFile.archiveEntries(this) : Collections.<ZLFile>emptyList();
	}

	@Override
	public boolean equals(Object o) {
		// Two files are equal when their paths are equal, whatever their subclasses are.
		return o instanceof ZLFile && getPath().equals(((ZLFile)o).getPath());
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
