package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetor.telefiket.activities.ChatListAdapter;
import com.cybetor.telefiket.activities.VideoPlayerActivity;
import com.cybetor.telefiket.model.VideoMedia;

/**
 * A video shown as its preview picture. When enabled, a tap plays the video; when disabled, the
 * picture is blurred under the disabled message, as ImageMessageView does for images.
 */
public class VideoMessageView extends FrameLayout implements View.OnClickListener {
	private final ImageMessageView mPreviewView;

	private VideoMedia mVideoMedia;
	private boolean mPlayEnabled;
	private ChatListAdapter.OnPlayListener mOnPlayListener;

	public VideoMessageView(Context context) {
		super(context);

		// The preview loads, blurs and overlays the picture. Its own click handler, tap-to-zoom,
		// is replaced, so a tap anywhere on the picture comes here.
		mPreviewView = new ImageMessageView(context);
		mPreviewView.setOnClickListener(this);
		addView(mPreviewView);
	}

	/**
	 * May be called again on the same view; the preview starts a fresh load each time.
	 */
	public void setMedia(VideoMedia media, boolean enabled, String disabledMessage) {
		mVideoMedia = media;
		mPlayEnabled = enabled;

		mPreviewView.setMedia(media.getPreview(), false, !enabled, disabledMessage);
	}

	public void setOnPlayListener(ChatListAdapter.OnPlayListener listener) {
		mOnPlayListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Does nothing before setMedia has been called, or while disabled.
		if (mPlayEnabled && (mVideoMedia != null)) {
			final Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
			intent.setData(Uri.parse(mVideoMedia.getContentHref()));
			getContext().startActivity(intent);

			if (mOnPlayListener != null) {
				mOnPlayListener.onPlay();
			}
		}
	}

	@Override
	public String toString() {
		return String.format("VideoMessageView{%s}", mVideoMedia.getMediaId());
	}
}
