// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (shrunk name d), thrown by
// ProviderInstaller.installIfNeeded (com.google.android.gms.d.a_2) when Play services are missing.
package com.google.android.gms.common;

public class d extends Exception {
}
