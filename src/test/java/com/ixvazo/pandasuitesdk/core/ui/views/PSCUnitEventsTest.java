/*
 * Runs tap and swipe gestures on units of the sample publication. A language tap changes the
 * title's text, a link tap starts the web page activity with its URL, and a tap moves to the
 * second world, where a rightward swipe returns to the cover. The public static gesture helper is
 * also used by the other view tests to tap or swipe any unit.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
import com.ixvazo.pandasuitesdk.core.ui.activity.webview.PSCWebViewActivity;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCUnitEventsTest {
    @Test
    public void tapsAndSwipesOfUnitsRunTheActionsOfTheProject() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        final PSCProjectFolderActivity viewer = manager.getProjectFolderActivity();

        // change of language: the cover world's LANGUAGE_CHANGED:fr sets the title's text
        gesture((View) manager.getView("cover-french"), 0);
        final TextView title = (TextView) ((PSCTextView) manager.getView("cover-title")).getChildAt(0);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title.getText().toString().equals("Projet exemple");
            }
        });

        // a link opens in the web page activity
        gesture((View) manager.getView("cover-more"), 0);
        // The link opens through an intent, so the test reads the activity the viewer started
        // instead of the screen.
        Intent started = PSCTestHost.waitForStartedActivity(viewer);
        assertEquals(PSCWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/more.html", started.getStringExtra("EXTRA_WebViewActivityUrl"));

        // a tap goes to the second world, and a swipe to the right there back to the cover
        gesture((View) manager.getView("cover-next"), 0);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getCurrentWorldIndex() == 1 && manager.getView("second-bg") != null;
            }
        });
        // A dx of 200 makes a rightward swipe, which here must bring the viewer back to world 0.
        gesture((View) manager.getView("second-bg"), 200);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getCurrentWorldIndex() == 0;
            }
        });
    }

    /** A tap (dx 0) or a quick horizontal swipe of dx pixels on the view. */
    public static void gesture(View view, int dx) {
        long now = SystemClock.uptimeMillis();
        // Events go to the view itself, in its own coordinates, starting at (40, 10).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 10, 0));
        if (dx != 0) {
            // Moving halfway at 20 ms and the full distance at 40 ms gives a speed of dx per 40
            // ms. For dx 200 that is 5000 pixels per second.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 40 + dx / 2, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 40 + dx, 10, 0));
        }
        // The up event comes 10 ms after the last move, at the end point. A tap sends no moves at
        // all.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40 + dx, 10, 0));
        // 400 ms of looper time lets the handlers the gesture posted run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
