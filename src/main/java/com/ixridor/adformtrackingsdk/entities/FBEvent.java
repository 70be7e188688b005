/*
 * Holds one app event: its name, an integer sum value, a log time, an activity name and a
 * parameter map. An event is built from arguments or from a database cursor row. Static methods
 * also keep a list of events in a file. Only the first restoreInfo call reads that file; it then
 * deletes it and marks the store loaded, and later calls hand back an empty list. saveInfo writes
 * only after notifyChanged(true). Both methods share staticLock and the hasChanges and isLoaded
 * flags.
 */
package com.ixridor.adformtrackingsdk.entities;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixridor.adformtrackingsdk.interfaces.CustomParams;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;
import com.ixridor.adformtrackingsdk.utils.Serializer;
import com.ixridor.adformtrackingsdk.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FBEvent extends DatabaseEntity implements Serializable, CustomVars, CustomParams, Parcelable, Cloneable {
    /**
     * Name of the file in the app's private files directory that both saveInfo and restoreInfo
     * use.
     */
    private static final String PERSISTED_INFO_FILENAME = "AdformTrackingSdk.fb_events";
    private static final Object staticLock = new Object();
    /**
     * Marked volatile so a value set by notifyChanged on any thread is seen by saveInfo. The
     * static methods also read and write it under staticLock.
     */
    private static volatile boolean hasChanges = false;
    /**
     * Becomes true after the first restoreInfo, whether or not a file existed; nothing here resets
     * it.
     */
    private static boolean isLoaded = false;

    String eventName;
    int valueToSum;
    long logTime;
    String ui;
    HashMap<String, Object> parameters;

    /**
     * Creates the entity from the current row of a database cursor.
     *
     * @param cursor is a cursor.
     */
    public FBEvent(Cursor cursor) {
        // The column names must match the events table; getColumnIndex returns -1 for a column
        // that is missing.
        this._id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.eventName = cursor.getString(cursor.getColumnIndex("event_name"));
        this.valueToSum = cursor.getInt(cursor.getColumnIndex("value_to_sum"));
        this.logTime = cursor.getLong(cursor.getColumnIndex("log_time"));
        this.ui = cursor.getString(cursor.getColumnIndex("ui"));
        // Parameters are kept as a serialized blob and turned back into a map by Serializer.
        this.parameters = Serializer.deserializeExtras(cursor.getBlob(cursor.getColumnIndex("parameters")));
    }

    /**
     * Constructor for the entity.
     */
    public FBEvent(String eventName, Double valueToSum, long logTime, String ui, HashMap<String, Object> parameters) {
        this.eventName = eventName;
        // A null sum leaves valueToSum at 0. Otherwise intValue drops the fraction, so 9.99
        // becomes 9.
        if (valueToSum != null) {
            this.valueToSum = valueToSum.intValue();
        }
        this.logTime = logTime;
        this.ui = ui;
        this.parameters = parameters;
    }

    /**
     * Only the database id travels in a parcel. The name, sum, time, ui and parameters come back
     * as null or 0.
     */
    protected FBEvent(Parcel in) {
        super(in);
    }

    public static final Creator<FBEvent> CREATOR = new Creator<FBEvent>() {
        @Override
        public FBEvent createFromParcel(Parcel in) {
            return new FBEvent(in);
        }

        @Override
        public FBEvent[] newArray(int size) {
            return new FBEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String toString() {
        return "FBEvent{" +
                "eventName='" + eventName + '\'' +
                ", valueToSum=" + valueToSum +
                ", logTime=" + logTime +
                ", ui='" + ui + '\'' +
                ", parameters=" + parameters +
                '}';
    }

    public static boolean isLoaded() {
        return isLoaded;
    }

    public static void notifyChanged(boolean changed) {
        hasChanges = changed;
    }

    /**
     * Replaces the contents of out with the saved events. The finally block deletes the file
     * whether the read worked, failed or found no file, and clears hasChanges. So an unreadable
     * file yields an empty list and is never read again.
     */
    public static void restoreInfo(Context context, List<FBEvent> out) {
        if (context == null || out == null) return;

        List<FBEvent> persisted = null;
        synchronized (staticLock) {
            if (!isLoaded) {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(context.openFileInput(PERSISTED_INFO_FILENAME));
                    // The cast checks only that the object is an ArrayList. Any other type throws
                    // ClassCastException, which the generic catch logs.
                    persisted = (ArrayList<FBEvent>) ois.readObject();
                } catch (FileNotFoundException ignore) {
                } catch (Exception e) {
                    Utils.d("Got unexpected exception: " + e.toString());
                } finally {
                    Utils.closeQuietly(ois);
                    context.deleteFile(PERSISTED_INFO_FILENAME);
                    isLoaded = true;
                    hasChanges = false;
                }
            }
        }
        // Falls back to an empty list whenever this call read nothing, which includes every call
        // after the first.
        if (persisted == null) persisted = Collections.synchronizedList(new ArrayList<>());

        // out is cleared even when nothing was restored.
        out.clear();
        out.addAll(persisted);
    }

    /**
     * Writes only after notifyChanged(true); the flag is cleared before the list is copied, so a
     * change made during the write is saved next time, and a failure sets it again so the next
     * call tries again.
     */
    public static void saveInfo(Context context, List<FBEvent> info) {
        if (context == null || info == null) return;
        synchronized (staticLock) {
            if (hasChanges) {
                hasChanges = false;
                ObjectOutputStream oos = null;
                try {
                    // MODE_PRIVATE replaces any earlier file rather than appending to it.
                    oos = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(PERSISTED_INFO_FILENAME, Context.MODE_PRIVATE)));
                    // Writes a fresh ArrayList, the type restoreInfo casts back to. DatabaseEntity
                    // is not Serializable, so _id is not saved, and restored events get
                    // Constants.NO_ID. Parameter values that are not Serializable make the write
                    // throw, which sets hasChanges again.
                    oos.writeObject(new ArrayList<FBEvent>(info));
                } catch (Exception e) {
                    hasChanges = true;
                    Utils.d("Got unexpected exception: " + e.toString());
                } finally {
                    Utils.closeQuietly(oos);
                }
            }
        }
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public long getLogTime() {
        return logTime;
    }

    @Override
    public String getUi() {
        return ui;
    }

    @Override
    public int getValueToSum() {
        return valueToSum;
    }

    @Override
    public HashMap<String, Object> getParams() {
        return parameters;
    }
}
