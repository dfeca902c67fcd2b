package com.zalratec.laputa.model.tts;

import com.zalratec.laputa.util.Log;

import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/** 
 * Warning: this class is not thread-safe, callers have to synchronize access themselves
 */
public class TTSTextInfo {
	private String mTTSText;

	private int mTTSStatus;

	private final String TAG = TTSTextInfo.class.getSimpleName();

	/**
	 * Page start and end cursors bound the range tested by hasCurrentPageSpeechComplete; the word
	 * cursor is the position being read.
	 */
	private ZLTextWordCursor mTTSCurrentWordCursor;

	private ZLTextWordCursor mTTSCurrentPageStartCursor;

	
	private ZLTextWordCursor mTTSCurrentPageEndCursor;

	/**
	 * mTTSStatus packs three fields into one int: action in bits 0-7, paragraph in bits 8-15, data
	 * source in bits 16-23. Each change method clears only its own byte, so the other two survive.
	 */
	private class Status {
		// action command
		final static int STATUS_SPEECH_ACTION_ON_WAIT = 1;

		final static int STATUS_SPPECH_ACTION_ON_PLAY = 2;

		final static int STATUS_SPPECH_ACTION_ON_PAUSE = 4;

		final static int STATUS_SPPECH_ACTION_ON_STOP = 8;

		final static int STATUS_SPPECH_ACTION_ON_END = 16;

		/**
		 * Clears bits 0-7 only, e.g. 0x00020104 & 0xFFFFFF00 = 0x00020100, keeping paragraph and
		 * data bits.
		 */
		final static int STATUS_SPPECH_ACTION_RESET = 0xFFFFFF00;

		// paragraph Status
		/* below paragraph status means list paragraph on page in the reading view */

		// current paragraph is first paragraph of this page
		final static int STATUS_SPEECH_PAGE_FIRST_PARAGRAPH = 1 << 8;

		// current page has more paragraphs after the current one
		final static int STATUS_SPEECH_PAGE_HAS_MORE_PARAGRAPH = 2 << 8;

		// current paragraph is last paragraph
		final static int STATUS_SPEECH_PAGE_LAST_PARAGRAPH = 4 << 8;

		// there is no more paragraph on this page
		final static int STATUS_SPEECH_PAGE_NO_MORE_PARAGRAPH = 8 << 8;

		// paragraph status reset
		final static int STATUS_SPPECH_PAGE_RESET = 0xFFFF00FF;

		// data from
		final static int STATUS_SPEECH_DATA_NO_DATA = 1 << 16;

		final static int STATUS_SPEECH_DATA_SELECT_TEXT = 2 << 16;

		final static int STATUS_SPEECH_DATA_AUTO_PAGE = 4 << 16;

		// data reset
		final static int STATUS_SPPECH_DATA_RESET = 0xFF00FFFF;

	}

	public TTSTextInfo() {
		// The three cursor objects are created once and never replaced, so the getters always
		// return these same live instances, and changes a caller makes to them change this
		// object's state.
		mTTSCurrentWordCursor = new ZLTextWordCursor();
		mTTSCurrentPageStartCursor = new ZLTextWordCursor();
		mTTSCurrentPageEndCursor = new ZLTextWordCursor();
	}

	/**
	 * reset action command, and put speech action command into mTTSStatus
	 * 
	 * @param action
	 * @see SpeechActionEnum
	 */
	public void changeSpeechAction(SpeechActionEnum action) {
		// clear old status
		this.mTTSStatus = this.mTTSStatus & Status.STATUS_SPPECH_ACTION_RESET;

		switch (action) {
		case ACTION_ON_WAIT:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_ACTION_ON_WAIT;
			break;
		case ACTION_ON_PLAY:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPPECH_ACTION_ON_PLAY;
			break;
		case ACTION_ON_PAUSE:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPPECH_ACTION_ON_PAUSE;
			break;
		case ACTION_ON_STOP:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPPECH_ACTION_ON_STOP;
			break;
		case ACTION_ON_END:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPPECH_ACTION_ON_END;
			break;
		default:
			break;
		}

		dump();
	}

