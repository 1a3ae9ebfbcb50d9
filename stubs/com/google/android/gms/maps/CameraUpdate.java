// Stand-in for Google Play services' maps CameraUpdate: a new target and/or zoom, or a scroll by screen pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final float scrollX;
	private final float scrollY;

	CameraUpdate(LatLng target, float zoom, float scrollX, float scrollY) {
		this.target = target;
		this.zoom = zoom;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}

	/** The camera after this update; zoom is kept within 2..21. */
	CameraPosition applyTo(GoogleMap map) {
		CameraPosition from = map.camera;
		LatLng to = target != null ? target : from.target;
		if (scrollX != 0 || scrollY != 0) {
			to = map.getProjection().fromCenterOffset(scrollX, scrollY);
		}
		// Fixed zoom limits of 2 to 21; the real map's limits vary with map type and place.
		return new CameraPosition(to, Float.isNaN(zoom) ? from.zoom : Math.max(2f, Math.min(21f, zoom)));
	}
}
