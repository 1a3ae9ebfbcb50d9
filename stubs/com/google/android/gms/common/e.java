// Stand-in for Google Play services' GooglePlayServicesRepairableException (shrunk name e), thrown by
// ProviderInstaller.installIfNeeded (com.google.android.gms.d.a_2) when Play services need an update.
package com.google.android.gms.common;

public class e extends Exception {
}
