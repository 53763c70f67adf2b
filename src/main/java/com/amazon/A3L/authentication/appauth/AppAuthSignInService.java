/*
 * Completes a sign-in after the browser returns. If an authorization error came back, the task
 * fails at once with APIException 12501. Otherwise the authorization code is exchanged for tokens
 * through AuthorizationService. The exchange callback stores the refresh token and fetches user
 * info on the supplied executor with the access token. It then builds the account through
 * AppAuthSignInAccountHelper, saves it via AuthStateManager and resolves the task. Every outcome
 * goes through one TaskCompletionSource, which getTask creates before the exchange starts.
 */
package com.amazon.A3L.authentication.appauth;

import android.content.Context;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign in service implementation.
 */
public class AppAuthSignInService {

    private final Context context;
    private final AuthorizationResponse authorizationResponse;
    private final AuthorizationException authorizationException;
    private final AuthorizationService authorizationService;
    private final AppAuthSignInAccountHelper appAuthSignInAccountHelper;
    private final ExecutorService executorService;
    /**
     * Not final because getTask creates it; the exchange callback reads it, so it is always set
     * before the token request goes out.
     */
    private TaskCompletionSource<A3LSignInAccount> taskCompletionSource;

    public AppAuthSignInService(AuthorizationResponse authorizationResponse,
                                AuthorizationException authorizationException,
                                AuthorizationService authorizationService,
                                Context context,
                                AppAuthSignInAccountHelper appAuthSignInAccountHelper,
                                ExecutorService executorService) {
        this.authorizationResponse = authorizationResponse;
        this.authorizationException = authorizationException;
        this.authorizationService = authorizationService;
        this.context = context;
        this.appAuthSignInAccountHelper = appAuthSignInAccountHelper;
        this.executorService = executorService;
    }

    /**
     * The serialized token response supplies the tokens and scope, and the user-info body, parsed
     * as JSON, supplies the subject and profile fields.
     */
    private A3LSignInAccount fetchAccount(TokenResponse tokenExchangeResponse) throws
                                                                           InterruptedException,
                                                                           ExecutionException,
                                                                           JSONException {
        JSONObject authResponse = tokenExchangeResponse.jsonSerialize();
        String userInfo = fetchUserInfo(authResponse);
        JSONObject idToken = new JSONObject(userInfo);
        return appAuthSignInAccountHelper.getA3LSignInAccount(idToken, authResponse);
    }

    /**
     * When A3LAuth has a server client id, it is added as an "audience" parameter to the
     * code-for-token request; otherwise no extra parameters are sent.
     */
    private TokenRequest fetchTokenRequest() {
        String audience = A3LAuth.getServerClientId();

        if (audience != null) {
            Map<String, String> additionalParameters = new HashMap<>();
            additionalParameters.put("audience", audience);
            return this.authorizationResponse.createTokenExchangeRequest(additionalParameters);
        } else {
            return this.authorizationResponse.createTokenExchangeRequest();
        }
    }

    /**
     * The token is held as a char array so it can be overwritten. The finally block zero-fills it
     * on every path and falls back to an empty array if reading it fails. The same array is passed
     * to UserInfoFetcher, which also fills it. get has no timeout and blocks the token callback
     * until the fetch ends. Any failure is recorded in the shared AuthState before being rethrown.
     */
    private String fetchUserInfo(JSONObject authResponse) throws InterruptedException,
                                                                 ExecutionException,
                                                                 JSONException {
        char[] accessToken = new char[0];
        try {
            accessToken = authResponse.getString("access_token")
                                      .toCharArray();
            Future<String> userInfo = executorService.submit(new UserInfoFetcher(accessToken));
            return userInfo.get();
        } catch (JSONException | ExecutionException | InterruptedException e) {
            AuthStateManager.updateWithFutureTokenException(e);
            throw e;
        } finally {
            Arrays.fill(accessToken, '0');
        }
    }

    /**
     * The callback first records the token result in the shared AuthState. A JSON error while
     * building the account becomes APIException 5 wrapping the cause, and execution or
     * interruption failures are passed on as they are. A null response fails the task with
     * APIException 5 wrapping the exchange error.
     */
    private void performTokenExchange(TokenRequest tokenRequest) {

        authorizationService.performTokenRequest(tokenRequest, new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenExchangeResponse,
                                                AuthorizationException authorizationException) {
                AuthStateManager.updateWithTokenResponse(tokenExchangeResponse, authorizationException);
                if (tokenExchangeResponse != null) {
                    try {
                        // The refresh token is stored before the account is built, so that
                        // saveState can save it together with the account.
                        saveTokens(tokenExchangeResponse);
                        A3LSignInAccount a3LSignInAccount = fetchAccount(tokenExchangeResponse);
                        if (a3LSignInAccount != null) {
                            saveState(context, a3LSignInAccount);
                            taskCompletionSource.setResult(a3LSignInAccount);
                        }
                    } catch (JSONException e) {
                        taskCompletionSource.setException(new APIException(5, e));
                    } catch (ExecutionException | InterruptedException e) {
                        taskCompletionSource.setException(e);
                    }
                } else {
                    taskCompletionSource.setException(new APIException(5,
                                                                       authorizationException));
                }
            }
        });
    }

    /**
     * Keeps the account in memory and writes to the preferences the JSON that fetchAccount just
     * built in the helper.
     */
    private void saveState(Context context, A3LSignInAccount a3LSignInAccount) {
        AuthStateManager.setA3LSignInAccount(a3LSignInAccount);
        AuthStateManager.setSignedInAccount(context, appAuthSignInAccountHelper.getAccountAsString());
    }

    private void saveTokens(TokenResponse tokenExchangeResponse) {
        if (tokenExchangeResponse.refreshToken != null) {
            AuthStateManager.setRefreshToken(tokenExchangeResponse.refreshToken
                                                     .toCharArray());
        }
    }

    /**
     * When an authorization error is present, no token request is made and the task is already
     * failed when returned.
     */
    public Task<A3LSignInAccount> getTask() {
        taskCompletionSource = new TaskCompletionSource<>();
        if (authorizationException != null) {
            taskCompletionSource.setException(new APIException(12501,
                                                               authorizationException));
            return taskCompletionSource.getTask();
        }

        TokenRequest tokenRequest = fetchTokenRequest();
        performTokenExchange(tokenRequest);

        return taskCompletionSource.getTask();
    }
}
