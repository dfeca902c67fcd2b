/*
 * Shared type for every image kind, such as ZLSingleImage; it has no members.
 */
package org.geometerplus.zlibrary.core.image;

public interface ZLImage {
}
