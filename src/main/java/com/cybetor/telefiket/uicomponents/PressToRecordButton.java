/*
 * Push-to-talk button for audio messages: pressing starts MyAudioRecorder, releasing inside stops
 * it and hands the result to the listener, and releasing outside or a cancelled gesture stops it
 * and drops the result. mState moves from Idle to Recording, then to Stopping or Canceling, and
 * back to Idle only in recordingFinished, which the recorder calls back. While the state is not
 * Idle, a progress loop reposts itself every 100 ms to copy the recorded duration into the
 * optional progress bar.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cybetor.telefiket.logic.MyAudioRecorder;

public class PressToRecordButton extends Button implements View.OnTouchListener , MyAudioRecorder.OnRecordingFinishedListener {
	public interface OnRecordListener {
		void onRecordingDone(Uri uri, String contentType);
	}

	private static final String TAG = "PressToRecordButton";
	private static final int PROGRESS_INTERVAL_MS = 100;

	enum State {
		Idle,
		Recording,
		Canceling,
		/**
		 * Stopping and Canceling mean stop() was called and the recorder's recordingFinished
		 * callback is still awaited; it decides whether the result is delivered.
		 */
		Stopping
	};

	private MyAudioRecorder mRecorder;

	private ProgressBar mProgressBar;

	/**
	 * Whether the last tracked touch position was inside the button; move events use it to react
	 * only when the finger crosses the edge.
	 */
	private boolean mTouchWasInside;

	private State mState;

	private OnRecordListener mOnRecordListener;

	public PressToRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnTouchListener(this);

		mRecorder = new MyAudioRecorder(context);
		mRecorder.setOnRecordingFinishedListener(this);

		mState = State.Idle;
	}

	public OnRecordListener getOnRecordListener() {
		return mOnRecordListener;
	}

	public void setOnRecordListener(OnRecordListener onRecordListener) {
		this.mOnRecordListener = onRecordListener;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;

		if (progressBar != null) {
			// The bar's maximum is the recorder's maximum duration, in the same units as
			// getRecordedDuration used by updateProgress.
			progressBar.setMax(mRecorder.getMaxDuration());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Coordinates are view-local, so inside means 0 <= x < width and 0 <= y < height.
		final boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() < getWidth() && event.getY() < getHeight();
		boolean result = true;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDown();
				mTouchWasInside = true;
				break;

			case MotionEvent.ACTION_UP:
				if (inside) {
					onTouchUpInside();
				} else {
					onTouchUpOutside();
				}
				mTouchWasInside = inside;
				break;

			case MotionEvent.ACTION_MOVE:
				// setPressed changes only when the finger crosses the button's edge; moves that
				// stay on one side are ignored.
				if (inside && !mTouchWasInside) {
					onTouchMovedInside();
					mTouchWasInside = true;
				} else if (!inside && mTouchWasInside) {
					onTouchMovedOutside();
					mTouchWasInside = false;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture cancels the recording, as a release outside the button does.
				onTouchUpOutside();
				break;

			default:
				// Other actions are left unconsumed and change no state.
				result = false;
				break;
		}

		return result;
	}

	private void onTouchDown() {
		Log.d(TAG, "onTouchDown()");

		// A press while Stopping or Canceling is ignored until recordingFinished has returned the
		// state to Idle.
		if (mState == State.Idle) {
			mRecorder.start();
			mState = State.Recording;
			setPressed(true);
			// Starts the progress loop, which keeps reposting itself until the state is Idle.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					updateProgress();
				}
			}, PROGRESS_INTERVAL_MS);
		}
	}

	private void onTouchUpInside() {
		Log.d(TAG, "onTouchUpInside()");

		if (mState == State.Recording) {
			// The state is set before stop() so recordingFinished sees Stopping whenever it runs.
			mState = State.Stopping;
			mRecorder.stop();
			setPressed(false);
		}
	}

	private void onTouchUpOutside() {
		Log.d(TAG, "onTouchUpOutside()");

		// Releasing outside the button cancels the recording
		if (mState == State.Recording) {
			mState = State.Canceling;
			mRecorder.stop();
			setPressed(false);
		}
	}

	private void onTouchMovedInside() {
		Log.d(TAG, "onTouchMovedInside()");

		setPressed(true);
	}

	private void onTouchMovedOutside() {
		Log.d(TAG, "onTouchMovedOutside()");

		setPressed(false);
	}

	@Override
	public void recordingFinished(Uri uri, String contentType) {
		// Stopping delivers the recording; Canceling drops it silently.
		if (mState != State.Canceling) {
			if (mOnRecordListener != null) {
				mOnRecordListener.onRecordingDone(uri, contentType);
			}
		}

		setPressed(false);
		mState = State.Idle;
	}

	private void updateProgress() {
		// Once Idle, the bar is reset to zero and nothing is reposted, which ends the loop.
		if (mState == State.Idle) {
			if (mProgressBar != null) {
				mProgressBar.setProgress(0);
			}
		} else {
			if (mProgressBar != null) {
				mProgressBar.setProgress(mRecorder.getRecordedDuration());
			}

			postDelayed(new Runnable() {
				@Override
				public void run() {
					updateProgress();
				}
			}, PROGRESS_INTERVAL_MS);
		}
	}
}
