/*
 * Inflates raw deflate data, since the Inflater is built with nowrap true, and keeps a CRC32 over
 * every decompressed byte returned. readHeader parses a DictZipHeader straight from the underlying
 * stream and then resets the CRC, so calling it before reading the body leaves the checksum
 * covering body bytes only. eos latches once data ends or the stream closes.
 */
package com.zalratec.laputa.client.business.dictzip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class DictZipInputStream extends InflaterInputStream {
	protected CRC32 crc = new CRC32();
	protected boolean eos;

	public DictZipInputStream(InputStream in) throws IOException {
		this(in, 512);
	}

	public DictZipInputStream(InputStream in, int size) throws IOException {
		super(in, new Inflater(true), size);
	}

	@Override
	public void close() throws IOException {
		inf.end();
		in.close();
		eos = true;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int rc = -1;
		// After the end of data or close, this returns -1 without touching the ended inflater.
		if (eos)
			return -1;
		rc = super.read(buf, off, len);
		if (rc == -1) {
			eos = true;
		} else {
			// Only the rc bytes actually produced are added to the checksum.
			crc.update(buf, off, rc);
		}
		return rc;
	}

	public final void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	private final void readFully(byte[] b, int off, int len) throws IOException {
		int n = 0;
		int count;
		// Loops because read may return fewer bytes than asked, and throws EOFException if the
		// data ends before len bytes arrive.
		while (n < len) {
			count = read(b, off + n, len - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}

	public DictZipHeader readHeader() throws IOException {
		DictZipHeader h = new DictZipHeader();

		DictZipHeader.readHeader(h, in, crc);
		crc.reset();

		return h;
	}

	@SuppressWarnings("unused")
	private long readUInt(InputStream in) throws IOException {
		return DictZipHeader.readUInt(in);
	}
}
