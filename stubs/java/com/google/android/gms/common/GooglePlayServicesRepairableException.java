package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: the services are present but need the user's
 * repair.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
    }
}
