package com.ixvazo.pandasuitesdk.core.ui.views;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSCLayerStackViewTest {
    @Test
    public void aStateStackLinkedToATimerChangesLayerThroughTheCore() {
        // Nothing is touched: the timer runs by itself once the sample shows, so the test only
        // waits for the colour.
        IPSCManager manager = PSCPublicationDisplayTest.showSample();
        // cover-states follows cover-timer (1 s): past half of it, its second layer is shown, and
        // the core's layerChanged event for that layer colours it
        PSCTestHost.waitForBackground((PSCLayerStackView) manager.getView("cover-states"), "#2C3E50");
    }
}
