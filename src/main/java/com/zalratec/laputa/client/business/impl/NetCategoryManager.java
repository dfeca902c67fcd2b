package com.zalratec.laputa.client.business.impl;

import android.content.Context;
import android.util.Base64;

import com.lanvotor.sax.atom.business.AtomHandler;
import com.lanvotor.sax.atom.model.Feed;
import com.lanvotor.sax.atom.model.entry.Entry;
import com.lanvotor.sax.atom.model.entry.compoment.Author;
import com.lanvotor.sax.atom.model.entry.compoment.Category;
import com.lanvotor.sax.atom.model.entry.compoment.Link;
import com.zalratec.laputa.model.netdata.NetCategoryExtend;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.model.netdata.NetPageInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Walks an Atom catalogue. Each opened level (its address, its entries and its next page) goes on
 * a history stack once the screen has shown it; BACK returns to the level below from memory.
 * Loads run on worker threads, the commits and BACK on the UI thread.
 */
public class NetCategoryManager {

	public interface OnDataLoadListener {
		/**
		 * endNetWorks: the walk is over (BACK past the first level). isAtomURL false: the address
		 * is no catalogue and belongs in the browser.
		 */
		@Deprecated
		void onInitLoadComplete(boolean endNetWorks, boolean isAtomURL, String url,
				ArrayList<NetCategoryInfo> categoryVector);
	}

	private static final int TIMEOUT = 30000;

	private static NetCategoryManager sInstance;

	private static class Level {
		final String url;
		final ArrayList<NetCategoryInfo> list;
		String nextPageURL;

		Level(String url, ArrayList<NetCategoryInfo> list, String nextPageURL) {
			this.url = url;
			this.list = list;
			this.nextPageURL = nextPageURL;
		}
	}

	private final Stack<Level> mLevels = new Stack<Level>();
	private Level mLoadedLevel;
	private NetPageInfo mLoadedNextPage;

	private String mServerURL;
	private String mAuthorization;
	private OnDataLoadListener mListener;

	private NetCategoryManager() {
	}

