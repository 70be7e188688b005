/*
 * Stand-in for Google Play services' GoogleApiClient. Connecting always succeeds: onConnected
 * arrives later on the main looper, as from the real services.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * Kept by nobody: connecting to the stand-in never fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * This stub drops the given API, whereas the real builder keeps each added API for the
         * client to connect.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Unlike the real client, no services process is involved: connecting only posts to the main
     * looper, so it succeeds once that looper runs.
     */
    public void connect() {
        if (mConnecting || mConnected)
            return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the connection.
                if (!mConnecting)
                    return;
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks)
                    callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }
}
