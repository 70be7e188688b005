/*
 * Downloads images over HttpURLConnection and decodes them to Bitmaps, optionally redrawing them
 * as RGB_565. When the class loads, the static block installs a process-wide 20 MB
 * HttpResponseCache, so repeated getBitmap requests may be answered from disk, and takes its user
 * agent from RestClient. An HTTP error status, an undecodable body and an I/O error all surface as
 * ServerException.
 */
package com.cybetor.telefiket.communication.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.http.HttpResponseCache;
import android.util.Log;

import com.cybetor.telefiket.Talk4funApplication;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaClient {

	private static final String TAG = "MediaClient";
	private static final String sUserAgent;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int sTimeoutMS = 20000; // 20 seconds.
	private static final int sCacheSizeMB = 20;

	static {
		// Runs once, before any getBitmap call can open a connection, so those connections already
		// go through the cache.
		enableHttpResponseCache();
		sUserAgent = RestClient.getUserAgent(Talk4funApplication.getContext());
	}

	public static Bitmap getBitmap(String url, boolean convertTo565) throws ServerException {

		// Start the request.
		Log.d(TAG, "GET " + url);
		HttpURLConnection connection = null;
		try {

			// Construct the connection.
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setRequestProperty("User-Agent", sUserAgent);
			connection.setConnectTimeout(sTimeoutMS);
			connection.setReadTimeout(sTimeoutMS);

			// Run the request.
			int httpStatusCode = connection.getResponseCode();
			// Any 4xx or 5xx status stops before the body is read; the status code and message
			// travel in the exception.
			if (httpStatusCode >= 400) {
				throw new ServerException(httpStatusCode, connection.getResponseMessage(), 0);
			}
			Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());
			// decodeStream returns null when the bytes are not a decodable image.
			if (bmp == null) {
				throw new ServerException();
			}
			
			// Convert to 565 if requested.
			if (convertTo565) {
				// RGB_565 uses 2 bytes per pixel and has no alpha. The source is drawn at 0,0 into
				// a bitmap of the same size and then recycled, so only bmp565 may be used
				// afterwards.
				Bitmap bmp565 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmp565);
				canvas.drawBitmap(bmp, 0.0f, 0.0f, new Paint());
				bmp.recycle();
				
				return bmp565;
			} else {
				return bmp;
			}

		} catch (IOException ex) {
			throw new ServerException(ex);
		} finally {
			if (connection != null) {
				// Runs on success and failure alike, after decoding has consumed the body.
				connection.disconnect();
			}
		}
	}

	private static void enableHttpResponseCache() {
		try {
			String location;
			File cacheDir = Talk4funApplication.getContext().getExternalCacheDir();
			// Prefers external cache storage and falls back to internal when getExternalCacheDir
			// returns null.
			if (cacheDir != null) {
				location = "external";
			} else {
				cacheDir = Talk4funApplication.getContext().getCacheDir();
				location = "internal";
			}
			// 20 * 1024 * 1024 = 20,971,520 bytes, which the log reports as a 20480 kB maximum.
			long httpCacheSize = sCacheSizeMB * 1024 * 1024;
			File httpCacheDir = new File(cacheDir, "http");
			HttpResponseCache httpResponseCache = HttpResponseCache.install(httpCacheDir, httpCacheSize);
			Log.i(TAG, String.format("Installed http response cache. Using %d of %d kB on %s storage.", httpResponseCache.size() / 1024, httpResponseCache.maxSize() / 1024, location));
		} catch (IOException ex) {
			// A failure is only logged, so images still load, just without caching.
			Log.e(TAG, "Failed to install http response cache.", ex);
		}		
	}
}
