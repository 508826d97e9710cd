// Stand-in for com.malmstein:fenster's FensterVideoView (not served): Android's VideoView with the
// setVideo call that the project uses.
package com.malmstein.fenster.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FensterVideoView extends VideoView {
    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the video at url (a file path or any URI that MediaPlayer reads).
     */
    public void setVideo(String url) {
        setVideoURI(Uri.parse(url));
    }
}
