/*
 * Stand-in for GooglePlayServicesNotAvailableException (com.google.android.gms.common), declared
 * by the ProviderInstaller stand-in so that the app's catch compiles; never thrown here, as the
 * stand-ins report Google Play services present.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
