package com.ixridor.adformtrackingsdk.general;

import android.content.Context;

import com.ixridor.adformtrackingsdk.AdformTrackingSdk;
import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.entities.FakeTrackPoint;
import com.ixridor.adformtrackingsdk.exceptions.TrackingHandlerException;
import com.ixridor.adformtrackingsdk.utils.Utils;

import java.util.HashMap;

/**
 * Handler state and checks shared by all handlers; subclasses do the work in onStart and in the
 * overridden calls after calling these.
 */
public abstract class AbstractHandler implements AdformTrackingSdk.Handler {

    public static final String ERROR_DISABLED = "Tracking is disabled. To enable, use setEnabled(true)";

    /**
     * Set by startTracking; null until then.
     */
    protected Context context;
    protected int trackId;
    protected String appName;
    protected HashMap<String, String> parameters;
    protected boolean enabled = true;
    private boolean started;

    @Override
    public void startTracking(Context context, int trackId) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }
        if (trackId <= 0) {
            throw new IllegalArgumentException("Invalid track id: " + trackId);
        }
        this.context = context;
        this.trackId = trackId;
        started = true;
        onStart();
    }

    /**
     * Called by startTracking once the context and track id are set.
     */
    protected abstract void onStart() throws IllegalArgumentException;

    /**
     * Called by setEnabled when the flag changes.
     */
    protected abstract void onEnabledChange(boolean enabled);

    @Override
    public void onResume(Context context) throws TrackingHandlerException {
        checkState();
    }

    @Override
    public void onPause() throws TrackingHandlerException {
        checkState();
    }

    @Override
    public void sendTrackPoint(TrackPoint trackPoint) throws TrackingHandlerException, IllegalArgumentException {
        checkState();
        if (trackPoint == null) {
            throw new IllegalArgumentException("TrackPoint can't be null");
        }
        // The page builder refuses a point without a section name, which would stay first in the
        // queue for good.
        if (trackPoint.getSectionName() == null) {
            throw new IllegalArgumentException("Trying to send TrackPoint with empty section name.");
        }
    }

    /**
     * Sends a point of the given type for the track id, with the handler's app name and
     * parameters.
     */
    protected void sendFakeEvent(TrackPoint.TrackType type) {
        FakeTrackPoint trackPoint = new FakeTrackPoint();
        trackPoint.setTrackPointId(trackId);
        trackPoint.setAppName(appName);
        trackPoint.setParameters(parameters);
        trackPoint.setType(type);
        try {
            sendTrackPoint(trackPoint);
        } catch (TrackingHandlerException e) {
            Utils.e(e.getMessage());
        }
    }

    private void checkState() throws TrackingHandlerException {
        if (!started) {
            throw new TrackingHandlerException(AdformTrackingSdk.ERROR_NO_HANDLER);
        }
        if (!enabled) {
            throw new TrackingHandlerException(ERROR_DISABLED);
        }
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            onEnabledChange(enabled);
        }
    }

    @Override
    public void setParameters(HashMap<String, String> params) {
        parameters = params;
    }
}
