package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManagerTransactionTest;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCScrollableAxesTest {
    @Test
    public void aHorizontalScrollableSnapsToItsMarkersAndOneThatScrollsBothWaysTakesAnOffset() throws Exception {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-media", "plane");

        // both ways: a vertical scroll view around a horizontal one; an offset moves both
        ScrollView vertical = (ScrollView) ((ViewGroup) manager.getView("plane")).getChildAt(0);
        final HorizontalScrollView inner = (HorizontalScrollView) vertical.getChildAt(0);
        assertEquals(400, inner.getChildAt(0).getLayoutParams().width);
        assertEquals(400, inner.getChildAt(0).getLayoutParams().height);
        PSCManagerTransactionTest.run((PSCManager) manager, "[{'functionName': 'setProperty', 'args': ['plane', 'defaultContentOffset', [100, 150]]}]");
        assertEquals(150, vertical.getScrollY());
        assertEquals(100, inner.getScrollX());

        // horizontal only: a short fling ends on the next snap marker, whose marker fires
        final HorizontalScrollView strip = (HorizontalScrollView) ((ViewGroup) manager.getView("strip")).getChildAt(0);
        strip.fling(300);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return strip.getScrollX() == 200;
            }
        });
        PSCTestHost.waitForBackground((android.view.View) manager.getView("strip-card"), "#117A65");
    }
}
