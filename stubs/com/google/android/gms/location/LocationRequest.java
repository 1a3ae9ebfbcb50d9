// Stand-in for Google Play services' LocationRequest: interval, fastest interval, maximum wait time,
// smallest displacement and priority.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority = 102;
	long interval = 3600000L;
	long fastestInterval = 600000L;
	long maxWaitTime;
	float smallestDisplacement;

	public LocationRequest setInterval(long millis) {
		// A negative interval is kept here; the real setter throws IllegalArgumentException.
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setMaxWaitTime(long millis) {
		maxWaitTime = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
