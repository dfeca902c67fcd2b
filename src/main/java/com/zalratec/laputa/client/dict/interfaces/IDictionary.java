/*
 * Declares what a dictionary offers: word lists from a starting string, with an optional limit,
 * plus counting, naming, adding, deleting and searching words.
 */
package com.zalratec.laputa.client.dict.interfaces;

public interface IDictionary<T> {

	public String[] getWordList(String startChar);

	public String[] getWordList(String startChar, int wordLimited);

	public long getWordCount();

	public String getName();

	public void addWord(String word, Object index);

	public void deleteWord(String word);

	public T searchWord(String word);
}
