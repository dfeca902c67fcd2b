/*
 * Builds a text model from a plain-text book, one paragraph per line. The constructor detects the
 * charset and stores its name on the book, and readBook then decodes with that stored name. Files
 * under 1 MiB are read fully on the calling thread. Larger ones have their first lines read at
 * once, the model array presized from an estimate, and the rest appended by a ReadBookTask on a
 * shared thread pool, which then unsets the current text model. finishDetector records whether
 * reading finished on the calling thread.
 */
package org.geometerplus.fbreader.formats.txt;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReader;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.model.ZLTextWritablePlainModel;

public class TxtReader extends BookReader {
	private final String TAG = TxtReader.class.getSimpleName();

	private final String TXT_CHAPTER_NAME = "Content";

	public TxtReader(BookModel model) {
		super(model);
		try {
			// detector
			finishDetector = false;
			TxtCharsetDetector detector = new TxtCharsetDetector(
					model.Book.File.getInputStream());
			String enString = detector.startDetecotr();

			// Null means all-ASCII input that never triggered Notify; it falls back to utf-8.
			if (enString != null) {
				if (enString.equals("windows-1252")) {
					enString = "unicode";
				}

			} else {
				enString = "utf-8";
			}

			myAttributeDecoder = createDecoder(enString);
			setByteDecoder(myAttributeDecoder);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			myAttributeDecoder = createDecoder("utf-8");
			setByteDecoder(myAttributeDecoder);
		}

	}

	public final boolean readBook() {
		setMainTextModel();
		pushKind((byte) 0);
		try {

			finishDetector = false;
			// 初始化
			InputStream is = getInputStream();
			// available() serves as the total byte size; both the 1 MiB threshold and the
			// bytes-per-line estimate depend on it.
			int available = is.available();
			InputStreamReader isr = new InputStreamReader(is,Model.Book.getEncoding());
			FastLineReader reader = new FastLineReader(isr, BUFFER_SIZE);
			String line = null;
			int readLinesCount = 0;
			if (available < 1024 * 1024) {
				while ((line = reader.readLine()) != null) {
					addParagraph(line);
				}
				finishDetector = true;
			} else {
				final int minDetectLinesCount = 512;
				line = reader.readLine();
				// Reads up to 512 lines, then one more if present, so a non-null line here proves
				// the file continues past the sample.
				while (readLinesCount < minDetectLinesCount && line != null) {
					addParagraph(line);
					++readLinesCount;
					line = reader.readLine();
				}
				if (line != null) {
					addParagraph(line);
					++readLinesCount;
					// Bytes consumed so far, including what the readers buffered ahead. Example:
					// with 2,000,000 bytes available and 100,000 consumed over 513 lines, that is
					// about 194.9 bytes per line and an estimate of 10,260 lines.
					int currLength = available - is.available();// 已经读取的字节数
					double bytesPerLine = (double) currLength / readLinesCount;
					int estimatedlines = (int) (available / bytesPerLine);

					extendArray(estimatedlines);
					// The stream stays open from here on; the task keeps reading from it and
					// closes the reader when it is done.
					EXECUTOR.submit(new ReadBookTask(reader, readLinesCount));
				} else {
					finishDetector = true;
				}
			}
			// Closed only when all lines were read here; otherwise the background task is still
			// reading this stream.
			if (finishDetector == true) {
				is.close();
			}

		} catch (IOException e) {
			finishDetector = false;
			return false;
		}
		// The table of contents holds a single "Content" entry pointing at paragraph 0.
		generateTOC();
		if (finishDetector == true) {
			unsetCurrentTextModel();
		}
		return true;

	}

	static final int BUFFER_SIZE = 8192;
	/**
	 * True once every line was added on the calling thread; false while a background task is still
	 * reading or after an IO failure.
	 */
	boolean finishDetector = false;

	/**
	 * Continues readBook in the background, appending the remaining lines and counting on from the
	 * number already read.
	 */
	final class ReadBookTask implements Callable<Integer> {

		private final FastLineReader mReader;
		private final int mLines;

		ReadBookTask( FastLineReader reader, int lines) {

			mReader = reader;
			mLines = lines;
		}

		public Integer call() throws Exception {
			FastLineReader reader = mReader;
			int readLinesCount = mLines;
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Readers see the paragraph only with its text.
				synchronized (Model.BookTextModel) {
					addParagraph(line);
				}
				++readLinesCount;
			}
			reader.close();
			// Unset after the last line, the same step readBook performs itself when it reads
			// everything synchronously.
			unsetCurrentTextModel();
			return readLinesCount;
		}
	}

	/**
	 * Shared cached pool; threads are created as needed and reused for later books.
	 */
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private void extendArray(int estimatedlines) {
		ZLTextModel textModel = Model.BookTextModel;
		// Presizing applies only to the writable plain model; other model types are left
		// unchanged.
		if (textModel instanceof ZLTextWritablePlainModel) {
			ZLTextWritablePlainModel writablePlainModel = (ZLTextWritablePlainModel) textModel;
			writablePlainModel.ensureArray(estimatedlines + 1);
		}
	}

	public InputStream getInputStream() throws IOException {
		return Model.Book.File.getInputStream();
	}

	/**
	 * Records the charset name on the book first, so readBook's InputStreamReader uses the same
	 * name; malformed or unmappable bytes become replacement characters.
	 */
	private final CharsetDecoder createDecoder(String charsetName) {
		Model.Book.setEncoding(charsetName);
		return Charset.forName(Model.Book.getEncoding()).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	private void generateTOC() {
		beginContentsParagraph(0);
		addContentsData(TXT_CHAPTER_NAME.toCharArray());
		endContentsParagraph();
	}

	protected CharsetDecoder myAttributeDecoder;
}
