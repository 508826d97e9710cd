/*
 * Draws shape units of the sample publication into bitmaps through PSCShapesTest.drawn and reads
 * single pixels. A filled shape shows its colour at the centre and stays transparent where it
 * doesn't reach the bounding box corners. The test covers an ellipse on the cover, then a rounded
 * rectangle and an ellipse on another world. It also checks that handing shape bounds to the
 * rectangle leaves its drawing unchanged.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCPrimitiveViewTest {
    @Test
    public void anEllipseIsFilledWithItsColourAndLeavesItsCornersClear() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        final PSCPrimitiveView dot = (PSCPrimitiveView) manager.getView("cover-dot");
        // drawn builds a bitmap of the view's width and height, so both must be above zero before
        // it is called.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dot.getWidth() > 0 && dot.getHeight() > 0;
            }
        });
        Bitmap drawn = PSCShapesTest.drawn(dot);
        assertEquals(Color.parseColor("#9B59B6"), drawn.getPixel(dot.getWidth() / 2, dot.getHeight() / 2));
        // Pixel (1, 1) sits in the bounding box corner outside the ellipse, so its alpha must be
        // 0.
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));

        // on the fifth page: a rectangle with round corners, and an ellipse drawn within its shape bounds
        PSCPublicationDisplayTest.goToWorld(manager, "world-media", "badge");
        Bitmap tile = PSCShapesTest.drawn((View) manager.getView("tile"));
        assertEquals(0, Color.alpha(tile.getPixel(1, 1)));
        // (25, 1) is on the top edge, past the rounded corner, so the fill reaches it while (1, 1)
        // inside the corner's curve stays clear.
        assertEquals(Color.parseColor("#F39C12"), tile.getPixel(25, 1));
        // shape bounds given to the rectangle, which has no path to place in them: it stays as it is
        LinkedHashMap<String, Object> bounds = new LinkedHashMap<>();
        bounds.put("left", 0);
        bounds.put("top", 0);
        bounds.put("width", 10);
        bounds.put("height", 10);
        ((PSCPrimitiveView) manager.getView("tile")).setShapeBounds(bounds);
        assertEquals(Color.parseColor("#F39C12"), PSCShapesTest.drawn((View) manager.getView("tile")).getPixel(25, 1));
        Bitmap badge = PSCShapesTest.drawn((View) manager.getView("badge"));
        assertEquals(Color.parseColor("#1ABC9C"), badge.getPixel(37, 37));
        assertEquals(0, Color.alpha(badge.getPixel(12, 12)));
    }
}
