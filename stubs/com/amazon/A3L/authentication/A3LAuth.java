// Stand-in for A3LAuth of Amazon's A3L Authentication SDK (A3LAuthentication-1.1.0.aar, not
// served here; the SDK's helpers in src/main/java/com/amazon/A3L are the first commit's). init
// sets up the AppAuth half (Google's OAuth endpoints, the app's client id). This stand-in hands
// on to Google Sign-In wherever Play services are available and to AppAuth elsewhere
// (api.signin.A3LSignIn); it does not run AppAuth on all devices, which needs a browser and
// Google's servers, so the second argument of init is not used here.
package com.amazon.A3L.authentication;

import android.net.Uri;

import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.common.api.CommonStatusCodes;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

public final class A3LAuth {
    private A3LAuth() {
    }

    /** clientIdPrefix: the app's OAuth client id without ".apps.googleusercontent.com". */
    public static void init(String clientIdPrefix, boolean appAuthOnAllDevices) throws APIException {
        if (clientIdPrefix == null || clientIdPrefix.isEmpty()) {
            throw new APIException(CommonStatusCodes.DEVELOPER_ERROR);
        }
        AuthStateManager.setAppClientId(clientIdPrefix);
        AuthStateManager.setCurrentState(new AuthState(new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
                Uri.parse("https://oauth2.googleapis.com/token"))));
    }

    /** The OAuth client id of a backend server that ID tokens are meant for; the app names none. */
    public static String getServerClientId() {
        return null;
    }
}
