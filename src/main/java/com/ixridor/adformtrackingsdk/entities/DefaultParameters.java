/*
 * Gathers facts about the running app and install from an Android Context into fields: SDK label,
 * package name, version name and code, attribution id, activity name, creation time and the
 * advertising id. It exposes them through getters and a compact JSON array.
 * populateDefaultParameters must run first; until it does, every getter returns null, false or 0.
 * A null context leaves the fields untouched.
 */
package com.ixridor.adformtrackingsdk.entities;

import android.content.Context;

import com.ixridor.adformtrackingsdk.utils.Utils;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;

public class DefaultParameters {

    protected String advertisingId;
    protected boolean advertisingIdEnabled;
    protected String sdk;
    protected String applicationPackageName;
    protected boolean applicationTrackingEnabled;
    protected String[] urlSchemes;
    protected String bundleVersion;
    protected int bundleShortVersion;
    protected String attributionId;
    protected long created;
    protected String ui;

    public static final String EXTRA_APP_EVENTS_INFO_FORMAT_VERSION = "a1";
    public static final String SDK_VALUE = "android";

    /**
     * Fills every field except urlSchemes. advertisingIdEnabled follows the id: passing null
     * stores a null id and false.
     */
    public void populateDefaultParameters(Context context, String advertisingId) {
        if (context != null) {
            this.sdk = SDK_VALUE;
            applicationTrackingEnabled = true;
            attributionId = Utils.getAttributionId(context);
            // Creation time is in milliseconds since the epoch, taken at the moment of this call.
            created = new Date().getTime();
            ui = Utils.getActivityName(context);
            this.advertisingId = advertisingId;
            advertisingIdEnabled = advertisingId != null;
            applicationPackageName = Utils.getPackageName(context);
            bundleVersion = Utils.getAppVersionName(context);
            bundleShortVersion = Utils.getAppVersionCode(context);
        }
    }

    /**
     * Builds a four-element array in a fixed order: the format tag, package name, version code,
     * then version name. For version code 12 and name "1.2.0" the last two entries are 12 and
     * "1.2.0". Reordering the puts changes the array's layout.
     */
    public JSONArray getExtInfo() {
        JSONArray arr = new JSONArray();
        arr.put(EXTRA_APP_EVENTS_INFO_FORMAT_VERSION);
        arr.put(applicationPackageName);
        arr.put(bundleShortVersion);
        arr.put(bundleVersion);
        return arr;
    }

    @Override
    public String toString() {
        return "DefaultParameters{" +
                ", advertisingIdEnabled=" + advertisingIdEnabled +
                ", sdk='" + sdk + '\'' +
                ", applicationPackageName='" + applicationPackageName + '\'' +
                ", applicationTrackingEnabled=" + applicationTrackingEnabled +
                ", urlSchemes=" + Arrays.toString(urlSchemes) +
                ", bundleVersion='" + bundleVersion + '\'' +
                ", bundleShortVersion='" + bundleShortVersion + '\'' +
                ", attributionId='" + attributionId + '\'' +
                ", created=" + created +
                ", ui='" + ui + '\'' +
                '}';
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isAdvertisingIdEnabled() {
        return advertisingIdEnabled;
    }

    public String getSdk() {
        return sdk;
    }

    public String getApplicationPackageName() {
        return applicationPackageName;
    }

    public boolean isApplicationTrackingEnabled() {
        return applicationTrackingEnabled;
    }

    public String[] getUrlSchemes() {
        return urlSchemes;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public int getBundleShortVersion() {
        return bundleShortVersion;
    }

    public String getAttributionId() {
        return attributionId;
    }

    public long getCreated() {
        return created;
    }

    public String getUi() {
        return ui;
    }
}
