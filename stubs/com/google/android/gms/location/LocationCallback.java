// Stand-in for Google Play services' LocationCallback: onLocationResult is called with each new position; the app overrides it.
package com.google.android.gms.location;

public class LocationCallback {

	public void onLocationResult(LocationResult result) {
	}
}
