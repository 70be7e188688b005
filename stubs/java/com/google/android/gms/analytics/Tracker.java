/*
 * Stand-in for Google Analytics' Tracker: each hit, with the screen name set, goes to the log
 * instead of to the analytics servers.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final int mConfigResId;
    private String mScreenName;

    Tracker(int configResId) {
        mConfigResId = configResId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Nothing to do: the stand-in sends no hit anywhere, so it collects no advertising id.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        params.put("screenName", mScreenName);
        Log.d(TAG, "Tracker 0x" + Integer.toHexString(mConfigResId) + " hit: " + params);
    }
}
