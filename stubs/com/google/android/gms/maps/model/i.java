// Stand-in for Google Play services' maps VisibleRegion (shrunk name model.i): field e = latLngBounds, the
// smallest bounds holding the map's visible area.
package com.google.android.gms.maps.model;

public final class i {

	public final LatLngBounds e;

	public i(LatLngBounds latLngBounds) {
		e = latLngBounds;
	}
}
