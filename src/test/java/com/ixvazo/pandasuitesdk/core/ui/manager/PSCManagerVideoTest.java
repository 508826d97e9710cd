package com.ixvazo.pandasuitesdk.core.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCVideoView;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCManagerVideoTest {
    @Test
    public void aVideoPlayerKeepsItsVolumeAndRateWithinTheirLimitsAndPlays() throws Exception {
        PSCManager manager = (PSCManager) PSCPublicationDisplayTest.showSample();
        PSCManagerTransactionTest.run(manager, "["
                + "{'functionName': 'createProxy', 'args': ['t-video', {'type': 'unit', 'stype': 'videoplayer', 'videoUrl': {'data': 'proj-sample/clip.mp4'}}]},"
                + "{'functionName': 'setProperty', 'args': ['t-video', 'transform', {'x': 0, 'y': 0, 'width': 160, 'height': 90}]},"
                + "{'functionName': 'setProperty', 'args': ['t-video', 'maxVolume', 0.8]},"
                + "{'functionName': 'setProperty', 'args': ['t-video', 'minRate', 0.5]},"
                + "{'functionName': 'setProperty', 'args': ['t-video', 'maxRate', 1.5]},"
                + "{'functionName': 'setProperty', 'args': ['t-video', 'volume', 1]},"
                + "{'functionName': 'setProperty', 'args': ['t-video', 'rate', 2]},"
                + "{'functionName': 'addProxy', 'args': ['world-cover', 't-video', 1]},"
                + "{'functionName': 'load', 'args': ['t-video']}]");
        PSCVideoView video = (PSCVideoView) manager.getView("t-video");
        assertEquals(0.8f, video.getVolume(), 0.001f);
        assertEquals(1.5f, video.getRate(), 0.001f);
        PSCManagerTransactionTest.run(manager, "[{'functionName': 'setProperty', 'args': ['t-video', 'rate', 0.1]}]");
        assertEquals(0.5f, video.getRate(), 0.001f);

        video.alloc();
        ShadowVideoView player = shadowOf((VideoView) video.getChildAt(0));
        PSCManagerTransactionTest.run(manager, "[{'functionName': 'callMethod', 'args': ['t-video', 'play', []]}]");
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        PSCManagerTransactionTest.run(manager, "[{'functionName': 'callMethod', 'args': ['t-video', 'togglePlayPause', []]}]");
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
    }
}
