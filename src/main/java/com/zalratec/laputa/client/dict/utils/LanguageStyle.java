/*
 * Integer identifiers for two languages, English 0 and Chinese 1, given as constants and getters.
 */
package com.zalratec.laputa.client.dict.utils;

public abstract class LanguageStyle {
	public static final int englishId = 0;

	public static final int chineseId = 1;

	public static int getEnglishId() {
		return englishId;
	}

	public static int getChineseId() {
		return chineseId;
	}

}
