// Stand-in for Google Play services' FusedLocationProviderClient: hands on the positions
// Android's LocationManager reports (GPS and network for PRIORITY_HIGH_ACCURACY, network otherwise) to a
// LocationCallback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	private final Context context;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

	FusedLocationProviderClient(Context context) {
		this.context = context;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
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
		// Only priority, interval and smallest displacement are passed on; fastestInterval and
		// maxWaitTime are ignored, unlike the fused provider, which honours them.
		LocationServices.requestUpdates(context, request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY,
				request.interval, request.smallestDisplacement, listener, looper);
	}

	public void removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			LocationServices.removeUpdates(context, listener);
		}
	}
}
