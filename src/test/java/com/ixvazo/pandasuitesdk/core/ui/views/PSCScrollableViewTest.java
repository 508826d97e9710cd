/*
 * Two checks of the scrollable unit. The first opens the sensors world, checks the content height,
 * and scrolls the vertical scroll view so its marker recolours a card. The second builds a
 * scrollable with both no-scroll flags and checks it keeps a single child of its own.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ScrollView;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCScrollableViewTest {
    @Test
    public void aVerticalScrollableHoldsItsContentAndFiresItsMarkerWhenScrolledPastIt() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-sensors");
        // The scrollable must be laid out and the card attached to a parent. Otherwise getChildAt
        // and the background wait below would act on an unfinished tree.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("scroll") instanceof PSCScrollableView && ((View) manager.getView("scroll")).getHeight() > 0
                        && manager.getView("scroll-card") != null && ((View) manager.getView("scroll-card")).getParent() != null;
            }
        });
        PSCScrollableView scrollable = (PSCScrollableView) manager.getView("scroll");
        final View card = (View) manager.getView("scroll-card");
        // vertical only: a vertical scroll view around content of the project's content size
        ScrollView scroll = (ScrollView) scrollable.getChildAt(0);
        assertEquals(300, scroll.getChildAt(0).getLayoutParams().height);

        // 150 is half of the 300-pixel content height. Scrolling there has to pass the marker
        // before the card's background can change.
        scroll.scrollTo(0, 150);
        PSCTestHost.waitForBackground(card, "#C0392B");
    }

    @Test
    public void aScrollableThatScrollsNeitherWayHoldsItsContentItself() {
        // Both flags are combined with a bitwise OR, so neither axis scrolls.
        PSCScrollableView still = new PSCScrollableView(RuntimeEnvironment.getApplication(), PSCScrollableView.noScrollHFlag | PSCScrollableView.noScrollVFlag);
        assertEquals(1, still.getChildCount());
    }
}
