/*
 * Draws a centred row of dots for a ViewPager's pages and lets taps step the pager one page at a
 * time. setViewPager reads the page count and current page, then follows changes through the
 * pager's page listener and the adapter's data-set observer, passing selections on to an optional
 * listener. The pager must already have an adapter, and setViewPager may be called only once. A
 * tap is split across two callbacks: onTouch records the x position on release, then onClick moves
 * left or right depending on which half of the view was hit.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cybetor.telefiket.R;

/**
 * A row of dots. One dot for each page in a ViewPager. A brighter dot for the currently selected page.
 */
public class PagerIndicatorView extends View implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "PagerIndicatorView";

	public interface OnPageChangeListener {
		public void onPageSelected(int position);
	}

	private int mNumPages;
	/**
	 * Index of the selected page; only updated by the pager's onPageSelected.
	 */
	private int mCurrentPage;

	private ViewPager mViewPager;
	private Paint mSelectedPaint;
	private Paint mDeselectedPaint;
	/**
	 * X of the last ACTION_UP, in view coordinates, consumed by onClick.
	 */
	private float mTappedX;

	private OnPageChangeListener mPageChangeListener;

	public PagerIndicatorView(Context context) {
		super(context);
		mNumPages = 0;
		mCurrentPage = 0;
		init();
	}

	public PagerIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mNumPages = 0;
		mCurrentPage = 0;
		init();
	}

	private void init() {
		mSelectedPaint = new Paint();
		mSelectedPaint.setColor(Color.WHITE);

		mDeselectedPaint = new Paint();
		// White with alpha 0x70, about 44% opacity.
		mDeselectedPaint.setColor(0x70ffffff);

		setOnClickListener(this);
		setOnTouchListener(this);
	}

	public OnPageChangeListener getOnPageChangeListener() {
		return mPageChangeListener;
	}

	public void setOnPageChangeListener(OnPageChangeListener pageChangeListener) {
		this.mPageChangeListener = pageChangeListener;
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			throw new RuntimeException("ViewPager should only be set once.");
		}

		mViewPager = viewPager;
		mNumPages = viewPager.getAdapter().getCount();
		mCurrentPage = viewPager.getCurrentItem();
		invalidate();

		// ViewPager keeps a single listener here, so this replaces any listener set on the pager
		// before.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
				invalidate();

				if (mPageChangeListener != null) {
					mPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mViewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Only the count is refreshed; mCurrentPage keeps its last value until the pager
				// selects a page.
				mNumPages = mViewPager.getAdapter().getCount();
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With zero or one page nothing is drawn.
		if (mNumPages < 2) {
			return;
		}

		final float radius = getResources().getDimension(R.dimen.page_indicator_radius);
		final float spacing = getResources().getDimension(R.dimen.page_indicator_spacing);
		final float cy = getHeight() / 2.0f;

		final float w = (mNumPages - 1) * spacing;
		// For example, three pages with 20 px spacing in a 200 px wide view give w = 40 and leftX
		// = 80, so the dots sit at x = 80, 100 and 120.
		final float leftX = (getWidth() - w) / 2.0f;

		for (int i = 0; i < mNumPages; ++i) {
			final float cx = leftX + i * spacing;
			canvas.drawCircle(cx, cy, radius, i == mCurrentPage ? mSelectedPaint : mDeselectedPaint);
		}
	}

	@Override
	public void onClick(View v) {
		float centerX = getWidth() / 2.0f;

		// A tap exactly on the centre, or beyond the first or last page, leaves the pager
		// unchanged.
		if (mTappedX < centerX && mCurrentPage > 0) {
			mViewPager.setCurrentItem(mCurrentPage - 1);
		} else if (mTappedX > centerX && mCurrentPage < mNumPages - 1) {
			mViewPager.setCurrentItem(mCurrentPage + 1);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Remember where the tap happened so onClick knows which side was tapped
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			mTappedX = event.getX();
		}

		// Returning false leaves the event to the View's own handling, which is what fires onClick
		// after the release.
		return false;
	}
}
