/*
 * Remembers each paragraph cursor under its model and paragraph index in a static two-level map,
 * so that repeat requests can share one cursor object. All three methods lock the class, and
 * clearCursorCache drops every model at once.
 */
package org.geometerplus.zlibrary.text.view;

import java.util.HashMap;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * The paragraph cursors made so far, per model and paragraph index.
 */
public final class ZLTextParagraphCursorCache {
	private static final HashMap<ZLTextModel, HashMap<Integer, ZLTextParagraphCursor>> ourMap =
		new HashMap<ZLTextModel, HashMap<Integer, ZLTextParagraphCursor>>();

	static synchronized ZLTextParagraphCursor get(ZLTextModel model, int index) {
		final HashMap<Integer, ZLTextParagraphCursor> map = ourMap.get(model);
		return map == null ? null : map.get(index);
	}

	static synchronized void put(ZLTextModel model, int index, ZLTextParagraphCursor cursor) {
		HashMap<Integer, ZLTextParagraphCursor> map = ourMap.get(model);
		// A model's inner map is made on its first store and kept until the cache is cleared.
		if (map == null) {
			map = new HashMap<Integer, ZLTextParagraphCursor>();
			ourMap.put(model, map);
		}
		map.put(index, cursor);
	}

	public static synchronized void clearCursorCache() {
		ourMap.clear();
	}

	private ZLTextParagraphCursorCache() {
	}
}
