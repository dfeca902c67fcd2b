package org.geometerplus.zlibrary.text.view;

/**
 * One laid-out piece of a paragraph.
 */
public abstract class ZLTextElement {
}
