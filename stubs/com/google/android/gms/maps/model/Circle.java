// Stand-in for Google Play services' maps Circle. The stand-in draws no
// circles, so there is nothing to take off the map.
package com.google.android.gms.maps.model;

public class Circle {

	public void remove() {
	}
}
