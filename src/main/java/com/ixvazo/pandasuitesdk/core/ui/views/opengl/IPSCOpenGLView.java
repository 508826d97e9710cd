/*
 * Lets callers ask an OpenGL view to draw the file at a local path.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.opengl;

public interface IPSCOpenGLView {
	public void requestRender(String localURL);
}
