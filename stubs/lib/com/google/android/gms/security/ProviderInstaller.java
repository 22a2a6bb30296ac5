/*
 * Stand-in for ProviderInstaller (com.google.android.gms.security), which updates the security
 * provider through Google Play services, a program on the phone that no host here has. The
 * stand-in treats the provider as up to date and does nothing.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
