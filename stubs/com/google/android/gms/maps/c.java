// Stand-in for Google Play services' GoogleMap under its shrunk name maps.c (the members StoreLocActivity calls):
// a() getCameraPosition, b() clear, e() getProjection, a(c.a_2) setOnCameraIdleListener, a(c.c_2)
// setOnMarkerClickListener, a(model.f) addMarker, a(model.d) addCircle. The camera-idle listener is called (posted to
// the main thread) after each camera move.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;

public class c extends GoogleMap {

	/** GoogleMap.OnCameraIdleListener: a() = onCameraIdle(). */
	public interface a_2 {
		void a();
	}

	/** GoogleMap.OnMarkerClickListener: a(model.e) = onMarkerClick(Marker). */
	public interface c_2 {
		boolean a(com.google.android.gms.maps.model.e marker);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private a_2 cameraIdleListener;

	c(SupportMapFragment fragment) {
		super(fragment);
	}

	/** getCameraPosition(). */
	public CameraPosition a() {
		return camera;
	}

	/** clear(): removes every marker and circle. */
	public void b() {
		markers.clear();
		circles.clear();
	}

	/** getProjection(). */
	public f e() {
		return projection();
	}

	/** setOnCameraIdleListener. */
	public void a(a_2 listener) {
		cameraIdleListener = listener;
	}

	/** setOnMarkerClickListener. */
	public void a(final c_2 listener) {
		setOnMarkerClickListener(listener == null ? null : new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return listener.a((com.google.android.gms.maps.model.e) marker);
			}
		});
	}

	/** addMarker(MarkerOptions). */
	public com.google.android.gms.maps.model.e a(com.google.android.gms.maps.model.f options) {
		return (com.google.android.gms.maps.model.e) addMarker(options);
	}

	/** addCircle(CircleOptions). */
	public com.google.android.gms.maps.model.c a(com.google.android.gms.maps.model.d options) {
		com.google.android.gms.maps.model.c circle = new com.google.android.gms.maps.model.c(options, circles);
		circles.add(circle);
		return circle;
	}

	@Override
	void cameraMoved() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraIdleListener != null) {
					cameraIdleListener.a();
				}
			}
		});
	}
}
