package com.google.android.gms.analytics;

/** Stand-in for the analytics library: an event builder that only holds its category and action. */
public class HitBuilders {
	public static class EventBuilder {
		public String category, action;

		public EventBuilder setCategory(String category) {
			this.category = category;
			return this;
		}

		public EventBuilder setAction(String action) {
			this.action = action;
			return this;
		}
	}
}
