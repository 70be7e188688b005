/*
 * Runs a bundled ffmpeg binary as a child process. The first constructor call in a process copies
 * the binary from a raw resource into the app's private bin directory, and start uses that path
 * for every command. transcodeVideo copies a content URI to a temp file when needed, has transcode
 * make a small H.264/AAC MP4, and returns a stream over the result. GenerateEmojiTask also uses
 * start to render videos.
 */
package com.cybetor.telefiket.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.framework.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class FFmpeg {
    private static File sExecutable;
    private final Context mContext;

    public FFmpeg(Context context) throws IOException {
        mContext = context;
        // Only the first instance in a process copies the binary; later instances reuse the stored
        // path.
        if (sExecutable == null) {
            sExecutable = installFFmpeg(context);
        }
    }

    private static File installFFmpeg(Context context) throws IOException {
        Log.d(TAG, "Installing ffmpeg");
        boolean pic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        File executable = new File(context.getDir("bin", 0), "ffmpeg");
        // Picks R.raw.ffmpeg on API 16 and above and R.raw.ffmpeg_nopic below that.
        InputStream in = context.getResources().openRawResource(pic ? R.raw.ffmpeg : R.raw.ffmpeg_nopic);
        OutputStream out = new FileOutputStream(executable);
        try {
            IOUtils.copy(in, out);
        } finally {
            out.close();
            in.close();
        }
        // A failure here is only logged, not thrown.
        if (!executable.setExecutable(true)) {
            Log.e(TAG, "Failed to make ffmpeg executable");
        }
        Log.d(TAG, String.format("Installed at %s. (Position %sdependent, %d bytes)", executable.getPath(),
                (pic ? "in" : ""), executable.length()));
        return executable;
    }

    public InputStream transcodeVideo(Uri videoUri) throws ServerException {
        ArrayList<File> tempFiles = new ArrayList<>();
        try {
            ContentResolver cr = mContext.getContentResolver();
            File outputFile = File.createTempFile("transc_out", ".tmp");
            tempFiles.add(outputFile);

            final File inputFile;
            // file URIs are read in place; other schemes are copied through the ContentResolver
            // into a temp file so that ffmpeg gets a filesystem path.
            if (videoUri.getScheme().equals("file")) {
                inputFile = new File(videoUri.getPath());
            } else {
                inputFile = File.createTempFile("transc_in", ".tmp");
                tempFiles.add(inputFile);
                InputStream in = cr.openInputStream(videoUri);
                OutputStream out = new FileOutputStream(inputFile);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
            }
            transcode(inputFile, outputFile);
            // The stream is opened before the finally block deletes outputFile; on Linux an open
            // descriptor still reads an unlinked file, so the caller holds the only handle to the
            // data.
            return new FileInputStream(outputFile);
        } catch (IOException | InterruptedException e) {
            String msg = mContext.getResources().getString(R.string.error_converting_video);
            // IO and interrupt failures both become a ServerException carrying the localized
            // conversion error text.
            throw new ServerException(msg, e);
        } finally {
            for (File f : tempFiles) {
                if (!f.delete()) {
                    Log.w(TAG, "Failed to delete temp file: " + f.getPath());
                }
            }
        }
    }

    private void transcode(File inputFile, File outputFile) throws IOException, InterruptedException {
        Log.d(TAG, String.format("Transcoding %s (%d bytes)", inputFile.getPath(), inputFile.length()));
        long startTime = System.currentTimeMillis();
        // -t 30 before -i keeps only the first 30 seconds. The scale expression caps the longer
        // side at 640, and -2 keeps the aspect ratio with an even size: 1920x1080 becomes 640x360,
        // 720x1280 becomes 360x640, and 480x360 stays as it is.
        Process process = start(
                // Input
                "-t", "30", "-i", inputFile.getPath(),
                // Video
                "-vf", "scale='if(gt(iw,ih),if(gt(iw,640),640,iw),-2)':'if(gt(iw,ih),-2,if(gt(ih,640),640,ih))'",
                "-f", "mp4", "-movflags", "faststart", "-codec:v", "h264", "-crf", "28",
                "-maxrate", "480k", "-bufsize", "720k", "-profile:v", "baseline", "-pix_fmt", "yuv420p",
                // Audio
                "-codec:a", "aac", "-b:a", "64k", "-strict", "experimental",
                // Output
                "-y", outputFile.getPath());
        process.getOutputStream().close();
        // All output is read before waitFor so that a full pipe cannot stall ffmpeg; ISO-8859-1
        // maps every byte to a char, so decoding never fails.
        String output = IOUtils.toString(process.getInputStream(), "ISO8859_1");
        int returnCode = process.waitFor();
        if (returnCode != 0) {
            Log.e(TAG, "Video transcoding failed");
            throw new IOException(String.format("ffmpeg exited with status %d: %s", returnCode, output));
        }
        long endTime = System.currentTimeMillis();
        Log.d(TAG, String.format("Video transcoding done. (%d bytes, %.3f seconds) Output: %s",
                outputFile.length(), (endTime - startTime) / 1000.0, output));
    }

    /**
     * Every command gets the installed path, warning-level logging and -nostdin ahead of the
     * caller's arguments. stdin is already closed on return, and the caller must drain
     * getInputStream before waiting.
     */
    public Process start(String... parameters) throws IOException {
        ArrayList<String> args = new ArrayList<>();
        args.add(sExecutable.getPath());
        args.add("-loglevel"); args.add("warning");
        args.add("-nostdin");
        args.addAll(Arrays.asList(parameters));
        ProcessBuilder pb = new ProcessBuilder(args);
        // Merge stderr into stdout so a single stream carries all ffmpeg output.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        process.getOutputStream().close();
        return process;
    }

    private static final String TAG = "FFmpeg";
}
