// Stand-in for Google Play services' LocationServices: the location API handle, the geofencing API and the fused
// location client, all fed by Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}

	/** Registers the listener with LocationManager for GPS (when asked for) and network positions. */
	@SuppressWarnings("MissingPermission")
	static void requestUpdates(Context context, boolean gps, long minTime, float minDistance, LocationListener listener,
			Looper looper) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : gps ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER }) {
			if (manager.getAllProviders().contains(provider)) {
				manager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
			}
		}
	}

	static void removeUpdates(Context context, LocationListener listener) {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
	}
}
