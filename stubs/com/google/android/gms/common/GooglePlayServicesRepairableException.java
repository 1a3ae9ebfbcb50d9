// Stand-in for Google Play services' GooglePlayServicesRepairableException, thrown by
// ProviderInstaller.installIfNeeded when Play services need an update.
package com.google.android.gms.common;

/**
 * No getConnectionStatusCode or getIntent here, unlike the real exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
