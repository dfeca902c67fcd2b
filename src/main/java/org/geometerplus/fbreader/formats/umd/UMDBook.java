/*
 * Data holder for a parsed UMD book: its metadata, cover, encoding, type and chapters. The
 * no-argument constructor sets defaults for the reader to overwrite, a text type and UTF-16LE. The
 * second constructor copies fields from a Property, using Maker for both publisher and vendor, and
 * decodes the cover from the Conver path.
 */
package org.geometerplus.fbreader.formats.umd;

import android.graphics.Bitmap;

import com.zalratec.laputa.util.BitmapFactory;

class UMDBook {
	public ChapterList Chapters;
	public String Author;
	public Bitmap Cover;
	public Encoding BookEncoding;
	public String BookKind;
	public String BookPath;
	public long PublishDate;
	public String Publisher;
	public String BookTitle;
	public byte[] BookType;
	public String Vendor;

	public void AppendChapter(Chapter chapter) {
		Chapters.add(chapter);
	}

	public UMDBook() {
		Chapters = new ChapterList();
		Author = "";
		Cover = null;
		BookEncoding = Encoding.UNICODE;
		BookKind = "";
		BookPath = "";
		PublishDate = 0;
		Publisher = "";
		BookTitle = "";
		BookType = new byte[] { 0x1, 0x1 };
		Vendor = "";
	}

	public UMDBook(Property pro, ChapterList cList) {
		if (cList == null) {
			Chapters = new ChapterList();
		} else {
			Chapters = cList;
		}
		this.Author = pro.Author;
		this.BookPath = pro.BookPath;
		this.Publisher = pro.Maker;
		this.BookTitle = pro.BookName;
		this.Vendor = pro.Maker;
		this.Cover = BitmapFactory.decodeFile(pro.Conver);

	}

}
