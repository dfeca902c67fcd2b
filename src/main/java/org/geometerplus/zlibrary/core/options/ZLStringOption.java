/*
 * A null default becomes the empty string. Setting null is ignored, so the stored value stays.
 */
package org.geometerplus.zlibrary.core.options;

public final class ZLStringOption extends ZLOption {
	private final String myDefaultValue;

	public ZLStringOption(String group, String name, String defaultValue) {
		super(group, name);
		myDefaultValue = defaultValue != null ? defaultValue : "";
	}

	public String getValue() {
		return getConfigValue(myDefaultValue);
	}

	public void setValue(String value) {
		if (value != null) {
			setConfigValue(value);
		}
	}
}
