// Stand-in for com.google.android.gms.common.SignInButton (play-services-base, not served here):
// the "Sign in with Google" button.
package com.google.android.gms.common;

import android.content.Context;
import android.widget.Button;

public final class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context) {
        super(context);
        setText("Sign in with Google");
        setAllCaps(false);
    }

    /** One size here. */
    public void setSize(int buttonSize) {
    }
}
