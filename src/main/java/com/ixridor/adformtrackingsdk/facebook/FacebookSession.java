package com.ixridor.adformtrackingsdk.facebook;

import android.content.Context;

import com.facebook.AppEventsConstants;

/**
 * The app's session as Facebook counts it: an activation on resume, and on suspend the seconds
 * spent since then.
 */
public class FacebookSession {

    /**
     * 0 while the app is not active.
     */
    private static long lastResumeTime;

    public static synchronized void onResume(Context context, FacebookTimeSpentData.DBBridge bridge) {
        lastResumeTime = System.currentTimeMillis();
        bridge.addEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP, null, null);
    }

    public static synchronized void onSuspend(Context context, FacebookTimeSpentData.DBBridge bridge) {
        if (lastResumeTime != 0) {
            bridge.addEvent(AppEventsConstants.EVENT_NAME_DEACTIVATED_APP,
                    (System.currentTimeMillis() - lastResumeTime) / 1000d, null);
            lastResumeTime = 0;
        }
    }
}
