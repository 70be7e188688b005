package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.activities.ChatListAdapter;
import com.cybetor.telefiket.logic.SharedAudioPlayer;
import com.cybetor.telefiket.model.AudioMedia;

import java.io.IOException;

/**
 * A voice message: a play/stop button and the playback progress, played through the player that
 * all messages of a chat share.
 */
public class AudioMessageView extends LinearLayout implements View.OnClickListener, SharedAudioPlayer.OnUpdateListener {
	private static final String TAG = "AudioMessageView";
	/**
	 * The player reports a 0 to 1 fraction; the bar counts in thousandths of it.
	 */
	private static final int PROGRESS_MAX = 1000;

	private final SharedAudioPlayer mAudioPlayer;
	private final Button mButton;
	private final ProgressBar mProgressBar;

	private AudioMedia mAudioMedia;
	private boolean mPlaying;
	private ChatListAdapter.OnPlayListener mOnPlayListener;

	public AudioMessageView(Context context, SharedAudioPlayer audioPlayer) {
		super(context);
		mAudioPlayer = audioPlayer;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mButton = new Button(context);
		mButton.setOnClickListener(this);
		addView(mButton);

		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(PROGRESS_MAX);
		addView(mProgressBar, new LayoutParams((int) getResources().getDimension(R.dimen.audio_message_progress_width), LayoutParams.WRAP_CONTENT));

		showPlaying(false);
	}

	/**
	 * List rows are rebuilt while their media may still be playing, so a new view takes over the
	 * player's updates for its media.
	 */
	public void setMedia(AudioMedia audioMedia) {
		mAudioMedia = audioMedia;
		showPlaying(mAudioPlayer.reconnect(audioMedia, this));
	}

	public void setOnPlayListener(ChatListAdapter.OnPlayListener onPlayListener) {
		mOnPlayListener = onPlayListener;
	}

	@Override
	public void onClick(View v) {
		if (mAudioMedia == null) {
			return;
		}

		if (mPlaying) {
			// stop sends no last update, so the view resets itself.
			mAudioPlayer.stop(mAudioMedia);
			showPlaying(false);
		} else {
			// Set before play, since the player reports its first progress before play returns.
			showPlaying(true);
			try {
				mAudioPlayer.play(mAudioMedia, this);
				if (mOnPlayListener != null) {
					mOnPlayListener.onPlay();
				}
			} catch (IOException ex) {
				Log.e(TAG, "Failed to play audio message", ex);
				mAudioPlayer.stop(mAudioMedia);
				showPlaying(false);
			}
		}
	}

	@Override
	public void onUpdate(float progress) {
		if (progress < 0) {
			showPlaying(false);
		} else {
			mProgressBar.setProgress((int) (progress * PROGRESS_MAX));
		}
	}

	private void showPlaying(boolean playing) {
		mPlaying = playing;
		mButton.setText(playing ? R.string.audio_message_stop : R.string.audio_message_play);
		if (!playing) {
			mProgressBar.setProgress(0);
		}
	}
}
