// Stand-in for Google Play services' Geofence: a circle with a request id, an expiry and the transitions to report.
package com.google.android.gms.location;

import android.os.SystemClock;

public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;

	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final long expirationDuration;
	final int transitionTypes;

	private Geofence(String requestId, double latitude, double longitude, float radius, long expirationDuration,
			int transitionTypes) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expirationDuration = expirationDuration;
		this.transitionTypes = transitionTypes;
	}

	public String getRequestId() {
		return requestId;
	}

	/** Given the registration time (elapsed realtime); a negative duration never expires. */
	boolean expired(long registeredAt) {
		return expirationDuration >= 0 && SystemClock.elapsedRealtime() - registeredAt > expirationDuration;
	}

	public static final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration = -1;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Geofence build() {
			// No checks here: the real build throws IllegalArgumentException when the request id,
			// region, transition types or expiration is unset; here an unset expiration means
			// never.
			return new Geofence(requestId, latitude, longitude, radius, expirationDuration, transitionTypes);
		}
	}
}
