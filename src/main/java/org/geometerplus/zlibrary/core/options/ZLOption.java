/*
 * Base for typed options: subclasses convert their values to and from a string and pass it through
 * ZLConfig under this option's group and name. The given default is returned when nothing has been
 * stored.
 */
package org.geometerplus.zlibrary.core.options;

/**
 * A named value kept in ZLConfig as a string.
 */
public abstract class ZLOption {
	private final String myGroup;
	private final String myName;

	protected ZLOption(String group, String name) {
		myGroup = group;
		myName = name;
	}

	protected final String getConfigValue(String defaultValue) {
		return ZLConfig.getValue(myGroup, myName, defaultValue);
	}

	protected final void setConfigValue(String value) {
		ZLConfig.setValue(myGroup, myName, value);
	}
}
