package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.vendor.verticalviewpager.PSCVerticalViewPager;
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
    public void aVerticalGalleryPagesToTheNextStackOnAnUpwardSwipe() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-second");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("second-gallery") instanceof PSCGalleryView
                        && ((PSCGalleryView) manager.getView("second-gallery")).getChildCount() > 0
                        && ((PSCGalleryView) manager.getView("second-gallery")).getChildAt(0).getHeight() > 0;
            }
        });
        final PSCVerticalViewPager pager = (PSCVerticalViewPager) ((PSCGalleryView) manager.getView("second-gallery")).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // a quick swipe up, from near the bottom of the gallery to near its top
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 140, 130, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 140, 130 - i * 22, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 140, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 1;
            }
        });
        // the page's marker reaches the project, which colours the gallery
        final PSCGalleryView gallery = (PSCGalleryView) manager.getView("second-gallery");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gallery.getBackground() instanceof ColorDrawable && ((ColorDrawable) gallery.getBackground()).getColor() == Color.parseColor("#FFD700");
            }
        });
    }
}
