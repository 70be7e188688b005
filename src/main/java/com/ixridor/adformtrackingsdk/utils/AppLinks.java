/*
 * Returns the app-link Bundle an Intent carries under the al_applink_data extra, or null when that
 * extra is absent.
 */
package com.ixridor.adformtrackingsdk.utils;

import android.content.Intent;
import android.os.Bundle;

public final class AppLinks {
    static final String KEY_NAME_APPLINK_DATA = "al_applink_data";

    public static Bundle getAppLinkData(Intent intent) {
        return intent.getBundleExtra(KEY_NAME_APPLINK_DATA);
    }
}
