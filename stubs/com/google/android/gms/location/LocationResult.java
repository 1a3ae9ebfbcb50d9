// Stand-in for Google Play services' LocationResult: the positions of one delivery; a() = getLastLocation.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

	private final List<Location> locations;

	LocationResult(List<Location> locations) {
		this.locations = locations;
	}

	public Location a() {
		return locations.isEmpty() ? null : locations.get(locations.size() - 1);
	}
}
