package com.ixvazo.pandasuitesdk.core.ui.views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCLayerStackViewTest {
    @Test
    public void aStateStackLinkedToATimerChangesLayerThroughTheCore() {
        IPSCManager manager = PSCPublicationDisplayTest.showSample();
        // cover-states follows cover-timer (1 s): past half of it, its second layer is shown, and
        // the core's layerChanged event for that layer colours it
        final PSCLayerStackView states = (PSCLayerStackView) manager.getView("cover-states");
        final int shown = Color.parseColor("#2C3E50");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return states.getBackground() instanceof ColorDrawable && ((ColorDrawable) states.getBackground()).getColor() == shown;
            }
        });
    }
}
