/*
 * Stores a whole book in memory as append-only char blocks plus per-paragraph index arrays.
 * Writers call createParagraph and then the add methods; each reserves room through entry() and
 * encodes one tagged entry. Readers get a Paragraph view built from the index arrays, and its
 * iterator decodes the entries in order. Search joins each paragraph's text entries and stores the
 * hits as the current mark list, which the mark getters scan. A lazy paragraph's handler runs
 * once, on its first prepareParagraph.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.geometerplus.zlibrary.core.image.ZLImageMap;

/**
 * Paragraph entries are written one after another into char blocks; per paragraph the model keeps
 * its kind, where its first entry starts, its entry count and the text length up to its end.
 * Writer and readers may be different threads (a large TXT file is finished in the background),
 * so the methods are synchronized.
 */
public class ZLTextWritablePlainModel implements ZLTextWritableModel {
	private final String myId;
	private final String myLanguage;
	private final int myBlockSize;
	private final ZLImageMap myImageMap;

	/**
	 * All blocks in write order; a paragraph's start block is an index into this list.
	 */
	private final ArrayList<char[]> myData = new ArrayList<char[]>();
	/**
	 * The block being written and the next free slot in it; an offset equal to the block length
	 * forces a new block on the next entry.
	 */
	private char[] myCurrentBlock;
	private int myCurrentOffset;
	/**
	 * Counts chars reserved by entries, headers included; callers may set or reset it.
	 */
	private long myBlockOffset;

	private int myParagraphsNumber;
	/**
	 * These arrays are indexed by paragraph number and are filled together in createParagraph.
	 */
	private final ByteBlocks myParagraphKinds = new ByteBlocks();
	private final IntegerBlocks myStartBlocks = new IntegerBlocks();
	private final IntegerBlocks myStartOffsets = new IntegerBlocks();
	private final IntegerBlocks myEntryCounts = new IntegerBlocks();
	/**
	 * Cumulative: slot i holds the text length of paragraphs 0..i, so the values never decrease
	 * and can be binary searched.
	 */
	private final IntegerBlocks myTextSizes = new IntegerBlocks();
	/**
	 * Handlers keyed by paragraph index; each is removed on first use.
	 */
	private final HashMap<Integer,ParagraphPrepareHandler> myLazyParagraphs = new HashMap<Integer,ParagraphPrepareHandler>();

	/**
	 * The shown methods only ever replace this list and never change it, so a view from getMarks
	 * keeps showing the marks current when it was taken.
	 */
	ArrayList<ZLTextMark> myMarks = new ArrayList<ZLTextMark>();

	public ZLTextWritablePlainModel(String bookId, String language, int parametersNumber, int textSizeThreshold, String dirName, String fileExtension, ZLImageMap imageMap) {
		myId = bookId;
		myLanguage = language;
		// Blocks hold at least 1024 chars; an entry larger than that gets a block of its own size.
		myBlockSize = Math.max(textSizeThreshold, 1024);
		myImageMap = imageMap;
	}

	public String getId() {
		return myId;
	}

	public String getLanguage() {
		return myLanguage;
	}

	public ZLImageMap getImageMap() {
		return myImageMap;
	}

	public synchronized int getParagraphsNumber() {
		return myParagraphsNumber;
	}

	/**
	 * The block storage grows as paragraphs come, so there is nothing to reserve.
	 */
	public void ensureArray(int paragraphsNumber) {
	}

	// writer

	public synchronized void createParagraph(byte kind) {
		final int index = myParagraphsNumber;
		myParagraphKinds.put(index, kind);
		// The paragraph's start is the current write position, so a full or missing block is
		// replaced first to make that position valid.
		if (myCurrentBlock == null || myCurrentOffset == myCurrentBlock.length) {
			newBlock(1);
		}
		myStartBlocks.put(index, myData.size() - 1);
		myStartOffsets.put(index, myCurrentOffset);
		myEntryCounts.put(index, 0);
		// Starts from the previous total so the cumulative sizes never decrease.
		myTextSizes.put(index, index > 0 ? myTextSizes.get(index - 1) : 0);
		myParagraphsNumber = index + 1;
	}

	public synchronized void createLazyLoadParagraph(ParagraphPrepareHandler handler) {
		createParagraph(ZLTextParagraph.Kind.TEXT_PARAGRAPH);
		myLazyParagraphs.put(myParagraphsNumber - 1, handler);
	}

