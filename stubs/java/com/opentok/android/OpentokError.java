/*
 * Stand-in for OpenTok's OpentokError, the error that session and publisher listeners receive.
 * The stand-in session never fails, so none is made.
 */
package com.opentok.android;

public class OpentokError {
    private final String mMessage;

    OpentokError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
