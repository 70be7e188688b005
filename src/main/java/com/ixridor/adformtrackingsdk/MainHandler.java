/*
 * Concrete tracking handler that connects local storage, a sending service and Facebook session
 * timing to the lifecycle hooks of AbstractHandler. onStart creates the DatabaseStorage,
 * SendService and VersionControl, then sends fake events through sendFakeEvent. onResume and
 * onPause restore or save stored data, resume or suspend the Facebook session, and start or stop
 * sending. SendService and FacebookTimeSpentData reach storage only through the two bridge
 * objects, so they never hold it themselves. onResume and sendTrackPoint call sendService
 * directly, so they rely on onStart having run first.
 */
package com.ixridor.adformtrackingsdk;

import android.content.Context;

import com.ixridor.adformtrackingsdk.database.DatabaseStorage;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.exceptions.TrackingHandlerException;
import com.ixridor.adformtrackingsdk.facebook.FacebookSession;
import com.ixridor.adformtrackingsdk.facebook.FacebookTimeSpentData;
import com.ixridor.adformtrackingsdk.general.AbstractHandler;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;
import com.ixridor.adformtrackingsdk.services.SendService;
import com.ixridor.adformtrackingsdk.services.VersionControl;

import java.util.ArrayList;
import java.util.HashMap;

public class MainHandler extends AbstractHandler {

    /**
     * Null until onStart runs, which is why every bridge method checks it.
     */
    protected DatabaseStorage storage;
    protected SendService sendService;
    private VersionControl versionControl;

    /**
     * Both bridges drop writes and return null until onStart has created storage.
     */
    private FacebookTimeSpentData.DBBridge fbDatabaseBridge = new FacebookTimeSpentData.DBBridge() {
        @Override
        public void addEvent(String eventName, Double time, HashMap<String, Object> parameters) {
            if (storage != null) {
                storage.write(eventName, time, parameters);
            }
        }
    };

    private SendService.DBBridge sendServiceDatabaseBridge = new SendService.DBBridge() {
        @Override
        public void addTrackPoint(TrackPoint trackPoint) {
            if (storage != null) {
                storage.write(trackPoint);
            }
        }

        @Override
        public void removeTrackPoint(TrackPoint trackPoint) {
            if (storage != null) {
                storage.delete(trackPoint);
            }
        }

        @Override
        public TrackPoint getFirstTrackPoint() {
            return storage != null ? storage.getFirstTrackPoint() : null;
        }

        @Override
        public ArrayList<FBEvent> fbEvents() {
            return storage != null ? storage.getAllEvents() : null;
        }

        @Override
        public void removeFbEvents(ArrayList<? extends CustomVars> fbEvents) {
            if (storage != null) {
                storage.batchDelete(fbEvents);
            }
        }
    };

    @Override
    public void onResume(Context context) throws TrackingHandlerException {
        try {
            super.onResume(context);
            // Restore and save are static DatabaseStorage calls that take the context, and are
            // separate from the storage instance built in onStart.
            DatabaseStorage.restore(context);
            FacebookSession.onResume(context, fbDatabaseBridge);
            sendService.start();
        } catch (TrackingHandlerException e) {
            if (sendService != null) {
                sendService.stop();
            }
            throw new TrackingHandlerException(e.getMessage());
        }
    }

    @Override
    public void onPause() throws TrackingHandlerException {
        try {
            super.onPause();
            DatabaseStorage.save(context);
            FacebookSession.onSuspend(context, fbDatabaseBridge);
            // stop is reached both here on success and in the catch on a TrackingHandlerException,
            // so either outcome of onPause leaves sending stopped.
            sendService.stop();
        } catch (TrackingHandlerException e) {
            if (sendService != null) {
                sendService.stop();
            }
            throw new TrackingHandlerException(e.getMessage());
        }
    }

    @Override
    protected void onStart() throws IllegalArgumentException {
        // Storage is created first, so the bridge handed to SendService already has somewhere to
        // write.
        storage = new DatabaseStorage(context);
        sendService = new SendService(context, sendServiceDatabaseBridge);
        versionControl = new VersionControl(context);
        // A non-null type from VersionControl is sent as an extra fake event before START, and
        // START is sent on every onStart.
        TrackPoint.TrackType type = versionControl.checkTrackType();
        if (type != null) {
            sendFakeEvent(type);
        }

        sendFakeEvent(TrackPoint.TrackType.START);
    }

    @Override
    public void sendTrackPoint(TrackPoint trackPoint) throws TrackingHandlerException {
        // super runs first; if it throws, the point is never passed to sendService.
        super.sendTrackPoint(trackPoint);
        sendService.sendTrackPoint(trackPoint);
    }

    @Override
    protected void onEnabledChange(boolean enabled) {
        // Only disabling acts here, and only once onStart has created the service; enabling does
        // not restart sending.
        if (!enabled && sendService != null) {
            sendService.stop();
        }
    }
}
