package com.ixridor.adformtrackingsdk.interfaces;

import java.util.HashMap;

/**
 * Extra parameters of one event; may be null.
 */
public interface CustomParams {

    HashMap<String, Object> getParams();
}
