/*
 * Builds a lip-sync emoji video in the background from 16-bit mono PCM speech and an
 * EmojiTemplate. doInBackground runs the steps in order: it copies the images to temp PNGs, shifts
 * the audio with Sonic, and writes an ffmpeg concat list with one image per quarter-second chunk.
 * It then writes the raw audio and has ffmpeg mux both into mVideoFile. Temp files are deleted in
 * finally, the video is kept, and a failure is stored for getException rather than thrown.
 */
package com.cybetor.telefiket.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import sonic.Sonic;

public class GenerateEmojiTask extends AsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final EmojiTemplate mTemplate;
    private final int mPcmSamplerate;
    private byte[] mPcmAudio;
    private File mVideoFile;
    private File mSequenceFile;
    private File mAudioFile;
    /**
     * Holds the PNG copies in resource-id order, which analyzeAudio relies on for its image
     * indices.
     */
    private ArrayList<File> mBitmaps = new ArrayList<>();
    private Exception mException;

    public GenerateEmojiTask(Context context, byte[] pcmAudio, int pcmSamplerate,
                             EmojiTemplate template, File videoFile) {
        mContext = context;
        mPcmAudio = pcmAudio;
        mPcmSamplerate = pcmSamplerate;
        mTemplate = template;
        mVideoFile = videoFile;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Log.d(TAG, "Writing bitmaps...");
            writeBitmaps();
            Log.d(TAG, "Pitch shifting audio...");
            pitchShiftAudio();
            Log.d(TAG, "Analyzing audio...");
            analyzeAudio();
            Log.d(TAG, "Writing audio...");
            writeAudio();
            // Cancellation is checked only here: the earlier steps still run to the end, and a
            // cancel during rendering is not noticed.
            if (isCancelled()) {
                return null;
            }
            Log.d(TAG, "Rendering video...");
            renderVideo();
        } catch (Exception ex) {
            // Both paths return null, so onPostExecute can tell success from failure only through
            // getException.
            mException = ex;
            return null;
        } finally {
            Log.d(TAG, "Cleaning up...");
            cleanupFiles();
        }
        Log.d(TAG, "Done.");
        return null;
    }

    public Exception getException() {
        return mException;
    }

    private void analyzeAudio() throws IOException {
        mSequenceFile = File.createTempFile("emoji-seq", ".txt");
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(mSequenceFile));
        Random r = new Random();
        int pos = 0;
        // At 44100 Hz this is 44100 / 4 * 2 = 22050 bytes, a quarter second; the last chunk may be
        // shorter but still gets the same frame count.
        int bytesPerLogicalFrame = mPcmSamplerate / LOGICAL_FPS * 2;  // 16-bit audio

        // Index 0 is the silence image; never pick the same speaking image twice in a row.
        int lastType = 0;

        try {
            while (pos < mPcmAudio.length) {
                int chunkSize = Math.min(bytesPerLogicalFrame, mPcmAudio.length - pos);

                int newType;
                if (isSilence(pos, chunkSize)) {
                    newType = 0;
                } else if (lastType == 0) {
                    // After silence any speaking image may follow: with four bitmaps this is
                    // nextInt(3) + 1, giving 1 to 3.
                    newType = r.nextInt(mBitmaps.size() - 1) + 1;
                } else {
                    // Draws from one fewer value and steps past lastType: with four bitmaps and
                    // lastType 2, nextInt(2) + 1 gives 1 or 2, and 2 becomes 3. Needs at least
                    // three bitmaps, since nextInt rejects a zero bound.
                    newType = r.nextInt(mBitmaps.size() - 2) + 1;
                    if (newType >= lastType) {
                        newType++;
                    }
                }
                String bmp = mBitmaps.get(newType).getPath();

                // Each line is a concat-demuxer entry; FRAME_REPEAT lines at OUTPUT_FPS show the
                // image for one chunk, 3 frames at 12 fps.
                for (int i = 0; i < FRAME_REPEAT; i++) {
                    out.write(String.format("file '%s'\n", bmp));
                }
                pos += chunkSize;
                lastType = newType;
            }
        } finally {
            out.close();
        }
    }

    private boolean isSilence(int pos, int length) {
        long sumOfSquares = 0;
        for (int i = 0; i < length; i += 2) {
            // Little-endian signed sample: the low byte is masked to unsigned, and the high byte
            // keeps its sign when shifted.
            int s = (mPcmAudio[pos+i] & 0xff) | (mPcmAudio[pos+i+1]<<8);
            sumOfSquares += s * s;
        }
        // Dividing by the byte count and doubling gives the mean over samples, so a chunk with
        // every sample at plus or minus 1000 has an RMS of 1000 and counts as sound.
        double rms = Math.sqrt(((double) sumOfSquares / length) * 2);
        return rms < SILENCE_THRESHOLD_RMS;
    }

    private void pitchShiftAudio() throws IOException {
        Sonic s = new Sonic(mPcmSamplerate, 1);
        s.setPitch(mTemplate.getPitch());
        s.setSpeed(mTemplate.getSpeed());
        s.setChordPitch(mTemplate.getUseChordPitch());
        s.writeBytesToStream(mPcmAudio, mPcmAudio.length);
        s.flushStream();
        // The output length differs from the input once speed is not 1, so the buffer is replaced
        // by one sized from samplesAvailable, two bytes per mono sample.
        mPcmAudio = new byte[s.samplesAvailable() * 2];
        s.readBytesFromStream(mPcmAudio, mPcmAudio.length);
    }

    private void writeBitmaps() throws IOException {
        for (int resId : mTemplate.getResourceIds()) {
            File bmp = File.createTempFile("emoji-img", ".png");
            try {
                InputStream in = mContext.getResources().openRawResource(resId);
                OutputStream out = new FileOutputStream(bmp);
                IOUtils.copy(in, out);
                in.close();
                out.close();
                mBitmaps.add(bmp);
                // Nulling bmp marks the file as kept; after a failed copy it stays set, and
                // finally deletes the partial file.
                bmp = null;
            } finally {
                if (bmp != null) {
                    bmp.delete();
                }
            }
        }
    }

    private void writeAudio() throws IOException {
        mAudioFile = File.createTempFile("emoji-audio", ".pcm");
        OutputStream out = new FileOutputStream(mAudioFile);
        try {
            IOUtils.write(mPcmAudio, out);
        } finally {
            out.close();
        }
    }

    private void renderVideo() throws IOException, InterruptedException {
        Log.d(TAG, "Starting ffmpeg...");
        long startTime = System.currentTimeMillis();
        // The concat images are read at OUTPUT_FPS, and the audio as raw signed 16-bit
        // little-endian at the recording's sample rate; -strict -2 lets ffmpeg use its
        // experimental AAC encoder.
        Process process = new FFmpeg(mContext).start(
                // Input
                "-r", Integer.toString(OUTPUT_FPS), "-f", "concat", "-i", mSequenceFile.getPath(),
                "-f", "s16le", "-ar", Integer.toString(mPcmSamplerate), "-i", mAudioFile.getPath(),
                // Video
                "-f", "mp4", "-movflags", "faststart", "-codec:v", "h264", "-profile:v", "baseline",
                "-pix_fmt", "yuv420p", "-crf", "20",
                // Audio
                "-codec:a", "aac", "-b:a", "48k", "-strict", "-2",
                // Output
                "-y", mVideoFile.getPath());
        String output = IOUtils.toString(process.getInputStream(), "ISO8859_1");
        int returnCode = process.waitFor();
        if (returnCode != 0) {
            Log.e(TAG, "Emoji generation failed");
            throw new IOException(String.format("ffmpeg exited with status %d: %s", returnCode, output));
        }
        long endTime = System.currentTimeMillis();
        Log.d(TAG, String.format("ffmpeg done. %.1f s %d bytes. Output: %s", (endTime - startTime) / 1000.0,
                mVideoFile.length(), output));
    }

    /**
     * A field stays null when its step was never reached, hence the checks; mVideoFile is the
     * result and is left in place.
     */
    private void cleanupFiles() {
        if (mSequenceFile != null) {
            //noinspection ResultOfMethodCallIgnored
            mSequenceFile.delete();
        }
        if (mAudioFile != null) {
            //noinspection ResultOfMethodCallIgnored
            mAudioFile.delete();
        }
        for (File f : mBitmaps) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    private static final String TAG = "GenerateEmojiTask";
    private static final int LOGICAL_FPS = 4;
    private static final int FRAME_REPEAT = 3;
    private static final int OUTPUT_FPS = LOGICAL_FPS * FRAME_REPEAT;
    private static final int SILENCE_THRESHOLD_RMS = 700;
}
