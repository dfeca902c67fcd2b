/*
 * Opens a CHM file through Tika's extractor, indexes its directory by lower-cased entry name, and
 * serves entries as in-memory streams. getSiteMap reads the /#SYSTEM entry through
 * getResourceAsStream to find the contents file. Tika's exceptions come out as
 * DataFormatException.
 */
package org.geometerplus.fbreader.formats.chm;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.microsoft.chm.ChmExtractor;
import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;

/**
 * A compiled HTML help file; Tika's CHM extractor reads its directory and entries.
 */
public class CHMFile {
	private final ChmExtractor myExtractor;
	/**
	 * Keys are lower-cased names, which is what lets lookups ignore case.
	 */
	private final HashMap<String,DirectoryListingEntry> myEntries = new HashMap<String,DirectoryListingEntry>();

	public CHMFile(String path) throws IOException {
		final InputStream stream = new FileInputStream(path);
		try {
			myExtractor = new ChmExtractor(stream);
		} catch (TikaException e) {
			throw new DataFormatException(e.getMessage());
		} finally {
			stream.close();
		}
		for (DirectoryListingEntry entry : myExtractor.getChmDirList().getDirectoryListingEntryList()) {
			myEntries.put(entry.getName().toLowerCase(), entry);
		}
	}

	/**
	 * The contents file (.hhc): the one /#SYSTEM names (record 0), else the first .hhc entry;
	 * null when there is none.
	 */
	public String getSiteMap() throws IOException {
		final InputStream system = getResourceAsStream("/#SYSTEM");
		if (system != null) {
			final byte[] data = new byte[system.available()];
			system.read(data);
			// Records start after the first four bytes. Each is a two-byte little-endian code and
			// a two-byte little-endian length, followed by that many bytes of data. For example,
			// code 0 and length 8 with data "toc.hhc" plus a NUL give "/toc.hhc".
			for (int pos = 4; pos + 4 <= data.length; ) {
				final int code = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
				final int length = (data[pos + 2] & 0xFF) | (data[pos + 3] & 0xFF) << 8;
				pos += 4;
				// A record whose data would run past the end is stepped over unread, and a code-0
				// name counts only when the directory has that entry.
				if (code == 0 && length > 1 && pos + length <= data.length) {
					final String name = new String(data, pos, length, "ISO-8859-1").replace("\0", "");
					final String rooted = name.startsWith("/") ? name : "/" + name;
					if (myEntries.containsKey(rooted.toLowerCase())) {
						return rooted;
					}
				}
				pos += length;
			}
		}
		// The fallback returns the name as the directory spells it.
		for (DirectoryListingEntry entry : myExtractor.getChmDirList().getDirectoryListingEntryList()) {
			if (entry.getName().toLowerCase().endsWith(".hhc")) {
				return entry.getName();
			}
		}
		return null;
	}

	/** The entry of that rooted name ("/dir/page.htm"), matched ignoring case; null if absent. */
	public InputStream getResourceAsStream(String name) throws IOException {
		final DirectoryListingEntry entry = name != null ? myEntries.get(name.toLowerCase()) : null;
		if (entry == null) {
			return null;
		}
		try {
			return new ByteArrayInputStream(myExtractor.extractChmEntry(entry));
		} catch (TikaException e) {
			throw new DataFormatException(e.getMessage());
		}
	}
}
