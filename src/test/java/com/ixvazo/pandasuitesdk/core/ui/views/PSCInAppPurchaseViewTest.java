package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PSCInAppPurchaseViewTest {
    @Test
    public void withoutABillingServiceABuyUnlocksNothing() throws InterruptedException {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "buy");
        View buy = (View) manager.getView("buy");
        PSCUnitEventsTest.gesture(buy, 0);

        // the store is out of reach: no product loads, so the button keeps its colour (a purchase
        // would turn it green, a refusal red)
        for (int i = 0; i < 30; i++) {
            // Both looper time and real time advance, 30 × 100 ms, about 3 s. Work posted to the
            // main looper and work on other threads each get the chance to change the colour.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The background is still the plain ColorDrawable the project gave.
        assertEquals(Color.parseColor("#F0B27A"), ((ColorDrawable) buy.getBackground()).getColor());
    }
}
