// Stand-in for Google Analytics v3's MapBuilder:
// builds the hit map of an event under GA v3's field keys (&t, &ec, &ea, &el, &ev).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> fields = new HashMap<String, String>();

	/** An event hit of category, action, label and value; null arguments are left out. */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.set("&t", "event");
		builder.set("&ec", category);
		builder.set("&ea", action);
		builder.set("&el", label);
		builder.set("&ev", value == null ? null : value.toString());
		return builder;
	}

	private void set(String key, String value) {
		if (value != null) {
			fields.put(key, value);
		}
	}

	/** The hit map. */
	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
