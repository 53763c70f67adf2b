// Stand-in for the Firebase Auth library (not served here): the signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
    final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
