/*
 * Runs dictionary lookups for one search word on background threads and reports progress to a
 * shared Handler using the MESSAGE_ constants. webSearch starts one thread per source enabled in
 * SettingManager. Each thread asks DictionaryManager for HTML, inserts a localized "more" block
 * where DictionaryUtil marker strings are found, wraps the tail in a hidden div, and stores the
 * result in a field that callers read through the getters after MESSAGE_SEARCHEND. The search
 * word, the Handler and the cancel flag are static, so all instances and getHtmlText share them.
 * The Handler must be set before any thread runs or getHtmlText fails.
 */
package com.zalratec.laputa.client.dict.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

public class NetWorkService{
	
	
	
	public static final int MESSAGE_SEARCHSTART = 0;
	public static final int MESSAGE_SEARCHEND = 1;
	public static final int MESSAGE_STARTSERVICE = 3;
	public static final int MESSAGE_STOPSERVICE = 4;
	public static final int MESSAGE_NODICTIONARY = 5;
	public static final int MESSAGE_DATARECEIVED = 6;
	public static final int MESSAGE_LOCALSEARCHSTART = 7;
	public static final int MESSAGE_LOCALSEARCHEND = 8;
	public static final int MESSAGE_CONNECTIONFAIL = 9;
	
	
	private String youdaoHtml = "";
	
	
	private String googleHtml = "";
	
	private String wikiHtml = "";
	/**
	 * Shared cancel flag, set by cancelSearch and cleared by webSearch. Each Runnable checks it
	 * once before searching and resets it to false when it finds it set. getHtmlText checks it
	 * between lines it reads.
	 */
	private static boolean isSearchingCancled = false;

	
	
	/**
	 * baiduSearch requests this after the formatted URL and discards the response.
	 */
	private final static String handictUrl="http://apps.example/handict-android";
	
	
	/**
	 * Static, so setting it through one instance changes the word every instance searches.
	 */
	private static String searchWord;
	
	
	public Context context;
	
	
	/**
	 * getHtmlText is static and posts MESSAGE_CONNECTIONFAIL through this same field.
	 */
	public static Handler handler = null;
	
	
	public SettingManager setting = null;
	
	private String youdaourl;
	private String googleurl;
	private String wikiurl;

	private final Runnable youdaoSearch = new Runnable() {
		
		public void run() {
			// MESSAGE_SEARCHSTART and MESSAGE_SEARCHEND are posted even when a cancel skips the
			// lookup, so each started thread yields one start/end pair.
			handler.sendEmptyMessage(MESSAGE_SEARCHSTART);
			if(!isSearchingCancled){
				youdaoHtml = DictionaryManager.getInstance(context).searchWord(searchWord, "Youdao");
				final String youdaoMid1 = DictionaryUtil.getYoudaoMid1();
				final String youdaoMid2 = DictionaryUtil.getYoudaoMid2();
				
				// Both markers must be present, and the text between them is dropped. For
				// "A[m1]B[m2]C" the result is "A" plus the more block plus a hidden div holding
				// "[m2]C", so "[m1]B" disappears.
				int youdaoFirstIndex = youdaoHtml.indexOf(youdaoMid1);
				int youdaoSecondeIndex = youdaoHtml.indexOf(youdaoMid2);
				if(youdaoFirstIndex!=-1&&youdaoSecondeIndex!=-1){
					String temp1 = youdaoHtml.substring(0, youdaoFirstIndex);
					String temp2 = youdaoHtml.substring(youdaoSecondeIndex);
					// For a language id that is neither Chinese nor English, the HTML is left as
					// returned.
					if(setting.getLanguage()==LanguageStyle.getChineseId()){
						youdaoHtml = temp1+DictionaryUtil.getYoudaoMore_ZH()+"<div id='div10' style='display:none'>"+temp2+"</div>";
					}else if(setting.getLanguage()==LanguageStyle.getEnglishId()){
						youdaoHtml = temp1+DictionaryUtil.getYoudaoMore_EN()+"<div id='div10' style='display:none'>"+temp2+"</div>";
					}						
				}
				
			}else{
				// Consumes the cancel, so the next lookup by any Runnable searches again.
				isSearchingCancled= false;
			}
			handler.sendEmptyMessage(MESSAGE_SEARCHEND);
		}
	};
	
	private Thread youdaoSearchThread; 
	
