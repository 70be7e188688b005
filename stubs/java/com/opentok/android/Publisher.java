/*
 * Stand-in for OpenTok's Publisher, the local camera's stream. No camera is used: its view is a
 * plain, empty View.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Publisher extends PublisherKit {
    private final View mView;

    public Publisher(Context context) {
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

    /**
     * There is no camera to swap.
     */
    public void swapCamera() {
    }
}
