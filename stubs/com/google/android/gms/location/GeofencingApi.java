// Stand-in for Google Play services' GeofencingApi: keeps the registered fences per PendingIntent and, for each
// position Android's LocationManager reports, sends that PendingIntent once with ENTER for the fences whose circle
// was entered and once with EXIT for those left (as far as each fence asks for it). The first position after
// registration counts as entering the fences it lies in when the initial trigger includes ENTER.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingApi {

	/**
	 * Held in this process only, so fences end with it; real registrations are kept by Play
	 * services and fire the PendingIntent after the app process dies.
	 */
	private final Map<PendingIntent, Registration> registrations = new HashMap<PendingIntent, Registration>();

	GeofencingApi() {
	}

	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
			PendingIntent pendingIntent) {
		Registration registration = registrations.get(pendingIntent);
		if (registration == null) {
			registration = new Registration(client.getContext().getApplicationContext(), pendingIntent);
			registrations.put(pendingIntent, registration);
			LocationServices.requestUpdates(registration.context, true, 0, 0, registration, Looper.getMainLooper());
		}
		registration.add(request);
		// Success is fixed here; the real call can report errors, such as geofencing being
		// unavailable, in its Status.
		return new PendingResult<Status>(new Status(0));
	}

	public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		Registration registration = registrations.remove(pendingIntent);
		if (registration != null) {
			LocationServices.removeUpdates(registration.context, registration);
		}
		return new PendingResult<Status>(new Status(0));
	}

	private class Registration implements LocationListener {
		final Context context;
		final PendingIntent pendingIntent;
		final Map<String, Geofence> fences = new LinkedHashMap<String, Geofence>();
		final Map<String, Long> registeredAt = new HashMap<String, Long>();
		final Map<String, Integer> initialTriggers = new HashMap<String, Integer>();
		final Map<String, Boolean> inside = new HashMap<String, Boolean>();

		Registration(Context context, PendingIntent pendingIntent) {
			this.context = context;
			this.pendingIntent = pendingIntent;
		}

		void add(GeofencingRequest request) {
			for (Geofence fence : request.geofences) {
				// A same id replaces a fence only within this PendingIntent; the real API replaces
				// a same-id fence registered under any PendingIntent of the app.
				fences.put(fence.requestId, fence);
				registeredAt.put(fence.requestId, SystemClock.elapsedRealtime());
				initialTriggers.put(fence.requestId, request.initialTrigger);
				inside.remove(fence.requestId);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			ArrayList<String> entered = new ArrayList<String>();
			ArrayList<String> exited = new ArrayList<String>();
			synchronized (GeofencingApi.this) {
				for (Iterator<Geofence> it = fences.values().iterator(); it.hasNext();) {
					Geofence fence = it.next();
					if (fence.expired(registeredAt.get(fence.requestId))) {
						it.remove();
						continue;
					}
					float[] distance = new float[1];
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude,
							fence.longitude, distance);
					boolean in = distance[0] <= fence.radius;
					Boolean was = inside.put(fence.requestId, in);
					int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
					boolean changed = was == null ? (initialTriggers.get(fence.requestId) & transition) != 0 : was != in;
					if (changed && (fence.transitionTypes & transition) != 0) {
						(in ? entered : exited).add(fence.requestId);
					}
				}
			}
			send(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
			send(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
		}

		private void send(int transition, ArrayList<String> ids, Location location) {
			if (ids.isEmpty()) {
				return;
			}
			Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
					.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids)
					.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
			try {
				pendingIntent.send(context, 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				synchronized (GeofencingApi.this) {
					registrations.remove(pendingIntent);
				}
				LocationServices.removeUpdates(context, this);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
