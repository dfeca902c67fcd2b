/*
 * Write side of the text model: paragraphs are created in order, entries are appended to the
 * newest one, written size is tracked through the block offset, and stopReading ends a pass.
 */
package org.geometerplus.zlibrary.text.model;

/**
 * Entries are added to the last paragraph made by createParagraph.
 */
public interface ZLTextWritableModel extends ZLTextModel {
	void createParagraph(byte kind);
	void createLazyLoadParagraph(ParagraphPrepareHandler handler);

	void addControl(byte textKind, boolean isStart);
	void addHyperlinkControl(byte textKind, byte hyperlinkType, String label);
	void addText(char[] text);
	void addText(char[] text, int offset, int length);
	void addEmptyText(int dataLength);
	void addFixedHSpace(short length);
	void addImage(String id, short vOffset);

	long getBlockOffset();
	void setBlockOffset(long blockOffset);
	void resetBlockOffset();

	void stopReading();
}
