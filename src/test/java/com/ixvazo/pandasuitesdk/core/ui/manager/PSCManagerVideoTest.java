/*
 * Checks, under Robolectric, that the sample project's clip unit keeps its volume and rate within
 * the project's limits and that its play button toggles the video player. The test opens the media
 * world through the shared display helper and reads values from the PSCVideoView. It then pushes a
 * setProperty transaction through the manager, presses the button, and polls the VideoView
 * shadow's state until it changes.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitEventsTest;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCVideoView;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCManagerVideoTest {
    @Test
    public void theSamplesVideoPlayerKeepsItsVolumeAndRateWithinTheirLimitsAndPlays() throws Exception {
        PSCManager manager = (PSCManager) PSCPublicationDisplayTest.showSampleWorld("world-media", "clip");
        // the project asks for volume 1 and rate 2, above its limits of 0.8 and 1.5
        PSCVideoView video = (PSCVideoView) manager.getView("clip");
        assertEquals(0.8f, video.getVolume(), 0.001f);
        assertEquals(1.5f, video.getRate(), 0.001f);
        // A requested rate of 0.1 is expected to come back as 0.5, so the rate is raised to a
        // lower bound rather than taken as given.
        PSCManagerTransactionTest.run(manager, "[{'functionName': 'setProperty', 'args': ['clip', 'rate', 0.1]}]");
        assertEquals(0.5f, video.getRate(), 0.001f);

        // The player is the PSCVideoView's first child, and its Robolectric shadow records start
        // and pause calls as states.
        final ShadowVideoView player = shadowOf((VideoView) video.getChildAt(0));
        View button = (View) manager.getView("clip-play");
        PSCUnitEventsTest.gesture(button, 0);
        waitForState(player, ShadowVideoView.START);
        // The same button pressed a second time pauses, so it toggles.
        PSCUnitEventsTest.gesture(button, 0);
        waitForState(player, ShadowVideoView.PAUSE);
    }

    /**
     * Polls through PSCTestHost.waitFor until the shadow reports the wanted state, instead of
     * asserting right after the gesture.
     */
    private static void waitForState(final ShadowVideoView player, final int state) {
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.getCurrentVideoState() == state;
            }
        });
    }
}
