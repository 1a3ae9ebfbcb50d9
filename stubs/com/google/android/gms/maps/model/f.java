// Stand-in for Google Play services' maps MarkerOptions under its shrunk name model.f: a(LatLng) position,
// a(String) title, b(String) snippet, a(BitmapDescriptor) icon.
package com.google.android.gms.maps.model;

public class f extends MarkerOptions {

	public f a(LatLng position) {
		this.position = position;
		return this;
	}

	public f a(String title) {
		this.title = title;
		return this;
	}

	public f b(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public f a(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
