// Stand-in for fotoapparat's Fotoapparat (fotoapparat is not served). A camera is a device these
// machines lack, so this camera films a still image: the file that the system property
// "psc.camera.image" names, read again for each frame (about ten a second). Each frame is shown in
// the camera view and handed, in NV21, to the frame processor.
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import io.fotoapparat.parameter.Size;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

public class Fotoapparat {
    public static final String IMAGE_PROPERTY = "psc.camera.image";
    private static final long FRAME_INTERVAL_MS = 100;

    private final CameraView view;
    private final FrameProcessor processor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread thread = null;

    private Fotoapparat(Builder builder) {
        this.view = builder.view;
        this.processor = builder.processor;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (thread == Thread.currentThread()) {
                    String path = System.getProperty(IMAGE_PROPERTY);
                    final Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        if (view != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.showPreview(bitmap);
                                }
                            });
                        }
                        if (processor != null) {
                            processor.process(new Frame(new Size(bitmap.getWidth(), bitmap.getHeight()), toNv21(bitmap)));
                        }
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "FotoapparatStandIn");
        thread.start();
    }

    public void stop() {
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private static byte[] toNv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            nv21[i] = (byte) Math.round(0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c));
        }
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    public static class Builder {
        private CameraView view;
        private FrameProcessor processor;

        public Builder into(CameraView view) {
            this.view = view;
            return this;
        }

        /** "front" or "back": the still image serves both. */
        public Builder lensPosition(String lensPosition) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor processor) {
            this.processor = processor;
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