	/**
	 * return action command from mTTSStatus
	 * 
	 * @see SpeechActionEnum
	 */
	public SpeechActionEnum getSpeechActionStatus() {

		// A status of 0 (fresh object, or an enum value the switch skips) has no action bit set,
		// so ACTION_ON_WAIT is reported.
		SpeechActionEnum action = SpeechActionEnum.ACTION_ON_WAIT;

		// The "> 0" tests hold because no flag reaches bit 31, so no masked result is negative.
		if ((mTTSStatus & Status.STATUS_SPEECH_ACTION_ON_WAIT) > 0) {
			action = SpeechActionEnum.ACTION_ON_WAIT;
		} else if ((mTTSStatus & Status.STATUS_SPPECH_ACTION_ON_PLAY) > 0) {
			action = SpeechActionEnum.ACTION_ON_PLAY;
		} else if ((mTTSStatus & Status.STATUS_SPPECH_ACTION_ON_PAUSE) > 0) {
			action = SpeechActionEnum.ACTION_ON_PAUSE;
		} else if ((mTTSStatus & Status.STATUS_SPPECH_ACTION_ON_STOP) > 0) {
			action = SpeechActionEnum.ACTION_ON_STOP;
		} else if ((mTTSStatus & Status.STATUS_SPPECH_ACTION_ON_END) > 0) {
			action = SpeechActionEnum.ACTION_ON_END;
		}

		return action;
	}

	/**
	 * reset current paragraph status, and put paragraph status into mTTSStatus
	 * 
	 * @param paragraph
	 * @see SpeechParagraphEnum
	 */
	public void changeSpeechParagraph(SpeechParagraphEnum paragraph) {
		// clear old status
		this.mTTSStatus = this.mTTSStatus & Status.STATUS_SPPECH_PAGE_RESET;

		switch (paragraph) {
		case PAGE_FIRST_PARAGRAPH:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_PAGE_FIRST_PARAGRAPH;
			break;
		case PAGE_HAS_MORE_PARAGRAPH:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_PAGE_HAS_MORE_PARAGRAPH;
			break;
		case PAGE_LAST_PARAGRAPH:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_PAGE_LAST_PARAGRAPH;
			break;
		case PAGE_NO_MORE_PARAGRAPH:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_PAGE_NO_MORE_PARAGRAPH;
			break;
		default:
			break;
		}
	}

	/**
	 * return current paragraph status from mTTSStatus
	 * 
	 * @see SpeechParagraphEnum
	 */
	public SpeechParagraphEnum getSpeechParagraphStatus() {

		// With no paragraph bit set, PAGE_FIRST_PARAGRAPH is reported.
		SpeechParagraphEnum action = SpeechParagraphEnum.PAGE_FIRST_PARAGRAPH;

		if ((this.mTTSStatus & Status.STATUS_SPEECH_PAGE_FIRST_PARAGRAPH) > 0) {
			action = SpeechParagraphEnum.PAGE_FIRST_PARAGRAPH;
		} else if ((this.mTTSStatus & Status.STATUS_SPEECH_PAGE_HAS_MORE_PARAGRAPH) > 0) {
			action = SpeechParagraphEnum.PAGE_HAS_MORE_PARAGRAPH;
		} else if ((this.mTTSStatus & Status.STATUS_SPEECH_PAGE_LAST_PARAGRAPH) > 0) {
			action = SpeechParagraphEnum.PAGE_LAST_PARAGRAPH;
		} else if ((this.mTTSStatus & Status.STATUS_SPEECH_PAGE_NO_MORE_PARAGRAPH) > 0) {
			action = SpeechParagraphEnum.PAGE_NO_MORE_PARAGRAPH;
		}

		return action;
	}

	/**
	 * reset current data status, and put reading data status into mTTSStatus
	 * 
	 * @param data
	 * @see SpeechDataEnum
	 */

	public void changeSpeechDataStatus(SpeechDataEnum data) {
		// clear old status
		this.mTTSStatus = this.mTTSStatus & Status.STATUS_SPPECH_DATA_RESET;

		switch (data) {
		case DATA_NO_DATA:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_DATA_NO_DATA;
			break;
		case DATA_SELECT_TEXT:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_DATA_SELECT_TEXT;
			break;
		case DATA_AUTO_PAGE:
			this.mTTSStatus = this.mTTSStatus | Status.STATUS_SPEECH_DATA_AUTO_PAGE;
			break;
		default:
			break;
		}

		dump();
	}

