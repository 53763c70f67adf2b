/*
 * Holds the sign-in state that the classes here share, as static fields. These are the
 * authorization request and service, the AppAuth AuthState, the app context and client id, the
 * in-memory account and the refresh token as a char array. The account JSON and the refresh token
 * are saved together in encrypted shared preferences. Each method that reads or writes the
 * preferences does nothing when they could not be created.
 */
package com.amazon.A3L.authentication.appauth;

import net.openid.appauth.AuthorizationRequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class AuthStateManager {

    private static AuthorizationRequest authorizationRequest;
    private static AuthorizationService authorizationService;
    private static A3LSignInAccount a3LSignInAccount;
    private static SharedPreferences sharedPreferences;
    private static Context context;
    private static AuthState authState;
    /**
     * Kept as a char array so that resetRefreshToken can overwrite it in place. It holds either
     * the array passed to setRefreshToken or one read back from the preferences.
     */
    private static char[] refreshToken;
    private static String appClientId;

    /**
     * Creates the encrypted shared preferences used to persist the signed in account.
     *
     * @param context Application Context
     */
    public static void createEncryptedSharedPreferences(Context context) {
        // The master key uses AES-256 GCM, while preference keys are encrypted with AES-256 SIV
        // and values with AES-256 GCM. On failure the field keeps its previous value, which is
        // null on a first call, so saves and loads are then skipped.
        try {
            sharedPreferences =
                    EncryptedSharedPreferences.create(context,
                                             "a3l_secured_preferences",
                                             new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                                                           .build(),
                                             EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                             EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (IOException | GeneralSecurityException e) {
            Log.w("A3L_Authentication",
                  "Unable to create encrypted shared preferences." +
                  "User might be prompted to login everytime the app is opened anew");
        }
    }

    public static A3LSignInAccount getA3LSignInAccount() {
        return a3LSignInAccount;
    }

    public static String getAppClientId() {
        return appClientId;
    }

    public static AuthorizationRequest getAuthorizationRequest() {
        return authorizationRequest;
    }

    public static AuthorizationService getAuthorizationService() {
        return authorizationService;
    }

    public static Context getContext() {
        return context;
    }

    public static AuthState getCurrentState() {
        return authState;
    }

    /**
     * @return account last saved using the setSignedInAccount method.
     * Also restores the saved refresh token.
     * @see AuthStateManager#setSignedInAccount(Context, String) setSignedInAccount method.
     */
    public static A3LSignInAccount getLastSignedInAccount() {
        // Each call reloads the refresh token from the preferences, replacing the in-memory array,
        // and a missing value becomes an empty array. An empty or unparsable account gives null,
        // and the in-memory account is replaced only when parsing succeeds.
        if (sharedPreferences != null) {
            String account = sharedPreferences.getString("account", "");
            refreshToken = sharedPreferences.getString("refresh_token", "")
                                            .toCharArray();
            if (!account.isEmpty()) {
                try {
                    a3LSignInAccount = new A3LSignInAccount(new JSONObject(account));
                    return a3LSignInAccount;
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static char[] getRefreshToken() {
        return refreshToken;
    }

    /**
     * clear removes every key, both the account and the refresh token, and commit writes
     * synchronously. The in-memory refresh token is left as it is; signOut zero-fills it
     * separately.
     */
    public static void removeSavedAuthData() {
        authorizationService = null;
        a3LSignInAccount = null;
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.clear();
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Overwrites the array in place; the field keeps the same array and is not set to null.
     */
    public static void resetRefreshToken() {
        if (refreshToken != null) {
            Arrays.fill(refreshToken, '0');
        }
    }

    public static void setA3LSignInAccount(A3LSignInAccount a3LSignInAccount) {
        AuthStateManager.a3LSignInAccount = a3LSignInAccount;
    }

    public static void setAppClientId(String appClientId) {
        AuthStateManager.appClientId = appClientId;
    }

    public static void setAuthorizationRequest(AuthorizationRequest authorizationRequest) {
        AuthStateManager.authorizationRequest = authorizationRequest;
    }

    public static void setAuthorizationService(AuthorizationService authorizationService) {
        AuthStateManager.authorizationService = authorizationService;
    }

    public static void setContext(Context context) {
        AuthStateManager.context = context;
    }

    public static void setCurrentState(AuthState authState) {
        AuthStateManager.authState = authState;
    }

    public static void setRefreshToken(char[] refreshToken) {
        AuthStateManager.refreshToken = refreshToken;
    }

    /**
     * Saves the given account and the current refresh token to the shared preferences
     *
     * @param context Application Context
     * @param account Signed in account
     * @see SharedPreferences
     * @see SharedPreferences.Editor
     */
    public static void setSignedInAccount(Context context, String account) {
        // String.valueOf on a char array stores its characters, so setRefreshToken must run before
        // this to persist the current token.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("account", account);
            editor.putString("refresh_token", String.valueOf(refreshToken));
            editor.commit();
        }
    }

    public static void updateWithAuthResponse(AuthorizationResponse authResponse,
                                              net.openid.appauth.AuthorizationException authException) {
        // Needs a current AuthState, which fetchAuthorizationRequest sets.
        authState.update(authResponse, authException);
    }

    /**
     * Any failure, whatever its type, is wrapped as AppAuth's JSON deserialization error and
     * recorded as a failed token update.
     */
    public static void updateWithFutureTokenException(Exception e) {
        net.openid.appauth.AuthorizationException futureExecutionException =
                net.openid.appauth.AuthorizationException.fromTemplate(
                        net.openid.appauth.AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR, e);
        authState.update((TokenResponse) null, futureExecutionException);
    }

    public static void updateWithTokenResponse(TokenResponse tokenResponse,
                                               net.openid.appauth.AuthorizationException tokenException) {
        authState.update(tokenResponse, tokenException);
    }
}
