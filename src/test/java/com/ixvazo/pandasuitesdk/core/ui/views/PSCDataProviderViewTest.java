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
public class PSCDataProviderViewTest {
    @Test
    public void aRefreshFetchesTheServersSchemaAndTheUnitsFollowIt() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-sensors");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("refresh") instanceof View && ((View) manager.getView("refresh")).getWidth() > 0;
            }
        });
        PSCUnitEventsTest.gesture((View) manager.getView("refresh"), 0);

        // the server's newer schema gives the news unit another colour
        final View news = (View) manager.getView("news");
        final int updated = Color.parseColor("#6C3483");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return news.getBackground() instanceof ColorDrawable && ((ColorDrawable) news.getBackground()).getColor() == updated;
            }
        });
    }
}
