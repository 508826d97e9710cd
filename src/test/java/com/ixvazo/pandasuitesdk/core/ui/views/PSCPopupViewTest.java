/*
 * Checks that the image inside a popup is allocated only while the popup is open. The test loads
 * the sample publication and confirms the picture starts unallocated. It taps the cover unit that
 * opens the popup and waits for the picture to load, then taps the picture and waits until it is
 * freed.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ImageView;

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
public class PSCPopupViewTest {
    @Test
    public void aPopupAllocatesWhatItOpensAndFreesWhatItCloses() {
        IPSCManager manager = PSCPublicationDisplayTest.showSample();
        final PSCImageView picture = (PSCImageView) manager.getView("popup-picture");
        assertFalse(picture.isAllocated());

        PSCUnitEventsTest.gesture((View) manager.getView("cover-open"), 0);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Allocation alone is not enough. The wait also needs the first child to be an
                // ImageView that holds a drawable, which shows the picture has actually loaded.
                return picture.isAllocated() && picture.getChildCount() > 0 && ((ImageView) picture.getChildAt(0)).getDrawable() != null;
            }
        });

        PSCUnitEventsTest.gesture(picture, 0);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !picture.isAllocated();
            }
        });

        // closing what the popup never opened closes nothing
        ((PSCPopupView) manager.getView("cover-popup")).close("cover-never-opened");
    }
}
