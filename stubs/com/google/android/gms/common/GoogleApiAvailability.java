// Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base, not served
// here): Play services report available (the sign-in stand-ins in auth.api.signin take their place).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Play services are never missing here, so no error has a fix for the user to make. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
