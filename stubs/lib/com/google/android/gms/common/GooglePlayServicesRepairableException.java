/*
 * Stand-in for GooglePlayServicesRepairableException (com.google.android.gms.common), declared
 * by the ProviderInstaller stand-in so that the app's catch compiles; never thrown here, as the
 * stand-ins report Google Play services present and up to date.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
