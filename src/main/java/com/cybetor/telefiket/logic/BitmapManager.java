/*
 * Loads bitmaps for BitmapRequest objects on two background threads and keeps the results in one
 * static LRU cache keyed by each request's cache key. makeRequest answers from the cache or queues
 * the request. A worker then runs doRequest, caches the bitmap and posts the callback through the
 * handler. cancelRequest removes a queued request or clears its callback, so a result that is
 * already posted is dropped.
 */
package com.cybetor.telefiket.logic;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.cybetor.telefiket.Talk4funApplication;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages service calls for getting bitmaps.
 * Caching is done here. Callbacks are called on the UI thread.
 */
public class BitmapManager {
    private static final String TAG = "BitmapManager";
    private static final LinkedBlockingQueue<BitmapRequest> queue = new LinkedBlockingQueue<>();
    private static final LruCache<String, Bitmap> cache;
    /**
     * Created during static initialization, so it posts to the Looper of the thread that first
     * loads this class; callbacks reach the UI thread only when that is the main thread.
     */
    private static final Handler handler = new Handler();

    static {
        Runnable runnable = new Runnable() {
            @Override public void run() {
                backgroundLoop();
            }
        };

        final ActivityManager am = (ActivityManager) Talk4funApplication.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // One fifth of the per-process memory class, in bytes: a 64 MB class gives 67108864 / 5 =
        // 13421772 bytes, logged as 12.8 MiB.
        final int cacheMaxSize = am.getMemoryClass() * 1024 * 1024 / 5;
        Log.i(TAG, String.format("Will use up to %.1f MiB for cache.", cacheMaxSize / 1048576f));
        cache = new LruCache<String, Bitmap>(cacheMaxSize) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // Sizes are in bytes to match the byte limit above; from KitKat the allocation
                // size also counts spare space in a reused bitmap's buffer.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? value.getAllocationByteCount()
                        : value.getByteCount();
            }
        };

        // Create 2 background threads waiting for requests.
        for (int i = 0; i < 2; i++) {
            new Thread(runnable).start();
        }
    }

    public static void makeRequest(final BitmapRequest request) {
        // ALL request processing is done in background thread.
        Bitmap bmp = cache.get(request.getCacheKey());
        if (bmp != null) {
            // On a hit the callback runs synchronously on the caller's thread before makeRequest
            // returns, not through the handler.
            request.getCallback().onSuccess(bmp);
        } else {
            queue.add(request);
        }
    }

    public static void cancelRequest(BitmapRequest request) {
        // In case it's in the queue.
        queue.remove(request);
        // In case it passed the queue, cancel it.
        request.cancel();
    }

    private static void backgroundLoop() {
        while (true) {
            try {
                // take blocks until a request arrives; an interrupt is only logged, and the loop
                // keeps the thread alive.
                processRequest(queue.take());
            } catch (InterruptedException ex) {
                Log.e(TAG, "Unexpected interruption", ex);
            }
        }
    }

    private static void processRequest(final BitmapRequest request) {
        try {
            final Bitmap bmp = request.doRequest();
            // The bitmap is cached even if the request was cancelled in the meantime.
            cache.put(request.getCacheKey(), bmp);
            handler.post(new Runnable() {
                @Override public void run() {
                    // The callback is read only when the posted runnable runs, so a cancelRequest
                    // made before then suppresses delivery.
                    ServiceCallback<Bitmap> callback = request.getCallback();
                    if (callback != null) {
                        callback.onSuccess(bmp);
                    }
                }
            });
        } catch (final ServerException ex) {
            handler.post(new Runnable() {
                @Override public void run() {
                    ServiceCallback<Bitmap> callback = request.getCallback();
                    if (callback != null) {
                        callback.onError(ex);
                    }
                }
            });
        }
    }

    public static void onTrimMemory(int level) {
        // The level is ignored; every trim call empties the whole cache.
        cache.evictAll();
    }
}