	private void newBlock(int minSize) {
		// A 0 after the last entry of the old block tells the iterator to move on to the next
		// block.
		if (myCurrentBlock != null && myCurrentOffset < myCurrentBlock.length) {
			myCurrentBlock[myCurrentOffset] = 0;
		}
		myCurrentBlock = new char[Math.max(myBlockSize, minSize)];
		myCurrentOffset = 0;
		myData.add(myCurrentBlock);
	}

	/** Room for an entry of the given size; entries never span two blocks. */
	private char[] entry(int size) {
		// If the entry does not fit, a new block of at least size chars starts; a paragraph with
		// no entries yet moves its recorded start there, since its old start would hold nothing.
		final int index = myParagraphsNumber - 1;
		if (myCurrentBlock == null || myCurrentOffset + size > myCurrentBlock.length) {
			final boolean movesStart = myEntryCounts.get(index) == 0;
			newBlock(size);
			if (movesStart) {
				myStartBlocks.put(index, myData.size() - 1);
				myStartOffsets.put(index, 0);
			}
		}
		// Counts the entry and its chars before the caller writes them; addText of 5 chars
		// reserves 8 (type, two length halves and the text).
		myEntryCounts.selfPlus(index);
		myBlockOffset += size;
		return myCurrentBlock;
	}

	public synchronized void addText(char[] text) {
		addText(text, 0, text.length);
	}

	public synchronized void addText(char[] text, int offset, int length) {
		// Layout: type, low 16 bits of the length, high 16 bits, then the chars; a length of 70000
		// is stored as 4464 and 1.
		final char[] block = entry(length + 3);
		int pos = myCurrentOffset;
		block[pos++] = ZLTextParagraph.Entry.TEXT;
		block[pos++] = (char)length;
		block[pos++] = (char)(length >> 16);
		System.arraycopy(text, offset, block, pos, length);
		myCurrentOffset = pos + length;
		// Only text entries add to the paragraph's text size.
		myTextSizes.selfPlus(myParagraphsNumber - 1, length);
	}

	public synchronized void addEmptyText(int dataLength) {
		// A text entry of dataLength zero chars, which reserves room and text length.
		addText(new char[dataLength], 0, dataLength);
	}

	public synchronized void addControl(byte textKind, boolean isStart) {
		final char[] block = entry(2);
		block[myCurrentOffset++] = ZLTextParagraph.Entry.CONTROL;
		// Kind in the high byte and start flag in the low bit of one char: kind 3 as a start gives
		// 0x0301.
		block[myCurrentOffset++] = (char)(((textKind & 0xFF) << 8) | (isStart ? 1 : 0));
	}

	public synchronized void addHyperlinkControl(byte textKind, byte hyperlinkType, String label) {
		final char[] block = entry(3 + label.length());
		int pos = myCurrentOffset;
		block[pos++] = ZLTextParagraph.Entry.HYPERLINK_CONTROL;
		// Kind and hyperlink type share one char as in addControl; the label length and the label
		// chars follow.
		block[pos++] = (char)(((textKind & 0xFF) << 8) | (hyperlinkType & 0xFF));
		block[pos++] = (char)label.length();
		label.getChars(0, label.length(), block, pos);
		myCurrentOffset = pos + label.length();
	}

	public synchronized void addImage(String id, short vOffset) {
		final char[] block = entry(3 + id.length());
		int pos = myCurrentOffset;
		block[pos++] = ZLTextParagraph.Entry.IMAGE;
		// The vertical offset is kept as its 16-bit pattern, so a negative value comes back when
		// cast to short.
		block[pos++] = (char)vOffset;
		block[pos++] = (char)id.length();
		id.getChars(0, id.length(), block, pos);
		myCurrentOffset = pos + id.length();
	}

	public synchronized void addFixedHSpace(short length) {
		final char[] block = entry(2);
		block[myCurrentOffset++] = ZLTextParagraph.Entry.FIXED_HSPACE;
		block[myCurrentOffset++] = (char)length;
	}

	/** Number of chars written since the last reset. */
	public synchronized long getBlockOffset() {
		return myBlockOffset;
	}

	public synchronized void setBlockOffset(long blockOffset) {
		myBlockOffset = blockOffset;
	}

