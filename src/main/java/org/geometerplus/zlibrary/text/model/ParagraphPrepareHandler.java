/*
 * Callback interface with one method, prepareParagraph, that returns a boolean.
 */
package org.geometerplus.zlibrary.text.model;

public interface ParagraphPrepareHandler {
    public boolean prepareParagraph();
}
