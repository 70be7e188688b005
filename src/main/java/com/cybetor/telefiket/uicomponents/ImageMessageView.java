/*
 * Shows one ImageMedia as an ImageView inside a frame, with an optional text overlay on top. Each
 * setMedia call cancels the previous bitmap request, builds a fresh ImageView and starts an
 * ImageMediaRequest through BitmapManager. The request's callback puts the bitmap into whichever
 * ImageView the field holds at that moment, blurring a copy first when blurred. A tap opens
 * ImageViewerActivity with the media's content href, but only when setMedia enabled tap-to-zoom.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.activities.ImageViewerActivity;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.BitmapManager;
import com.cybetor.telefiket.logic.ImageMediaRequest;
import com.cybetor.telefiket.model.Dimensions;
import com.cybetor.telefiket.model.ImageMedia;

/**
 * A regular 2D image with an optional disabled overlay
 */
public class ImageMessageView extends FrameLayout implements View.OnClickListener {
	private static final String TAG = "ImageMessageView";

	/**
	 * Set by setMedia and read by onClick; it stays false until setMedia is called, so taps do
	 * nothing before then.
	 */
	private boolean mTapToZoomEnabled;

	private ImageView mImageView;
	private TextView mOverlayView;

	private ImageMedia mImageMedia;
	/**
	 * The request from the last setMedia call, kept so the next call can cancel it before
	 * replacing the image view.
	 */
	private ImageMediaRequest mRequest;

	public ImageMessageView(Context context) {
		super(context);
		init();
	}

	public ImageMessageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnClickListener(this);
	}

	public ImageMedia getImageMedia() {
		return mImageMedia;
	}

	public void setMedia(ImageMedia imageMedia, boolean tapToZoomEnabled, final boolean blurred, String disabledMessage) {
		mImageMedia = imageMedia;
		mTapToZoomEnabled = tapToZoomEnabled;

		// The callback writes to the mImageView field, not to a local, so an uncancelled older
		// request could still put its bitmap into the new view created below.
		if (mRequest != null) {
			BitmapManager.cancelRequest(mRequest);
		}

		// A new ImageView on every call; removeAllViews below drops the one holding the previous
		// bitmap or placeholder.
		mImageView = new ImageView(getContext());
		mImageView.setAdjustViewBounds(true);

		mRequest = new ImageMediaRequest(imageMedia, new ServiceCallback<Bitmap>() {
			@Override
			public void onSuccess(Bitmap result) {
				if (blurred) {
					// A copy, since the result is BitmapManager's cached bitmap.
					result = result.copy(result.getConfig(), true);
					BitmapTools.blur(getContext(), result);
				}
				mImageView.setImageBitmap(result);
			}

			@Override
			public void onError(ServerException ex) {
				// On failure the view keeps whatever it shows, normally the placeholder.
				Log.e(TAG, "Failed to download image", ex);
			}
		});

		BitmapManager.makeRequest(mRequest);

		// Placeholder of the right size until the image has been loaded
		if (mImageView.getDrawable() == null) {
			Dimensions dim = imageMedia.getDimensions();
			// ARGB_4444 uses two bytes per pixel, so an 800x600 placeholder takes 960,000 bytes.
			// It gives the view the media's size and aspect ratio before the bitmap arrives, and
			// createBitmap throws if either dimension is zero or negative.
			mImageView.setImageBitmap(Bitmap.createBitmap(dim.getWidth(), dim.getHeight(), Bitmap.Config.ARGB_4444));
		}

		if (blurred) {
			mOverlayView = new TextView(getContext());
			mOverlayView.setText(disabledMessage);

			// getDimension returns pixels as a float, and the cast truncates it.
			final int padding = (int) getResources().getDimension(R.dimen.overlay_padding);
			mOverlayView.setPadding(padding, padding, padding, padding);

			mOverlayView.setBackgroundColor(getResources().getColor(R.color.overlay_bg));

			final LayoutParams overlayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			overlayParams.gravity = Gravity.CENTER;

			final int margin = (int) getResources().getDimension(R.dimen.overlay_margin);
			// Horizontal margins only, so long messages wrap before reaching the frame's edges.
			overlayParams.setMargins(margin, 0, margin, 0);
			mOverlayView.setLayoutParams(overlayParams);
		} else {
			mOverlayView = null;
		}

		// The image is added first, so the FrameLayout draws the overlay on top of it.
		removeAllViews();
		addView(mImageView);
		if (mOverlayView != null) {
			addView(mOverlayView);
		}
	}

	@Override
	public void onClick(View v) {
		if (mTapToZoomEnabled && (mImageMedia != null)) {
			final Intent intent = new Intent(getContext(), ImageViewerActivity.class);
			intent.putExtra("Href", mImageMedia.getContentHref());
			getContext().startActivity(intent);
		}
	}

	@Override
	public String toString() {
		return String.format("ImageMessageView{%s}", mImageMedia.getMediaId());
	}
}
