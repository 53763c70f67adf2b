// Stand-in for Google Sign-In's sign-in screen (play-services-auth's SignInHubActivity, not served
// here): it signs the local account in at once, grants it the scopes asked for (added to those it
// already holds), remembers it and returns it to the caller. The account is also added to the
// AccountManager under the Google type, so that google-api-client-android's GoogleAccountCredential
// finds it by name; a device refuses that to apps and keeps its own accounts.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = GoogleSignIn.prefs(this).getString(GoogleSignIn.EMAIL_SETTING, "teacher@localhost");
        Set<Scope> asked = new LinkedHashSet<>();
        for (String uri : getIntent().getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES)) {
            asked.add(new Scope(uri));
        }
        Set<Scope> granted = new LinkedHashSet<>(asked);
        GoogleSignInAccount previous = GoogleSignIn.getLastSignedInAccount(this);
        if (previous != null && previous.getEmail().equals(email)) {
            granted.addAll(previous.getGrantedScopes());
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, granted, asked);
        GoogleSignIn.prefs(this).edit().putString(GoogleSignIn.ACCOUNT, account.toJson()).commit();
        try {
            AccountManager.get(this).addAccountExplicitly(new Account(email, "com.google"), null, null);
        } catch (SecurityException e) {
            // not this app's account type
        }
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account.toJson()));
        finish();
    }
}
