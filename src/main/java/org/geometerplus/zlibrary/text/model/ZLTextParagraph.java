/*
 * Lets readers walk a paragraph's entries one at a time; a text entry is read as a slice of a
 * shared char array.
 */
package org.geometerplus.zlibrary.text.model;

/**
 * A paragraph of the text model: a kind and a run of entries (text, controls, spaces, images).
 */
public interface ZLTextParagraph {
	interface Entry {
		byte TEXT = 1;
		byte IMAGE = 2;
		byte CONTROL = 3;
		byte HYPERLINK_CONTROL = 4;
		byte FIXED_HSPACE = 5;
	}

	interface Kind {
		byte TEXT_PARAGRAPH = 0;
		byte END_OF_SECTION_PARAGRAPH = 5;
	}

	interface EntryIterator {
		boolean hasNext();
		/** Moves to the next entry; getType, and for text the getters below, then describe it. */
		void next();
		byte getType();

		/**
		 * The array is shared storage; read only the getTextLength chars starting at
		 * getTextOffset.
		 */
		char[] getTextData();
		int getTextOffset();
		int getTextLength();
	}

	byte getKind();

	EntryIterator iterator();
}
