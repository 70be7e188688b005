/*
 * Deprecated alias of AdformTrackingSdk in which each static method forwards to its newer name,
 * and onStop forwards to onPause.
 */
package com.ixridor.adformtrackingsdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Use AdformTrackingSdk instead!
 */
@Deprecated
public class Tracking extends AdformTrackingSdk {

    /**
     * Private, so the class is reachable only through its static methods.
     */
    @Deprecated
    private Tracking(Context context) {
        super();
    }

    @Deprecated
    public static void setCustomParameters(HashMap<String, String> parameters) {
        setParameters(parameters);
    }

    @Deprecated
    public static void sendTrackingEvent(TrackingPoint trackingPoint) {
        sendTrackPoint(trackingPoint);
    }
    
    @Deprecated
    public static void setDefaultApplicationName(String appName) {
        setAppName(appName);
    }

    @Deprecated
    public static void onStop() {
        AdformTrackingSdk.onPause();
    }
}
