package com.ixridor.adformtrackingsdk.services;

import android.content.Context;

import com.facebook.AppEventsLogger;

/**
 * Reports the app's activation to Facebook, whose attribution the track points carry.
 */
public class AppActivator {

    public static void activateApp(Context context) {
        AppEventsLogger.activateApp(context);
    }
}
