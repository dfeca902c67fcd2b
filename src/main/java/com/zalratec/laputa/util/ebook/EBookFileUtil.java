/*
 * Reads a book file's metadata through the FBReader Book class and returns the first author's
 * display name for EPUB files, or "Unknown" for other files and for EPUBs with no usable author.
 * For a PDF with a non-null context, it also stores a null cover on the Book before the author
 * check.
 */
package com.zalratec.laputa.util.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;

public class EBookFileUtil {
    
    public static final int BOOK_COVER_WIDTH = 130;
    public static final int BOOK_COVER_HEIGHT = 160;
    
    private static final String BOOK_DEFAULT_AUTHOR_NAME = "Unknown";
    
    public static String getDefaultAuthorName() {
        return BOOK_DEFAULT_AUTHOR_NAME;
    }
    
    /**
     * Returns null for a null path, not the default name. Otherwise the metadata is read for every
     * extension, even when only the default name comes back. The type tests are plain suffix
     * matches on the lower-cased, trimmed path.
     */
    static public String parseEpubAthorFromEpubFile(String filePath, Context context) {
        
        String author = BOOK_DEFAULT_AUTHOR_NAME;
        
        if(null == filePath) {
            return null;
        }

        Book book = new Book(new ZLPhysicalFile(new File(filePath)));
        book.readMetaInfo();

        // PDF pages are not rendered, so no cover bitmap is ever available here
        final String bookFile = filePath.toLowerCase().trim();
        if (bookFile.endsWith("pdf")&&context!=null) {
            Bitmap bitmap = null;
            boolean isSucess = false;

            try {
                if (isSucess && bitmap.getWidth() > 0) {
                    book.saveCover(bitmap);
                } else {
                    book.saveCover(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                book.saveCover(null);
            }
        }

        // Only EPUB files get an author lookup, so "a.PDF" or "a.txt" yields "Unknown" even if the
        // metadata names an author.
        if (!bookFile.endsWith("epub")) {
            return BOOK_DEFAULT_AUTHOR_NAME;
        }

        // Only the first author is used, and a null or empty display name falls back to the
        // default.
        if (book.authors().size() > 0) {
            author = book.authors().get(0).DisplayName;

            if (TextUtils.isEmpty(author)) {
                author = BOOK_DEFAULT_AUTHOR_NAME;
            }
        } else {
            author = BOOK_DEFAULT_AUTHOR_NAME;
        }

        return author;
    }
}
