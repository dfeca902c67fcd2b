/*
 * Static helpers for a dictionary client: loading and saving in-memory dictionaries with Java
 * serialization, converting between ints and bytes, scanning a dictionary folder on external
 * storage, and building a three-letter prefix index over an index file. createIndex reads a file
 * of zero-terminated words, each followed by 8 bytes. For every three-character prefix over the
 * letters alphabet, it writes the first and last byte offsets of the matching entries, encoded
 * with getBytes. getDicFile calls createReadme before listing the folder, so the readme is copied
 * in before names are collected and then filtered out. The rest is fixed HTML fragments, markers
 * and URL templates with getters.
 */
package com.zalratec.laputa.client.dict.utils;

import android.content.Context;

import com.zalratec.laputa.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class is used without an instance; MOOD_NOTIFICATIONS is the only
 * field that can change after class loading, and a change made through its setter is seen by all
 * callers in the process.
 */
public class DictionaryUtil {
    /**
     * HTML head fragment made of stylesheet links and an inline style block, kept as one string
     * constant; unlike most constants here it has no getter and is read directly.
     */
    public static final String cssStyle = "<link rel='stylesheet' href='http:www.google.com/dictionary/css/google-common_post20090113.css' type='text/css'>"
            + "<style type='text/css'><!--#gbar{"
            + "height:22px;"
            + "padding-left:3px}"
            + ".gbh,.gbd{"
            + "border-top:1px solid #c9d7f1;"
            + "font-size:1px}"
            + ".gbh{"
            + "height:0;"
            + "position:absolute;"
            + "top:24px;"
            + "width:100%}#gbi,#gbs{"
            + "background:#fff;"
            + "left:0;"
            + "position:absolute;"
            + "top:24px;"
            + "visibility:hidden;"
            + "z-index:1000}#gbi{"
            + "border:1px solid;"
            + "border-color:#c9d7f1 #36c #36c #a2bae7;"
            + "z-index:1001}#guser{"
            + "padding-bottom:7px !important}#gbar,#guser{"
            + "font-size:13px;"
            + "padding-top:2px !important}@media all{.gb1,.gb3{"
            + "height:22px;"
            + "margin-right:.73em;"
            + "vertical-align:top}#gbar{float:left}}.gb2{"
            + "display:block;"
            + "padding:.2em .5em}a.gb1,a.gb2,a.gb3{"
            + "color:#00c !important}.gb2,.gb3{text-decoration:none}a.gb2:hover{"
            + "background:#36c;"
            + "color:#fff !important}--></style>"
            + "<link rel='stylesheet' href='http://www.google.com/dictionary/css/dictionary-search_post20090302.css' type='text/css'>"
            + "<link rel='stylesheet' href='/dictionary/css/gselectbox_post20090113.css' type='text/css'>";

    /**
     * Distinct codes for the three web sources; nothing in this class reads them except their
     * getters, so a change is visible only to callers.
     */
    public static final int youdaoDicTypeValue = 100;
    public static final int googleDicTypeValue = 110;
    public static final int wikiDicTypeValue = 120;
    /**
     * Mutable and private, unlike the other constants; it is read and replaced only through
     * getMOOD_NOTIFICATIONS and setMOOD_NOTIFICATIONS.
     */
    private static int MOOD_NOTIFICATIONS = 123122;

    /**
     * Paired _ZH/_EN labels, each a complete font element ending in a break, so one can be placed
     * before a result without extra markup.
     */
    public static final String localStatement_ZH = "<font color='#0c95eb'>该查询结果来自本地词典</font></br>";
    public static final String localStatement_EN = "<font color='#0c95eb'>Definition from loacl dictionary</font></br>";
    public static final String webStatement_ZH = "<font color='#0c95eb'>该查询结果来自Google网络词典</font></br>";
    public static final String webStagement_EN = "<font color='#0c95eb'>Definition from Google dictionary</font></br>";

    /**
     * Fallback bodies for when no definition is found; each is a complete one-cell table, so it
     * can be inserted on its own.
     */
    public static final String noExplain_ZH = "<table valign='top'><tr><td><font color='red'>暂无匹配解释</font></td></tr></table>";
    public static final String noExplain_EN = "<table valign='top'><tr><td><font color='red'>sorry,no explain for this word!</font></td></tr></table>";

