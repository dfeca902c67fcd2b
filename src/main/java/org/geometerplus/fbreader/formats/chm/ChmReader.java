/*
 * Builds a book model from a CHM archive by parsing its site-map resource as XML and acting on its
 * param entries. A "Name" param remembers a title; a following "Local" param opens that resource
 * and parses its HTML inside a contents paragraph labelled with the title. The main text model is
 * set before parsing and unset after, and any exception there makes readBook return false.
 */
package org.geometerplus.fbreader.formats.chm;

import android.text.TextUtils;

import com.zalratec.laputa.util.Log;

import java.io.InputStream;
import java.util.TreeMap;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLProcessor;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

public class ChmReader extends ZLXMLReaderAdapter {
	private final TreeMap<String,Integer> myFileNumbers = new TreeMap<String,Integer>();
	private final BookReader myModelReader;
	private CHMFile mChmFile;
	private String mName;
	private static final String TAG="ChmReader";
	
	public ChmReader(BookModel model) {
		myModelReader = new BookReader(model);
	}

	public boolean readBook(ZLFile file) {
		boolean success = true;
		try {
			String path =file.getPath();
			mChmFile = new CHMFile(path);
			myModelReader.setMainTextModel();
			myModelReader.pushKind((byte) 0);
			String siteMap= mChmFile.getSiteMap();
			InputStream in = mChmFile.getResourceAsStream(siteMap);		
			ZLXMLProcessor.read(this,in,1024);
			myModelReader.unsetCurrentTextModel();
		}
		catch (Exception e) {
			Log.w(TAG, e);
			success = false; 
		}

		return success;
	}

	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		if("param".equalsIgnoreCase(tag)){
			String name=attributes.getValue("name");
			if("Name".equalsIgnoreCase(name)){
				mName=attributes.getValue("value");
			}
			else if("Local".equalsIgnoreCase(name)){			
			try{
				String filename=attributes.getValue("value");
				// Prefixes a slash to the entry value before the archive lookup.
				filename="/"+filename;
				InputStream in = mChmFile.getResourceAsStream(filename);
				MyHtmlReader reader=new MyHtmlReader(myModelReader.Model);
				myModelReader.beginContentsParagraph();
				try{
				// An empty or absent name becomes "Untitled"; mName is never cleared, so a Local
				// entry without its own Name reuses the previous title.
				if(TextUtils.isEmpty(mName))
					mName="Untitled";
				myModelReader.addContentsData(mName.toCharArray());

				reader.read(in);	
				}
				finally{
				myModelReader.endContentsParagraph();
				}

				
			}
			catch(Exception e){
				Log.w(TAG,e);
			}
			}
		}
		return false;
	}
	
}
