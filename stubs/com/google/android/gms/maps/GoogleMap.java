// Stand-in for Google Play services' GoogleMap: keeps the map type, camera, markers and listeners (draws no
// circles), and calls the listeners when the code or a test acts on the map; the camera-idle listener is called
// (posted to the main thread) after each camera move; animateCamera ends at the same place at once.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;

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

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraIdleListener cameraIdleListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	/**
	 * Only keeps the flag; the real map throws SecurityException unless a location permission is
	 * granted, and then shows the user's location.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraIdleListener != null) {
					cameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	/**
	 * The options are dropped; the real map draws the circle and returns a handle to it.
	 */
	public Circle addCircle(CircleOptions options) {
		return new Circle();
	}

	/** Removes every marker and circle. */
	public void clear() {
		markers.clear();
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** The markers now on the map, oldest first. */
	public List<Marker> getMarkers() {
		// getMarkers, clickMarker and clickMap are not in the real GoogleMap; tests use them to
		// read markers and play taps.
		return new ArrayList<Marker>(markers);
	}

	/** A tap on the marker: the listener's answer; when it does not consume the tap, the map centres on the
	 * marker, as the real map does (the stand-in draws no info window). */
	public boolean clickMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return true;
		}
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		return false;
	}

	/** A tap on the map at the given point. */
	public void clickMap(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/** The projection for the current camera and the map view's size (the screen's size before layout). */
	public Projection getProjection() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		View view = fragment.getView();
		boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
		return new Projection(camera, laidOut ? view.getWidth() : metrics.widthPixels,
				laidOut ? view.getHeight() : metrics.heightPixels, metrics.density);
	}
}
