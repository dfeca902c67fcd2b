/*
 * Caches Word arrays by key and answers prefix queries from the array stored under the query's
 * lowercased first letter.
 */
package com.zalratec.laputa.client.dict.utils;

import com.zalratec.laputa.client.dict.model.Word;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class WordsTable implements Serializable {

	private static final long serialVersionUID = -654237422873938313L;

	private Hashtable<String, Word[]> table = new Hashtable<String, Word[]>();

	/**
	 * First write wins: a key already present keeps its array.
	 */
	public void cacheWordList(String word, Word[] data) {
		if (!table.containsKey(word)) {
			table.put(word, data);
		}
	}

	public boolean containKey(String key){
		String firstChar = key.substring(0, 1).toLowerCase();
		return table.containsKey(firstChar);
	}
	
	/**
	 * A missing first-letter key yields null; a key with no case-sensitive prefix match yields an
	 * empty array.
	 */
	public Word[] getCacheWordList(String word) {
		String firstChar = word.substring(0, 1).toLowerCase();
		Word[] list = table.get(firstChar);

		if(list != null ){
			Vector<Word> outList = new Vector<Word>();
			for(Word w:list){
				if(w.getWord().startsWith(word)){
					outList.add(w);
				}
			}
			return  outList.toArray(new Word[0]);
		}else
			return null;
	}
}
