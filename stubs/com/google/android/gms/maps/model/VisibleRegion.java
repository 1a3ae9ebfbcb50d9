// Stand-in for Google Play services' maps VisibleRegion: latLngBounds, the smallest bounds holding the map's visible area.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	/**
	 * Takes only the bounds; the real constructor also takes the four corner points.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
