// Stand-in for Google Analytics v3's Tracker:
// keeps every hit it is sent, in order; nothing is sent off the device.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Records a copy of the hit. */
	public void send(Map<String, String> hit) {
		sentHits.add(new HashMap<String, String>(hit));
	}

	/** The hits sent so far, oldest first (live list; a test may clear it). */
	public List<Map<String, String>> getSentHits() {
		return sentHits;
	}
}
