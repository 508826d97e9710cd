package com.ixvazo.pandasuitesdk.core.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.VideoView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCVideoView;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCManagerVideoTest {
    private static void run(PSCManager manager, String calls) throws Exception {
        manager.internalTransaction(new ObjectMapper().readValue(calls.replace('\'', '"'), ArrayList.class), "test");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void aVideoPlayerKeepsItsVolumeAndRateWithinTheirLimitsAndPlays() throws Exception {
        PSCManager manager = (PSCManager) PSCPublicationDisplayTest.showSample();
        run(manager, "["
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
        run(manager, "[{'functionName': 'setProperty', 'args': ['t-video', 'rate', 0.1]}]");
        assertEquals(0.5f, video.getRate(), 0.001f);

        video.alloc();
        ShadowVideoView player = shadowOf((VideoView) video.getChildAt(0));
        run(manager, "[{'functionName': 'callMethod', 'args': ['t-video', 'play', []]}]");
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        run(manager, "[{'functionName': 'callMethod', 'args': ['t-video', 'togglePlayPause', []]}]");
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
    }
}
