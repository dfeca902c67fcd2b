/*
 * String helpers for file names, SQL literals, HTML references, stream reading and checks such as
 * empty, ASCII-only and e-mail. The four file-name methods share one test, isIllegal, and differ
 * only in whether '/' counts and whether an illegal character is replaced or dropped.
 */
package com.zalratec.laputa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {

	/** Characters the card's file system refuses in a name, besides '/' and control characters. */
	private static final String ILLEGAL_CHARS = "\\:*?\"<>|";

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Group 1 is "#x" plus hex digits, "#" plus decimal digits, or a name, without the '&' and
	 * ';'.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

	private static boolean isIllegal(char c, boolean slashIllegal) {
		// Everything below 0x20 is a control character. '/' is illegal only when slashIllegal is
		// set.
		return c < 0x20 || ILLEGAL_CHARS.indexOf(c) >= 0 || (slashIllegal && c == '/');
	}

	private static boolean containsIllegal(String s, boolean slashIllegal) {
		if (s == null) {
			// Null is reported as illegal, so callers refuse it rather than go on with it.
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (isIllegal(s.charAt(i), slashIllegal)) {
				return true;
			}
		}
		return false;
	}

	/** True if the name or path (whose '/' is allowed) cannot be used on the card; null counts as illegal. */
	public static boolean isContainIllegalChars(String s) {
		return containsIllegal(s, false);
	}

	/** True if a new book name can't be a file name: the '/' is refused as well. */
	public static boolean isContainIlligalCharsForExternalFile(String name) {
		return containsIllegal(name, true);
	}

	/** Replaces each illegal character with '_', keeping '/' so whole paths pass through; null stays null. */
	public static String checkFileName(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For example, "a:b/c?.txt" becomes "a_b/c_.txt".
			sb.append(isIllegal(c, false) ? '_' : c);
		}
		return sb.toString();
	}

	/** Removes the characters, '/' included, that a title can't carry into a file name; null stays null. */
	public static String clearIllegalChars(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For example, "AC/DC: Live" becomes "ACDC Live".
			if (!isIllegal(c, true)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The file name of a path without its folder and extension. */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		// When there is no '/', lastIndexOf gives -1, so the whole string is kept.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Only the last extension is removed: "/x/b.tar.gz" gives "b.tar". A leading dot is kept,
		// so ".hidden" stays ".hidden".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Undoes FormatStringToDB: "''" becomes "'". */
	public static String FormatStringFromDB(String s) {
		return s == null ? null : s.replace("''", "'");
	}

	/** Doubles each "'" for use inside a quoted SQL literal. */
	public static String FormatStringToDB(String s) {
		// For example, "it's" becomes "it''s". FormatStringFromDB turns it back.
		return s == null ? null : s.replace("'", "''");
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String convertInputStreamToString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// All bytes are collected before decoding, so a multi-byte character split across two
			// reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when a read throws.
			in.close();
		}
	}

	/** Decodes HTML character references such as &amp; &#39; &#x27;; unknown names are kept. */
	public static String htmldecode(String s) {
		if (s == null) {
			return null;
		}
		Matcher m = ENTITY.matcher(s);
		// StringBuffer is used because Matcher.appendReplacement takes one.
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.charAt(0) == '#') {
				boolean hex = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X');
				try {
					// For example, "&#x27;" is hex: "27" in base 16 is 39, which is "'". "&#39;"
					// gives the same character in base 10.
					int cp = Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10);
					r = new String(Character.toChars(cp));
				} catch (IllegalArgumentException ex) {
					r = m.group();
				}
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("apos")) {
				r = "'";
			} else if (e.equals("nbsp")) {
				r = "\u00a0";
			} else {
				// Names not listed here, such as "&copy;", stay as they are.
				r = m.group();
			}
			// quoteReplacement keeps any '$' or '\' in r from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		// Copies the text after the last match.
		m.appendTail(sb);
		return sb.toString();
	}

	/** Equality that accepts null; two nulls are equal. */
	public static boolean stringCompareSafely(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True when all of the text is ASCII, as English text is. */
	public static boolean isEngText(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Any char above 0x7f, including each half of a surrogate pair, means the text is not
			// all ASCII.
			if (s.charAt(i) > 0x7f) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	private StringUtil() {
	}
}
