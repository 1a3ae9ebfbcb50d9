// Stand-in for Google Play services' maps Projection, Web Mercator with 256 dp tiles. Made from the camera and the map view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only getVisibleRegion is public here; the real Projection also converts between LatLng and
 * screen points.
 */
public final class Projection {

	private final int width;
	private final int height;
	private final double worldSize;
	private final double centerX;
	private final double centerY;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.width = width;
		this.height = height;
		worldSize = 256 * density * Math.pow(2, camera.zoom);
		centerX = x(camera.target.longitude);
		centerY = y(camera.target.latitude);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromCenterOffset(-width / 2f, height / 2f),
				fromCenterOffset(width / 2f, -height / 2f)));
	}

	/** The point dx, dy pixels away from the view's centre. */
	LatLng fromCenterOffset(double dx, double dy) {
		double wx = centerX + dx;
		double wy = centerY + dy;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize)))),
				wx / worldSize * 360 - 180);
	}

	private double x(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double y(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
