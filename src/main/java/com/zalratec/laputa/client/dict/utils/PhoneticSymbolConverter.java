package com.zalratec.laputa.client.dict.utils;

public class PhoneticSymbolConverter {

	/**
	 * Always returns an empty string.
	 * @param ipaString 包含ipa音标的字符串
	 * @return valueString
	 */
	public static String toNormal(String ipaString){
		String valueString = "";
		return valueString;
	}
}
