package com.ixridor.adformtrackingsdk.exceptions;

/**
 * Thrown by a handler that can't do what it was asked, e.g. when tracking was not started.
 */
public class TrackingHandlerException extends Exception {

    public TrackingHandlerException(String message) {
        super(message);
    }
}
