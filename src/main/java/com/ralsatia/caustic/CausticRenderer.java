/*
 * Forwards each GLSurfaceView renderer callback to the native engine on the GL thread, passing the
 * surface size through unchanged; all drawing happens natively.
 */
package com.ralsatia.caustic;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class CausticRenderer implements GLSurfaceView.Renderer {
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		CausticNative.SurfaceCreated();
	}

	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		CausticNative.SurfaceChanged(width, height);
	}

	public final void onDrawFrame(GL10 gl) {
		CausticNative.DrawFrame();
	}
}
