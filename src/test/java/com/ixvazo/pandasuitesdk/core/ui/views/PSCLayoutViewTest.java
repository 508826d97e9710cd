package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PSCLayoutViewTest {
    @Test
    public void aListLaysItsUnitsOutOneUnderAnotherAndAGroupWithinItself() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-lists", "list");
        PSCLayoutView list = (PSCLayoutView) manager.getView("list");
        // the last unit's rendererAllocated reaches the core, whose event colours the list
        PSCTestHost.waitForBackground(list, "#D4EFDF");
        // The RecyclerView is found by type among the list's children, not by its position.
        RecyclerView recycler = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof RecyclerView) {
                recycler = (RecyclerView) list.getChildAt(i);
            }
        }
        // One item per unit of the list.
        assertEquals(3, recycler.getAdapter().getItemCount());
        View first = (View) manager.getView("list-1"), second = (View) manager.getView("list-2");
        int[] a = new int[2], b = new int[2];
        first.getLocationInWindow(a);
        second.getLocationInWindow(b);
        // vertical: the second below the first, the margins between them
        assertTrue(b[1] >= a[1] + first.getHeight());
        // Same x: a vertical list does not shift its units sideways.
        assertEquals(a[0], b[0]);

        // the list taller than its box starts at the offset it is given
        list.setDefaultContentOffset(new ArrayList<Object>(Arrays.asList(-1, 30)));
        // Only the second value, 30, shows up as the vertical scroll offset.
        assertEquals(30, recycler.computeVerticalScrollOffset());

        // a group places its units within itself
        View group = (View) manager.getView("group"), right = (View) manager.getView("group-right");
        group.getLocationInWindow(a);
        right.getLocationInWindow(b);
        // group-right sits 80 px right of and 10 px below the group's origin, measured in window
        // coordinates.
        assertEquals(a[0] + 80, b[0]);
        assertEquals(a[1] + 10, b[1]);

        // a collection wraps its units into rows: two fit side by side, the third goes below
        PSCPublicationDisplayTest.goToWorld(manager, "world-media", "grid-3");
        // a and b are reused for the grid, and c holds the third unit.
        int[] c = new int[2];
        ((View) manager.getView("grid-1")).getLocationInWindow(a);
        ((View) manager.getView("grid-2")).getLocationInWindow(b);
        ((View) manager.getView("grid-3")).getLocationInWindow(c);
        // The same y means grid-1 and grid-2 share a row.
        assertEquals(a[1], b[1]);
        // The checks use at least 36 px rather than exact positions, so margins between units may
        // vary.
        assertTrue(b[0] >= a[0] + 36);
        assertTrue(c[1] >= a[1] + 36);
    }
}
