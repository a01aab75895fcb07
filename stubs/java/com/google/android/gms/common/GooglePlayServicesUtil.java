package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: with the services present no error
 * is recoverable, and an error code is described by its number.
 */
public class GooglePlayServicesUtil {
    /**
     * Always false; the library says true for some codes.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static String getErrorString(int errorCode) {
        return "Google Play services error " + errorCode;
    }
}
