package org.geometerplus.zlibrary.core.image;

import java.util.HashMap;

/**
 * The images of a book by their id.
 */
public final class ZLImageMap extends HashMap<String,ZLImage> {
}
