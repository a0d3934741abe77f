package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the social SDK's request dialog. The social service can't be reached, so showing it
 * reports an error to its listener.
 */
public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final OnCompleteListener listener;

	WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
	}

	/**
	 * Shows nothing, unlike the SDK's dialog; the listener gets an error at once.
	 */
	@Override
	public void show() {
		if (listener != null)
			listener.onComplete(null, new FacebookException("The social service is not available"));
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, listener);
		}
	}
}
