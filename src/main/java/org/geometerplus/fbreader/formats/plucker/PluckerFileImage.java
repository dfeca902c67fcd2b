/*
 * Supplies image bytes stored as a byte range inside a file, given by offset and size, and opens a
 * new stream for each byteData call. It has no URI and no JSON form, so both of those return null.
 */
package org.geometerplus.fbreader.formats.plucker;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLSingleImage;
import org.json.JSONObject;

public class PluckerFileImage extends ZLSingleImage {
	private final ZLFile myFile;
	private final int myOffset;
	private final int mySize;

	public PluckerFileImage(String mimeType, ZLFile file, int offset, int size) {
		super(mimeType);
		myFile = file;
		myOffset = offset;
		mySize = size;
	}

	@Override
	public String getURI() {
		return null;
	}

	@Override
	public byte[] byteData() {
		try {
			final InputStream stream = myFile.getInputStream();
			if (stream == null) {
				return new byte[0];
			}
			try {
				// skip may return 0 before the end of the stream, so one byte is read instead; for
				// example, with offset 100 and a skip of 0, one read leaves 99. At end of stream
				// the loop stops early.
				long toSkip = myOffset;
				while (toSkip > 0) {
					final long skipped = stream.skip(toSkip);
					if (skipped > 0) {
						toSkip -= skipped;
					} else if (stream.read() != -1) {
						--toSkip;
					} else {
						break;
					}
				}
				// The array is always mySize long; if the stream ends early, the unread tail stays
				// zero, for example size 10 with 6 bytes left gives 4 trailing zeros.
				final byte[] data = new byte[mySize];
				int total = 0;
				while (total < mySize) {
					final int n = stream.read(data, total, mySize - total);
					if (n < 0) {
						break;
					}
					total += n;
				}
				return data;
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return new byte[0];
		}
	}

	@Override
	public ZLSingleImage parse(JSONObject jsonObject) {
		return null;
	}

	@Override
	public JSONObject toJsonObject() {
		return null;
	}
}
