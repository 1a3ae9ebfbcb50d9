// Stand-in for Google Play services' maps Circle (shrunk name model.c): a() = remove().
package com.google.android.gms.maps.model;

import java.util.Collection;

public class c {

	private final Collection<?> owner;
	private final LatLng center;
	private final double radius;

	public c(d options, Collection<?> owner) {
		this.owner = owner;
		center = options.center;
		radius = options.radius;
	}

	/** remove(): takes the circle off its map. */
	public void a() {
		owner.remove(this);
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
