package com.ixvazo.pandasuitesdk.core.ui.views;

import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSCAudioViewTest {
    @Test
    public void aSoundPlaysFromItsButtonAndReachesItsMarker() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "sound-play");
        View play = (View) manager.getView("sound-play");
        PSCUnitEventsTest.gesture(play, 0);

        // at 0.3 s the sound's marker colours the button
        PSCTestHost.waitForBackground(play, "#8E44AD");
    }
}
