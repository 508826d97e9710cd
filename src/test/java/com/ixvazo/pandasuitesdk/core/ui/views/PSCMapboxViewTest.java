package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.mapview.PSCMapView;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCMapboxViewTest {
    @Test
    public void theMapShowsTheProjectsTilesAndCentresOnAMarker() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-lists");
        // The tap below needs group-left measured, so the test waits for its width as well as for
        // the map child.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("map") instanceof PSCMapboxView && ((PSCMapboxView) manager.getView("map")).getChildCount() > 0
                        && ((View) manager.getView("group-left")).getWidth() > 0;
            }
        });
        PSCMapView map = (PSCMapView) ((PSCMapboxView) manager.getView("map")).getChildAt(0);
        // the tiles of the project's file, at the zoom the project allows
        assertEquals(10f, map.getZoomLevel(), 0.01f);

        // a tap sets the default marker: the map centres on it and its marker event runs
        PSCUnitEventsTest.gesture((View) manager.getView("group-left"), 0);
        // The marker event's colour is awaited first; the centre is checked after, as the map may
        // still be moving.
        PSCTestHost.waitForBackground((View) manager.getView("graphic-world"), "#1F618D");
        final PSCMapView shown = map;
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Within 0.01 degrees of 48.855, 2.34, the position of the default marker.
                return Math.abs(shown.getCenter().getLatitude() - 48.855) < 0.01 && Math.abs(shown.getCenter().getLongitude() - 2.34) < 0.01;
            }
        });

        // a marker given by a synchro moves the map; the user's own moves are sent again afterwards
        final PSCMapboxView mapbox = (PSCMapboxView) manager.getView("map");
        // While the synchro's move runs, the flag marks it as coming from the synchro. Once it
        // clears, the user's own moves are sent to the core again.
        mapbox.synchronize("markers", 0, true);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !mapbox.getSyncable().isFromSynchro();
            }
        });
    }
}
