/*
 * Holds reader settings. Auto-scroll prompting, auto-scroll speed and page-flip animation are kept
 * in a private SharedPreferences file, while page background colours come from the profile name or
 * from ConfigManager. Each constructor call replaces the static instance that Instance() hands
 * out, so Instance() returns null until one has been built. Every preference accessor reads the
 * Context through a weak reference, which must still be reachable when it is called. Turning
 * flipping on or off also sets three ScrollingPreferences options to match.
 */
package com.zalratec.laputa.client.epub.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.laputa.manager.ConfigManager;

import java.lang.ref.WeakReference;

import org.geometerplus.fbreader.fbreader.ScrollingPreferences;

public class LaputaConfig {
	private final WeakReference<Context> mReference;
	private static LaputaConfig instance;

	public static LaputaConfig Instance() {
		return instance;
	}

	/**
	 * Returned by getAutoScrollSpeed when no speed has been saved yet.
	 */
	private static final int DEFAULT_SPEED = 30;
	public final static int MAX_SPEED = 3600;
	public final static int MIN_SPEED = 1;
	private static final String FILE_CONFIG = "LaputaConfig";
	private static final String KEY_AUTO_SCROLL_CONFIG = "AutoScrolConfig";
	private static final String KEY_AUTO_SCROLL_SPEED = "ScrollSpeed";
	private static final String KEY_FLIP_ENABLE = "FlipEnable";

	public LaputaConfig(Context context) {
		instance = this;
		mReference = new WeakReference<Context>(context);
	}

	public boolean isAutoScrollNeedConfig() {
		SharedPreferences settings = mReference.get().getSharedPreferences(
				FILE_CONFIG, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_AUTO_SCROLL_CONFIG, true);
	}

	public void setAutoScrollNeedConfig(boolean isNeed) {
		SharedPreferences settings = mReference.get().getSharedPreferences(
				FILE_CONFIG, Context.MODE_PRIVATE);
		settings.edit().putBoolean(KEY_AUTO_SCROLL_CONFIG, isNeed).commit();
	}

	public long getAutoScrollSpeed() {
		SharedPreferences settings = mReference.get().getSharedPreferences(
				FILE_CONFIG, Context.MODE_PRIVATE);
		return settings.getLong(KEY_AUTO_SCROLL_SPEED, DEFAULT_SPEED);
	}

	public void setAutoScrollSpeed(long speed) {
		SharedPreferences settings = mReference.get().getSharedPreferences(
				FILE_CONFIG, Context.MODE_PRIVATE);
		settings.edit().putLong(KEY_AUTO_SCROLL_SPEED, speed).commit();
	}

	/**
	 * Any profile other than "defaultLight", null included, gets the dark colour.
	 */
	public int getPageBackColor(String colorProfile) {
		if ("defaultLight".equals(colorProfile)) {
			return 0xFFFFFFFF;
		} else {
			return 0xFF1E1E1E;
		}
	}

	public int getCurrentPageBackColor(String colorProfile) {
		int lowDate;
		if ("defaultLight".equals(colorProfile)) {
			lowDate = ConfigManager.getInstance()
					.getDayThemeBackgroundColor();
		} else {
			lowDate = ConfigManager.getInstance()
					.getNightThemeBackgroundColor();
		}

		// Forces the alpha byte to opaque so a stored colour without alpha still paints; for
		// example, 0x00F5E6C8 becomes 0xFFF5E6C8.
		return lowDate | 0xFF000000;
	}

	public void setFlipAnimationEnable(boolean enable) {
		SharedPreferences settings = mReference.get().getSharedPreferences(
				FILE_CONFIG, Context.MODE_PRIVATE);
		boolean commitSuccess = settings.edit()
				.putBoolean(KEY_FLIP_ENABLE, enable).commit();
		// ScrollingPreferences is changed only after the flag has been stored, so the two stay in
		// step when the write fails.
		if (commitSuccess) {
			ScrollingPreferences preferences = ScrollingPreferences.Instance();
			if (enable) {
				preferences.FlickOption.setValue(true);
				preferences.AnimateOption.setValue(true);
				preferences.HorizontalOption.setValue(true);
			} else {
				preferences.FlickOption.setValue(false);
				preferences.AnimateOption.setValue(false);
				preferences.HorizontalOption.setValue(false);
			}
		}
	}

	public boolean isFlipAnimationEnable() {
		SharedPreferences settings = mReference.get().getSharedPreferences(
				FILE_CONFIG, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_FLIP_ENABLE, true);
	}
}
