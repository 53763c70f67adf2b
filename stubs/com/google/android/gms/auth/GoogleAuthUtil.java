// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth, not served here),
// with the two members google-api-client-android's GoogleAccountCredential calls. Google's token
// service is not rebuilt: the signed-in local account (see api.signin.GoogleSignIn) gets a local
// access token for the scopes it was granted; other scopes need its consent first.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** scope is "oauth2:" followed by the scopes, space-separated. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInOptions.Builder asked = new GoogleSignInOptions.Builder();
        String[] uris = scope.substring(scope.indexOf(':') + 1).trim().split(" +");
        Scope[] scopes = new Scope[uris.length];
        for (int i = 0; i < uris.length; i++) {
            scopes[i] = new Scope(uris[i]);
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)
                || !GoogleSignIn.hasPermissions(account, scopes)) {
            GoogleSignInClient consent = GoogleSignIn.getClient(context, asked.requestScopes(scopes[0], scopes).build());
            throw new UserRecoverableAuthException("Consent needed for " + scope, consent.getSignInIntent());
        }
        return "local-token-" + account.getId();
    }

    /** Local tokens are not cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
