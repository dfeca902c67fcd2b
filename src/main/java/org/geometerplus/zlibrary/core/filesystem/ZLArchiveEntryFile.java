/*
 * Stands for one file inside a zip archive, held as its parent archive plus a normalized entry
 * name. archiveEntries lists an archive's non-directory entries, using random access for an
 * archive on disk and a sequential scan otherwise. getInputStream finds a single entry in the same
 * two ways and returns its bytes copied into memory. exists and archiveEntries swallow I/O errors
 * and report false or a shorter list instead of throwing.
 */
package org.geometerplus.zlibrary.core.filesystem;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * An entry of a zip archive (EPUB books are zip archives).
 */
public class ZLArchiveEntryFile extends ZLFile {
	/**
	 * Resolves "./" and "dir/../" parts, e.g. "a/./b/../c.html" gives "a/c.html".
	 */
	public static String normalizeEntryName(String entryName) {
		final ArrayList<String> parts = new ArrayList<String>();
		// The -1 limit keeps empty parts, so "a/" stays "a/". A ".." with nothing before it to
		// remove is kept, so "a/../../b" gives "../b".
		for (String part : entryName.split("/", -1)) {
			if (".".equals(part)) {
				continue;
			}
			if ("..".equals(part) && !parts.isEmpty() && !"..".equals(parts.get(parts.size() - 1))) {
				parts.remove(parts.size() - 1);
				continue;
			}
			parts.add(part);
		}
		return TextUtils.join("/", parts);
	}

	static List<ZLFile> archiveEntries(ZLFile archive) {
		final List<ZLFile> list = new ArrayList<ZLFile>();
		try {
			if (archive instanceof ZLPhysicalFile) {
				// An archive that is a disk file is opened as a ZipFile for direct lookup; any
				// other parent is read as a stream.
				final ZipFile zip = new ZipFile(((ZLPhysicalFile)archive).javaFile());
				try {
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
						final ZipEntry entry = e.nextElement();
						if (!entry.isDirectory()) {
							list.add(new ZLArchiveEntryFile(archive, entry.getName()));
						}
					}
				} finally {
					zip.close();
				}
			} else {
				final ZipInputStream zis = new ZipInputStream(archive.getInputStream());
				try {
					for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
						if (!entry.isDirectory()) {
							list.add(new ZLArchiveEntryFile(archive, entry.getName()));
						}
					}
				} finally {
					zis.close();
				}
			}
		} catch (IOException e) {
		}
		// I/O errors are swallowed above, so this holds whatever entries were read before the
		// error, possibly none.
		return list;
	}

	private final ZLFile myParent;
	private final String myName;

	public ZLArchiveEntryFile(ZLFile parent, String entryName) {
		myParent = parent;
		// The name is normalized once here, so getPath, equals and entry lookups all use the
		// normalized form.
		myName = normalizeEntryName(entryName);
	}

	public String getName() {
		return myName;
	}

	@Override
	public String getPath() {
		// The ':' separator matches how ZLFile.createFileByPath splits a path back into archive
		// and entry.
		return myParent.getPath() + ":" + myName;
	}

	@Override
	public ZLFile getParent() {
		return myParent;
	}

	@Override
	public boolean exists() {
		// Existence is tested by reading the whole entry, so this costs as much as opening it.
		try {
			final InputStream stream = getInputStream();
			stream.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The entry is read whole, so the archive is closed again before the stream is returned.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		if (myParent instanceof ZLPhysicalFile) {
			final ZipFile zip = new ZipFile(((ZLPhysicalFile)myParent).javaFile());
			try {
				final ZipEntry entry = zip.getEntry(myName);
				if (entry == null) {
					throw new IOException("no entry " + myName + " in " + myParent.getPath());
				}
				// The bytes are copied before the finally block closes the ZipFile, because
				// closing it also invalidates the entry's stream.
				return readAll(zip.getInputStream(entry));
			} finally {
				zip.close();
			}
		}
		// For a parent that is not on disk, the archive is scanned from the start until an entry
		// name matches, and the entry is then read from the same stream.
		final ZipInputStream zis = new ZipInputStream(myParent.getInputStream());
		try {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
				if (myName.equals(entry.getName())) {
					return readAll(zis);
				}
			}
		} finally {
			zis.close();
		}
		throw new IOException("no entry " + myName + " in " + myParent.getPath());
	}

	private static InputStream readAll(InputStream stream) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		// Copies chunks until read reports no more bytes.
		for (int n; (n = stream.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
