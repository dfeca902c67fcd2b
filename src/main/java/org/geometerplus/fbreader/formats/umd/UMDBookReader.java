/*
 * Parses a UMD file into a UMDBook. Read(String) checks the header signature, then walks "#"
 * segments, each optionally followed by "$" additional sections that carry bulk data. Segment
 * handlers store metadata plus a check number that decides how later sections are read. After the
 * walk the reader builds the publish date, then splits the inflated text into chapters by offset
 * or hands collected images to chapters, depending on the book type. The fields hold state for one
 * parse at a time.
 */
package org.geometerplus.fbreader.formats.umd;

import android.graphics.Bitmap;

import com.zalratec.laputa.util.BitmapFactory;
import com.zalratec.laputa.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.Inflater;

class UMDBookReader {
	protected UMDBook _Book = null;
	private static final String TAG = "UMDBookReader";
	/**
	 * Chapter start offsets from a 0x83 section: byte offsets into the decompressed text for text
	 * books, image indices for image books.
	 */
	private int[] _ChaptersOff = null;
	/**
	 * Check number from the latest 0x81 to 0x84 segment; a 0x84 section carrying the same number
	 * holds titles, otherwise it is a compressed content block.
	 */
	private long _AdditionalCheckNumber;
	private String _Publish_Day = "";
	private String _Publish_Month = "";
	private String _Publish_Year = "";
	/**
	 * Decompressed text size declared by segment 0x0B; it caps the text buffer.
	 */
	private int _TotalContentLen = 0;
	private ArrayList<Bitmap> _TotalImageList = new ArrayList<Bitmap>();
	/**
	 * Compressed content blocks in file order, each inflated separately.
	 */
	private ArrayList<byte[]> _ZippedContentList = new ArrayList<byte[]>();

	/**
	 * Chapter i gets images from _ChaptersOff[i] up to the next chapter's offset, and the last
	 * chapter gets images up to the end of the list. Example: offsets [0, 3] with 5 images give
	 * chapter 0 images 0 to 2 and chapter 1 images 3 and 4. With no chapters, one untitled chapter
	 * collects every image.
	 */
	protected void ParseChapterImages() {
		int startSet = 0;
		int endSet = 0;

		// handle all the chapter list but not the last chapter
		for (int i = 0; i < _Book.Chapters.size(); ++i) {
			if (i < _Book.Chapters.size() - 1) {
				endSet = _ChaptersOff[i + 1];
			} else {
				endSet = _TotalImageList.size();
			}
			startSet = _ChaptersOff[i];
			int imgIdx = _ChaptersOff[i];
			while (imgIdx < endSet) {
				_Book.Chapters.get(i).AppendImage(_TotalImageList.get(imgIdx));
				++imgIdx;
			}
		}

		// handle the last chapter
		if (endSet < _TotalImageList.size()) {
			Chapter c = new Chapter("", "");
			int imgIdx = endSet;
			while (imgIdx < _TotalImageList.size()) {
				c.AppendImage(_TotalImageList.get(imgIdx));
				++imgIdx;
			}
			_Book.AppendChapter(c);
		}

		_TotalImageList.clear();
	}

	/**
	 * Inflates each block into a 32768-byte scratch array and appends it to one buffer sized
	 * min(declared length, blocks × 32768), then cuts chapters at the offsets. Example: 70,000
	 * declared over 3 blocks gives a 70,000-byte buffer, and the third block copies at most 70,000
	 * - 65,536 = 4,464 bytes.
	 */
	protected void ParseChapterTxtContents() throws Exception {

		// decompress content buffer
		if (_TotalContentLen < 0) {
			throw new IOException("Invalid content length");
		}
		byte[] out = new byte[32768];
		int contentLen = (int) Math.min(_TotalContentLen,
				(long) _ZippedContentList.size() * out.length);
		byte[] decompressedContentBuf = new byte[contentLen];
		int index = 0;
		int len = 0;
		for (byte[] bytes : _ZippedContentList) {
			// Each block is inflated on its own; at most 32768 output bytes per block are taken.
			Inflater inflater = new Inflater();
			inflater.setInput(bytes);
			inflater.inflate(out);
			if (index < decompressedContentBuf.length) {
				len = Math.min(decompressedContentBuf.length - index,
						inflater.getTotalOut());
				System.arraycopy(out, 0, decompressedContentBuf, index, len);
				index += inflater.getTotalOut();
			}
		}

		for (int i = 0; i < _ChaptersOff.length; ++i) {
			int cPos = _ChaptersOff[i];
			int cLen = 0;
			if (i < _ChaptersOff.length - 1) {
				cLen = _ChaptersOff[i + 1] - cPos;
			} else {
				cLen = decompressedContentBuf.length - cPos;
			}
			// Written as cPos > length - cLen rather than cPos + cLen > length so that the check
			// cannot overflow int; there must also be at least as many chapters from the titles
			// section as offsets.
			if (cPos < 0 || cLen < 0
					|| cPos > decompressedContentBuf.length - cLen) {
				throw new IOException("Invalid chapter offset");
			}
			// U+2029 paragraph separators become CRLF line breaks.
			_Book.Chapters.get(i).Content = GetString(_Book.BookEncoding,
					decompressedContentBuf, cPos, cLen).replace("\u2029",
					"\r\n");
		}

		// release ZippedContentList
		_ZippedContentList.clear();
	}

