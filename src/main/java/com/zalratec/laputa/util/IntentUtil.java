/*
 * Holds request-code constants, one activity class name, and an enum with three predicates that
 * tell which screen a collection flow started from.
 */
package com.zalratec.laputa.util;

/**
 * The request codes below use the distinct values 0 to 7, so a result handler can tell each origin
 * apart; any new code needs an unused value.
 */
public class IntentUtil {

    /**
     * The class name is kept as a plain string, so renaming that activity is not caught at compile
     * time.
     */
    public static final String CLASS_NAME_GLOBAL_SEARCH_ACTIVITY = "com.zalratec.laputa.client.ui.GlobalSearchActivity";


    /**
     * 书架阅读书的RequestCode
     */
    public static final int REQUEST_CODE_BOOK_SHELF_READ_BOOK = 0;

    /**
     * 书架 显示书的信息的RequestCode
     */
    public static final int REQUEST_CODE_BOOK_SHELF_SHOW_BOOKINFO = 1;

    /**
     * 书架 选择图片的RequestCode
     */
    public static final int REQUEST_CODE_BOOK_SHELF_SELECT_PICTURE = 2;

    /**
     * 书架 ＝＝》 收藏
     */
    public static final int REQUEST_CODE_BOOK_SHELF_COLLECTION_FOR_SHLEF = 3;


    /**
     * 书架 导入书籍的RequestCode
     */
    public static final int REQUEST_CODE_BOOK_SHELF_IMPORT_BOOKS = 4;


    /**
     * 列表 ＝＝》 收藏
     */
    public static final int REQUEST_CODE_BOOK_LIST_COLLECTION_FOR_LIST = 5;

    /**
     * 编辑 ＝＝》 收藏
     */
    public static final int REQUEST_CODE_EDIT_LIST_COLLECTION_FOR_EDIT = 6;

    /**
     * 收藏 ＝＝》 子菜单
     */
    public static final int REQUEST_CODE_COLLECTION_TO_SUB_MENU = 7;


    public static enum COLLECTION_COME_FROM_TYPE {
        COME_FROM_SHELF,
        COME_FROM_LIST,
        COME_FROM_EDIT
    }

    /**
     * Each predicate compares with ==, which is exact for enum constants; a null type makes all
     * three return false.
     */
    public static boolean isComeFromEditActivity(COLLECTION_COME_FROM_TYPE type) {
        return type == COLLECTION_COME_FROM_TYPE.COME_FROM_EDIT;
    }

    public static boolean isComeFromShelfActivity(COLLECTION_COME_FROM_TYPE type) {
        return type == COLLECTION_COME_FROM_TYPE.COME_FROM_SHELF;
    }

    public static boolean isComeFromListActivity(COLLECTION_COME_FROM_TYPE type) {
        return type == COLLECTION_COME_FROM_TYPE.COME_FROM_LIST;
    }
}
