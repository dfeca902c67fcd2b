/*
 * Keeps one app-wide Toast, created lazily from the application's base context and reused for
 * every message.
 */
package com.zalratec.laputa.manager;

import android.content.Context;
import android.widget.Toast;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * @des : Toast 信息管理器
 */
public class ToastManager {

    private static Context mContext = null;

    private static Toast sToast = null;

    private ToastManager() {
        if (null == mContext) {
            mContext = ZLAndroidApplication.Instance().getBaseContext();
        }
    }

    public static Toast createToast(CharSequence text, int duration) {
        if (null == mContext) {
            mContext = ZLAndroidApplication.Instance().getBaseContext();
        }

        // The first call creates the Toast; later calls change text and duration on that same
        // object, so a new message replaces the previous one instead of queuing another toast.
        if (null == sToast) {
            sToast = Toast.makeText(mContext, text, duration);
        } else {
            sToast.setText(text);
            sToast.setDuration(duration);
        }
        return sToast;
    }
}
