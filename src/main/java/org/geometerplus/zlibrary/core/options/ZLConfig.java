/*
 * Keeps every option in one shared-preferences file under the key "group:name". init must run
 * before getValue or setValue, because the preferences field is null until then.
 */
package org.geometerplus.zlibrary.core.options;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where option values live: the application's shared preferences, opened by init
 * (ZLAndroidApplication.onCreate).
 */
public final class ZLConfig {
	private static SharedPreferences ourPreferences;

	public static synchronized void init(Context context) {
		ourPreferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	private static String key(String group, String name) {
		return group + ":" + name;
	}

	static synchronized String getValue(String group, String name, String defaultValue) {
		return ourPreferences.getString(key(group, name), defaultValue);
	}

	static synchronized void setValue(String group, String name, String value) {
		// commit writes synchronously, so the value is saved by the time setValue returns.
		ourPreferences.edit().putString(key(group, name), value).commit();
	}

	private ZLConfig() {
	}
}
