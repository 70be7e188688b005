/*
 * Stand-in for OpenTok's PublisherKit: what a session publishes, and its listener.
 */
package com.opentok.android;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    PublisherListener mListener;

    public void setPublisherListener(PublisherListener listener) {
        mListener = listener;
    }
}