	public synchronized void resetBlockOffset() {
		myBlockOffset = 0;
	}

	/** Writing is over for now: later entries go to a new block. */
	public synchronized void stopReading() {
		freezeCurrentBlock();
	}

	private char[] myFrozenBlock;
	private int myFrozenOffset;

	/**
	 * Marks the current block as full without dropping it, so the next entry opens a new block;
	 * the real offset is saved for restoreCurrentBlock.
	 */
	public synchronized void freezeCurrentBlock() {
		if (myCurrentBlock != null) {
			myFrozenBlock = myCurrentBlock;
			myFrozenOffset = myCurrentOffset;
			myCurrentOffset = myCurrentBlock.length;
		}
	}

	/**
	 * Writing resumes at the saved offset only when the frozen block is still the current one; the
	 * frozen state is dropped either way.
	 */
	public synchronized void restoreCurrentBlock() {
		if (myFrozenBlock != null && myFrozenBlock == myCurrentBlock) {
			myCurrentOffset = myFrozenOffset;
		}
		myFrozenBlock = null;
	}

	/**
	 * Drops blocks, lazy handlers and marks and sets the paragraph count to 0; the index arrays
	 * are overwritten as paragraphs are created again.
	 */
	public synchronized void clean() {
		myData.clear();
		myCurrentBlock = null;
		myCurrentOffset = 0;
		myFrozenBlock = null;
		myParagraphsNumber = 0;
		myLazyParagraphs.clear();
		myMarks = new ArrayList<ZLTextMark>();
	}

	// reader

	public synchronized ZLTextParagraph getParagraph(int index) {
		// A snapshot of the index entries: entries added later to this paragraph are not seen by
		// the returned object's iterator.
		return new Paragraph(myParagraphKinds.get(index), myStartBlocks.get(index), myStartOffsets.get(index), myEntryCounts.get(index));
	}

	public boolean prepareParagraph(int index) {
		final ParagraphPrepareHandler handler;
		synchronized (this) {
			// Removed under the lock so only one caller gets the handler; it then runs outside the
			// lock, so other model calls can proceed meanwhile.
			handler = myLazyParagraphs.remove(index);
		}
		// Paragraphs that are not lazy, or are already prepared, report success.
		return handler == null || handler.prepareParagraph();
	}

	public synchronized int getTextLength(int index) {
		if (myParagraphsNumber == 0) {
			return 0;
		}
		// The index is clamped, so -1 gives the first paragraph's total and any index past the end
		// gives the length of the whole text.
		return myTextSizes.get(Math.max(Math.min(index, myParagraphsNumber - 1), 0));
	}

