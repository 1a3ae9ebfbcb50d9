// Stand-in for Google Analytics v3's EasyTracker:
// one tracker for the whole process; hits stay on the device (see Tracker).
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	/** The process-wide tracker. */
	public static synchronized EasyTracker getInstance(Context context) {
		// The context is unused here; the real EasyTracker reads its settings through it.
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}
}
