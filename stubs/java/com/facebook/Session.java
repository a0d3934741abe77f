package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the social SDK's session. There is no social app to sign in with, so no session
 * is ever active and an attempt to open one fails.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
	}

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/**
	 * Always null here, while the SDK returns the active session it holds.
	 */
	public static Session getActiveSession() {
		return null;
	}

	public static void saveSession(Session session, Bundle bundle) {
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	public void closeAndClearTokenInformation() {
		close();
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Fails at once, where the SDK would start a login.
	 */
	public void openForRead(OpenRequest request) {
		setState(SessionState.CLOSED_LOGIN_FAILED);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback cb : new ArrayList<StatusCallback>(callbacks))
			cb.call(this, state, null);
	}
}
