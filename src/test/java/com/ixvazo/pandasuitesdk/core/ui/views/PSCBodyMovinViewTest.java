package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;

import com.airbnb.lottie.LottieAnimationView;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCBodyMovinViewTest {
    @Test
    public void theProjectsAnimationPlaysAndReachesItsFrameMarker() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-second");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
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
    }
}