	private final Runnable googleSearch = new Runnable() {
		
		public void run() {
			handler.sendEmptyMessage(MESSAGE_SEARCHSTART);
			if(!isSearchingCancled){
				googleHtml = DictionaryManager.getInstance(context).searchWord(searchWord, "Google");
				// The header and the div2 wrapper are added before the marker search. The hidden
				// div11 part therefore ends with div2's closing tag.
				if(setting.getLanguage()==LanguageStyle.getEnglishId()){
					googleHtml = DictionaryUtil.getGoogleDiv_EN()+"<div id='div2'>"+googleHtml+"</div>";
				}else if(setting.getLanguage()==LanguageStyle.getChineseId()){
					googleHtml = DictionaryUtil.getGoogleDiv_ZH()+"<div id='div2'>"+googleHtml+"</div>";
				}
				
				String googleMid = DictionaryUtil.getGoogleMid();
				// Nothing is dropped here. Everything from the marker to the end is moved into the
				// hidden div11.
				int googleIndex = googleHtml.indexOf(googleMid);
				if(googleIndex!=-1){
					String temp1 = googleHtml.substring(0, googleIndex);
					String temp2 = googleHtml.substring(googleIndex);
					if(setting.getLanguage()==LanguageStyle.getChineseId()){
						googleHtml =temp1+DictionaryUtil.getGoogleMore_ZH()+"<div id='div11' style='display:none'>"+temp2+"</div>";
					
					}else if(setting.getLanguage()==LanguageStyle.getEnglishId()){
						googleHtml =temp1+DictionaryUtil.getGoogleMore_EN()+"<div id='div11' style='display:none'>"+temp2+"</div>";
					}				
				}
			}else{
				isSearchingCancled= false;
			}
			handler.sendEmptyMessage(MESSAGE_SEARCHEND);
		}
	};
	
	private Thread googleSearchThread;
	
	private final Runnable wikiSearch = new Runnable() {
		
		public void run() {
			handler.sendEmptyMessage(MESSAGE_SEARCHSTART);
			if(!isSearchingCancled){
				wikiHtml = DictionaryManager.getInstance(context).searchWord(searchWord, "Wiki");
				final String wikiMid = DictionaryUtil.getWikiMid();
				// Same single-marker split as above: text from the marker onward goes into the
				// hidden div12.
				int index = wikiHtml.indexOf(wikiMid);
				if(index!=-1){
					String temp1 = wikiHtml.substring(0, index);
					String temp2 = wikiHtml.substring(index);
					if(setting.getLanguage()==LanguageStyle.getChineseId()){
						wikiHtml = temp1 + DictionaryUtil.getWikiMore_ZH()+"<div id='div12' style='display:none'>"+temp2+"</div>";
					}else if(setting.getLanguage()==LanguageStyle.getEnglishId()){
						wikiHtml = temp1+DictionaryUtil.getWikiMore_EN()+"<div id='div12' style='display:none'>"+temp2+"</div>";
					}				
					
					
				}
			}else{
				isSearchingCancled= false;
			}
			handler.sendEmptyMessage(MESSAGE_SEARCHEND);
		}
	};
	
	private Thread wikiSearchThread;
	
	/**
	 * Leaves context and setting null, so setContext and setSetting are needed before any search
	 * or parseHtml.
	 */
	public NetWorkService() {
		super();
	}
	
	public NetWorkService(Context context, SettingManager setting, Handler handler,String searchWord){
		super();
		this.context = context;
		this.setting = setting;
		NetWorkService.searchWord = searchWord;
		NetWorkService.handler = handler;
	}
	
	/**
	 * A null word makes webSearch and every *Start method do nothing until setSearchWord is
	 * called.
	 */
	public NetWorkService(Context context, SettingManager setting, Handler handler){
		this(context,setting,handler,null);
	}

		/**
		 * set the searching state.
		 * @param isSearchingCancled
		 */
		public void setSearchingCancled(boolean isSearchingCancled) {
			NetWorkService.isSearchingCancled = isSearchingCancled;
		}

		/**
		 * set the searchWord property
		 * @param searchWord
		 */
		public void setSearchWord(String searchWord) {
			NetWorkService.searchWord = searchWord;
		}

		public String getYoudaoHtml() {
			return youdaoHtml;
		}

		public void setYoudaoHtml(String youdaoHtml) {
			this.youdaoHtml = youdaoHtml;
		}

		public String getGoogleHtml() {
			return googleHtml;
		}

		public void setGoogleHtml(String googleHtml) {
			this.googleHtml = googleHtml;
		}

		public String getWikiHtml() {
			return wikiHtml;
		}

		public void setWikiHtml(String wikiHtml) {
			this.wikiHtml = wikiHtml;
		}

