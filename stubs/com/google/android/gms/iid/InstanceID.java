// Stand-in for Google Play services' InstanceID: getToken makes a token for this app instance (per sender and
// scope) and keeps it in the app's preferences until it is deleted (InstanceIDListenerService deletes them on a
// token refresh).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SharedPreferences store;

	InstanceID(Context context) {
		store = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		synchronized (InstanceID.class) {
			String key = "token|" + authorizedEntity + "|" + scope;
			String token = store.getString(key, null);
			// Made on the device with no network call, so IOException is never thrown; the real
			// call contacts the server and blocks.
			if (token == null) {
				token = getId() + ":" + random(105);
				store.edit().putString(key, token).commit();
			}
			return token;
		}
	}

	private String getId() {
		String id = store.getString("id", null);
		if (id == null) {
			id = random(8);
			store.edit().putString("id", id).commit();
		}
		return id;
	}

	/** Drops the instance and its tokens; the next getToken makes new ones. */
	void deleteInstanceID() {
		synchronized (InstanceID.class) {
			store.edit().clear().commit();
		}
	}

	private static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
