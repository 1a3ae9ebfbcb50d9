// Stand-in for Google Play services' maps CircleOptions: centre, fill and stroke colours,
// stroke width and radius in metres. The stand-in draws no circles, so it keeps
// none of them.
package com.google.android.gms.maps.model;

public class CircleOptions {

	public CircleOptions center(LatLng center) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	public CircleOptions radius(double radius) {
		return this;
	}
}
