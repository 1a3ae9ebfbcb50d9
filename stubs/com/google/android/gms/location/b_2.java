// Stand-in for Google Play services' FusedLocationProviderClient (shrunk name location.b_2): hands on the positions
// Android's LocationManager reports (GPS and network for PRIORITY_HIGH_ACCURACY, network otherwise) to a
// LocationCallback (location.g).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class b_2 {

	private final Context context;
	private final Map<g, LocationListener> listeners = new HashMap<g, LocationListener>();

	b_2(Context context) {
		this.context = context;
	}

	/** requestLocationUpdates(LocationRequest, LocationCallback, Looper). */
	public void a(LocationRequest request, final g callback, Looper looper) {
		a(callback);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.a(new LocationResult(Collections.singletonList(location)));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(callback, listener);
		LocationServices.requestUpdates(context, request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY,
				request.interval, request.smallestDisplacement, listener, looper);
	}

	/** removeLocationUpdates(LocationCallback). */
	public void a(g callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			LocationServices.removeUpdates(context, listener);
		}
	}
}
