// Stand-in for Google Play services' maps BitmapDescriptorFactory under its shrunk name model.b_2:
// a(int) = fromResource(int).
package com.google.android.gms.maps.model;

public final class b_2 {

	public static BitmapDescriptor a(int resourceId) {
		return BitmapDescriptorFactory.fromResource(resourceId);
	}
}
