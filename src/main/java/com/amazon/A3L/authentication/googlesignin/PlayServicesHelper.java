package com.amazon.A3L.authentication.googlesignin;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

public class PlayServicesHelper {
    /**
     * This function will return a boolean value whether Google Play service is available or not in the device for sign in using Google SDK.
     *
     * @param context context Context of the callback activity
     * @return boolean value indicating the availability of Google play services
     */
    public boolean isGoogleSignPlayServicesAvailable(Context context) {
        // Only SUCCESS counts as available; every other status, and any exception thrown while
        // checking, yields false.
        try {
            int gmsAvailability = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
            return (gmsAvailability == com.google.android.gms.common.ConnectionResult.SUCCESS);
        } catch (Exception e) {
            return false;
        }
    }
}
