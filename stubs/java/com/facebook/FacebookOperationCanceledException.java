package com.facebook;

/** Stand-in for the social SDK's cancellation error. */
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