	/**
	 * trim() drops leading and trailing characters up to U+0020, including padding NULs.
	 */
	protected String GetString(Encoding enc, byte[] bs)
			throws UnsupportedEncodingException, CharacterCodingException {
		return enc.decodeBytes(bs).trim();
	}

	protected String GetString(Encoding enc, byte[] bs, int offset, int size)
			throws UnsupportedEncodingException, CharacterCodingException {
		return enc.decodeBytes(bs, offset, size).trim();
	}

	/**
	 * A "#" header is a two-byte type, a flag byte and a length byte that counts the header's own
	 * 5 bytes, so a length of 13 leaves 8 data bytes. A "$" header is a four-byte check number and
	 * a four-byte length that counts its 9 header bytes. The walk ends at the first character that
	 * is neither, end of file included.
	 */
	protected void Read(BinaryReader br) throws Exception {
		final long HEADER_SIGNATURE = 0xDE9A9B89L;
		long sig = br.ReadUInt32();
		if (sig != HEADER_SIGNATURE) {
			throw new RuntimeException("Wrong header");
		}
		short prevSegType = -1;
		char peek = (char) br.PeekChar();
		while (peek == '#') {
			br.ReadChar();
			short segType = br.ReadInt16();
			byte isFileOrCmd = br.ReadByte();
			byte segLen = (byte) (br.ReadByte() - 5);

			this.ReadSection(segType, isFileOrCmd, segLen, br);
			switch (segType) {
			case 0x000A:
			case 0x00F1:
				// additional sections following these belong to the previous segment type
				segType = prevSegType;
				break;
			default:
				break;
			}
			prevSegType = segType;

			peek = (char) br.PeekChar();
			while (peek == '$') {
				br.ReadChar();
				long checkNumber = br.ReadUInt32();
				long secLen = br.ReadUInt32() - 9;

				this.ReadAdditionalSection(segType, checkNumber, secLen, br);

				peek = (char) br.PeekChar();
			}
		}
	}

	/**
	 * Any failure is logged, clears the result and is rethrown wrapped; the file is closed in
	 * every case.
	 */
	public UMDBook Read(String path) throws Exception {

		_Book = new UMDBook();

		BinaryReader bReader = new BinaryReader(new File(path));
		try {
			this.Read(bReader);
			try {
				// Date.UTC takes years since 1900 and zero-based months; missing or non-numeric
				// strings make parseInt throw, which leaves the date 0.
				_Book.PublishDate = Date.UTC(Integer.parseInt(_Publish_Year) - 1900,
						Integer.parseInt(_Publish_Month) - 1,
						Integer.parseInt(_Publish_Day), 0, 0, 0);
			} catch (Exception e) {
				_Book.PublishDate = 0;
			}

			// Other type values leave chapters without content.
			if (_Book.BookType[1] == 0x1) {
				this.ParseChapterTxtContents();
			} else if (_Book.BookType[1] == 0x2) {
				this.ParseChapterImages();
			}
			_Book.BookPath = path;
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			_Book = null;
			throw new Exception(e);
		} finally {
			bReader.Close();
		}

		return _Book;
	}

	public static Bitmap FromStream(byte[] bs) {
		return BitmapFactory.decodeByteArray(bs, 0, bs.length);
	}

	/**
	 * Rejects negative lengths and lengths longer than the bytes left after the current position
	 * before anything is allocated.
	 */
	private static int checkedLength(long length, BinaryReader br)
			throws IOException {
		if (length < 0 || length > br.length() - br.getFilePointer()) {
			throw new IOException("Invalid section length");
		}
		return (int) length;
	}

