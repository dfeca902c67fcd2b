/*
 * Stores a ZLBoolean3 option as the enum constant's name. A stored name that matches no constant
 * makes valueOf throw, and the default is returned instead. Setting null leaves the stored value
 * unchanged.
 */
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.util.ZLBoolean3;

public final class ZLBoolean3Option extends ZLOption {
	private final ZLBoolean3 myDefaultValue;

	public ZLBoolean3Option(String group, String name, ZLBoolean3 defaultValue) {
		super(group, name);
		myDefaultValue = defaultValue;
	}

	public ZLBoolean3 getValue() {
		try {
			return ZLBoolean3.valueOf(getConfigValue(myDefaultValue.name()));
		} catch (IllegalArgumentException e) {
			return myDefaultValue;
		}
	}

	public void setValue(ZLBoolean3 value) {
		if (value != null) {
			setConfigValue(value.name());
		}
	}
}
