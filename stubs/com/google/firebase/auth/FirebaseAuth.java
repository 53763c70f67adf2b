// Stand-in for the Firebase Auth library (not served here): signs one local user in from a
// Google ID token (uid derived from the token's account, e-mail from its claims) and keeps the
// signed-in state in the app's shared preferences across restarts.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Application app;
    private FirebaseUser user;

    private FirebaseAuth(Application app) {
        this.app = app;
        String uid = app == null ? null : prefs().getString("uid", null);
        if (uid != null) user = new FirebaseUser(uid, prefs().getString("email", null));
    }

    /** One per application (a fresh Application, as in a new test, gets a fresh one). */
    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public String getUid() {
        return user == null ? null : user.uid;
    }

    /** The account is the token's "sub" claim (a JWT), else its "email" claim, else the token. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken, account = token, email = token.contains("@") ? token : null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                email = claims.optString("email", email);
                account = claims.optString("sub", email != null ? email : token);
            } catch (Exception notJwt) {
                // not a JWT: the token itself names the account
            }
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) uid.append(String.format("%02x", hash[i]));
            user = new FirebaseUser(uid.toString(), email);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        if (app != null) prefs().edit().putString("uid", user.uid).putString("email", email).commit();
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        user = null;
        if (app != null) prefs().edit().clear().commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
    }
}
