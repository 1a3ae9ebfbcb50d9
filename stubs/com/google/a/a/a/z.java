// Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android.MapBuilder, shrunk name z):
// builds the hit map of an event under GA v3's field keys (&t, &ec, &ea, &el, &ev).
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class z {

	private final Map<String, String> fields = new HashMap<String, String>();

	/** MapBuilder.createEvent(category, action, label, value); null arguments are left out. */
	public static z a(String category, String action, String label, Long value) {
		z builder = new z();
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

	/** MapBuilder.build(). */
	public Map<String, String> a() {
		return new HashMap<String, String>(fields);
	}
}
