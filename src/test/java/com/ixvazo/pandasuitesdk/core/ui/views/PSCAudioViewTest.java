package com.ixvazo.pandasuitesdk.core.ui.views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCAudioViewTest {
    @Test
    public void aSoundPlaysFromItsButtonAndReachesItsMarker() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-sensors");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("sound-play") instanceof View && ((View) manager.getView("sound-play")).getWidth() > 0;
            }
        });
        final View play = (View) manager.getView("sound-play");
        PSCUnitEventsTest.gesture(play, 0);

        // at 0.3 s the sound's marker colours the button
        final int heard = Color.parseColor("#8E44AD");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return play.getBackground() instanceof ColorDrawable && ((ColorDrawable) play.getBackground()).getColor() == heard;
            }
        });
    }
}
