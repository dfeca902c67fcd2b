/*
 * initialState supplies the state shown first, and onAccept receives the state that was chosen.
 */
package org.geometerplus.zlibrary.core.dialogs;

/**
 * A three-state choice in an options dialog; states are numbered from 0.
 */
public abstract class ZLBoolean3OptionEntry {
	public abstract int initialState();

	public abstract void onAccept(int state);
}
