package com.ixridor.adformtrackingsdk.facebook;

import java.util.HashMap;

/**
 * Time spent in the app, as Facebook app events.
 */
public class FacebookTimeSpentData {

    /**
     * Where the session events are written; time is the value to sum, in seconds, or null.
     */
    public interface DBBridge {
        void addEvent(String eventName, Double time, HashMap<String, Object> parameters);
    }
}
