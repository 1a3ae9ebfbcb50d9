// Stand-in for Google Play services' maps OnMapReadyCallback under its shrunk name maps.e: a(c) = onMapReady.
package com.google.android.gms.maps;

public interface e {
	void a(c map);
}
