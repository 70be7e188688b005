package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view at first, zooms by pinching and moves by dragging. It never gets
 * smaller than the fit, and a zoomed image always covers the view where it is larger than it.
 */
public class TouchImageView extends ImageView {
	/**
	 * The largest zoom, as a multiple of the fitting scale.
	 */
	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mMinScale = 1f;
	private float mLastX;
	private float mLastY;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float newScale = Math.max(mMinScale, Math.min(scale * detector.getScaleFactor(), mMinScale * MAX_ZOOM));
				mMatrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
				keepInBounds();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);

		// The drag follows the centre of the fingers that stay down, so a finger that is put down
		// or lifted moves nothing.
		int action = event.getActionMasked();
		int skipIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		float x = 0;
		float y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skipIndex) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		x /= count;
		y /= count;

		if (action == MotionEvent.ACTION_MOVE) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			keepInBounds();
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * Scales the image to fit the view, centred. Does nothing before the view has a size, which is
	 * also the case while the super constructor runs.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}

		mMinScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		mMatrix.setScale(mMinScale, mMinScale);
		keepInBounds();
	}

	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Centres the image along a side where it is smaller than the view, and elsewhere moves it
	 * back so that it leaves no gap at the edges.
	 */
	private void keepInBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}

		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(getOffset(rect.left, rect.right, getWidth()), getOffset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float getOffset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
