package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

import com.kb.Carrom3D.host.DeviceEGL;

/**
 * Device stand-in for the platform class of this name: getEGL() hands out the device's EGL
 * (com.kb.Carrom3D.host.DeviceEGL) instead of loading the native EGL library. Robolectric never
 * loads javax.* classes into its sandbox, so no shadow can reach this class; the test class path
 * puts this copy ahead of android-all's.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new DeviceEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
