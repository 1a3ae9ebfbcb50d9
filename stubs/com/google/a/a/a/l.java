// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android.EasyTracker, shrunk name l):
// one tracker for the whole process; hits stay on the device (see ak).
package com.google.a.a.a;

import android.content.Context;

public class l extends ak {

	private static l instance;

	/** EasyTracker.getInstance(Context): the process-wide tracker. */
	public static synchronized l a(Context context) {
		if (instance == null) {
			instance = new l();
		}
		return instance;
	}
}
