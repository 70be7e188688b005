/*
 * Loads an image from a URL through MediaClient. The URL also serves as the cache key, so requests
 * for the same URL share one cached bitmap in BitmapManager.
 */
package com.cybetor.telefiket.logic;

import android.graphics.Bitmap;

import com.cybetor.telefiket.communication.framework.MediaClient;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.ImageMedia;

public class ImageMediaRequest extends BitmapRequest {
    private final String mUrl;

    public ImageMediaRequest(ImageMedia imageMedia, ServiceCallback<Bitmap> callback) {
        // An ImageMedia is reduced to its content href, so it shares cache entries with plain-URL
        // requests for the same address.
        this(imageMedia.getContentHref(), callback);
    }

    public ImageMediaRequest(String url, ServiceCallback<Bitmap> callback) {
        super(callback);
        mUrl = url;
    }

    @Override
    public String getCacheKey() {
        return mUrl;
    }

    @Override
    public Bitmap doRequest() throws ServerException {
        return MediaClient.getBitmap(mUrl, true);
    }
}
