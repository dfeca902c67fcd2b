/*
 * Singleton that fetches word completions for a typed word from Google's XML suggest service.
 * getWordList records the word and posts a message; the Handler starts a worker thread only if
 * that word is still the latest. The worker downloads and parses the XML into a Word array, stores
 * it in wordList and passes it to the listener if no newer word has replaced it. searchWord,
 * wordList and isSearching are shared between the caller, the Handler and the worker threads. The
 * Handler is created when the class initializes, so the first use must be on a thread with a
 * Looper.
 */
package com.zalratec.laputa.client.dict.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalratec.laputa.client.dict.model.Word;
import com.zalratec.laputa.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GoogleSuggestion {
	/**
	 * "%1$" is replaced with the URL-encoded word, for example "ice cream" becomes "ice+cream".
	 */
	public static final String suggestionURL = "http://www.google.cn/complete/search?xml=true&qu=%1$";
	private static GoogleSuggestion instance = new GoogleSuggestion();
	private String searchWord;
	private Runnable getData = new Runnable() {
		public void run() {
			// Reset only at the end of a successful parse.
			isSearching = true;
			String word = searchWord;
			try {
				URL url;
				encodeURL = suggestionURL.replace("%1$", URLEncoder.encode(word));
				url = new URL(encodeURL);
				HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

				//超时不设上限
				httpConnection.addRequestProperty("User-Agent", "IcewolfHttp/1.0");
				httpConnection.addRequestProperty("Accept", "www/source; text/html; image/gif; */*");
				httpConnection.addRequestProperty("Accept-Language", "");
				httpConnection.setConnectTimeout(0);
				httpConnection.setReadTimeout(0);
				InputStream inputstream = httpConnection.getInputStream();
				try {
				// A reference comparison: it passes only if no later getWordList call has replaced
				// searchWord since this run read it.
				if(word==searchWord){
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// 解析器不支持该特性时沿用默认设置
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(inputstream);
					NodeList nl = doc.getElementsByTagName("CompleteSuggestion");
					wordList = new Word[nl.getLength()];
					for (int i = 0; i < nl.getLength(); i++) {
						Log.i("wordNodeVlue", nl.item(i).getFirstChild().getAttributes().getNamedItem("data").getNodeValue());
						// Each CompleteSuggestion's first child must carry a "data" attribute, as
						// in <CompleteSuggestion><suggestion data="ice"/></CompleteSuggestion>
						// giving Word("ice"); if one lacks it, the exception ends the whole run.
						Word oneWord = new Word(nl.item(i).getFirstChild().getAttributes().getNamedItem("data").getNodeValue());
						wordList[i] = oneWord;
					}
					// Checked again because a newer request may have arrived during the download;
					// wordList is still overwritten in that case.
					if (dataReceivedListener != null && word == searchWord) {
						dataReceivedListener.onDataReceived(wordList);
					}
					isSearching = false;
				}
				} finally {
					inputstream.close();
					httpConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public static final int MESSAGE_BEGIN = 0;
	public static final String KEY_WORD = "word";
	
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MESSAGE_BEGIN:
				// Drops the message when a newer word was set before it was handled.
				if(msg.getData().getString(KEY_WORD) == searchWord){
					seaThread = new Thread(getData);
					seaThread.start();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public Word[] wordList = null;
	private GoogleSuggestion() {
		
	}

	public static GoogleSuggestion getInstance() {
		return instance;
	}

	public interface OnDataReceivedListener {
		void onDataReceived(Object obj);
	}

	public void setDataReceivedListener(OnDataReceivedListener dataReceivedListener) {
		this.dataReceivedListener = dataReceivedListener;
	}

	private boolean isSearching = false;
	public String encodeURL = "";
	public Thread seaThread = new Thread(getData);

	private OnDataReceivedListener dataReceivedListener = null;
	public void getWordList(String word) {
		if(null == word || word.trim().length() == 0){
			return;
		}
		searchWord = word;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_WORD, word);
		Message msg = new Message();
		msg.what = MESSAGE_BEGIN;
		msg.setData(bundle);
		// Queues the request on the Handler's thread instead of starting the fetch inline, so the
		// call returns at once.
		handler.sendMessageDelayed(msg, 0);

	}

	/**
	 * Reads the whole stream byte by byte, decodes it as UTF-8, logs it and closes it, so the
	 * stream can't be parsed afterwards.
	 */
	public void showXMLString(InputStream is) {
		String returnString=null;
		if (is != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				while (true) {  
				    int ch = is.read();  
				    if (ch != -1) {  
				        baos.write(ch);  
				    } else {  
				        break;  
				    }  
				}  
				byte[] data = baos.toByteArray();  
				returnString = new String(data, "UTF-8");
				is.close();
				baos.close();
			} catch (UnsupportedEncodingException e) {

			} catch (IOException e) {

			}
		}
		Log.i("XML", returnString);
	}
	/**
	 * Fills the Word objects already in the array by position; the array needs at least as many
	 * non-null entries as there are suggestions, or the exception stops the filling.
	 */
	public void fetchData(InputStream is, Word[] wordList) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时沿用默认设置
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			NodeList nl = doc.getElementsByTagName("CompleteSuggestion");
			for (int i = 0; i < nl.getLength(); i++) {
				wordList[i].setWord(nl.item(i).getFirstChild().getAttributes().getNamedItem("data").getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
