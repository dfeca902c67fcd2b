package com.zalratec.laputa.client.epub.util;

/**
 * Timer of the reading screen; its listener is told the time when it changes.
 */
public class Calculagraph {

	public interface TimeChangeListener {
		void onTimeChange(long t);
	}
}
