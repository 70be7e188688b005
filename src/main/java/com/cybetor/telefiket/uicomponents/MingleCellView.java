/*
 * Square image cell showing a profile's picture, with a gender silhouette in place until the
 * picture arrives or when there is none. The picture request is sized by the measured width, so it
 * is started either by setPresentation when the view is already measured or by the next onMeasure.
 * mCurrentRequest and mHasImage together stop onMeasure from starting duplicate requests.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.BitmapManager;
import com.cybetor.telefiket.logic.Overlay;
import com.cybetor.telefiket.logic.ProfilePictureRequest;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.Profile;

import java.util.EnumSet;

public class MingleCellView extends ImageView {
	private Profile mPresentation;
	private ProfilePictureRequest mCurrentRequest;
	/**
	 * True once a picture has been delivered for the current profile; setPresentation resets it.
	 */
	private boolean mHasImage;

	public MingleCellView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is forced to the measured width, so a 120 px wide cell becomes 120 by 120.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());

		// Catches profiles set before the first layout, and retries after a failed request, since
		// onError leaves mHasImage false.
		if (mPresentation != null && mCurrentRequest == null && !mHasImage) {
			requestBitmap();
		}
	}

	public void setPresentation(Profile presentation) {
		mPresentation = presentation;
		mHasImage = false;

		if (mCurrentRequest != null) {
			BitmapManager.cancelRequest(mCurrentRequest);
			// Cleared so the next onMeasure or requestBitmap can start a request for the new
			// profile.
			mCurrentRequest = null;
		}

		if (this.getMeasuredWidth() > 0) {
			requestBitmap();
		}
	}

	private void requestBitmap() {
		// Every gender other than Female gets the male silhouette.
		setImageResource(mPresentation.getGender() == Gender.Female ? R.drawable.silhouette_female : R.drawable.silhouette_male);

		// Without a picture no request is made and mHasImage stays false, so each later measure
		// calls this again and only resets the silhouette.
		if (mPresentation.getProfilePicture() != null) {
			mCurrentRequest = new ProfilePictureRequest(mPresentation, this.getMeasuredWidth(), EnumSet.allOf(Overlay.class),
					new ServiceCallback<Bitmap>() {
						@Override
						public void onSuccess(Bitmap result) {
							mCurrentRequest = null;
							mHasImage = true;
							MingleCellView.this.setImageBitmap(result);
						}

						@Override
						public void onError(ServerException ex) {
							mCurrentRequest = null;
						}
					});

			BitmapManager.makeRequest(mCurrentRequest);
		}
	}
}
