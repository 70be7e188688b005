/*
 * Base for one bitmap load. It holds the callback, which cancel clears so that BitmapManager skips
 * delivery, and subclasses supply the cache key and a blocking doRequest.
 */
package com.cybetor.telefiket.logic;

import android.graphics.Bitmap;

import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;

public abstract class BitmapRequest {
    private ServiceCallback<Bitmap> mCallback;

    protected BitmapRequest(ServiceCallback<Bitmap> callback) {
        mCallback = callback;
    }

    public void cancel() {
        mCallback = null;
    }

    public ServiceCallback<Bitmap> getCallback() {
        return mCallback;
    }

    public abstract String getCacheKey();
    public abstract Bitmap doRequest() throws ServerException;
}
