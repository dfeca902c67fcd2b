/*
 * Holds the two stored options that set the text's base font. The view reads both on every layout
 * and puts them in its layout key, so changing either option makes the pages be laid out again.
 */
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;

/**
 * The text's base font: its family and its size in pixels.
 */
public final class ZLTextBaseStyle {
	public final ZLStringOption FontFamilyOption = new ZLStringOption("Style", "Base:fontFamily", "Sans");
	public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption("Style", "Base:fontSize", 5, 50, 22);

	ZLTextBaseStyle() {
	}

	public String getFontFamily() {
		return FontFamilyOption.getValue();
	}
}
