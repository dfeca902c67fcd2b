/*
 * Builds a three-word StarDict dictionary in a temporary folder, with its definitions compressed
 * in dictzip form in 64-byte chunks. It checks that StarDictReader writes its t.index file and
 * finds words whatever their case, even where a definition spans several chunks.
 */
package com.zalratec.laputa.client.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalratec.laputa.client.dict.model.StarDictReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Test;

public class StarDictReaderTest {
	/** Dictzip file as the dictzip tool writes it, with a small chunk length. */
	private static byte[] dictzip(byte[] data, int chunkLength) {
		// Ceiling division: the test's 317 bytes of definitions at 64 per chunk give 5 chunks, the
		// last one holding 61 bytes.
		int count = (data.length + chunkLength - 1) / chunkLength;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] sizes = new int[count];
		// Raw deflate with no zlib header, as a gzip body needs. FULL_FLUSH after every chunk but
		// the last ends each chunk on a byte boundary with no references back into earlier chunks,
		// so a reader can inflate any chunk on its own.
		Deflater deflater = new Deflater(9, true);
		byte[] buf = new byte[4096];
		for (int i = 0; i < count; i++) {
			int before = body.size();
			deflater.setInput(data, i * chunkLength, Math.min(chunkLength, data.length - i * chunkLength));
			if (i == count - 1)
				deflater.finish();
			int n;
			// Deflate is called until it gives no more output, which drains the buffer; the
			// chunk's compressed size is how much body grew.
			do {
				n = deflater.deflate(buf, 0, buf.length, i == count - 1 ? Deflater.NO_FLUSH : Deflater.FULL_FLUSH);
				body.write(buf, 0, n);
			} while (n > 0);
			sizes[i] = body.size() - before;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The gzip header, with its flags set to FEXTRA so an extra field follows.
		out.write(new byte[] { 0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 2, 3 }, 0, 10);
		int[] extra = new int[6 + count];
		// The extra field is a run of little-endian 16-bit values: total length, subfield id RA,
		// subfield length, version 1, chunk length, chunk count, then each chunk's compressed
		// size. For 5 chunks the two lengths are 20 and 16, since 4 bytes of subfield header plus
		// 6 + 2 × 5 make 20.
		extra[0] = 10 + 2 * count;
		extra[1] = 'R' | 'A' << 8;
		extra[2] = 6 + 2 * count;
		extra[3] = 1;
		extra[4] = chunkLength;
		extra[5] = count;
		System.arraycopy(sizes, 0, extra, 6, count);
		for (int v : extra) {
			out.write(v);
			out.write(v >> 8);
		}
		out.write(body.toByteArray(), 0, body.size());
		return out.toByteArray();
	}

	@Test
	public void readsDefinitionAcrossChunkBoundaries() throws Exception {
		File dir = Files.createTempDirectory("dict").toFile();
		String[] words = { "alpha", "Beta", "gamma" };
		ByteArrayOutputStream dict = new ByteArrayOutputStream();
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream idxOut = new DataOutputStream(idx);
		for (String w : words) {
			// Each definition is 106 or 105 bytes long. So gamma (offset 211, length 106) runs
			// from chunk 3 into chunk 4, and Beta (offset 106) spans chunks 1 to 3.
			byte[] def = ("the word " + w + ": " + "x".repeat(90)).getBytes("UTF-8");
			idxOut.write(w.getBytes("UTF-8"));
			idxOut.write(0);
			// An idx entry is the word, a NUL, then a big-endian 32-bit offset and size into the
			// uncompressed dict.
			idxOut.writeInt(dict.size());
			idxOut.writeInt(def.length);
			dict.write(def);
		}
		Files.write(new File(dir, "t.ifo").toPath(), ("StarDict's dict ifo file\nversion=2.4.2\nbookname=Test\n"
				+ "wordcount=3\nsametypesequence=m\n").getBytes("UTF-8"));
		Files.write(new File(dir, "t.idx").toPath(), idx.toByteArray());
		Files.write(new File(dir, "t.dict.dz").toPath(), dictzip(dict.toByteArray(), 64));

		StarDictReader reader = new StarDictReader(dir.getPath(), "t");
		assertTrue(new File(dir, "t.index").exists());
		assertEquals("the word gamma: " + "x".repeat(90), reader.lookup("GAMMA").definition);
		assertEquals("the word Beta: " + "x".repeat(90), reader.lookup("beta").definition);
	}
}
