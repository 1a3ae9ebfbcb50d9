// Stand-in for Google Play services' maps Marker under its shrunk name model.e: adds c() getTitle and
// d() getSnippet to the members of Marker.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class e extends Marker {

	public e(MarkerOptions options, Collection<?> owner) {
		super(options, owner);
	}

	public String c() {
		return title;
	}

	public String d() {
		return snippet;
	}
}
