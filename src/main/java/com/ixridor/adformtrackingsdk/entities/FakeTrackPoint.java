/*
 * TrackPoint subclass whose section name always comes from its TrackType. setType writes the
 * type's section name through the parent class, and the public setSectionName ignores its
 * argument. A new instance has NO_ID and the UNDEFINED type. clone rebuilds a copy field by field
 * and needs a numeric id.
 */
package com.ixridor.adformtrackingsdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixridor.adformtrackingsdk.Constants;
import com.ixridor.adformtrackingsdk.TrackPoint;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Declared in SDK in order to hide {@link TrackPoint#setSectionName(String)} method
 */
public class FakeTrackPoint extends TrackPoint implements Serializable, Parcelable, Cloneable {
    public static final int NO_ID = Constants.NO_ID;
    private static final String APPLICATION_DOWNLOAD_EVENT = "Download";
    private static final String APPLICATION_START_EVENT = "Start";

    /**
     * Creates a Tracking Point that won't track any specific action. Its section name is derived
     * from its {@link TrackType}.
     */
    public FakeTrackPoint() {
        // Setting UNDEFINED here also sets the section name to UNDEFINED's sectionNameByType.
        super(NO_ID);
        setType(TrackType.UNDEFINED);
    }

    public void setTrackPointId(int trackingPixelID) {
        this.trackPointId = String.valueOf(trackingPixelID);
    }

    @Override
    public void setType(TrackType type) {
        super.setType(type);
        // Calls the parent setter directly, because the override below discards names.
        super.setSectionName(type.sectionNameByType());
    }

    /**
     * Ignores the name, so callers cannot replace the section name that the type sets.
     */
    @Override
    public void setSectionName(String name) {
    }

    @Override
    public FakeTrackPoint clone() throws CloneNotSupportedException {
        try {
            // A non-numeric id such as "abc" throws NumberFormatException, which the catch turns
            // into CloneNotSupportedException.
            int tpId = Integer.parseInt(trackPointId);
            FakeTrackPoint clone = new FakeTrackPoint();
            clone.setTrackPointId(tpId);
            clone.setAppName(getAppName());
            clone.setParametersName(getParametersName());
            // This call does nothing; the clone's section name is set by setType two lines later.
            clone.setSectionName(getSectionName());
            // Copies the parameters into a new map, so the clone and the original do not share
            // one.
            clone.setParameters(new HashMap<>(getParameters()));
            clone.setType(TrackType.parseType(getType().getValue()));
            return clone;
        } catch (NumberFormatException e) {
            throw new CloneNotSupportedException("Error parsing track point id");
        }
    }

    protected FakeTrackPoint(Parcel in) {
        // The parcel layout is whatever TrackPoint writes; this class adds no fields of its own.
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<FakeTrackPoint> CREATOR = new Creator<FakeTrackPoint>() {
        @Override
        public FakeTrackPoint createFromParcel(Parcel in) {
            return new FakeTrackPoint(in);
        }

        @Override
        public FakeTrackPoint[] newArray(int size) {
            return new FakeTrackPoint[size];
        }
    };
}
