/*
 * Line reader that only passes its source and optional buffer size to BufferedReader.
 */
package org.geometerplus.fbreader.formats.txt;

import java.io.BufferedReader;
import java.io.Reader;

public final class FastLineReader extends BufferedReader {
	public FastLineReader(Reader r) {
		super(r);
	}

	public FastLineReader(Reader r, int bufsize) {
		super(r, bufsize);
	}

}
