/*
 * Base class for dictionaries that can look up a word on a background thread and report the
 * explanation either as a Handler message or through an IDictionaryCallback. Each searchWordAsync
 * call overwrites the shared handler, word and callback fields, then starts a new thread that runs
 * the abstract searchWord lookup. cancelSearch sets a flag that the worker checks before the
 * lookup and again just before delivery, clearing it whenever it stops on it.
 */
package com.zalratec.laputa.client.dict.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalratec.laputa.client.dict.interfaces.IDictionary;
import com.zalratec.laputa.client.dict.model.Word;

public abstract class Dictionary implements IDictionary<Word>{
	/**
	 * 当发送Message时携带的数据KEY
	 */
	public static final String EXPLAIN_KEY = "explain";
	/**
	 * 消息Message.what,发送解释给调用方
	 */
	public static final int MSG_WORD_SEARCH_END = 86342723;
	/**
	 * Written by the caller's thread and read by the worker; the flag stays set until some run
	 * consumes it, so a cancel issued while nothing is running stops the next search started.
	 */
	private boolean isCancel = false;
	private Handler handler = null;
	private String searchingWord = null;
	private IDictionaryCallback callback = null;
	
	public String getDisplayName(){
		return getName();
	}
	public void searchWordAsync(final String word, Handler handler){
		this.handler = handler;
		this.searchingWord = word;
		this.callback = null;
		new Thread(search).start();
	}
	public void searchWordAsync(final String word, IDictionaryCallback callback){
		this.handler = null;
		this.searchingWord = word;
		this.callback = callback;
		new Thread(search).start();
	}
	public void cancelSearch() {
		isCancel = true;
	}
	/**
	 * One Runnable is shared by every search, so it reads the fields as they stand when it runs; a
	 * second searchWordAsync before it reads them redirects it.
	 */
	private Runnable search = new Runnable() {
		@Override
		public void run() {
			if(isCancel){
				isCancel = false;
				return;
			}
			Word word = searchWord(searchingWord);
			// A null Word leaves explain null, and null is still delivered to the Handler or
			// callback.
			String explain = null;
			if(null != word){
				explain = word.getExplain();
			}
			if(null != handler){
				Message msg = new Message();
				msg.what = MSG_WORD_SEARCH_END;
				Bundle data = new Bundle();
				data.putString(EXPLAIN_KEY, explain);
				msg.setData(data);
				if(isCancel){
					isCancel = false;
					return;
				}
				handler.sendMessage(msg);
			}
			if(null != callback){
				if(isCancel){
					isCancel = false;
					return;
				}
				callback.searchEnd(Dictionary.this, searchingWord, explain);
			}
		}
	};
}
