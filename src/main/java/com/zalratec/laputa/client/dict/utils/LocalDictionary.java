/*
 * Read-only dictionary backed by a StarDictReader opened on a directory and a dictionary name. The
 * constructor reads the dictionary info once, and the word count and name come from it. Lookups go
 * to the reader, and any failure becomes null or zero instead of an exception. addWord and
 * deleteWord do nothing.
 */
package com.zalratec.laputa.client.dict.utils;

import com.zalratec.laputa.client.dict.model.DictInfo;
import com.zalratec.laputa.client.dict.model.StarDictReader;
import com.zalratec.laputa.client.dict.model.StartWord;
import com.zalratec.laputa.client.dict.model.Word;

import java.io.FileNotFoundException;

public class LocalDictionary extends Dictionary {
    private StarDictReader starDictReader;
    private String dicDir;
    private String dicFileName;
    private DictInfo info;

    public LocalDictionary(String dictinaryDir, String dictionaryName)
            throws FileNotFoundException {
        this.dicDir = dictinaryDir;
        this.dicFileName = dictionaryName;

        // Any FileNotFoundException raised while opening the reader propagates from the
        // constructor, so a dictionary that cannot be opened is never built.
        starDictReader = new StarDictReader(dictinaryDir, dictionaryName);
        info = starDictReader.getInfo();

    }

    public String getDicDir() {
        return dicDir;
    }

    public String getDicFileName() {
        return dicFileName;
    }

    @Override
    public void addWord(String word, Object explanation) {

    }

    @Override
    public void deleteWord(String word) {

    }

    @Override
    public long getWordCount() {
        long count = 0;
        try {
            // The word count is stored as text; a missing or unparsable value yields 0.
            count = Long.parseLong(info.wordCount);
        } catch (Exception e) {

        }
        return count;
    }

    @Override
    public String[] getWordList(String filterword) {
        return getWordList(filterword, 0);
    }

    @Override
    public String[] getWordList(String filterword, int wordLimited) {
        // Returns null, not an empty array, when the lookup throws; when there are no matches the
        // result is an empty array.
        String[] ss = null;
        try {
            ss = starDictReader.lookupList(filterword,
                    wordLimited).toArray(new String[0]);

        } catch (Exception e) {

        }
        return ss;
    }

    @Override
    public Word searchWord(String word) {
        Word ww = null;
        try {
            StartWord des = starDictReader.lookup(word);
            // Gives null when the reader finds nothing or the lookup throws; otherwise it builds a
            // Word from the requested spelling, with the definition as its explanation.
            if (des == null)
                return null;
            ww = new Word(word);
            ww.setExplain(des.definition);
        } catch (Exception e) {
            ww = null;
        }
        return ww;
    }

    @Override
    public String getName() {
        return info.bookName;
    }
}
