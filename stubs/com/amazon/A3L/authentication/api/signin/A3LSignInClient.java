// Stand-in for A3LSignInClient of Amazon's A3L Authentication SDK (not served here): hands each
// call on to the client of the solution A3LSignIn chose, Google Sign-In's or the SDK's AppAuth
// helper.
package com.amazon.A3L.authentication.api.signin;

import android.content.Intent;

import com.amazon.A3L.authentication.appauth.AppAuthSignInClientHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;

public class A3LSignInClient {
    private final GoogleSignInClient googleSignInClient;
    private final AppAuthSignInClientHelper appAuthSignInClientHelper;

    public A3LSignInClient(AppAuthSignInClientHelper appAuthSignInClientHelper) {
        this.googleSignInClient = null;
        this.appAuthSignInClientHelper = appAuthSignInClientHelper;
    }

    A3LSignInClient(GoogleSignInClient googleSignInClient) {
        this.googleSignInClient = googleSignInClient;
        this.appAuthSignInClientHelper = null;
    }

    public Intent getSignInIntent() {
        return googleSignInClient != null ? googleSignInClient.getSignInIntent()
                : appAuthSignInClientHelper.getSignInIntent();
    }

    public Task<Void> signOut() {
        return googleSignInClient != null ? googleSignInClient.signOut() : appAuthSignInClientHelper.signOut();
    }
}
