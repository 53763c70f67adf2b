// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn
// (play-services-auth, not served here); Google's sign-in service is not rebuilt. Signing in
// (SignInHubActivity) gives one local account: its e-mail is the setting EMAIL_SETTING in the
// shared preferences PREFS (default teacher@localhost); it is granted every scope asked for and
// remembered there across restarts until signOut or revokeAccess.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn {
    public static final String PREFS = "google_sign_in";
    public static final String EMAIL_SETTING = "email";
    static final String ACCOUNT = "account";
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ACCOUNT = "account";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static Intent signInIntent(Context context, Collection<Scope> scopes) {
        List<String> uris = new ArrayList<>();
        for (Scope scope : scopes) {
            uris.add(scope.getScopeUri());
        }
        return new Intent(context, SignInHubActivity.class).putExtra(EXTRA_SCOPES, uris.toArray(new String[0]));
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String json = prefs(context).getString(ACCOUNT, null);
        try {
            return json == null ? null : GoogleSignInAccount.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The result of the sign-in screen; no account in it (cancelled, data null) fails the task. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        try {
            if (json != null) {
                return Tasks.forResult(GoogleSignInAccount.fromJson(json));
            }
        } catch (JSONException e) {
            // reported as cancelled below
        }
        return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Asks for more scopes: the sign-in screen's result comes to onActivityResult(requestCode). */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        Set<Scope> asked = new LinkedHashSet<>(account.getGrantedScopes());
        asked.addAll(Arrays.asList(scopes));
        activity.startActivityForResult(signInIntent(activity, asked), requestCode);
    }
}
