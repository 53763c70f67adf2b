/*
 * Builds the JSON account record behind an A3LSignInAccount from the serialized token response and
 * the user-info JSON. getA3LSignInAccount resets the account object and fills it in three steps.
 * First come the tokens, granted scopes and authorization code from the token response. Then come
 * the subject and profile fields from user info, and last the requested scopes from the request
 * held by AuthStateManager. grantedScopes is written in the first step and decides later whether a
 * missing email or profile is fatal, so the steps must keep this order.
 */
package com.amazon.A3L.authentication.appauth;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthSignInAccountHelper {

    private String grantedScopes;
    private JSONObject account;

    public AppAuthSignInAccountHelper() {
    }

    /**
     * Each getString throws JSONException when its key is absent, so a token response without a
     * refresh token or scope aborts the whole build.
     */
    private void addDetailsFromAuthResponse(JSONObject authResponse) throws JSONException {
        account.put("id_token", authResponse.getString("id_token"));
        account.put("refresh_token", authResponse.getString("refresh_token"));
        account.put("access_token", authResponse.getString("access_token"));
        grantedScopes = authResponse.getString("scope");
        account.put("granted_scopes", grantedScopes);
        setAuthCode(authResponse);
    }

    private void addDetailsFromTokenResponse(JSONObject idToken) throws JSONException {
        account.put("sub", idToken.getString("sub"));
        setProfileDetails(idToken);
        setEmail(idToken);
    }

    /**
     * Joins the request's scope set with single spaces, so {openid, email} becomes "openid email",
     * in the set's iteration order. A null set stores "openid" and an empty set stores "". An
     * authorization request must already be held by AuthStateManager, which getA3LSignInClient
     * sets.
     */
    private void addRequestedScopes() throws JSONException {
        Set<String> requestedScopes;
        requestedScopes = AuthStateManager.getAuthorizationRequest()
                                           .getScopeSet();
        StringBuilder scopeBuilder = null;
        if (requestedScopes == null) {
            account.put("requested_scopes", "openid");
        } else {
            for (String scope : requestedScopes) {
                if (scopeBuilder == null) {
                    scopeBuilder = new StringBuilder();
                } else {
                    scopeBuilder.append(" ");
                }
                scopeBuilder.append(scope);
            }
            @SuppressWarnings("StringBuilderStringRepresentation")
            String scopes = (scopeBuilder != null) ? scopeBuilder.toString() : "";
            account.put("requested_scopes", scopes);
        }
    }

    /**
     * The authorization code is read from the nested "request" object of the serialized token
     * response.
     */
    private void setAuthCode(JSONObject authResponse) throws JSONException {
        JSONObject authCodeObject = authResponse.getJSONObject("request");
        account.put("authorization_code", authCodeObject.get("authorizationCode"));
    }

    /**
     * The scope check is a substring test, so a granted scope string containing "userinfo.email"
     * also counts as holding "email".
     */
    private void setEmail(JSONObject idToken) throws JSONException {
        try {
            account.put("email", idToken.getString("email"));
        } catch (JSONException e) {
            // A missing email is only an error when the email scope was granted
            if (grantedScopes.contains("email")) {
                throw new JSONException("Email is Not received in response");
            }
        }
        // When email is absent and not required, this stores an empty string; when it is present,
        // it writes the same value again.
        account.put("email", idToken.optString("email", ""));
    }

    /**
     * optString returns "" for an absent key, so any missing profile field is stored as an empty
     * string rather than left out.
     */
    private void setProfileDetails(JSONObject idToken) throws JSONException {
        try {
            account.put("display_name", idToken.optString("name", ""));
            account.put("given_name", idToken.optString("given_name", ""));
            account.put("family_name", idToken.optString("family_name", ""));
            account.put("picture", idToken.optString("picture", ""));
        } catch (JSONException e) {
            // Missing profile details are only an error when the profile scope was granted
            if (grantedScopes.contains("profile")) {
                throw new JSONException("Profile Details are Not received in response");
            }
        }
    }

    /**
     * Each call replaces the account object, and getAccountAsString returns the record from the
     * latest call.
     */
    public A3LSignInAccount getA3LSignInAccount(JSONObject idToken, JSONObject authResponse) throws JSONException {
        account = new JSONObject();
        addDetailsFromAuthResponse(authResponse);
        addDetailsFromTokenResponse(idToken);
        addRequestedScopes();
        return new A3LSignInAccount(account);
    }

    public String getAccountAsString() {
        return account.toString();
    }

}
