/*
 * Stand-in for Google Cloud Messaging's client. Registering needs no network here: the
 * registration id is derived from the app's package and the sender id, so it stays the same for
 * this app on every call.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String senderId) throws IOException {
        String app = mContext.getPackageName() + ":" + senderId;
        return "gcm-" + UUID.nameUUIDFromBytes(app.getBytes(StandardCharsets.UTF_8));
    }
}
