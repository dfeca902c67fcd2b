/*
 * Reads only the metadata of a UMD file, that is the title, the author and the cover, by
 * overriding the section hooks of UMDBookReader and leaving the chapter image and chapter text
 * parsers empty. Each overridden section handler either stores a value in _Book or reads and
 * discards the bytes of that segment. Every branch advances the reader, so the next segment is
 * read from the right position.
 */
package org.geometerplus.fbreader.formats.umd;

/*
 * 用于获取umd文件的meta信息 如书名 作者 以及封面
 * 只读取了
 * 封面 Segment ID : 0x82.
 * 作者 Segment ID : 0x03, 作者.
 * 小说标题 Segment ID : 0x02, 标题.
 */
public class UMDMetaInfoReader extends UMDBookReader
{
    /**
     * Left empty so that no chapter images are decoded when only metadata is wanted.
     */
    @Override
    protected void ParseChapterImages() { }

    @Override
    protected void ParseChapterTxtContents() throws Exception { }

    /**
     * Handles sections whose size comes as a long. Cover bytes are kept, and the other types
     * listed here are consumed without being stored.
     */
    @Override
    protected void ReadAdditionalSection(short segType, long additionalCheckNumber, long length, BinaryReader reader) throws Exception{
        switch (segType)
        {
            // unknown
            case 0x81:
            case 0x84:
            case 0x0E:
            case 0x0F:
                reader.skipBytes((int) length);
                break;
            case 0x82: // cover
                // The length is cast to int for ReadBytes, and a value above Integer.MAX_VALUE
                // would wrap, so it is rejected before the cast.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new java.io.IOException("invalid cover section length: " + length);
                }
                _Book.Cover = FromStream(reader.ReadBytes((int) length));
                break;

            case 0x83: // chapter offset arr
                if (length < 0) {
                    throw new java.io.IOException("invalid chapter offset section length: " + length);
                }
                // Each chapter offset is a 4-byte int, so a length of 12 gives 3 reads. The values
                // are read only to move the reader forward.
                final long chaptersOffCount = length / 4;
                for (long i = 0; i < chaptersOffCount; i++) {
                    reader.ReadInt32();
                }
                break;
        }
    }

    @Override
    protected void ReadSection(short segType, byte segFlag, byte length, BinaryReader reader) throws Exception{
        switch (segType)
        {
            case 0x02: // book title
                _Book.BookTitle = GetString(_Book.BookEncoding, reader.ReadBytes(length));
                break;

            case 0x03: // author
                _Book.Author = GetString(_Book.BookEncoding, reader.ReadBytes(length));
                break;

            // These types consume one fixed 4-byte value, whatever length says.
            case 0x81:
            case 0x83:
            case 0x84:
                reader.ReadUInt32();
                break;

            case 0x82:
                reader.ReadByte();
                reader.ReadUInt32();
                break;

            case 0x0E:
                reader.ReadByte();
                break;

            case 0x0A:
                reader.ReadInt32();
                break;

            case 0x0B:
                reader.ReadInt32();
                break;

            case 0x0C:
                reader.ReadUInt32();
                break;

            case 0x0D:
                reader.ReadUInt32();
                break;

            // Unlisted types are skipped by reading exactly length bytes.
            default:
                reader.ReadBytes(length);
                break;
        }
    }

}
