/*
 * Keeps track points and FB events in memory, in two static synchronized lists shared by every
 * instance. restore loads them and save persists them through static methods on TrackPoint and
 * FBEvent. Instance methods add or remove items under the list's lock and then call
 * notifyChanged(true) on the matching type. The public methods have the same shape as
 * DatabaseStorageUtil's.
 */
package com.ixridor.adformtrackingsdk.database;

import android.content.Context;

import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;
import com.ixridor.adformtrackingsdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DatabaseStorage {

    /**
     * A synchronizedList uses itself as its lock, so the synchronized blocks below guard compound
     * steps with the same mutex as single calls.
     */
    private static final List<TrackPoint> trackPoints;
    private static final List<FBEvent> fbEvents;

    static {
        trackPoints = Collections.synchronizedList(new ArrayList<TrackPoint>());
        fbEvents = Collections.synchronizedList(new ArrayList<FBEvent>());
    }

    private Context context;
    public DatabaseStorage(Context aContext) {
        context = aContext;
    }
    /**
     * Each list is loaded only while its type reports not loaded, so calls after loading skip
     * restoreInfo.
     */
    public static void restore (Context context){
        if (!TrackPoint.isLoaded())
            TrackPoint.restoreInfo(context, trackPoints);
        if (!FBEvent.isLoaded())
            FBEvent.restoreInfo(context, fbEvents);
    }
    public static void save (Context context){
        TrackPoint.saveInfo(context, trackPoints);
        FBEvent.saveInfo(context, fbEvents);
    }

    public TrackPoint getFirstTrackPoint() {
        TrackPoint tp = null;
        if (null != trackPoints)
        {
            // Size check and get share one lock, so another thread cannot empty the list between
            // them.
            synchronized (trackPoints) {
                Utils.w(trackPoints.size() + " track points left.");
                if (trackPoints.size() > 0) {
                    tp = trackPoints.get(0);
                }
            }
        }
        return tp;
    }

    public ArrayList<FBEvent> getAllEvents()
    {
         // Returns a copy; changing it does not touch the stored events.
         return new ArrayList<>(fbEvents);
    }

    public void delete(TrackPoint trackPoint) {
        if (trackPoint != null)
        {
            synchronized (trackPoints) 
            {
                // Removal goes by equals and drops only the first matching element.
                trackPoints.remove(trackPoint);
                TrackPoint.notifyChanged(true);
            }
        }
    }

    public void write(TrackPoint trackPoint) {
        if (trackPoint != null)
        {
            synchronized (trackPoints) {
                trackPoints.add(trackPoint);
                TrackPoint.notifyChanged(true);
            }
        }
    }

    public void batchDelete(ArrayList<? extends CustomVars> events) {
        if (events != null)
        {
            synchronized (fbEvents) {
                // Removes every stored event equal to any element of events.
                fbEvents.removeAll(events);
                FBEvent.notifyChanged(true);
            }
        }

    }
    public void write(String eventName, Double valueToSum, HashMap<String, Object> params) {
        synchronized (fbEvents) {          
            // Log time is in whole seconds, e.g. 12345678 ms becomes 12345.
            fbEvents.add(new FBEvent(eventName, valueToSum, System.currentTimeMillis() / 1000L, Utils.getApplicationName(context), params));
            FBEvent.notifyChanged(true);
        }
    }
}
