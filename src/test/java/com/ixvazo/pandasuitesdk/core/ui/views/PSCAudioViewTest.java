package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PSCAudioViewTest {
    @Test
    public void aSoundPlaysFromItsButtonAndReachesItsMarker() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "sound-play");
        View play = (View) manager.getView("sound-play");
        PSCUnitEventsTest.gesture(play, 0);

        // at 0.3 s the sound's marker colours the button
        PSCTestHost.waitForBackground(play, "#8E44AD");

        // a play and then a pause asked for while the sound loads again: it stays at its start
        PSCAudioView sound = (PSCAudioView) manager.getView("sound");
        // Deallocating and allocating again restarts the load, so the play and pause below both
        // land before the sound is ready.
        sound.dealloc();
        sound.alloc();
        sound.play();
        sound.pause();
        // 500 ms of main-looper time is longer than the 0.3 s marker, so playback that had started
        // would have moved the position off zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, sound.getPosition(), 0.001f);
    }
}
