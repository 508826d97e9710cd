/*
 * Checks by pixel how shaped units draw: a framed image with rounded corners and a border, a
 * filled SVG path triangle, and a cropped image clipped to an ellipse that is shown at a different
 * size from its layout. The static drawn helper, also used by PSCPrimitiveViewTest, paints any
 * view into a bitmap of its own size.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCShapesTest {
    @Test
    public void aRoundedFramedImageAndAnSvgPathDrawTheirShapes() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-lists");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("framed") instanceof PSCImageView && ((PSCImageView) manager.getView("framed")).getChildCount() > 0
                        && ((View) manager.getView("arrow")).getWidth() > 0;
            }
        });
        // A second wait is needed because the view gets children before its picture is drawn. The
        // centre turns opaque only once the image shows.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap framed = drawn((View) manager.getView("framed"));
                return Color.alpha(framed.getPixel(framed.getWidth() / 2, framed.getHeight() / 2)) == 255;
            }
        });

        // the image: rounded corners left clear, its border along the edge, the picture inside
        Bitmap framed = drawn((View) manager.getView("framed"));
        // (1, 1) falls in the rounded corner, which is cut away, so nothing is drawn there.
        assertEquals(0, Color.alpha(framed.getPixel(1, 1)));
        assertEquals(Color.parseColor("#1B2631"), framed.getPixel(framed.getWidth() / 2, 1));
        // The centre must differ from the border colour, which shows that the picture, not the
        // border, fills the inside.
        assertNotEquals(Color.parseColor("#1B2631"), framed.getPixel(framed.getWidth() / 2, framed.getHeight() / 2));

        // the path: a triangle pointing down, filled, its border along its top edge
        Bitmap arrow = drawn((View) manager.getView("arrow"));
        // A third of the way down the centre line lies inside a downward triangle and shows the
        // fill. At (2, height - 2) the triangle has narrowed toward its tip, so that pixel stays
        // clear.
        assertEquals(Color.parseColor("#E59866"), arrow.getPixel(arrow.getWidth() / 2, arrow.getHeight() / 3));
        assertEquals(Color.parseColor("#6E2C00"), arrow.getPixel(arrow.getWidth() / 2, 1));
        assertEquals(0, Color.alpha(arrow.getPixel(2, arrow.getHeight() - 2)));

        // a cropped image clipped to an ellipse, laid out at its state size and shown at its
        // transform's: its corners left clear, the picture inside
        PSCPublicationDisplayTest.goToWorld(manager, "world-media", "lens");
        View shown = (View) manager.getView("lens");
        // Laid-out width times scale gives the size on screen. Here that must be 80 pixels, within
        // half a pixel.
        assertEquals(80, shown.getWidth() * shown.getScaleX(), 0.5);
        assertEquals(80, shown.getHeight() * shown.getScaleY(), 0.5);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap lens = drawn((View) manager.getView("lens"));
                return Color.alpha(lens.getPixel(lens.getWidth() / 2, lens.getHeight() / 2)) == 255;
            }
        });
        Bitmap lens = drawn((View) manager.getView("lens"));
        assertEquals(0, Color.alpha(lens.getPixel(4, 4)));
        // (width / 2, 4) lies inside the ellipse near its top and is opaque, while (4, 4) lies
        // outside it near the corner.
        assertEquals(255, Color.alpha(lens.getPixel(lens.getWidth() / 2, 4)));
    }

    /** The view drawn into a bitmap of its size. */
    static Bitmap drawn(View view) {
        // ARGB_8888 keeps alpha, so undrawn areas read alpha 0. createBitmap throws on a zero
        // width or height, which is why callers wait for layout first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
