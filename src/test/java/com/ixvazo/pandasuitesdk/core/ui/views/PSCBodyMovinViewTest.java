/*
 * Checks the Lottie-backed PSCBodyMovinView in the sample's second world. The composition loads,
 * plays by itself and fires its frame marker. A percent synchro is mapped onto repeat passes, and
 * a null marker list is accepted. After goToView, the test polls until the view exists, has a
 * LottieAnimationView child and that child holds a composition.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.airbnb.lottie.LottieAnimationView;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCBodyMovinViewTest {
    @Test
    public void theProjectsAnimationPlaysAndReachesItsFrameMarker() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-second");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The conditions short-circuit in order, so each cast only runs once the previous
                // check has shown the view or child is there.
                return manager.getView("second-pulse") instanceof PSCBodyMovinView
                        && ((PSCBodyMovinView) manager.getView("second-pulse")).getChildCount() > 0
                        && ((LottieAnimationView) ((PSCBodyMovinView) manager.getView("second-pulse")).getChildAt(0)).getComposition() != null;
            }
        });
        final PSCBodyMovinView pulse = (PSCBodyMovinView) manager.getView("second-pulse");
        // the composition of the project's archive: 30 frames
        assertEquals(30f, ((LottieAnimationView) pulse.getChildAt(0)).getComposition().getDurationFrames(), 0.02f);

        // it plays by itself, and frame 15's marker fades it
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pulse.getAlpha() == 0.6f;
            }
        });

        // a frame synchro at 75% of an animation played twice lands in its second pass
        pulse.setRepeatCount(1);
        // With a repeat count of 1 the animation runs twice. 75 percent of the whole span falls at
        // 1.5 passes, so the current repeat index becomes 1, the second pass.
        pulse.sendEvent("synchronize", new ArrayList<Object>(Arrays.asList(75, "frame")));
        assertEquals(1, pulse.mCurrentRepeatCount);

        // no markers from the core leaves none
        pulse.setMarkers(null);
        // mSortedMarkers is read directly, which works because the test is in the view's package.
        assertTrue(pulse.mSortedMarkers.isEmpty());
    }
}
