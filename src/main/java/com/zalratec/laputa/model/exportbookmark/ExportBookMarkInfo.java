/*
 * Collects one book's exported bookmarks together with the book's kernel file name and size.
 * Callers fill the list through addBookMark and read it back through getBookMarkList. The string
 * constants are the key names for a JSON form of this data; no code in this file builds or reads
 * JSON. Each BookMark starts with fixed defaults and ignores null strings, so a bookmark never
 * holds null text, model id or note.
 */
package com.zalratec.laputa.model.exportbookmark;

import java.util.ArrayList;
import java.util.Date;

public class ExportBookMarkInfo {
	public static final String KEY_JSON_BOOK_KERNEL_FILE_NAME = "keyJsonBookKernelFileName";
	public static final String KEY_JSON_BOOK_KERNEL_FILE_SIZE = "keyJsonBookKernelFileSize";
	public static final String KEY_JSON_BOOK_MARKS_ARRAY = "keyjsonBookMarksArray";

	/**
	 * Both ids start at -1 and are package-visible; no method in this class reads or writes them.
	 */
	int bookId = -1;
	int fileId = -1;
	/**
	 * Stays null and the size stays -1 until the setters run, and the getters return those values
	 * unchanged.
	 */
	private String bookKernelFileName = null;
	private int bookKernelFileSize = -1;
	ArrayList<BookMark> marks = new ArrayList<ExportBookMarkInfo.BookMark>();

	/**
	 * Returns the live list, not a copy, so changes made through it change this object; entries
	 * keep the order in which addBookMark appended them.
	 */
	public ArrayList<BookMark> getBookMarkList() {
		return marks;
	}

	public void setBookKernelFileName(String fileName) {
		bookKernelFileName = fileName;
	}

	public String getBookKernelFileName() {
		return bookKernelFileName;
	}

	public void setBookKernelFileSize(int fileSize) {
		bookKernelFileSize = fileSize;
	}

	public int getBookKernelFileSize() {
		return bookKernelFileSize;
	}

	/**
	 * Copies each argument onto a new BookMark through its setters and appends it, with no check
	 * on indices and no duplicate check. Passing null for text, modelId or note keeps the defaults
	 * "none", "None" and "None". The dates are stored as given and may be null.
	 */
	public void addBookMark(String text, Date creation, Date modification,
			Date access, int accessCount, int paragraph, int word, int character,
			String modelId, int hasNote, String note, int end_paragraph, int end_word, int end_character) {
		BookMark mark = new BookMark();

		mark.setText(text);
		mark.setCreateTime(creation);
		mark.setModificationTime(modification);
		mark.setAccessTime(access);
		mark.setAccessCount(accessCount);
		mark.setParagraphIndex(paragraph);
		mark.setWordIndex(word);
		mark.setCharIndex(character);
		mark.setModelId(modelId);
		mark.setHasNote(hasNote);
		mark.setNote(note);
		mark.setEndParagraph(end_paragraph);
		mark.setEndWord(end_word);
		mark.setEndChar(end_character);

		marks.add(mark);
	}

	/**
	 * Non-static inner class, so each BookMark is tied to an enclosing ExportBookMarkInfo;
	 * addBookMark supplies that instance.
	 */
	public class BookMark {

		public static final String KEY_JSON_ACCESS_COUNT = "keyJsonAccessCount";
		public static final String KEY_JSON_ACCESS_TIME = "keyJsonAccessTime";
		public static final String KEY_JSON_MODIFICATION_TIME = "keyJsonModificationTime";
		public static final String KEY_JSON_CREATE_TIME = "keyJsonCreateTime";
		
		public static final String KEY_JSON_TEXT = "keyJsonText";
		public static final String KEY_JSON_PARAGRAPH_INDEX = "keyJsonParagraphIndex";
		public static final String KEY_JSON_WORD_INDEX = "keyJsonWordIndex";
		public static final String KEY_JSON_CHAR_INDEX = "keyJsonCharIndex";
		public static final String KEY_JSON_MODEL_ID = "keyJsonModelId";
		public static final String KEY_JSON_HAS_NOTE = "keyJsonHasNote";
		public static final String KEY_JSON_NOTE = "keyJsonNote";
		public static final String KEY_JSON_END_PARAGRAPH="keyJsonEndParagraph";
		public static final String KEY_JSON_END_WORD="keyJsonEndWord";
		public static final String KEY_JSON_END_CHAR="keyJsonEndChar";
		
		/**
		 * Used as the initial values and kept when a null is passed to setModelId or setNote.
		 */
		public static final String DEFAULT_MODELID_VALUE = "None";
		public static final String DEFAULT_NOTE_VALUE = "None";
		/**
		 * Lowercase "none", unlike the capitalised defaults above; setText(null) keeps it.
		 */
		private String text = "none";
		private Date modificationTime;
		private Date createTime;
		private Date accessTime;
		private int accessCount = 0;

		private int paragraphIndex = 0;
		private int wordIndex = 0;
		private int charIndex = 0;

		private String modelId = DEFAULT_MODELID_VALUE;
		
		/**
		 * Stored exactly as given; setNote never changes it, so the flag and the note text can
		 * disagree.
		 */
		private int hasNote = 0;
		private String note = DEFAULT_NOTE_VALUE;
		
		/**
		 * The end position starts at 0, matching the default start position.
		 */
		private int endParagraph = 0;
		private int endWord = 0;
		private int endChar = 0;
		
		public void setText(String text) {
			if (text != null)
				this.text = text;
		}

		public String getText() {
			return this.text;
		}

		public void setModificationTime(Date time) {
			this.modificationTime = time;
		}

		public Date getModificationTime() {
			return this.modificationTime;
		}

		public void setCreateTime(Date time) {
			this.createTime = time;
		}

		public Date getCreateTime() {
			return this.createTime;
		}

		public void setAccessTime(Date time) {
			this.accessTime = time;
		}

		public Date getAccessTime() {
			return this.accessTime;
		}

		public void setAccessCount(int count) {
			this.accessCount = count;
		}

		public int getAccessCount() {
			return this.accessCount;
		}

		public void setParagraphIndex(int paragraphIndex) {
			this.paragraphIndex = paragraphIndex;
		}

		public int getParagraphIndex() {
			return this.paragraphIndex;
		}

		public void setWordIndex(int wordIndex) {
			this.wordIndex = wordIndex;
		}

		public int getWordIndex() {
			return this.wordIndex;
		}

		public void setCharIndex(int charIndex) {
			this.charIndex = charIndex;
		}

		public int getCharIndex() {
			return this.charIndex;
		}

		public void setModelId(String id) {
			if (id != null)
				this.modelId = id;
		}

		public String getModelId() {
			return this.modelId;
		}
		
		public void setHasNote(int note) {
			this.hasNote = note;
		}
		
		public int getHasNote() {
			return this.hasNote;
		}
		
		public void setNote(String note) {
			if (note != null)
				this.note = note;
		}
		
		public String getNote() {
			return this.note;
		}
		
		public void setEndParagraph(int num) {
			endParagraph = num;
		}
		
		public int getEndParagraph() {
			return endParagraph;
		}
		
		public void setEndWord(int num) {
			endWord = num;
		}
		
		public int getEndWord() {
			return endWord;
		}
		
		public void setEndChar(int num) {
			endChar = num;
		}
		
		public int getEndChar() {
			return endChar;
		}
	}
}
