/*
 * Connects the UMD format to the format plugin framework. Files are accepted by their "umd"
 * extension. Metadata comes from UMDMetaInfoReader and the text model from UMDReader. No cover or
 * annotation is supplied, because both readers return null.
 */
package org.geometerplus.fbreader.formats.umd;

import com.zalratec.laputa.util.Log;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.FormatPlugin;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

public class UMDPlugin extends FormatPlugin
{
    @Override
    public boolean acceptsFile(ZLFile file)
    {
        // Exact, case-sensitive match against whatever getExtension returns.
        return "umd".equals(file.getExtension());
    }

    @Override
    public boolean readMetaInfo(Book book)
    {
        // A new reader is built for each call, so no parse state is carried between books.
        UMDMetaInfoReader reader = new UMDMetaInfoReader();
        try
        {
            UMDBook umdBook = reader.Read(book.File.getPath());
            book.setTitle(umdBook.BookTitle);
            book.setEncoding(umdBook.BookEncoding.name());
            book.addAuthor(umdBook.Author);
            return true;
        }
        catch(Exception ex)
        {
            // Any failure, whether in I/O or in parsing, is logged and reported as false instead
            // of being thrown.
            Log.w(null, ex);
            return false;
        }
    }

    @Override
    public boolean readModel(BookModel model) {
        return new UMDReader(model).readBook();
    }

    @Override
    public ZLImage readCover(ZLFile file)
    {
        return null;
    }

    @Override
    public String readAnnotation(ZLFile file)
    {
        return null;
    }

}
