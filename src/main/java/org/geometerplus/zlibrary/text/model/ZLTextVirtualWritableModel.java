/*
 * Presents a book as a fixed virtual paragraph space while the wrapped plain model stores real
 * paragraphs in whatever order chapters are parsed. Each chapter owns a slot of
 * MAX_PARAPGRAPHS_PER_CHAPTER virtual indices, and its real paragraphs are spread evenly across
 * that slot by a step of slot size divided by paragraph count. Writer calls are forwarded
 * unchanged, bracketed per chapter by startReadingChapter and stopReadingChapter, which record the
 * chapter's first real paragraph and its count. Reader calls clamp the index, map it to a real
 * index, loading the chapter through the book's format plugin if needed, and delegate.
 */
package org.geometerplus.zlibrary.text.model;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.PluginCollection;
import org.geometerplus.zlibrary.core.image.ZLImageMap;

// the responsibility of this class is to support virtual paragraphs in order to simulate random access that MAY be broken by formats
// NOTES:
// 1. It's NOT thread safe.
// 2. It does NOT support marks yet (partially supported - see below)
// 3. MAX_PARAPGRAPHS_PER_CHAPTER only allows xx*MAX_PARAPGRAPHS_PER_CHAPTER+yy where yy=0..MAX_PARAPGRAPHS_PER_CHAPTER. After that getNextIndex fails :)
public class ZLTextVirtualWritableModel implements ZLTextWritableModel {
  /**
   * Slot size per chapter: virtual index = chapterIndex * this + offset inside the slot; the
   * mapping only stays consistent if it is unchanged after setChapterCount.
   */
  public static int MAX_PARAPGRAPHS_PER_CHAPTER = 1024 * 1024;

  private ZLTextWritablePlainModel myRealModel;

  /**
   * Indexed by chapter number; an entry stays null until startReadingChapter creates it.
   */
  private ChapterInfo[] myChapters;
  /**
   * Entries are appended as chapters finish, and chapterFromRealParagraph binary searches them by
   * first real index, so it relies on later-finished chapters starting at higher real indices.
   */
  private ChapterInfo[] mySortedChapters; // needed as the mapping index chapter->first real paragraph index is NOT continuous as chapters are loaded randomly
  /**
   * Always chapterCount * slot size, not the sum of real paragraphs, so every chapter slot counts
   * as addressable before it is loaded.
   */
  private int myParagraphsNumber = 0;

  /**
   * Number of filled entries in mySortedChapters and the next free position there.
   */
  private int myInitializedChapterCount = 0;
  /**
   * -1 while no chapter is being read.
   */
  private int myCurrentReadingChapter = -1;

  private BookModel myBookModel;

  public ZLImageMap getImageMap() {
    return myRealModel.getImageMap();
  }

  public ZLTextVirtualWritableModel(String bookId, String language, int parametersNumber, int textSizeThreshold, String dirName, String fileExtension, ZLImageMap imageMap, BookModel bookModel) {
    myRealModel = new ZLTextWritablePlainModel(bookId, language, parametersNumber, textSizeThreshold, dirName, fileExtension, imageMap);
    myBookModel = bookModel;
  }

  // returns chapter that contains the passed paragraph based on REAL (i.e. NOT virtual) paragraph index
  private ChapterInfo chapterFromRealParagraph(int realParagraphIndex) {
    // Binary search over finished chapters only; an index outside every finished chapter,
    // including one still being read, yields null.
    int low = 0;
    int high = myInitializedChapterCount - 1;

    while (low <= high) {
      int middle = (low + high) >>> 1;
      ChapterInfo midVal = mySortedChapters[middle];

      if (midVal.isParagraphInChapter(realParagraphIndex))
        return midVal;
      if (realParagraphIndex < midVal.getFirstParagraphIndex())
        high = middle - 1;
      else
        low = middle + 1;
    }

    return null;
  }