	/**
	 * Dispatched on the type of the segment the section follows; the check number matters only for
	 * 0x84.
	 */
	protected void ReadAdditionalSection(short segType, long checkNumber,
			long secLen, BinaryReader br) throws Exception {
		switch (segType) {
		case 0x000E: {
			// picture
			byte[] img = br.ReadBytes(checkedLength(secLen, br));
			_TotalImageList.add(FromStream(img));
			break;
		}
		case 0x000F: {
			// picture
			byte[] img = br.ReadBytes(checkedLength(secLen, br));
			_TotalImageList.add(FromStream(img));
			break;
		}
		case 0x0081:
			// skipped
			br.ReadBytes(checkedLength(secLen, br));
			break;
		case 0x0082:
			// cover
			_Book.Cover = FromStream(br.ReadBytes(checkedLength(secLen, br)));
			break;
		case 0x0083:
			// chapter offsets
			this._ChaptersOff = null;
			// One little-endian int per chapter; for example, a 12-byte section gives 3 offsets.
			this._ChaptersOff = new int[checkedLength(secLen, br) / 4];
			for (int index = 0; index < this._ChaptersOff.length; ++index) {
				this._ChaptersOff[index] = br.ReadInt32();
			}
			break;
		case 0x0084:
			if (this._AdditionalCheckNumber == checkNumber) {
				// chapter titles, each prefixed by its byte length
				byte[] titles = br.ReadBytes(checkedLength(secLen, br));

				int i = 0;

				while (i < titles.length) {
					// Entries are length-prefixed, so bytes [4, a, b, c, d, 2, e, f] give a
					// four-byte title and a two-byte one. The prefix is a signed byte, so a title
					// holds at most 127 bytes and larger prefixes are rejected as negative.
					byte length = titles[i++];
					if (length < 0 || length > titles.length - i) {
						throw new IOException("Invalid chapter title length");
					}
					_Book.Chapters.add(new Chapter(GetString(_Book.BookEncoding,
							titles, i, length), ""));
					i += length;
				}
				break;
			}
			// compressed content block
			_ZippedContentList.add(br.ReadBytes(checkedLength(secLen, br)));
			break;
		default:
			break;
		}

	}

	/**
	 * Reads a "#" segment's data, whose layout depends on the type; fixed-size types ignore
	 * segLen, and string types are decoded with the book's encoding.
	 */
	protected void ReadSection(short segType, byte isFileOrCmd, byte segLen,
			BinaryReader br) throws Exception {
		switch (segType) {
		case 0x0001:
			// the book's type
			_Book.BookType[0] = br.ReadByte();
			_Book.BookType[1] = _Book.BookType[0];
			br.ReadInt16();
			break;
		case 0x0002:
			// book name
			_Book.BookTitle = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x0003:
			// author
			_Book.Author = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x0004:
			// year
			_Publish_Year = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x0005:
			// month
			_Publish_Month = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x0006:
			// day
			_Publish_Day = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x0007:
			// label
			_Book.BookKind = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x0008:
			// mender
			_Book.Publisher = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x0009:
			// vender
			_Book.Vendor = GetString(_Book.BookEncoding,
					br.ReadBytes(checkedLength(segLen, br)));
			break;
		case 0x000A:
			// TOKEN_CHAPTER_OFFSET
			br.ReadInt32();
			break;
		case 0x000B:
			// TOKEN_FILE_LEN
			_TotalContentLen = br.ReadInt32();
			break;
		case 0x000C:
			// TOKEN_CONTENT_OFFSET
			br.ReadUInt32();
			break;
		case 0x000D:
			// TOKEN_CHARSET
			br.ReadUInt32();
			break;
		case 0x000E:
			br.ReadByte();
			break;
		case 0x000F:
			br.ReadBytes(checkedLength(segLen, br));
			_Book.BookType[0] = 0x3;
			break;
		case 0x0081:
			// TOKEN_CHAPTER_COUNT
		case 0x0083:
			// TOKEN_CHAPTER_OFFSET_OFFSET
		case 0x0084:
			// TOKEN_CHAPTER_CONTENT_OFFSET_OFFSET
			this._AdditionalCheckNumber = br.ReadUInt32();
			break;
		case 0x0082:
			// cover
			br.ReadByte();
			this._AdditionalCheckNumber = br.ReadUInt32();
			break;
		default:
			// Unknown types are skipped by their data length.
			br.skipBytes(segLen);
			break;
		}

	}
}
