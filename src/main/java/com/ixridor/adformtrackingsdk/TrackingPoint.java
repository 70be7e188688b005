/*
 * Deprecated subclass of TrackPoint that keeps the old method names, each forwarding to its
 * TrackPoint counterpart.
 */
package com.ixridor.adformtrackingsdk;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Use TrackPoint instead!
 */
@Deprecated
public class TrackingPoint extends TrackPoint implements Parcelable {

    @Deprecated
    public TrackingPoint(int trackingPixelid) {
        super(trackingPixelid);
    }

    @Deprecated
    public String getTrackingPixelId() {
        return getTrackPointId();
    }

    @Deprecated
    public void setDefaultApplicationName(String appName) {
        setAppName(appName);
    }

    @Deprecated
    public void setCustomParameters(HashMap<String, String> customParams) {
        setParameters(customParams);
    }

    /**
     * Returns the map the point holds, not a copy, so editing it changes the point's parameters.
     */
    @Deprecated
    public Map<String, String> getCustomParameters() {
        return this.getParameters();
    }
}
