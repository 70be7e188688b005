/*
 * Models one tracking event and carries it through three forms: a database row (the Cursor
 * constructor and getContentValues), an Android Parcel (the Parcel constructor, writeToParcel and
 * CREATOR), and Java serialization of whole lists to a private file. The static restoreInfo and
 * saveInfo pair share one lock and two flags. As a result, the file is read at most once while the
 * class stays loaded, and it is written only while hasChanges is set. TrackType decides both the
 * integer stored with each point and which field getEventName reports. The name setters strip
 * URL-reserved characters and turn empty input into null.
 */
package com.ixridor.adformtrackingsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixridor.adformtrackingsdk.entities.DatabaseEntity;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;
import com.ixridor.adformtrackingsdk.utils.Serializer;
import com.ixridor.adformtrackingsdk.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackPoint extends DatabaseEntity implements Serializable, CustomVars, Parcelable, Cloneable {
    /**
     * The int value is what goes into the "type" column and the parcel, and parseType turns it
     * back into a constant.
     */
    public static enum TrackType {

        UNDEFINED(-1),
        /**
         * Regular track type
         */
        REGULAR(0),
        /**
         * Start track type
         */
        START(1),
        /**
         * Download track type
         */
        DOWNLOAD(2),
        /**
         * Update track type
         */
        UPDATE(3);

        int value;

        TrackType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to REGULAR; for example, parseType(7) gives REGULAR, while -1
         * still maps to UNDEFINED.
         */
        public static TrackType parseType(final int value) {
            switch (value) {
                case -1:
                    return UNDEFINED;
                case 0:
                    return REGULAR;
                case 1:
                    return START;
                case 2:
                    return DOWNLOAD;
                case 3:
                    return UPDATE;
                default:
                    return REGULAR;
            }
        }

        /**
         * Returns null for REGULAR and UNDEFINED, since neither has a case.
         */
        public String sectionNameByType() {
            String sectionName = null;
            switch (value) {
                case 1:
                    sectionName = "Start";
                    break;
                case 2:
                    sectionName = "Download";
                    break;
                case 3:
                    sectionName = "Update";
                    break;
            }


            return sectionName;
        }
    }

    private final static String PERSISTED_INFO_FILENAME = Constants.TAG + ".info";
    private static final Object staticLock = new Object();
    /**
     * Volatile so that notifyChanged can set it without taking staticLock; saveInfo reads and
     * clears it under the lock.
     */
    private static volatile boolean hasChanges = false;
    /**
     * Set only by restoreInfo and never reset, so the file is read at most once while the class
     * stays loaded.
     */
    private static boolean isLoaded = false;

    public static boolean isLoaded() {
        return isLoaded;
    }

    public static void notifyChanged(boolean changed) {
        hasChanges = changed;
    }

    /**
     * Appends the stored points to externalCollection rather than replacing its contents. A null
     * context or collection makes this a no-op and leaves isLoaded false.
     */
    public static void restoreInfo(Context context, List<TrackPoint> externalCollection) {
        ArrayList<TrackPoint> trackPoints = null;

        if (context != null && externalCollection != null) {
            ObjectInputStream inputStream = null;

            synchronized (staticLock) {
                if (!isLoaded) {
                    try {
                        inputStream = new ObjectInputStream(context.openFileInput(PERSISTED_INFO_FILENAME));
                        // This unchecked cast relies on the file holding what saveInfo writes, an
                        // ArrayList of TrackPoint.
                        trackPoints = (ArrayList<TrackPoint>) inputStream.readObject();
                    } catch (FileNotFoundException ignore) {
                    } catch (Exception e) {
                        Utils.d("Got unexpected exception: " + e.toString());
                    } finally {
                        Utils.closeQuietly(inputStream);
                        // Deletion and the isLoaded flag are set in finally, so a missing file
                        // still counts as loaded; with the file gone, the next save writes.
                        context.deleteFile(PERSISTED_INFO_FILENAME);
                        isLoaded = true;
                        hasChanges = true;
                    }

                    if (trackPoints != null) {
                        externalCollection.addAll(trackPoints);
                    }
                }
            }
        }
    }

    /**
     * A null context or collection skips the write without touching hasChanges.
     */
    public static void saveInfo(Context context, List<TrackPoint> externalCollection) {
        if (context != null && externalCollection != null) {
            ObjectOutputStream outputStream = null;

            synchronized (staticLock) {
                if (hasChanges) {
                    // Cleared before the copy, so a change made during the write is saved next
                    // time; a failure sets it again.
                    hasChanges = false;
                    try {
                        outputStream = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(PERSISTED_INFO_FILENAME, Context.MODE_PRIVATE)));
                        // The list is copied into a new ArrayList, so the written object has the
                        // type restoreInfo casts back to, whatever List the caller passes.
                        outputStream.writeObject(new ArrayList<TrackPoint>(externalCollection));
                    } catch (Exception e) {
                        hasChanges = true;
                        Utils.d("Got unexpected exception: " + e.toString());
                    } finally {
                        Utils.closeQuietly(outputStream);
                    }
                }
            }
        }
    }

    /**
     * The int id is kept as its decimal string, so 42 becomes "42". Parameters start as an empty
     * map and type as REGULAR.
     */
    public TrackPoint(int trackPointId) {
        this.trackPointId = String.valueOf(trackPointId);
        parameters = new HashMap<String, String>();
    }

    /**
     * Track point id value
     */
    protected String trackPointId;
    private String sectionName;

    private String appName;
    private String parametersName;
    private HashMap<String, String> parameters;
    private TrackType type = TrackType.REGULAR;
    private String ui;

    private long logTime;

    /**
     * Reads each field by column name from the row the cursor is currently positioned on.
     */
    public TrackPoint(Cursor data) {
        _id = data.getLong(data.getColumnIndex("_id"));
        type = TrackType.parseType(data.getInt(data.getColumnIndex("type")));
        trackPointId = data.getString(data.getColumnIndex("track_point_id"));
        sectionName = data.getString(data.getColumnIndex("section_name"));
        appName = data.getString(data.getColumnIndex("app_name"));
        parametersName = data.getString(data.getColumnIndex("parameters_name"));

        // The parameters column is read only when it holds a BLOB. A non-BLOB column or a null
        // result from deserializeExtras both end as an empty map.
        if (data.getType(data.getColumnIndex("parameters")) == Cursor.FIELD_TYPE_BLOB) {
            byte[] params = data.getBlob(data.getColumnIndex("parameters"));
            parameters = Serializer.deserializeExtras(params);
        }
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        ui = data.getString(data.getColumnIndex("ui"));
        logTime = data.getLong(data.getColumnIndex("log_time"));
    }

    /**
     * Reads fields in the order writeToParcel writes them after the superclass data, and each
     * nullable field is preceded by a 1 (present) or 0 (null) flag. ui and logTime are not in the
     * parcel, so a point rebuilt this way reports the current time from getLogTime.
     */
    protected TrackPoint(Parcel in) {
        super(in);
        trackPointId = in.readInt() == 1 ? in.readString() : null;
        appName = in.readInt() == 1 ? in.readString() : null;
        sectionName = in.readInt() == 1 ? in.readString() : null;
        parametersName = in.readInt() == 1 ? in.readString() : null;
        parameters = in.readInt() == 1 ? in.readHashMap(HashMap.class.getClassLoader()) : null;
        type = TrackPoint.TrackType.parseType(in.readInt());
    }


    public String getParametersName() {
        return parametersName;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public String getTrackPointId() {
        return this.trackPointId;
    }

    public String getAppName() {
        return appName;
    }

    public String getSectionName() {
        return this.sectionName;
    }

    /**
     * Null or empty input clears the name; anything else is stored sanitized, and the same rule
     * holds for setAppName and setParametersName.
     */
    public void setSectionName(String sectionName) {
        if (TextUtils.isEmpty(sectionName)) {
            this.sectionName = null;
        } else {
            this.sectionName = sanitizeString(sectionName);
        }
    }

    public void setAppName(String appName) {
        if (TextUtils.isEmpty(appName)) {
            this.appName = null;
        } else {
            this.appName = sanitizeString(appName);
        }
    }

    public void setParametersName(String parametersName) {
        if (TextUtils.isEmpty(parametersName)) {
            this.parametersName = null;
        } else {
            this.parametersName = sanitizeString(parametersName);
        }
    }

    private String sanitizeString(String raw) {
        // Removes URL-reserved characters; for example, "Home/Page?x" becomes "HomePagex".
        return raw == null ? null : raw.replaceAll("[!*'<>();:@&=+$,/?%#]", "");
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up in this point. Null is
     * accepted, and addParameter creates a fresh map after it.
     */
    public void setParameters(HashMap<String, String> customParams) {
        parameters = customParams;
    }

    public void addParameter(String key, String value) {

        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        parameters.put(key, value);
    }

    public TrackType getType() {
        return type;
    }

    protected void setType(TrackType type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Each nullable field is written as a presence flag followed by its value, and this order
        // must match the Parcel constructor.
        if (trackPointId == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(trackPointId);
        }

        if (appName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(appName);
        }

        if (sectionName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(sectionName);
        }

        if (parametersName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(parametersName);
        }

        if (parameters == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeMap(parameters);
        }

        dest.writeInt(type.getValue());
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("track_point_id", this.trackPointId);
        values.put("type", this.type.getValue());
        values.put("app_name", this.appName);
        values.put("section_name", this.sectionName);
        values.put("parameters_name", this.parametersName);

        // A null or empty map adds no "parameters" entry, so the column stays unset in the row.
        if (parameters != null && parameters.size() > 0) {
            byte[] data = Serializer.serializeExtras(parameters);
            values.put("parameters", data);
        }

        return values;
    }

    @Override
    public TrackPoint clone() throws CloneNotSupportedException {
        // Built through the int constructor rather than super.clone, so trackPointId must parse as
        // an int: "42" clones, but "abc" throws CloneNotSupportedException.
        TrackPoint trackPoint;
        try {
            int id = Integer.parseInt(this.trackPointId);
            trackPoint = new TrackPoint(id);

            // The setters re-apply sanitizing and empty-to-null; _id, ui and logTime are not
            // copied.
            trackPoint.setAppName(appName);
            trackPoint.setParametersName(parametersName);
            trackPoint.setSectionName(sectionName);
            // A new HashMap keeps the clone's parameters independent of this point's map.
            trackPoint.setParameters(parameters != null ? new HashMap<String, String>(parameters) : null);
            trackPoint.setType(TrackPoint.TrackType.parseType(type.getValue()));
        } catch (NumberFormatException e) {
            throw new CloneNotSupportedException("Error parsing track point id");
        }

        return trackPoint;
    }

    @Override
    public String toString() {
        return "TrackPoint{" +
                "trackPointId='" + trackPointId + '\'' +
                ", appName='" + appName + '\'' +
                ", sectionName='" + sectionName + '\'' +
                ", parametersName='" + parametersName + '\'' +
                ", parameters=" + parameters +
                '}';
    }

    @Override
    public String getEventName() {
        // START reports "Start" and REGULAR reports its sectionName, while DOWNLOAD, UPDATE and
        // UNDEFINED report parametersName.
        return getType() == TrackType.START ? "Start" : getType() == TrackType.REGULAR ? getSectionName() : parametersName;
    }

    @Override
    public long getLogTime() {
        // Zero means no stored time, so each call returns the current time unless a row supplied
        // logTime.
        return logTime == 0 ? now() : logTime;
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    @Override
    public int getValueToSum() {
        return 0;
    }

    @Override
    public String getUi() {
        return ui;
    }

    /**
     * Required by Parcelable, and delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>() {
        @Override
        public TrackPoint createFromParcel(Parcel source) {
            return new TrackPoint(source);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };
}
