// Stand-in for Google Play services' LocationRequest: a(long) setInterval, c(long) setFastestInterval,
// b(long) setMaxWaitTime, a(float) setSmallestDisplacement, a(int) setPriority.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority = 102;
	long interval = 3600000L;
	long fastestInterval = 600000L;
	long maxWaitTime;
	float smallestDisplacement;

	public LocationRequest a(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest c(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest b(long millis) {
		maxWaitTime = millis;
		return this;
	}

	public LocationRequest a(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest a(int priority) {
		this.priority = priority;
		return this;
	}
}
