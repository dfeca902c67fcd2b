/*
 * Looks up the font file base name for a font family name in a fixed table that is filled once
 * when the class loads.
 */
package com.zalratec.laputa.client.epub.util;

import java.util.HashMap;

public class FontFilesMap {
	private static final HashMap<String, String> sFontFilesMap;
	public static final String SYSTEM_FONT_PATH = "/system/fonts";
	static {
		sFontFilesMap = new HashMap<String, String>();
		sFontFilesMap.put("Sans", "Sans");
		sFontFilesMap.put("Serif", "Serif");
		sFontFilesMap.put("Palatino", "Palatino");
		sFontFilesMap.put("Times New Roman", "Times New Roman");
		sFontFilesMap.put("Verdana", "Verdana");
		sFontFilesMap.put("文泉驿微米黑", "wqy-microhei");
		sFontFilesMap.put("文鼎PL简报宋", "gbsn00lp");
		sFontFilesMap.put("文鼎PL简中楷", "gkai00mp");
	}

	/**
	 * Returns null for any family not in the table; keys match only by exact, case-sensitive
	 * string.
	 */
	public static String get(String fontFamily) {
		return sFontFilesMap.get(fontFamily);
	}

}
