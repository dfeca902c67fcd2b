package com.zalratec.laputa.client.dict.utils;

/**
 * Called on the search thread, not the caller's thread. Explain is null when the word was not
 * found.
 */
public interface IDictionaryCallback {
	/**
	 * 异步搜索结束词库发出的回调
	 * @param dictionary
	 * @param word 搜索的关键字
	 * @param explain 返回的解释
	 */
	void searchEnd(Dictionary dictionary, String word, String explain);
}
