/*
 * Compiles GLSL vertex and fragment shader source into a linked GLES 3.0 program and returns its
 * handle, with 0 meaning failure at any step. loadShader compiles one stage. loadProgram compiles
 * both stages through loadShader, attaches them, links and checks the link status.
 * loadProgramFromAsset first reads both sources as text from the app's assets, then runs the same
 * steps. Every GL call acts on the context current on the calling thread, so a GLES 3 context must
 * be current there.
 */
package com.ixvazo.pandasuitesdk.core.utils.opengl;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PSCESShaderGLES3
{
    /**
     * Reads a whole asset into a String through ByteArrayOutputStream.toString(), which uses the
     * platform default charset. A null file name or any IOException yields null, which
     * loadProgramFromAsset treats as failure.
     */
    private static String readAssetText(Context ctx, String fileName)
    {
        if (fileName == null) return null;
        try
        {
            InputStream is = ctx.getAssets().open(fileName);
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(buffer);
            stream.close();
            is.close();
            return stream.toString();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns 0 if either shader fails to compile, the program cannot be created, or linking
     * fails. When the fragment stage fails, the already compiled vertex shader is deleted first.
     */
    public static int loadProgram(String vs, String fs)
    {
        int vertexShader;
        int fragmentShader;
        int program;
        int[] linked = new int[1];

        // Load the vertex shader
        vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vs);
        if (vertexShader == 0) return 0;

        // Load the fragment shader
        fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fs);
        if (fragmentShader == 0)
        {
            GLES30.glDeleteShader(vertexShader);
            return 0;
        }

        // Create the program object
        program = GLES30.glCreateProgram();
        if (program == 0) return 0;

        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);

        // Link the program
        GLES30.glLinkProgram(program);

        // Check the link status
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0);
        // The info log is read and written before the program is deleted, since the log belongs to
        // the program object.
        if (linked[0] == 0)
        {
            Log.e("PSCESShaderGLES3", "Error linking program:");
            Log.e("PSCESShaderGLES3", GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            return 0;
        }
        // After a successful link, deleting the shaders only flags them. GL frees them once they
        // are detached or the program is deleted, and the linked program stays usable.
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);

        return program;
    }

    public static int loadProgramFromAsset(Context ctx, String vsFileName, String fsFileName)
    {
        int vertexShader;
        int fragmentShader;
        int program;
        int[] linked = new int[1];

        // Both asset reads must succeed before any GL object is created, so a missing file returns
        // 0 without touching GL state.
        String vs = PSCESShaderGLES3.readAssetText(ctx, vsFileName);
        if (vs == null) return 0;
        String fs = PSCESShaderGLES3.readAssetText(ctx, fsFileName);
        if (fs == null) return 0;

        // Load the vertex shader
        vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vs);
        if (vertexShader == 0) return 0;

        // Load the fragment shader
        fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fs);
        if (fragmentShader == 0)
        {
            GLES30.glDeleteShader(vertexShader);
            return 0;
        }

        // Create the program object
        program = GLES30.glCreateProgram();
        if (program == 0) return 0;

        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);

        // Link the program
        GLES30.glLinkProgram(program);

        // Check the link status
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0)
        {
            Log.e("PSCESShaderGLES3", "Error linking program:");
            Log.e("PSCESShaderGLES3", GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            return 0;
        }
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);

        return program;
    }

    /**
     * shaderType is GL_VERTEX_SHADER or GL_FRAGMENT_SHADER. Returns the compiled shader handle, or
     * 0 if creation or compilation fails; on a compile failure the compile log is written and the
     * shader is deleted.
     */
    public static int loadShader(int shaderType, String source)
    {
        int shader;
        int[] compiled = new int[1];

        // Create the shader object
        shader = GLES30.glCreateShader(shaderType);
        if (shader == 0) return 0;

        // Load the shader source
        GLES30.glShaderSource(shader, source);

        // Compile the shader
        GLES30.glCompileShader(shader);
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0)
        {
            Log.e("PSCESShaderGLES3", GLES30.glGetShaderInfoLog(shader));
            GLES30.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
