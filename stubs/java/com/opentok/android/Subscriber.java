/*
 * Stand-in for OpenTok's Subscriber, the view of a peer's stream. No video arrives: its view is
 * a plain, empty View.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Subscriber {
    private final View mView;

    public Subscriber(Context context, Stream stream) {
        mView = new View(context);
    }

    /**
     * Nothing is rendered, so there is no video to style.
     */
    public void setStyle(String key, String value) {
    }

    public View getView() {
        return mView;
    }
}
