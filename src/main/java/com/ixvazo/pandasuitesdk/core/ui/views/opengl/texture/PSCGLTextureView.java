/*
 * Runs an OpenGL ES renderer on a private HandlerThread and presents its frames in this view's
 * SurfaceTexture. The view listens to its own surface callbacks. When the surface becomes
 * available, it starts the thread and, on that thread, builds the EGL display, context and window
 * surface, then calls the renderer's created, changed and draw callbacks in that order. Size
 * changes and render requests are posted to the same thread, and destruction posts EGL teardown
 * followed by quitting the thread. All EGL and GL fields are used only inside posted runnables.
 * glHandler being non-null is what marks a live surface.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.opengl.texture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn with OpenGL ES, as GLSurfaceView is: a renderer draws on its own GL thread
 * once the view's surface exists, when a render is requested (RENDERMODE_WHEN_DIRTY) or
 * continuously (RENDERMODE_CONTINUOUSLY). Being a TextureView, it can be transparent and move
 * with the views around it.
 */
public class PSCGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;
    /**
     * Attribute key sent with clientVersion when the context is created; the value after it
     * selects the OpenGL ES version of the context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Sent as EGL_RENDERABLE_TYPE in every config request made by chooseConfig.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    private Renderer renderer = null;
    /**
     * Read only in createEgl, so a change affects the next surface, not the current one.
     */
    private int clientVersion = 2;
    /**
     * Bit sizes for red, green, blue, alpha, depth and stencil, in the order chooseConfig maps
     * them: 8 per colour channel, a 16-bit depth buffer and no stencil by default.
     */
    private int[] configSpec = {8, 8, 8, 8, 16, 0};
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private HandlerThread glThread = null;
    /**
     * Null before onSurfaceTextureAvailable and after onSurfaceTextureDestroyed; requestRender and
     * the size callback check it, so calls made then do nothing.
     */
    private Handler glHandler = null;
    private EGL10 egl;
    private EGLDisplay display;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private GL10 gl;

    public PSCGLTextureView(Context context) {
        this(context, null);
    }

    public PSCGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering itself as listener lets the surface lifecycle below create and destroy the
        // thread and EGL state.
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        configSpec = new int[]{red, green, blue, alpha, depth, stencil};
    }

    /**
     * With no renderer, surface creation still builds EGL, but the callbacks and drawFrame check
     * for null and draw nothing.
     */
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        // One request starts the loop; each frame drawn in continuous mode posts the next.
        // Switching back to when-dirty ends the loop after the frame already queued, because
        // drawFrame checks the mode.
        if (renderMode == RENDERMODE_CONTINUOUSLY) {
            requestRender();
        }
    }

    /**
     * Draws one frame on the GL thread (nothing while the surface does not exist).
     */
    public void requestRender() {
        // Read once into a local so the null check and the post use the same handler even if the
        // destroy callback clears the field in between.
        Handler handler = glHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    drawFrame();
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        glThread = new HandlerThread("PSCGLTextureView");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                // If setup fails, gl stays null, so later size changes and frames are skipped.
                if (createEgl(surface) && renderer != null) {
                    // A second config query with the same attributes supplies the config passed to
                    // the renderer.
                    renderer.onSurfaceCreated(gl, chooseConfig());
                    renderer.onSurfaceChanged(gl, width, height);
                    // The first frame is drawn at once, so the view has content even in when-dirty
                    // mode.
                    drawFrame();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        if (glHandler != null) {
            glHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gl != null && renderer != null) {
                        renderer.onSurfaceChanged(gl, width, height);
                        drawFrame();
                    }
                }
            });
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Kept in a local because the fields are cleared below before the posted teardown runs.
        final HandlerThread thread = glThread;
        if (glHandler != null) {
            glHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Frames queued earlier run before this; any posted later find gl null and
                    // return.
                    destroyEgl();
                    thread.quit();
                }
            });
        }
        glHandler = null;
        glThread = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void drawFrame() {
        if (gl == null || renderer == null) {
            return;
        }
        renderer.onDrawFrame(gl);
        egl.eglSwapBuffers(display, eglSurface);
        if (renderMode == RENDERMODE_CONTINUOUSLY) {
            // Dropped once glHandler is null, which stops the continuous loop.
            requestRender();
        }
    }

    /**
     * Returns the first of at most one match, or null when the call fails or nothing matches.
     */
    private EGLConfig chooseConfig() {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, configSpec[0], EGL10.EGL_GREEN_SIZE, configSpec[1],
                EGL10.EGL_BLUE_SIZE, configSpec[2], EGL10.EGL_ALPHA_SIZE, configSpec[3],
                EGL10.EGL_DEPTH_SIZE, configSpec[4], EGL10.EGL_STENCIL_SIZE, configSpec[5],
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
            return null;
        }
        return configs[0];
    }

    private boolean createEgl(SurfaceTexture surface) {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            return false;
        }
        EGLConfig config = chooseConfig();
        if (config == null) {
            return false;
        }
        eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
        eglSurface = egl.eglCreateWindowSurface(display, config, surface, null);
        // On any failure, destroyEgl frees what was created and clears the fields.
        if (eglContext == EGL10.EGL_NO_CONTEXT || eglSurface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            destroyEgl();
            return false;
        }
        // gl is assigned last, so a non-null gl means the context is current; the draw paths rely
        // on this.
        gl = (GL10) eglContext.getGL();
        return true;
    }

    private void destroyEgl() {
        if (egl != null && display != null) {
            // Unbinds the surface and context so they are not current when destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (eglSurface != null) {
                egl.eglDestroySurface(display, eglSurface);
            }
            if (eglContext != null) {
                egl.eglDestroyContext(display, eglContext);
            }
            egl.eglTerminate(display);
        }
        gl = null;
        eglSurface = null;
        eglContext = null;
    }
}
