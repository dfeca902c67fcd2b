package com.zalratec.laputa.manager.detector;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;

public class FlurryAgentDetectManager {

    private static FlurryAgentDetectManager sInstance = null;

    private final String SESSION_USER_ID = "YOUR_FLURRY_API_KEY";
    
    /**
     * Reported as the version name; this fixed string is not read from the package.
     */
    private final String VERSION_NAME = "2.2.4";

    public static FlurryAgentDetectManager getInstance() {
        if (sInstance == null) {
            sInstance = new FlurryAgentDetectManager();
        }
        return sInstance;
    }

    /**
     * Initial the flurry agent 
     * Start to detect user action
     * 
     * @param targetContext
     *            target context, such as Activity, or Application, etc
     */
    public void initAndStartDetect(Context targetContext) {
        // Opens a session for this context; terminateDetect must later be called with the same
        // context.
        FlurryAgent.onStartSession(targetContext, SESSION_USER_ID);
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        // getDeviceId requires the READ_PHONE_STATE permission and may return null on devices
        // without telephony. The value becomes the analytics user id.
        TelephonyManager tm = (TelephonyManager) targetContext.getSystemService(Context.TELEPHONY_SERVICE);
        FlurryAgent.setUserId(tm.getDeviceId());
        FlurryAgent.setVersionName(VERSION_NAME);
    }

    /**
     * the function which detected action
     * 
     * used the flurryAngent to detect user action
     * 
     * @param eventTag
     *            the name of the event to record
     */
    public void onEvent(String eventTag) {
        FlurryAgent.onEvent(eventTag);
    }

    /**
     * Terminate this detect action
     * 
     * @param targetContext
     *            the context the session was started with
     */
    public void terminateDetect(Context targetContext) {
        FlurryAgent.onEndSession(targetContext);
    }
}
