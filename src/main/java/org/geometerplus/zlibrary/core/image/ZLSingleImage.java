/*
 * An image that gives its URI and its whole content as bytes, and converts itself to and from
 * JSON.
 */
package org.geometerplus.zlibrary.core.image;

import org.json.JSONObject;

/**
 * One image whose bytes are read whole.
 */
public abstract class ZLSingleImage implements ZLImage {
	/** No caller asks an image for its type, so it is not kept. */
	public ZLSingleImage(String mimeType) {
	}

	public abstract String getURI();

	public abstract byte[] byteData();

	public abstract ZLSingleImage parse(JSONObject jsonObject);

	public abstract JSONObject toJsonObject();
}
