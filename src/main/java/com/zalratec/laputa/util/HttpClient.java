/*
 * Percent-encodes the characters a URL cannot hold, then downloads the body of a GET into a file.
 * downloadFile runs the URL through encodeUrlString before opening the connection.
 */
package com.zalratec.laputa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpClient {

	private static final String TAG = "HttpClient";

	/** Characters a URL may hold as they are: its structure (":/?#&=+..."), '%' escapes and unreserved ones. */
	private static final String URL_CHARS = "-._~:/?#[]@!$&'()*+,;=%";

	/**
	 * Percent-encodes (as UTF-8) only the characters a URL can't hold, such as spaces and non-ASCII
	 * letters, and leaves the URL's structure and existing escapes as they are.
	 */
	public static String encodeUrlString(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// ASCII letters, digits and the URL_CHARS characters pass through unchanged.
			// Everything else is encoded.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| URL_CHARS.indexOf(c) >= 0) {
				sb.append(c);
				continue;
			}
			int end = i + 1;
			// A surrogate pair is encoded as one character, so a supplementary character becomes
			// its single 4-byte UTF-8 sequence rather than two broken pieces.
			if (Character.isHighSurrogate(c) && end < url.length()) {
				end++;
			}
			try {
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					// Each byte becomes "%" followed by two upper-case hex digits. A space (0x20)
					// becomes "%20" and "é" (bytes C3 A9) becomes "%C3%A9". The & 0xf masks undo
					// the sign of negative bytes.
					sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
				}
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this cannot happen.
				throw new AssertionError(e);
			}
			// Skips the characters just encoded; the loop's own increment then moves past the
			// pair.
			i = end - 1;
		}
		return sb.toString();
	}

	/** Saves the body of a GET of url into dest; false if the request or the write fails. */
	public static boolean downloadFile(String url, File dest) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encodeUrlString(url)).openConnection();
			// Both connecting and reading give up after 30 seconds each.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// Any status other than 200 returns false before dest or its folders are touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			File parent = dest.getParentFile();
			if (parent != null) {
				// The result of mkdirs is ignored. If the folder could not be made,
				// FileOutputStream throws and the method returns false.
				parent.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, e);
			return false;
		} finally {
			if (conn != null) {
				// Runs on every path, success and failure alike, so the connection is always
				// released.
				conn.disconnect();
			}
		}
	}

	private HttpClient() {
	}
}
