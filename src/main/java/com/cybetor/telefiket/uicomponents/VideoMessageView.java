package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.activities.ChatListAdapter;
import com.cybetor.telefiket.activities.VideoPlayerActivity;
import com.cybetor.telefiket.model.VideoMedia;

/**
 * A video shown as its preview picture. When enabled, a play mark lies on the picture and a tap
 * plays the video; when disabled, the picture is blurred under the disabled message, as
 * ImageMessageView does for images.
 */
public class VideoMessageView extends FrameLayout implements View.OnClickListener {
	private final ImageMessageView mPreviewView;
	private final TextView mPlayMarkView;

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

		mPlayMarkView = new TextView(context);
		mPlayMarkView.setText(R.string.video_play_mark);
		mPlayMarkView.setTextColor(Color.WHITE);
		mPlayMarkView.setTextSize(48);
		mPlayMarkView.setShadowLayer(4, 0, 0, Color.BLACK);
		addView(mPlayMarkView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * May be called again on the same view; the preview starts a fresh load each time.
	 */
	public void setMedia(VideoMedia media, boolean enabled, String disabledMessage) {
		mVideoMedia = media;
		mPlayEnabled = enabled;

		mPreviewView.setMedia(media.getPreview(), false, !enabled, disabledMessage);
		mPlayMarkView.setVisibility(enabled ? VISIBLE : GONE);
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
