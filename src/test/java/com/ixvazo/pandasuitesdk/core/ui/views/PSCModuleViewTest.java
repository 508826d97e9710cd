/*
 * Presses the module-get unit in the sensors world. It then polls until the button turns #1E8449,
 * the colour set once the module download reports completion through its listener.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSCModuleViewTest {
    @Test
    public void aModuleDownloadsThroughTheModuleListenerAndReportsItsCompletion() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "module-get");
        View button = (View) manager.getView("module-get");
        PSCUnitEventsTest.gesture(button, 0);

        PSCTestHost.waitForBackground(button, "#1E8449");
    }
}
