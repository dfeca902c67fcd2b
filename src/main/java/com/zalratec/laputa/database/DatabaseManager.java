/*
 * Wraps ContentResolver calls on DatabaseProvider's book, category, website and update-task URIs
 * in one shared instance. It turns query rows into model objects with the format* helpers and
 * turns model objects back into ContentValues with the formatVaues* helpers. init(Context) must
 * run once before getInstance, and every query goes through the Context stored then. A category
 * row keeps its books as one comma-wrapped id string such as ",3,12,7,". The id-string helpers
 * near the end parse that string, test membership, append and delete ids, and the changed list is
 * written back with updateLibCategory, which finds the row by category name. Inserting a book also
 * adds its id to the "All" category and, for a .pdf path, to the "PDF" category.
 */
package com.zalratec.laputa.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalratec.laputa.client.ui.library.LibCategoryActivity;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.EditBookInfo;
import com.zalratec.laputa.model.NativeCategoryInfo;
import com.zalratec.laputa.model.TaskInfo;
import com.zalratec.laputa.model.WebsiteInfo;
import com.zalratec.laputa.model.netdata.NetCategoryExtend;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.util.Log;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.ebook.EBookFileUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DatabaseManager {

    /**
     * Used only for the error log in queryCanMoveToCategories.
     */
    private final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Set once by init and handed out by getInstance; stays null until init has run.
     */
    private static DatabaseManager sInstance;
    /**
     * Every query, insert, update and delete in this class goes through this context's
     * ContentResolver; it is set only by the one-argument constructor.
     */
    private Context mContext;
    private DatabaseManager() {
    }
    private DatabaseManager(Context context) {
        mContext = context;
    }
    
    /**
     * The context argument is not used here. The method only returns the instance made by init,
     * and throws IllegalStateException if init has not run yet.
     */
    public synchronized static DatabaseManager getInstance(Context context) {
        if (sInstance == null) {
            throw new IllegalStateException("call init first!!");
        }
        
        return sInstance;
        
    }
    
    /**
     * Only the first call creates the instance. Later calls keep that instance and its context, so
     * a different context passed later is ignored.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseManager(context);
        }
    }
    
    /**
     * 从Cursor对象构造一个BookInfo对象
     * 
     * @param cursor
     * @return
     */
    private BookInfo formatBookInfo(Cursor cursor) {
        // Reads the row the cursor is on now, so the caller must have moved to a row first. Each
        // column name looked up here has to be in the query's projection. book_source is written
        // by formatVauesFromBookInfo but is not read back here, so it stays unset on the returned
        // object.
        BookInfo bookInfo = new BookInfo();
        bookInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        bookInfo.setBookName(cursor.getString(cursor.getColumnIndex("book_name")));
        bookInfo.setBookType(cursor.getInt(cursor.getColumnIndex("book_type")));
        bookInfo.setBookDirPath(cursor.getString(cursor.getColumnIndex("book_dir_path")));
        bookInfo.setBookCoverPath(cursor.getString(cursor.getColumnIndex("book_cover_path")));

        // Any positive value counts as on the shelf; formatVauesFromBookInfo stores 1 or 0.
        bookInfo.setIsBookOnShelf(cursor.getInt(cursor.getColumnIndex("is_book_on_shelf")) > 0);
        bookInfo.setBookOrder(cursor.getInt(cursor.getColumnIndex("book_order")));

        bookInfo.setLatestReadTime(
                cursor.getString(cursor.getColumnIndex("last_read_time")));
        
        String bookAuthorStr = cursor.getString(cursor.getColumnIndex("book_author"));
        bookInfo.setBookAuthorName(bookAuthorStr);
        
        bookInfo.setBookDownloadURL(cursor.getString(cursor.getColumnIndex("book_download_url")));
        bookInfo.setBookCoverDownloadURL(cursor.getString(cursor.getColumnIndex("book_cover_download_url")));

        return bookInfo;
    }

    /**
     * 将Cursor对象格式化为website对象
     * 
     * @param cursor
     * @return
     */
    private WebsiteInfo formatWebsiteInfo(Cursor cursor) {
        // Builds a WebsiteInfo from the current row and leaves the cursor where it is.
        WebsiteInfo websiteInfo = new WebsiteInfo();
        websiteInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        
        // The name and summary column names go through StringUtil.FormatStringFromDB before the
        // lookup; the url and flag columns are looked up by their plain names.
        websiteInfo.setWebsiteName(cursor.getString(cursor.getColumnIndex(
                StringUtil.FormatStringFromDB("website_name"))));
        websiteInfo.setWebsiteSummary(cursor.getString(cursor.getColumnIndex(
                StringUtil.FormatStringFromDB("website_summary"))));
        websiteInfo.setWebsiteURL(cursor.getString(cursor.getColumnIndex("website_url")));
        // The same 1/0 flag that formatVauesFromWebSiteInfo writes, read back with any positive
        // value as true.
        websiteInfo.setWebsiteIsUserDefine(cursor.getInt(cursor.getColumnIndex(
                "is_user_define"))>0);
        
        return websiteInfo;
    }

    private NativeCategoryInfo formatCategoryInfo(Cursor cursor) {
        // Unlike formatNativeCategoryInfo, this copies the row _id too. The book list is kept as
        // the raw stored string, for example ",3,12,".
        NativeCategoryInfo categoryInfo = new NativeCategoryInfo();
        categoryInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        
        categoryInfo.setCategoryName(cursor.getString(cursor.getColumnIndex(
                "category_name")));
        categoryInfo.setCategorySummary(cursor.getString(cursor.getColumnIndex(
                "category_summary")));
        categoryInfo.setBookIdList(cursor.getString(cursor.getColumnIndex(
                "category_book_list")));
        
        return categoryInfo;
    }
    
    private NetCategoryInfo formatNetBookInfo(Cursor cursor) {
        // Reads back only _id, summary, title, epubUrl and coverUrl. The other columns written by
        // formatValuesFromUpdateTask (author, issued, language, updateTime, retry and so on) are
        // left unset on the new NetCategoryExtend.
        NetCategoryInfo netcategoryInfo = new NetCategoryInfo();
        
        netcategoryInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        
        netcategoryInfo.setSummary(cursor.getString(cursor.getColumnIndex(
                "summary")));
        
        netcategoryInfo.setTitle(cursor.getString(cursor.getColumnIndex(
                "title")));
        
        String epubLinks = cursor.getString(cursor.getColumnIndex(
                "epubUrl"));
        
        String coverLinks = cursor.getString(cursor.getColumnIndex(
                "coverUrl"));
        
        NetCategoryExtend netcategoryExtend = new NetCategoryExtend();
        netcategoryExtend.setLinkDownloadEPUB(epubLinks);
        netcategoryExtend.setBookCoverURL(coverLinks);
        netcategoryInfo.setCategoryExtend(netcategoryExtend);
        return netcategoryInfo;
    }
    
    private NativeCategoryInfo formatNativeCategoryInfo(Cursor cursor) {
        // Same as formatCategoryInfo but without the _id column, so objects built here keep the
        // default id. queryCategoryByBookName uses it.
        NativeCategoryInfo categoryInfo = new NativeCategoryInfo();
        categoryInfo.setCategoryName(cursor.getString(cursor.getColumnIndex(
                "category_name")));
        categoryInfo.setCategorySummary(cursor.getString(cursor.getColumnIndex(
                "category_summary")));
        categoryInfo.setBookIdList(cursor.getString(cursor.getColumnIndex(
                "category_book_list")));
        return categoryInfo;
    }

    private ContentValues formatVauesFromBookInfo(BookInfo bookInfo) {
        // No _id is put. An insert therefore gets an id assigned by the provider, and an update
        // leaves the row's id as it is.
        ContentValues values = new ContentValues();
        values.put("book_name", bookInfo.getBookName());
        values.put("book_type", bookInfo.getBookType());

        values.put("book_dir_path", bookInfo.getBookDirPath());
        values.put("book_cover_path", bookInfo.getBookCoverPath());

        // The boolean is stored as 1 or 0, which formatBookInfo reads back with ">0".
        values.put("is_book_on_shelf", bookInfo.getIsBookOnShelf() ? 1 : 0);

        values.put("book_order", bookInfo.getBookOrder());
        values.put("last_read_time", bookInfo.getLatestReadTime());
        values.put("book_author", bookInfo.getBookAuthorName());
        values.put("book_source", bookInfo.getBookSourceWebsite());

        values.put("book_download_url", bookInfo.getBookDownloadURL());
        values.put("book_cover_download_url", bookInfo.getBookCoverDownloadURL());

        return values;
    }

    private ContentValues formatVauesFromWebSiteInfo(WebsiteInfo websiteInfo) {
        // No _id is put here either; updateWebsite picks the row through its selection instead.
        ContentValues values = new ContentValues();
        values.put("website_name", websiteInfo.getWebsiteName());
        values.put("website_url", websiteInfo.getWebsiteURL());
        values.put("website_summary", websiteInfo.getWebsiteSummary());
        // 1 marks a user-defined site; queryAllWebsites sorts on this flag.
        values.put("is_user_define", websiteInfo.isUserDefineWebsite() ? 1 : 0);

        return values;
    }

    private ContentValues formatVauesFromNativeCategoryInfo(NativeCategoryInfo categoryInfo) {
        // The name is part of the values. When updateLibCategory matches the row by that same
        // name, the name column is rewritten unchanged and only the summary and book list really
        // change.
        ContentValues values = new ContentValues();
        values.put("category_name", categoryInfo.getCategoryName());
        values.put("category_summary", categoryInfo.getCategorySummary());
        values.put("category_book_list", categoryInfo.getBookIdList());
        return values;
    }
    
    private ContentValues formatValuesFromUpdateTask(NetCategoryInfo categoryInfo) {
        // getCategoryExtend() is called without a check, so it must not be null. The object's id
        // is stored in the "bookId" column, while updateUpdateTask picks the row by _id.
        ContentValues values = new ContentValues();
        values.put("bookId", categoryInfo.getId());
        values.put("authorName", categoryInfo.getCategoryExtend().getBookAuthorName());
        values.put("authorUrl", categoryInfo.getCategoryExtend().getBookAuthorURL());
        values.put("coverUrl", categoryInfo.getCategoryExtend().getBookCoverURL());
        values.put("epubUrl", categoryInfo.getCategoryExtend().getLinkDownloadEPUB());
        values.put("issued", categoryInfo.getCategoryExtend().getIssuesd());
        values.put("laugnage", categoryInfo.getCategoryExtend().getLanguage());
        values.put("right", categoryInfo.getCategoryExtend().getRight());
        values.put("source", categoryInfo.getCategoryExtend().getSource());
        values.put("summary", categoryInfo.getSummary());
        values.put("title", categoryInfo.getTitle());
        values.put("updateTime", categoryInfo.getCategoryExtend().getUpdateTime());
        values.put("retry", categoryInfo.getCategoryExtend().getFailedTime());
 
        return values;
    }

    /**
     * 列出所有在书架上的book。
     * 
     * @return List<BookInfo>
     */
    public ArrayList<BookInfo> queryAllBookOnShlef() {
        // Only rows whose is_book_on_shelf is positive, in book_order ascending order.
        return queryAllBooksByIsOnShelf(true);
    }

    /**
     * 列出数据库中所有的book。
     * 
     * @return List<BookInfo>
     */
    public ArrayList<BookInfo> queryAllBooks() {
        // Every book row sorted by book_order ascending. A null cursor gives an empty list, not
        // null.
        ArrayList<BookInfo> booklist = new ArrayList<BookInfo>();
        Cursor cursor = mContext.getContentResolver().query(DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION, null, null,
                "book_order asc");
        if (cursor != null) {
            BookInfo bookInfo;
            while (cursor.moveToNext()) {
                bookInfo = formatBookInfo(cursor);
                booklist.add(bookInfo);
            }

            cursor.close();
        }

        return booklist;

    }

    /**
     * 列出数据库中所有的不在书架上的book。
     * 
     * @return List<BookInfo>
     */
    public ArrayList<BookInfo> queryAllBooksNotOnShelf() {
        // Only rows whose is_book_on_shelf equals 0, in book_order ascending order.
        return queryAllBooksByIsOnShelf(false);
    }

    /**
     * 根据书名在数据库中查找相应的book对象。 如果对应数据库中有该条记录则返回书的具体信息。 如果数据库中没有找到，则返回null。
     * 
     * @param bookName
     * @return
     */
    public BookInfo queryBookByBookName(String bookName) {
        // bookInfo 存储查询到的书
        BookInfo bookInfo = null;

        // A null name returns null without querying. Any other value, including an empty string,
        // is bound as the selection argument.
        if (bookName == null) {
            return bookInfo;
        }

        Cursor cursor = mContext.getContentResolver().query(DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "book_name" + "=?",
                new String[] {String.valueOf(bookName)},
                "book_order asc");

        if (cursor != null) {
            // Each row overwrites the last. When several books share the name, the result is the
            // last row in book_order ascending order, that is, the one with the highest order.
            while (cursor.moveToNext()) {
                bookInfo = formatBookInfo(cursor);
            }

            cursor.close();
        }
        return bookInfo;

    }

    /**
     * 根据 bookPath 在数据库中查询对应的book对象 如果查到，则返回bookInfo 否则返回null
     * 
     * @param bookPath
     * @return
     */
    public BookInfo queryBookByBookPath(String bookPath) {
        // Null gives null without a query.
        if (bookPath == null) {
            return null;
        }

        BookInfo bookInfo = null;

        Cursor cursor = mContext.getContentResolver().query(DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "book_dir_path" + "=?",
                new String[] {String.valueOf(bookPath)},
                "book_order asc");

        if (cursor != null) {
            // As in queryBookByBookName, the last row wins, so among duplicate paths the one with
            // the highest book_order is returned. queryBookByBookDirPath keeps the first row
            // instead.
            while (cursor.moveToNext()) {
                bookInfo = formatBookInfo(cursor);
            }

            cursor.close();
        }

        return bookInfo;
    }

    /**
     * 返回所有book对象，如果 isOnShelf 为 true, book 列表将只有已经在书架上的book 否则将只有还未在书架上的book
     * 
     * @param isOnShelf
     * @return
     */
    private ArrayList<BookInfo> queryAllBooksByIsOnShelf(boolean isOnShelf) {
        ArrayList<BookInfo> booklist = new ArrayList<BookInfo>();
        // The condition is added to the column name as text, giving "is_book_on_shelf>0" or
        // "is_book_on_shelf=0".
        String judge = isOnShelf ? ">0" : "=0";
        Cursor cursor = mContext.getContentResolver().query(DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "is_book_on_shelf" + judge, null,
                "book_order ASC");

        BookInfo bookInfo = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bookInfo = formatBookInfo(cursor);
                booklist.add(bookInfo);
            }

            cursor.close();
        }
        return booklist;
    }

    /**
     * 按最近阅读时间倒序读取书籍列表
     * 
     * @return
     */
    public ArrayList<BookInfo> queryBooksOrderByLatestTime() {
        ArrayList<BookInfo> books = new ArrayList<BookInfo>();

        // Books never read (NULL last_read_time) are left out, and the newest read comes first.
        Cursor cursor = mContext.getContentResolver().query(DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "last_read_time IS NOT NULL", null,
                "last_read_time DESC");
        BookInfo bookInfo = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bookInfo = formatBookInfo(cursor);
                books.add(bookInfo);
            }

            cursor.close();
        }
        
        ArrayList<BookInfo> books_new = new ArrayList<BookInfo>(); 
        // With 10 or more rows, only the first
        // LibCategoryActivity.MAX_SIZE_IN_LATEST_READ_CATEGORY entries are copied, and these are
        // the most recent ones. With fewer than 10, the full list comes back. For example, 4 read
        // books returns all 4.
        if(books.size() >= 10){
            final int NUMS_OF_BOOKS_AS_LATEST =LibCategoryActivity.MAX_SIZE_IN_LATEST_READ_CATEGORY;
            int i = 0;
            for(i = 0; i < NUMS_OF_BOOKS_AS_LATEST; i++){
                books_new.add(books.get(i));
            }
            return books_new;
        }
        else{
            return books;
        }
    }
    
    public Cursor queryBooksRcentRead() {
        // Same query as queryBooksOrderByLatestTime but with no trimming. The caller owns the
        // returned cursor and must close it; it may be null.
        Cursor cursor = mContext.getContentResolver().query(DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "last_read_time IS NOT NULL", null,
                "last_read_time DESC");
        return cursor;
    }

    /**
     * @param categoryName
     * @return ArrayList<BookInfo>
     */
    public ArrayList<BookInfo> queryBooksByCategoryName(String categoryName) {
        ArrayList<BookInfo> resultBooks = new ArrayList<BookInfo>();
        String bookIdListString = null;
        // Only the first matching category row is read. Its book list is the comma-wrapped id
        // string.
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION,
                "category_name" + " =?",
                new String[] {String.valueOf(categoryName)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookIdListString = cursor.getString(cursor.getColumnIndex(
                        "category_book_list"));
            }
            cursor.close();
        }
        
        // A missing category, a NULL list column or the empty list "," all give an empty result.
        if (bookIdListString == null  || bookIdListString.equals(",")){
            return resultBooks;
        }
        
        // The TreeSet returns the books in ascending id order, not in list order, and drops
        // repeated ids. For example ",9,2,9," is read as 2, 9.
        Set<Integer> cutIDSet = cutBookIdListString(bookIdListString);
        
        for (Integer bookID : cutIDSet) {
            // One book query per id. An id that has no book row any more is skipped.
            BookInfo book = queryBookByBookID(bookID);
            if (book != null) {
                resultBooks.add(book);
            }
        }
        return resultBooks;
    }
    
    /**
     * Returns one cursor over the collection's book rows instead of a list. It returns null when
     * the collection is missing or its list is empty. The caller must close the cursor.
     */
    public Cursor queryBooksByCollectionName(String collectionName) {
        ArrayList<BookInfo> resultBooks = new ArrayList<BookInfo>();
        String bookIdListString = null;
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION,
                "category_name" + " =?",
                new String[] {String.valueOf(collectionName)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookIdListString = cursor.getString(cursor.getColumnIndex(
                        "category_book_list"));
            }
            cursor.close();
        }
        
        // For ids {2, 9} the loop builds "_id = 2 OR _id = 9"; the TreeSet puts them in ascending
        // order.
        StringBuilder selectionSB = new StringBuilder();
        
        if (bookIdListString == null || bookIdListString.equals(",")){
            return null;
        }
        
        Set<Integer> cutIDSet = cutBookIdListString(bookIdListString);
        boolean isNeedAppendOR = false;
        for (Integer bookID : cutIDSet) {
            if (isNeedAppendOR) {
                selectionSB.append(" OR ");
            } else {
                isNeedAppendOR = true;
            }            
            selectionSB.append("_id");
            selectionSB.append(" = ");
            selectionSB.append(bookID);

            BookInfo book = queryBookByBookID(bookID);
            if (book != null) {
                resultBooks.add(book);
            }
        }
        // The ids are Integers parsed from the stored list, so the selection is built only from
        // digits, spaces, "=" and "OR". No sort order is asked for.
        cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                selectionSB.toString(),
                null, null);

        return cursor;
    }
    
    /**
     * @param categoryName
     * @return ArrayList<BookInfo>, order by ID asc
     */
    public ArrayList<BookInfo> queryBooksByCategoryNameWithIdAsc(String categoryName) {
        // Same steps as queryBooksByCategoryName. The TreeSet in cutBookIdListString is what gives
        // the ascending-id order the name promises.
        ArrayList<BookInfo> resultBooks = new ArrayList<BookInfo>();
        String bookIdListString = null;
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION,
                "category_name" + " =?",
                new String[] {String.valueOf(categoryName)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookIdListString = cursor.getString(cursor.getColumnIndex(
                        "category_book_list"));
            }
            cursor.close();
        }
        
        if (bookIdListString == null || bookIdListString.equals(",")) {
            return resultBooks;
        }
        
        Set<Integer> cutIDSet = cutBookIdListString(bookIdListString);
        for (Integer bookID : cutIDSet) {
            BookInfo book = queryBookByBookID(bookID);
            if (book != null) {
                resultBooks.add(book);
            }
        }
        return resultBooks;
    }
    
    /**
     * Same as queryBooksByCategoryNameWithIdAsc, but each found book is wrapped in a new
     * EditBookInfo.
     */
    public ArrayList<EditBookInfo> queryEditBooksByCategoryNameWithIdAsc(String categoryName) {
        ArrayList<EditBookInfo> resultBooks = new ArrayList<EditBookInfo>();
        String bookIdListString = null;
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION,
                "category_name" + " =?",
                new String[] {String.valueOf(categoryName)},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookIdListString = cursor.getString(cursor.getColumnIndex(
                        "category_book_list"));
            }
            cursor.close();
        }
        
        if (bookIdListString == null || bookIdListString.equals(",")) {
            return resultBooks;
        }
        
        Set<Integer> cutIDSet = cutBookIdListString(bookIdListString);
        for (Integer bookID : cutIDSet) {
            BookInfo book = queryBookByBookID(bookID);
            if (book != null) {
                EditBookInfo editBookInfo = new EditBookInfo(book);
                resultBooks.add(editBookInfo);
            }
        }
        return resultBooks;
    }
    
    private Set<Integer> cutBookIdListString(String idListString) {
        // Expects the comma-wrapped form. The scan starts at index 1, and each comma ends a piece
        // that began just after the previous comma. Trace ",12,3,12,": the pieces are "12", "3",
        // "12", and the set is {3, 12}. Text after the last comma is ignored, "," alone or ""
        // gives an empty set, and an empty or non-numeric piece such as in ",,5," makes
        // Integer.valueOf throw NumberFormatException.
        Set<Integer> bookIdSet = new TreeSet<Integer>();
        int end = 0;
        for (int i = 1; i < idListString.length(); i++) {
            if (idListString.charAt(i) == ',') {
                String subString = idListString.substring(end + 1, i);
                end = i;
                bookIdSet.add(Integer.valueOf(subString));
            }
        }
        return bookIdSet;
    }

    

        public final ArrayList<BookInfo> queryBookByKeyWord(String key) {
        ArrayList<BookInfo> books = new ArrayList<BookInfo>();
        // The key can sit anywhere in the name or the author. The % and _ characters inside the
        // key also act as LIKE wildcards, and a null key is concatenated as "%null%". No sort
        // order is asked for.
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "book_name"+ " LIKE ? OR " +
                "book_author" + " LIKE ?",
                new String[] {"%" + key + "%", "%" + key + "%"}, null);

        if (cursor != null) {
            BookInfo bookInfo = null;
            while (cursor.moveToNext()) {
                bookInfo = formatBookInfo(cursor);
                books.add(bookInfo);
            }
            cursor.close();
        }
        return books;
    }

        public final ArrayList<BookInfo> queryBookByKeyWordInCertainCategory(String key, String category) {
        // Null or empty arguments and an unknown category give null. Otherwise the result is a
        // list, which can be empty.
        if (key == null || category == null
                || TextUtils.isEmpty(key) || TextUtils.isEmpty(category)) {
            return null;
        }

        NativeCategoryInfo categoryInfo = queryCategoryInfoByCategoryName(category);

        if (categoryInfo == null) {
            return null;
        }
        
        String bookIdListString = categoryInfo.getBookIdList();
        // Searches the whole book table first, then drops the books that are not in the category's
        // id list.
        ArrayList<BookInfo> books = queryBookByKeyWord(key);

        Iterator<BookInfo> bookIterator = books.iterator();
        while (bookIterator.hasNext()) {
            BookInfo item = bookIterator.next();
            if (item != null) {
                // The check uses the comma-wrapped id, so book 12 is not matched by a list that
                // holds only 112.
                if (!isBookBelongToCategory(bookIdListString, item.getId())) {
                    bookIterator.remove();
                }
            }
        }
        return books;
    }
        /**
         * 
         * @param authorName
         * @return
         */
    public ArrayList<BookInfo> queryBooksByAuthor(String authorName) {
        ArrayList<BookInfo> books = new ArrayList<BookInfo>();
        // Exact match on the author. String.valueOf turns a null name into the text "null", which
        // is then searched for literally.
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "book_author" + "=?",
                new String[] {String.valueOf(authorName)},
                null);

        if (cursor != null) {
            BookInfo bookInfo = null;
            while (cursor.moveToNext()) {
                bookInfo = formatBookInfo(cursor);
                books.add(bookInfo);
            }
            cursor.close();
        }
        return books;
    }

    /**
     * 返回数据库中所有不重复的作者名
     * 
     * @return
     */
    public ArrayList<String> queryAllAuthor() {
        // Removes duplicate authors in Java with a linear contains check. Authors keep the order
        // in which their rows arrive, and a NULL author can appear as one null entry.
        ArrayList<String> authorList = new ArrayList<String>();
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                null,
                null,
                "book_name ASC  distinct author");
        if (cursor != null) {
            String author;
            while (cursor.moveToNext()) {
                author = cursor.getString(cursor.getColumnIndex(
                        "book_author"));
                // ArrayList.contains compares with equals and accepts null, so equal names and
                // repeated nulls are each added only once.
                if (!authorList.contains(author)) {
                    authorList.add(author);
                }
            }
            cursor.close();
        }

        return authorList;
    }

    /**
     * Get the collection list, hidden collections excluded.
     * 
     * @return List<CateGoryInfo>
     */
    public final ArrayList<NativeCategoryInfo> queryAllCategories() {
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION, null, null, "_id asc");
        ArrayList<NativeCategoryInfo> categoryList;
        if (cursor != null) {
            // The list is sized to the row count, even though hidden rows are skipped afterwards.
            categoryList = new ArrayList<NativeCategoryInfo>(cursor.getCount());
        } else {
            categoryList = new ArrayList<NativeCategoryInfo>(1);
            return categoryList;
        }
        
        NativeCategoryInfo categoryInfo;
        while (cursor.moveToNext()) {
            categoryInfo = formatCategoryInfo(cursor);
            String collectionName = categoryInfo.getCategoryName();
            // NativeCategoryInfo.isHideColellection decides which collections are left out of this
            // list.
            if (NativeCategoryInfo.isHideColellection(collectionName)) {
                continue;
            } else {
                categoryList.add(categoryInfo);
            }
        }
        
        cursor.close();
        return categoryList;
    }

    /**
     * Get the collection list that books from the given collection can be
     * moved to.
     * 
     * @return List<CateGoryInfo>
     */
    public final ArrayList<NativeCategoryInfo> queryCanMoveToCategories(String comeFromCollectionName) {
        // Same walk as queryAllCategories, but it also drops forbidden targets and the source
        // collection itself, so a book is never offered a move into where it already is.
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION, null, null, "_id asc");
        ArrayList<NativeCategoryInfo> categoryList;
        if (cursor != null) {
            categoryList = new ArrayList<NativeCategoryInfo>(cursor.getCount());
        } else {
            Log.e(TAG, "cursor should not be null...ERROR");
            categoryList = new ArrayList<NativeCategoryInfo>(1);
            return categoryList;
        }
        NativeCategoryInfo categoryInfo;
        while (cursor.moveToNext()) {
            categoryInfo = formatCategoryInfo(cursor);
            String collectionName = categoryInfo.getCategoryName();
            // The hidden and forbidden checks come first; collectionName.equals is then called on
            // the row's name.
            if (NativeCategoryInfo.isHideColellection(collectionName)
                    || NativeCategoryInfo.isForbidMoveToCollection(collectionName)
                    || collectionName.equals(comeFromCollectionName)) {
                continue;
            } else {
                categoryList.add(categoryInfo);
            }
        }
        cursor.close();

        return categoryList;
    }

    /**
     * 根据 categoryName 返回相应的 CategoryInfo对象
     * 如果categoryInfo == null, 可以断定没有条目对应该 CategoryName
     * @param categoryName
     * @return CateGoryInfo
     */
    public final NativeCategoryInfo queryCategoryInfoByCategoryName(String categoryName) {
        // Only the first row with the name is used. Null means no such row, or no cursor.
        NativeCategoryInfo categoryInfo = null;
        
        
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION,
                "category_name" + "=?",
                new String[] {String.valueOf(categoryName)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            categoryInfo = formatCategoryInfo(cursor);
            }
            cursor.close();
        }
        
        return categoryInfo;
    }

    /**
     * Returns the raw comma-wrapped list, for example ",3,12,", or null for a null name or an
     * unknown category.
     */
    public String queryBookIdsInCategory(String categoryName) {
        if (categoryName == null) {
            return null;
        }

        NativeCategoryInfo categoryInfo;
        String collectionBookListString;

        categoryInfo = queryCategoryInfoByCategoryName(categoryName);

        if (categoryInfo == null) {
            return null;
        }

        collectionBookListString = categoryInfo.getBookIdList();
        return collectionBookListString;

    }

    public ArrayList<NativeCategoryInfo> queryCategoryByBookName(String bookName) {
        ArrayList<NativeCategoryInfo> categoryArrayList = new ArrayList<NativeCategoryInfo>();
        // The book is found by name through queryBookByBookName, so with duplicate names it is the
        // last one in book_order order.
        BookInfo book = queryBookByBookName(bookName);
        if (book == null) {
            return categoryArrayList;
        }
        // The id is wrapped in commas to avoid partial matches: id 12 gives "%,12,%", which
        // matches ",3,12," but not ",112,".
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_CATEGORY,
                NativeCategoryInfo.PROJECTION,
                "category_book_list" + " LIKE ?",
                new String[] {"%," + book.getId() + ",%"}, null);

        if (cursor != null) {
            NativeCategoryInfo cateLogInfo = null;
            while (cursor.moveToNext()) {
                cateLogInfo = formatNativeCategoryInfo(cursor);
                categoryArrayList.add(cateLogInfo);
            }
            cursor.close();

            return categoryArrayList;
        }
        return categoryArrayList;
    }

    /**
     * 返回所有的网址信息
     * 
     * @return
     */
    public final ArrayList<WebsiteInfo> queryAllWebsites() {
        // Built-in sites (flag 0) come before user-defined ones (flag 1). A null cursor gives an
        // empty list.
        ArrayList<WebsiteInfo> websiteList = new ArrayList<WebsiteInfo>();
        // 获取查询结果
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_WEBSITE,
                WebsiteInfo.PROJECTION,
                null,
                null,
                "is_user_define ASC");
        WebsiteInfo websiteInfo;

        if (cursor != null) {
            // 遍历查询结果的每一条记录
            while (cursor.moveToNext()) {
                // 将每一条记录包装成一个websiteInfo对象
                websiteInfo = formatWebsiteInfo(cursor);
                // 向网址列表中添加这个对象
                websiteList.add(websiteInfo);
            }

            cursor.close();
        }

        return websiteList;
    }

    public List<NetCategoryInfo> queryAllUpdateTask() {
        // One NetCategoryInfo per update-task row, in the order the provider returns them.
        List<NetCategoryInfo> bookInfoList = new ArrayList<NetCategoryInfo>();
        // 获取查询结果：获取数据库中所有更新任务
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_UPDATE_TASK,
                TaskInfo.PROJECTION, 
                null,
                null, 
                null);
        NetCategoryInfo netCategoryInfo;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                netCategoryInfo = formatNetBookInfo(cursor);
                bookInfoList.add(netCategoryInfo);
            }
            cursor.close();
        }
        return bookInfoList;
    }

    
    /**
     * Counts by stepping through every row. A null cursor gives 0.
     */
    public int queryUpdateTaskCount() {
        // 获取查询结果：获取数据库中所有更新任务
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_UPDATE_TASK,
                TaskInfo.PROJECTION, 
                null,
                null, 
                null);
        int count = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count++;
            }
            cursor.close();
            return count;
        }
        return count;
    }

    /**
     * 此方法将根据 bookDirPath 查询数据库 如果对应的条目存在 则返回对应的book实例
     * 
     * @param bookDirPath
     * @return
     */

    public final BookInfo queryBookByBookDirPath(String bookDirPath) {
        // Unlike queryBookByBookPath, this keeps the first row, and it asks for no sort order.
        BookInfo bookInfo = null;
        // 首先判断传入的bookDirPath 是否为空
        if (bookDirPath == null) {
            return bookInfo;
        }
        // 若不空在数据库中查询对应路径的条目
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "book_dir_path" + "=?",
                new String[] {String.valueOf(bookDirPath)},
                null);
        if (cursor != null) {
            // 将查询结果封装为bookInfo对象
            if (cursor.moveToFirst()) {
                bookInfo = formatBookInfo(cursor);
            }
            cursor.close();
        }
        // 返回查询结果book的具体信息
        return bookInfo;
    }

    /**
     * 此方法运用bookID来数据库中查询对应 的book实例
     * 
     * @param ID
     * @return
     */

    public final BookInfo queryBookByBookID(int ID) {
        // 定义一个bookInfo类型的返回结果
        BookInfo bookInfo = null;
        // 首先运用ID 在数据库中查询对应的 条目信息
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_BOOK,
                BookInfo.PROJECTION,
                "_id" + "=" + ID, 
                null,
                null);
        // The int id is written straight into the selection, so ID 7 gives "_id=7". Book ids are
        // long elsewhere in this class, so callers pass an int here.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // 封装成一个book对象
                bookInfo = formatBookInfo(cursor);

            }
            // 关闭cursor
            cursor.close();
        }

        // 返回查找到的book信息
        return bookInfo;

    }

    /**
     * 此方法用来返回数据库中最小的 book order 号 
     * 
     * @return 返回数据库中最小的order， 如果没有查到记录，则返回0
     */
    public int getMinBookOrder() {
        // Returns the int in column 0 of the first row, or 0 when there is no cursor or no row.
        int minOrder = 0;
        // 首先在数据库中查询所有书的 order编号信息
        Cursor cursor = mContext.getContentResolver().query(
                DatabaseProvider.CONTENT_URI_BOOK, 
                BookInfo.PROJECTION,
                null, 
                null, 
                "get min book order");
        // 对cursor进行判空 如果查询到的有内容
        if (cursor != null) {
            // 读取第一条记录的第一列
            if (cursor.moveToFirst()) {
                minOrder = cursor.getInt(0);
            } // 查找完毕关闭Cursor
            cursor.close();
        }
        // 返回最小的order
        return minOrder;
    }

    /**
     * 此方法判断数据库中是否存在对应的 bookInfo 实例
     * 
     * @param bookInfo
     * @return
     */
    public final boolean isBookExist(BookInfo bookInfo) {
        // Matches on the book name only, not the id or the path. It returns true as soon as one
        // row has that name.
        boolean result = false;
        if (bookInfo == null) {
            result = false;
        } else {
            // 首先运用book的 bookname 来查找对应的book条目是否存在
            if (bookInfo != null) {
                Cursor cursor = mContext.getContentResolver().query(
                        DatabaseProvider.CONTENT_URI_BOOK, 
                        null,
                        "book_name" + "=?",
                        new String[] {String.valueOf(bookInfo.getBookName())},
                        null);
                // 如果查找的结果cursor 不为空
                if (cursor != null) {
                    // 检测是否有条目
                    result = cursor.moveToFirst();
                    // 关闭Cursor
                    cursor.close();
                }
            }
        }
        return result;
    }
    
    public final boolean isBookExist(String bookName) {
        // Same name lookup as the BookInfo overload. Null gives false without a query.
        boolean result = false;
        if (bookName == null) {
            result = false;
        } else {
            // 首先运用book的 bookname 来查找对应的book条目是否存在
            if (bookName != null) {
                Cursor cursor = mContext.getContentResolver().query(
                        DatabaseProvider.CONTENT_URI_BOOK, 
                        null,
                        "book_name" + "=?",
                        new String[] {String.valueOf(bookName)},
                        null);
                // 如果查找的结果cursor 不为空
                if (cursor != null) {
                    // 检测是否有条目
                    result = cursor.moveToFirst();
                    // 关闭Cursor
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * @param bookFilePath
     * @return true if bookPath exist in DB
     */
    public final boolean isBookExistByPath(String bookFilePath) {
        // Matches the stored book_dir_path exactly. Null gives false without a query.
        boolean result = false;
        if (bookFilePath == null) {
            result = false;
        } else {
            // 首先运用book的路径来查找对应的book条目是否存在
            if (bookFilePath != null) {
                Cursor cursor = mContext.getContentResolver().query(
                        DatabaseProvider.CONTENT_URI_BOOK, 
                        null,
                        "book_dir_path" + "=?",
                        new String[] {String.valueOf(bookFilePath)},
                        null);
                // 如果查找的结果cursor 不为空
                if (cursor != null) {
                    // 检测是否有条目
                    result = cursor.moveToFirst();
                    // 关闭Cursor
                    cursor.close();
                }
            }
        }
        return result;

    }

    /**
     * 此方法用来判断传入的collectionName 是否已经存在数据库中。
     * 
     * @param collectionName
     * @return
     */

    public boolean isCategoryExist(String collectionName) {
        // result 将是此方法的结果
        boolean result = false;
        // Null and empty names give false. Otherwise it is true when any category row has exactly
        // this name.
        if (collectionName == null || TextUtils.isEmpty(collectionName)) {
            result = false;
        } else {
            // 运用 collectionName 来查找对应的条目是否存在
            if (collectionName != null) {
                Cursor cursor = mContext.getContentResolver().query(
                        DatabaseProvider.CONTENT_URI_CATEGORY, 
                        null,
                        "category_name" + "=?",
                        new String[] {String.valueOf(collectionName)},
                        null);
                // 如果查找的结果cursor 不为空
                if (cursor != null) {
                    // 检测是否有条目
                    result = cursor.moveToFirst();
                    // 关闭Cursor
                    cursor.close();
                }
            }
        }
        return result;

    }

    /**
     * 此方法用来判断传入的网址名是否在数据库中
     * 
     * @param websiteName
     * @return
     */
    public final boolean isWebsiteExist(String websiteName) {
        // Exact name match. Null gives false without a query.
        boolean result = false;

        if (websiteName == null) {
            result = false;
        } else {
            Cursor cursor = mContext.getContentResolver().query(
                    DatabaseProvider.CONTENT_URI_WEBSITE, 
                    null,
                    "website_name" + "=?",
                    new String[] {String.valueOf(websiteName)},
                    null);
            if (cursor != null) {
                result = cursor.moveToFirst();
                cursor.close();
            } 
        } 
        return result;
    }

    /**
     * 此方法用来判断传入的网址与数据库中其它的网址是否重名
     * 
     * @param websiteInfo
     * @return
     */
    public boolean isDuplicatedOtherWebsite(WebsiteInfo websiteInfo) {
        // Leaves out the site's own row by id. Example: a site with id 4 and name "X" is a
        // duplicate only if some other row is also named "X".
        boolean result = false;// 返回结果

        if (websiteInfo == null) {
            result = false;
        } else {

            Cursor cursor = mContext.getContentResolver().query(
                    DatabaseProvider.CONTENT_URI_WEBSITE, 
                    null,
                    "_id" + "!=" + websiteInfo.getId() + " AND "
                    + "website_name" + "=?",
                    new String[] {String.valueOf(websiteInfo.getWebsiteName())},
                    null);

            if (cursor != null) {
                result = cursor.moveToFirst();
                cursor.close();
            } 
        } 
        return result;
    }

    /**
     * 此方法将向数据库中添加一个BookInfo对象
     * 
     * @param bookInfo
     */
    public boolean insertBook(BookInfo bookInfo) {
        // 定义此方法 返回值
        boolean result = false;

        // bookInfo == null 时 数据库中不能有对应的记录：此方法为false
        if (bookInfo == null) {
            // 设置返回结果为 false
            result = false;

        } else {
            // 向数据库中插入这条数据
            Uri uri = mContext.getContentResolver().insert(
                    DatabaseProvider.CONTENT_URI_BOOK, formatVauesFromBookInfo(bookInfo));

            // 如果插入数据库成功，则uri不为Null,并且查询出这条uri对应的具体信息
            if (uri != null) {
                // The last segment of the returned uri is read as the new row id. The row is read
                // back so the categories get the id the provider assigned. A segment that is not a
                // number makes Integer.valueOf throw.
                BookInfo bookInfo2 = queryBookByBookID(Integer.valueOf(uri.getLastPathSegment()));
                // The book row is already stored at this point. If the "All" category is missing,
                // the call throws IllegalArgumentException, because
                // queryCategoryInfoByCategoryName returns null for it.
                insertBookToAllCategory(bookInfo2);
                // 设置返回结果为true
                result = true;
            }
        }
        // 返回结果
        return result;

    }

    public void insertBookToAllCategory(BookInfo bookInfo) {
        // Both the "All" category and, for PDF files, the "PDF" category must exist;
        // insertBookToNativeCateogry throws on a null category.
        NativeCategoryInfo categoryAll = queryCategoryInfoByCategoryName("All");
        insertBookToNativeCateogry(bookInfo, categoryAll);
        
        String bookPath = bookInfo.getBookDirPath();

        // The extension is compared case-insensitively. For example "/sdcard/a.PDF" gives index 7
        // and the substring ".PDF", so the book also joins "PDF". A path with no dot is added only
        // to "All".
        int index = bookPath.lastIndexOf(".");
        if (-1 != index && bookPath.substring(index).equalsIgnoreCase(".pdf")) {
            NativeCategoryInfo categoryPDF = queryCategoryInfoByCategoryName("PDF");
            insertBookToNativeCateogry(bookInfo, categoryPDF);
        }
    }

    /**
     * 此方法向数据库中插入用户自定义的网址
     * 
     * @param websiteInfo
     * @return
     */
    public final Uri insertWebsiteInfo(WebsiteInfo websiteInfo) {
        // 定义返回结果
        Uri uri = null;

        // Returns null for a null site or for a name that is already stored. Otherwise it returns
        // the provider's uri for the new row.
        if (websiteInfo == null) {
            return null;
        }

        // 如果数据库中还没有此条目
        if (!isWebsiteExist(websiteInfo.getWebsiteName())) {
                // A CursorIndexOutOfBoundsException from the insert is caught, and uri stays null.
                try {
                uri = mContext.getContentResolver().insert(
                        DatabaseProvider.CONTENT_URI_WEBSITE,
                        formatVauesFromWebSiteInfo(websiteInfo));
            } catch (CursorIndexOutOfBoundsException e) {
            }
        }

        return uri;
    }

    /**
     * 此方法向数据库中插入用户自定义的分类。
     * 
     * @param categoryInfo 的必要要素
     * @return result: 数据库中是否已经插入成功了这个categoryInfo对象。
     */

    public boolean insertCategory(NativeCategoryInfo categoryInfo) {
        // 返回值
        boolean result = false;
        // No duplicate-name check is made here; isCategoryExist is the check to call first. The
        // result is true when the provider returns a uri.
        if (categoryInfo == null) {
            return false;
        } else {
            Uri uri = mContext.getContentResolver().insert(
                    DatabaseProvider.CONTENT_URI_CATEGORY, 
                    formatVauesFromNativeCategoryInfo(categoryInfo));
            // 如果uri = null 则插入操作失败
            if (uri != null) { // 返回 数据库中是否已经成功插入了数据
                result = true;
            }
        }
        return result;
    }

    /**
     * 此方法将向数据库中插入从设备扫描到的bookInfo 对象列表
     * 
     * @param scannedSDCardBooks
     * @return
     */
    public final int insertBatchBook(ArrayList<BookInfo> scannedSDCardBooks) {
        // 首先判断此list不空
        if (scannedSDCardBooks != null) {
            // 从数据库中查询出所有的书
            ArrayList<BookInfo> myBookList = queryAllBooks();
            // 定义一次插入书的返回结果 并初始化为0
            int resultInsert = 0;

            // 遍历 传入时的所有书籍
            for (BookInfo bookInfo : scannedSDCardBooks) {
                // 如果当前bookInfo 不在数据库中已有的book列表中
                if (!myBookList.contains(bookInfo)) {
                    // 将当前的 bookInfo 设置为不在书架上

                    bookInfo.setIsBookOnShelf(false);
                    // myBookList was read once before the loop, and contains uses BookInfo.equals.
                    // So two equal entries in the scanned list are both sent to insertBook. Each
                    // new book is marked as off the shelf, and its author is set to whatever
                    // EBookFileUtil parses from the file.
                    String bookSourcePath = bookInfo.getBookDirPath();
                    String authorName = EBookFileUtil
                            .parseEpubAthorFromEpubFile(bookSourcePath, mContext);
                    bookInfo.setBookAuthorName(authorName);
                    // 将bookInfo插入到数据库
                    if (insertBook(bookInfo)) {
                        // 如果插入成功，result ++
                        resultInsert++;
                    }
                }

            }
            // 返回此次插入的书籍个数
            return resultInsert;
        }
        // -1 means the list was null, which keeps it apart from 0 books inserted.
        return -1;
    }

    /**
     * 向category中插入book
     * 
     * @param bookInfo
     * @param categoryInfo
     */
    public void insertBookToNativeCateogry(BookInfo bookInfo, NativeCategoryInfo categoryInfo) {

        // Throws instead of returning, so insertBookToAllCategory fails when "All" or "PDF" is
        // missing.
        if (bookInfo == null || categoryInfo == null) {
            throw new IllegalArgumentException("bookInfo is null, OR category is null");
        }

        long bookId = bookInfo.getId();
        String bookList = null;

        // 判断数据库是否存在对应的分类，若存在 则添加bookID到该分类
        if (isCategoryExist(categoryInfo.getCategoryName())) {
            // The stored list is read again instead of using categoryInfo's own list, so the id is
            // added to what is saved now. A category that does not exist is silently skipped.
            Cursor cursor = mContext.getContentResolver().query(
                    DatabaseProvider.CONTENT_URI_CATEGORY, 
                    NativeCategoryInfo.PROJECTION,
                    "category_name" + "=?",
                    new String[] {String.valueOf(categoryInfo.getCategoryName())}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    bookList = cursor.getString(cursor
                            .getColumnIndex("category_book_list"));
                }
                cursor.close();
            }

            // 获得一个由查到book 与加入的book组合的新BookIDList
            String newBookIdList = appendBookId(bookList, bookId);
            // 将加入ID的新列表设置给当前的categoryInfo
            categoryInfo.setBookIdList(newBookIdList);
            
            // The caller's categoryInfo now holds the new list, and the row is found by its name.
            // If the stored list was NULL or empty, appendBookId returns null and null is what
            // gets stored.
            updateLibCategory(categoryInfo);
        }

    }
    
    /**
     * Null or empty lists give false. Otherwise it is true only when ",id," appears in the list.
     */
    public boolean isBookBelongToCategory(String bookListString, long bookID) {
        // 定义返回结果
        boolean result = false;

        if (bookListString == null || TextUtils.isEmpty(bookListString)) {
            result = false;
        } else {
            // Example: id 12 looks for ",12,", so ",3,12,7," gives true and ",112," gives false.
            if



            (bookListString.contains(new StringBuilder(String.valueOf(',')) // 首位增加一个，
                    // 结尾增加一个，
                    // 避免出现部分匹配的结果
                    .append(String.valueOf(bookID)
                            ).append(',').toString())) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns null for a null or empty list, and returns the list unchanged when the id is already
     * in it. Otherwise "id," is added at the end.
     */
    public String appendBookId(String bookList, long bookID) {
        String result = null;
        if (bookList == null || TextUtils.isEmpty(bookList)) {
            result = null;
        } else {
            if (!bookList

            .contains(new StringBuilder(String.valueOf(',')).append(String.valueOf(bookID))
                    .append(',').toString())) {
                // This relies on the list already ending with a comma. Trace ",3,7," with id 12:
                // it gives ",3,7,12,".
                result = new StringBuilder(String.valueOf(bookList)).append(bookID)
                        .append(',').toString();
            } else {
                result = bookList;
            }
        }
        return result;
    }
    
    /**
     * 此方法 用于更新数据库中对应的book信息。 注意，传入的bookInfo 必须在数据库中有对应条目
     * 
     * @param bookInfo
     * @return
     */
    public final synchronized int updateBook(BookInfo bookInfo) {
        // 定义此次更新的结果
        int result = -1;

        // 首先判断传入的bookInfo对象是否为空 和数据库中是否已经存在了
        if (bookInfo == null || !isBookExist(bookInfo)) {
            // 如果为 空 则此方法更新 返回-1
            return result;
        }

        // Only runs after isBookExist found a row with the same name. The row is then chosen by
        // id, which is passed through StringUtil.FormatStringToDB and quoted, for example
        // "_id='7'". The result is the number of rows changed, or -1 when a null book, a missing
        // name or a caught CursorIndexOutOfBoundsException stops the update.
        try {
            result = mContext.getContentResolver().update(
                    DatabaseProvider.CONTENT_URI_BOOK, 
                    formatVauesFromBookInfo(bookInfo),
                    "_id" + "='"
                            + StringUtil.FormatStringToDB(String.valueOf(bookInfo.getId())) + "'",
                    null);
        } catch (CursorIndexOutOfBoundsException e) {
        }
        // 返回结果
        return result;
    }

    /**
     * No existence check is made. A book with no matching id gives 0, and only a null book or a
     * caught CursorIndexOutOfBoundsException leaves -1. Every column from formatVauesFromBookInfo
     * is rewritten.
     */
    public final synchronized int updateBookById(BookInfo bookInfo) {
        // 定义此次更新的结果
        int result = -1;

        if (bookInfo != null) {
            try {

                // 则根据条目具体值的写法 对数据库中的条目进行更新
                result = mContext.getContentResolver().update(
                        DatabaseProvider.CONTENT_URI_BOOK, 
                        formatVauesFromBookInfo(bookInfo),
                        "_id" + "=" + bookInfo.getId(),
                        null);
            } catch (CursorIndexOutOfBoundsException e) {
            }
        }

        return result;
    }

    /**
     * 此方法将更新某个category分类下的名称
     * 
     * @param oldName
     * @param newName
     * @return
     */
    public final int updateLibCategoryName(String oldName, String newName) {
        // result 为返回的结果
        int result = -1;
        // 如果传入的 oldename 或 newname 中有一个为空 则返回-1
        if (oldName == null || newName == null) {
            // -1 for a null name or an unknown old name. Otherwise the result is the number of
            // rows that had the old name. The whole row is rewritten from the fetched object with
            // only its name changed, and no check is made for a clash with the new name.
            return result;
        }
        // 根据oldname 查找到相应的category
        NativeCategoryInfo categoryInfo = queryCategoryInfoByCategoryName(oldName);

        // 如果在数据库中没有找到对应的条目
        if (categoryInfo == null) {
            return result;
        } else {
            // 向条目中放入新值
            categoryInfo.setCategoryName(newName);

            // 将根据旧值更新
            result = mContext.getContentResolver().update(
                    DatabaseProvider.CONTENT_URI_CATEGORY, 
                    formatVauesFromNativeCategoryInfo(categoryInfo),
                    "category_name" + "=?",
                    new String[] {String.valueOf(oldName)});
        }
        // 返回结果
        return result;
    }

    /**
     * 此方法对数据库中的网址进行更新 注意：更新所必须的元素有 ID
     * 
     * @param websiteInfo
     * @return
     */
    public final boolean updateWebsite(WebsiteInfo websiteInfo) {
        // 定义返回结果：数据库中是否已经更新了这条数据
        boolean result = false;
        // 根据ID更新条目
        int rowCount = mContext.getContentResolver().update(
                DatabaseProvider.CONTENT_URI_WEBSITE,
                formatVauesFromWebSiteInfo(websiteInfo),
                "_id" + "=" + websiteInfo.getId(), null);
        // 如果更新成功，
        if (rowCount > 0) {
            // True when at least one row with the site's _id changed. websiteInfo is used without
            // a null check.
            result = true;
        }
        // 返回数据库中是否已经更改这条数据
        return result;

    }
    
    /**
     * Picks the task row by _id. The whole value set, including the "bookId" copy of that id, is
     * written over it.
     */
    public final int updateUpdateTask(NetCategoryInfo netCategoryInfo){
        return mContext.getContentResolver().update(
                DatabaseProvider.CONTENT_URI_UPDATE_TASK, 
                formatValuesFromUpdateTask(netCategoryInfo),
                "_id" + "=" + netCategoryInfo.getId(), 
                null);
    }
    
    /**
     * 此方法根据categoryInfo 的新值 去更新整个categoryInfo 在数据库中的条目 注意 ：传入的categoryInfo应该在数据库中有对应的条目
     * 
     * @param categoryInfo
     * @return int
     */
    public final synchronized int updateLibCategory(NativeCategoryInfo categoryInfo) {
        // 定义返回结果
        int result = -1;
        // 如果 传入的变量不为空
        if (categoryInfo != null) {
            // 根据categoryInfo 的新值 去更新整个categoryInfo 在数据库中的条目
            result = mContext.getContentResolver().update(
                    DatabaseProvider.CONTENT_URI_CATEGORY,
                    formatVauesFromNativeCategoryInfo(categoryInfo),
                    "category_name" + "=?",
                    new String[] {String.valueOf(categoryInfo.getCategoryName())});
        }
        // 返回更新的行数
        return result;
    }

    /**
     * 此方法运用categoryName 来删除数据库中对应的条目
     * 
     * @param categoryName
     * @return
     */
    public final int deleteCategoryByCategoryName(String categoryName) {

        // Returns the number of rows deleted. The book rows themselves are not touched by this
        // call.
        int result = mContext.getContentResolver().delete(
                DatabaseProvider.CONTENT_URI_CATEGORY, 
                "category_name" + "=?",
                new String[] {String.valueOf(categoryName)});

        return result;

    }

    // 使用书的名字 从 某一个collection中 删除相对应的书
    public void removeBookFromCategory(String bookName, NativeCategoryInfo categoryInfo) {
        // A list holding a '^' is read as names, each ending in '^'. Any other list is read as the
        // comma-wrapped ids used by the other category methods. Any text after the last '^' is dropped. For example
        // "a^b^c^" without "b" gives "a^c^". The HashSet drops duplicates and does not keep the
        // stored order.
        String bookNameListStr = "";
        
        // 读取该collection的书名列表，将除bookName以外的书名加入set
        Cursor cursorCollection = mContext.getContentResolver()
                .query(DatabaseProvider.CONTENT_URI_CATEGORY, 
                        NativeCategoryInfo.PROJECTION, 
                        "category_name"
                                + " =?",
                                new String[] {String.valueOf(categoryInfo.getCategoryName())},
                                null);

        if (cursorCollection != null) {
            if (cursorCollection.moveToFirst()) {
                bookNameListStr = cursorCollection.getString(cursorCollection
                        .getColumnIndex("category_book_list"));
            }
            cursorCollection.close();
        }
        
        // The id-list branch: the book is found by name and ",id," is removed from the stored
        // list. A missing row leaves the list as "", which also takes this branch. If no book has
        // the name, nothing is written.
        if (bookNameListStr != null && bookNameListStr.indexOf('^') == -1) {
            BookInfo book = queryBookByBookName(bookName);
            if (book != null) {
                categoryInfo.setBookIdList(deleteIDFromIDString(book.getId(), bookNameListStr));
                updateLibCategory(categoryInfo);
            }
            return;
        }
        
        Set<String> booksNameSet = new HashSet<String>();
        
        // A NULL stored list skips the parse and ends up being written back as "".
        if (bookNameListStr != null) {
            int end = -1;
            int length = bookNameListStr.length();
            for (int i = 0; i < length; i ++) {
                // Each '^' ends one name that starts after the previous '^'. Each name is trimmed
                // before it is compared and before it is kept.
                if (bookNameListStr.charAt(i) == '^') {
                    int start = end + 1;
                    end = i;
                    String tag = bookNameListStr.substring(start, end).trim();
                    if (!tag.equals(bookName)) {
                        booksNameSet.add(bookNameListStr.substring(start, end).trim());
                    }
                }
            }
        }
        
        // Rebuilt from the set with a "^" after every name. When no names are left, "" is stored.
        bookNameListStr = "";
        
        Iterator<String> iter = booksNameSet.iterator();
        while (iter.hasNext()) {
            bookNameListStr = new StringBuilder(String.valueOf(bookNameListStr))
            .append(iter.next().toString().trim()).append("^").toString();
        }

        // 更新该collection
        categoryInfo.setBookIdList(bookNameListStr);
        // The row is found by the category name through updateLibCategory.
        updateLibCategory(categoryInfo);
    }
    
    // 使用书的名字 从数据库中删除相对应的书
    public int deleteBookByBookName(String bookName) {
        // Deletes every row with this exact name. This method does not remove the ids from
        // category lists.
        int result = mContext.getContentResolver().delete(
                DatabaseProvider.CONTENT_URI_BOOK, 
                "book_name" + "=?",
                new String[] {String.valueOf(bookName)});

        return result;
    }
    
    // 使用书的路径 从数据库中删除相对应的书
    public int deleteBookByBookStoragePath(String bookStoragePath) {
        // Deletes by exact stored path. Category lists keep any ids these rows had.
        int result = mContext.getContentResolver().delete(
                DatabaseProvider.CONTENT_URI_BOOK, 
                "book_dir_path" + "=?",
                new String[] {String.valueOf(bookStoragePath)});

        return result;
    }

    /**
     * 从分类的bookID列表中删除对应的bookID
     * 
     * @param bookID
     * @param categoryInfo
     */
        public void deleteBookFromCategory(long bookID, NativeCategoryInfo categoryInfo) {
        // Uses the list held by categoryInfo and does not read the stored row again, so the row
        // ends up with that object's list minus this id.
        String bookIdListString = null;
        bookIdListString = categoryInfo.getBookIdList();
        if (bookIdListString != null) {
            // 从 bookIdArrayList 中删除 bookInfo的ID
            categoryInfo.setBookIdList(deleteIDFromIDString(bookID, bookIdListString));
        }
        // The write happens even when the list was null, so the row is rewritten from the object
        // as it is.
        updateLibCategory(categoryInfo);
    }
    
     public void deleteBookFromCategory(BookInfo bookInfo, NativeCategoryInfo categoryInfo) {
        String bookIdListString = null;

        // Same as the long overload, using bookInfo.getId(). bookInfo must not be null when the
        // list is non-null.
        bookIdListString = categoryInfo.getBookIdList();
        if (bookIdListString != null) {
            // 从 bookIdArrayList 中删除 bookInfo的ID
            categoryInfo.setBookIdList(deleteIDFromIDString(bookInfo.getId(), bookIdListString));
        }
        updateLibCategory(categoryInfo);
    }
     
     public String deleteIDFromIDString(long id, String idString){
        if (idString != null) {
            // For id 12 the target is "12," and the delimited target is ",12,".
            String targetString = new StringBuilder(String.valueOf(String.valueOf(id))).append(',').toString();
            // Replacing with a single "," keeps the separator of the neighbour: ",3,12,7," becomes
            // ",3,7,". String.replace removes every occurrence, and a null or non-matching list
            // comes back unchanged.
            String delimitedTarget = new StringBuilder(String.valueOf(',')).append(targetString)
                    .toString();
            // 判断当前 idString 中是否包含这个ID
            if (idString.contains(delimitedTarget)) {
                // 删去这个ID，保留前面的分隔符
                idString = idString.replace(delimitedTarget, ",");
            }
        }
        return idString;
     }
    
     /*
      * 从某一个collection中 删除相对应的书
      */
     public void removeBookFromCategory(BookInfo bookInfo, NativeCategoryInfo categoryInfo) {
         // Same list handling as the String overload, matching on bookInfo's name or id.
         String bookNameListStr = "";
         
         // 读取该collection的书名列表，将除该书书名以外的书名加入set
         Cursor cursorCollection = mContext.getContentResolver()
                 .query(DatabaseProvider.CONTENT_URI_CATEGORY, 
                         NativeCategoryInfo.PROJECTION, 
                         "category_name"
                                 + " =?",
                                 new String[] {String.valueOf(categoryInfo.getCategoryName())},
                                 null);

         if (cursorCollection != null) {
             if (cursorCollection.moveToFirst()) {
                 bookNameListStr = cursorCollection.getString(cursorCollection
                         .getColumnIndex("category_book_list"));
             }
             cursorCollection.close();
         }
         
         // Unlike the String overload, no lookup by name is needed here, because bookInfo already
         // carries the id.
         if (bookNameListStr != null && bookNameListStr.indexOf('^') == -1) {
             categoryInfo.setBookIdList(deleteIDFromIDString(bookInfo.getId(), bookNameListStr));
             updateLibCategory(categoryInfo);
             return;
         }
         
         Set<String> booksNameSet = new HashSet<String>();
         
         if (bookNameListStr != null) {
             int end = -1;
             int length = bookNameListStr.length();
             for (int i = 0; i < length; i ++) {
                 if (bookNameListStr.charAt(i) == '^') {
                     int start = end + 1;
                     end = i;
                     String tag = bookNameListStr.substring(start, end).trim();
                     // Names are compared with bookInfo's name, so all entries with that name,
                     // after trimming, are dropped.
                     if (!tag.equals(bookInfo.getBookName())) {
                         booksNameSet.add(bookNameListStr.substring(start, end).trim());
                     }
                 }
             }
         }
         
         bookNameListStr = "";
         
         Iterator<String> iter = booksNameSet.iterator();
         while (iter.hasNext()) {
             bookNameListStr = new StringBuilder(String.valueOf(bookNameListStr))
             .append(iter.next().toString().trim()).append("^").toString();
         }

         // 更新该collection
         categoryInfo.setBookIdList(bookNameListStr);

         // The row is found by the category name through updateLibCategory.
         updateLibCategory(categoryInfo);
     }


    /**
     * 此方法从数据库中删除传入的网址
     * 
     * @param websiteURL
     * @return
     */
    public int deleteWebsiteByWebsiteURL(String websiteURL) {
        // Removes every site row whose url equals the argument exactly, and returns how many were
        // removed.
        int result = mContext.getContentResolver().delete(
                DatabaseProvider.CONTENT_URI_WEBSITE, 
                "website_url" + "=?",
                new String[] {String.valueOf(websiteURL)});
        return result;
    }
    
    public int deleteWebsiteById(int websiteID) {
        // The int id is put straight into the selection, as "_id=5". Returns the number of rows
        // removed.
        int result = mContext.getContentResolver().delete(
                DatabaseProvider.CONTENT_URI_WEBSITE, 
                "_id" + "=" + websiteID, null);
        return result;
    }
    
    public int deleteUpdateTaskById(int taskId) {
        // Same id-based delete as deleteWebsiteById, on the update-task table.
        int result = mContext.getContentResolver().delete(
                DatabaseProvider.CONTENT_URI_UPDATE_TASK, 
                "_id" + "=" + taskId, null);
        return result;
    }
    
    public int deleteUpdateTaskByBookName(String bookName) {
        // Task rows are matched on their title column against the given book name.
        int result = mContext.getContentResolver().delete(
                DatabaseProvider.CONTENT_URI_UPDATE_TASK, 
                "title" + "=?", new String[] {String.valueOf(bookName)});
        return result;
    }

    /*
     * reverse the bookList, if the old id-list contains the book, then delete it , if not, then append it
     */
    public String reverseBookIdListString(String oldBookListString, long ID) {
        // Toggles the id. With ",3,12," and id 12 it gives ",3,"; with id 7 it gives ",3,12,7,". A
        // null or empty old list is not a member, so appendBookId returns null for it.
        String newBookListString = "";
        if (isBookBelongToCategory(oldBookListString, ID)) {
            newBookListString = deleteIDFromIDString(ID, oldBookListString);
        } else {
            newBookListString = appendBookId(oldBookListString, ID);
        }
        return newBookListString;
    }
    
    
}
