/*
 * Records mono AAC from the microphone into one fixed MP4 file in the cache directory while
 * holding audio focus. A recording ends in one of three ways: the delayed stop that stop
 * schedules, a recorder error, or the max-duration limit. Each reports to the
 * OnRecordingFinishedListener and then releases the recorder. A non-null mMediaRecorder marks a
 * recording in progress, and every start truncates and reuses the same file.
 */
package com.cybetor.telefiket.logic;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MyAudioRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private final File mTempFile;
    private final Context mContext;
    /**
     * Created with the recorder, so its posts run on the constructing thread's Looper, where
     * delayed and failed results reach the listener.
     */
    private final Handler mHandler = new Handler();
    /**
     * Non-null from a successful start until release; together with mStopRequested it decides
     * isRecording, and it blocks a second start.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Read only by start, so a change applies from the next recording on.
     */
    private int mMaxDuration = 30000;
    private long mStartTimeMillis;
    private boolean mStopRequested;
    private OnRecordingFinishedListener mOnRecordingFinishedListener;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    public MyAudioRecorder(Context context) {
        mContext = context;
        // Every recording overwrites this same file, so a reported URI holds its data only until
        // the next start.
        mTempFile = new File(context.getCacheDir(), "MyAudioRecorder.mp4");
    }

    public void start() {
        // A recording waiting for its delayed stop still holds the recorder.
        if (mMediaRecorder != null) {
            throw new IllegalStateException("Recording already started.");
        }
        try {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "onAudioFocusChange: " + focusChange);
                }
            };
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            truncateTempFile();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioEncodingBitRate(32768);
            mMediaRecorder.setMaxDuration(mMaxDuration);
            mMediaRecorder.setOutputFile(mTempFile.getPath());
            mMediaRecorder.setOnErrorListener(this);
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mStartTimeMillis = System.currentTimeMillis();
            mStopRequested = false;
            Log.d(TAG, "Started recording");
        } catch (Exception ex) {
            Log.e(TAG, "Failed to start recording.", ex);
            // Focus goes back even when the recorder was not made yet; the listener is told once
            // start has returned, as for a recorder error.
            ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mAudioFocusListener);
            release();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnRecordingFinishedListener != null) {
                        mOnRecordingFinishedListener.recordingFinished(null, null);
                    }
                }
            });
        }
    }

    public void stop() {
        if (!isRecording()) {
            throw new IllegalStateException("Recording is not started.");
        }
        Log.d(TAG, "Stop requested");
        mStopRequested = true;
        // Adds a tail of at least STOP_DELAY_MS and pads short takes to one second: stopping at
        // 400 ms waits 600 ms, stopping at 5 s waits 300 ms.
        int duration = Math.max(STOP_DELAY_MS, 1000 - getRecordedDuration());
        final MediaRecorder recorder = mMediaRecorder;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The recorder may already be released by an error or max-duration stop during the
                // delay, so that result is not delivered twice, and a next recording is not ended.
                if (mMediaRecorder == recorder) {
                    mMediaRecorder.stop();
                    Log.d(TAG, "Stopped recording. (Requested)");
                    if (mOnRecordingFinishedListener != null) {
                        mOnRecordingFinishedListener.recordingFinished(Uri.fromFile(mTempFile), "audio/m4a");
                    }
                    // Released after the listener runs, so the listener gets the finished file.
                    release();
                }
            }
        }, duration);
    }

    public OnRecordingFinishedListener getOnRecordingFinishedListener() {
        return mOnRecordingFinishedListener;
    }

    public void setOnRecordingFinishedListener(OnRecordingFinishedListener onRecordingFinishedListener) {
        this.mOnRecordingFinishedListener = onRecordingFinishedListener;
    }

    public int getMaxDuration() {
        return mMaxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.mMaxDuration = maxDuration;
    }

    public boolean isRecording() {
        // False once stop is requested even though the recorder runs until the delay ends, so both
        // start and stop throw in that window.
        return mMediaRecorder != null && !mStopRequested;
    }

    public int getRecordedDuration() {
        // Counts wall-clock time from start, including any pending stop delay; returns 0 when no
        // recorder is held.
        return mMediaRecorder == null ? 0 : (int) (System.currentTimeMillis() - mStartTimeMillis);
    }

    private void release() {
        if (mMediaRecorder != null) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Doing nothing when no recorder is held makes a repeated release harmless.
            am.abandonAudioFocus(mAudioFocusListener);
            mMediaRecorder.release();
            mMediaRecorder = null;
            mStopRequested = false;
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, String.format("onError(?, %d, %d)", what, extra));
        // The listener gets a null URI and type, the same signal as a failed start.
        if (mOnRecordingFinishedListener != null) {
            mOnRecordingFinishedListener.recordingFinished(null, null);
        }
        release();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.i(TAG, String.format("onInfo(?, %d, %d)", what, extra));
        // The null check skips a max-duration event that arrives after another path has already
        // released the recorder.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mMediaRecorder != null) {
            // Ends the recording without stop's delay; a delayed stop still pending then finds a
            // different or null recorder and does nothing.
            mMediaRecorder.stop();
            Log.d(TAG, "Stopped recording. (Max duration)");
            if (mOnRecordingFinishedListener != null) {
                mOnRecordingFinishedListener.recordingFinished(Uri.fromFile(mTempFile), "audio/m4a");
            }
            release();
        }
    }

    private void truncateTempFile() throws IOException {
        FileOutputStream stream = new FileOutputStream(mTempFile);
        FileChannel channel = stream.getChannel();
        // Leaves an empty file before recording, so no data from the last take remains; closing
        // the channel also closes its stream.
        channel.truncate(0).close();
    }

    private static final String TAG = "MyAudioRecorder";
    private static final int STOP_DELAY_MS = 300;

    public interface OnRecordingFinishedListener {
        /**
         * uri and contentType are both null when recording failed; otherwise they are the file URI
         * and audio/m4a.
         */
        void recordingFinished(Uri uri, String contentType);
    }
}
