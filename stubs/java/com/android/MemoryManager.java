/*
 * Stand-in for com.android.MemoryManager, a vendor class (not part of the Android platform) that
 * took back decode buffers. release does nothing; the buffer is left to the garbage collector.
 */
package com.android;

public final class MemoryManager {

	public static void release(byte[] buffer) {
	}

	private MemoryManager() {
	}
}
