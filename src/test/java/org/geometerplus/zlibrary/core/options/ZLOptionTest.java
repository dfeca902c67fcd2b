/*
 * Sets string, color and integer-range options, reinitialises ZLConfig on the application context,
 * and reads the values back through fresh option objects. The values are expected in
 * SharedPreferences "options" under "group:name" keys.
 */
package org.geometerplus.zlibrary.core.options;

import static org.junit.Assert.*;

import android.content.Context;

import org.geometerplus.zlibrary.core.util.ZLBoolean3;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZLOptionTest {
	@Test
	public void valuesPersistInSharedPreferences() {
		final Context context = RuntimeEnvironment.getApplication();
		new ZLStringOption("Options", "ColorProfile", "defaultLight").setValue("defaultDark");
		new ZLColorOption("Colors", "Background", new ZLColor(0)).setValue(new ZLColor(0xFF102030));
		new ZLIntegerRangeOption("Style", "FontSize", 5, 72, 20).setValue(100);

		ZLConfig.init(context);
		assertEquals("defaultDark", new ZLStringOption("Options", "ColorProfile", "defaultLight").getValue());
		final ZLColor color = new ZLColorOption("Colors", "Background", new ZLColor(0)).getValue();
		// The alpha byte 0xFF is dropped: 0xFF102030 reads back as 0x102030, with blue 0x30.
		assertEquals(0x102030, color.getIntValue());
		assertEquals(0x30, color.Blue);
		// 100 lies outside 5..72 and comes back as the upper bound, 72.
		assertEquals(72, new ZLIntegerRangeOption("Style", "FontSize", 5, 72, 20).getValue());
		// This option was never stored, so the default is returned.
		assertEquals(ZLBoolean3.B3_UNDEFINED, new ZLBoolean3Option("g", "n", ZLBoolean3.B3_UNDEFINED).getValue());
		assertEquals("defaultDark", context.getSharedPreferences("options", Context.MODE_PRIVATE).getString("Options:ColorProfile", null));
	}
}
