// Stand-in for Google Play services' InstanceID under its shrunk name iid.a_2: c(Context) = getInstance,
// a(String, String, Bundle) = getToken.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class a_2 extends InstanceID {

	private a_2(Context context) {
		super(context);
	}

	public static a_2 c(Context context) {
		return new a_2(context);
	}

	public String a(String authorizedEntity, String scope, Bundle extras) throws IOException {
		return getToken(authorizedEntity, scope, extras);
	}
}
