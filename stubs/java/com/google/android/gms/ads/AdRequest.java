package com.google.android.gms.ads;

/** Stand-in for the ads library's request: it carries the test devices and nothing is ever served. */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	public static class Builder {
		/**
		 * Ignores the id; the library records it.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
