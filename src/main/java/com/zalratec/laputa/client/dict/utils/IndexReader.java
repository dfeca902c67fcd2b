/*
 * Finds the words that start with a prefix, using two index files. readIndex turns the first three
 * characters of the word into a slot in the second file. Each slot holds two 4-byte ints: a start
 * offset and an end offset into the first file. lookupList reads that byte range and splits it
 * into NUL-terminated entries, each followed by 8 bytes. It keeps the entries that begin with the
 * lowercased prefix; the pair {-1,-1} means not found and gives an empty list.
 */
package com.zalratec.laputa.client.dict.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class IndexReader {
    private Context context;
    private String indexR1File;
    private String indexR2File;
    /**
     * Holds 30 characters; a character's position here is its digit in the base-30 slot number
     * that readIndex computes.
     */
    private String wordLetter = "abcdefghijklmnopqrstuvwxyz ()-";

    public IndexReader(Context context, String indexR1File, String indexR2File) {
        this.context = context;
        this.indexR1File = indexR1File;
        this.indexR2File = indexR2File;
    }

    public ArrayList<String> lookupList(String word, int wordlimited)
            throws Exception {

        ArrayList<String> wordArrList = new ArrayList<String>();

        word = word.toLowerCase();
        int[] wordIndex = readIndex(word);

        FileInputStream fis = new FileInputStream(new File(indexR1File));

        if (!(wordIndex[0] == -1 || wordIndex[1] == -1))
            fis.skip(wordIndex[0]);

        int len = 0;
        // The range runs from start up to end, excluding end; a range of zero or less, including
        // the not-found pair, gives an empty buffer and an empty list.
        if (wordIndex[1] > wordIndex[0]) {
            len = wordIndex[1] - wordIndex[0];
        } else {
            len = 0;
        }

        byte[] a = new byte[len];
        fis.read(a, 0, len);
        fis.close();

        // entries are NUL-terminated words followed by 8 bytes of offset data
        int startPoint = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != 0) {
                continue;
            }
            // Each entry ends at a NUL byte, and the bytes from startPoint up to it are decoded as
            // UTF-8.
            String result = new String(a, startPoint, i - startPoint, "UTF-8");
            result = result.toLowerCase();
            if (result.startsWith(word)) {
                wordArrList.add(result);
                // A limit of 0 means unlimited; otherwise the list is returned once its size
                // exceeds the limit, so a limit of 5 returns 6 words.
                if (wordlimited != 0) {
                    if (wordArrList.size() > wordlimited) {
                        return wordArrList;
                    }
                }
            }
            // Skips the 8 bytes after the NUL; the loop's i++ then lands on the same byte
            // startPoint marks, the start of the next entry.
            i += 8;
            startPoint = i + 1;
        }

        return wordArrList;
    }

    public int[] readIndex(String word) {

        int[] indexPos = { -1, -1 };
        if (word == null || word.length() == 0)
            return indexPos;

        // A first character that is not in wordLetter gives not found at once.
        int firseIndex = wordLetter.indexOf(word.substring(0, 1));
        if (firseIndex == -1)
            return indexPos;

        int secondIndex = -1, thirdIndex = -1;
        if (word.length() == 1) {

        } else if (word.length() == 2) {

            secondIndex = wordLetter.indexOf(word.substring(1, 2));

        } else {
            secondIndex = wordLetter.indexOf(word.substring(1, 2));
            thirdIndex = wordLetter.indexOf(word.substring(2, 3));
        }

        // A missing or unknown second or third character counts as digit 0; for example "cat"
        // gives 2*900 + 0*30 + 19 = 1819, so byte position 14552.
        if (secondIndex == -1)
            secondIndex = 0;
        if (thirdIndex == -1)
            thirdIndex = 0;

        int index = firseIndex * wordLetter.length() * wordLetter.length()
                + secondIndex * wordLetter.length() + thirdIndex;
        int postion = index * 8;

        try {

            FileInputStream fis = new FileInputStream(new File(indexR2File));
            fis.skip(postion);
            byte[] a = new byte[4];
            byte[] b = new byte[4];

            // for single letters, skip empty (-1) slots until a valid entry is found
            do {
                // Reaching end of file before a full slot has been read returns the not-found
                // pair.
                if (fis.read(a, 0, 4) == -1 || fis.read(b, 0, 4) == -1) {
                    fis.close();
                    return indexPos;
                }
                int x = DictionaryUtil.byteArrayToInt(a);
                if (word.length() == 1 ) {
                    if(x != -1)
                        break;
                }
                else
                    break;

            } while (true);
            indexPos[0] = DictionaryUtil.byteArrayToInt(a);
            indexPos[1] = DictionaryUtil.byteArrayToInt(b);
            fis.close();
        } catch (Exception e) {
        }
        // Exceptions such as a missing second file are swallowed; if one occurs before the offsets
        // are stored, the result is {-1,-1}, the same as for an unknown word.
        return indexPos;
    }
}
