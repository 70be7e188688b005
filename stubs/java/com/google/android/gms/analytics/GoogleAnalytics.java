/*
 * Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /**
     * @param configResId the tracker's configuration (an xml resource)
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
