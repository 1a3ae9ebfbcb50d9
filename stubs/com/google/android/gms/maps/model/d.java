// Stand-in for Google Play services' maps CircleOptions (shrunk name model.d): a(LatLng) center, b(int) fillColor,
// a(int) strokeColor, a(float) strokeWidth, a(double) radius in metres.
package com.google.android.gms.maps.model;

public class d {

	LatLng center;
	int fillColor;
	int strokeColor = 0xff000000;
	float strokeWidth = 10f;
	double radius;

	public d a(LatLng center) {
		this.center = center;
		return this;
	}

	public d b(int color) {
		fillColor = color;
		return this;
	}

	public d a(int color) {
		strokeColor = color;
		return this;
	}

	public d a(float width) {
		strokeWidth = width;
		return this;
	}

	public d a(double radius) {
		this.radius = radius;
		return this;
	}
}
