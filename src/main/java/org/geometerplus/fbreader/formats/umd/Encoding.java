/*
 * Wraps a named Charset with one decoder that substitutes replacement characters for malformed or
 * unmappable input instead of failing. UTF_8 and UNICODE, which is UTF-16LE, are shared instances.
 * decodeBytes turns a byte range into a String.
 */
package org.geometerplus.fbreader.formats.umd;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

class Encoding {

	public static final Encoding UTF_8 = new Encoding("UTF-8");
	public static final Encoding UNICODE = new Encoding("UTF-16LE");

	public Encoding(String encoding) {
		// An unknown charset name makes Charset.forName throw here, at construction.
		mCharset = Charset.forName(encoding);
		mCharsetDecoder = mCharset.newDecoder().onMalformedInput(
				CodingErrorAction.REPLACE).onUnmappableCharacter(
				CodingErrorAction.REPLACE);
	}

	public String decodeBytes(byte[] bytes) throws CharacterCodingException {
		return decodeBytes(bytes, 0, bytes.length);
	}

	public String decodeBytes(byte[] buf, int offset, int length)
			throws CharacterCodingException {
		// Only bytes from offset to offset + length - 1 are decoded; for example, offset 2 and
		// length 4 cover indices 2 through 5.
		ByteBuffer byteBuffer = ByteBuffer.wrap(buf, offset, length);
		CharBuffer charBuffer = mCharsetDecoder.decode(byteBuffer);
		return new String(charBuffer.array());
	}

	public String name() {
		return mCharset.name();
	}

	private final Charset mCharset;
	private final CharsetDecoder mCharsetDecoder;
}
