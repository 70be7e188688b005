package com.ixridor.adformtrackingsdk.entities;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * The class represents the tracking point.
 *
 * @deprecated This class is deprecated. Use {@link TrackPoint} instead.
 */
@Deprecated
public class TrackPointOld implements Parcelable {
    private TrackPointOld point;
    private static final String TRACKING_POINT = "Tracking_point";

    private String mTrackPointId;
    private String mAppName;
    private String mSectionName;
    private String mCustomParametersName;
    private Map<String, String> mCustomParameters;

    /**
     * Returns the mCustomParameters name.
     *
     * @return mCustomParameters name
     */
    public String getParametersName() {
        return mCustomParametersName;
    }

    /**
     * Returns Map with mCustomParameters.
     *
     * @return Map of mCustomParameters
     */
    public Map<String, String> getParameters() {
        return mCustomParameters;
    }

    /**
     * Returns the Tracking Point ID.
     *
     * @return tracking point ID
     */
    public String getTrackPointId() {
        return mTrackPointId;
    }

    /**
     * Returns the application name.
     *
     * @return application name
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * Returns the application section name.
     *
     * @return section name
     */
    public String getSectionName() {
        return mSectionName;
    }

    /**
     * Use this Method to set the Tracking Point Section name.
     *
     * @param section set the Section name; the symbols !*'<>();:@&=+$,/?%# will be removed
     */
    public void setSectionName(String section) {
        if (section == null || section.equals("")) {
            mSectionName = null;
        } else {
            // Characters that have a meaning in URLs are stripped, e.g. "a/b?c" becomes "abc"; a
            // null or empty input stores null.
            section = section.replaceAll("[!*'<>();:@&=+$,/?%#]", "");
            mSectionName = section;
        }

    }

    /**
     * Use this Method to set the Tracking Point Application name.
     *
     * @param appName set the Application name; the symbols !*'<>();:@&=+$,/?%# will be removed
     */
    public void setAppName(String appName) {
        if (appName == null || appName.equals("")) {
            mAppName = null;
        } else {
            appName = appName.replaceAll("[!*'<>();:@&=+$,/?%#]", "");
            mAppName = appName;
        }
    }

    /**
     * Use this method to set name for Custom parameters
     *
     * @param paramsName name for parameters
     */
    public void setParametersName(String paramsName) {
        if (paramsName == null || paramsName.equals("")) {
            mCustomParametersName = null;
        } else {
            paramsName = paramsName.replaceAll("[!*'<>();:@&=+$,/?%#]", "");
            mCustomParametersName = paramsName;
        }
    }

    /**
     * Expects the Base64 text produced by encodeHashMap, as read back from the parameters column.
     */
    public void setParameters(String toDecodeFromDB) {
        if (toDecodeFromDB != null) {
            mCustomParameters = decodeHashMap(toDecodeFromDB);
        } else {
            mCustomParameters = null;
        }

    }

    /**
     * Use this method to set Custom parameters that will be assigned to Tracking Point
     *
     * @param params Map of parameters
     */
    public void setParameters(Map<String, String> params) {
        this.mCustomParameters = params;
    }

    /**
     * Use this method to add Custom parameter when Tracking Point is created
     *
     * @param key   key of the parameter
     * @param value value of the parameter
     */
    public void addParameter(String key, String value) {
        // The map is created on first use, so a point built without parameters can still take them
        // one by one.
        if (mCustomParameters == null) {
            mCustomParameters = new HashMap<>();
        }
        mCustomParameters.put(key, value);
    }

    /**
     * Creates a Tracking Point with the given ID
     *
     * @param trackPointId - ID of Tracking point
     */
    public TrackPointOld(int trackPointId) {
        mTrackPointId = String.valueOf(trackPointId);
        point = this;
    }

    private TrackPointOld(Parcel parcel) {
        // Each field is preceded by a flag, 1 when a value follows and 0 for null; reading must
        // keep the order used by writeToParcel.
        this.mTrackPointId = parcel.readInt() == 1 ? parcel.readString() : null;
        this.mAppName = parcel.readInt() == 1 ? parcel.readString() : null;
        this.mSectionName = parcel.readInt() == 1 ? parcel.readString() : null;
        this.mCustomParametersName = parcel.readInt() == 1 ? parcel.readString() : null;
        this.mCustomParameters = parcel.readInt() == 1 ? parcel.readHashMap(HashMap.class.getClassLoader()) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (this.mTrackPointId == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(mTrackPointId);
        }
        if (this.mAppName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(mAppName);
        }
        if (this.mSectionName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(mSectionName);
        }
        if (this.mCustomParametersName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(mCustomParametersName);
        }
        if (this.mCustomParameters == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeMap(mCustomParameters);
        }
    }

    private static final String TRACK_POINT_ID = "track_point_id";
    private static final String SECTION_NAME = "section_name";
    private static final String APP_NAME = "app_name";
    private static final String CUSTOM_PARAMETERS_NAME = "custom_parameters_name";
    private static final String MAP_CUSTOM_PARAMS = "map_custom_params";

    /**
     * Returns ContentValues for for database interaction.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(TRACK_POINT_ID, mTrackPointId);
        cv.put(APP_NAME, mAppName);
        cv.put(SECTION_NAME, mSectionName);
        // Only the id, app and section columns use the constants; the parameter columns use
        // "parameters_name" and "parameters" as written here.
        cv.put("parameters_name", mCustomParametersName);
        cv.put("parameters", mCustomParameters != null ? encodeHashMap(mCustomParameters) : null);
        return cv;
    }

    private String encodeHashMap(Map<String, String> source) {
        // Map.toString gives "{k1=v1, k2=v2}" and the braces are removed, so the text stored is
        // "k1=v1, k2=v2" in Base64 with default flags.
        String string = source.toString();
        string = string.replaceAll("[{}]", "");
        byte[] bytes = Base64.encode(string.getBytes(), 0);
        return new String(bytes);
    }

    private Map<String, String> decodeHashMap(String encoded) {
        Map<String, String> decodedHashMap = new HashMap<String, String>();
        byte[] bytes = Base64.decode(encoded.getBytes(), 0);
        String string = new String(bytes);
        // The reverse of encodeHashMap: the decoded text is split on ", " and then at the first "=",
        // so an empty value reads back empty and an empty map as an empty map. A key or value that
        // itself contains ", ", or a key with "=", does not round-trip; an entry left with no "="
        // throws ArrayIndexOutOfBoundsException.
        String[] keyValueStrings = string.split(", ");
        for (String keyValueString : keyValueStrings) {
            if (keyValueString.equals("")) {
                continue;
            }
            String[] keyValue = keyValueString.split("=", 2);
            decodedHashMap.put(keyValue[0], keyValue[1]);
        }
        return decodedHashMap;
    }

    public static final Creator<TrackPointOld> CREATOR = new Creator<TrackPointOld>() {
        public TrackPointOld createFromParcel(Parcel parcel) {
            return new TrackPointOld(parcel);
        }

        public TrackPointOld[] newArray(int size) {
            return new TrackPointOld[size];
        }
    };


}
