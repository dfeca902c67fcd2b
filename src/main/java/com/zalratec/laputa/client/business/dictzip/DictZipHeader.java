package com.zalratec.laputa.client.business.dictzip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Gzip header with the dictzip "RA" extra field: the deflate data is cut into chunks of
 * chunkLength uncompressed bytes, and chunk i starts at file offset offsets[i].
 */
public class DictZipHeader {
	private static final int FHCRC = 2, FEXTRA = 4, FNAME = 8, FCOMMENT = 16;

	public int chunkLength;
	public int chunkCount;
	public int[] chunks;
	public long[] offsets;
	public int headerLength;

	static void readHeader(DictZipHeader h, InputStream in, CRC32 crc) throws IOException {
		int[] len = { 0 };
		if (readUShort(in, crc, len) != 0x8b1f || readUByte(in, crc, len) != 8)
			throw new IOException("Not a gzip file");
		int flg = readUByte(in, crc, len);
		readUShort(in, crc, len); // MTIME
		readUShort(in, crc, len);
		readUShort(in, crc, len); // XFL, OS
		if ((flg & FEXTRA) == 0)
			throw new IOException("Not a dictzip file: no extra field");
		int xlen = readUShort(in, crc, len);
		int end = len[0] + xlen;
		while (len[0] < end) {
			int id = readUShort(in, crc, len);
			int sublen = readUShort(in, crc, len);
			if (id != ('R' | 'A' << 8)) {
				for (int i = 0; i < sublen; i++)
					readUByte(in, crc, len);
				continue;
			}
			readUShort(in, crc, len); // version
			h.chunkLength = readUShort(in, crc, len);
			h.chunkCount = readUShort(in, crc, len);
			h.chunks = new int[h.chunkCount];
			for (int i = 0; i < h.chunkCount; i++)
				h.chunks[i] = readUShort(in, crc, len);
		}
		if (h.chunks == null)
			throw new IOException("Not a dictzip file: no RA field");
		if ((flg & FNAME) != 0)
			readString(in, crc, len);
		if ((flg & FCOMMENT) != 0)
			readString(in, crc, len);
		if ((flg & FHCRC) != 0) {
			int v = (int) crc.getValue() & 0xffff;
			if (readUShort(in, crc, len) != v)
				throw new IOException("Corrupt dictzip header");
		}
		h.headerLength = len[0];
		h.offsets = new long[h.chunkCount];
		long offset = h.headerLength;
		for (int i = 0; i < h.chunkCount; i++) {
			h.offsets[i] = offset;
			offset += h.chunks[i];
		}
	}

	static long readUInt(InputStream in) throws IOException {
		return readUShort(in, null, null) | ((long) readUShort(in, null, null) << 16);
	}

	private static String readString(InputStream in, CRC32 crc, int[] len) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = readUByte(in, crc, len)) != 0)
			sb.append((char) b);
		return sb.toString();
	}

	private static int readUShort(InputStream in, CRC32 crc, int[] len) throws IOException {
		return readUByte(in, crc, len) | (readUByte(in, crc, len) << 8);
	}

	private static int readUByte(InputStream in, CRC32 crc, int[] len) throws IOException {
		int b = in.read();
		if (b == -1)
			throw new EOFException();
		if (crc != null)
			crc.update(b);
		if (len != null)
			len[0]++;
		return b;
	}
}
