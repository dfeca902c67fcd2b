package com.zalratec.laputa.manager;

import com.zalratec.laputa.model.netdata.NetCategoryInfo;

import java.util.ArrayList;

public class DailyRecommendBookManager {
    private static DailyRecommendBookManager sInstance = null;

    /**
     * Stored as the caller's own list, not a copy, so later changes to that list show through
     * here.
     */
    private ArrayList<NetCategoryInfo> dailyRecommendBookList;

    DailyRecommendBookManager() {
    }

    public static DailyRecommendBookManager getInstance() {
        if (sInstance == null) {
            sInstance = new DailyRecommendBookManager();
        }
        return sInstance;
    }

    /**
     * use this to set book list
     */
    public void setDailyRecommendBookList(ArrayList<NetCategoryInfo> dailyRecommendBookList) {
        this.dailyRecommendBookList = dailyRecommendBookList;
    }

    public ArrayList<NetCategoryInfo> getDailyRecommendBookList() {
        return dailyRecommendBookList;
    }

    public boolean loadDailyRecommendBooksFromServer(){
        return true;
    }

    /**
     * whether has recommend Book is prepared.
     * @return true if the list is neither null nor empty
     */
    public boolean hasRecommendBookPrepared(){
        // A null list and an empty list both count as not prepared.
        return !(dailyRecommendBookList == null || dailyRecommendBookList.size() == 0);
    }

    /**
     * get size of dailyRecommendBookList
     * @return if list is null return 0
     */
    public int getBookListSize(){
        return hasRecommendBookPrepared() ? dailyRecommendBookList.size() : 0;
    }
    /**
     * @param index position in the book list
     * @return the book at index, or null if no books are prepared
     */
    public NetCategoryInfo getIndexBook(int index) {
        // When books are prepared, an index outside 0 to size-1 throws from ArrayList.get.
        return hasRecommendBookPrepared() ? dailyRecommendBookList.get(index) : null;
    }
}
