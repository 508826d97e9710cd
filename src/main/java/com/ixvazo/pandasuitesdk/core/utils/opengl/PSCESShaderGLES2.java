package com.ixvazo.pandasuitesdk.core.utils.opengl;

/**
 * Shader program helper for OpenGL ES 2 views, the GLES2 twin of PSCESShaderGLES3. The calls that
 * helper makes (create, compile, attach, link) are the GLES20 ones that GLES30 inherits, so it
 * serves an ES 2 context as it is.
 */
public class PSCESShaderGLES2
{
    /**
     * Compiles both sources and links them; must run on a thread with a current GL context.
     * Returns the program handle, or 0 if any stage fails.
     */
    public static int loadProgram(String vs, String fs)
    {
        // Both versions share one compile-and-link path; a change there affects ES 2 views too.
        return PSCESShaderGLES3.loadProgram(vs, fs);
    }
}
