// Stand-in for Google Play services' maps BitmapDescriptor: the image of a marker (the stand-in draws no marker
// images, so it holds nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
