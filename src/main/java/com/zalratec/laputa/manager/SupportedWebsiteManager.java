/*
 * Holds the built-in list of online book sources, with the fixed catalog, server and search
 * addresses used to reach them. Four parallel arrays of keys, display names, catalog URLs and
 * summaries are joined by a static block into a map from key to WebsiteInfo. Each site's position
 * in those arrays becomes its id. A lazily created single instance owns a DatabaseManager and
 * copies a built-in entry into the database when asked for its key. Static helpers compare a site
 * name against the built-in names by array position, so reordering the arrays changes what they
 * match.
 */
package com.zalratec.laputa.manager;

import android.content.Context;

import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.WebsiteInfo;

import java.util.HashMap;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * @des : 支持的网站管理器
 */
public class SupportedWebsiteManager {

    // ======================== Key Name
    /** KEY - Feed Book */
    public static final String KEY_FEEDBOOK_1 = "keyFeedBook1";
    public static final String KEY_FEEDBOOK_2 = "keyFeedBook2";

    /** KEY - Blazer */
    public static final String KEY_BLAZER = "keyBlazer";

    /** KEY - ManyBooks */
    public static final String KEY_MANYBOOKS = "keyManyBooks";

    /** KEY - GUTENBERG */
    public static final String KEY_GUTENBERG = "keyGutenberg";

    /** KEY - AVAYEWN */
    public static final String KEY_AVAYEWN = "keyAvayewn";

    /** KEY - SMASHWORDS */
    public static final String KEY_SMASHWORDS = "keySmashwords";

    /** Key - SHUCANG */
    public static final String KEY_SHUCANG = "keyShucang";

    // ======================== Website Name 用于显示

    public static final String NAME_FEEDBOOK_1 = "Public Domain Books";

    public static final String NAME_FEEDBOOK_2 = "Original Books";

    public static final String NAME_BLAZER = "Blazer";

    public static final String NAME_MANYBOOKS = "ManyBooks Mobile Site";

    public static final String NAME_GUTENBERG = "Gutenberg Mobile Site";

    public static final String NAME_AVAYEWN = "Avayewn";

    public static final String NAME_SMASHWORDS = "Smashwords";

    public static final String NAME_SHUCANG = "Shucang";

    // ======================== Website Summary 用于显示
    public static final String SUMMARY_FEEDBOOK_1 = "Free classics CC-licensed books on feedbooks";

    public static final String SUMMARY_FEEDBOOK_2 = "Self-Published on Feedbooks";

    public static final String SUMMARY_BLAZER = "A constantly updated library of thousands of public domain books for readers to discover and download.";

    /**
     * Reuses the SUMMARY_BLAZER text, so the entries at indices 2 and 3 show the same summary.
     */
    public static final String SUMMARY_MANYBOOKS = SUMMARY_BLAZER;

    public static final String SUMMARY_GUTENBERG = "Categories on Gutenberg";

    public static final String SUMMARY_AVAYEWN = "Find whare you are looking for, enjoy what you are reading. Follow us, indulge your reading habit!";

    public static final String SUMMARY_SMASHWORDS = "Your eBook, Your way!";

    public static final String SUMMARY_SHUCANG = "Bring you comfortable and freedom reading experience!";

    // ======================== Website OPDS 号牌
    public static final String URL_FEEDBOOK_1 = "http://www.feedbooks.com/publicdomain/catalog.atom";
    public static final String URL_FEEDBOOK_2 = "http://www.feedbooks.com/original/catalog.atom";
    public static final String URL_BLAZER = "http://www.blazerbook.com/BlazerBook/catalog/catalog.atom";
    /**
     * Unlike the .atom feeds around it, this and URL_GUTENBERG point at site roots, and
     * URL_SHUCANG at a php page; they become the WebsiteURL of entries 3, 4 and 7.
     */
    public static final String URL_MANYBOOKS = "http://manybooks.net/m/";
    public static final String URL_GUTENBERG = "http://m.gutenberg.org/";
    public static final String URL_AVAYEWN = "http://www.avayewn.com/precatalog/catalog.atom";
    public static final String URL_SMASHWORDS = "http://www.smashwords.com/atom";
    public static final String URL_SHUCANG = "http://www.shucang.com/s/index.php";

