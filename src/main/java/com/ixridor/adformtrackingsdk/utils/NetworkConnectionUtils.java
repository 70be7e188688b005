package com.ixridor.adformtrackingsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utilities.
 */
public class NetworkConnectionUtils {

    /**
     * Checks if device is online.
     *
     * @param context - Context.
     * @return If live network connection (data connection or WiFi) is available.
     */
    public static boolean isAvailable(Context context) {
        // Checking for null first avoids a NullPointerException inside getSystemService.
        return context != null && getCurrentNetworkStatus(context) != NetworkStatus.UNAVAILABLE;
    }

    /**
     * Returns network status.
     *
     * @param context Context.
     * @return NetworkStatus:
     * UNAVAILABLE - no network (airplane mode or no signal).
     * DATA_NETWORK - has data connection (GPRS, HSPA, EDGE) and it's unknown what is available.
     * WIFI - WiFi connection is available.
     * OTHER - other network available (maybe via bluetooth or some other type).
     */
    private static NetworkStatus getCurrentNetworkStatus(Context context) {
        NetworkStatus networkStatus = NetworkStatus.UNAVAILABLE;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which leaves the status UNAVAILABLE.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still coming up already counts as available.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // Every mobile subtype, including MMS, SUPL, DUN and HIPRI, is reported as one data
            // network.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                    networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS ||
                    networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_SUPL ||
                    networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN ||
                    networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                networkStatus = NetworkStatus.DATA_NETWORK;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkStatus = NetworkStatus.WIFI;
            } else {
                // Any connected type that is neither mobile nor Wi-Fi, such as Ethernet or
                // Bluetooth, falls into OTHER.
                networkStatus = NetworkStatus.OTHER;
            }

        }
        return networkStatus;
    }

    /**
     * Network status constants.
     */
    public enum NetworkStatus {
        /**
         * Data connection unavailable.
         */
        UNAVAILABLE(0),
        /**
         * Data connection available.
         */
        DATA_NETWORK(1),
        /**
         * Wi-Fi network available.
         */
        WIFI(2),
        /**
         * Other network connection available (unknown type, maybe LAN, VPN or MIFI).
         */
        OTHER(3);

        /**
         * The numbers match the cases in parseInt; change both together.
         */
        int value;

        NetworkStatus(int value) {
            this.value = value;
        }

        /**
         * Data representation of NetworkStatus
         *
         * @param value int representation of NetworkStatus
         * @return this class object from integer representation
         */
        public static NetworkStatus parseInt(int value) {
            switch (value) {
                case 0:
                    return UNAVAILABLE;
                case 1:
                    return DATA_NETWORK;
                case 2:
                    return WIFI;
                case 3:
                    return OTHER;
                // An unknown number maps to UNAVAILABLE and does not throw.
                default:
                    return UNAVAILABLE;
            }
        }

        public int getValue() {
            return value;
        }
    }
}
