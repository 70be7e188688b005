package com.ixridor.adformtrackingsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.Settings;
import com.ixridor.adformtrackingsdk.Constants;

import java.io.Closeable;
import java.io.IOException;

/**
 * Logging under Constants.TAG and facts about the app that the track points carry.
 */
public class Utils {

    /**
     * Logged only when Constants.DEBUG is set.
     */
    public static void d(String message) {
        if (Constants.DEBUG) {
            Log.d(Constants.TAG, String.valueOf(message));
        }
    }

    public static void w(String message) {
        Log.w(Constants.TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(Constants.TAG, String.valueOf(message));
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The app's label, e.g. "Talk4fun".
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Facebook's attribution id for this device, or null without the Facebook app.
     */
    public static String getAttributionId(Context context) {
        return Settings.getAttributionId(context.getContentResolver());
    }

    /**
     * Class name of the given context, the activity when it is one.
     */
    public static String getActivityName(Context context) {
        return context.getClass().getSimpleName();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * @return the manifest's android:versionName, or null when it can't be read
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    /**
     * @return the manifest's android:versionCode, or 0 when it can't be read
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e(e.toString());
            return null;
        }
    }
}