  private int realParagraphToVirtualParagraph(int realParagraphIndex) {
    ChapterInfo ci = chapterFromRealParagraph(realParagraphIndex);

    // Example: chapter 2 starting at real 100 with 4 paragraphs has step 262144, so real 102 maps
    // to 2*1048576 + 2*262144 = 2621440; unknown real indices give -1.
    return ci != null  ? ci.getChapterIndex() * MAX_PARAPGRAPHS_PER_CHAPTER + (realParagraphIndex - ci.getFirstParagraphIndex()) * ci.getParagraphIndexStep() : -1;
  }

  private int virtualParagraphToRealParagraph(int virtualParagraphIndex)
  {
    // Rejects indices beyond chapterCount * slot size; callers that clamp first only reach this
    // with zero chapters.
    if (virtualParagraphIndex < 0 || virtualParagraphIndex >= myParagraphsNumber) {
      throw new InvalidParameterException("virtualParagraph is " + virtualParagraphIndex + " max allowed is " + myParagraphsNumber);
    }

    int chapterIndex = virtualParagraphIndex / MAX_PARAPGRAPHS_PER_CHAPTER;
    ChapterInfo ci = getChapter(chapterIndex);

    // Inverse of realParagraphToVirtualParagraph: 2621440 gives chapter 2, slot offset 524288,
    // 524288 / 262144 = 2, real 102. Offsets between steps round down to the preceding paragraph.
    return ci.getFirstParagraphIndex() + (virtualParagraphIndex % MAX_PARAPGRAPHS_PER_CHAPTER) / ci.getParagraphIndexStep();
  }

  private ChapterInfo getChapter(int index) {
    ChapterInfo ci = myChapters[index];
    // A missing chapter is loaded on demand; if the plugin read does not create it, null is
    // returned.
    if (ci == null) {
      InitializeChapter(index);
      ci = myChapters[index];
    }
    return ci;
  }

  private void InitializeChapter(int index) {
    // Set before reading so code running inside the plugin call can ask getCurrentReadingChapter
    // which chapter was requested.
    myCurrentReadingChapter = index; // used for nested calls when the outer call is chapter request
    // Reruns the book's format plugin on this model; the chapter entry is created only if that
    // read calls startReadingChapter for this index.
    PluginCollection.Instance().getPlugin(myBookModel.Book.File).readModel(null);
  }

  public int getCurrentReadingChapter() {
    return myCurrentReadingChapter;
  }

  /**
   * @param index Virtual index.
   * @return previous virtual index or -1 if there is no such.
   */
  public int getPreviousIndex(int index) {
    int previousIndex = -1;
    int chapterIndex = index / MAX_PARAPGRAPHS_PER_CHAPTER;
    ChapterInfo ci = getChapter(chapterIndex);
    // Inside a slot, step back by one paragraph step, e.g. 786432 to 524288 with step 262144.
    if (index % MAX_PARAPGRAPHS_PER_CHAPTER > 0) {
      previousIndex = index - ci.getParagraphIndexStep();
    } else {
      if (chapterIndex != 0) {
        ci = getChapter(chapterIndex - 1); // need to retrieve chapter as this is the last paragraph in chapterIndex-1
        // Jumps to the last paragraph of the previous chapter, loading it for its count: with 4
        // paragraphs the offset is 3 * 262144 = 786432.
        previousIndex = (chapterIndex - 1) * MAX_PARAPGRAPHS_PER_CHAPTER + Math.max(ci.getParagraphsNumber() - 1, 0) * ci.getParagraphIndexStep();
      } else {
        // first paragraph in book
        previousIndex = -1;
      }
    }
    return previousIndex;
  }

