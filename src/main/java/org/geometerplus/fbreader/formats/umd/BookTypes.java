/*
 * Two-byte book type codes; UMDBookReader checks the second byte, 1 for text and 2 for image
 * books.
 */
package org.geometerplus.fbreader.formats.umd;

class BookTypes {
	public static byte[] BOOK_TYPE_TEXT = new byte[] { 0x1, 0x1 };
	public static byte[] BOOK_TYPE_COMIC_BOOK = new byte[] { 0x3, 0x2 };
	public static byte[] BOOK_TYPE_CARTTON = new byte[] { 0x2, 0x2 };

}
