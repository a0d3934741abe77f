package com.kb.Carrom3D.host;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Device stand-in: the device this app runs on reports OpenGL ES 2.0, as every device the app
 * is made for does. Registered in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {
	@Override
	protected ConfigurationInfo getDeviceConfigurationInfo() {
		ConfigurationInfo info = new ConfigurationInfo();
		// Only the GL ES version is filled in.
		info.reqGlEsVersion = 0x20000;
		return info;
	}
}
