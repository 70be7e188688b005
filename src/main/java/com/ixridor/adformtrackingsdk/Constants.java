/*
 * Shared SDK-wide constants; TAG also prefixes the name of the file TrackPoint persists to.
 */
package com.ixridor.adformtrackingsdk;

public class Constants {

    public static final String SDK_PREFIX = "AdformTrackingSdk";
    public static final String TAG = SDK_PREFIX;

    public static final int NO_ID = -1;

    public static final boolean DEBUG = false;
}
