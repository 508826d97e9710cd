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
public class PSCModuleViewTest {
    @Test
    public void aModuleDownloadsThroughTheModuleListenerAndReportsItsCompletion() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-sensors");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("module-get") instanceof View && ((View) manager.getView("module-get")).getWidth() > 0;
            }
        });
        final View button = (View) manager.getView("module-get");
        PSCUnitEventsTest.gesture(button, 0);

        final int complete = Color.parseColor("#1E8449");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.getBackground() instanceof ColorDrawable && ((ColorDrawable) button.getBackground()).getColor() == complete;
            }
        });
    }
}
