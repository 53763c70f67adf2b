/*
 * Entry point for the AppAuth sign-in flow. getA3LSignInClient builds the authorization request
 * from the options and primes AuthStateManager with the request, the context and encrypted
 * preferences. getSignedInAccountFromIntent later parses the browser result and records it in the
 * shared AuthState. It then runs an AppAuthSignInService token exchange on its own executor. It
 * reads back the context stored here and the AuthorizationService stored by the client's
 * getSignInIntent, so the calls must come in that order.
 */
package com.amazon.A3L.authentication.appauth;

import net.openid.appauth.AuthorizationRequest;

import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

public class AppAuthSignInHelper {

    private final AppAuthSignInOptionsHelper appAuthSignInOptionsHelper;
    private final AppAuthHelper appAuthHelper;

    public AppAuthSignInHelper(AppAuthSignInOptionsHelper appAuthSignInOptionsHelper, AppAuthHelper appAuthHelper) {
        this.appAuthSignInOptionsHelper = appAuthSignInOptionsHelper;
        this.appAuthHelper = appAuthHelper;
    }

    /**
     * The request is stored in AuthStateManager so that the account helper can later read the
     * requested scopes from it. The client is given a new AppAuthHelper, not the one injected
     * here.
     */
    public A3LSignInClient getA3LSignInClient(Context context, A3LSignInOptions signInOptions) {
        AuthorizationRequest authorizationRequest = appAuthSignInOptionsHelper.fetchAuthorizationRequest(signInOptions);
        AuthStateManager.setAuthorizationRequest(authorizationRequest);
        AuthStateManager.setContext(context);
        AuthStateManager.createEncryptedSharedPreferences(context);
        AppAuthSignInClientHelper appAuthSignInClientHelper =
                new AppAuthSignInClientHelper(authorizationRequest, context, new AppAuthHelper());
        return new A3LSignInClient(appAuthSignInClientHelper);
    }

    public A3LSignInAccount getLastSignedInAccount() {
        return AuthStateManager.getLastSignedInAccount();
    }

    /**
     * Both the response and the exception are read from the intent. Updating the auth state needs
     * a current AuthState, which fetchAuthorizationRequest sets.
     */
    public Task<A3LSignInAccount> getSignedInAccountFromIntent(Intent intent) {
        Context context = AuthStateManager.getContext();
        AuthorizationResponse authResponse = appAuthHelper.getAuthorizationResponse(intent);
        AuthorizationException authException = appAuthHelper.getAuthorizationException(intent);
        appAuthHelper.updateAuthState(authResponse, authException);
        AuthorizationService authorizationService = AuthStateManager.getAuthorizationService();
        AppAuthSignInAccountHelper appAuthSignInAccountHelper = new AppAuthSignInAccountHelper();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Task<A3LSignInAccount> task = new AppAuthSignInService(authResponse,
                                        authException,
                                        authorizationService,
                                        context,
                                        appAuthSignInAccountHelper,
                                        executorService).getTask();
        // The executor carries the user-info fetch. Shutting it down once the task completes,
        // whether it succeeds or fails, lets its thread exit.
        task.addOnCompleteListener(completedTask -> executorService.shutdown());
        return task;
    }
}
