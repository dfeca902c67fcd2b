/*
 * Gives subclasses no-op event defaults, so they override only what they need, and reads a file
 * through the forgiving scanner with a 64 KiB buffer.
 */
package org.geometerplus.zlibrary.core.xml;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * Receives the tags and text of an XML or HTML document from ZLXMLProcessor. A handler that
 * returns true stops the reading.
 */
public abstract class ZLXMLReaderAdapter {
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		return false;
	}

	public boolean endElementHandler(String tag) {
		return false;
	}

	public void characterDataHandler(char[] ch, int start, int length) {
	}

	public boolean read(ZLFile file) {
		try {
			final InputStream stream = file.getInputStream();
			try {
				// The stream is closed here even when reading fails; false comes only from an I/O
				// failure.
				return ZLXMLProcessor.read(this, stream, 65536);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
