/*
 * Opens the sensors world at its vibrate unit and taps it. The test then waits until Robolectric's
 * vibrator shadow holds the pattern that the project listener asked for.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCProjectListenerViewTest {
    @Test
    public void aButtonVibratesTheDeviceThroughTheProjectListener() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "vibrate");
        PSCUnitEventsTest.gesture((View) manager.getView("vibrate"), 0);

        // the pattern starts right away, then follows the project's durations
        final Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // In an Android vibration pattern the first value is the delay before turning on,
                // and the rest alternate on and off. So this pattern reads: start at once, vibrate
                // 200 ms, pause 100 ms, vibrate 300 ms.
                return Arrays.equals(new long[]{0, 200, 100, 300}, shadowOf(vibrator).getPattern());
            }
        });
    }
}
