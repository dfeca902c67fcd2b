/*
 * Turns a collection name into a bit mask of the actions allowed on it and says whether books may
 * be moved into it. "All", "Author" and "Recent Read" get no rights, and "My Favorites" gets edit
 * only. Any other name, "PDF" included, gets rename, edit and delete, which is 7. Books may be
 * moved into any collection except "All" and "Recent Read".
 */
package com.zalratec.laputa.client.business.impl;

import android.content.Context;
import android.text.TextUtils;

public class LibCategoryPermissionManager{
    private static LibCategoryPermissionManager sInstance;

    public static final String CATEGORY_ALL = "All";
    public static final String CATEGORY_MY_FAVORITES = "My Favorites";
    public static final String CATEGORY_AUTHOR = "Author";
    public static final String CATEGORY_RECENT_READ = "Recent Read";
    public static final String CATEGORY_PDF = "PDF";

    /**
     * The Context is accepted but not used.
     */
    LibCategoryPermissionManager(Context context) {

    }

    public static LibCategoryPermissionManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new LibCategoryPermissionManager(c);
        }
        return sInstance;
    }

    public int queryPermissionMatchName(String categoryName) {
        int result = PermissionControl.PERMISSION_DISABLE;

        // A null or empty name returns 0, meaning no rights.
        if (categoryName == null || TextUtils.isEmpty(categoryName)) {
            return result;
        }

        if (categoryName.equals(CATEGORY_ALL)){
            result = result | PermissionControl.PERMISSION_DISABLE;
        }else if(categoryName.equals(CATEGORY_AUTHOR)){
            result = result | PermissionControl.PERMISSION_DISABLE;
        }else if(categoryName.equals(CATEGORY_RECENT_READ)){
            result = result | PermissionControl.PERMISSION_DISABLE;
        }else if(categoryName.equals(CATEGORY_MY_FAVORITES)){
            result = result | PermissionControl.PERMISSION_ENABLE_EDIT;
        }else{
            // For "Fiction" the mask is 1 | 2 | 4 = 7, so callers can test a single right with &.
            result = result | PermissionControl.PERMISSION_ENABLE_RENAME | PermissionControl.PERMISSION_ENABLE_EDIT
                    | PermissionControl.PERMISSION_ENABLE_DELETE;
        }
        return result;
    }

    /**
     * Each flag is a separate bit, so the flags combine with | and can be tested with &.
     */
    public class PermissionControl {
        public static final int PERMISSION_DISABLE = 0;
        public static final int PERMISSION_ENABLE_RENAME = 1;
        public static final int PERMISSION_ENABLE_EDIT = 1 << 1;
        public static final int PERMISSION_ENABLE_DELETE = 1 << 2;

    }

    public static boolean isCollectionAllowMoveBookInto(String collecitonName){
        // The match is exact and case-sensitive, and a null name throws NullPointerException.
        if(collecitonName.equals(LibCategoryPermissionManager.CATEGORY_ALL) || collecitonName.equals(LibCategoryPermissionManager.CATEGORY_RECENT_READ)){
            return false;
        }else{
            return true;
        }
    }
}
