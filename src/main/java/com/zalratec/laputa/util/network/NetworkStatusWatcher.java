/*
 * Reports whether a network connection is up, either on demand or through a listener that is
 * called on each connectivity broadcast once register has been called. register and unregister
 * must be passed a matching Context, and the mRegistered flag keeps either of them from running
 * twice.
 */
package com.zalratec.laputa.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Watches connectivity changes and tells its listener whether the network is available. */
public class NetworkStatusWatcher extends BroadcastReceiver {

	public interface StatusListener {
		void onNetworkStatusChange(boolean available);
	}

	private StatusListener mListener;
	/**
	 * Guards against registering twice and against unregistering a receiver that Android does not
	 * hold, which throws.
	 */
	private boolean mRegistered;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager, or no active network, counts as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that is only connecting does not count as available.
		return info != null && info.isConnected();
	}

	public void setStatusListener(StatusListener listener) {
		mListener = listener;
	}

	public void register(Context context) {
		if (!mRegistered) {
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mRegistered = true;
		}
	}

	/** Safe to call when not registered. */
	public void unregister(Context context) {
		if (mRegistered) {
			// The flag is cleared before the call, so a throwing unregister is not retried.
			mRegistered = false;
			context.unregisterReceiver(this);
		}
	}

	/** Checks the network now; the listener is not told, callers act on the result themselves. */
	public boolean scanNetwork(Context context) {
		return isNetworkAvailable(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The listener is copied to a local so that a setStatusListener(null) made between the
		// check and the call cannot cause a NullPointerException.
		StatusListener l = mListener;
		if (l != null) {
			l.onNetworkStatusChange(isNetworkAvailable(context));
		}
	}
}
