/*
 * Returns the cached paragraph cursor for a model and index, or makes and stores a new one on a
 * miss, so requests for the same paragraph share one object until the cache is cleared.
 */
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

public final class ZLTextParagraphCursorFactory {

	public static ZLTextParagraphCursor cursor(ZLTextModel model, int index) {
		ZLTextParagraphCursor result = ZLTextParagraphCursorCache.get(model, index);
		if (result == null) {
			result = new ZLTextParagraphCursor(model, index);
			ZLTextParagraphCursorCache.put(model, index, result);
		}
		return result;
	}

	private ZLTextParagraphCursorFactory() {
	}
}
