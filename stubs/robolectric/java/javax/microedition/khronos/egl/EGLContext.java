// Stand-in for the device's GPU where the SDK runs under Robolectric (tests and the example host),
// which has no EGL: it takes the place of android-all's EGLContext on that class path, and its EGL
// answers with one display and one configuration (largest surface 4096 pixels wide) and makes no
// GL context, so views that draw through GL stay blank and fall back as on a device without GL.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLDisplayImpl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * getEGL gives this fixed in-process StandInEGL, unlike Android, where it is the native
     * EGLImpl.
     */
    private static final EGL EGL_INSTANCE = new StandInEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class StandInEGL implements EGL10 {
        static final int MAX_SURFACE_SIZE = 4096;
        private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1L);
        private static final EGLConfig CONFIG = new EGLConfig() {
        };

        /**
         * Ignores the attributes and always offers the one configuration, where real EGL returns
         * only the configurations that match.
         */
        public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
            return eglGetConfigs(display, configs, size, count);
        }

        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object target) {
            return false;
        }

        /**
         * Never creates a context: it always returns EGL_NO_CONTEXT, which real EGL returns only
         * on failure.
         */
        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attributes) {
            return EGL_NO_CONTEXT;
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
            return EGL_NO_SURFACE;
        }

        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
            return EGL_NO_SURFACE;
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
            return EGL_NO_SURFACE;
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            value[0] = attribute == EGL_MAX_PBUFFER_WIDTH || attribute == EGL_MAX_PBUFFER_HEIGHT ? MAX_SURFACE_SIZE : 0;
            return true;
        }

        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
            if (configs != null && size > 0) {
                configs[0] = CONFIG;
            }
            if (count != null) {
                count[0] = 1;
            }
            return true;
        }

        public EGLContext eglGetCurrentContext() {
            return EGL_NO_CONTEXT;
        }

        public EGLDisplay eglGetCurrentDisplay() {
            return DISPLAY;
        }

        public EGLSurface eglGetCurrentSurface(int readDraw) {
            return EGL_NO_SURFACE;
        }

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return DISPLAY;
        }

        /**
         * Always reports EGL_CONTEXT_LOST, even after calls that succeeded, where real EGL reports
         * EGL_SUCCESS when there was no error.
         */
        public int eglGetError() {
            return EGL11.EGL_CONTEXT_LOST;
        }

        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            if (majorMinor != null && majorMinor.length >= 2) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return true;
        }

        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            return context == EGL_NO_CONTEXT;
        }

        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
            return false;
        }

        public String eglQueryString(EGLDisplay display, int name) {
            return "";
        }

        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
            return false;
        }

        public boolean eglReleaseThread() {
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            return false;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }

        public boolean eglWaitGL() {
            return true;
        }

        public boolean eglWaitNative(int engine, Object bindTarget) {
            return true;
        }
    }
}
