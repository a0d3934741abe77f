/*
 * Holds the social login's state in static fields, with two helpers: checking whether the app
 * package is installed, and opening a read session.
 */
package com.kb.Carrom3D.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.Session;

/** Shared state of the social login. */
public class Utility {
	static final String FB_APP_PACKAGE = "com.facebook.katana";

	public static boolean fbNeedsLogin = false;
	public static String userName, userUID, fbRegisteredUserID;
	public static FriendsGetProfilePics model;

	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, which becomes
	 * false.
	 */
	public static boolean isFacebookAppInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo(FB_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static Session openFBSession(Activity activity, Session.StatusCallback callback) {
		// The callback is added before openForRead, so it hears the session's state changes from
		// the start.
		Session session = new Session();
		session.addCallback(callback);
		session.openForRead(null);
		return session;
	}
}