  public int getNextIndex(int index) {
    int nextIndex = -1;
    int chapterIndex = index / MAX_PARAPGRAPHS_PER_CHAPTER;
    ChapterInfo ci = getChapter(chapterIndex);
    // Compares the slot offset with the offset of the chapter's last paragraph, (count - 1) *
    // step; a chapter with 0 or 1 paragraphs compares against 0.
    if (index % MAX_PARAPGRAPHS_PER_CHAPTER < Math.max(ci.getParagraphsNumber() - 1, 0) * ci.getParagraphIndexStep()) {
      nextIndex = index + ci.getParagraphIndexStep();
    } else {
      // Moves to the next slot's first index without loading that chapter.
      if (chapterIndex < myChapters.length - 1) { // hack - get next chapter and take its first paragraph (even though it may be empty)
        nextIndex = (chapterIndex + 1) * MAX_PARAPGRAPHS_PER_CHAPTER;
      } else {
        nextIndex = -1;
      }
    }
    return nextIndex;
  }

  public boolean isLastParagraph(int index) {
    // Clamped into the valid virtual range before conversion.
    index = Math.min(index, myParagraphsNumber - 1);
    index = Math.max(index, 0);

    int paraInChapter = virtualParagraphToRealParagraph(index);
    int chapterIndex = index / MAX_PARAPGRAPHS_PER_CHAPTER;
    // Read directly because virtualParagraphToRealParagraph above has already loaded this chapter
    // through getChapter.
    ChapterInfo ci = myChapters[chapterIndex];

    // True only in the final chapter at or past its last real paragraph.
    return (chapterIndex == myChapters.length - 1 && paraInChapter >= ci.getFirstParagraphIndex() + ci.getParagraphsNumber() - 1);
  }



  //*****************************************************
  // boilerplate code with no logic change

  public int findParagraphByTextLength(int textLength) {
    // The real result is mapped back; it becomes -1 if it lies in no finished chapter.
    return realParagraphToVirtualParagraph(myRealModel.findParagraphByTextLength(textLength));
  }

  public ZLTextMark getFirstMark() {
    return myRealModel.getFirstMark();
  }

  public String getId() {
    return myRealModel.getId();
  }

  public String getLanguage() {
    return myRealModel.getLanguage();
  }

  public ZLTextMark getLastMark() {
    return myRealModel.getLastMark();
  }

  public List<ZLTextMark> getMarks() {
    return myRealModel.getMarks();
  }

  public ZLTextMark getNextMark(ZLTextMark position) {
    return myRealModel.getNextMark(position);
  }

  public ZLTextMark getPreviousMark(ZLTextMark position) {
    return myRealModel.getPreviousMark(position);
  }

  public int getTextLength(int index) {
    // Clamping to 0..myParagraphsNumber-1 keeps in-range conversion from throwing unless there are
    // no chapters.
    index = Math.min(index, myParagraphsNumber - 1);
    index = Math.max(index, 0);
    return myRealModel.getTextLength(virtualParagraphToRealParagraph(index));
  }

  public boolean prepareParagraph(int index) {
    index = Math.min(index, myParagraphsNumber - 1);
    index = Math.max(index, 0);
    return myRealModel.prepareParagraph(virtualParagraphToRealParagraph(index));
  }

  public void removeAllMarks() {
    myRealModel.removeAllMarks();
  }

