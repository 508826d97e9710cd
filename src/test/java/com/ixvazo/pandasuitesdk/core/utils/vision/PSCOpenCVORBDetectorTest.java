/*
 * Checks that the ORB detector matches a camera frame against template images on disk. A frame of
 * the same drawn picture fires the detected callback with that template's id, and a frame of
 * another picture fires nothing. A template file that is no image is passed over. Pictures come
 * from a seeded random drawing, so the same seed redraws the same picture, and frameShowing turns
 * a picture into the portrait luminance frame the detector takes.
 */
package com.ixvazo.pandasuitesdk.core.utils.vision;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCRecognizerView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCOpenCVORBDetectorTest {
    /** A grey picture of random rectangles and circles: corners enough for ORB. */
    private static Bitmap picture(long seed) {
        // The seeded Random makes picture(1) identical on each call, which lets the frame of
        // picture(1) match the saved template. Greys stay below 200, so every shape stands out on
        // the white ground.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Random random = new Random(seed);
        Paint paint = new Paint();
        for (int i = 0; i < 40; i++) {
            int grey = random.nextInt(200);
            paint.setColor(Color.rgb(grey, grey, grey));
            int x = random.nextInt(300), y = random.nextInt(220);
            if (i % 2 == 0) {
                canvas.drawRect(x, y, x + 10 + random.nextInt(60), y + 10 + random.nextInt(60), paint);
            } else {
                canvas.drawCircle(x, y, 5 + random.nextInt(25), paint);
            }
        }
        return bitmap;
    }

    /**
     * A camera frame (8-bit luminance) that, turned as the detector turns portrait frames (a
     * quarter turn clockwise), shows the picture.
     */
    private static byte[] frameShowing(Bitmap picture) {
        // The frame is the picture turned, 240 wide and 320 tall. Row i, column j reads picture
        // pixel (319 - i, j); for example, frame(0,0) comes from (319,0). The red channel alone
        // serves as luminance because every colour drawn is grey.
        int width = picture.getHeight(), height = picture.getWidth();
        byte[] frame = new byte[width * height];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                frame[i * width + j] = (byte) Color.red(picture.getPixel(height - 1 - i, j));
            }
        }
        return frame;
    }

    @Test
    public void aFrameShowingTheTemplateIsDetectedAndAnotherIsNot() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "target.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(1).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a template whose file is no picture is passed over
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.png");
        FileUtils.writeStringToFile(broken, "not a picture", StandardCharsets.UTF_8);
        // Each template is a list of id, file and a null third entry. The broken one comes first,
        // so matching has to go on past it to reach the target.
        PSCOpenCVORBDetector detector = new PSCOpenCVORBDetector(new ArrayList<ArrayList>(Arrays.asList(
                new ArrayList<Object>(Arrays.asList("broken-url", broken, null)),
                new ArrayList<Object>(Arrays.asList("target-url", file, null)))));
        final List<String> detected = new ArrayList<>();
        detector.setDetectedCallback(new PSCRecognizerView.PSCRecognizerDetectedCallback() {
            @Override
            public void onDetectedImage(String imageId) {
                detected.add(imageId);
            }
        });

        // These are the 240 by 320 sizes that frameShowing gives a 320 by 240 picture.
        detector.detectImages(frameShowing(picture(2)), 240, 320);
        assertEquals(0, detected.size());
        detector.detectImages(frameShowing(picture(1)), 240, 320);
        assertEquals(Arrays.asList("target-url"), detected);
    }
}
