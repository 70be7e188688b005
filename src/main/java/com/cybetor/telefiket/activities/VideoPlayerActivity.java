package com.cybetor.telefiket.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.Talk4funApplication;

/**
 * Full-screen playback of the video given as the intent's data, a file or a server URL, with the
 * standard media controls. The screen closes when the video has played to its end.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // VideoView's own error dialog also ends in this listener, so a video that can't be
        // played closes the screen too.
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the current activity while paused; onResume sets it again.
        Talk4funApplication.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Talk4funApplication.setCurrentActivity(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }
}
