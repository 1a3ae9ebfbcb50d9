// Stand-in for Google Play services' maps CameraUpdateFactory: newLatLng, newLatLngZoom, scrollBy.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only three of the real factory's methods are offered.
 */
public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, 0, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, 0, 0);
	}

	/** Moves the camera by screen pixels: positive x to the right, positive y down. */
	public static CameraUpdate scrollBy(float xPixel, float yPixel) {
		return new CameraUpdate(null, Float.NaN, xPixel, yPixel);
	}
}
