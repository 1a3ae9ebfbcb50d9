// Stand-in for Google Play services' maps Marker, with the shrunk member names the code calls: a() remove,
// a(Object) setTag, b() getPosition, e() hideInfoWindow, f() getTag. Every marker a map makes is a model.e.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {

	private final Collection<?> owner;
	final LatLng position;
	final String title;
	final String snippet;
	private final BitmapDescriptor icon;
	private Object tag;
	private boolean infoWindowShown;

	Marker(MarkerOptions options, Collection<?> owner) {
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	/** remove(): takes the marker off its map. */
	public void a() {
		owner.remove(this);
	}

	/** setTag(Object). */
	public void a(Object tag) {
		this.tag = tag;
	}

	/** getPosition(). */
	public LatLng b() {
		return position;
	}

	/** hideInfoWindow(). */
	public void e() {
		infoWindowShown = false;
	}

	/** getTag(). */
	public Object f() {
		return tag;
	}

	/** Shown by the map when a click on the marker is not consumed by the app's listener. */
	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