  // have to overload this one as maximum Virtual paragraph can be "hacked" at the last virtual chapter of the book
  public int search(final String text, int startIndex, int endIndex, boolean ignoreCase) {
    // Both bounds are clamped to the virtual range before being split per chapter.
    startIndex = Math.max(Math.min(startIndex, myParagraphsNumber - 1), 0);
    endIndex = Math.max(Math.min(endIndex, myParagraphsNumber - 1), 0);

    ArrayList<ZLTextMark> myMarks = new ArrayList<ZLTextMark>();

    int count = 0;
    int beginChapterIndex = startIndex / MAX_PARAPGRAPHS_PER_CHAPTER;
    int endChapterIndex = endIndex / MAX_PARAPGRAPHS_PER_CHAPTER;

    // Searches one chapter slot at a time, since each slot maps to its own contiguous real range.
    for (int i = beginChapterIndex; i <= endChapterIndex; i++) {
      int realStartIndex = i * MAX_PARAPGRAPHS_PER_CHAPTER;
      int realEndIndex = (i + 1) * MAX_PARAPGRAPHS_PER_CHAPTER;

      realStartIndex = Math.max(realStartIndex, startIndex);
      realEndIndex = Math.min(realEndIndex, endIndex);
      ChapterInfo ci = getChapter(i);
      // When the slice runs to the slot's end, the chapter's exclusive real end is used; otherwise
      // the clamped virtual end is converted, which is always the case in the last chapter because
      // endIndex stays below total slots.
      int realEnd = (realEndIndex == (i + 1) * MAX_PARAPGRAPHS_PER_CHAPTER) ? ci.getFirstParagraphIndex() + ci.getParagraphsNumber() : virtualParagraphToRealParagraph(realEndIndex);
      count += myRealModel.search(text, virtualParagraphToRealParagraph(realStartIndex), realEnd, ignoreCase);

      // HACK ALERT: change myRealModel.myMarks from real to virtual
      for (ZLTextMark ctx : myRealModel.myMarks) {
        myMarks.add(new ZLTextMark(realParagraphToVirtualParagraph(ctx.ParagraphIndex), ctx.Offset, ctx.Length));
      }
    }

    // Replaces the wrapped model's marks so getMarks and the other mark methods report virtual
    // indices.
    myRealModel.myMarks = myMarks;

    return count;
  }


  // this one in combination with myParagraphsNumber is our virtualization layer...
  public ZLTextParagraph getParagraph(int index) {
    index = Math.min(index, myParagraphsNumber - 1);
    index = Math.max(index, 0);

    // Virtual index is clamped, converted to real, then the paragraph is read from the wrapped
    // model.
    return myRealModel.getParagraph(virtualParagraphToRealParagraph(index));
  }

  public int getParagraphsNumber() {
    return myParagraphsNumber;
  }

  public int getLastParsedRealParagraphIndex() {
    // Count of real paragraphs written so far, which is also the real index the next paragraph
    // will get.
    return myRealModel.getParagraphsNumber();
  }

  public int translateParsedRealParagraphIndex(int realIndex) {
    return realParagraphToVirtualParagraph(realIndex);
  }

  // ZLTextWritableModel (writer) implementation
  public void addControl(byte textKind, boolean isStart) {
    myRealModel.addControl(textKind, isStart);
  }

  public void addEmptyText(int dataLength) {
    myRealModel.addEmptyText(dataLength);
  }

  public void addFixedHSpace(short length) {
    myRealModel.addFixedHSpace(length);
  }

  public void addHyperlinkControl(byte textKind, byte hyperlinkType, String label) {
    myRealModel.addHyperlinkControl(textKind, hyperlinkType, label);
  }

  public void addImage(String id, short vOffset) {
    myRealModel.addImage(id, vOffset);
  }

  public void addText(char[] text) {
    myRealModel.addText(text);
  }

  public void addText(char[] text, int offset, int length) {
    myRealModel.addText(text, offset, length);
  }

  public void createLazyLoadParagraph(ParagraphPrepareHandler handler) {
    myRealModel.createLazyLoadParagraph(handler);
  }

  public void createParagraph(byte kind) {
    myRealModel.createParagraph(kind);
  }

  public long getBlockOffset() {
    return myRealModel.getBlockOffset();
  }

  public void resetBlockOffset() {
    myRealModel.resetBlockOffset();
  }

  public void setBlockOffset(long blockOffset) {
    myRealModel.setBlockOffset(blockOffset);
  }

  public void stopReading() {
    myRealModel.stopReading();
  }



  // virtualized functionality. virtualization starts here

  // sets number of chapters. can be called only once during initialization
  public void setChapterCount(int chapterCount) {
    // a repeated call is ignored
    if (myChapters == null) {
      // Called on the first use or after clear; the sorted array has the same length because each
      // chapter is appended at most once.
      myChapters = new ChapterInfo[chapterCount];
      mySortedChapters = new ChapterInfo[chapterCount];
      myParagraphsNumber = chapterCount * MAX_PARAPGRAPHS_PER_CHAPTER;
    }
  }

