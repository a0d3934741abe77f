package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Device stand-in for the platform's native GL10 wrapper, which loads its native library when
 * the class loads. EGL10's constant EGL_NO_CONTEXT builds one, so reading any EGL10 constant
 * object (EGL_DEFAULT_DISPLAY, EGL_NO_CONTEXT, ...) would fail without this copy, which the test
 * class path puts ahead of android-all's (javax.* classes, EGL10 among them, load outside
 * Robolectric's sandbox). DeviceEGL never makes a context current, so no GL call reaches it.
 */
public class GLImpl implements GL {
}