    // ======================== Server Address

    public static final String SERVER_URL_FEED_BOOK = "http://www.feedbooks.com";
    public static final String SERVER_URL_BLAZER = "http://www.blazerbook.com";
    public static final String SERVER_URL_AVAYEWN = "http://www.avayewn.com";
    public static final String SERVER_URL_SMASHWORD = "http://www.smashwords.com";
    public static final String SERVER_URL_SHUCANG = SHCUANG_URL.SHUCANG_MOBILE_SERVER_URL;

    // ======================== Search URL

    public static final String SEARCH_URL_FEED_BOOK = SERVER_URL_FEED_BOOK + "/books/search.atom?query=";
    /**
     * Each SEARCH_URL_* ends with a query parameter name and '=', so a caller gets a full search
     * URL by appending the search term.
     */
    public static final String SEARCH_URL_BLAZER = SERVER_URL_BLAZER + "/books/search.atom?query=";
    public static final String SEARCH_URL_AVAYEWN = SERVER_URL_AVAYEWN + "/books/search.atom?query=";
    public static final String SEARCH_URL_GOGOLE = "http://www.google.com/books/feeds/volumes?start-index=1&max-results=10&q=";
    /**
     * Searches under the epub path; SEARCH_URL_SMASHWORD on the next line is the same search
     * without that path segment.
     */
    public static final String SEARCH_URL_SMASHWORDS = SERVER_URL_SMASHWORD + "/atom/search/books/epub/any?query=";
    public static final String SEARCH_URL_SMASHWORD = SERVER_URL_SMASHWORD + "/atom/search/books?query=";

    public static final String SEARCH_URL_SHUCANG = SHCUANG_URL.SHUCANG_MOBILE_SERVER_URL + "doclist.php?skey=";

    // ======================== Default INFO

    public static final String DEFAULT_BOOK_BIBLE_DOWNLOAD_URL = "http://www.blazerbook.com/site/BookStorage/622.epub";
    public static final String SHMASHWORDS_LAPUTA_AUTHORITY = "?ref=LaputaReader";

    // ======================== CONSTANT

    private static final String[] sWebsiteKey = {
            KEY_FEEDBOOK_1,
            KEY_FEEDBOOK_2,
            KEY_BLAZER,
            KEY_MANYBOOKS,
            KEY_GUTENBERG,
            KEY_AVAYEWN,
            KEY_SMASHWORDS,
            KEY_SHUCANG
            };

    /**
     * The four arrays are parallel: index i in sWebsiteKey, sWebsiteName, sWebsiteURL and
     * sWebsiteSummary describes one site. A new site must go in at the same position in all four,
     * and existing positions must not move, because indices 3 and 4 are hard-coded in the name
     * checks below.
     */
    private static final String[] sWebsiteName = {
            NAME_FEEDBOOK_1,
            NAME_FEEDBOOK_2,
            NAME_BLAZER,
            NAME_MANYBOOKS,
            NAME_GUTENBERG,
            NAME_AVAYEWN,
            NAME_SMASHWORDS,
            NAME_SHUCANG
            };

    private static final String[] sWebsiteURL = {
            URL_FEEDBOOK_1,
            URL_FEEDBOOK_2,
            URL_BLAZER,
            URL_MANYBOOKS,
            URL_GUTENBERG,
            URL_AVAYEWN,
            URL_SMASHWORDS,
            URL_SHUCANG
            };

    private static final String[] sWebsiteSummary = {
            SUMMARY_FEEDBOOK_1,
            SUMMARY_FEEDBOOK_2,
            SUMMARY_BLAZER,
            SUMMARY_MANYBOOKS,
            SUMMARY_GUTENBERG,
            SUMMARY_AVAYEWN,
            SUMMARY_SMASHWORDS, SUMMARY_SHUCANG
            };

