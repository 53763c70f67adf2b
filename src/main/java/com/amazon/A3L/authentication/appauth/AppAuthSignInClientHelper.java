/*
 * Carries out the sign-in client operations over one prepared AuthorizationRequest: building the
 * browser intent, revoking access and signing out. Each path updates the static AuthStateManager
 * first and then hands off to AppAuthHelper for the asynchronous result.
 */
package com.amazon.A3L.authentication.appauth;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Future;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;

public class AppAuthSignInClientHelper {

    private final AuthorizationRequest authorizationRequest;
    private final Context appContext;
    private final AppAuthHelper appAuthHelper;

    public AppAuthSignInClientHelper(AuthorizationRequest authorizationRequest, Context appContext, AppAuthHelper appAuthHelper) {
        this.authorizationRequest = authorizationRequest;
        this.appContext = appContext;
        this.appAuthHelper = appAuthHelper;
    }

    /**
     * A new AuthorizationService is created on each call and stored in AuthStateManager.
     * getSignedInAccountFromIntent later reads it back for the token exchange, so this call must
     * come before the result intent is handled.
     */
    public Intent getSignInIntent() {
        AuthorizationService authorizationService = new AuthorizationService(appContext);
        AuthStateManager.setAuthorizationService(authorizationService);
        return authorizationService.getAuthorizationRequestIntent(authorizationRequest);
    }

    /**
     * The revoke request is started before saved data is cleared, so local state is dropped
     * whatever the HTTP result turns out to be.
     */
    public Task<Void> revokeAccess() {
        Future<Integer> statusCode = appAuthHelper.executeRevokeAccess();
        AuthStateManager.removeSavedAuthData();
        return appAuthHelper.handleRevokeAccessResponse(statusCode);
    }

    /**
     * Replaces the current AuthState with a new one that keeps only the service configuration, so
     * tokens are dropped while endpoints remain. Then it clears the preferences and zero-fills the
     * refresh token. A current state must already exist.
     */
    public Task<Void> signOut() {
        AuthorizationServiceConfiguration authServiceConfiguration = AuthStateManager.getCurrentState()
                                                                        .getAuthorizationServiceConfiguration();
        AuthStateManager.setCurrentState(new AuthState(authServiceConfiguration));
        AuthStateManager.removeSavedAuthData();
        AuthStateManager.resetRefreshToken();
        return appAuthHelper.handleSignOutResult(appContext);
    }
}