	public static synchronized NetCategoryManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NetCategoryManager();
		}
		return sInstance;
	}

	/**
	 * The base relative links are resolved against; null resolves them against the page's own
	 * address.
	 */
	public synchronized void setServerURL(String serverURL) {
		mServerURL = serverURL;
	}

	public synchronized void setOnDataLoadListener(OnDataLoadListener listener) {
		mListener = listener;
	}

	/**
	 * HTTP Basic credentials sent with every load; none when either is empty.
	 */
	public synchronized void setAuthorization(String user, String password) {
		if (user == null || password == null || user.length() == 0 || password.length() == 0) {
			mAuthorization = null;
		} else {
			mAuthorization = "Basic " + Base64.encodeToString(
					(user + ":" + password).getBytes(), Base64.NO_WRAP);
		}
	}

	/**
	 * Loads the level at url. Null when it can't be read; a page that is no Atom feed is handed to
	 * the listener for the browser. The level is kept until refreshCurrentCategoryStatus.
	 */
	public ArrayList<NetCategoryInfo> openCategory(String url) {
		String serverURL;
		String authorization;
		synchronized (this) {
			serverURL = mServerURL;
			authorization = mAuthorization;
		}
		NetPageInfo page = url == null ? null : loadPage(url, serverURL, authorization);
		ArrayList<NetCategoryInfo> list = page == null ? null : page.getCategoryList();
		synchronized (this) {
			mLoadedLevel = new Level(url, list, list == null ? null : page.getNextPageURL());
		}
		if (page != null && list == null && mListener != null) {
			mListener.onInitLoadComplete(false, false, url, null);
		}
		return list;
	}

	/**
	 * The level openCategory loaded is now shown: it becomes the current one.
	 */
	public synchronized void refreshCurrentCategoryStatus() {
		if (mLoadedLevel != null) {
			mLevels.push(mLoadedLevel);
			mLoadedLevel = null;
		}
	}

	/**
	 * BACK: leaves the current level and shows the one below from memory, or ends the walk.
	 */
	public void closeCategory() {
		Level previous = null;
		synchronized (this) {
			if (!mLevels.isEmpty()) {
				mLevels.pop();
			}
			if (!mLevels.isEmpty()) {
				previous = mLevels.peek();
			}
		}
		if (mListener == null) {
			return;
		}
		if (previous == null) {
			mListener.onInitLoadComplete(true, false, null, null);
		} else {
			mListener.onInitLoadComplete(false, true, previous.url, previous.list);
		}
	}

	public synchronized void cleanCategoryMemoryCache() {
		mLevels.clear();
		mLoadedLevel = null;
		mLoadedNextPage = null;
	}

	/**
	 * The address of the catalogue's first level.
	 */
	public synchronized String getCurWebsiteURL() {
		return mLevels.isEmpty() ? null : mLevels.firstElement().url;
	}

	public synchronized boolean hasNextPageData() {
		return !mLevels.isEmpty() && mLevels.peek().nextPageURL != null;
	}

	/**
	 * Loads the current level's next page; an empty list when there is none or it can't be read.
	 * Kept until rfreshCurrentNextPageStatus.
	 */
	public ArrayList<NetCategoryInfo> openNextPage() {
		String url;
		String serverURL;
		String authorization;
		synchronized (this) {
			url = mLevels.isEmpty() ? null : mLevels.peek().nextPageURL;
			serverURL = mServerURL;
			authorization = mAuthorization;
		}
		NetPageInfo page = url == null ? null : loadPage(url, serverURL, authorization);
		if (page == null || page.getCategoryList() == null) {
			return new ArrayList<NetCategoryInfo>();
		}
		synchronized (this) {
			mLoadedNextPage = page;
		}
		return page.getCategoryList();
	}

	/**
	 * The page openNextPage loaded is now shown: its entries join the current level and its next
	 * page becomes the level's.
	 */
	public synchronized void rfreshCurrentNextPageStatus() {
		if (mLoadedNextPage != null && !mLevels.isEmpty()) {
			Level current = mLevels.peek();
			if (current.list != null) {
				current.list.addAll(mLoadedNextPage.getCategoryList());
			}
			current.nextPageURL = mLoadedNextPage.getNextPageURL();
		}
		mLoadedNextPage = null;
	}

	/**
	 * GETs url and reads it as an Atom feed. Null when it can't be read; a page with no list when
	 * the server answers with HTML. Relative links are resolved against serverURL, or against url
	 * when serverURL is null.
	 */
	public static NetPageInfo loadPage(String url, String serverURL, String authorization) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String type = connection.getContentType();
			if (type != null && type.toLowerCase().contains("html")) {
				return new NetPageInfo(null, null);
			}
			InputStream in = connection.getInputStream();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				AtomHandler handler = new AtomHandler();
				factory.newSAXParser().parse(new InputSource(in), handler);
				return toPage(handler.getFeed(), serverURL != null ? serverURL : url);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static NetPageInfo toPage(Feed feed, String base) {
		ArrayList<NetCategoryInfo> list = new ArrayList<NetCategoryInfo>();
		for (Entry entry : feed.getEntries()) {
			list.add(toCategoryInfo(entry, base));
		}
		String next = null;
		for (Link link : feed.getLinks()) {
			if ("next".equals(link.getRel())) {
				next = resolve(base, link.getHref());
				break;
			}
		}
		return new NetPageInfo(list, next);
	}

	private static NetCategoryInfo toCategoryInfo(Entry entry, String base) {
		NetCategoryInfo info = new NetCategoryInfo();
		NetCategoryExtend extend = info.getCategoryExtend();
		info.setTitle(entry.getTitle());
		String summary = entry.getSummary();
		if ((summary == null || summary.length() == 0) && entry.getContent() != null) {
			summary = entry.getContent().getBody().trim();
		}
		info.setSummary(summary);
		if (entry.getPaiddownLoadUrl() != null) {
			info.setPaidLink(resolve(base, entry.getPaiddownLoadUrl()));
		}
		if (entry.getPrice() != null) {
			info.setPrice(entry.getPrice());
		}

		String cover = null;
		String thumbnail = null;
		for (Link link : entry.getLinks()) {
			String type = link.getType() == null ? "" : link.getType().toLowerCase();
			String rel = link.getRel() == null ? "" : link.getRel().toLowerCase();
			String href = resolve(base, link.getHref());
			if (type.contains("application/epub+zip")) {
				extend.setLinkDownloadEPUB(href);
			} else if (type.contains("application/x-mobipocket-ebook")) {
				extend.setLinkDownloadMOBI(href);
			} else if (type.contains("application/pdf")) {
				extend.setLinkDownloadPDF(href);
			} else if (type.contains("application/atom+xml")) {
				if (info.getLink() == null) {
					info.setLink(href);
				}
			} else if (type.contains("text/html")) {
				extend.setBrowserLink(href);
			} else if (rel.contains("thumbnail")) {
				thumbnail = href;
			} else if (rel.contains("image") || rel.contains("cover")) {
				cover = href;
			}
		}
		extend.setBookCoverURL(thumbnail != null ? thumbnail : cover);

		Author author = entry.getAuthor();
		if (author != null) {
			if (author.getName() != null) {
				extend.setBookAuthorName(author.getName());
			}
			extend.setBookAuthorURL(author.getUri());
		}
		extend.setLanguage(entry.getLauguage());
		extend.setUpdateTime(entry.getUpdated());
		StringBuilder categories = new StringBuilder();
		for (Category category : entry.getCategories()) {
			String label = category.getLabel() != null ? category.getLabel() : category.getTerm();
			if (label != null) {
				if (categories.length() > 0) {
					categories.append(", ");
				}
				categories.append(label);
			}
		}
		extend.setCategory(categories.toString());
		return info;
	}

	private static String resolve(String base, String href) {
		if (href == null) {
			return null;
		}
		try {
			return new URL(new URL(base), href.trim()).toString();
		} catch (Exception e) {
			return href;
		}
	}
}
