/*
 * Turns A3LSignInOptions into an AppAuth authorization request for the code flow. It takes the
 * service configuration from AuthStateManager's current state and, when a hosted domain is set,
 * appends a query for it to the authorization endpoint. It replaces the current state with a fresh
 * AuthState over that configuration. The request also uses a client id and redirect URI built from
 * AuthStateManager's app client id, a scope string, an offline access_type parameter and an
 * optional login hint.
 */
package com.amazon.A3L.authentication.appauth;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;

import android.accounts.Account;
import android.net.Uri;
import android.util.Log;

import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthSignInOptionsHelper {

    private static final String AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    private static final String ACCESS_TYPE = "access_type";
    private static final String DISCOVERY_DOC = "discoveryDoc";
    private static final String OFFLINE_ACCESS = "offline";
    private static final String HOSTED_DOMAIN_QUERY = "?hd=";
    private static final String PACKAGE_NAME = "A3LAuth";

    /**
     * Rewrites the endpoint by converting the configuration to JSON and back. An endpoint E with
     * hosted domain example.com becomes E?hd=example.com. If the JSON has no discovery document,
     * getJSONObject throws, the error is logged and the original configuration is kept. In every
     * case the current state becomes a new AuthState, so tokens held by the old state are
     * discarded.
     */
    private AuthorizationServiceConfiguration fetchAuthorizationServiceConfiguration(A3LSignInOptions signInOptions) {
        AuthorizationServiceConfiguration authServiceConfiguration = AuthStateManager.getCurrentState()
                                                                        .getAuthorizationServiceConfiguration();
        String hostedDomain = signInOptions.getHostedDomain();
        if (hostedDomain != null) {
            try {
                JSONObject serviceConfigJson = authServiceConfiguration.toJson();
                JSONObject discoveryDoc = serviceConfigJson.getJSONObject(DISCOVERY_DOC);
                discoveryDoc.put(AUTHORIZATION_ENDPOINT, Uri.parse(discoveryDoc.get(AUTHORIZATION_ENDPOINT)
                                                                               .toString() + HOSTED_DOMAIN_QUERY +
                                                                   hostedDomain));
                serviceConfigJson.put(DISCOVERY_DOC, discoveryDoc);
                authServiceConfiguration = AuthorizationServiceConfiguration.fromJson(serviceConfigJson);
            } catch (JSONException ignored) {
                Log.e(PACKAGE_NAME, "Error processing Login Hint. Proceeding without login hint");
            }
        }
        AuthStateManager.setCurrentState(new AuthState(authServiceConfiguration));
        return authServiceConfiguration;
    }

    /**
     * Sends access_type=offline, which asks the server to issue a refresh token along with the
     * access token.
     */
    private Map<String, String> getOfflineAccessAdditionalParameter() {
        Map<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put(ACCESS_TYPE, OFFLINE_ACCESS);
        return additionalParameters;
    }

    /**
     * Every scope is followed by a space, so ["openid", "email"] yields "openid email " with a
     * trailing space, and setScope receives that string as it is.
     */
    private String getScopeString(A3LSignInOptions signInOptions) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String scope : signInOptions.getScopeStrings()) {
            stringBuilder.append(scope)
                         .append(" ");
        }
        @SuppressWarnings("StringBuilderStringRepresentation")
        String scopeString = stringBuilder.toString();
        return scopeString;
    }

    /**
     * The account name is sent as login_hint only when the options carry an account.
     */
    private void setLoginHint(A3LSignInOptions signInOptions, AuthorizationRequest.Builder authRequest) {
        Account account = signInOptions.getAccount();
        if (account != null) {
            authRequest.setLoginHint(account.name);
        }
    }

    /**
     * Client id X becomes "X.apps.googleusercontent.com" with redirect
     * "com.googleusercontent.apps.X:/oauth2redirect" and response type "code". setAppClientId must
     * have run first.
     */
    public AuthorizationRequest fetchAuthorizationRequest(A3LSignInOptions signInOptions) {

        String clientId = AuthStateManager.getAppClientId();
        AuthorizationServiceConfiguration authServiceConfiguration = fetchAuthorizationServiceConfiguration(signInOptions);

        AuthorizationRequest.Builder authRequest =
                new AuthorizationRequest.Builder(authServiceConfiguration,
                                        clientId + ".apps.googleusercontent.com",
                                        "code",
                                        Uri.parse("com.googleusercontent.apps." + clientId + ":/oauth2redirect"))
                        .setScope(getScopeString(signInOptions))
                        .setAdditionalParameters(getOfflineAccessAdditionalParameter());
        setLoginHint(signInOptions, authRequest);
        return authRequest.build();
    }

}
