// Stand-in for the Firebase Auth library (not served here): a credential from an identity
// provider; this one carries the provider's ID token.
package com.google.firebase.auth;

public abstract class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