    /**
     * 支持的在线网站<br/>
     * 1. Key 为 sWebsiteKey 中定义的网站编号 <br/>
     * 2. Value 为 @WebsiteInfo 网站地址信息
     */
    private static HashMap<String, WebsiteInfo> supportedWebsitesMap = new HashMap<String, WebsiteInfo>();

    /**
     * 静态初始化 支持的网站信息
     */
    static {
        WebsiteInfo info = null;
        // Runs once at class load with sWebsiteKey.length as the bound, so a shorter name, URL or
        // summary array would throw ArrayIndexOutOfBoundsException and fail class initialization.
        for (int i = 0; i < sWebsiteKey.length; i++) {
            info = new WebsiteInfo();
            // The id is the array index; for example, KEY_BLAZER at index 2 gets id 2 and
            // URL_BLAZER as its URL.
            info.setId(i);
            info.setWebsiteName(sWebsiteName[i]);
            info.setWebsiteSummary(sWebsiteSummary[i]);
            info.setWebsiteURL(sWebsiteURL[i]);
            info.setWebsiteIsUserDefine(false);
            // The keys are distinct, so the map ends with eight entries; a repeated key would
            // overwrite the earlier site.
            supportedWebsitesMap.put(sWebsiteKey[i], info);
        }
    }

    // ======================== LAPUTA 豪华包下载链接
    public static final String URI_LAPUTA_PRO_DOWNLOAD = "market://search?q=com.zalratec.laputa";

    // ============================================================
    public class SHCUANG_URL {
        /**
         * Ends with '/', so each constant below built from it appends a bare page name;
         * SHUCANG_NEWS, SHUCANG_DOC_BASE and SHUCANG_REGESTER are full URLs not built from it.
         */
        public static final String SHUCANG_MOBILE_SERVER_URL = "http://www.shucang.com/s/";

        /** 我的书架 */
        public static final String SHUCANG_MYSHELF = SHUCANG_MOBILE_SERVER_URL + "myshucang.php";

        /** 书架 ID */
        public static final String SHUCANG_MYSHELF_ID = "urn:uuid:com.shucang.s.myshucang";

        /** 舒苍帮助 */
        public static final String SHUCANG_HELP = SHUCANG_MOBILE_SERVER_URL + "shucang.php";

        /** 新闻 */
        public static final String SHUCANG_NEWS = "http://www.shucang.com/m/feature.html";

        public static final String SHUCANG_PARTER = SHUCANG_MOBILE_SERVER_URL + "org_index.php";

        /** 报刊 */
        public static final String SHUCANG_NEWSPAPER = SHUCANG_MOBILE_SERVER_URL + "epubclass_journal.php";

        /** 新书 */
        public static final String SHUCANG_LATEST_PUB = SHUCANG_MOBILE_SERVER_URL + "search.php?new=y";

        /** 推荐 */
        public static final String SHUCANG_RECOMMENDED_BOOK = SHUCANG_MOBILE_SERVER_URL + "search.php?cate=feature";

        /** 授权 */
        public static final String SHUCANG_AUTHORIZATED_BOOK = SHUCANG_MOBILE_SERVER_URL + "search.php?cate=copyright";

        /** 小说 */
        public static final String SHUCANG_NOVEL = SHUCANG_MOBILE_SERVER_URL + "epubclass_fbook.php";

        public static final String SHUCANG_OLD_BOOK = SHUCANG_MOBILE_SERVER_URL + "epubclass_book.php";

        public static final String SHUCANG_DOC = SHUCANG_MOBILE_SERVER_URL + "epubclass_docu.php";

        public static final String SHUCANG_DOC_BASE = "http://arxiv-opds.heroku.com/catalog.atom";

        public static final String SHUCANG_SEARCH = SHUCANG_MOBILE_SERVER_URL + "epubclass_all.php";

