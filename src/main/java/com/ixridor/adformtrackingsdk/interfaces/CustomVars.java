package com.ixridor.adformtrackingsdk.interfaces;

/**
 * Values of one event as written into a tracking page's custom events.
 */
public interface CustomVars {

    long getId();

    String getEventName();

    long getLogTime();

    int getValueToSum();

    String getUi();
}
