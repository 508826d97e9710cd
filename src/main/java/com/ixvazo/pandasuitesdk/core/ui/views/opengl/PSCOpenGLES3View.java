/*
 * Shows an ETC2-compressed texture file from a local path as a quad that fills a transparent
 * OpenGL ES 3 view, which renders only when asked. Requests go through the same handshake as the
 * ES 2 view: requestRender(String) stores the newest path in pendingPath and, if the renderer is
 * idle, marks it busy and schedules a frame. onDrawFrame reads the file, uploads everything after
 * a 16-byte header as compressed level-0 data, draws it, and calls onDrawComplete, which clears
 * the busy flag and requests the newer path if one arrived during the frame. Changes to
 * pendingPath and isDrawing happen inside the synchronized methods.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.opengl;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.ixvazo.pandasuitesdk.core.ui.views.opengl.texture.PSCGLTextureView;
import com.ixvazo.pandasuitesdk.core.utils.opengl.PSCESShaderGLES3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.io.IOUtils;

public class PSCOpenGLES3View extends PSCGLTextureView implements IPSCOpenGLView {

    /**
     * Holds one texture at a time, named in textureNames[0]; the view sets texturePath and
     * isDrawing before each frame.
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
         * -1 until the first drawn frame; after that, the name returned by loadETC2Texture.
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
         * Index pairs 0-1-2 and 0-2-3 form the two triangles of the quad.
         */
        private final short[] indexData = {
                0, 1, 2, 0, 2, 3
        };
        /**
         * Holds 4 vertices of (x, y, z, u, v), which is 20 floats or 80 bytes in native order. The
         * top-left corner (-1, 1) maps to texcoord (0, 0).
         */
        private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        private ShortBuffer indexBuffer;
        /**
         * Copies the vertex and index arrays into their direct buffers and rewinds both so GL
         * reads them from the start.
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
         * Deletes the last created texture; like every GL call here, it needs this renderer's
         * context to be current.
         */
        public void clear(){
            if (textureId != -1)
                GLES30.glDeleteTextures(1, textureNames, 0);
        }

        /**
         * Generates a texture name, sets its filtering and wrapping, reads the whole file, and
         * uploads the bytes after the 16-byte header as compressed data in the caller's format.
         * The name is returned in every case, including when the file cannot be opened or the read
         * or upload fails, and there is no check for a name of 0.
         */
        protected int loadETC2Texture(String filename, int internalFormat, Boolean wrap, Boolean filter){

            int textureId;
            // generate textures
            GLES20.glGenTextures(1, textureNames, 0);
            textureId = textureNames[0];
            // bind texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // configure texture
            if(filter) {
                // With filter set, both minification and magnification are linear; without it,
                // minification is nearest and magnification stays linear.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
            else{
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
            // With wrap set, coordinates clamp to the edge; otherwise they repeat. onDrawFrame
            // passes false, so the texture repeats.
            if(wrap) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            else{
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            }
            // read file
            InputStream ktxStream = null;
            try {
                // A missing or unreadable file raises FileNotFoundException, an IOException, which
                // is printed here and leaves ktxStream null.
                ktxStream = new FileInputStream(new File(filename));
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(ktxStream == null) {
                // The name goes back with filtering set but no image data.
                return textureId;
            }
            try {
                // read texture data; the first 16 bytes are the header
                byte[] data = IOUtils.toByteArray(ktxStream);
                // The whole file is copied into a direct buffer whose position is then set to 16,
                // so GL reads the compressed data that starts right after the header.
                ByteBuffer compressedBuffer = ByteBuffer.allocateDirect(data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                ((Buffer) compressedBuffer.put(data)).position(16);

                ByteBuffer ktxInfoBuffer = ByteBuffer.allocateDirect(16).order(java.nio.ByteOrder.BIG_ENDIAN);
                ((Buffer) ktxInfoBuffer.put(data,0,16)).position(0);

                // Width and height are read as big-endian 16-bit values from header bytes 12–13
                // and 14–15; for example, bytes 0x01 0x00 at offset 12 give a width of 256.
                int width = ktxInfoBuffer.getShort(12);
                int height = ktxInfoBuffer.getShort(14);
                // The image size passed is data.length - 16, so a 1040-byte file uploads 1024
                // bytes. The internal format has to match how that data was encoded.
                GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, data.length - 16, compressedBuffer);
            } catch (Exception ex)
            {
                // Read and upload failures are only logged, and the texture name is still returned
                // below.
                Log.e("load ETC2", "Could not load ETC2 texture: " + ex);
            }finally
            {
                if(ktxStream !=null)
                {
                    // Errors while closing are ignored so that the method still returns the name.
                    try{ktxStream.close();}catch (Exception e){}
                }

            }
            return textureId;
        }

        /**
         * Each frame deletes the previous texture through textureNames[0] and reloads the file. It
         * uses GL_COMPRESSED_RGBA8_ETC2_EAC with repeat wrapping and linear filtering, then draws
         * the quad.
         */
        @Override
        public void onDrawFrame(GL10 g) {

            if (texturePath != null) {
                // If we have a previous texture, delete it from the previous iteration
                if (textureId != -1)
                    GLES30.glDeleteTextures(1, textureNames, 0);
                // Create and bind texture
                textureId = loadETC2Texture(texturePath, GLES30.GL_COMPRESSED_RGBA8_ETC2_EAC, false, true);

                // Set viewport
                GLES30.glViewport(0, 0, viewWidth, viewHeight);
                // Clear the color buffer
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
                // Use the program object
                GLES30.glUseProgram(programId);
                // Enable alpha blending
                GLES30.glEnable(GLES30.GL_BLEND);
                // Source-alpha blending over the zero-alpha clear lets transparent texels show
                // what lies behind the view.
                GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
                // Load the vertex position
                ((Buffer) vertexBuffer).position(0);
                // 3 is the number of coordinates for position
                // (x, y, z) => per vertex. 3 because our vertex
                // position is 3-dimensional.
                GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 5 * 4, vertexBuffer);
                // Load the texture coordinate
                ((Buffer) vertexBuffer).position(3);
                // 5 is the stride
                // 2 is just because we have u and v.
                GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 5 * 4, vertexBuffer);
                // Enable the vertex information
                GLES30.glEnableVertexAttribArray(0);
                // The vertex shader's layout qualifiers pin a_position to location 0 and
                // a_texCoord to location 1, which matches these indices. With a 20-byte stride,
                // vertex k's texcoord starts at float 5k + 3.
                GLES30.glEnableVertexAttribArray(1);
                // Bind the texture to the unit 0
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
                // Tell the texture sample how to read from the texture
                GLES30.glUniform1i(textureLocation, 0);
                // Six unsigned-short indices draw the two triangles.
                GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, indexBuffer);

                // Passes back the path just drawn so the view can compare it with the newest
                // request.
                onDrawComplete(texturePath);
            }
        }

        /**
         * Stored here and applied through glViewport on each frame.
         */
        @Override
        public void onSurfaceChanged(GL10 g, int width, int height) {
            // Handle onSurfaceChanged event
            this.viewWidth = width;
            this.viewHeight = height;
        }

        /**
         * The #version 300 es shaders need the ES 3 context that initialize requests. The program
         * id and the location of s_texture are kept for onDrawFrame, and the clear colour has zero
         * alpha.
         */
        @Override
        public void onSurfaceCreated(GL10 g, EGLConfig c) {
            // Create a simple shader (vertex + fragment)
            // shader program
            String vShaderStr =
                    "#version 300 es              \t\t\t\t\n"
                            + "layout(location = 0) in vec4 a_position;   \n"
                            + "layout(location = 1) in vec2 a_texCoord;   \n"
                            + "out vec2 v_texCoord;     \t  \t\t\t\t\n"
                            + "void main()                  \t\t\t\t\n"
                            + "{                            \t\t\t\t\n"
                            + "   gl_Position = a_position; \t\t\t\t\n"
                            + "   v_texCoord = a_texCoord;  \t\t\t\t\n"
                            + "}                            \t\t\t\t\n";

            String fShaderStr =
                    "#version 300 es                                     \n"
                            + "precision mediump float;                            \n"
                            + "in vec2 v_texCoord;                            \t \n"
                            + "layout(location = 0) out vec4 outColor;             \n"
                            + "uniform sampler2D s_texture;                        \n"
                            + "void main()                                         \n"
                            + "{                                                   \n"
                            + "  outColor = texture( s_texture, v_texCoord );      \n"
                            + "}                                                   \n";

            programId = PSCESShaderGLES3.loadProgram(vShaderStr, fShaderStr);
            textureLocation = GLES30.glGetUniformLocation(programId, "s_texture");
            GLES30.glClearColor(0f, 0f, 0f, 0.0f);
        }
    }

    /**
     * The newest requested path; while a frame is in progress it can differ from
     * renderer.texturePath.
     */
    private String pendingPath = null;
    private SimpleTexture2DRenderer renderer = null;

    /**
     * Clears the busy flag after a frame and requests pendingPath if it differs from the path just
     * drawn. Example: while "x" draws, "y" arrives, so "x" differs from "y" and a frame for "y"
     * follows.
     */
    private synchronized void onDrawComplete(String localURL) {
        renderer.isDrawing = false;
        // If there is a new request
        if (!localURL.equals(pendingPath))
            requestRender(pendingPath);
    }
    /**
     * Forwards the request only while isDrawing is set, which requestRender(String) does after
     * handing over a path.
     */
    public void requestRender() {
        if (renderer.isDrawing)
            super.requestRender();
    }

    /**
     * Shared by all constructors. It stores the first path without scheduling a frame, makes the
     * view see-through, and requests an ES 3 context with 8-bit RGBA, a 16-bit depth buffer and no
     * stencil.
     */
    private void initialize(String localURL) {
        pendingPath = localURL;

        //	Make the view transparent
        setOpaque(false);
        // The transparent background is set only below API level N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            this.setBackgroundColor(Color.TRANSPARENT);
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new SimpleTexture2DRenderer(getContext());
        setRenderer(renderer);
        // Render only when requested
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
    public PSCOpenGLES3View(Context context) {
        super(context);
        initialize(null);
    }
    public PSCOpenGLES3View(Context context,String localURL) {
        super(context);
        initialize(localURL);
    }
    public PSCOpenGLES3View(Context context, AttributeSet attrs, String localURL) {
        super(context, attrs);
        initialize(localURL);
    }
    public PSCOpenGLES3View(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(null);
    }

    /**
     * Always records the newest path. A frame is scheduled only when the renderer is idle;
     * otherwise onDrawComplete picks the path up once the current frame ends.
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
