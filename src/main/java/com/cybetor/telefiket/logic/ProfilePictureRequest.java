/*
 * Fetches a square profile picture of a given size and paints the requested overlays onto it
 * before handing it back through BitmapRequest. The constructor works out which overlays apply to
 * the profile and builds the picture URL. It also builds a cache key that appends the overlay
 * names, so the same picture with different overlays is cached under different keys. doRequest
 * downloads the picture, draws an online marker at its bottom-left and a country flag near its
 * bottom-right, and returns the same bitmap.
 */
package com.cybetor.telefiket.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.Talk4funApplication;
import com.cybetor.telefiket.communication.framework.MediaClient;
import com.cybetor.telefiket.communication.framework.RestClient;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.Profile;

import java.util.ArrayList;
import java.util.EnumSet;

public class ProfilePictureRequest extends BitmapRequest {
    private final String TAG = "ProfilePictureRequest";
    private final String mUrl;
    private final ArrayList<String> mOverlays;
    private final String mCacheKey;

    public ProfilePictureRequest(Profile profile, int squareSize, EnumSet<Overlay> overlays, ServiceCallback<Bitmap> callback) {
        super(callback);
        // The size must lie in 1..1000; anything else fails before any URL is built.
        if (squareSize < 1 || squareSize > 1000) {
            throw new IllegalArgumentException("Invalid squareSize argument");
        }
        mOverlays = new ArrayList<>();
        // An overlay is kept only when it was asked for and the profile backs it. Online needs the
        // profile to be online, and Flag needs a non-null country code.
        if (overlays.contains(Overlay.Online) && profile.isOnline()) {
            mOverlays.add("online");
        }
        if (overlays.contains(Overlay.Flag) && profile.getCountryCode() != null) {
            mOverlays.add("flag-" + profile.getCountryCode());
        }

        mUrl = String.format("%s?squaresize=%d", profile.getProfilePicture().getHref(), squareSize);
        StringBuilder cacheKeyBuilder = new StringBuilder(mUrl);
        // The first overlay follows '#' and the others follow ','. For example, "…?squaresize=64"
        // with online and flag-de becomes "…?squaresize=64#online,flag-de".
        for (int i = 0; i < mOverlays.size(); i++) {
            cacheKeyBuilder.append(i == 0 ? '#' : ',');
            cacheKeyBuilder.append(mOverlays.get(i));
        }
        mCacheKey = cacheKeyBuilder.toString();
    }

    @Override
    public String getCacheKey() {
        return mCacheKey;
    }

    @Override
    public Bitmap doRequest() throws ServerException {
        Bitmap bmp = MediaClient.getBitmap(mUrl, true);
        // Overlays are drawn straight into the downloaded bitmap, which is also the result.
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        for (String overlay : mOverlays) {
            if (overlay.equals("online")) {
                Bitmap bmp2 = BitmapFactory.decodeResource(Talk4funApplication.getContext().getResources(), R.drawable.overlay_online);
                // The marker keeps its natural size and sits at the left edge, aligned to the
                // bottom.
                canvas.drawBitmap(bmp2, 0, bmp.getHeight() - bmp2.getHeight(), paint);
                bmp2.recycle();
            } else if (overlay.startsWith("flag-")) {
                try {
                    // substring(5) strips the "flag-" prefix, leaving the country code for the
                    // flags path.
                    Bitmap bmp2 = MediaClient.getBitmap(RestClient.getBaseUrl() + "/flags/" + overlay.substring(5), false);
                    // The flag fills the box from 79% to 98% of each side. On a 100 px picture
                    // that is 79..98, a 19 px square the whole flag is scaled into.
                    RectF flagRect = new RectF(bmp.getWidth() * 0.79f, bmp.getHeight() * 0.79f, bmp.getWidth() * 0.98f, bmp.getHeight() * 0.98f);
                    canvas.drawBitmap(bmp2, new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight()), flagRect, paint);
                    bmp2.recycle();
                } catch (ServerException ex) {
                    Log.e(TAG, "Failed to get flag", ex);
                }
            }
        }
        return bmp;
    }
}
