/*
 * Drives PSCManager with JSON transactions in the form the core sends and checks the native views
 * they produce. Two units are created, given a transform, opacity and hidden state, and added to
 * the cover world with z-indexes. The test then checks child order, position, size, visibility and
 * alpha, animates one unit's opacity, and finally removes that unit from its parent.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCManagerTransactionTest {
    /** Runs the calls (JSON with ' for ") as one transaction of the core, then lets the main looper run. */
    public static void run(PSCManager manager, String calls) throws Exception {
        // Single quotes become double quotes, and Jackson parses the text into a list of call maps
        // for one transaction.
        manager.internalTransaction(new ObjectMapper().readValue(calls.replace('\'', '"'), ArrayList.class), "test");
        // Running the main looper for 50 ms lets work posted by the transaction finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void transactionsBuildUnitsInZOrderAndAnimateThem() throws Exception {
        PSCManager manager = (PSCManager) PSCPublicationDisplayTest.showSample();
        run(manager, "["
                + "{'functionName': 'createProxy', 'args': ['t-high', {'type': 'unit', 'stype': 'unit'}]},"
                + "{'functionName': 'createProxy', 'args': ['t-low', {'type': 'unit', 'stype': 'unit'}]},"
                + "{'functionName': 'setProperty', 'args': ['t-high', 'transform', {'x': 10, 'y': 20, 'width': 50, 'height': 40}]},"
                + "{'functionName': 'setProperty', 'args': ['t-low', 'transform', {'x': 0, 'y': 0, 'width': 30, 'height': 30}]},"
                + "{'functionName': 'setProperty', 'args': ['t-low', 'opacity', '0.3']},"
                + "{'functionName': 'setProperty', 'args': ['t-high', 'hidden', true]},"
                + "{'functionName': 'addProxy', 'args': ['world-cover', 't-high', 5]},"
                + "{'functionName': 'addProxy', 'args': ['world-cover', 't-low', 2]},"
                + "{'functionName': 'load', 'args': ['t-high']},"
                + "{'functionName': 'load', 'args': ['t-low']}]");
        PSCUnitView high = (PSCUnitView) manager.getView("t-high");
        PSCUnitView low = (PSCUnitView) manager.getView("t-low");
        ViewGroup world = (ViewGroup) manager.getView("world-cover");
        // The lower z-index gives the lower child index, so t-low is drawn below t-high.
        assertTrue(world.indexOfChild(low) < world.indexOfChild(high));
        assertEquals(10f, high.getX(), 0f);
        assertEquals(20f, high.getY(), 0f);
        assertEquals(50, high.getLayoutParams().width);
        assertEquals(40, high.getLayoutParams().height);
        // Setting hidden to true must give GONE.
        assertEquals(View.GONE, high.getVisibility());
        // The opacity was given as the string '0.3' and must still become alpha 0.3.
        assertEquals(0.3f, low.getAlpha(), 0.001f);

        run(manager, "[{'functionName': 'animateAll', 'args': ['an-test', [{'animationUID': 'an-test', 'proxyId': 't-low',"
                + " 'graphicProperties': {'t-low': [{'property': 'opacity', 'value': 0.8}]}}], 0.2]}]");
        // the animation is set up on a thread of its own, then runs on the main looper
        final PSCUnitView animated = low;
        // Polls until alpha reaches 0.8, the value in the animation's graphic properties.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(animated.getAlpha() - 0.8f) < 0.001f;
            }
        });

        run(manager, "[{'functionName': 'removeProxy', 'args': ['world-cover', 't-low']}]");
        // removeProxy must detach the view from the world.
        assertNull(low.getParent());
    }
}
