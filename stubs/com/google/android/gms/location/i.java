// Stand-in for Google Play services' LocationServices under its shrunk name location.i:
// a(Activity) = getFusedLocationProviderClient(Activity).
package com.google.android.gms.location;

import android.app.Activity;

public class i {

	public static b_2 a(Activity activity) {
		return new b_2(activity);
	}
}