    /**
     * Clickable headers that call isHidden with div1, div2 or div3; that function is defined only
     * in htmlHead, so these fragments toggle anything only on a page that starts with htmlHead and
     * contains elements with those ids.
     */
    public static final String youdaoDiv_ZH = "<div style='cursor:hand' onclick=\"isHidden('div1')\"><table width='100%'><tr><td bgcolor='c9f5a7'><font size='5'><img src='http://dict.youdao.com/images/hidenew2.gif' />有道词典</font></td></tr></table></div>";
    public static final String youdaoDiv_EN = "<div style='cursor:hand' onclick=\"isHidden('div1')\"><table width='100%'><tr><td bgcolor='c9f5a7'><font size='5'><img src='http://dict.youdao.com/images/hidenew2.gif' />Youdao Dictionary</font></td></tr></table></div>";
    public static final String googleDiv_ZH = "<div style='cursor:hand' onclick=\"isHidden('div2')\"><table width='100%'><tr><td bgcolor='c9f5a7'><font size='5'><img src='http://dict.youdao.com/images/hidenew2.gif' />谷歌词典</font></td></tr></table></div>";
    public static final String googleDiv_EN = "<div style='cursor:hand' onclick=\"isHidden('div2')\"><table width='100%'><tr><td bgcolor='c9f5a7'><font size='5'><img src='http://dict.youdao.com/images/hidenew2.gif' />Google Dictionary</font></td></tr></table></div>";
    public static final String wikiDiv_ZH = "<div style='cursor:hand' onclick=\"isHidden('div3')\"><table width='100%'><tr><td bgcolor='c9f5a7'><font size='5'><img src='http://dict.youdao.com/images/hidenew2.gif'  />维基百科全书</font></td></tr></table></div>";
    public static final String wikiDiv_EN = "<div style='cursor:hand' onclick=\"isHidden('div3')\"><table width='100%'><tr><td bgcolor='c9f5a7'><font size='5'><img src='http://dict.youdao.com/images/hidenew2.gif'  />Wikipedia</font></td></tr></table></div>";

    /**
     * Same toggle mechanism as the headers, using ids div10 to div12; the href points at the same
     * id that the click toggles.
     */
    public static final String youdaoMore_ZH = "<a href=\"#div10\" style='cursor:hand' onclick=\"isHidden('div10')\">点击查看更多网络解释...</a>";
    public static final String youdaoMore_EN = "<a href=\"#div10\" style='cursor:hand' onclick=\"isHidden('div10')\">Click here for more explain...</a>";
    public static final String googleMore_ZH = "<a href=\"#div11\" style='cursor:hand' onclick=\"isHidden('div11')\">点击查看更多网络解释...</a>";
    public static final String googleMore_EN = "<a href=\"#div11\" style='cursor:hand' onclick=\"isHidden('div11')\">Click here for more explain...</a>";
    public static final String wikiMore_ZH = "<a href=\"#div12\" style='cursor:hand' onclick=\"isHidden('div12')\">点击查看更多网络解释...</a>";
    public static final String wikiMore_EN = "<a href=\"#div12\" style='cursor:hand' onclick=\"isHidden('div12')\">Click here for more explain...</a>";
    /**
     * Page opener: it defines isHidden, which flips an element's display between none and block,
     * and opens body. An element with no inline display value becomes none on the first click.
     * htmlTail closes body and html, so a page built from these pieces needs both.
     */
    public static final String htmlHead = "<html><head><title>hand dict</title><style type='text/css'>ol,ul,li{ margin-left:8px; padding-left:0px} body{color:#FFFFFF}</style><script language='javascript'>function isHidden(oDiv){var vDiv = document.getElementById(oDiv);vDiv.style.display = (vDiv.style.display == 'none')?'block':'none';}</script></head><body name='body'font=''>";
    public static final String htmlTail = "</body></html>";

    /**
     * Start and end markers for the three sources, with the error and middle tags below; they are
     * plain strings exposed by getters and are not searched for anywhere in this class.
     */
    public static final String youdaoStart = "<div class=\"category\">";
    public static final String youdaoEnd = "<form";
    public static final String wikiStart = "<div id=\"content\">";
    public static final String wikiEnd = "<!-- end content -->";
    public static final String googleStart = "<p align=\"left\">";
    public static final String googleEnd = "&#187; <a href=\"/m/dictionary";

