package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCInAppPurchaseViewTest {
    @Test
    public void withoutABillingServiceABuyUnlocksNothing() throws InterruptedException {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-sensors");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("buy") instanceof View && ((View) manager.getView("buy")).getWidth() > 0;
            }
        });
        View buy = (View) manager.getView("buy");
        PSCUnitEventsTest.gesture(buy, 0);

        // the store is out of reach: no product loads, so the button keeps its colour (a purchase
        // would turn it green, a refusal red)
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(Color.parseColor("#F0B27A"), ((ColorDrawable) buy.getBackground()).getColor());
    }
}
