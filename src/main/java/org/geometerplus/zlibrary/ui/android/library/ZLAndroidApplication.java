/*
 * Sets up the shared pieces every screen needs when the process starts, and keeps the one instance
 * for static lookup. Instance and getDatabaseManager both read the field that onCreate sets, so
 * they answer null (or pass null on) until onCreate has run. The option store is initialized
 * first, then the database, then the reading config.
 */
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

import com.zalratec.laputa.client.epub.util.LaputaConfig;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.ImageCacheManager;

import org.geometerplus.zlibrary.core.options.ZLBooleanOption;
import org.geometerplus.zlibrary.core.options.ZLConfig;

/**
 * The application: sets up what every screen needs first (the option store, the database and the
 * reading config).
 */
public class ZLAndroidApplication extends Application {
	private static ZLAndroidApplication ourApplication;

	public final ZLBooleanOption ShowStatusBarOption = new ZLBooleanOption("LookNFeel", "ShowStatusBar", false);

	public static ZLAndroidApplication Instance() {
		return ourApplication;
	}

	public static DatabaseManager getDatabaseManager() {
		return DatabaseManager.getInstance(ourApplication);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the init calls, so the field is already filled while they run.
		ourApplication = this;
		ZLConfig.init(this);
		DatabaseManager.init(this);
		new LaputaConfig(this);
	}

	/** Drops the pictures cached while a book was open. */
	public void clearData() {
		ImageCacheManager.getInstance().clearCache();
	}
}
