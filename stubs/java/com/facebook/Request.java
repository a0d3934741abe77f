package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the social SDK's graph requests. The social service can't be reached from here, so
 * every request completes with an error.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	static Response unavailable() {
		return new Response(new FacebookRequestError("The social service is not available"), null);
	}

	/**
	 * This calls back synchronously, while the SDK runs the request asynchronously.
	 */
	public static Object executeMeRequestAsync(Session session, GraphUserCallback callback) {
		callback.onCompleted(null, unavailable());
		return null;
	}

	public static Object executeBatchAsync(Request... requests) {
		for (Request r : requests)
			if (r.callback != null)
				r.callback.onCompleted(unavailable());
		return null;
	}
}
