package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCScrollableAxesTest {
    @Test
    public void aHorizontalScrollableSnapsToItsMarkersAndOneThatScrollsBothWaysTakesAFingerAndAnOffset() throws Exception {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-media", "plane");

        // both ways: a vertical scroll view around a horizontal one; a finger moves each, and an offset both
        View plane = (View) manager.getView("plane");
        ScrollView vertical = (ScrollView) ((ViewGroup) plane).getChildAt(0);
        final HorizontalScrollView inner = (HorizontalScrollView) vertical.getChildAt(0);
        // Upwards along y from 150 to 30, which scrolls the outer vertical view down.
        drag(plane, 100, 150, 100, 30);
        assertTrue(vertical.getScrollY() > 0);
        // Leftwards along x from 150 to 30, which scrolls the inner horizontal view.
        drag(plane, 150, 100, 30, 100);
        assertTrue(inner.getScrollX() > 0);
        // The content is 400 by 400, so both axes have room to scroll.
        assertEquals(400, inner.getChildAt(0).getLayoutParams().width);
        assertEquals(400, inner.getChildAt(0).getLayoutParams().height);
        // The offset is [x, y]: x = 100 goes to the inner horizontal view, y = 150 to the outer
        // vertical one.
        PSCManagerTransactionTest.run((PSCManager) manager, "[{'functionName': 'setProperty', 'args': ['plane', 'defaultContentOffset', [100, 150]]}]");
        assertEquals(150, vertical.getScrollY());
        assertEquals(100, inner.getScrollX());

        // horizontal only: a short fling ends on the next snap marker, whose marker fires
        final HorizontalScrollView strip = (HorizontalScrollView) ((ViewGroup) manager.getView("strip")).getChildAt(0);
        // A positive velocity scrolls right; the snap stops it at 200, the next marker.
        strip.fling(300);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return strip.getScrollX() == 200;
            }
        });
        PSCTestHost.waitForBackground((android.view.View) manager.getView("strip-card"), "#117A65");
    }

    /**
     * A finger dragged over the screen from one point of the view to another, in a few steps, and
     * held there before it lifts, so that nothing flings (no frames are drawn here to end a fling).
     */
    private static void drag(View view, int x1, int y1, int x2, int y2) {
        // Points are given relative to the view and turned into window coordinates, as the events
        // go to the root view and pass through normal dispatch to reach the outer scroll view
        // first.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View screen = view.getRootView();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x1, at[1] + y1, 0));
        // Five moves 20 ms apart, each a fifth of the way by integer division: y from 150 to 30
        // goes 126, 102, 78, 54, 30.
        for (int step = 1; step <= 5; step++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE,
                    at[0] + x1 + (x2 - x1) * step / 5, at[1] + y1 + (y2 - y1) * step / 5, 0));
        }
        // Same point as the last step, 200 ms later, so the velocity seen at the lift is near
        // zero.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, at[0] + x2, at[1] + y2, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 310, MotionEvent.ACTION_UP, at[0] + x2, at[1] + y2, 0));
        // Runs what the gesture posted on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
