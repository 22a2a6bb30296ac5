/*
 * Stand-in for ConnectionResult (com.google.android.gms.common) of Google Play services, which
 * no host here has: only the result code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
