/*
 * Describes an animated emoji as a set of raw image resource ids plus the voice settings (pitch,
 * speed, chord-pitch flag) that GenerateEmojiTask applies to recorded speech. cloneWithNewVoice
 * makes a copy that shares the same image ids but has random voice settings. generateEmoji starts
 * a GenerateEmojiTask for this template and reports its outcome through a GeneratorCallback.
 */
package com.cybetor.telefiket.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class EmojiTemplate {
    private final int[] mResourceIds;
    private final float mPitch;
    private final float mSpeed;
    private final boolean mUseChordPitch;

    public EmojiTemplate(float pitch, float speed, boolean useChordPitch, int... resourceIds) {
        mPitch = pitch;
        mSpeed = speed;
        mUseChordPitch = useChordPitch;
        mResourceIds = resourceIds;
    }

    public float getPitch() {
        return mPitch;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public boolean getUseChordPitch() {
        return mUseChordPitch;
    }

    public int[] getResourceIds() {
        return mResourceIds;
    }

    /**
     * Decodes only the first resource id; a decode failure becomes a RuntimeException rather than
     * a null return.
     */
    public Bitmap getFirstBitmap(Context context) {
        InputStream in = context.getResources().openRawResource(mResourceIds[0]);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        if (bitmap == null) {
            throw new RuntimeException("Failed to load emoji bitmap");
        }
        return bitmap;
    }

    public EmojiTemplate cloneWithNewVoice() {
        Random r = new Random();
        // Pitch falls in [0.6, 2.5) and speed in [0.6, 1.8); the chord flag is chosen with equal
        // odds.
        float pitch = r.nextFloat() * 1.9f + 0.6f;
        float speed = r.nextFloat() * 1.2f + 0.6f;
        boolean chord = r.nextInt(2) == 0;
        return new EmojiTemplate(pitch, speed, chord, mResourceIds);
    }

    public GenerateEmojiTask generateEmoji(Context context, byte[] pcmAudio, int pcmSamplerate,
                                           File videoFile, final GeneratorCallback callback) {
        GenerateEmojiTask task = new GenerateEmojiTask(context, pcmAudio, pcmSamplerate, this, videoFile) {
            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after doInBackground. A cancelled task gets onCancelled
                // instead, so neither callback method is called.
                if (getException() == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(getException());
                }
            }
        };
        task.execute();
        return task;
    }

    public interface GeneratorCallback {
        void onSuccess();
        void onError(Exception e);
    }
}
