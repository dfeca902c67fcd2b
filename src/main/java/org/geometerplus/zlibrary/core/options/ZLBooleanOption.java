/*
 * Stores a boolean as "true" or "false"; parseBoolean reads any other stored text as false, not as
 * the default.
 */
package org.geometerplus.zlibrary.core.options;

public final class ZLBooleanOption extends ZLOption {
	private final boolean myDefaultValue;

	public ZLBooleanOption(String group, String name, boolean defaultValue) {
		super(group, name);
		myDefaultValue = defaultValue;
	}

	public boolean getValue() {
		return Boolean.parseBoolean(getConfigValue(String.valueOf(myDefaultValue)));
	}

	public void setValue(boolean value) {
		setConfigValue(String.valueOf(value));
	}
}