    public static final String youdaoErrorTag = "<div class=\"category\">出错</div>";
    public static final String youdaoMid1 = "<!-- 网络互译标签开始 -->";
    public static final String youdaoMid2 = "<!-- 网络互译标签结束 -->";
    public static final String googleErrorTag = "<div class=\"err\">";
    /**
     * Contains literal \r\n sequences, so an exact search for this marker must see those same line
     * breaks.
     */
    public static final String googleMid = "<h4>\r\nphrase\r\n</h4>";
    public static final String wikiErrorTag = "Other reasons this message may be displayed:";
    public static final String wikiMid = "<table id=\"toc\" class=\"toc\" summary=\"Contents\">";
    /**
     * URL templates with the token %1$ where the search term goes; this class never substitutes
     * it.
     */
    public static final String youdaoWebSearchURL = "http://dict.youdao.com/m/search?keyfrom=dict.mindex&q=%1$";
    public static final String googleWebSearchURL_ZH = "http://www.google.cn/m/dictionary?q=%1$&mrestrict=xhtmlonly&site=dictionary";
    public static final String googleWebSearchURL_EN = "http://www.google.com/dictionary?langpair=en%7Cen&q=%1$&hl=en&aq=f";
    public static final String wikiWebSearchURL_EN = "http://en.wikipedia.org/wiki/%1$";
    public static final String wikiWebSearchURL_ZH = "http://zh.wikipedia.org/w/index.php?title=%1$&variant=zh-cn";

    /**
     * Fixed absolute folder for local dictionary files, returned by getDicPathInSDCard; getDicFile
     * and createReadme both build on it.
     */
    public static final String dicPathInSDCard = "/sdcard/ExampleVendor/Handict/dictionary";
    public static final String baiduSearchURL = "http://www.baidu.com/baidu?word=%1$&tn=PARTNER_ID_PLACEHOLDER&fyb=0&ch=1";
    /**
     * File name suffixes: getDicFile strips them to recover a dictionary's base name, and
     * createIndex uses idxFile and indexFile to check its two paths.
     */
    public static final String dictDzFile = ".dict.dz";
    public static final String mgeekBaseUrl = "http://www.vendor.example/";
    public static final String googleBaseUrl = "http://www.google.cn";
    public static final String idxFile = ".idx";
    public static final String ifoFile = ".ifo";
    public static final String indexFile = ".index";
    /**
     * Copied from the app assets into the dictionary folder; its base name before the first dot is
     * left out of the list that getDicFile returns.
     */
    public static final String readmeFileName = "readme.txt";

    /**
     * Bare names, not full paths, returned by their getters; the spelling of suggesiongIndexPath
     * is also part of its getter's name.
     */
    private static final String suggestionFilePath = "WordList_GRE.txt";
    private static final String suggesiongIndexPath = "WordList_GRE.idx";

    /**
     * Alphabet of 30 characters: 26 lowercase letters, space, both parentheses and hyphen. It
     * fixes both the key set and the record order of the prefix index, so changing it changes the
     * size and layout of every file createIndex writes.
     */
    private static String letters = "abcdefghijklmnopqrstuvwxyz ()-";

    /**
     * Deserializes one object from the file at path. Any failure, including a missing file or an
     * unknown class, is logged and yields null, so a null return cannot be told apart from a
     * stored null.
     */
    public static Object readDictionary(String path) {
        Object dicInMemory = null;
        try {
            ObjectInputStream oos = new ObjectInputStream(
                    new BufferedInputStream(new FileInputStream(path)));
            dicInMemory = oos.readObject();
            oos.close();
        } catch (Exception e) {
            Log.e("readDictionary", e.getMessage());
        }
        return dicInMemory;
    }

