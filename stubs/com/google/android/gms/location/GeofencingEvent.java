// Stand-in for Google Play services' GeofencingEvent: reads back the transition and the triggering fences that
// GeofencingApi put into the PendingIntent's fill-in intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

	static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
	static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";
	static final String EXTRA_ERROR_CODE = "gms_error_code";

	private final int errorCode;
	private final int transition;
	private final List<Geofence> triggeringGeofences;

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		triggeringGeofences = new ArrayList<Geofence>();
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
		if (ids != null) {
			for (String id : ids) {
				triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return intent == null ? null : new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	/**
	 * EXTRA_LOCATION is never read; the real event also returns it from getTriggeringLocation.
	 */
	public List<Geofence> getTriggeringGeofences() {
		return triggeringGeofences;
	}
}
