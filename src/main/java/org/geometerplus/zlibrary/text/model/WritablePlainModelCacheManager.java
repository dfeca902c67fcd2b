/*
 * Declares an empty public class with no fields or methods.
 */
package org.geometerplus.zlibrary.text.model;

public class WritablePlainModelCacheManager {
}
