// Stand-in for Google Play services' maps Marker: position, title, snippet and tag, on the map that holds it (the
// stand-in draws no info window).
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {

	private final Collection<?> owner;
	/**
	 * Fixed at creation; the real Marker has setters for position, title and snippet.
	 */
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

	/** Takes the marker off its map. */
	public void remove() {
		owner.remove(this);
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void hideInfoWindow() {
	}

	public Object getTag() {
		return tag;
	}
}
