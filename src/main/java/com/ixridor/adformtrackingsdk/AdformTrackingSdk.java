package com.ixridor.adformtrackingsdk;

import android.content.Context;

import com.ixridor.adformtrackingsdk.entities.FakeTrackPoint;
import com.ixridor.adformtrackingsdk.exceptions.TrackingHandlerException;
import com.ixridor.adformtrackingsdk.services.AppActivator;
import com.ixridor.adformtrackingsdk.utils.ErrorLogger;

import java.util.HashMap;

/**
 * Static facade over a single Handler; every public call catches its own exceptions and logs them,
 * so no failure reaches the calling app.
 */
public class AdformTrackingSdk {

    public static final String ERROR_NO_HANDLER = "Service not started. To start, use startTracking(Context, int)";
    public static final String ERROR_UNHANDLED = "Unhandled error using AdformTrackingSDK";
    
    public interface Handler {
        void startTracking(Context context, int trackId) throws IllegalArgumentException;

        void onResume(Context context) throws TrackingHandlerException;

        void onPause() throws TrackingHandlerException;

        void sendTrackPoint(TrackPoint trackPoint) throws TrackingHandlerException, IllegalArgumentException;

        void setAppName(String appName);

        void setEnabled(boolean enabled);

        void setParameters(HashMap<String, String> params);
    }


    /**
     * Replaced only in startTracking when null; the other entry points assume it is set and map a
     * NullPointerException to ERROR_NO_HANDLER.
     */
    private static Handler handler = new MainHandler();
    private static ErrorLogger logger = new ErrorLogger();

    // cache values
    private static FakeTrackPoint fakeTrackPoint = new FakeTrackPoint();
    private static boolean enabled = true;

    /**
     * Starts tracking. It's suggested to call it from an {@link android.app.Activity} onCreate() step.
     *
     * @param context  Context needed to use for setting up
     * @param trackId  Adform Tracking id needed for collecting tracking point data
     */
    public static void startTracking(Context context, int trackId) {
        try {
            AppActivator.activateApp(context);
            if (handler == null) {
                handler = new MainHandler();
            }
            // Cached settings are applied before startTracking so the handler's start step already
            // sees them.
            handler.setAppName(fakeTrackPoint.getAppName());
            handler.setParameters(fakeTrackPoint.getParameters());
            handler.setEnabled(enabled);
            handler.startTracking(context, trackId);
        } catch (IllegalArgumentException e) {
            // Argument errors from the handler are logged with their own message; any other
            // exception is logged with a generic message.
            logger.e(e.getMessage());
        } catch (NullPointerException e) {
            logger.e(ERROR_NO_HANDLER);
        } catch (Exception e) {
            logger.e(ERROR_UNHANDLED);
        }
    }

    /**
     * It's suggested to call it from an {@link android.app.Activity} onResume() step
     *
     * @param context Context needed to use for setting up
     */
    public static void onResume(Context context) {
        try {
            // Relies on startTracking having run first; otherwise the handler call may throw and
            // only the log records it.
            handler.onResume(context);
        } catch (TrackingHandlerException e) {
            logger.e(e.getMessage());
        } catch (NullPointerException e) {
            logger.e(ERROR_NO_HANDLER);
        } catch (Exception e) {
            logger.e(ERROR_UNHANDLED);
        }
    }

    /**
     * It's suggested to call it from an {@link android.app.Activity} onPause() step
     */
    public static void onPause() {
        try {
            handler.onPause();
        } catch (TrackingHandlerException e) {
            logger.e(e.getMessage());
        } catch (NullPointerException e) {
            logger.e(ERROR_NO_HANDLER);
        } catch (Exception e) {
            logger.e(ERROR_UNHANDLED);
        }
    }

    /**
     * Use onPause() instead of this!
     */
    @Deprecated
    public static void onStop() {
        // Kept as an alias; it does exactly what onPause does.
        onPause();
    }

    /**
     * Sends a track point. Tracking has to be started with {@link #startTracking(android.content.Context, int)}.
     *
     * @param trackPoint Tracking points with extra parameter data, which needs to be sent
     */
    public static void sendTrackPoint(TrackPoint trackPoint) {
        try {
            handler.sendTrackPoint(trackPoint);
        } catch (IllegalArgumentException e) {
            logger.e(e.getMessage());
        } catch (TrackingHandlerException e) {
            logger.e(e.getMessage());
        } catch (NullPointerException e) {
            logger.e(ERROR_NO_HANDLER);
        } catch (Exception e) {
            logger.e(ERROR_UNHANDLED);
        }
    }

    /**
     * To enable or disable tracking points sending to the server.
     *
     * @param enabled true tracking points will be sent to the server, otherwise - not (default is true)
     */
    public static void setEnabled(boolean enabled) {
        // Stored first so that a handler created later picks it up in startTracking.
        AdformTrackingSdk.enabled = enabled;
        try {
            if (handler != null) {
                handler.setEnabled(enabled);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Sets the application name used for tracking points.
     *
     * @param appName Application name, which will be used in track point
     */
    public static void setAppName(String appName) {
        // Cached in fakeTrackPoint, which sanitizes the name, while the handler receives the raw
        // value.
        fakeTrackPoint.setAppName(appName);
        try {
            if (handler != null) {
                handler.setAppName(appName);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Sets custom parameters used for tracking points.
     *
     * @param params Custom parameters, which will be used in track point
     */
    public static void setParameters(HashMap<String, String> params) {
        // The map is stored by reference, so later changes to it by the caller are seen on the
        // next start.
        fakeTrackPoint.setParameters(params);
        try {
            if (handler != null) {
                handler.setParameters(params);
            }
        } catch (Exception ignore) {
        }
    }
}
