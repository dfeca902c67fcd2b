/*
 * Keeps one list of format plugins and hands out the first that accepts a file. The single
 * instance is made on the first call to Instance, under the class lock.
 */
package org.geometerplus.fbreader.formats;

import java.util.ArrayList;

import org.geometerplus.fbreader.formats.chm.ChmPlugin;
import org.geometerplus.fbreader.formats.oeb.OEBPlugin;
import org.geometerplus.fbreader.formats.txt.TxtPlugin;
import org.geometerplus.fbreader.formats.umd.UMDPlugin;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public final class PluginCollection {
	private static PluginCollection ourInstance;

	public static synchronized PluginCollection Instance() {
		if (ourInstance == null) {
			ourInstance = new PluginCollection();
		}
		return ourInstance;
	}

	private final ArrayList<FormatPlugin> myPlugins = new ArrayList<FormatPlugin>();

	/**
	 * The order of adding is the order of testing, so a file that several plugins accept goes to
	 * the one added first.
	 */
	private PluginCollection() {
		myPlugins.add(new TxtPlugin());
		myPlugins.add(new UMDPlugin());
		myPlugins.add(new ChmPlugin());
		myPlugins.add(new OEBPlugin());
	}

	/** The first plugin that accepts the file, or null. */
	public FormatPlugin getPlugin(ZLFile file) {
		for (FormatPlugin plugin : myPlugins) {
			if (plugin.acceptsFile(file)) {
				return plugin;
			}
		}
		return null;
	}
}
