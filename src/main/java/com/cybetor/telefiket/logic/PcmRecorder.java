/*
 * Records mono 16-bit PCM audio at 44100 Hz into memory on a background AsyncTask. startRecording
 * requests music-stream audio focus and starts the task. stopRecording sets the task's stop flag,
 * blocks until the task returns its bytes, then clears the task and abandons focus. While
 * recording, an optional listener gets the elapsed seconds about 15 times per second, and the
 * recording also ends by itself at the maximum duration. isRecording stays true from
 * startRecording until stopRecording, even after the task has ended by itself at the limit.
 */
package com.cybetor.telefiket.logic;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutionException;

public class PcmRecorder {
    private static final String TAG = "PcmRecorder";

    public interface OnRecordingProgressListener {
        // Called with the number of seconds recorded so far.
        void onProgress(float seconds);
    }

    private final Context mContext;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private RecordingTask mTask;
    private OnRecordingProgressListener mOnRecordingProgressListener;
    private final int SAMPLE_RATE = 44100;
    /**
     * Each 16-bit mono sample takes 2 bytes, so one second is 2 * 44100 = 88200 bytes.
     */
    private final int BYTES_PER_SECOND = 2 * SAMPLE_RATE;
    /**
     * 88200 / 15 = 5880 bytes per read, which is about 67 ms of audio.
     */
    private final int BYTES_PER_CHUNK = BYTES_PER_SECOND / 15;  // send progress updates about 15 times per second
    /**
     * The default of 30 seconds caps the data at 30 * 88200 = 2,646,000 bytes. The task loop
     * rereads this value before every read, so a change made during a recording applies from the
     * next chunk.
     */
    private int mMaxDurationSeconds = 30;

    public PcmRecorder(Context context) {
        mContext = context;
    }

    public void setOnRecordingProgressListener(OnRecordingProgressListener onRecordingProgressListener) {
        mOnRecordingProgressListener = onRecordingProgressListener;
    }

    public int getMaxDurationSeconds() {
        return mMaxDurationSeconds;
    }

    public void setMaxDurationSeconds(int value) {
        mMaxDurationSeconds = value;
    }

    public void startRecording() {
        Log.d(TAG, "startRecording");

        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // TODO: take action
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
            }
        };
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // run in a background thread: it takes long.
        mTask = new RecordingTask();
        mTask.execute();
    }

    public byte[] stopRecording() {
        Log.d(TAG, "stopRecording");
        byte[] pcmAudio;
        // startRecording must have run first, since mTask is dereferenced here. Setting the flag
        // before get() lets the loop exit after its current read; get() then blocks the calling
        // thread until doInBackground returns.
        mTask.stop();
        try {
            // wait for task to finish and get its result
            pcmAudio = mTask.get();
            Log.d(TAG, "Recorded bytes: " + pcmAudio.length);
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error when stopping recording", e);
            // The finally block still clears the task and abandons focus before this exception
            // leaves the method.
            throw new RuntimeException(e);
        } finally {
            mTask = null;
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(mAudioFocusListener);
        }
        return pcmAudio;
    }

    public boolean isRecording() {
        return mTask != null;
    }

    public int getSamplerate() {
        return SAMPLE_RATE;
    }

    private class RecordingTask extends AsyncTask<Void, Integer, byte[]> {
        private volatile boolean mStopRequested;
        /**
         * The initial capacity is five seconds (441,000 bytes), and the stream grows beyond that
         * as needed.
         */
        private ByteArrayOutputStream stream = new ByteArrayOutputStream(BYTES_PER_SECOND * 5);

        public void stop() {
            mStopRequested = true;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            // The recorder's internal buffer holds one second of audio, 88200 bytes.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    BYTES_PER_SECOND);
            try {
                audioRecord.startRecording();
                byte[] buffer = new byte[BYTES_PER_CHUNK];

                while (true) {
                    // Reads are capped at what remains below the limit, so the stream never passes
                    // it. For example, with the 30-second cap (2,646,000 bytes) and 2,643,000
                    // bytes stored, this reads min(5880, 3000) = 3000 bytes.
                    int maxBytesToRead = Math.min(buffer.length, mMaxDurationSeconds * BYTES_PER_SECOND - stream.size());
                    int bytesRead = audioRecord.read(buffer, 0, maxBytesToRead);
                    // A negative error code from read ends the recording with what it has so far.
                    if (bytesRead < 0) {
                        break;
                    }
                    stream.write(buffer, 0, bytesRead);
                    publishProgress(stream.size());
                    // The stop flag is checked after the write, so the chunk read just before a
                    // stop request is kept.
                    if (mStopRequested || stream.size() >= mMaxDurationSeconds * BYTES_PER_SECOND) {
                        break;
                    }
                }
            } finally {
                audioRecord.release();
            }

            return stream.toByteArray();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Updates that reach the UI thread after stop() was called are dropped. For example,
            // 44100 recorded bytes give 44100 / 88200 = 0.5 seconds.
            if (!mStopRequested && mOnRecordingProgressListener != null) {
                int recordedBytes = values[0];
                float seconds = (float)recordedBytes / BYTES_PER_SECOND;
                mOnRecordingProgressListener.onProgress(seconds);
            }
        }
    }
}
