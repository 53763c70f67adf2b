// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth, not
// served here): the token needs the user's consent, which getIntent's screen asks for.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
