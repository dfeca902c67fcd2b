/*
 * String helpers for paths inside archives, written "archive:entry", and for %-escaped hrefs.
 */
package org.geometerplus.fbreader.formats.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public final class MiscUtil {
	/** The entry part of "archive:entry"; a path with no archive part is returned as it is. */
	public static String archiveEntryName(String fullPath) {
		final int index = fullPath.indexOf(':');
		// A colon at index 0 or 1 is not taken as the separator; for example,
		// "/b/x.epub:OEBPS/a.html" gives "OEBPS/a.html".
		return index > 1 ? fullPath.substring(index + 1) : fullPath;
	}

	/** The path of the file's directory, ending in "/" (or in ":" at an archive's top). */
	public static String htmlDirectoryPrefix(ZLFile file) {
		final String path = file.getPath();
		// With no "/" and no ":" both indexes are -1, and the result is empty.
		return path.substring(0, Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
	}

	/** Decodes %XX escapes (UTF-8 bytes); anything else stays as it is. */
	public static String decodeHtmlReference(String name) {
		if (name.indexOf('%') < 0) {
			return name;
		}
		final StringBuilder result = new StringBuilder();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < name.length(); ) {
			final char c = name.charAt(i);
			int hex = -1;
			// An escape needs two characters after the '%'; a '%' that does not start a valid
			// escape is kept as it is.
			if (c == '%' && i + 2 < name.length()) {
				try {
					hex = Integer.parseInt(name.substring(i + 1, i + 3), 16);
				} catch (NumberFormatException e) {
				}
			}
			if (hex >= 0) {
				// Escaped bytes collect until a plain character or the end, so a multi-byte
				// sequence decodes as one character; for example, "caf%C3%A9" gives "café".
				bytes.write(hex);
				i += 3;
				continue;
			}
			flush(bytes, result);
			result.append(c);
			++i;
		}
		flush(bytes, result);
		return result.toString();
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuilder result) {
		if (bytes.size() > 0) {
			try {
				result.append(bytes.toString("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
			bytes.reset();
		}
	}

	private MiscUtil() {
	}
}
