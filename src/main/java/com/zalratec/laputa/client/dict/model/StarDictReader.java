package com.zalratec.laputa.client.dict.model;

import com.zalratec.laputa.client.business.dictzip.DictZipHeader;
import com.zalratec.laputa.client.business.dictzip.DictZipInputStream;
import com.zalratec.laputa.client.dict.utils.DictionaryUtil;
import com.zalratec.laputa.client.dict.utils.IndexReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Reads a StarDict dictionary folder: <name>.ifo, <name>.idx, <name>.dict.dz (or <name>.dict)
 * and the three-letter prefix index <name>.index written by DictionaryUtil.createIndex.
 */
public class StarDictReader {
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz ()-";

	private DictInfo info = new DictInfo();
	private String idxPath;
	private String indexPath;
	private String dictPath;
	private boolean dictZipped;
	private DictZipHeader header;

	/**
	 * Throws when the .ifo is missing, so folders that are not dictionaries are skipped.
	 */
	public StarDictReader(String dictDir, String dictName) throws FileNotFoundException {
		String base = dictDir + "/" + dictName;
		Scanner ifo = new Scanner(new File(base + ".ifo"), "UTF-8");
		while (ifo.hasNextLine()) {
			String line = ifo.nextLine();
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (key.equals("bookname"))
				info.bookName = value;
			else if (key.equals("wordcount"))
				info.wordCount = value;
			else if (key.equals("sametypesequence"))
				info.sameTypeSequence = value;
		}
		ifo.close();
		idxPath = base + ".idx";
		indexPath = base + ".index";
		dictZipped = new File(base + ".dict.dz").exists();
		dictPath = dictZipped ? base + ".dict.dz" : base + ".dict";
		if (!new File(indexPath).exists())
			DictionaryUtil.createIndex(idxPath, indexPath);
	}

	public DictInfo getInfo() {
		return info;
	}

	/**
	 * Finds the headword ignoring case (an exact-case entry wins); null when it is absent.
	 */
	public StartWord lookup(String word) throws IOException {
		long start = 0, end = Long.MAX_VALUE;
		String key = (word.toLowerCase() + "aaa").substring(0, 3);
		int slot = 0;
		for (int i = 0; i < 3 && slot >= 0; i++) {
			int d = LETTERS.indexOf(key.charAt(i));
			slot = d < 0 ? -1 : slot * LETTERS.length() + d;
		}
		if (slot >= 0 && new File(indexPath).exists()) {
			RandomAccessFile index = new RandomAccessFile(indexPath, "r");
			byte[] a = new byte[4], b = new byte[4];
			try {
				index.seek(slot * 8L);
				index.readFully(a);
				index.readFully(b);
			} finally {
				index.close();
			}
			start = DictionaryUtil.byteArrayToInt(a);
			end = DictionaryUtil.byteArrayToInt(b);
			if (start == -1)
				return null;
		}
		DictIndex entry = findEntry(word, start, end);
		if (entry == null)
			return null;
		StartWord result = new StartWord();
		result.self = entry.word;
		result.definition = decode(readDict(entry.offset, (int) entry.size));
		result.defComeFrom = info.bookName;
		return result;
	}

	/**
	 * Lowercased headwords starting with the prefix, as IndexReader.lookupList gives them.
	 */
	public ArrayList<String> lookupList(String prefix, int limit) throws Exception {
		return new IndexReader(null, idxPath, indexPath).lookupList(prefix, limit);
	}

	/**
	 * Scans the .idx entries from byte start up to byte end (inclusive).
	 */
	private DictIndex findEntry(String word, long start, long end) throws IOException {
		FileInputStream fis = new FileInputStream(idxPath);
		DataInputStream in = new DataInputStream(new BufferedInputStream(fis));
		DictIndex found = null;
		try {
			fis.getChannel().position(start);
			ByteArrayOutputStream w = new ByteArrayOutputStream();
			for (long pos = start; pos <= end; pos++) {
				int c = in.read();
				if (c == -1)
					break;
				if (c != 0) {
					w.write(c);
					continue;
				}
				String s = w.toString("UTF-8");
				w.reset();
				long offset = in.readInt() & 0xFFFFFFFFL;
				long size = in.readInt() & 0xFFFFFFFFL;
				pos += 8;
				if (s.equalsIgnoreCase(word) && (found == null || s.equals(word))) {
					found = new DictIndex();
					found.word = s;
					found.offset = offset;
					found.size = size;
					if (s.equals(word))
						break;
				}
			}
		} finally {
			in.close();
		}
		return found;
	}

	/**
	 * Reads size bytes at offset of the uncompressed data; a .dict.dz is entered at the chunk
	 * holding the offset.
	 */
	private byte[] readDict(long offset, int size) throws IOException {
		if (!dictZipped) {
			RandomAccessFile dict = new RandomAccessFile(dictPath, "r");
			byte[] data = new byte[size];
			try {
				dict.seek(offset);
				dict.readFully(data);
			} finally {
				dict.close();
			}
			return data;
		}
		FileInputStream fis = new FileInputStream(dictPath);
		DictZipInputStream dz = new DictZipInputStream(fis);
		try {
			synchronized (this) {
				if (header == null)
					header = dz.readHeader();
			}
			int chunk = (int) (offset / header.chunkLength);
			int skip = (int) (offset % header.chunkLength);
			fis.getChannel().position(header.offsets[chunk]);
			byte[] buf = new byte[skip + size];
			dz.readFully(buf);
			byte[] data = new byte[size];
			System.arraycopy(buf, skip, data, 0, size);
			return data;
		} finally {
			dz.close();
		}
	}

	/**
	 * Joins the text fields of an entry; binary fields (upper-case types) are left out.
	 */
	private String decode(byte[] data) throws IOException {
		String types = info.sameTypeSequence;
		boolean same = types != null && types.length() > 0;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (int t = 0; pos < data.length && (!same || t < types.length()); t++) {
			char type = same ? types.charAt(t) : (char) data[pos++];
			boolean last = same && t == types.length() - 1;
			int end;
			if (Character.isLowerCase(type)) {
				end = pos;
				while (end < data.length && (last || data[end] != 0))
					end++;
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(new String(data, pos, end - pos, "UTF-8"));
				pos = end + 1;
			} else {
				int size = last ? data.length - pos : DictionaryUtil.byteArrayToInt(data, pos);
				pos += (last ? 0 : 4) + size;
			}
		}
		return sb.toString();
	}
}
