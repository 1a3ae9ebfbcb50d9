// Stand-in for Google Play services' maps LatLngBounds: fields a = southwest, b = northeast (shrunk names).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng a;
	public final LatLng b;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		a = southwest;
		b = northeast;
	}
}
