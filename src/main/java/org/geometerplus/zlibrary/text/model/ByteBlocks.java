/*
 * Growable byte storage kept as a list of fixed-size arrays, starting with one zeroed block. An
 * index splits into block = index / size and offset = index % size. With size 1024, index 2050
 * gives block 2 and offset 2.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.LinkedList;
import java.util.List;

public class ByteBlocks {
    private static final int DEFAULT_BLOCK_SIZE = 1024;
    private final int size; // byte size
    private List<byte[]> mBlocks;

    public ByteBlocks() {
        this(DEFAULT_BLOCK_SIZE);
    }

    public ByteBlocks(int size) {
        // Only 0 is rejected. A negative size fails later, when the array is allocated.
        if (size == 0) {
            throw new IllegalArgumentException("block size can not be 0");
        }
        this.size = size;
        mBlocks = new LinkedList<byte[]>();

        byte[] defaultBlock = new byte[size];
        mBlocks.add(defaultBlock);
    }

    public byte get(int index) {
        int block = index / size;
        int blockIndex = index % size;
        if (block >= mBlocks.size()) {
            // Reading past the last allocated block throws, while indices inside an allocated
            // block return 0 if never written.
            throw new IllegalStateException(
                    "index is wrong on this MemBlock");
        } else
            return mBlocks.get(block)[blockIndex];
    }

    public void put(int index, byte value) {
        int block = index / size;
        int blockIndex = index % size;
        // Only one block is appended. An index two or more blocks past the end still fails on the
        // list lookup, so writes may go at most one block beyond the current end.
        if (block >= mBlocks.size()) {
            newBlock();
        }
        byte[] dataBlock = mBlocks.get(block);
        dataBlock[blockIndex] = value;
    }

    private void newBlock() {
        byte[] block = new byte[size];
        mBlocks.add(block);
    }

    public void clear() {
        // Removes even the initial block. After this, any get throws until put has added a block
        // again.
        mBlocks.clear();
    }
}