  public boolean startReadingChapter(int index) {
    boolean reset = false;
    // Throws for indices outside the chapter range or when setChapterCount has not been called.
    if (index < 0 || myChapters == null || index >= myChapters.length) throw new InvalidParameterException();

    if (myChapters[index] == null) {
      // The chapter's first real paragraph is the wrapped model's current paragraph count.
      myChapters[index] = new ChapterInfo(myRealModel.getParagraphsNumber(), index);
      myCurrentReadingChapter = index;
      // True only when this call created the entry; a second start of the same chapter returns
      // false and leaves the state unchanged.
      reset = true; // chapter was NOT initialized
    }

    return reset;
  }

  public void stopReadingChapter(int index) {
    // Only the chapter currently being read can be stopped; any other index or state throws.
    if (index < 0 || myChapters == null || index >= myChapters.length || myChapters[index] == null || myCurrentReadingChapter != index) throw new InvalidParameterException();

    // Paragraph count = paragraphs written to the wrapped model since startReadingChapter.
    myChapters[index].putParagraphsNumber(myRealModel.getParagraphsNumber() - myChapters[index].getFirstParagraphIndex());
    myCurrentReadingChapter = -1;
    // Appends in completion order, which is what chapterFromRealParagraph searches.
    mySortedChapters[myInitializedChapterCount++] = myChapters[index];
  }

  public void clear() {
    // Drops all chapter bookkeeping so setChapterCount takes effect again; the wrapped model's
    // paragraphs are not touched here.
    myChapters = null;
    mySortedChapters = null;
    myParagraphsNumber = 0;
    myInitializedChapterCount = 0;
  }

  public void freezeStorage() {
    myRealModel.freezeCurrentBlock();
  }
  public void restoreLastBlock() {
      myRealModel.restoreCurrentBlock();
  }

  /**
   * Returns the step of the chapter containing the clamped index, loading that chapter if needed.
   */
  public int getParagraphIndexStep(int index) {
    index = Math.min(index, myParagraphsNumber - 1);
    index = Math.max(index, 0);

    int chapterIndex = index / MAX_PARAPGRAPHS_PER_CHAPTER;

    ChapterInfo ci = getChapter(chapterIndex);

    return ci.getParagraphIndexStep();
  }

  public void clean() {
    myRealModel.clean();
  }

  private class ChapterInfo {
    /**
     * Real index in the wrapped model where this chapter's paragraphs begin.
     */
    private int myFirstParagraphIndex = -1;
    /**
     * Number of real paragraphs; stays 0 until stopReadingChapter sets it.
     */
    private int myParagraphsNumber = 0;
    private int myChapterIndex = -1;

    public ChapterInfo(int blockOffset, int index) {
      myFirstParagraphIndex = blockOffset;
      myChapterIndex = index;
    }

    public int getChapterIndex() {
      return myChapterIndex;
    }

    public void putChapterIndex(int value) {
      myChapterIndex = value;
    }

    public int getFirstParagraphIndex() {
      return myFirstParagraphIndex;
    }

    public void putFirstParagraphIndex(int value) {
      myFirstParagraphIndex = value;
    }

    public int getParagraphsNumber() {
      return myParagraphsNumber;
    }

    public void putParagraphsNumber(int value) {
      myParagraphsNumber = value;
    }

    public boolean isParagraphInChapter(int paragraph) {
      // Half-open range [first, first + count), so an unfinished chapter with count 0 contains
      // nothing.
      return paragraph >= myFirstParagraphIndex && paragraph < myFirstParagraphIndex + myParagraphsNumber;
    }

    public int getParagraphIndexStep() {
      // Integer division: 3 paragraphs give step 349525 and offsets 0, 349525, 699050; an empty
      // chapter gives -1.
      return (myParagraphsNumber == 0) ? -1 : ZLTextVirtualWritableModel.MAX_PARAPGRAPHS_PER_CHAPTER / myParagraphsNumber;
    }
  }
}
