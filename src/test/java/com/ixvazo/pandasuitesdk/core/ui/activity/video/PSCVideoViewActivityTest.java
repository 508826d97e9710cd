/*
 * Checks the lifecycle of PSCVideoViewActivity. Started with a path extra, it must register itself
 * as the current instance, pass the path to its video view as a URI, start playback once the
 * player reports it is prepared, and clear the instance when destroyed.
 */
package com.ixvazo.pandasuitesdk.core.ui.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PSCVideoViewActivityTest {
    @Test
    public void playsTheGivenVideoOncePreparedAndCloses() {
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/movie.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PSCVideoViewActivity.class).putExtra(PSCVideoViewActivity.EXTRA_PATH, path);
        ActivityController<PSCVideoViewActivity> controller = Robolectric.buildActivity(PSCVideoViewActivity.class, intent).setup();
        assertSame(controller.get(), PSCVideoViewActivity.getInstance());
        PSCPandaVideoView video = controller.get().findViewById(R.id.psc_video_view);
        ShadowVideoView shadow = shadowOf(video);
        // Both sides are compared as Uri; the null guard makes a missing URI fail the assertion
        // instead of throwing.
        assertEquals(Uri.parse(path), shadow.getVideoURIString() != null ? Uri.parse(shadow.getVideoURIString()) : null);

        // Calling the prepared listener by hand simulates the player finishing preparation.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // Runs the whole teardown, so the destroy path must clear the static instance.
        controller.pause().stop().destroy();
        assertNull(PSCVideoViewActivity.getInstance());
    }
}
