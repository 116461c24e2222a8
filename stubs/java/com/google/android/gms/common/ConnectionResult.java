package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served outside Google's repository):
 * the status codes GoogleApiAvailability returns.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
