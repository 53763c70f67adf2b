// Stand-in for the Firebase Auth library (not served here): wraps a Google sign-in ID token as a
// credential for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        return new AuthCredential(idToken != null ? idToken : accessToken) {
        };
    }
}
