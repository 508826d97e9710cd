/*
 * Drags the sample's drag-piece onto drag-target with hand-built MotionEvents, checks that the
 * drop event's colour reaches the target, and then checks that a transform from the core
 * repositions the piece. Before the press, the piece's events map gets a counting touchdown
 * handler so the test can see it runs exactly once. Moves go through dispatchTouchEvent, and the
 * main looper is idled between steps.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class PSCDragNDropViewTest {
    @Test
    public void aPieceDroppedOnItsTargetFiresTheDropEvent() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "drag-piece");
        PSCDragNDropView piece = (PSCDragNDropView) manager.getView("drag-piece");
        PSCDragNDropView target = (PSCDragNDropView) manager.getView("drag-target");

        // the finger moves the piece's centre onto the target's centre, in two steps
        float dx = target.getX() + target.getWidth() / 2f - piece.getX() - piece.getWidth() / 2f;
        float dy = target.getY() + target.getHeight() / 2f - piece.getY() - piece.getHeight() / 2f;
        // a press on the piece is handled once
        final int[] touchdowns = {0};
        piece.events.put("touchdown", new Runnable() {
            public void run() {
                touchdowns[0]++;
            }
        });
        long now = SystemClock.uptimeMillis();
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(1, touchdowns[0]);
        for (int i = 1; i <= 2; i++) {
            // Each step adds half the offset, 20 ms apart, and 50 ms of looper time follows it.
            // The later move to the full offset at 60 ms and the up at 80 ms end exactly on the
            // target.
            piece.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 10 + dx * i / 2, 10 + dy * i / 2, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));

        PSCTestHost.waitForBackground(target, "#27AE60");

        // once dropped, the core places the piece again
        LinkedHashMap<String, Object> moved = new LinkedHashMap<>();
        moved.put("x", 5);
        moved.put("y", 6);
        // setTransform takes x and y as a map of numbers, and the assertion allows half a pixel of
        // difference.
        piece.setTransform(moved);
        assertEquals(5f, piece.getX(), 0.5f);
    }
}
