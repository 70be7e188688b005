/*
 * Adapter that turns a list of Media into ViewPager pages, building an ImageMessageView for each
 * image and a VideoMessageView for each video. In restricted mode tap-to-zoom is turned off for
 * both kinds, and every image except the first is blurred and covered by a restricted message.
 * Because getItemPosition always returns POSITION_NONE, setMedia's notifyDataSetChanged makes the
 * pager rebuild every page. setRestrictedMode does not notify, so it only affects pages created
 * after the call.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.model.ImageMedia;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.VideoMedia;

import java.util.ArrayList;
import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {
	private final static String TAG = "MediaPagerAdapter";

	private final Context mContext;

	/**
	 * Held by reference; setMedia stores the caller's list without copying it.
	 */
	private List<Media> mMedia;
	private boolean mRestrictedMode;

	public MediaPagerAdapter(Context context) {
		mContext = context;
		mMedia = new ArrayList<Media>();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FrameLayout result = null;

		final Media media = mMedia.get(position);
		if (media instanceof ImageMedia) {
			final ImageMessageView view = new ImageMessageView(mContext);
			result = view;

			// For example, in restricted mode position 0 is shown sharp and position 2 blurred;
			// with restricted mode off, no image is blurred.
			boolean blurred = position > 0 && mRestrictedMode;
			final String message = mContext.getResources().getString(R.string.profile_images_restricted);
			view.setMedia((ImageMedia) media, !mRestrictedMode, blurred, message);
			// The adapter adds the page to the container itself and returns the view as the page
			// key, which is what isViewFromObject compares against.
			container.addView(result);

			Log.d(TAG, "Instantiated " + result);
		} else if (media instanceof VideoMedia) {
			final VideoMessageView view = new VideoMessageView(mContext);
			result = view;

			final String message = mContext.getResources().getString(R.string.profile_video_restricted);
			view.setMedia((VideoMedia) media, !mRestrictedMode, message);
			container.addView(result);

			Log.d(TAG, "Instantiated " + result);
		} else {
			// Any other Media subclass fails here instead of leaving an empty page.
			throw new RuntimeException("Unknown media type: " + media.getClass().getName());
		}

		return result;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view returned by instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return mMedia.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void setMedia(List<Media> media) {
		mMedia = media;
		notifyDataSetChanged();
	}

	public Media getMedia(int index) {
		return mMedia.get(index);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public boolean isRestrictedMode() {
		return mRestrictedMode;
	}

	public void setRestrictedMode(boolean restrictedMode) {
		this.mRestrictedMode = restrictedMode;
	}
}