	/**
	 * Binary search for the lowest index whose cumulative size is at least textLength: with totals
	 * 5, 12, 20, a length of 12 gives 1, 13 gives 2 and 25 gives the last index, 2.
	 */
	public synchronized int findParagraphByTextLength(int textLength) {
		int low = 0;
		int high = myParagraphsNumber - 1;
		while (low < high) {
			final int middle = (low + high) >>> 1;
			if (myTextSizes.get(middle) < textLength) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	public int getPreviousIndex(int index) {
		return index > 0 ? index - 1 : -1;
	}

	public synchronized int getNextIndex(int index) {
		return index + 1 < myParagraphsNumber ? index + 1 : -1;
	}

	public synchronized boolean isLastParagraph(int index) {
		return index >= myParagraphsNumber - 1;
	}

	public int getParagraphIndexStep(int index) {
		return 1;
	}

	// marks

	/** The paragraph's text entries joined together. */
	synchronized String getText(int index) {
		final StringBuilder text = new StringBuilder();
		for (ZLTextParagraph.EntryIterator it = getParagraph(index).iterator(); it.hasNext(); ) {
			it.next();
			if (it.getType() == ZLTextParagraph.Entry.TEXT) {
				text.append(it.getTextData(), it.getTextOffset(), it.getTextLength());
			}
		}
		return text.toString();
	}

	public synchronized int search(String text, int startIndex, int endIndex, boolean ignoreCase) {
		final ArrayList<ZLTextMark> marks = new ArrayList<ZLTextMark>();
		if (text.length() > 0) {
			final String pattern = ignoreCase ? text.toLowerCase() : text;
			// The range is clipped to existing paragraphs; each paragraph is searched as its
			// joined text entries, so a match may cross entries but never paragraphs.
			for (int i = Math.max(startIndex, 0); i < Math.min(endIndex, myParagraphsNumber); ++i) {
				final String paragraph = ignoreCase ? getText(i).toLowerCase() : getText(i);
				// Matches do not overlap: "aa" in "aaa" gives one mark, at 0.
				for (int pos = paragraph.indexOf(pattern); pos >= 0; pos = paragraph.indexOf(pattern, pos + pattern.length())) {
					marks.add(new ZLTextMark(i, pos, pattern.length()));
				}
			}
		}
		// Replaces earlier marks rather than adding to them; an empty query clears them.
		myMarks = marks;
		return marks.size();
	}

	public synchronized void removeAllMarks() {
		myMarks = new ArrayList<ZLTextMark>();
	}

	public synchronized List<ZLTextMark> getMarks() {
		return Collections.unmodifiableList(myMarks);
	}

	public synchronized ZLTextMark getFirstMark() {
		return myMarks.isEmpty() ? null : myMarks.get(0);
	}

	public synchronized ZLTextMark getLastMark() {
		return myMarks.isEmpty() ? null : myMarks.get(myMarks.size() - 1);
	}

	/**
	 * Relies on marks being in paragraph-then-offset order, as search adds them; a null position
	 * gives the first mark.
	 */
	public synchronized ZLTextMark getNextMark(ZLTextMark position) {
		for (ZLTextMark mark : myMarks) {
			if (position == null || mark.compareTo(position) > 0) {
				return mark;
			}
		}
		return null;
	}

	/**
	 * The last mark strictly before position; a null position gives the last mark, and null means
	 * none comes before.
	 */
	public synchronized ZLTextMark getPreviousMark(ZLTextMark position) {
		ZLTextMark previous = null;
		for (ZLTextMark mark : myMarks) {
			if (position != null && mark.compareTo(position) >= 0) {
				break;
			}
			previous = mark;
		}
		return previous;
	}

	/**
	 * A view of one paragraph fixed at creation: kind, start block, start offset and entry count.
	 */
	private final class Paragraph implements ZLTextParagraph {
		private final byte myKind;
		private final int myBlock;
		private final int myOffset;
		private final int myLength;

		Paragraph(byte kind, int block, int offset, int length) {
			myKind = kind;
			myBlock = block;
			myOffset = offset;
			myLength = length;
		}

		public byte getKind() {
			return myKind;
		}

		public EntryIterator iterator() {
			return new Iterator();
		}

		private final class Iterator implements EntryIterator {
			private int myCounter;
			private int myBlockIndex = myBlock;
			private int myPos = myOffset;

			private byte myType;
			private char[] myTextData;
			private int myTextOffset;
			private int myTextLength;

			public boolean hasNext() {
				return myCounter < myLength;
			}

			/**
			 * The block lookup and the move to the next block run under the model lock, since the
			 * writer may be adding to myData; the entry is then read without it.
			 */
			public void next() {
				char[] block;
				synchronized (ZLTextWritablePlainModel.this) {
					block = myData.get(myBlockIndex);
					// A block end or a 0 type char means the paragraph goes on at the start of the
					// next block.
					if (myPos >= block.length || block[myPos] == 0) {
						block = myData.get(++myBlockIndex);
						myPos = 0;
					}
				}
				int pos = myPos;
				myType = (byte)block[pos++];
				switch (myType) {
					case Entry.TEXT:
						// Rebuilds the length from its two 16-bit halves, the reverse of addText.
						myTextLength = block[pos] | (block[pos + 1] << 16);
						myTextData = block;
						myTextOffset = pos + 2;
						pos += 2 + myTextLength;
						break;
					case Entry.CONTROL:
					case Entry.FIXED_HSPACE:
						// These entries hold one data char after the type.
						++pos;
						break;
					case Entry.HYPERLINK_CONTROL:
					case Entry.IMAGE:
						// the kind or offset, then the label's length and the label
						pos += 2 + block[pos + 1];
						break;
				}
				myPos = pos;
				++myCounter;
			}

			public byte getType() {
				return myType;
			}

			public char[] getTextData() {
				return myTextData;
			}

			public int getTextOffset() {
				return myTextOffset;
			}

			public int getTextLength() {
				return myTextLength;
			}
		}
	}
}
