/*
 * Presses the refresh unit in the sensors world, then polls until the news unit's background
 * becomes #6C3483, the colour tied to the server's newer schema. The press goes through the shared
 * gesture helper, and the result is awaited rather than asserted at once.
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
public class PSCDataProviderViewTest {
    @Test
    public void aRefreshFetchesTheServersSchemaAndTheUnitsFollowIt() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "refresh");
        PSCUnitEventsTest.gesture((View) manager.getView("refresh"), 0);

        // the server's newer schema gives the news unit another colour
        PSCTestHost.waitForBackground((View) manager.getView("news"), "#6C3483");
    }
}
