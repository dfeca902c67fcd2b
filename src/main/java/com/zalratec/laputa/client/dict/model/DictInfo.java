package com.zalratec.laputa.client.dict.model;

/**
 * The values of a StarDict .ifo file that the reader uses.
 */
public class DictInfo {
	public String bookName;
	public String wordCount;
	public String sameTypeSequence;
}