    /**
     * Serializes one object into wordDicPath, replacing any existing file. The result is true only
     * after writeObject, flush and close all finish; an object that is not Serializable makes
     * writeObject throw an IOException, so that case yields false.
     */
    public static boolean writeDictionary(Object dicClass, String wordDicPath) {
        boolean result = false;
        try {
            ObjectOutputStream oos = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(wordDicPath)));
            oos.writeObject(dicClass);
            oos.flush();
            oos.close();
            result = true;
        } catch (IOException e) {
            Log.e("writeDictionary", e.getMessage());
        }
        return result;
    }

    // Little-endian: b[0] holds the lowest byte
    public static int byteArrayToInt(byte[] b) {
        int result = 0;
        // Any array whose length is not exactly 4 yields 0, which cannot be told apart from a
        // stored zero; for example, {0x04, 0x03, 0x02, 0x01} gives 0x01020304.
        if (b.length == 4) {
            try {
                int i0 = (int) (b[0] & 0xff);
                int i1 = (int) (b[1] & 0xff);
                int i2 = (int) (b[2] & 0xff);
                int i3 = (int) (b[3] & 0xff);
                // Masking with 0xff before shifting stops sign extension: byte -1 becomes 255
                // rather than -1.
                result = ((i3 << 24) | (i2 << 16) | (i1 << 8) | i0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads 4 bytes from offset in big-endian order, the reverse of the overload above and the
     * inverse of getBytes(s, true); for example, bytes 00 00 01 02 at offset give 258. A negative
     * offset, or one that leaves fewer than 4 bytes, yields 0.
     */
    public static int byteArrayToInt(byte[] b, int offset) {
        int result = 0;
        int lenth = 4;
        if (offset >= 0 && (offset + lenth - 1) < b.length) {
            try {
                int i3 = (int) (b[offset + 3] & 0xff);
                int i2 = (int) (b[offset + 2] & 0xff);
                int i1 = (int) (b[offset + 1] & 0xff);
                int i0 = (int) (b[offset] & 0xff);
                result = ((i0 << 24) | (i1 << 16) | (i2 << 8) | i3);
            } catch (Exception e) {
                e.printStackTrace();
                result = 0;
            }
        }
        return result;
    }

    /**
     * Builds a prefix index over an index file. Precondition: path exists and contains .idx, and
     * newIndexFile contains .index; otherwise it returns without writing. The output holds
     * 30*30*30 = 27000 records of 8 bytes (216000 bytes), each a little-endian start offset
     * followed by an end offset. Start and end come from the first and last matching entry, so a
     * range is tight only when entries sharing a prefix are contiguous in the input.
     */
    public static void createIndex(String path, String newIndexFile) {
        RandomAccessFile rd;
        Map<String, Integer> hmStart = new HashMap<String, Integer>();
        Map<String, Integer> hmEnd = new HashMap<String, Integer>();
        File f = new File(path);
        if (!f.exists() || path.indexOf(idxFile) == -1
                || newIndexFile.indexOf(indexFile) == -1)
            return;

        // Every three-character combination starts at -1, so a prefix that no word hits is written
        // as -1 (bytes FF FF FF FF), and every key exists when the output loop looks it up.
        for (int f0 = 0; f0 < letters.length(); ++f0) {
            for (int s = 0; s < letters.length(); ++s) {
                for (int n = 0; n < letters.length(); ++n) {
                    char f1 = letters.charAt(f0);
                    char s1 = letters.charAt(s);
                    char n1 = letters.charAt(n);
                    StringBuffer sb = new StringBuffer();
                    sb.append(f1);
                    sb.append(s1);
                    sb.append(n1);
                    hmStart.put(sb.toString(), -1);
                    hmEnd.put(sb.toString(), -1);
                }
            }
        }
        try {
            rd = new RandomAccessFile(path, "r");
            // Byte offset of the current entry's first byte; each entry is the word bytes, a
            // terminating zero byte and 8 further bytes.
            int offsetStart = 0;
            while (true) {
                String word = new String();
                ArrayList<Byte> byteWordList = new ArrayList<Byte>();
                byte b;
                int offsetEnd = offsetStart;
                try {
                    // Reads up to the terminating zero byte; offsetEnd counts only the word bytes
                    // here. On EOF the word stays empty, and the loop exits after the skip below.
                    while ((b = rd.readByte()) != 255 && b != 0) {
                        byteWordList.add(b);
                        ++offsetEnd;
                    }
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < byteWordList.size(); i++) {
                        sb.append((char) byteWordList.get(i).byteValue());
                    }
                    word = sb.toString();
                    // Counts the zero terminator.
                    ++offsetEnd;
                } catch (EOFException e) {
                    // end of file: the empty word stops the loop below
                } catch (FileNotFoundException fe) {
                    fe.printStackTrace();
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return;
                }
                // Skips the 8 bytes after each word; their values are not used, only their length
                // advances offsetEnd. For example, apple at offset 0 gives offsetEnd 5, then 6,
                // then 14, which is the start of the next entry.
                byte[] temp = new byte[8];
                rd.read(temp, 0, 8);
                offsetEnd = offsetEnd + 8;
                // An empty word ends the scan; it comes from EOF or from a zero byte right at the
                // start of an entry.
                if (word == null || "".equalsIgnoreCase(word))
                    break;
                if (word.length() == 1) {
                    word = word + "aa";
                } else if (word.length() == 2) {
                    word = word + "a";
                } else {
                    word = word.substring(0, 3);
                }
                word = word.toLowerCase();
                // Only the first entry with a prefix sets its start, while every entry moves its
                // end; for apple at offset 0, key app gets start 0 and end 13, the inclusive last
                // byte. Prefixes with characters outside the alphabet fail containsKey, and the
                // output loop never writes them.
                if (hmStart.containsKey(word)
                        && hmStart.get(word).intValue() == -1)
                    hmStart.put(word, offsetStart);
                hmEnd.put(word, offsetEnd - 1);
                offsetStart = offsetEnd;
            }
            rd.close();
            // Records are written from position 0 in the same triple-loop order, so the record for
            // alphabet positions f, s, n sits at byte (f*900 + s*30 + n)*8; for example, abc sits
            // at byte 256.
            File newIndex = new File(newIndexFile);
            if (!newIndex.exists())
                newIndex.createNewFile();
            RandomAccessFile index = new RandomAccessFile(newIndexFile, "rw");
            for (int f0 = 0; f0 < letters.length(); ++f0) {
                for (int s = 0; s < letters.length(); ++s) {
                    for (int n = 0; n < letters.length(); ++n) {
                        char f1 = letters.charAt(f0);
                        char s1 = letters.charAt(s);
                        char n1 = letters.charAt(n);
                        StringBuffer sb = new StringBuffer();
                        sb.append(f1);
                        sb.append(s1);
                        sb.append(n1);
                        int beginOffset = hmStart.get(sb.toString()).intValue();
                        int endOffset = hmEnd.get(sb.toString()).intValue();
                        // getBytes with false stores little-endian, so a reader needs
                        // byteArrayToInt(byte[]) on each 4-byte half, not the offset overload,
                        // which reads big-endian.
                        byte[] start = getBytes(beginOffset, false);
                        byte[] end = getBytes(endOffset, false);
                        index.write(start, 0, start.length);
                        index.write(end, 0, end.length);
                    }
                }
            }
            index.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Splits s into 4 bytes by taking the low byte and shifting right by 8 at each step.
     * endianType true fills from the end (big-endian) and false from the start (little-endian):
     * 0x01020304 gives 01 02 03 04 or 04 03 02 01. The arithmetic shift keeps negative values
     * intact, so -1 gives FF FF FF FF in both orders.
     */
    public static final byte[] getBytes(int s, boolean endianType) {
        byte[] buf = new byte[4];
        if (endianType) {
            for (int i = buf.length - 1; i >= 0; i--) {
                buf[i] = (byte) (s & 0x00ff);
                s >>= 8;
            }
        } else {
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) (s & 0x00ff);
                s >>= 8;
            }
        }
        return buf;
    }

    /**
     * Copies the readme asset into the dictionary folder only if no file with that name exists
     * there; an existing file is left untouched. Lines are rejoined with \r\n, so the copy always
     * uses \r\n line breaks, whatever the asset used. Failures, such as a missing folder, are
     * printed and the method returns normally.
     */
    public static void createReadme(Context context) {
        // read readme.txt
        File readmeFile;
        try {
            readmeFile = new File(getDicPathInSDCard() + "/" + readmeFileName);
            if (!readmeFile.exists()) {
                BufferedReader br = null;
                InputStream in = null;
                InputStreamReader isr = null;
                in = context.getAssets().open(readmeFileName);
                isr = new InputStreamReader(in);
                br = new BufferedReader(isr);
                String line;
                String readMeContent = "";
                while ((line = br.readLine()) != null) {
                    readMeContent += line + "\r\n";
                }
                br.close();
                isr.close();
                in.close();

                // write readme.txt
                BufferedWriter bw = new BufferedWriter(new FileWriter(
                        readmeFile, false));
                bw.write(readMeContent);
                bw.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Returns the distinct dictionary base names in the folder, creating the folder and readme
     * first. Each file name is cut at the first recognised suffix, checked in the order .dict.dz,
     * .idx, .ifo, .index, and otherwise at its first dot; names with no dot are skipped. For
     * example, oxford.idx, Oxford.ifo and oxford.dict.dz yield one entry, with the first spelling
     * seen kept, and listFiles gives no fixed order.
     */
    public static ArrayList<String> getDicFile(Context context) {
        ArrayList<String> avaliableDic = new ArrayList<String>();
        File dicPath = new File(getDicPathInSDCard());

        if (!dicPath.exists())
            dicPath.mkdirs();
        // Checked again because mkdirs can fail; in that case createReadme is skipped.
        if (dicPath.exists()) {
            createReadme(context);
        }

        File[] dicFiles = dicPath.listFiles();

        // listFiles returns null when the path is not a readable folder, which leaves the list
        // empty.
        if (dicFiles != null) {
            String name = readmeFileName;
            for (File file : dicFiles) {
                String fullName = file.getName();
                String dicName = "";
                if (fullName.indexOf(dictDzFile) != -1) {
                    dicName = fullName
                            .substring(0, fullName.indexOf(dictDzFile));
                } else if (fullName.indexOf(idxFile) != -1) {
                    dicName = fullName.substring(0, fullName.indexOf(idxFile));
                } else if (fullName.indexOf(ifoFile) != -1) {
                    dicName = fullName.substring(0, fullName.indexOf(ifoFile));
                } else if (fullName.indexOf(indexFile) != -1) {
                    dicName = fullName
                            .substring(0, fullName.indexOf(indexFile));
                } else {
                    if (fullName.indexOf(".") == -1)
                        continue;
                    dicName = fullName.substring(0, fullName.indexOf("."));
                }

                boolean isInList = false;
                for (int i = 0; i < avaliableDic.size(); i++) {
                    if (dicName.toLowerCase().equalsIgnoreCase(
                            avaliableDic.get(i).toLowerCase())) {
                        isInList = true;
                        break;
                    }
                }
                // The readme's base name is compared case-insensitively, so README.txt is excluded
                // too.
                if (!isInList
                        && !dicName.equalsIgnoreCase(name.substring(0, name
                                .indexOf(".")))) {
                    avaliableDic.add(dicName);
                }
            }
        }
        return avaliableDic;
    }

    /**
     * Only \n becomes </br>; a \r before it is left in place.
     */
    public static String toHtml(String sentence) {
        String backValue = sentence;
        backValue = backValue.replaceAll("\n", "</br>");
        return backValue;
    }

    /**
     * True when any char falls in U+4E00 to U+9FA5, the CJK unified ideograph range. It checks one
     * char at a time and stops at the first hit; an empty string gives false.
     */
    public static boolean hasCN(String str) {
        int i = 0;
        boolean result = false;
        for (; i < str.length(); i++) {
            String s = str.substring(i, i + 1);
            if (s.matches("[\\u4e00-\\u9fa5]+")) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static String getYoudaoErrorTag() {
        return youdaoErrorTag;
    }

    /**
     * Shared by createReadme and getDicFile, so both always use the same folder.
     */
    public static String getDicPathInSDCard() {
        return dicPathInSDCard;
    }

    public static String getDictDzFile() {
        return dictDzFile;
    }

    public static String getMgeekBaseUrl() {
        return mgeekBaseUrl;
    }

    public static String getGoogleBaseUrl() {
        return googleBaseUrl;
    }

    public static String getIdxFile() {
        return idxFile;
    }

    public static String getIfoFile() {
        return ifoFile;
    }

    public static String getIndexFile() {
        return indexFile;
    }

    public static String getWikiMid() {
        return wikiMid;
    }

    public static String getYoudaoMore_ZH() {
        return youdaoMore_ZH;
    }

    public static String getYoudaoMore_EN() {
        return youdaoMore_EN;
    }

    public static String getGoogleMore_ZH() {
        return googleMore_ZH;
    }

    public static String getGoogleMore_EN() {
        return googleMore_EN;
    }

    public static String getWikiMore_ZH() {
        return wikiMore_ZH;
    }

    public static String getWikiMore_EN() {
        return wikiMore_EN;
    }

    /**
     * Getter and setter for the one mutable static; a value set here is seen by every later
     * caller.
     */
    public static int getMOOD_NOTIFICATIONS() {
        return MOOD_NOTIFICATIONS;
    }

    public static void setMOOD_NOTIFICATIONS(int mOOD_NOTIFICATIONS) {
        MOOD_NOTIFICATIONS = mOOD_NOTIFICATIONS;
    }

    public static String getLocalStatement_ZH() {
        return localStatement_ZH;
    }

    public static String getLocalStatement_EN() {
        return localStatement_EN;
    }

    public static String getReadmeFileName() {
        return readmeFileName;
    }

    /**
     * Returns bare file names, not paths; this class never opens them.
     */
    public static String getSuggestionFilePath() {
        return suggestionFilePath;
    }

    public static String getSuggesiongIndexPath() {
        return suggesiongIndexPath;
    }

    public static String getGoogleErrorTag() {
        return googleErrorTag;
    }

    public static String getYoudaoMid1() {
        return youdaoMid1;
    }

    public static String getGoogleMid() {
        return googleMid;
    }

    public static String getYoudaoMid2() {
        return youdaoMid2;
    }

    public static String getWikiErrorTag() {
        return wikiErrorTag;
    }

    public static String getYoudaoWebSearchURL() {
        return youdaoWebSearchURL;
    }

    public static String getGoogleWebSearchURL_EN() {
        return googleWebSearchURL_EN;
    }

    public static String getWikiWebSearchURL_EN() {
        return wikiWebSearchURL_EN;
    }

    public static String getWikiWebSearchURL_ZH() {
        return wikiWebSearchURL_ZH;
    }

    public static String getHtmlHead() {
        return htmlHead;
    }

    public static String getHtmlTail() {
        return htmlTail;
    }

    public static String getYoudaoDiv_EN() {
        return youdaoDiv_EN;
    }

    public static String getGoogleDiv_EN() {
        return googleDiv_EN;
    }

    public static String getWikiDiv_EN() {
        return wikiDiv_EN;
    }

    public static String getYoudaoDiv_ZH() {
        return youdaoDiv_ZH;
    }

    public static String getGoogleDiv_ZH() {
        return googleDiv_ZH;
    }

    public static String getWikiDiv_ZH() {
        return wikiDiv_ZH;
    }

    public static String getYoudaoStart() {
        return youdaoStart;
    }

    public static String getWikiStart() {
        return wikiStart;
    }

    public static String getWikiEnd() {
        return wikiEnd;
    }

    public static String getYoudaoEnd() {
        return youdaoEnd;
    }

    public static int getWikiDicTypeValue() {
        return wikiDicTypeValue;
    }

    public static String getGoogleStart() {
        return googleStart;
    }

    public static String getGoogleEnd() {
        return googleEnd;
    }

    public static String getWebStatement_ZH() {
        return webStatement_ZH;
    }

    public static String getWebStagement_EN() {
        return webStagement_EN;
    }

    public static int getYoudaoDicTypeValue() {
        return youdaoDicTypeValue;
    }

    public static int getGoogleDicTypeValue() {
        return googleDicTypeValue;
    }

    public static String getNoExplain_ZH() {
        return noExplain_ZH;
    }

    public static String getNoExplain_EN() {
        return noExplain_EN;
    }

    public static String getGoogleWebSearchURL_ZH() {
        return googleWebSearchURL_ZH;
    }

    /**
     * Like the other templates, returned with the %1$ token left unreplaced.
     */
    public static String getBaiduSearchURL() {
        return baiduSearchURL;
    }
}
