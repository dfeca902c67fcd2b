/*
 * Reads an OEB book into a virtual chapter model, parsing only the first chapters up front and
 * loading others on demand. When the book's text model is a ZLTextVirtualWritableModel, readBook
 * reads the package, sets one chapter per HTML file and registers a hyperlink label at each
 * chapter's reserved start paragraph. It then reuses a table of contents cached for the same path,
 * or generates and caches a new one. A later readBook(null), or readChapter, loads a single
 * chapter into the model kept from that first read. Any other model type is read eagerly by the
 * parent reader.
 */
package org.geometerplus.fbreader.formats.oeb;

import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.formats.util.MiscUtil;
import org.geometerplus.fbreader.formats.xhtml.XHTMLReader;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.text.model.ZLTextVirtualWritableModel;

public class OEBDelayBookReader extends OEBBookReader {
	/**
	 * Only chapters whose index is below this limit are parsed in readBook; with 1, only chapter 0
	 * is read at open time.
	 */
	private static int MAX_CHAPTER_COUNT_TO_LOAD = 1;
	// Generated tables of contents, cached by book path
	private static HashMap<String, WeakReference<TOCTree>> TOCTrees = new HashMap<String, WeakReference<TOCTree>>();
	/**
	 * Kept from the first full read so that readBook(null) and readChapter can load chapters into
	 * the same model later.
	 */
	private ZLTextVirtualWritableModel myVirtualModel;

	public OEBDelayBookReader(BookModel model) {
		super(model);
	}

	@Override
	boolean readBook(ZLFile file) {
		if (myModelReader.Model.BookTextModel instanceof ZLTextVirtualWritableModel) {
			// A null file after an earlier full read means reload the chapter the model reports as
			// current, without parsing the package again.
			if (file == null) {
				if (myVirtualModel != null) {
					int loadedChapterNumber = myVirtualModel.getCurrentReadingChapter();
					readChapter(loadedChapterNumber);
					return true;
				}
			}
			myVirtualModel = (ZLTextVirtualWritableModel)myModelReader.Model.BookTextModel;
			prepareReadBook(file);
			if (read(file)) {
				myModelReader.setMainTextModel();
				myModelReader.pushKind((byte) 0);
				long t0 = SystemClock.elapsedRealtime();
				int chapterNumber = 0;
				// Every HTML file in the spine list counts as one chapter, whether it is loaded
				// now or not.
				myVirtualModel.setChapterCount(myHtmlFileNames.size());
				for (String fileName : myHtmlFileNames) {
					final ZLFile htmlFile = ZLFile.createFileByPath(myFilePrefix + fileName);
					final XHTMLReader xhtmlReader = new XHTMLReader(myModelReader, myFileNumbers);
					String refName = xhtmlReader.getFileAlias(MiscUtil.archiveEntryName(htmlFile.getPath()));
					// Each chapter owns a fixed block of paragraph indices, so chapter 2 starts at
					// 2 × MAX_PARAPGRAPHS_PER_CHAPTER even while chapters 0 and 1 are not loaded;
					// links to any chapter get a stable target.
					int startIndex = ZLTextVirtualWritableModel.MAX_PARAPGRAPHS_PER_CHAPTER * chapterNumber;
					myModelReader.addHyperlinkLabel(refName, startIndex);
					myTOCLabels.put(refName, startIndex);
					if(chapterNumber < MAX_CHAPTER_COUNT_TO_LOAD){
						Log.d("OEBBookReader", "begin read chapter %d"+chapterNumber);
						readChapterHelper(htmlFile, xhtmlReader, refName, chapterNumber);
						Log.d("OEBBookReader", "end read chapter %d"+chapterNumber);
					}
					++chapterNumber;
				}
				Log.d("OEBBookReader","Parsing complete.");

				// The cache holds weak references, so the tree may have been collected; in that
				// case it is generated again and stored under the same path.
				final WeakReference<TOCTree> weakTOCTreeRef = TOCTrees.get(file.getPath());
				TOCTree ref = null;
				if(weakTOCTreeRef != null){
					ref = weakTOCTreeRef.get();	
				}
				if(ref != null)
				{
					myModelReader.Model.TOCTree = ref;
				}
				else {

					generateTOC();
					// The entry whose tree was cleared is replaced by a reference to the newly
					// generated tree.
					if(weakTOCTreeRef != null){
						TOCTrees.remove(file.getPath());
					}

					final WeakReference<TOCTree> refNew = new WeakReference<TOCTree>(myModelReader.Model.TOCTree);
					TOCTrees.put(file.getPath(), refNew);
				}	

				Log.d("OEBBookReader",file.getShortName() + " cost "+(SystemClock.elapsedRealtime() - t0) + "ms");
				return true;
			}
			return false;
		} else {
			return super.readBook(file);
		}
	}
	/**
	 * Rebuilds the file alias the same way readBook does, so refName matches the label registered
	 * for this chapter.
	 */
	public void readChapter(int chapterNumber){
		final String fileName = myHtmlFileNames.get(chapterNumber);
		final ZLFile htmlFile = ZLFile.createFileByPath(myFilePrefix + fileName);
		final XHTMLReader xhtmlReader = new XHTMLReader(myModelReader, myFileNumbers);
		String refName = xhtmlReader.getFileAlias(MiscUtil.archiveEntryName(htmlFile.getPath()));
		readChapterHelper(htmlFile, xhtmlReader, refName, chapterNumber);

	}

	private void readChapterHelper(ZLFile file, XHTMLReader xhtmlReader,
			String refName, int chapterNumber) {
		Log.d("OEBBookReader", "Loading chapter " + chapterNumber);
		// If the model refuses to start the chapter, nothing is read and only a warning is logged;
		// on success, the end-of-section paragraph closes the chapter before the model is told
		// reading stopped.
		if(myVirtualModel.startReadingChapter(chapterNumber)){

			// Anchors inside the file are prefixed with the alias and '#', so they are labelled
			// per file.
			xhtmlReader.readFile(file, refName + '#');
			myModelReader.insertEndOfSectionParagraph();
			myVirtualModel.stopReadingChapter(chapterNumber);
		}
		else{
			Log.w("OEBBookReader","read chapter " +chapterNumber + "unsuccesfull. ");
		}
	}

}
