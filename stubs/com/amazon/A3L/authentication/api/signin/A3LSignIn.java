// Stand-in for A3LSignIn of Amazon's A3L Authentication SDK (not served here). getClient chooses
// the solution: Google Sign-In through the SDK's googlesignin helpers where Play
// services are available, else the SDK's AppAuth helpers; the other calls go the same way.
package com.amazon.A3L.authentication.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.authentication.appauth.AppAuthHelper;
import com.amazon.A3L.authentication.appauth.AppAuthSignInHelper;
import com.amazon.A3L.authentication.appauth.AppAuthSignInOptionsHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleAuthHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleSignInOptionsHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;

public final class A3LSignIn {
    private static final GoogleAuthHelper googleAuthHelper = new GoogleAuthHelper();
    private static final AppAuthSignInHelper appAuthSignInHelper =
            new AppAuthSignInHelper(new AppAuthSignInOptionsHelper(), new AppAuthHelper());
    private static boolean useAppAuth;

    private A3LSignIn() {
    }

    public static A3LSignInClient getClient(Activity activity, A3LSignInOptions options) {
        useAppAuth = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS;
        if (useAppAuth) {
            return appAuthSignInHelper.getA3LSignInClient(activity, options);
        }
        return new A3LSignInClient(googleAuthHelper.fetchGoogleSignInClient(activity,
                new GoogleSignInOptionsHelper().fetchGoogleSignInOptions(options)));
    }

    public static A3LSignInAccount getLastSignedInAccount(Context context) {
        if (useAppAuth) {
            return appAuthSignInHelper.getLastSignedInAccount();
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        try {
            return account == null ? null : googleAuthHelper.getA3LSignInAccount(account);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Task<A3LSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (useAppAuth) {
            return appAuthSignInHelper.getSignedInAccountFromIntent(data);
        }
        return googleAuthHelper.fetchA3LSignInAccountTask(GoogleSignIn.getSignedInAccountFromIntent(data));
    }
}
