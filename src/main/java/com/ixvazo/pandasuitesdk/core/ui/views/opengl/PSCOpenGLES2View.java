/*
 * Shows a PNG file from a local path as a textured quad that fills a transparent OpenGL ES 2 view,
 * which renders only when asked. requestRender(String) records the newest path and, if no frame is
 * in progress, marks the renderer busy, hands it the path and schedules one frame. The renderer's
 * onDrawFrame decodes the file into a new texture that replaces the previous one, draws it, and
 * then calls onDrawComplete. That method clears the busy flag and starts another frame if a
 * different path arrived in the meantime. The shared state is pendingPath plus the renderer's
 * isDrawing and texturePath, and the two synchronized methods update it under the view's lock.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.AttributeSet;

import com.ixvazo.pandasuitesdk.core.ui.views.opengl.texture.PSCGLTextureView;
import com.ixvazo.pandasuitesdk.core.utils.opengl.PSCESShaderGLES2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PSCOpenGLES2View extends PSCGLTextureView implements IPSCOpenGLView {

    /**
     * Holds one texture at a time. The enclosing view sets texturePath and isDrawing, and
     * textureNames[0] keeps the last generated name so that the next frame or clear() can delete
     * it.
     */
    public class SimpleTexture2DRenderer implements Renderer {
        // Shader program
        private int programId;
        // Texture sampler
        private int textureLocation;
        // Texture for drawing
        public String texturePath = null;
        public Boolean isDrawing = false;
        /**
         * -1 means no texture has been created yet; after a drawn frame it holds the name returned
         * by loadPNGTexture.
         */
        private int textureId = -1;
        int[] textureNames = new int[1];
        private int viewWidth;
        private int viewHeight;
        // Our vertex and index buffers
        private final float[] vertexData = {
                -1.0f,  1.0f, 0.0f,         // Position 0
                0.0f, 0.0f,             // TexCoord 0
                -1.0f, -1.0f, 0.0f,         // Position 1
                0.0f, 1.0f,             // TexCoord 1
                1.0f, -1.0f, 0.0f,         // Position 2
                1.0f, 1.0f,             // TexCoord 2
                1.0f,  1.0f, 0.0f,         // Position 3
                1.0f, 0.0f              // TexCoord 3
        };
        /**
         * Two triangles, 0-1-2 and 0-2-3, cover the quad using its four shared vertices.
         */
        private final short[] indexData = {
                0, 1, 2, 0, 2, 3
        };
        /**
         * Four vertices of five floats each (x, y, z, u, v) make 20 floats, so this direct buffer
         * takes 20 * 4 = 80 bytes in native order. The quad spans clip space from -1 to 1, and its
         * top-left corner (-1, 1) gets texcoord (0, 0), so the bitmap's first row lands at the
         * top.
         */
        private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        private ShortBuffer indexBuffer;
        /**
         * Fills both direct buffers and rewinds each one to position 0 so GL reads them from the
         * first element.
         */
        public SimpleTexture2DRenderer(Context context) {
            // Fill the vertex buffer with data
            ((Buffer) vertexBuffer.put(vertexData)).position(0);
            // Fill the index buffer with data
            indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
            ((Buffer) indexBuffer.put(indexData)).position(0);
        }
        /**
         * Frees the last created texture; like every GL call here, it only takes effect on a
         * thread where this renderer's context is current.
         */
        public void clear(){
            if (textureId != -1)
                GLES20.glDeleteTextures(1, textureNames, 0);
        }

        /**
         * Generates one texture name into textureNames[0], uploads the decoded file into it with
         * nearest filtering, and returns the name. A name of 0 means generation failed, and in
         * that case the method throws.
         */
        protected int loadPNGTexture(String filename){
            int textureId;
            // generate textures
            GLES20.glGenTextures(1, textureNames, 0);
            textureId = textureNames[0];
            if (textureId != 0) {
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false keeps the bitmap at the file's own pixel size rather than scaling
                // it for screen density.
                options.inScaled = false;
                bitmap = BitmapFactory.decodeFile(filename, options);
                // Bind the texture
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                // Set filtering
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

                // A file that cannot be decoded leaves the texture empty, so the frame still
                // completes.
                if (bitmap != null) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                    // texImage2D copies the pixels into GL, so the bitmap's memory can be released
                    // right away.
                    bitmap.recycle();
                }
            }
            if (textureId == 0) {
                throw new RuntimeException("Error loading texture: " + GLES20.glGetError() + ", "
                        + GLES20.glGetString(GLES20.glGetError()));
            }
            return textureId;
        }

        /**
         * Reloads the texture from disk on every frame because texturePath may have changed since
         * the last one. The old texture is deleted first, through the name still held in
         * textureNames[0], before loadPNGTexture overwrites that slot.
         */
        @Override
        public void onDrawFrame(GL10 g) {

            if (texturePath != null) {
                // If we have a previous texture, delete it from the previous iteration
                if (textureId != -1)
                    GLES20.glDeleteTextures(1, textureNames, 0);

                // Create and bind texture
                textureId = loadPNGTexture(texturePath);

                // Set viewport
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                // Clear the color buffer
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Use the program object
                GLES20.glUseProgram(programId);
                // Enable alpha blending
                GLES20.glEnable(GLES20.GL_BLEND);
                // Source-alpha blending, together with the zero-alpha clear colour, lets
                // transparent pixels of the image show what lies behind the view.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // Load the vertex position
                ((Buffer) vertexBuffer).position(0);
                // 3 is the number of coordinates for position
                // (x, y, z) => per vertex. 3 because our vertex
                // position is 3-dimensional.
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
                // Load the texture coordinate
                ((Buffer) vertexBuffer).position(3);
                // 5 is the stride
                // 2 is just because we have u and v.
                GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
                // Enable the vertex information
                GLES20.glEnableVertexAttribArray(0);
                // With a 20-byte stride, vertex k's position starts at float 5k and its texcoord
                // at float 5k + 3; for example, vertex 2 uses floats 10 and 13. This is why the
                // buffer is moved to position 3 before the second pointer call.
                GLES20.glEnableVertexAttribArray(1);
                // Bind the texture to the unit 0
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                // Tell the texture sample how to read from the texture
                GLES20.glUniform1i(textureLocation, 0);
                // The six unsigned-short indices in indexBuffer draw both triangles.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

                // Reports the path that was just drawn so the view can decide whether a newer
                // request needs another frame.
                onDrawComplete(texturePath);
            }
        }

        /**
         * The size is stored here and applied through glViewport on each frame.
         */
        @Override
        public void onSurfaceChanged(GL10 g, int width, int height) {
            // Handle onSurfaceChanged event
            this.viewWidth = width;
            this.viewHeight = height;
        }

        /**
         * Builds the program once per surface. The vertex shader passes clip-space positions
         * straight through, and the fragment shader samples s_texture, whose location is kept for
         * onDrawFrame. The clear colour has zero alpha so that cleared areas stay transparent.
         */
        @Override
        public void onSurfaceCreated(GL10 g, EGLConfig c) {
            // Create a simple shader (vertex + fragment)
            // shader program
            String vShaderStr =
                    "attribute vec4 a_position;                 \n"
                            + "attribute vec2 a_texCoord;                 \n"
                            + "varying vec2 v_texCoord;                   \n"
                            + "void main()                  \t\t\t\t\n"
                            + "{                            \t\t\t\t\n"
                            + "   gl_Position = a_position; \t\t\t\t\n"
                            + "   v_texCoord = a_texCoord;  \t\t\t\t\n"
                            + "}                            \t\t\t\t\n";

            String fShaderStr =
                    "precision mediump float;                               \n"
                            + "varying vec2 v_texCoord;                               \n"
                            + "uniform sampler2D s_texture;                           \n"
                            + "void main()                                            \n"
                            + "{                                                      \n"
                            + "  gl_FragColor = texture2D( s_texture, v_texCoord );   \n"
                            + "}                                                      \n";

            programId = PSCESShaderGLES2.loadProgram(vShaderStr, fShaderStr);
            textureLocation = GLES20.glGetUniformLocation(programId, "s_texture");
            GLES20.glClearColor(0f, 0f, 0f, 0.0f);
        }
    }

    /**
     * The latest path any caller asked for; while a frame is in progress it can differ from
     * renderer.texturePath.
     */
    private String pendingPath = null;
    private SimpleTexture2DRenderer renderer = null;

    /**
     * Called at the end of onDrawFrame. It clears the busy flag and, if a different path was
     * requested during the frame, starts the next frame. Example: "a" is drawing when "b" and then
     * "c" arrive, leaving pendingPath as "c"; since "a" differs from "c", requestRender("c") runs,
     * and "b" is never drawn.
     */
    private synchronized void onDrawComplete(String localURL) {
        renderer.isDrawing = false;
        // If there is a new request
        if (!localURL.equals(pendingPath))
            requestRender(pendingPath);
    }
    /**
     * Schedules a frame only while isDrawing is set, which requestRender(String) does after
     * handing the renderer a path.
     */
    public void requestRender() {
        if (renderer.isDrawing)
            super.requestRender();
    }

    /**
     * Shared by all constructors. It stores the first path as pendingPath without scheduling a
     * frame, makes the view see-through, and asks for an ES 2 context with 8-bit RGBA, a 16-bit
     * depth buffer and no stencil, before installing the renderer.
     */
    private void initialize(String localURL) {
        pendingPath = localURL;

        //	Make the view transparent
        setOpaque(false);
        try {
            this.setBackgroundColor(Color.TRANSPARENT);
        } catch (Throwable e) {}
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new SimpleTexture2DRenderer(getContext());
        setRenderer(renderer);
        // Render only when requested
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
    public PSCOpenGLES2View(Context context) {
        super(context);
        initialize(null);
    }
    public PSCOpenGLES2View(Context context,String localURL) {
        super(context);
        initialize(localURL);
    }
    public PSCOpenGLES2View(Context context, AttributeSet attrs, String localURL) {
        super(context, attrs);
        initialize(localURL);
    }
    public PSCOpenGLES2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(null);
    }

    /**
     * Records localURL as the newest request. If no frame is in progress, it marks the renderer
     * busy, hands it the path and schedules a frame; otherwise the path waits in pendingPath until
     * onDrawComplete picks it up.
     */
    public synchronized void requestRender(String localURL) {
        pendingPath = localURL;
        if (renderer != null && !renderer.isDrawing)
        {
            renderer.isDrawing = true;
            renderer.texturePath = pendingPath;
            requestRender();
        }
    }

}
