/*
 * Reads a UTF-8 text file one line at a time, splitting each line into a key and a display text. A
 * static helper reads a single line at a byte offset given as "path:offset". The readers opened by
 * the constructor are closed in finalize.
 */
package com.zalratec.laputa.client.dict.utils;

import com.zalratec.laputa.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class FileAdapter {
	private static final String indexSeparator = ":";
	private LineNumberReader lineReader;
	private InputStreamReader read;
	/** 记录序号 */
	private long pos;
	private String fileName;
	private RandomAccessFile raf;

	public FileAdapter(String fileName) throws UnsupportedEncodingException,
			FileNotFoundException {
		this.fileName = fileName;
		read = new InputStreamReader(new FileInputStream(this.fileName), "UTF-8");
		lineReader = new LineNumberReader(read);
	}

	/**
	 * Example: "apple\tn. fruit" yields ["apple", "apple\nn. fruit"]; the text keeps the key.
	 * Lines with no tab give null, as does end of file, so a null here doesn't always mean end of
	 * file.
	 */
	public String[] readWord() {
		String[] data = null;
		try {
			String word = "";
			word = lineReader.readLine();
			if (word == null) {
				return null;
			}
			word = word.trim();
			int i = word.indexOf("\t");
			if (i > 0 && i < word.length()) {
				String key = word.substring(0, i);
				//将\t替换为回车，分行显示
				word=word.replaceAll("\t", "\n");
				data=new String[]{key, word};
				
			}
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * 返回某个文件内某一行的内容
	 * 
	 * path格式：path:index
	 * 
	 * @param path
	 * @return
	 */
	public static Object getWordFromIndex(Object path) {
		String result=null;
		RandomAccessFile raf = null;
		try {
			// Example: "/sd/x.idx:120" seeks to byte 120 and returns the rest of that line; a path
			// that contains ":" splits in the wrong place.
			String[] paths=path.toString().split(indexSeparator);
			raf = new RandomAccessFile(paths[0], "r");
			long index = Long.parseLong(paths[1]);
			raf.seek(index);
			// RandomAccessFile.readLine turns each byte into one char, so multibyte UTF-8 text
			// comes back unconverted.
			result = raf.readLine();
		} catch (Exception e) {
			// Any failure returns null.
			Log.e("getWordFromIndex", e.getMessage());
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	@Override
	protected void finalize() throws Throwable {
		lineReader.close();
		read.close();
		super.finalize();
	}
}
