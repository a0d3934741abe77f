package com.kb.Carrom3D;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

/**
 * The application: keeps a static application context for code that runs off the UI thread, and
 * reports screen views and events to the log (no analytics service is reachable).
 */
public class GlobalState extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// getAppContext returns null until this has run.
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public void sendScreenHit(String screenName) {
		Log.i("Carrom3D", "Screen: " + screenName);
	}

	public void sendEvent(HitBuilders.EventBuilder event) {
		// Only the event's category and action are logged; its other fields are not.
		Log.i("Carrom3D", "Event: " + event.category + " / " + event.action);
	}
}
