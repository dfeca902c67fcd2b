/*
 * Maps the app's folder layout on external storage and runs file operations on it. Every path
 * grows from the external storage root plus a "LaputaBooks" folder, where each book has its own
 * folder holding Name.epub and pic.png, next to the image cache, shelf, bookmark and Import
 * folders. Most path getters create the folder they return and put a .nomedia file in it, so even
 * reading a path has disk side effects. Other methods scan folders for epub books into BookInfo
 * records, copy imported books over existing ones, rename or delete book files and folders, and
 * save or load cached bitmaps. The name helpers split file names into base name and extension for
 * the renaming code.
 */
package com.zalratec.laputa.util.sdcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.util.FileSystemUtil;
import com.zalratec.laputa.util.StorageHelper;
import com.zalratec.laputa.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SDCardIO {
    private static String TAG = SDCardIO.class.getSimpleName();
    /**
     * Resolved once at class load through StorageHelper, and every path below is built from it, so
     * it must stay declared before LAPUTA_BOOKMARK_DIR_PATH.
     */
    private static final String ROOT_EXTERNAL_STORAGE_PATH = StorageHelper.getExternalStorageDirectory().getPath();
    private static final String FOLDER_NAME_IMPORT = "Import";
    private static final String LAPUTA_CACHE_DIR_NAME = "LaputaBooks";
    private static final String EXPANDED_NAME_EPUB = ".epub";
    private static final String EXPANDED_NAME_PIC = "pic.png";
    private static final String LAPUTA_BOOKMARK_DIR_NAME = "BookmarkBackup";
    /**
     * Computed during class initialization by calling getLaputaRootPath, which reads
     * ROOT_EXTERNAL_STORAGE_PATH; moved above that field, it would see null and give
     * "null/LaputaBooks/BookmarkBackup". Loading the class therefore also creates the root folder
     * and its .nomedia file.
     */
    private static final String LAPUTA_BOOKMARK_DIR_PATH = getLaputaRootPath() + File.separator + LAPUTA_BOOKMARK_DIR_NAME;
    private static final String IMPORT_CACHE_DIR_NAME = "Import";
    private static final String IMAGE_CACHE_DIR_NAME = "Image";
    private static final String EXPANDED_NAME_NOMEDIA = ".nomedia";
    private static final String IMAGE_CACHE_DAILY_RECOMMEND_DIR = "DailyImage";
    private static final String IMAGE_CACHE_OTHER_DIR = "OtherImage";
    private static final String SHELF_CACHE_DIR_NAME = "shelves";

    private static ArrayList<String> nameArrayList;
    private static ArrayList<String> pathArrayList;

    /**
     * 获取外部存储目录
     *
     * @return
     */
    public static String getRootStoragePath() {
        return ROOT_EXTERNAL_STORAGE_PATH;
    }

    /**
     * Only checks for the folder and never creates it, unlike getLaputaRootPath.
     */
    public static boolean isLaputaRootDirExist() {
        String targeDirPath = new StringBuilder().append(ROOT_EXTERNAL_STORAGE_PATH)
                .append(File.separator).append(LAPUTA_CACHE_DIR_NAME).toString();
        File file = new File(targeDirPath);
        return file.exists();
    }

    /**
     * Each call creates the root folder and its .nomedia file if they are missing; the boolean
     * from ensureDirNoMediaFile is ignored, so the path is returned even when creation failed.
     */
    public static String getLaputaRootPath() {
        String targeDirPath = new StringBuilder().append(ROOT_EXTERNAL_STORAGE_PATH)
                .append(File.separator).append(LAPUTA_CACHE_DIR_NAME).toString();
        ensureDirNoMediaFile(targeDirPath);
        return targeDirPath;
    }

    public static String getShelfBookCacheDir() {
        String targeDirPath = new StringBuilder().append(getLaputaRootPath())
                .append(File.separator).append(SHELF_CACHE_DIR_NAME).toString();
        ensureDirNoMediaFile(targeDirPath);
        return targeDirPath;
    }

    public static String getImageCacheDirPath() {
        String targeDirPath = new StringBuilder().append(getLaputaRootPath())
                .append(File.separator).append(IMAGE_CACHE_DIR_NAME).toString();
        ensureDirNoMediaFile(targeDirPath);
        return targeDirPath;
    }

    public static String getDailyRecommendImageCacheDirPath() {
        // The getters chain, so this call first runs getImageCacheDirPath and getLaputaRootPath,
        // creating each level from the outside in before this inner folder.
        String targeDirPath = new StringBuilder().append(getImageCacheDirPath())
                .append(File.separator).append(IMAGE_CACHE_DAILY_RECOMMEND_DIR).toString();
        ensureDirNoMediaFile(targeDirPath);
        return targeDirPath;
    }

    public static String getDailyRecommendCacheImageFilePath(String imageURL) {
        // The file name is the URL's decimal hashCode with no extension, which can be negative,
        // such as "-1234"; two URLs with the same hash share one file.
        return new StringBuilder().append(getDailyRecommendImageCacheDirPath())
                .append(File.separator).append(imageURL.hashCode()).toString();
    }

    public static String getOtherImageCachedDirPath() {
        String targeDirPath = new StringBuilder().append(getImageCacheDirPath())
                .append(File.separator).append(IMAGE_CACHE_OTHER_DIR).
                        append(File.separator).toString();
        ensureDirNoMediaFile(targeDirPath);
        return targeDirPath;
    }

    public static String getOtherImageCacheFilePath(String imageURL) {
        return new StringBuilder().append(getOtherImageCachedDirPath())
                .append(File.separator).append(imageURL.hashCode()).toString();
    }

    /**
     * 根据书名获取以书名为名字的文件夹路径
     *
     * @param bookName
     * @return
     */
    public static String getNativeBookDir(String bookName) {
        // The book name goes through StringUtil.checkFileName before it names the folder, and the
        // folder plus its .nomedia file are created as a side effect.
        bookName = StringUtil.checkFileName(bookName);
        String targetDirPath = new StringBuilder().append(getLaputaRootPath())
                .append(File.separator).append(bookName).toString();
        ensureDirNoMediaFile(targetDirPath);
        return targetDirPath;
    }

    public static String getNativeBookCoverImagePath(String bookName) {
        bookName = StringUtil.checkFileName(bookName);
        // The cover is always pic.png inside the book folder, for example
        // LaputaBooks/Moby/pic.png.
        return new StringBuilder().append(getNativeBookDir(bookName))
                .append(File.separator).append(EXPANDED_NAME_PIC).toString();
    }

    public static String getNativeBookEpubFilePath(String bookName) {
        bookName = StringUtil.checkFileName(bookName);
        // The epub takes the book's own name inside its folder, for example
        // LaputaBooks/Moby/Moby.epub.
        return new StringBuilder().append(getNativeBookDir(bookName)).append(File.separator)
                .append(bookName).append(EXPANDED_NAME_EPUB).toString();
    }

    public static String getNativeBookTempEpubFilePath(String bookName) {
        bookName = StringUtil.checkFileName(bookName);
        return new StringBuilder().append(getNativeBookDir(bookName)).append(File.separator)
                .append(bookName).append(".tmp").toString();
    }

    public static String getNativeBookTempImagePath(String bookName) {
        bookName = StringUtil.checkFileName(bookName);
        // Creates an empty pic.png.tmp before returning the path; getNativeBookDir runs while the
        // argument is built, so the folder already exists when createNewFile is called.
        ensureFile(new StringBuilder().append(getNativeBookDir(bookName)).append(File.separator)
                .append(EXPANDED_NAME_PIC).append(".tmp").toString());
        return new StringBuilder().append(getNativeBookDir(bookName)).append(File.separator)
                .append(EXPANDED_NAME_PIC).append(".tmp").toString();
    }

    public static Bitmap getBitmapFromCachedFile(String cachedFilePath) {
        cachedFilePath = StringUtil.checkFileName(cachedFilePath);
        Bitmap resultBitmap = null;
        File file = new File(cachedFilePath);
        // Returns null both when the file is missing and when BitmapFactory cannot decode it.
        if (file.exists()) {
            resultBitmap = BitmapFactory.decodeFile(cachedFilePath);
        }
        return resultBitmap;
    }


    /**
     * Unlike the other members this is an instance method; getLaputaRootPath already creates the
     * folder, so ensureDir here only confirms it.
     */
    public void ensureLaputaRootDir() {
        // ensure laputa root directory
        String dirPath = getLaputaRootPath();
        ensureDir(dirPath);
    }

    /*
     * Ensure the targe directory exist
     * @return true if the directory exists or was created
     */
    public static boolean ensureDir(String dirAbsolutePath) {
        boolean result = false;
        dirAbsolutePath = StringUtil.checkFileName(dirAbsolutePath);
        File file = new File(dirAbsolutePath);

        // mkdirs also creates missing parent folders; an existing path counts as success even if
        // it is a regular file.
        if (!file.exists()) {
            result = file.mkdirs();
        } else {
            result = true;
        }
        return result;
    }

    /*
    * ensure the targe file exist
    * @return true if the file exists or was created
    */
    public static boolean ensureFile(String fileAbsolutePath) {
        boolean result = false;
        fileAbsolutePath = StringUtil.checkFileName(fileAbsolutePath);
        File file = new File(fileAbsolutePath);
        if (!file.exists()) {
            try {
                // Yields false if the file already exists at that moment, and stays false when an
                // IOException is thrown, for example when the parent folder is missing.
                result = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            result = true;
        }
        return result;
    }

    public static boolean ensureDirNoMediaFile(String dirAbsolutePath) {
        boolean result = false;
        dirAbsolutePath = StringUtil.checkFileName(dirAbsolutePath);
        if (ensureDir(dirAbsolutePath)) {
            // A .nomedia file tells the Android media scanner to skip the folder, so cached covers
            // and images stay out of gallery apps.
            File noMediaFile = new File(dirAbsolutePath, EXPANDED_NAME_NOMEDIA);
            if (noMediaFile.exists()) {
                result = true;
            } else {
                try {
                    result = noMediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * ensure book mark dir exists
     */
    public static boolean ensureDirBookMark() {
        // Returns true whether or not ensureDir succeeded.
        ensureDir(LAPUTA_BOOKMARK_DIR_PATH);
        return true;
    }

    /**
     * get book mark dir path
     */
    public static String getBookMarkDirPath() {
        ensureDir(LAPUTA_BOOKMARK_DIR_PATH);
        return LAPUTA_BOOKMARK_DIR_PATH;
    }

    /**
     * get book mark file path
     */
    public static String getBookMarkFilePath(String fileName) {
        // Builds the path without creating the folder; call getBookMarkDirPath or
        // ensureDirBookMark before writing to it.
        fileName = StringUtil.checkFileName(fileName);
        return new StringBuilder().append(LAPUTA_BOOKMARK_DIR_PATH)
                .append(File.separator).append(fileName).toString();
    }

    public static ArrayList<String> getNameList() {
        return nameArrayList;
    }

    public static ArrayList<String> getPathList() {
        return pathArrayList;
    }

    /**
     * check whether the directory is a book directory holding an epub file
     *
     * @return false for the import directory
     */
    private static boolean isEpubBookDir(String dirPath) {
        dirPath = StringUtil.checkFileName(dirPath);
        boolean flag = false;
        // The test is a substring match on the whole path, so any path containing "Import", such
        // as ".../ImportedNovels", is also treated as not a book folder.
        if (dirPath.contains(FOLDER_NAME_IMPORT)) {
            flag = false;
        } else {
            File file = new File(dirPath);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Matches the all-lowercase and all-uppercase extensions only, so "Book.Epub"
                    // is not found here, while sEpubFileFilter accepts any case.
                    if (files[i].getName().endsWith(EXPANDED_NAME_EPUB)
                            || files[i].getName().endsWith(".EPUB")) {
                        return true;
                    }
                }
            }

        }
        return flag;
    }

    private static FileFilter sEpubFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Lowercasing the absolute path lets ".epub", ".EPUB" and ".Epub" all pass; only the
            // end of the path is tested.
            return pathname.getAbsolutePath().toLowerCase().endsWith(EXPANDED_NAME_EPUB);
        }
    };

    public static File[] filterEpubFiles(String dir) {
        dir = StringUtil.checkFileName(dir);
        File file = new File(dir);
        // listFiles returns null when the path is not a readable folder, so callers must handle
        // null.
        return file.listFiles(sEpubFileFilter);
    }

    public static ArrayList<BookInfo> searchFiles(String filePath) {
        filePath = StringUtil.checkFileName(filePath);

        ArrayList<BookInfo> localSDCardList = new ArrayList<BookInfo>();
        // Each child folder that holds an epub counts as one book, and the folder name becomes the
        // book name.
        File localFile = new File(filePath + "/");
        File[] files = localFile.listFiles();
        if (files != null) {
            int len = files.length;
            for (int i = 0; i < len; i++) {
                if (isEpubBookDir(files[i].getPath())) {
                    BookInfo book = new BookInfo();
                    String bookName = files[i].getName();
                    book.setBookName(bookName);
                    // The epub and cover paths are built under the Laputa root rather than under
                    // filePath, so they point at real files only when filePath is that root;
                    // getNativeBookDir also makes sure the folder and its .nomedia exist.
                    book.setBookDirPath(getNativeBookEpubFilePath(bookName));
                    book.setBookCoverPath(getNativeBookCoverImagePath(bookName));
                    book.setBookCoverDownloadURL(null);
                    book.setIsBookOnShelf(true);
                    book.setBookType(1);
                    book.setBookSourceWebsite("http://www.feedbooks.com");
                    localSDCardList.add(book);

                }
            }
        }
        return localSDCardList;
    }

    public static boolean deleteFileByFilePath(String filePath) {
        boolean flag = true;
        filePath = StringUtil.checkFileName(filePath);
        File deletefile = new File(filePath);
        // Only direct children are deleted; a child that is a non-empty folder fails to delete,
        // which sets flag to false and leaves the parent undeletable too.
        if(deletefile.isDirectory()){
            File[] fileChildren = deletefile.listFiles();
            for(int i = 0; i < fileChildren.length; i++){
                File chileFile = fileChildren[i];
                if(chileFile.exists()){
                    if (!chileFile.delete()) {
                        flag = false;
                    }
                }
            }
            if (!deletefile.delete()) {
                flag = false;
            }
            return flag;
        }else{
            // Whether the file of the path exists
            if (deletefile.isFile() && deletefile.exists()) {
                if (!deletefile.delete()) {
                    flag = false;
                }
                return flag;
            }
        }
        return flag;
    }

    public static void copyFile(String srcPath, String destPath) {
        FileSystemUtil.copyFile(srcPath, destPath);
    }


    public static boolean isSDCardPrepared() {
        boolean result = true;
        String state = StorageHelper.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as prepared, so a read-only mount (MEDIA_MOUNTED_READ_ONLY)
        // returns false.
        result = (Environment.MEDIA_MOUNTED.equals(state));
        return result;
    }

    /**
     * 拷贝重名文件时书的名字
     *
     * @return
     */
    public static boolean copyAndOverwriteEpubBook(String sameBookName) {
        boolean status = true;
        sameBookName = StringUtil.checkFileName(sameBookName);
        String copyName = sameBookName;
        if (copyName == null) {
            status = false;
        }

        // The book folder's epub, cover and .nomedia are removed first, so the copy below lands in
        // a folder without the old book's files.
        File fileEpub = new File(new StringBuilder().append(getLaputaRootPath())
                .append(File.separator).append(copyName).append(File.separator).append
                        (copyName).append(EXPANDED_NAME_EPUB).toString());
        File fileImage = new File(new StringBuilder().append(getLaputaRootPath())
                .append(File.separator).append(copyName).append(File.separator).append
                        (EXPANDED_NAME_PIC).toString());
        File fileNoMedia = new File(new StringBuilder().append(getLaputaRootPath())
                .append(File.separator).append(copyName).append(File.separator).append
                        (EXPANDED_NAME_NOMEDIA).toString());

        if (fileEpub.exists()) {
            fileEpub.delete();
        }
        if (fileImage.exists()) {
            fileImage.delete();
        }
        if (fileNoMedia.exists()) {
            fileNoMedia.delete();
        }

        // Copies from LaputaBooks/Import/Name.epub to LaputaBooks/Name/Name.epub; the returned
        // status does not reflect whether the copy succeeded.
        copyFile(new StringBuilder().append(getLaputaRootPath())
                        .append(File.separator).append(FOLDER_NAME_IMPORT).append(File.separator)
                        .append(copyName).append(EXPANDED_NAME_EPUB).toString(),
                new StringBuilder().append(getLaputaRootPath())
                        .append(File.separator).append(copyName).append(File.separator)
                        .append(copyName).append(EXPANDED_NAME_EPUB).toString());

        return status;
    }

    /**
     * 打开文件夹，得到文件夹下的文件列表
     *
     * @return
     */
    public static File[] openDir(String dirAbsolutePath) {
        File[] files = null;
        // Returns null for a null or empty path and for any path that is not a folder.
        if (TextUtils.isEmpty(dirAbsolutePath)) {
            return files;
        }
        File file = new File(dirAbsolutePath);
        if (file.isDirectory()) {
            files = file.listFiles();
        }
        return files;
    }

    public static String cutFileEpubChars(String originalFileName) {
        if (originalFileName == null) {
            return null;
        }
        originalFileName = originalFileName.trim();
        String result = null;
        // Only the last extension is removed: "a.b.epub" gives "a.b", and ".epub" gives "".
        int index = originalFileName.lastIndexOf(".");
        if (index != -1) {
            result = originalFileName.substring(0, index);
        } else {
            result = originalFileName;
        }
        return result;
    }

    public static String getFileNameFromPath(String path) {
        String fileName = null;
        if (path == null) {
            return null;
        }
        try {
            path = path.trim();
            int len = path.length();
            int startIndex = 0;
            // startIndex follows the last "/", while endIndex is the last "." anywhere in the
            // path; "/books/Moby.epub" gives "Moby", but "/a.b/c" has start 5 and end 2, so
            // substring throws and the empty catch leaves null.
            if (path.contains("/")) {
                startIndex = path.lastIndexOf("/") + 1;
            }
            int endIndex = path.lastIndexOf(".");
            if (endIndex != -1) {
                fileName = path.substring(startIndex, endIndex);
            } else {
                fileName = path.substring(startIndex);
            }
        } catch (Exception e) {

        }
        return fileName;
    }

    public static String getFileNameDotChars(String originalFileName) {
        if (originalFileName == null) {
            return null;
        }
        originalFileName = originalFileName.trim();
        String result = null;
        // Returns the extension with its dot, so "old.epub" gives ".epub"; a name with no dot
        // comes back whole.
        int index = originalFileName.lastIndexOf(".");
        if (index != -1) {
            result = originalFileName.substring(index);
        } else {
            result = originalFileName;
        }
        return result;
    }

    public static String getDefineEpubChar() {
        return EXPANDED_NAME_EPUB;
    }

    public static boolean renameFile(String oldFilePath, String newFilePath) {
        File oldFile = new File(oldFilePath);
        // File.renameTo reports failure by returning false instead of throwing.
        return oldFile.renameTo(new File(newFilePath));
    }

    public static boolean fileExist(String filePath) {
        File file = new File(StringUtil.checkFileName(filePath));
        return file.exists();
    }

    /**
     * 保存bitmap到指定路径的文件
     *
     * @param filePath
     * @param bitmap
     * @return
     */
    public static boolean saveBitmapToFile(String filePath, Bitmap bitmap) {
        filePath = StringUtil.checkFileName(filePath);
        File myCaptureFile = new File(filePath);

        boolean status = false;
        BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            // PNG is lossless, so Android ignores the quality value of 80; status only tracks
            // exceptions from opening, flushing or closing the stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
            bos.flush();
            bos.close();
            status = true;
        } catch (FileNotFoundException e) {
            status = false;
        } catch (IOException e) {
            status = false;
        }

        return status;
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        return file.delete();
    }

    public static boolean renameBookFolderAndFile(String oldName, String newName) {
        boolean result1 = false;
        boolean result2 = false;
        try {
            // The epub is renamed inside the old folder first, because its path no longer exists
            // once the folder is renamed; getNativeBookDir(oldName) recreates the old folder if it
            // is missing, and the result is true only when both renames succeed.
            File epubFile = new File(getNativeBookDir(oldName) + File.separator + oldName + ".epub");
            result1 = epubFile.renameTo(new File(getNativeBookDir(oldName) + File.separator +
                    newName + ".epub"));
            File bookFolderFile = new File(getLaputaRootPath() + File.separator +
                    oldName);
            result2 = bookFolderFile.renameTo(new File(getLaputaRootPath() + File.separator +
                    newName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result1 && result2;
    }

    public static boolean renameBookExternal(String oldName, String oldBookFilePath, String newName) {
        boolean result1;
        // Names with characters that StringUtil.isContainIlligalCharsForExternalFile rejects
        // return false before anything on disk changes.
        if (StringUtil.isContainIlligalCharsForExternalFile(newName)) {
            return false;
        }

        File oldEpubFile = new File(oldBookFilePath);
        File newEpubFile = new File(getNewFilePathFromPath(oldBookFilePath, newName));
        File oldEpubFolder = new File(getLaputaRootPath() + File.separator +
                oldName);
        File newEpubFolder = new File(getLaputaRootPath() + File.separator +
                newName);
        // If either target already exists, the method returns false before any rename, so no
        // existing file or folder is overwritten.
        if (newEpubFile.exists()) {
            return false;
        }
        if (newEpubFolder.exists()) {
            return false;
        }
        // The epub is renamed next to its current location, which can be outside the Laputa
        // folder, and the book folder under the Laputa root is renamed after it.
        result1 = oldEpubFile.renameTo(newEpubFile);
        boolean result2 = oldEpubFolder.renameTo(newEpubFolder);
        // After the folder rename, cleanDir and delete act on the old folder path and remove
        // whatever still sits there.
        FileSystemUtil.cleanDir(oldEpubFolder);
        if (oldEpubFolder.exists()) {
            oldEpubFolder.delete();
        }
        return result1 && result2;
    }

    public static String getNewFilePathFromPath(String filePath, String newBookName) {
        String newFilePath = null;
        if (filePath == null) {
            return null;
        }
        newFilePath = "";
        // The limit of 100 caps the split at 100 pieces, and any deeper remainder stays in the
        // last one. Empty pieces are skipped below, so the result always starts with a separator
        // and doubled slashes collapse. For example, "/sdcard/Books/old.epub" with "New" gives
        // "/sdcard/Books/New.epub", keeping the old file's extension. A path with no "/" gives "".
        String[] tempStringArray = filePath.split("/", 100);
        if (tempStringArray == null || tempStringArray.length < 2) {
            return newFilePath;
        }
        for (int i = 0; i < tempStringArray.length - 1; i++) {
            String tempString = tempStringArray[i];
            if (TextUtils.isEmpty(tempString)) {

            } else {
                newFilePath += File.separator;
                newFilePath += tempStringArray[i];
            }
        }
        newFilePath += File.separator;
        newFilePath += newBookName;
        // If the last piece has no dot, getFileNameDotChars returns it whole, so "/a/old" with
        // "New" gives "/a/Newold".
        newFilePath += getFileNameDotChars(tempStringArray[tempStringArray.length - 1]);
        return newFilePath;
    }

    public static boolean isImportBook(String epubFilePath, String bookName) {
        // Books stored natively sit at LaputaBooks/Name/Name.epub, so ".../Moby/Moby.epub" gives
        // false, while ".../Import/Moby.epub" has no "/Moby/Moby" and gives true.
        return !epubFilePath.contains(File.separator + bookName
                + File.separator + bookName);
    }

}
