package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.logic.SharedAudioPlayer;
import com.cybetor.telefiket.model.AudioMedia;

import java.io.IOException;

/**
 * A profile's audio presentation: a play/stop button and a progress bar and, when recordable, a
 * press-to-record button that records a new presentation into the same progress bar.
 */
public class AudioPresentationView extends LinearLayout implements SharedAudioPlayer.OnUpdateListener, PressToRecordButton.OnRecordListener {
	public interface OnRecordingFinishedListener {
		void recordingFinished(Uri uri, String contentType);
	}

	private static final String TAG = "AudioPresentationView";

	/**
	 * The view's own player, released when the view leaves its window.
	 */
	private final SharedAudioPlayer mAudioPlayer;

	private Button mPlayButton;
	private ProgressBar mProgressBar;
	private PressToRecordButton mRecordButton;

	private AudioMedia mMedia;
	private boolean mPlaying;

	private OnRecordingFinishedListener mOnRecordingFinishedListener;

	public AudioPresentationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_audio_presentation, this);

		mPlayButton = (Button) findViewById(R.id.play_button);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mRecordButton = (PressToRecordButton) findViewById(R.id.record_button);

		mAudioPlayer = new SharedAudioPlayer(context);

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlay();
			}
		});
		mRecordButton.setOnRecordListener(this);

		setMedia(null);
		setRecordable(false);
	}

	/**
	 * Null clears the presentation. Other media stops the playback of the old one; the same media
	 * again, as after a profile refresh, lets it play on.
	 */
	public void setMedia(AudioMedia media) {
		if (mPlaying && (media == null || !media.getMediaId().equals(mMedia.getMediaId()))) {
			mAudioPlayer.stop(mMedia);
			showStopped();
		}

		mMedia = media;
		mPlayButton.setEnabled(media != null);
	}

	/**
	 * Shows or hides the record button. It shares the progress bar only while shown, and then the
	 * bar's maximum is the recorder's maximum duration.
	 */
	public void setRecordable(boolean recordable) {
		mRecordButton.setVisibility(recordable ? VISIBLE : GONE);
		mRecordButton.setProgressBar(recordable ? mProgressBar : null);
	}

	public void setOnRecordingFinishedListener(OnRecordingFinishedListener listener) {
		mOnRecordingFinishedListener = listener;
	}

	private void onPlay() {
		if (mPlaying) {
			mAudioPlayer.stop(mMedia);
			showStopped();
		} else if (mMedia != null) {
			// Set before play, since the player may report progress or its end from within play.
			mPlaying = true;
			mPlayButton.setText(R.string.audio_presentation_stop);
			try {
				mAudioPlayer.play(mMedia, this);
			} catch (IOException ex) {
				Log.e(TAG, "Failed to play presentation", ex);
				mAudioPlayer.release();
				showStopped();
			}
		}
	}

	@Override
	public void onUpdate(float progress) {
		if (progress < 0) {
			showStopped();
		} else {
			// The bar's maximum is 100, or the recorder's maximum duration when recordable.
			mProgressBar.setProgress((int) (progress * mProgressBar.getMax()));
		}
	}

	/**
	 * A cancelled recording never gets here, and a failed one, which has no file, is not handed on.
	 */
	@Override
	public void onRecordingDone(Uri uri, String contentType) {
		if (uri == null) {
			Log.e(TAG, "Recording failed");
		} else if (mOnRecordingFinishedListener != null) {
			mOnRecordingFinishedListener.recordingFinished(uri, contentType);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaving the screen stops the presentation.
		mAudioPlayer.release();
		showStopped();
		super.onDetachedFromWindow();
	}

	private void showStopped() {
		mPlaying = false;
		mPlayButton.setText(R.string.audio_presentation_play);
		mProgressBar.setProgress(0);
	}
}
