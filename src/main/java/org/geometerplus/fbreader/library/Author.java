/*
 * An author's display name and the key that orders it. Two authors are equal when both strings
 * match, and hashCode sums both hashes so it agrees with equals.
 */
package org.geometerplus.fbreader.library;

public final class Author {
	public final String DisplayName;
	public final String SortKey;

	public Author(String displayName, String sortKey) {
		DisplayName = displayName;
		SortKey = sortKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Author && DisplayName.equals(((Author)o).DisplayName) && SortKey.equals(((Author)o).SortKey);
	}

	@Override
	public int hashCode() {
		return DisplayName.hashCode() + SortKey.hashCode();
	}
}
