/*
 * Static helpers that pass app lifecycle, sent-message and screen-view events to the Facebook
 * app-events logger, the AdformTrackingSdk and Google Analytics. appActivated and appDeactivated
 * forward resume and pause to the first two, and appStarting starts Adform tracking with a fixed
 * track point id. Screen views go through one Google Analytics tracker created on first use.
 */
package com.cybetor.telefiket.logic;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ixridor.adformtrackingsdk.AdformTrackingSdk;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cybetor.telefiket.R;

public class Tracking {
    private static final String TAG = "Tracking";
    /**
     * Track point id passed to AdformTrackingSdk.startTracking.
     */
    private static final int ADFORM_TRACK_POINT_ID = 323732;
    private static Tracker sGoogleTracker;

    public static void appActivated(Context context) {
        Log.d(TAG, "appActivated");
        AppEventsLogger.activateApp(context);
        AdformTrackingSdk.onResume(context);
    }

    public static void appDeactivated(Context context) {
        Log.d(TAG, "appDeactivated");
        AppEventsLogger.deactivateApp(context);
        AdformTrackingSdk.onPause();
    }

    public static void messageSent(Context context, String messageType) {
        Log.d(TAG, "messageSent: " + messageType);
        Bundle params = new Bundle();
        params.putString("fb_content_type", messageType);
        // Logged as a custom event, with the message type as its content-type parameter.
        AppEventsLogger.newLogger(context).logEvent("tff_sent_message", params);
    }

    public static void screenViewed(Context context, String screenName) {
        Log.d(TAG, "screenViewed: " + screenName);

        Tracker t = getGoogleTracker(context);
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * synchronized so that concurrent first calls create one tracker. It is configured from
     * R.xml.global_tracker with advertising id collection turned on.
     */
    private static synchronized Tracker getGoogleTracker(Context context) {
        if (sGoogleTracker == null) {
            sGoogleTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
            sGoogleTracker.enableAdvertisingIdCollection(true);
        }
        return sGoogleTracker;
    }

    public static void appStarting(Context application) {
        AdformTrackingSdk.startTracking(application, ADFORM_TRACK_POINT_ID);
    }
}
