// Stand-in for Google Play services' maps Marker, with the shrunk member names the code calls: a() remove,
// a(Object) setTag, b() getPosition, e() hideInfoWindow (the stand-in draws no info window), f() getTag.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {

	private final Collection<?> owner;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private Object tag;

	public Marker(MarkerOptions options, Collection<?> owner) {
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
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

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** hideInfoWindow(). */
	public void e() {
	}

	/** getTag(). */
	public Object f() {
		return tag;
	}
}
