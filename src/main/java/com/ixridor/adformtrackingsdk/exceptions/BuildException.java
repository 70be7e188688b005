package com.ixridor.adformtrackingsdk.exceptions;

/**
 * Thrown when a tracking page can't be built from what was given.
 */
public class BuildException extends Exception {

    public BuildException(String message) {
        super(message);
    }
}