        public static final String SHUCANG_REGESTER = "http://www.shucang.com/m/signup.php?next=aHR0cDovL3d3dy5zaHVjYW5nLmNvbS9z";
    };

    private Context mContext = null;

    /**
     * Set in the constructor and fetched again in checkWebsiteByKey if it is still null.
     */
    private DatabaseManager mDatabaseManager = null;


    /**
     * 构造函数，初始化数据库管理器
     */
    SupportedWebsiteManager() {
        // Uses the application's base context rather than one from a caller, which is why
        // getInstance takes no arguments.
        mContext = ZLAndroidApplication.Instance().getBaseContext();
        if (null == mDatabaseManager) {
            mDatabaseManager = DatabaseManager.getInstance(mContext);
        }
    }

    private static SupportedWebsiteManager sInstance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static SupportedWebsiteManager getInstance() {
        if (sInstance == null) {
            sInstance = new SupportedWebsiteManager();
        }
        return sInstance;
    }

    public void loadWebsite() {
    }

    /**
     * 检查网站HashMap中是否有指定key的元素，若有则将该网站信息写入数据库
     * 
     * @param keyWebsite
     *            key。在sWebsiteKey中有定义
     * @return 是否存在该key
     */
    public boolean checkWebsiteByKey(String keyWebsite) {
        // Repeats the constructor's lookup so the database write below has a manager even if the
        // constructor left it null.
        if (null == mDatabaseManager) {
            mDatabaseManager = DatabaseManager.getInstance(mContext);
        }
        boolean isValid = true;
        // Only a key from sWebsiteKey is found. checkWebsiteByKey(KEY_BLAZER) writes the entry
        // with id 2 and returns true, while an unknown key writes nothing and returns false.
        // Repeated calls with one key pass the same shared WebsiteInfo object to insertWebsiteInfo
        // each time.
        if (supportedWebsitesMap.containsKey(keyWebsite)) {
            WebsiteInfo info = supportedWebsitesMap.get(keyWebsite);
            mDatabaseManager.insertWebsiteInfo(info);
        } else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * 判断一个网站的名字是否是Gutenberg
     * 
     * @param websiteName
     *            要判断的网站名
     */
    public static boolean isGutengergWebsite(String websiteName) {
        // Index 4 is NAME_GUTENBERG. Only the argument is trimmed and the comparison is
        // case-sensitive, so surrounding spaces still match but a change of case does not; a null
        // name throws NullPointerException.
        return websiteName.trim().equals(sWebsiteName[4]);
    }

    /**
     * 判断一个网站的名字是否是Manybooks
     * 
     * @param websiteName
     *            要判断的网站名
     */
    public static boolean isManybooksWebsite(String websiteName) {
        // Index 3 is NAME_MANYBOOKS; the same trimming and case rules as isGutengergWebsite apply.
        return websiteName.trim().equals(sWebsiteName[3]);
    }

    /**
     * 判断一个网站的名字是否是Guttenberg或者Manybooks
     * 
     * @param websiteName
     *            要判断的网站名
     */
    public static boolean isSystemGugenbergOrManyboosWebsite(String websiteName) {
        // Trims once and tests indices 3 and 4, so the result is true exactly when one of the two
        // checks above would be.
        String trimedName = websiteName.trim();
        return (trimedName.equals(sWebsiteName[3]) || trimedName.equals(sWebsiteName[4]));
    }

    /**
     * 判断网站的名字和内置的网站名是否相同
     * 
     * @param websiteName
     *            要判断的网站名
     */
    public boolean isDuplicateSystemWebsites(String websiteName) {
        // Unlike the static checks, the argument is not trimmed, so a name with a trailing space
        // is not reported as a duplicate; a null name returns false because String.equals(null) is
        // false.
        boolean result = false;
        for (int i = 0; i < sWebsiteName.length; i++) {
            if (sWebsiteName[i].equals(websiteName)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
