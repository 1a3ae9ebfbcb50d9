// Stand-in for Google Play services' ProviderInstaller (com.google.android.gms.security.ProviderInstaller, shrunk
// name d.a_2): the platform's own TLS provider is used as it is, so installing does nothing.
package com.google.android.gms.d;

import android.content.Context;

public class a_2 {

	/** ProviderInstaller.installIfNeeded(Context). */
	public static void a(Context context) throws com.google.android.gms.common.e, com.google.android.gms.common.d {
	}
}
