// Stand-in for Google Play services' ProviderInstaller: the platform's own TLS provider is used as it is, so installing does nothing.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {

	/**
	 * Never throws, unlike the real one lacking Play services.
	 */
	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
	}
}
