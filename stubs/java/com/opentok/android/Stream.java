/*
 * Stand-in for OpenTok's Stream: a session's published stream.
 */
package com.opentok.android;

public class Stream {
    /**
     * The session that publishes this stream.
     */
    final Session mSession;

    Stream(Session session) {
        mSession = session;
    }
}
