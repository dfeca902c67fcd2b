/*
 * Parses a whole UMD file with UMDBookReader and writes it into the book's main text model. Each
 * chapter becomes a contents paragraph holding its title, followed by its content added as
 * auto-split paragraph text. Any exception is logged and turned into a false result.
 */
package org.geometerplus.fbreader.formats.umd;

import com.zalratec.laputa.util.Log;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookTextReader;

class UMDReader extends BookTextReader
{
    public UMDReader(BookModel model) {
        super(model);
    }

    public boolean readBook() {
        UMDBookReader reader = new UMDBookReader();
        try {
            UMDBook book = reader.Read(Model.Book.File.getPath());

            ChapterList chapters = book.Chapters;
            // The main text model must be current before the kind is pushed and paragraphs are
            // added. It is unset again after the last chapter.
            setMainTextModel();
            pushKind((byte) 0);

            int count = chapters.size();
            for(int i = 0; i < count; i++)
            {
                Chapter chapter = chapters.get(i);
                // Title and content go in between the begin and end contents calls, so each
                // chapter gets its own contents entry.
                beginContentsParagraph();
                addContentsData(chapter.Title.toCharArray());
                addAutoParagraphText(chapter.Content);
                endContentsParagraph();
            }
            unsetCurrentTextModel();

            return true;
        }
        catch(Exception ex)
        {
            Log.w(null, ex);
            return false;
        }
    }

}
