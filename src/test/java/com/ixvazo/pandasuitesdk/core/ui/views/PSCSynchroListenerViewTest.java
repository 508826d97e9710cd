/*
 * Runs one second of the cover timer, then waits for the linked cover-clock to reach 2.0, its full
 * length. This shows the clock follows the share of time its source has run, not the source's
 * seconds.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCSynchroListenerViewTest {
    @Test
    public void aLinkedTimerFollowsTheShareOfTimeOfItsSource() {
        IPSCManager manager = PSCPublicationDisplayTest.showSample();
        // cover-timer (1 s) runs by itself; cover-clock (2 s) is linked to its time
        final PSCTimerView clock = (PSCTimerView) manager.getView("cover-clock");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A fully elapsed 1 s source is a share of 1, and 1 × 2 s gives 2.0. The 0.001
                // margin absorbs floating-point error.
                return Math.abs(clock.getTime().doubleValue() - 2.0) < 0.001;
            }
        });
    }
}
