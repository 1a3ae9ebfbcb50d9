// Stand-in for Google Play services' GoogleMap: keeps the map type, camera, markers, circles and listeners, and calls
// the listeners when the code or a test acts on the map. Shrunk member names the code calls: a(CameraUpdate)
// moveCamera, b(CameraUpdate) animateCamera (ends at the same place at once), a(boolean) a map layer switch,
// b(boolean) setMyLocationEnabled, c() getMapType, d() getUiSettings. Every map a SupportMapFragment hands out is a
// maps.c, which adds the rest.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	final List<com.google.android.gms.maps.model.c> circles = new ArrayList<com.google.android.gms.maps.model.c>();
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean layerEnabled;
	private boolean myLocationEnabled;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/** getMapType(). */
	public int c() {
		return mapType;
	}

	/** A map layer switch (traffic, indoor or buildings; the shrunk name does not tell which). */
	public void a(boolean enabled) {
		layerEnabled = enabled;
	}

	/** setMyLocationEnabled(boolean). */
	public void b(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** getUiSettings(). */
	public UiSettings d() {
		return uiSettings;
	}

	/** moveCamera(CameraUpdate). */
	public void a(CameraUpdate update) {
		camera = update.applyTo(this);
		cameraMoved();
	}

	/** animateCamera(CameraUpdate). */
	public void b(CameraUpdate update) {
		a(update);
	}

	void cameraMoved() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new com.google.android.gms.maps.model.e(options, markers);
		markers.add(marker);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** The markers now on the map, oldest first. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** The circles now on the map, oldest first. */
	public List<com.google.android.gms.maps.model.c> getCircles() {
		return new ArrayList<com.google.android.gms.maps.model.c>(circles);
	}

	/** A tap on the marker: the listener's answer; when it does not consume the tap, the map centres on the
	 * marker and shows its info window, as the real map does. */
	public boolean clickMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return true;
		}
		marker.showInfoWindow();
		a(CameraUpdateFactory.newLatLng(marker.b()));
		return false;
	}

	/** A tap on the map at the given point. */
	public void clickMap(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/** The projection for the current camera and the map view's size (the screen's size before layout). */
	f projection() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		View view = fragment.getView();
		boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
		return new f(camera, laidOut ? view.getWidth() : metrics.widthPixels,
				laidOut ? view.getHeight() : metrics.heightPixels, metrics.density);
	}
}
