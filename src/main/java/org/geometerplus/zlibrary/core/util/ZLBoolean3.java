/*
 * A three-valued flag: false, true or undefined.
 */
package org.geometerplus.zlibrary.core.util;

public enum ZLBoolean3 {
	B3_FALSE,
	B3_TRUE,
	B3_UNDEFINED
}
