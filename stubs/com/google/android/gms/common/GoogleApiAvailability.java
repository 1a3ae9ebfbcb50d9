// Stand-in for Google Play services' GoogleApiAvailability: Play services count as present and up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		// Fixed here; the real call checks the device.
		return ConnectionResult.SUCCESS;
	}

	/** Missing (1), out of date (2) and disabled (3) are the errors a user can resolve. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		// requestCode is ignored; the real dialog offers the fix.
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
