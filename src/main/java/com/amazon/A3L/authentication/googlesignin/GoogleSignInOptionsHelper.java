/*
 * Turns an A3LSignInOptions into a GoogleSignInOptions by starting an empty builder and passing it
 * through four static steps, each copying one part of the options. Scopes are always requested
 * with "openid" added. The hosted domain and account name are set only when present, and an ID
 * token for the server client ID is requested only when the options ask for one. The public method
 * runs the steps and returns the built options.
 */
package com.amazon.A3L.authentication.googlesignin;

import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptionsHelper {
    /**
     * The token is requested for whatever server client ID the options hold; nothing is set when
     * ID tokens are not requested.
     */
    private static void requestIdToken(GoogleSignInOptions.Builder builder, A3LSignInOptions signInOptions) {
        if(signInOptions.isIdTokenRequested()) {
            builder.requestIdToken(signInOptions.getServerClientId());
        }
    }

    private static void setAccount(GoogleSignInOptions.Builder builder, A3LSignInOptions signInOptions) {
        if(signInOptions.getAccount() != null) {
            builder.setAccountName(signInOptions.getAccount().name);
        }
    }

    private static void setHostedDomain(GoogleSignInOptions.Builder builder, A3LSignInOptions signInOptions) {
        if(signInOptions.getHostedDomain() != null) {
            builder.setHostedDomain(signInOptions.getHostedDomain());
        }
    }

    /**
     * Worked example: scope strings "email" and "profile" lead to requestScopes(openid, email,
     * profile), while an empty list leads to requestScopes(openid) alone.
     */
    private static void setScopes(GoogleSignInOptions.Builder builder, A3LSignInOptions signInOptions) {
        List<Scope> scopes = new ArrayList<>();

        // Add the requested scopes
        for(String a3lSignInOptionsScope : signInOptions.getScopeStrings()) {
            scopes.add(new Scope(a3lSignInOptionsScope));
        }

        // Request these scopes along with 'openid'
        if(scopes.size() != 0) {
            // requestScopes takes one Scope followed by varargs, so "openid" fills the fixed first
            // argument and the rest are spread from the list.
            builder.requestScopes(new Scope("openid"),
                    scopes.toArray(new Scope[]{}));
        } else {
            builder.requestScopes(new Scope("openid"));
        }
    }

    public GoogleSignInOptions fetchGoogleSignInOptions(A3LSignInOptions a3lSignInOptions) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder();

        // Set scope
        setScopes(builder, a3lSignInOptions);
        // Set the hosted domain
        setHostedDomain(builder, a3lSignInOptions);
        // Set the signed-in account name
        setAccount(builder, a3lSignInOptions);
        // Request for an Id Token
        requestIdToken(builder, a3lSignInOptions);

        return builder.build();
    }
}
