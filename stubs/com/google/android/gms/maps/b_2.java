// Stand-in for Google Play services' maps CameraUpdateFactory under its shrunk name maps.b_2:
// a(LatLng, float) = newLatLngZoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b_2 {

	public static CameraUpdate a(LatLng latLng, float zoom) {
		return CameraUpdateFactory.newLatLngZoom(latLng, zoom);
	}
}
