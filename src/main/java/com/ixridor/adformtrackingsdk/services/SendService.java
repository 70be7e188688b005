package com.ixridor.adformtrackingsdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;
import com.ixridor.adformtrackingsdk.utils.NetworkConnectionUtils;
import com.ixridor.adformtrackingsdk.utils.Utils;
import com.ixridor.adformtrackingsdk.web.NetworkLoader;

import java.util.ArrayList;

/**
 * Sends queued track points one at a time: while started and online, the first queued point is
 * loaded with the queued events, and both leave the queue only when the loader reports the page
 * loaded.
 */
public class SendService implements NetworkLoader.LoadCallbacks {

    /**
     * The queue the service sends from.
     */
    public interface DBBridge {
        void addTrackPoint(TrackPoint trackPoint);

        void removeTrackPoint(TrackPoint trackPoint);

        TrackPoint getFirstTrackPoint();

        ArrayList<FBEvent> fbEvents();

        void removeFbEvents(ArrayList<? extends CustomVars> fbEvents);
    }

    private Context context;
    private DBBridge bridge;
    private NetworkLoader loader;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    /**
     * True from a load until its page reports loaded.
     */
    private boolean loading;

    public SendService(Context context, DBBridge bridge) {
        this.context = context;
        this.bridge = bridge;
        loader = new NetworkLoader(context, this);
    }

    public synchronized void start() {
        started = true;
        sendNext();
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void sendTrackPoint(TrackPoint trackPoint) {
        bridge.addTrackPoint(trackPoint);
        sendNext();
    }

    private synchronized void sendNext() {
        if (!started || loading || !NetworkConnectionUtils.isAvailable(context)) {
            return;
        }
        TrackPoint trackPoint = bridge.getFirstTrackPoint();
        if (trackPoint != null) {
            Utils.d("Sending " + trackPoint);
            loading = true;
            // Only START and REGULAR pages carry the events (JSBuilder3); other points leave them
            // queued for the next page.
            TrackPoint.TrackType type = trackPoint.getType();
            boolean carriesEvents = type == TrackPoint.TrackType.START || type == TrackPoint.TrackType.REGULAR;
            loader.load(trackPoint, carriesEvents ? bridge.fbEvents() : null);
        }
    }

    @Override
    public synchronized void onLoadingFinished(TrackPoint point, ArrayList<? extends CustomVars> events) {
        if (point == null) {
            return;
        }
        bridge.removeTrackPoint(point);
        bridge.removeFbEvents(events);
        loading = false;
        // Posted, since the loader forgets the finished point only after this returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendNext();
            }
        });
    }
}