	/**
	 * return current data status from mTTSStatus
	 * 
	 * @see SpeechDataEnum
	 */

	public SpeechDataEnum getSpeechDataStatus() {

		// With no data bit set, DATA_NO_DATA is reported, the same as an explicit NO_DATA.
		SpeechDataEnum data = SpeechDataEnum.DATA_NO_DATA;

		if ((this.mTTSStatus & Status.STATUS_SPEECH_DATA_NO_DATA) > 0) {
			data = SpeechDataEnum.DATA_NO_DATA;
		} else if ((this.mTTSStatus & Status.STATUS_SPEECH_DATA_SELECT_TEXT) > 0) {
			data = SpeechDataEnum.DATA_SELECT_TEXT;
		} else if ((this.mTTSStatus & Status.STATUS_SPEECH_DATA_AUTO_PAGE) > 0) {
			data = SpeechDataEnum.DATA_AUTO_PAGE;
		}

		return data;
	}

	/**
	 * TTS read data means current tts data from page, need refresh tts cursor
	 * 
	 * @return true means from page content, false otherwise
	 */
	public boolean isAllowRefreshCursor() {
		// True only for DATA_AUTO_PAGE; selected text and no data both keep the cursors fixed.
		if (this.getSpeechDataStatus() == SpeechDataEnum.DATA_AUTO_PAGE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * current TTS action command
	 * 
	 * @see SpeechActionEnum
	 */
	public enum SpeechActionEnum {
		ACTION_ON_WAIT, ACTION_ON_PLAY, ACTION_ON_PAUSE, ACTION_ON_STOP, ACTION_ON_END;
	}

	/**
	 * current TTS reference paragraph command,
	 * 
	 * PAGE_HAS_MORE_PARAGRAPH means current reading paragraph != first paragraph of this page
	 * 
	 * @see SpeechParagraphEnum
	 */
	public enum SpeechParagraphEnum {
		PAGE_FIRST_PARAGRAPH, PAGE_HAS_MORE_PARAGRAPH, PAGE_LAST_PARAGRAPH, PAGE_NO_MORE_PARAGRAPH;
	}

	/**
	 * current TTS read data data from either select text or read current page
	 * 
	 * @see SpeechDataEnum
	 */
	public enum SpeechDataEnum {
		DATA_NO_DATA, DATA_SELECT_TEXT, DATA_AUTO_PAGE;
	}

	/**
	 * set current TTS read data
	 */
	public void setTTSText(String text) {
		this.mTTSText = text;
	}

	/**
	 * get current TTS read data, a single space when none is set
	 */
	public String getTTSText() {
		if (this.mTTSText == null) {
			// A single space, never null, so callers and dump can use the text without a null
			// check.
			return " ";
		}
		return this.mTTSText;
	}

	/**
	 * reset current page tts reference cursors
	 */
	public void resetTTSTextCursor() {

		// Only the page bounds are reset; the current word cursor keeps its position.
		this.mTTSCurrentPageStartCursor.reset();
		this.mTTSCurrentPageEndCursor.reset();
	}

	/**
	 * set current page tts reference cursor, page start and page end cursor
	 */
	public boolean setTTsTextCursor(ZLTextWordCursor fromCursor, ZLTextWordCursor toCursor) {
		// Returns false and changes neither page cursor unless both arguments are non-null.
		boolean isClone = false;
		if (fromCursor != null && toCursor != null) {
			isClone = true;
			this.mTTSCurrentPageStartCursor.setCursor(fromCursor);
			this.mTTSCurrentPageEndCursor.setCursor(toCursor);
		}

		return isClone;
	}

	/**
	 * get start cursor of current page
	 */
	public ZLTextWordCursor getTTSPageStartCursor() {
		return this.mTTSCurrentPageStartCursor;
	}

	/**
	 * get end cursor of current page
	 */
	public ZLTextWordCursor getTTSPageEndCursor() {
		return this.mTTSCurrentPageEndCursor;
	}

	/**
	 * set the word cursor TTS is currently reading
	 */
	public boolean setCurrentWordCursor(ZLTextWordCursor te) {
		// Returns false and leaves the cursor unchanged when te is null.
		boolean isClone = false;
		if (te != null) {
			isClone = true;
			this.mTTSCurrentWordCursor.setCursor(te);
		}
		return isClone;
	}

	/**
	 * get current being read word cursor
	 */
	public ZLTextWordCursor getCurrentWordCursor() {
		return mTTSCurrentWordCursor;
	}

	/**
	 * get paragraph index of current word cursor
	 */
	public int getCurrentParagraphIndex() {
		return this.mTTSCurrentWordCursor.getParagraphIndex();
	}

	/**
	 * get element index of current word cursor object
	 */
	public int getCurrentElementIndex() {
		return this.mTTSCurrentWordCursor.getElementIndex();
	}

	/**
	 * get char index of current word cursor
	 */
	public int getCurrentCharIndex() {
		return this.mTTSCurrentWordCursor.getCharIndex();
	}

	/**
	 * move current word cursor to the given element and char within its paragraph
	 */
	public boolean moveCurrentWordCursor(int elementIndex, int charIndex) {

		this.mTTSCurrentWordCursor.moveTo(elementIndex, charIndex);

		// Always returns true, whatever moveTo does.
		return true;
	}

	/**
	 * move current word cursor to next paragraph
	 */
	public boolean moveToNextParagraph() {
		return this.mTTSCurrentWordCursor.nextParagraph();
	}

	/**
	 * check whether current word cursor lies between page start and page end cursor
	 */
	public boolean hasCurrentPageSpeechComplete() {

		// Returns true when start <= current <= end, comparing paragraph, then element, then char;
		// both ends are inclusive. Example: start (3,0,0), end (5,2,4): current (5,2,4) gives
		// true, (5,2,5) and (2,9,9) give false.
		boolean isComplete = false;

		final int currentParagraphIndex = this.mTTSCurrentWordCursor.getParagraphIndex();
		final int currentElementIndex = this.mTTSCurrentWordCursor.getElementIndex();
		final int currentCharIndex = this.mTTSCurrentWordCursor.getCharIndex();
		
		final int startParagraphIndex = this.mTTSCurrentPageStartCursor.getParagraphIndex();
		final int startElementIndex = this.mTTSCurrentPageStartCursor.getElementIndex();
		final int startCharIndex = this.mTTSCurrentPageStartCursor.getCharIndex();
		
		final int endParagraphIndex = this.mTTSCurrentPageEndCursor.getParagraphIndex();
		final int endElementIndex = this.mTTSCurrentPageEndCursor.getElementIndex();
		final int endCharIndex = this.mTTSCurrentPageEndCursor.getCharIndex();

		// currentCursor >= startCursor
		
		if (currentParagraphIndex < startParagraphIndex) {
			isComplete = false;
			return isComplete;
		} else if (currentParagraphIndex == startParagraphIndex) {
			if (currentElementIndex < startElementIndex) {
				isComplete = false;
				return isComplete;
			} else if (currentElementIndex == startElementIndex) {
				if (currentCharIndex < startCharIndex) {
					isComplete = false;
					return isComplete;
				} else {
					isComplete = true;
				}
			} else {
				isComplete = true;
			}
		} else {
			isComplete = true;
		}

		// currentCursor <= endCursor

		if (isComplete) {

			if (currentParagraphIndex > endParagraphIndex) {
				isComplete = false;
				return isComplete;
			} else if (currentParagraphIndex == endParagraphIndex) {
				if (currentElementIndex < endElementIndex) {
					isComplete = true;
				} else if (currentElementIndex == endElementIndex) {
					if (currentCharIndex <= endCharIndex) {
						isComplete = true;
					} else {
						isComplete = false;
					}
				} else {
					isComplete = false;
				}
			} else {
				isComplete = true;
			}

		}

		return isComplete;
	}

	/**
	 * Logs all three decoded fields plus the raw bits in binary; it is called after action and
	 * data changes.
	 */
	public void dump() {
		Log.d(TAG, "action status: " + this.getSpeechActionStatus() + "--\\");
		Log.d(TAG, "data from: " + this.getSpeechDataStatus() + "----");
		Log.d(TAG, "data text: " + this.getTTSText() + "----");
		Log.d(TAG, "par status: " + this.getSpeechParagraphStatus() + "--/");
		Log.d(TAG, "status=" + Integer.toBinaryString(this.mTTSStatus));
	}

}
