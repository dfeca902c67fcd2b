package org.geometerplus.zlibrary.core.options;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Where option values live: the application's shared preferences once init has been called
 * (ZLAndroidApplication.onCreate), a map in memory before that.
 */
public final class ZLConfig {
	private static SharedPreferences ourPreferences;
	private static final HashMap<String,String> ourValues = new HashMap<String,String>();

	public static synchronized void init(Context context) {
		ourPreferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
		if (!ourValues.isEmpty()) {
			final SharedPreferences.Editor editor = ourPreferences.edit();
			for (java.util.Map.Entry<String,String> e : ourValues.entrySet()) {
				editor.putString(e.getKey(), e.getValue());
			}
			editor.apply();
			ourValues.clear();
		}
	}

	private static String key(String group, String name) {
		return group + ":" + name;
	}

	static synchronized String getValue(String group, String name, String defaultValue) {
		final String key = key(group, name);
		if (ourPreferences != null) {
			return ourPreferences.getString(key, defaultValue);
		}
		final String value = ourValues.get(key);
		return value != null ? value : defaultValue;
	}

	static synchronized void setValue(String group, String name, String value) {
		final String key = key(group, name);
		if (ourPreferences != null) {
			ourPreferences.edit().putString(key, value).apply();
		} else {
			ourValues.put(key, value);
		}
	}

	private ZLConfig() {
	}
}
