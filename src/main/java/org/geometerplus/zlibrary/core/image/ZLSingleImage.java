package org.geometerplus.zlibrary.core.image;

import org.json.JSONObject;

/**
 * One image whose bytes are read whole.
 */
public abstract class ZLSingleImage implements ZLImage {
	private final String myMimeType;

	public ZLSingleImage(String mimeType) {
		myMimeType = mimeType;
	}

	public final String mimeType() {
		return myMimeType;
	}

	public abstract String getURI();

	public abstract byte[] byteData();

	public abstract ZLSingleImage parse(JSONObject jsonObject);

	public abstract JSONObject toJsonObject();
}
