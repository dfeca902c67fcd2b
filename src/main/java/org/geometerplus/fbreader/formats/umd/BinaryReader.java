/*
 * Read-only random-access file with little-endian integer readers and a character reader that
 * decodes one or two bytes through an Encoding. Two bytes make a character only for the UTF-16LE
 * encoding, one otherwise. PeekChar reads a character and seeks back, so it can be called before
 * ReadChar without moving the position.
 */
package org.geometerplus.fbreader.formats.umd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class BinaryReader extends RandomAccessFile {
	public BinaryReader(File file) throws FileNotFoundException {
		this(file, Encoding.UTF_8);
	}

	public BinaryReader(File file, Encoding encoding)
			throws FileNotFoundException {
		super(file, "r");
		this.mEncoding = encoding;
		// Scratch space for the integer reads, which use at most four bytes.
		this.mBuffer = new byte[8];
		mTwoBytesPerChar = Encoding.UNICODE.equals(encoding);
	}

	public int ReadInt() {
		// TODO: Add proper implementation.
		return 0;
	}

	public int PeekChar() throws IOException {
		long filePosBeforePeek = getFilePointer();
		int result = readOneChar();
		seek(filePosBeforePeek);
		return result;
	}

	/**
	 * Returns the decoded character, or -1 at end of file; the loop body returns or breaks on its
	 * first pass. If end of file comes after the first of two bytes, only that byte is decoded. On
	 * a decode failure the position is restored before rethrowing unchecked.
	 */
	private int readOneChar() throws IOException {
		long filePosBeforeRead = getFilePointer();
		int charCount;
		int c = -1;
		for (charCount = 0; charCount == 0; ++charCount) {
			int bytesToRead = mTwoBytesPerChar ? 2 : 1;
			c = read();
			mCharBuffer[0] = (byte) c;
			if (c == -1) {
				bytesToRead = 0;
			}
			if (bytesToRead == 2) {
				c = read();
				mCharBuffer[1] = (byte) c;
				if (c == -1) {
					bytesToRead = 1;
				}
			}

			if (bytesToRead != 0) {
				try {
					String decodedOfOneChar = mEncoding.decodeBytes(
							mCharBuffer, 0, bytesToRead);
					charCount = decodedOfOneChar.length();
					c = decodedOfOneChar.charAt(0);
				} catch (Exception e) {
					this.seek(filePosBeforeRead);
					throw new RuntimeException(e);
				}
			} else {
				c = -1;
				break;
			}
			return c;
		}

		return charCount == 0 ? -1 : c;
	}

	public char ReadChar() throws IOException {
		return (char) readOneChar();
	}

	public short ReadInt16() throws IOException {
		final byte[] buffer = mBuffer;
		this.read(buffer, 0, 2);
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return (short) ((((short) buffer[0]) & 0xFF) | ((((short) buffer[1]) & 0xFF) << 8));
	}

	public byte ReadByte() throws IOException {
		return this.readByte();
	}

	public long ReadUInt32() throws IOException {
		final byte[] buffer = mBuffer;
		this.read(buffer, 0, 4);
		// Unsigned little-endian: bytes FF FF FF FF give 4294967295 rather than -1, which the long
		// can hold.
		long result = (buffer[0] & 0xFFL);
		result += (buffer[1] & 0xFFL) << 8;
		result += (buffer[2] & 0xFFL) << 16;
		result += (buffer[3] & 0xFFL) << 24;
		return result;
	}

	public byte[] ReadBytes(int size) throws IOException {
		byte[] buffer = new byte[size];
		// A single read call; if fewer bytes remain, the tail of the array stays zero.
		this.read(buffer);
		return buffer;
	}

	public int ReadInt32() throws IOException {
		final byte[] buffer = mBuffer;
		this.read(buffer, 0, 4);
		// Same byte order as ReadUInt32, but the top byte's shift can make the int negative.
		int result = (buffer[0] & 0xFF);
		result += (buffer[1] & 0xFF) << 8;
		result += (buffer[2] & 0xFF) << 16;
		result += (buffer[3] & 0xFF) << 24;
		return result;
	}

	public void Close() throws IOException {
		this.close();
	}

	private byte[] mBuffer;
	private Encoding mEncoding;
	private boolean mTwoBytesPerChar;
	private byte[] mCharBuffer = new byte[2]; // at most two bytes per char
}
