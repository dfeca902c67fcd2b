package com.zalratec.laputa.manager;

/**
 * Listener BookCacheManager holds for changes of its book list.
 */
public interface BooksChangeListener {
}
