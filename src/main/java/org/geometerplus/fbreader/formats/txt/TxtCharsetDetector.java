/*
 * Guesses the character set of a byte stream by feeding it in 1024-byte chunks to an nsDetector,
 * which reports a confident match back through Notify. startDetecotr reads and closes the stream,
 * so each instance can run one detection. All-ASCII input returns whatever Notify stored, possibly
 * null; otherwise the result is the notified charset or the detector's first probable one.
 */
package org.geometerplus.fbreader.formats.txt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class TxtCharsetDetector implements nsICharsetDetectionObserver {

	private final String TAG = TxtCharsetDetector.class.getSimpleName();
	private final nsDetector detector;
	private boolean found = false;
	private String detectedCharset = null;
	private InputStream stream = null;

	public TxtCharsetDetector(InputStream str) {
		stream = str;
		detector = new nsDetector();
		detector.Reset();
		detector.Init(this);

	}

	public String startDetecotr() {

		BufferedInputStream imp = new BufferedInputStream(stream);
		byte[] buf = new byte[1024];
		boolean done = false;
		boolean isAscii = true;
		try {

			// Stops at end of stream or as soon as DoIt reports a confident match.
			while (!done) {
				int len = imp.read(buf, 0, buf.length);
				if (len == -1)
					break;

				if (isAscii)
					isAscii = detector.isAscii(buf, len);

				// DoIt if non-ascii and not done yet.
				if (!isAscii) {
					if (done == false)
						done = detector.DoIt(buf, len, false);
				}
			}

			imp.close();
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		detector.DataEnd();

		if (isAscii) {
			found = true;

		}

		// Reached only for non-ASCII input where Notify never fired; an empty probable list yields
		// "ASCII".
		if (!found) {
			String[] prob = detector.getProbableCharsets();
			for (int i = 0; i < prob.length; i++) {

			}
			if (prob.length > 0) {
				// return the most probable charset
				return prob[0];
			} else {
				return "ASCII";
			}
		}
		return detectedCharset;

	}

	/**
	 * Detector callback; setting found makes startDetecotr return this name instead of consulting
	 * the probable list.
	 */
	public void Notify(String charset) {
		found = true;
		detectedCharset = charset;

	}

}
