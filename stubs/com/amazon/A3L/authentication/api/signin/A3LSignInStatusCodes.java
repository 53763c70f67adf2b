// Stand-in for A3LSignInStatusCodes of Amazon's A3L Authentication SDK (not served here). The
// codes are Google's (the Google Sign-In half passes Google's on), so their names are those of
// play-services-basement's CommonStatusCodes.
package com.amazon.A3L.authentication.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class A3LSignInStatusCodes {
    private A3LSignInStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        return CommonStatusCodes.getStatusCodeString(statusCode);
    }
}
