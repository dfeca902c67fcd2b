/*
 * Each node attaches itself to its parent when constructed and keeps the size of its subtree up to
 * date. Those sizes let getTreeByParagraphNumber reach a node by its pre-order position without
 * walking the whole tree. The iterator copies the pre-order walk into a list before returning.
 */
package org.geometerplus.zlibrary.core.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A tree node; iterating a node yields the node itself and then its descendants in pre-order.
 * The root has Level 0.
 */
public abstract class ZLTree<T extends ZLTree<T>> implements Iterable<T> {
	public final T Parent;
	public final int Level;
	private int mySize = 1;
	private ArrayList<T> mySubTrees;

	protected ZLTree() {
		this(null);
	}

	protected ZLTree(T parent) {
		Parent = parent;
		// mySize is already 1 when addSubTree runs, because field initializers run before this
		// constructor body.
		if (parent != null) {
			Level = parent.Level + 1;
			((ZLTree<T>)parent).addSubTree(thisT());
		} else {
			Level = 0;
		}
	}

	@SuppressWarnings("unchecked")
	private T thisT() {
		return (T)this;
	}

	/** Number of nodes in this subtree, itself included. */
	public final int getSize() {
		return mySize;
	}

	public final boolean hasChildren() {
		return mySubTrees != null && !mySubTrees.isEmpty();
	}

	public final List<T> subTrees() {
		return mySubTrees != null ? Collections.unmodifiableList(mySubTrees) : Collections.<T>emptyList();
	}

	/** The node at the given pre-order position, this node being 0; null when out of range. */
	public final T getTreeByParagraphNumber(int index) {
		if (index < 0 || index >= mySize) {
			return null;
		}
		if (index == 0) {
			return thisT();
		}
		// This skips the node itself, then skips each child whose subtree lies wholly before the
		// index. With children of sizes 3 and 1, index 4 becomes 3, passing the first child leaves
		// 0, and the second child is returned.
		--index;
		for (T subTree : mySubTrees) {
			final int size = subTree.getSize();
			if (size <= index) {
				index -= size;
			} else {
				return subTree.getTreeByParagraphNumber(index);
			}
		}
		return null;
	}

	private void addSubTree(T subTree) {
		if (mySubTrees == null) {
			mySubTrees = new ArrayList<T>();
		}
		mySubTrees.add(subTree);
		// Every ancestor's size grows by the new subtree's size, so getSize stays correct all the
		// way to the root.
		for (ZLTree<?> node = this; node != null; node = node.Parent) {
			node.mySize += subTree.getSize();
		}
	}

	public final Iterator<T> iterator() {
		// The walk is copied up front, so nodes added while iterating are not seen.
		final LinkedList<T> list = new LinkedList<T>();
		collect(list);
		return list.iterator();
	}

	private void collect(List<T> list) {
		list.add(thisT());
		if (mySubTrees != null) {
			for (T subTree : mySubTrees) {
				((ZLTree<T>)subTree).collect(list);
			}
		}
	}
}
