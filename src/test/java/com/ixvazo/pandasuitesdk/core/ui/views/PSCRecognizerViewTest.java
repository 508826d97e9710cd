/*
 * Drives an image recognizer unit with frames read from a PNG file named by the Fotoapparat image
 * property. The test first films a plain grey wall and checks the unit's background is still
 * #85C1E9 after about 1.5 s. It then points the property at the project's target and waits for the
 * marker's background. Last, it checks that a recognizer built with no resources resolves its
 * initialization promise at once.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.jdeferred.Promise;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

import io.fotoapparat.Fotoapparat;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCRecognizerViewTest {
    @Test
    public void theRecognizerFiresItsMarkerOnceTheCameraSeesItsTarget() throws IOException, InterruptedException {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-sensors", "scan");
        // what the camera will film, made here first: a blank wall, then the project's target,
        // held the way the detector turns portrait frames (the natives start on this thread)
        Bitmap wall = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        wall.eraseColor(Color.LTGRAY);
        String wallFile = save(wall, "wall.png");
        Bitmap target = BitmapFactory.decodeFile(PSCAssetsUtil.getFile("proj-sample/target.png").getPath());
        Matrix quarterTurnBack = new Matrix();
        quarterTurnBack.postRotate(-90);
        // Rotating the target -90 degrees lets the detector's own turn of portrait frames bring it
        // back upright. The true flag asks for filtering while the bitmap is transformed.
        String targetFile = save(Bitmap.createBitmap(target, 0, 0, target.getWidth(), target.getHeight(), quarterTurnBack, true), "target.png");
        // The decoded bitmap is thrown away; only the side effect named in the comment above
        // matters.
        BitmapFactory.decodeFile(targetFile);
        System.setProperty(Fotoapparat.IMAGE_PROPERTY, wallFile);
        View scan = (View) manager.getView("scan");
        PSCUnitEventsTest.gesture(scan, 0);
        // Fifteen rounds each advance the main looper by 100 ms and let background threads run in
        // real time. That gives about 1.5 s for the wall to fail to trigger the marker.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(Color.parseColor("#85C1E9"), ((ColorDrawable) scan.getBackground()).getColor());

        // then the target
        System.setProperty(Fotoapparat.IMAGE_PROPERTY, targetFile);
        PSCTestHost.waitForBackground(scan, "#117864");

        // a recognizer with no resources has no detector to wait for
        Promise ready = new PSCRecognizerView(scan.getContext()).initializePoolObject(manager, "scan-bare", new HashMap());
        assertTrue(ready.isResolved());
    }

    /**
     * Writes the bitmap as a lossless PNG to a new temp file named camera…name and returns its
     * path for the image property.
     */
    private static String save(Bitmap bitmap, String name) throws IOException {
        File file = File.createTempFile("camera", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
