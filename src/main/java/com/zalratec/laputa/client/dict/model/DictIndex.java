/*
 * Record of a word with a long offset and size; toString joins the three with tabs.
 */
package com.zalratec.laputa.client.dict.model;

public class DictIndex {
	public String word;
	public long offset;
	public long size;

	@Override
	public String toString() {
		return word + "\t" + offset + "\t" + size;
	}
}
