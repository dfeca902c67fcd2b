/*
 * One node of the table of contents, with a title and an optional link to a text paragraph.
 * Children are attached through the parent constructor.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.zlibrary.core.tree.ZLTree;

/**
 * The table of contents; the root has no text and no reference.
 */
public class TOCTree extends ZLTree<TOCTree> {
	public static final class Reference {
		/**
		 * Immutable; setReference replaces the whole Reference object instead of changing it.
		 */
		public final int ParagraphIndex;

		public Reference(int paragraphIndex) {
			ParagraphIndex = paragraphIndex;
		}
	}

	private String myText;
	private Reference myReference;

	public TOCTree() {
	}

	public TOCTree(TOCTree parent) {
		super(parent);
	}

	public String getText() {
		return myText;
	}

	public void setText(String text) {
		// Titles are stored trimmed; null stays null.
		myText = text != null ? text.trim() : null;
	}

	public Reference getReference() {
		return myReference;
	}

	public void setReference(int paragraphIndex) {
		myReference = new Reference(paragraphIndex);
	}
}
