// Stand-in for Google Play services' maps CircleOptions (shrunk name model.d): a(LatLng) center, b(int) fillColor,
// a(int) strokeColor, a(float) strokeWidth, a(double) radius in metres. The stand-in draws no circles, so it keeps
// none of them.
package com.google.android.gms.maps.model;

public class d {

	public d a(LatLng center) {
		return this;
	}

	public d b(int color) {
		return this;
	}

	public d a(int color) {
		return this;
	}

	public d a(float width) {
		return this;
	}

	public d a(double radius) {
		return this;
	}
}
