// Stand-in for Google Play services' maps UiSettings: on/off switches of the map's own controls (zoom controls,
// my-location button, indoor level picker, map toolbar, compass). The stand-in draws no controls; it keeps the switches.
package com.google.android.gms.maps;

public final class UiSettings {

	/**
	 * No getters here; the real UiSettings can read each switch back.
	 */
	private final boolean[] enabled = { true, true, true, true, true };

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean on) {
		enabled[0] = on;
	}

	public void setMyLocationButtonEnabled(boolean on) {
		enabled[1] = on;
	}

	public void setIndoorLevelPickerEnabled(boolean on) {
		enabled[2] = on;
	}

	public void setMapToolbarEnabled(boolean on) {
		enabled[3] = on;
	}

	public void setCompassEnabled(boolean on) {
		enabled[4] = on;
	}
}
