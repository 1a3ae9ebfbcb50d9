// Stand-in for Google Play services' maps UiSettings: five on/off switches of the map's own controls, under their
// shrunk names a..e (probably zoom controls, compass, my-location button, indoor level picker, map toolbar). The
// stand-in draws no controls; it keeps the switches.
package com.google.android.gms.maps;

public final class UiSettings {

	private final boolean[] enabled = { true, true, true, true, true };

	UiSettings() {
	}

	public void a(boolean on) {
		enabled[0] = on;
	}

	public void b(boolean on) {
		enabled[1] = on;
	}

	public void c(boolean on) {
		enabled[2] = on;
	}

	public void d(boolean on) {
		enabled[3] = on;
	}

	public void e(boolean on) {
		enabled[4] = on;
	}
}
