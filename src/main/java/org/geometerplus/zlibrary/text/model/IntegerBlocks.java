/*
 * Growable int storage kept as a list of fixed-size arrays, with the same block and offset
 * arithmetic as the byte version. With size 1024, index 3000 gives block 2 and offset 952. It adds
 * in-place increments and a length based on the number of blocks.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.LinkedList;
import java.util.List;

public class IntegerBlocks {
    private static final int DEFAULT_BLOCK_SIZE = 1024;
    private final int size;
    private List<int[]> mBlocks;

    public IntegerBlocks() {
        this(DEFAULT_BLOCK_SIZE);
    }

    public IntegerBlocks(int size) {
        if (size == 0) {
            throw new IllegalArgumentException("block size can not be 0");
        }
        this.size = size;
        mBlocks = new LinkedList<int[]>();

        int[] defaultBlock = new int[size];
        mBlocks.add(defaultBlock);
    }

    public int get(int index) {
        int block = index / size;
        int blockIndex = index % size;
        if (block >= mBlocks.size()) {
            throw new IllegalStateException(
                    "index is wrong on this MemBlock");
        } else
            return mBlocks.get(block)[blockIndex];
    }

    public void put(int index, int value) {
        int block = index / size;
        int blockIndex = index % size;
        // Only one block is appended. An index two or more blocks beyond the end still fails on
        // the list lookup.
        if (block >= mBlocks.size()) {
            newBlock();
        }
        int[] dataBlock = mBlocks.get(block);
        dataBlock[blockIndex] = value;
    }

    public void selfPlus(int index) {
        selfPlus(index, 1);
    }

    /**
     * There is no growth check here, so the index must fall in an existing block. Otherwise the
     * list lookup throws. An unwritten slot starts from 0.
     */
    public void selfPlus(int index, int value) {
        int block = index / size;
        int blockIndex = index % size;
        int[] dataBlock = mBlocks.get(block);
        dataBlock[blockIndex] += value;
    }

    private void newBlock() {
        int[] block = new int[size];
        mBlocks.add(block);
    }

    public int length() {
        // Counts the capacity of every block except the last, not the values stored. With one
        // block it gives 0, and after a put into a second block of size 1024 it gives 1024.
        return (mBlocks.size() - 1) * size;
    }

    public void clear() {
        mBlocks.clear();
    }
}
