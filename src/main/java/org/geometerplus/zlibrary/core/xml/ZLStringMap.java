/*
 * Keeps tag attributes as two parallel lists, so insertion order and duplicate keys are both kept.
 */
package org.geometerplus.zlibrary.core.xml;

import java.util.ArrayList;

/**
 * The attributes of a tag, in document order.
 */
public final class ZLStringMap {
	private final ArrayList<String> myKeys = new ArrayList<String>();
	private final ArrayList<String> myValues = new ArrayList<String>();

	public void put(String key, String value) {
		myKeys.add(key);
		myValues.add(value);
	}

	public int getSize() {
		return myKeys.size();
	}

	public String getKey(int index) {
		return myKeys.get(index);
	}

	/** The value of the named attribute, matched exactly or else ignoring case; null if absent. */
	public String getValue(String name) {
		// An exact match wins; otherwise the first key equal ignoring case, so with keys "Src"
		// then "src" a lookup of "SRC" finds "Src".
		int index = myKeys.indexOf(name);
		if (index < 0) {
			for (int i = 0; i < myKeys.size(); ++i) {
				if (myKeys.get(i).equalsIgnoreCase(name)) {
					index = i;
					break;
				}
			}
		}
		return index >= 0 ? myValues.get(index) : null;
	}
}
