package com.ixridor.adformtrackingsdk.database;

import android.net.Uri;

@Deprecated
public class ProviderUtils {

    /**
     * Set in AdformContentProvider.onCreate; stays null until then.
     */
    public static String AUTHORITY;

    public static Uri getUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + tableName);
    }
}
