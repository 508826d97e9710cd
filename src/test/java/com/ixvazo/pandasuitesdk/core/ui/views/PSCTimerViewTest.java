/*
 * Lets the cover timer, started on load, run for 1.1 s of looper time. The test waits for its
 * half-second marker to set the next button's alpha to 0.5. It then checks that the time reads 1.0
 * and that setTime moves it back.
 */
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
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCTimerViewTest {
    @Test
    public void aTimerPlaysByItselfAndItsMarkerRunsItsActions() {
        IPSCManager manager = PSCPublicationDisplayTest.showSample();
        PSCTimerView timer = (PSCTimerView) manager.getView("cover-timer");
        final View next = (View) manager.getView("cover-next");
        // the timer started on load; past its marker at half a second the project dims the button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return next.getAlpha() == 0.5f;
            }
        });
        // Although 1.1 s passed, the time reads 1.0, the timer's full length, so it does not run
        // past its end.
        assertEquals(1.0, timer.getTime().doubleValue(), 0.001);

        timer.setTime(0.2);
        assertEquals(0.2, timer.getTime().doubleValue(), 0.001);
    }
}
