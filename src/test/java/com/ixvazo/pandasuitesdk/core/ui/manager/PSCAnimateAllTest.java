/*
 * Checks, on the displayed sample, that tapping the master logo runs its animation to its end
 * values and that the core then runs the animation that follows. The wait ends once the logo has
 * moved left of its start, and by then its alpha must be the 0.5 set by the first animation.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitEventsTest;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCAnimateAllTest {
    @Test
    public void anAnimationEndsWithItsValuesAndTheCoreRunsWhatFollowsIt() {
        IPSCManager manager = PSCPublicationDisplayTest.showSample();
        // the master's logo fades to half when tapped, then moves to the left edge
        final View logo = (View) manager.getView("master-logo");
        // Recorded before the tap so the wait can detect the move to the left.
        final float startX = logo.getX();
        PSCUnitEventsTest.gesture(logo, 0);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logo.getX() < startX;
            }
        });
        assertEquals(0.5f, logo.getAlpha(), 0.001f);
    }
}
