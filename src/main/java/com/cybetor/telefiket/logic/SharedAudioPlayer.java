/*
 * Plays one audio item at a time through a single MediaPlayer, so starting a new item releases the
 * previous one. Once the player is prepared it takes music-stream audio focus, starts, and polls
 * the position every 100 ms. It passes a 0..1 fraction to the current update listener. That
 * listener gets -1 when playback completes, fails or is replaced by another play call. release
 * tears down focus, listener, current media and player together. reconnect and stop act only when
 * the given item's media id matches the one playing.
 */
package com.cybetor.telefiket.logic;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.cybetor.telefiket.model.AudioMedia;

import java.io.IOException;

public class SharedAudioPlayer {
    private static final String TAG = "SharedAudioPlayer";
    private static final int UPDATE_DELAY_MS = 100;
    private final AudioManager mAudioManager;
    private final Handler mHandler;
    private AudioMedia mCurrentMedia;
    private MediaPlayer mMediaPlayer;
    private OnUpdateListener mUpdateListener;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    public interface OnUpdateListener {
        void onUpdate(float progress);
    }

    public SharedAudioPlayer(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The Handler binds to the constructing thread's Looper, so progress polling runs on that
        // thread, which must have a Looper.
        mHandler = new Handler();
    }

    public void play(AudioMedia media, OnUpdateListener updateListener) throws IOException {
        // The old listener is told -1 here because release clears it.
        if (mUpdateListener != null) {
            mUpdateListener.onUpdate(-1f);
        }
        release();
        mCurrentMedia = media;
        mUpdateListener = updateListener;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPreparedListener");
                getAudioFocus();
                mMediaPlayer.start();
                // Starts the polling loop that reschedules itself until the player or listener is
                // gone.
                checkProgress();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletionListener");
                if (mUpdateListener != null) {
                    // send one more update with value -1 to indicate that it has stopped
                    mUpdateListener.onUpdate(-1f);
                }
                // release comes after the -1 update because it nulls the listener.
                release();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, String.format("Failed to play %s (0x%x, 0x%x)", mCurrentMedia.getContentHref(), what, extra));
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdate(-1f);
                }
                release();
                // Returning true also keeps MediaPlayer from calling the completion listener after
                // this error.
                return true; // we fully handled it
            }
        });
        mMediaPlayer.setDataSource(mCurrentMedia.getContentHref());
        // prepare blocks the calling thread until the source is ready and throws IOException if it
        // cannot be opened.
        mMediaPlayer.prepare();
        // and will start when the onPrepared event fires
    }

    /**
     * Sets the active update listener, if the given media is currently playing. This should be called if the UI
     * of the view, which is associated with the old listener, is destroyed and then recreated (e.g. after screen rotation).
     */
    public boolean reconnect(AudioMedia media, OnUpdateListener updateListener) {
        boolean success;
        // With no match the current listener stays in place and false is returned.
        if (!isSameMedia(media)) {
            success = false;
        } else {
            mUpdateListener = updateListener;
            success = true;
        }
        return success;
    }

    public void stop(AudioMedia media) {
        // A stop for an item that is not playing is ignored and sends no -1 update.
        if (isSameMedia(media)) {
            release();
        }
    }

    /**
     * Safe to call when idle. Once the player is null, the pending checkProgress tick finds
     * nothing and the polling loop ends.
     */
    public void release() {
        if (hasAudioFocus()) {
            releaseAudioFocus();
        }
        mUpdateListener = null;
        mCurrentMedia = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void checkProgress() {
        if (mMediaPlayer != null && mUpdateListener != null) {
            Log.d(TAG, String.format("checkProgress: %d %d", mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration()));
            // For example, a position of 1500 ms in a 6000 ms item gives 0.25.
            mUpdateListener.onUpdate((float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration());

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkProgress();
                }
            }, UPDATE_DELAY_MS);
        }
    }

    private void getAudioFocus() {
        // The focus listener doubles as the flag: a non-null listener means focus was requested.
        if (!hasAudioFocus()) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // TODO: take action
                    Log.d(TAG, "onAudioFocusChange: " + focusChange);
                }
            };
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void releaseAudioFocus() {
        if (hasAudioFocus()) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mAudioFocusListener = null;
        }
    }

    /**
     * True after a focus request has been made, whether or not the system granted it.
     */
    private boolean hasAudioFocus() {
        return mAudioFocusListener != null;
    }

    private boolean isSameMedia(AudioMedia m) {
        // Items are compared by media id; a null on either side never matches.
        return mCurrentMedia != null && m != null && mCurrentMedia.getMediaId().equals(m.getMediaId());
    }

}
