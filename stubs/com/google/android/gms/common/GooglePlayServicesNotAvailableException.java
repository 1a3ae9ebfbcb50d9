// Stand-in for Google Play services' GooglePlayServicesNotAvailableException, thrown by
// ProviderInstaller.installIfNeeded when Play services are missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
