// Stand-in for A3LSignInOptions of Amazon's A3L Authentication SDK (not served here): the scopes a
// sign-in asks for. The app asks for no ID token for a server, account or hosted domain.
package com.amazon.A3L.authentication.api.signin;

import android.accounts.Account;

import com.amazon.A3L.authentication.A3LAuth;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class A3LSignInOptions {
    /** The user's id and basic profile. */
    public static final A3LSignInOptions DEFAULT_SIGN_IN =
            new A3LSignInOptions(new LinkedHashSet<>(Arrays.asList("openid", "profile")));

    private final Set<String> scopes;

    private A3LSignInOptions(Set<String> scopes) {
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public Set<String> getScopeStrings() {
        return scopes;
    }

    public String getHostedDomain() {
        return null;
    }

    public Account getAccount() {
        return null;
    }

    public String getServerClientId() {
        return A3LAuth.getServerClientId();
    }

    public boolean isIdTokenRequested() {
        return getServerClientId() != null;
    }

    public static class Builder {
        private final Set<String> scopes;

        public Builder(A3LSignInOptions options) {
            scopes = new LinkedHashSet<>(options.scopes);
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public A3LSignInOptions build() {
            return new A3LSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
