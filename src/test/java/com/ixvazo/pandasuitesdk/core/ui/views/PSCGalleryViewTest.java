/*
 * Checks that the second world's two galleries, one paging vertically and one horizontally, move
 * to their second stack on a quick swipe along their axis. It also checks that a percent synchro
 * picks the nearest stack. The helper waits until the gallery's ViewPager is laid out and confirms
 * it starts on page 0 of 2. It then replays a synthetic swipe, idles the looper, and polls for
 * page 1 and for the colour set by that page's marker.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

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
public class PSCGalleryViewTest {
    @Test
    public void galleriesPageToTheNextStackOnASwipeAlongTheirDirection() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-second");

        // vertical: a quick swipe up, from near the bottom of the gallery to near its top
        swipeToTheNextStack(manager, "second-gallery", 140, 130, 0, -22, "#FFD700");
        // horizontal: a quick swipe to the left
        swipeToTheNextStack(manager, "second-strip", 180, 15, -30, 0, "#FF8C00");

        // a percent from the core shows the nearest stack: 0 the first, 60 the second (at 100)
        final PSCGalleryView strip = (PSCGalleryView) manager.getView("second-strip");
        final ViewPager pager = (ViewPager) strip.getChildAt(0);
        strip.synchronize("states", 0, false);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 0;
            }
        });
        // With two stacks the percents map to 0 and 100. 60 is nearer 100 than 0, so page 1 is
        // expected.
        strip.synchronize("states", 60, false);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 1;
            }
        });
    }

    /** Swipes the gallery's pager from (x, y) by five steps of (dx, dy); its second page's marker colours it. */
    private static void swipeToTheNextStack(final IPSCManager manager, final String id, int x, int y, int dx, int dy, String colour) {
        // A height above 0 means the pager has been measured; before that, a swipe would have no
        // extent to page over.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView(id) instanceof PSCGalleryView
                        && ((PSCGalleryView) manager.getView(id)).getChildCount() > 0
                        && ((PSCGalleryView) manager.getView(id)).getChildAt(0).getHeight() > 0;
            }
        });
        final PSCGalleryView gallery = (PSCGalleryView) manager.getView(id);
        final ViewPager pager = (ViewPager) gallery.getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 10 ms apart. The vertical case covers 5 × -22 = -110 px and the
            // horizontal case 5 × -30 = -150 px, both within 50 ms, which makes a short, fast
            // drag.
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + 5 * dx, y + 5 * dy, 0));
        // A second of looper time lets the pager's scroll run before the page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 1;
            }
        });
        PSCTestHost.waitForBackground(gallery, colour);
    }
}