		public void setSetting(SettingManager setting) {
			this.setting = setting;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public void setHandler(Handler handler) {
			NetWorkService.handler = handler;
		}

		/**
		 * cut the part between start and end out of the HTML,
		 * or build a "no result" page when the HTML is empty.
		 * @param html
		 * @param start
		 * @param end
		 * @return
		 */
		public String parseHtml(String html,String start,String end){
			// For null or empty input, returns a localized no-result page with the trimmed,
			// HTML-escaped searchWord, so searchWord must be non-null there. If the language id is
			// neither of the two, the input itself comes back.
			String temp = null;
			if(html==null||"".equals(html)){
				if(setting.getLanguage()==LanguageStyle.getEnglishId()){
					html = "<div align='top'><table><tr><td><strong>there is not any result for the search of </strong><font size='5' color='red'>"+TextUtils.htmlEncode(searchWord.trim())+"</font></td></tr></table></div>";
				}else if(setting.getLanguage()==LanguageStyle.getChineseId()){
					html = "<div align='top'><table><tr><td><strong>没有找到与</strong><font size='5' color='red'>"+TextUtils.htmlEncode(searchWord.trim())+"</font><strong>相匹配的解释</strong></td></tr></table></div>";				
				}
				
				return html;
			}
			// A missing start marker cuts from 0, and a missing end marker cuts to the end. The
			// end is searched from startIndex, so "xxSyyEzz" with start "S" and end "E" gives
			// "Syy": the start marker is kept and the end marker is not.
			int startIndex = html.indexOf(start);
			if(startIndex==-1){
				startIndex = 0;
			}
			int endIndex = html.indexOf(end, startIndex);
			if(endIndex==-1){
				endIndex = html.length();
			}
			temp = html.substring(startIndex, endIndex);
			return temp;
		}
		
		/**
		 * write the content to the file
		 * @param urlfile
		 * @param urlContent
		 */
		public static void writeByteFile(String urlfile,String urlContent){
			// Overwrites the file in place. setLength trims longer old content, so a 10-byte file
			// rewritten with 4 bytes holds only those 4. getBytes uses the platform default
			// charset.
			RandomAccessFile out = null;
			String path = urlfile;
			try {
				File file = new File(path);
				if (!file.exists()) {
					file.createNewFile();
				}
				out = new RandomAccessFile(path, "rw");
				byte content[] = urlContent.getBytes();
				out.write(content, 0, content.length); 
				out.setLength(content.length);
				out.close();
			} catch (FileNotFoundException e) { 
				e.printStackTrace();
			} catch (IOException e) { 
				e.printStackTrace();
			} 
		}

		/**
		 * obtain the content from the connection.
		 * @param strUrl
		 * @param timeout
		 * @param strEnCoding
		 * @param cookies
		 * @param proxy
		 * @return
		 */
		public static String getHtmlText( String strUrl, int timeout, String strEnCoding, String cookies, Proxy proxy) {
			// Returns null for a null or empty URL, and "" after any connection or read failure. A
			// failure also posts MESSAGE_CONNECTIONFAIL.
			if (strUrl == null || strUrl.length() == 0) {
				return null;
			}
			String strHtml = null;
			boolean isConnectionProblem = false;
			HttpURLConnection conn = null;
			InputStream ios = null;
			BufferedInputStream bios = null;
			BufferedReader in = null;
			try {
				URL url = new URL(strUrl);
				if (proxy != null) {
					conn = (HttpURLConnection) url.openConnection(proxy);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				conn.addRequestProperty("User-Agent", "IcewolfHttp/1.0");
				conn.addRequestProperty("Accept", "www/source; text/html; image/gif; */*");
				conn.addRequestProperty("Accept-Language", "");

				if (cookies != null) {
					conn.setRequestProperty("Cookie", cookies);
				}

				// The same timeout, in milliseconds, applies to connecting and to each read.
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				
				ios = conn.getInputStream();
				bios = new BufferedInputStream(ios);
				InputStreamReader ins;
				// The literal string "null" counts as no encoding, and an unsupported name falls
				// back to the platform default charset.
				if (strEnCoding != null && strEnCoding.compareTo("null") != 0) {
					try {
						ins = new InputStreamReader(bios, strEnCoding);
					} catch (UnsupportedEncodingException e) {
						ins = new InputStreamReader(bios);
					}
				} else {
					ins = new InputStreamReader(bios);
				}
				in = new BufferedReader(ins);
				strHtml = "";
				String strLine = "";
				StringBuffer tempBuffer = new StringBuffer("");
				// Every line, including the last, gets CRLF appended. A cancel stops reading and
				// returns the partial text read so far.
				while ((strLine = in.readLine()) != null&&!isSearchingCancled) {
					tempBuffer.append(strLine+"\r\n");
				}
				strHtml = tempBuffer.toString();
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
				isConnectionProblem = true;
			} catch (final Exception e) {
				e.printStackTrace();
				isConnectionProblem = true;
			} finally {
				if (isConnectionProblem) {
					handler.sendEmptyMessage(MESSAGE_CONNECTIONFAIL);
				}
				try {
					if(conn!=null){
						conn.disconnect();
					}
					if(in!=null){
						in.close();
					}
					if(bios!=null){
						bios.close();
					}
					if(ios!=null){
						ios.close();
					}
				
				} catch (Exception e) {
					// An exception while closing makes the method return null, even after a
					// successful read.
					return null;
				}
			}
			return (strHtml == null || isConnectionProblem) ? "" : strHtml;
		}
		/**
		 * put the encoded search word into the given url and request it,
		 * then the app page, in a background thread.
		 * @param baiduURL url containing "%1$" as the word placeholder
		 */
		static String baiduurl ;
		/**
		 * The word is URL-encoded as UTF-8 with spaces as %20 instead of "+", then substituted for
		 * every "%1$" in the URL. For example, "ice cream" and "q=%1$" give "q=ice%20cream". Both
		 * requests run on one new thread and their results are ignored.
		 */
		public static void baiduSearch(String baiduURL){
			if(baiduURL==null){
				return;
			}
			try {
				String temp = URLEncoder.encode(searchWord, "UTF-8").replace("+", "%20");
				baiduurl = baiduURL.replace("%1$", temp);
				new Thread(new Runnable() {
					
					public void run() {
						getHtmlText(baiduurl, timeoutValue, "UTF-8", null, null);
						getHtmlText(handictUrl, timeoutValue, "UTF-8", null, null);
					}
				}).start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		/**
		 * Milliseconds; the baiduSearch requests use it as their timeout, and 30000 is 30 seconds.
		 */
		public static int timeoutValue = 30000;

		/**
		 * Unlike the googleSearch Runnable, this ignores the cancel flag and stores the raw result
		 * without header, wrapper or marker handling.
		 */
		public void googleSearchStart(){
			if(searchWord!=null){
				try {
					new Thread(new Runnable() {
						
						public void run() {
							handler.sendEmptyMessage(MESSAGE_SEARCHSTART);
							googleHtml = DictionaryManager.getInstance(context).searchWord(searchWord, "Google");
							handler.sendEmptyMessage(MESSAGE_SEARCHEND);
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Same as googleSearchStart: no cancel check and no marker handling.
		 */
		public void wikiSearchStart(){
			if(searchWord!=null){
				try {
					new Thread(new Runnable() {
						
						public void run() {
							handler.sendEmptyMessage(MESSAGE_SEARCHSTART);
							wikiHtml = DictionaryManager.getInstance(context).searchWord(searchWord, "Wiki");
							handler.sendEmptyMessage(MESSAGE_SEARCHEND);
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Same as googleSearchStart: no cancel check and no marker handling.
		 */
		public void youdaoSearchStart(){
			if(searchWord!=null){
				try {
					new Thread(new Runnable() {
						
						public void run() {
							handler.sendEmptyMessage(MESSAGE_SEARCHSTART);
							youdaoHtml = DictionaryManager.getInstance(context).searchWord(searchWord, "Youdao");
							handler.sendEmptyMessage(MESSAGE_SEARCHEND);
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		public void webSearch() {
			if(searchWord!=null){
				try {
					// Cleared first so that an earlier cancel does not skip this search. With
					// SettingManager's defaults, two of the three sources are enabled, so two
					// threads start and run concurrently.
					isSearchingCancled = false;
					if(setting.getGoogleDic()){
						googleSearchThread = new Thread(googleSearch);
						googleSearchThread.start();
					}
				
					if(setting.getYoudaoDic()){
						youdaoSearchThread = new Thread(youdaoSearch);
						youdaoSearchThread.start();
					}
			
					if(setting.getWikiDic()){
						wikiSearchThread = new Thread(wikiSearch);
						wikiSearchThread.start();
					}
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	/**
	 * Only sets the flag. A Runnable already past its check finishes its lookup, and getHtmlText
	 * stops at its next line.
	 */
	public void cancelSearch(){
		isSearchingCancled  = true;
	}

}
