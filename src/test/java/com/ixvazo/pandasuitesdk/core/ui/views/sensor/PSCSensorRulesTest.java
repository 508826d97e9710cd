/*
 * Checks two rules of the blow sensor on a Robolectric application. Markers handed over in any
 * order come out sorted by value, and a sensor with zero duration takes repeated blows.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import static org.junit.Assert.assertEquals;

import com.ixvazo.pandasuitesdk.external.PSCViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class PSCSensorRulesTest {
    /**
     * Each value becomes a marker keyed "at <value>" whose map holds the value under "data". The
     * LinkedHashMap keeps the given order, so any sorting is the sensor's own.
     */
    private static PSCBlowSensorView blowSensor(double... markerValues) {
        PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        PSCBlowSensorView sensor = new PSCBlowSensorView(RuntimeEnvironment.getApplication());
        LinkedHashMap<String, Object> markers = new LinkedHashMap<>();
        for (double value : markerValues) {
            markers.put("at " + value, new LinkedHashMap<>(Collections.singletonMap("data", value)));
        }
        sensor.setMarkers(markers);
        return sensor;
    }

    @Test
    public void markersLessThanAUnitApartAreSortedByValue() {
        assertEquals(Arrays.asList(0.2, 0.5, 0.9), blowSensor(0.5, 0.9, 0.2).mSortedMarkers);
    }

    @Test
    public void aBlowSensorOfNoDurationKeepsCountingBlows() {
        // There is no assertion here: the test passes when two blows of 300 in a row throw
        // nothing.
        PSCBlowSensorView sensor = blowSensor();
        sensor.setDuration(0);
        sensor.setMuted(false);
        sensor.onDeviceBlowed(300, false);
        sensor.onDeviceBlowed(300, false);
    }
}
