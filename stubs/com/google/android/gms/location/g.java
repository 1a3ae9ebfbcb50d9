// Stand-in for Google Play services' LocationCallback (shrunk name location.g): a(LocationResult) =
// onLocationResult, called with each new position; the app overrides it.
package com.google.android.gms.location;

public class g {

	public void a(LocationResult result) {
	}
}
