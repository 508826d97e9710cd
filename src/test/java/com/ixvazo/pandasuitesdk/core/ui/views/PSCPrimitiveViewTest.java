package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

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
public class PSCPrimitiveViewTest {
    @Test
    public void anEllipseIsFilledWithItsColourAndLeavesItsCornersClear() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        final PSCPrimitiveView dot = (PSCPrimitiveView) manager.getView("cover-dot");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dot.getWidth() > 0 && dot.getHeight() > 0;
            }
        });
        Bitmap drawn = Bitmap.createBitmap(dot.getWidth(), dot.getHeight(), Bitmap.Config.ARGB_8888);
        dot.draw(new Canvas(drawn));
        assertEquals(Color.parseColor("#9B59B6"), drawn.getPixel(dot.getWidth() / 2, dot.getHeight() / 2));
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
    }
}
