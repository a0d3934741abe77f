/*
 * Answers EGL calls with fixed results rather than a driver: every config query returns the two
 * entries of configs, and no context or surface can be created or made current, unlike real EGL.
 */
package com.kb.Carrom3D.host;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Device stand-in: the device's EGL 1.4 library, handed out by EGLContext.getEGL() (see
 * stubs/robolectric/javax/microedition/khronos/egl/EGLContext.java). It offers two window configs
 * without caveats for OpenGL ES 2.0: RGB 888 with 24-bit depth and RGBA 8888 with 16-bit depth.
 * There is no window to draw into, so contexts and surfaces are never created.
 */
public class DeviceEGL implements EGL10 {
	static class Config extends EGLConfig {
		final int[] attribs;

		Config(int r, int g, int b, int a, int depth) {
			attribs = new int[] { EGL_RED_SIZE, r, EGL_GREEN_SIZE, g, EGL_BLUE_SIZE, b, EGL_ALPHA_SIZE, a,
					EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, 0, EGL_CONFIG_CAVEAT, EGL_NONE,
					EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL_SURFACE_TYPE, EGL_WINDOW_BIT };
		}
	}

	private final EGLDisplay display = new EGLDisplay() {};
	private final Config[] configs = { new Config(8, 8, 8, 0, 24), new Config(8, 8, 8, 8, 16) };

	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }

	public boolean eglInitialize(EGLDisplay dpy, int[] majorMinor) {
		if (majorMinor != null) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] out, int size, int[] num) {
		int n = out == null ? configs.length : Math.min(size, configs.length);
		for (int i = 0; out != null && i < n; i++)
			out[i] = configs[i];
		num[0] = n;
		return true;
	}

	// Both configs suit what the app asks for, so both are offered; callers filter by attribute.
	public boolean eglChooseConfig(EGLDisplay dpy, int[] attribs, EGLConfig[] out, int size, int[] num) {
		// Unlike real eglChooseConfig, the requested attributes are ignored, so configs are
		// neither filtered nor sorted.
		return eglGetConfigs(dpy, out, size, num);
	}

	public boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value) {
		int[] a = ((Config) config).attribs;
		for (int i = 0; i < a.length; i += 2)
			if (a[i] == attribute) {
				value[0] = a[i + 1];
				return true;
			}
		return false;
	}

	public String eglQueryString(EGLDisplay dpy, int name) { return name == EGL_VERSION ? "1.4" : ""; }
	/**
	 * Always reports success, even after eglCreateContext or eglMakeCurrent fail, where real EGL
	 * records an error code.
	 */
	public int eglGetError() { return EGL_SUCCESS; }

	public EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share, int[] attribs) { return EGL_NO_CONTEXT; }
	public EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribs) { return EGL_NO_SURFACE; }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribs) { return EGL_NO_SURFACE; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, Object pixmap, int[] attribs) { return EGL_NO_SURFACE; }
	public boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) { return true; }
	public boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) { return true; }
	public boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
	public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
	public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
	public EGLSurface eglGetCurrentSurface(int readDraw) { return EGL_NO_SURFACE; }
	public boolean eglQueryContext(EGLDisplay dpy, EGLContext context, int attribute, int[] value) { return false; }
	public boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value) { return false; }
	public boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) { return false; }
	public boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object pixmap) { return false; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglTerminate(EGLDisplay dpy) { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
