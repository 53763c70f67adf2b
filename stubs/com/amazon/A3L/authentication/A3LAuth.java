// Stand-in for A3LAuth of Amazon's A3L Authentication SDK (A3LAuthentication-1.1.0.aar, not
// served here; the SDK's helpers in src/main/java/com/amazon/A3L are the first commit's). init
// sets up the AppAuth half (Google's OAuth endpoints, the app's client id) and chooses the
// solution: Google Sign-In where Play services are available, AppAuth elsewhere or, when asked,
// on all devices (api.signin.A3LSignIn hands on to the helpers of the chosen one).
package com.amazon.A3L.authentication;

import android.net.Uri;

import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.common.api.CommonStatusCodes;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

public final class A3LAuth {
    private static boolean appAuthOnAllDevices;

    private A3LAuth() {
    }

    /** clientIdPrefix: the app's OAuth client id without ".apps.googleusercontent.com". */
    public static void init(String clientIdPrefix, boolean appAuthOnAllDevices) throws APIException {
        if (clientIdPrefix == null || clientIdPrefix.isEmpty()) {
            throw new APIException(CommonStatusCodes.DEVELOPER_ERROR);
        }
        A3LAuth.appAuthOnAllDevices = appAuthOnAllDevices;
        AuthStateManager.setAppClientId(clientIdPrefix);
        AuthStateManager.setCurrentState(new AuthState(new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
                Uri.parse("https://oauth2.googleapis.com/token"))));
    }

    public static boolean isAppAuthOnAllDevices() {
        return appAuthOnAllDevices;
    }

    /** The OAuth client id of a backend server that ID tokens are meant for; the app names none. */
    public static String getServerClientId() {
        return null;
    }
}
