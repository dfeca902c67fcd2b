/*
 * Caches one set of colour options per profile name and sets their defaults the first time a name
 * is asked for. The options are keyed "name:Background" and so on in the "Colors" group.
 */
package org.geometerplus.fbreader.fbreader;

import java.util.HashMap;

import org.geometerplus.zlibrary.core.options.ZLColorOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * The colours of a reading theme ("defaultLight" by day, "defaultDark" by night) and the names
 * shown for them; one instance per name.
 */
public class ColorProfile {
	public static final String DAY = "defaultLight";
	public static final String NIGHT = "defaultDark";

	/**
	 * Guarded by the lock of get, so each name maps to exactly one instance.
	 */
	private static final HashMap<String, ColorProfile> ourProfiles = new HashMap<String, ColorProfile>();

	public static synchronized ColorProfile get(String name) {
		ColorProfile profile = ourProfiles.get(name);
		if (profile == null) {
			profile = new ColorProfile(name);
			ourProfiles.put(name, profile);
		}
		return profile;
	}

	public final ZLColorOption BackgroundOption;
	public final ZLColorOption RegularTextOption;
	public final ZLStringOption backgroundNameOption;
	public final ZLStringOption RegularTextNameOption;

	private ColorProfile(String name) {
		// Only NIGHT gets the dark defaults; DAY and any other name get the light ones.
		final boolean night = NIGHT.equals(name);
		BackgroundOption = new ZLColorOption("Colors", name + ":Background", new ZLColor(night ? 0x3c3c3c : 0xfffaf5));
		// The night text colour is the same value as the day background.
		RegularTextOption = new ZLColorOption("Colors", name + ":Text", new ZLColor(night ? 0xfffaf5 : 0x532508));
		// The display names default to "".
		backgroundNameOption = new ZLStringOption("Colors", name + ":BackgroundName", "");
		RegularTextNameOption = new ZLStringOption("Colors", name + ":TextName", "");
	}
}
