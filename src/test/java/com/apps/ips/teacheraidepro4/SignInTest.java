package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: sign in through the A3L helpers (Google Sign-In) -> Firebase Auth -> RevenueCat; sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignIn open() {
        SignIn signIn = Robolectric.buildActivity(SignIn.class, new Intent().putExtra("market", "Google")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    private SignIn signIn() {
        SignIn signIn = open();
        signIn.getSharedPreferences(GoogleSignIn.PREFS, 0).edit().putString(GoogleSignIn.EMAIL_SETTING, "ann@school.test").commit();
        signIn.googleSignInButton.performClick();
        Intent request = shadowOf(signIn).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(SignInHubActivity.class, request).create().get();
        shadowOf(signIn).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    @Test
    public void signInSignsTheUserInAndReturnsToTheMainScreen() {
        SignIn signIn = signIn();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        assertEquals("ann@school.test", auth.getCurrentUser().getEmail());
        assertEquals(auth.getUid(), Purchases.getSharedInstance().getAppUserID());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signOutClearsTheUser() {
        signIn();
        SignIn signedIn = open();
        find(signedIn.getWindow().getDecorView(), signedIn.getString(R.string.sign_out)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(signedIn));
    }

    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
