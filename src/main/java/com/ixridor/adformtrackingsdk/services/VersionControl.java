package com.ixridor.adformtrackingsdk.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixridor.adformtrackingsdk.Constants;
import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.utils.Utils;

/**
 * Tells a first run and an update apart by the app version remembered from the last run.
 */
public class VersionControl {

    private static final String KEY_VERSION_CODE = "version_code";

    private Context context;

    public VersionControl(Context context) {
        this.context = context;
    }

    /**
     * @return DOWNLOAD on the first run, UPDATE when the version code changed since the last run,
     * otherwise null
     */
    public TrackPoint.TrackType checkTrackType() {
        SharedPreferences preferences = context.getSharedPreferences(Constants.SDK_PREFIX, Context.MODE_PRIVATE);
        int versionCode = Utils.getAppVersionCode(context);
        TrackPoint.TrackType type = null;
        if (!preferences.contains(KEY_VERSION_CODE)) {
            type = TrackPoint.TrackType.DOWNLOAD;
        } else if (preferences.getInt(KEY_VERSION_CODE, 0) != versionCode) {
            type = TrackPoint.TrackType.UPDATE;
        }
        preferences.edit().putInt(KEY_VERSION_CODE, versionCode).apply();
        return type;
    }
}
