// Stand-in for Google Play services' maps CameraPosition: field a = target (shrunk name) and the zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraPosition {

	public final LatLng a;
	public final float zoom;

	CameraPosition(LatLng target, float zoom) {
		a = target;
		this.zoom = zoom;
	}
}
