// Stand-in for OpenCV for Android's OpenCVLoader (its natives are Android-only): loads the desktop
// natives of the served org.openpnp:opencv build.
package org.opencv.android;

public class OpenCVLoader {
    private static Boolean loaded = null;

    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
