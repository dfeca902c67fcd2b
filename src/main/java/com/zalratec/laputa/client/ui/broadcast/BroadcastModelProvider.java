/*
 * Holds one public constant, an intent action string for book-cover-change broadcasts.
 */
package com.zalratec.laputa.client.ui.broadcast;

public class BroadcastModelProvider {
	public static final String LAPUTA_BROADCAST_ACTION_BOOK_COVER_CHANGE = "com.laputa.broadcast.action.bookCoverChange";
}
