// Stand-in for Google Play services' SupportMapFragment: a support Fragment with a plain (empty) view that hands its
// map to getMapAsync's callback, on the main thread after the call returns.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap(this);
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * Callable from any thread here; the real method must be called on the main thread.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
