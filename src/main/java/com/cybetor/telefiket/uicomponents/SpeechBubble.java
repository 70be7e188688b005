package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cybetor.telefiket.R;

/**
 * Holds one message view inside a rounded bubble with a tail on the side of the sender. The
 * child sits inside the padding plus the bubble's inset; the tail and the shadow lie outside the
 * bubble's body, and the body is only as wide as its child, on the side it points to.
 */
public class SpeechBubble extends ViewGroup {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mBodyRect = new RectF();

	private final int mInset = getResources().getDimensionPixelSize(R.dimen.speech_bubble_inset);
	private final int mTailSize = getResources().getDimensionPixelSize(R.dimen.speech_bubble_tail);
	private final int mCornerRadius = getResources().getDimensionPixelSize(R.dimen.speech_bubble_corner_radius);
	/**
	 * Room for the shadow is kept whether or not it is shown, so marking a message read does not
	 * move its content.
	 */
	private final int mShadowOffset = getResources().getDimensionPixelSize(R.dimen.speech_bubble_shadow_offset);

	private boolean mPointingLeft;
	private boolean mShadow;
	private int mMaxChildHeight = Integer.MAX_VALUE;

	public SpeechBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips onDraw unless told otherwise.
		setWillNotDraw(false);
		mShadowPaint.setColor(getResources().getColor(R.color.speech_bubble_shadow));
	}

	public void setPointingLeft(boolean pointingLeft) {
		mPointingLeft = pointingLeft;
		requestLayout();
		invalidate();
	}

	public void setShadow(boolean shadow) {
		mShadow = shadow;
		invalidate();
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	/**
	 * Integer.MAX_VALUE means no limit.
	 */
	public void setMaxChildHeight(int maxChildHeight) {
		mMaxChildHeight = maxChildHeight;
		requestLayout();
	}

	private int getHorizontalInsets() {
		return getPaddingLeft() + getPaddingRight() + 2 * mInset + mTailSize + mShadowOffset;
	}

	private int getVerticalInsets() {
		return getPaddingTop() + getPaddingBottom() + 2 * mInset + mShadowOffset;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childWidth = 0;
		int childHeight = 0;

		if (getChildCount() > 0) {
			View child = getChildAt(0);
			LayoutParams lp = child.getLayoutParams();
			int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getHorizontalInsets(), lp.width);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getVerticalInsets(), lp.height);
			if (mMaxChildHeight != Integer.MAX_VALUE && (MeasureSpec.getMode(childHeightSpec) == MeasureSpec.UNSPECIFIED
					|| MeasureSpec.getSize(childHeightSpec) > mMaxChildHeight)) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			childWidth = child.getMeasuredWidth();
			childHeight = Math.min(child.getMeasuredHeight(), mMaxChildHeight);
		}

		setMeasuredDimension(resolveSize(childWidth + getHorizontalInsets(), widthMeasureSpec),
				resolveSize(childHeight + getVerticalInsets(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childWidth = 0;
		int childHeight = 0;
		View child = (getChildCount() > 0) ? getChildAt(0) : null;
		if (child != null) {
			childWidth = child.getMeasuredWidth();
			childHeight = Math.min(child.getMeasuredHeight(), mMaxChildHeight);
		}

		// The body hugs the left edge after the tail when pointing left, else the right edge
		// before the tail and the shadow.
		float bodyWidth = childWidth + 2 * mInset;
		float bodyLeft = mPointingLeft ? getPaddingLeft() + mTailSize
				: getWidth() - getPaddingRight() - mShadowOffset - mTailSize - bodyWidth;
		float bodyTop = getPaddingTop();
		mBodyRect.set(bodyLeft, bodyTop, bodyLeft + bodyWidth, bodyTop + childHeight + 2 * mInset);

		if (child != null) {
			int childLeft = (int) mBodyRect.left + mInset;
			int childTop = (int) mBodyRect.top + mInset;
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
		}

		// The tail leaves the body just below the top corner and points outwards.
		mPath.reset();
		mPath.addRoundRect(mBodyRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		float tailTop = mBodyRect.top + mCornerRadius / 2f;
		float edge = mPointingLeft ? mBodyRect.left : mBodyRect.right;
		float tip = mPointingLeft ? edge - mTailSize : edge + mTailSize;
		mPath.moveTo(edge, tailTop);
		mPath.lineTo(tip, tailTop);
		mPath.lineTo(edge, tailTop + mTailSize);
		mPath.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The shadow is the bubble's own shape, drawn offset down and to the right beneath it.
		if (mShadow) {
			canvas.save();
			canvas.translate(mShadowOffset, mShadowOffset);
			canvas.drawPath(mPath, mShadowPaint);
			canvas.restore();
		}
		canvas.drawPath(mPath, mPaint);
	}
}
