package com.kb.Carrom3D.host;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Device stand-in: GLSurfaceView's render thread. No thread is started; the main looper plays
 * it. While the view is resumed, each frame (16 ms of the looper's clock) first runs the queued
 * events, then creates and sizes the surface once (the view's size, or 800x480 before layout)
 * and draws. Events queued while paused still run, as on a device. The GL10 handed to the
 * renderer passes each call to the GLES20 method of the same name and parameters (none: a
 * default value). Registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowDeviceGLSurfaceView extends ShadowGLSurfaceView {
	static final long FRAME_MS = 16;

	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					if (m.getDeclaringClass() == Object.class)
						return m.getName().equals("equals") ? proxy == args[0]
								: m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GL10 stand-in";
					Method es2;
					try {
						es2 = GLES20.class.getMethod(m.getName(), m.getParameterTypes());
					} catch (NoSuchMethodException e) {
						Class<?> t = m.getReturnType();
						return t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
					}
					try {
						return es2.invoke(null, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
			});

	@RealObject private GLSurfaceView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayList<Runnable> events = new ArrayList<>();
	private GLSurfaceView.Renderer renderer;
	private boolean resumed, created, sized, scheduled;
	private int width, height;

	public GLSurfaceView.Renderer getRenderer() {
		return renderer;
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		// A second call replaces the renderer, where GLSurfaceView throws IllegalStateException.
		this.renderer = renderer;
	}

	@Implementation
	protected void onResume() {
		resumed = true;
		schedule();
	}

	@Implementation
	protected void onPause() {
		resumed = false;
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		events.add(r);
		schedule();
	}

	@Implementation
	protected void requestRender() {
		schedule();
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		width = w;
		height = h;
		sized = false;
		schedule();
	}

	private void schedule() {
		if (!scheduled) {
			scheduled = true;
			main.postDelayed(frame, FRAME_MS);
		}
	}

	private final Runnable frame = new Runnable() {
		public void run() {
			scheduled = false;
			while (!events.isEmpty())
				events.remove(0).run();
			if (!resumed || renderer == null)
				return;
			if (!created) {
				created = true;
				// The config argument is null, where GLSurfaceView passes the EGLConfig it chose.
				renderer.onSurfaceCreated(gl, null);
			}
			if (!sized) {
				sized = true;
				boolean laidOut = view.getWidth() > 0 && view.getHeight() > 0;
				int w = width > 0 ? width : laidOut ? view.getWidth() : 800;
				int h = height > 0 ? height : laidOut ? view.getHeight() : 480;
				renderer.onSurfaceChanged(gl, w, h);
			}
			renderer.onDrawFrame(gl);
			// Render mode is not consulted: while resumed, each frame schedules the next.
			schedule();
		}
	};
}
