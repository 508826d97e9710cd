package com.ixvazo.pandasuitesdk.core.ui.activity.video;

import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.ui.vendor.mediacontroller.PSCFixedMediaController;
import com.ixvazo.pandasuitesdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

public class PSCVideoViewActivity extends AppCompatActivity {

    public static final String EXTRA_PATH = "EXTRA_VideoViewActivityUrl";
    /**
     * Holds the most recently created activity. onDestroy clears it only while it still points to
     * that activity, so a newer instance is never cleared by an older one.
     */
    private static PSCVideoViewActivity instance;

    private PSCPandaVideoView videoView = null;
    private PSCFixedMediaController mediaController = null;

    // STATE

    public static PSCVideoViewActivity getInstance( ) {
        return instance;
    }

    // INSTANCE

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // call super

        super.onCreate(savedInstanceState);

        // update instance

        instance = this;

        // set content

        setContentView(R.layout.psc_video_activity);

        // get url

        String url = getIntent().getStringExtra(EXTRA_PATH);

        // get view

        this.videoView = (PSCPandaVideoView) findViewById(R.id.psc_video_view);

        // process URL

        if (url != null) {

            // set URL for video view

            this.videoView.setVideo(url);

            // assign prepared listener

            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // The controller is built only once the player is prepared, so it attaches to a
                // view that can already play. Playback starts straight after.
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // create and attach to video view

                    mediaController = new PSCFixedMediaController(videoView.getContext());

                    mediaController.setMediaPlayer(videoView);
                    mediaController.setAnchorView(videoView);
                    mediaController.setEnabled(true);

                    // start playing video

                    videoView.start();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        // remove instance if it's the one we're destroying

        if(instance == this) {

            // Another activity may have replaced the static reference before this one is
            // destroyed; only our own reference is cleared.
            instance = null;
        }

        // detach media controller


        if(mediaController != null) {

            // Unanchors the controller from the video view before both references are dropped.
            mediaController.setAnchorView(null);
        }

        // null out references

        this.videoView = null;
        this.mediaController = null;

        // call super

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // call super

        super.onPause();

        // pause playback if possible

        if (videoView != null && videoView.canPause())
        {
            // The view is null once onDestroy has run, and pausing is skipped when the view
            // reports it cannot pause.
            videoView.pause();
        }
    }
}
