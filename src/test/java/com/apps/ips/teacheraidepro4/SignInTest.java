/*
 * Opens the sign-in screen with the store set to "Google". The signIn() helper completes a Google
 * sign-in round trip: it stores an account email in the Google sign-in preferences, clicks the
 * button, builds the chooser activity from the captured request and feeds the chooser's result
 * back. Later tests open a second SignIn after that helper, so the screen starts already signed
 * in. They then click sign out or delete account, or toggle the fingerprint checkbox, and check
 * Firebase Auth, the database, RevenueCat and SharedPreferences.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

/** Sign in through the A3L helpers (Google Sign-In) -> Firebase Auth -> RevenueCat; sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignIn open() {
        // Only the store extra is passed; the looper is drained so that start-up callbacks finish
        // before the screen is used.
        SignIn signIn = Robolectric.buildActivity(SignIn.class, new Intent().putExtra("market", "Google")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    private SignIn signIn() {
        SignIn signIn = open();
        // commit() writes the email synchronously, so it is saved before the button is clicked;
        // the first test expects this same email on the Firebase user.
        signIn.getSharedPreferences(GoogleSignIn.PREFS, 0).edit().putString(GoogleSignIn.EMAIL_SETTING, "ann@school.test").commit();
        signIn.googleSignInButton.performClick();
        // The click starts an activity for a result. Its request intent is captured so the chooser
        // can be built from it and the result sent back against the same request.
        Intent request = shadowOf(signIn).getNextStartedActivityForResult().intent;
        // Only create() is run on the chooser before its result code and result intent are read.
        Activity chooser = Robolectric.buildActivity(SignInHubActivity.class, request).create().get();
        shadowOf(signIn).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Draining the looper lets the result handling, which signs in to Firebase and then
        // RevenueCat, finish before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    @Test
    public void signInSignsTheUserInAndReturnsToTheMainScreen() {
        SignIn signIn = signIn();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        assertEquals("ann@school.test", auth.getCurrentUser().getEmail());
        // RevenueCat's app user id must equal the Firebase uid, which ties purchases to the
        // signed-in account.
        assertEquals(auth.getUid(), Purchases.getSharedInstance().getAppUserID());
        // isFinishing() shows that the screen closed itself once sign-in succeeded.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signOutClearsTheUser() {
        signIn();
        // A fresh instance opened after sign-in starts in its signed-in state, which is where the
        // sign-out button is looked up.
        SignIn signedIn = open();
        find(signedIn.getWindow().getDecorView(), signedIn.getString(R.string.sign_out)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out must clear both the Firebase user and the last Google account; checking only
        // one would miss half of the sign-out.
        assertNull(GoogleSignIn.getLastSignedInAccount(signedIn));
    }

    @Test
    public void clearAccountDataWipesTheUserButKeepsExpiryAndGradeColours() {
        signIn();
        DatabaseReference user = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid());
        user.child("classList/c1/className").setValue("Math");
        // This value is expected back as expireDate after the wipe.
        GlobalVar.lastSync = 1900000000L;
        // reportList starts empty, so the four entries checked at the end can only come from the
        // wipe's restore of the grade bands.
        GlobalVar.reportList = new ArrayList<>();
        SignIn signedIn = open();
        find(signedIn.getWindow().getDecorView(), signedIn.getString(R.string.delete_acc)).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The seeded class list must be gone after the confirmation.
        assertNull(user.child("classList").get().getResult().getValue());
        assertEquals(1900000000L, ((Number) user.child("expireDate").get().getResult().getValue()).longValue());
        // The grade bands node is rewritten with four entries, and the in-memory list gets the
        // same four.
        assertEquals(4, ((Map<?, ?>) user.child("settings/gradeSettingPoints").get().getResult().getValue()).size());
        assertEquals(4, GlobalVar.reportList.size());
    }

    @Test
    public void fingerprintSwitchIsSavedAndShownAgain() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The biometric manager is set to report that it can authenticate before sign-in, which is
        // why the fingerprint row is expected to be visible.
        signIn();
        SignIn signedIn = open();
        // Visibility is checked on the checkbox's parent, the row that holds it.
        assertEquals(View.VISIBLE, ((View) signedIn.fingerprintCheckBox.getParent()).getVisibility());
        signedIn.fingerprintCheckBox.performClick();
        // The preference is read straight after the click, with no idle, so the write must happen
        // inside the click itself.
        assertTrue(signedIn.getSharedPreferences("UserDB", 0).getBoolean("useFingerPrint", false));
        SignIn again = open();
        // A new instance shows the checkbox checked, so its state is restored from the stored
        // preference.
        assertTrue(again.fingerprintCheckBox.isChecked());
        again.fingerprintCheckBox.performClick();
        // The default passed here is true, so this assertion passes only if false was actually
        // stored.
        assertFalse(again.getSharedPreferences("UserDB", 0).getBoolean("useFingerPrint", true));
    }

    /**
     * A depth-first search that returns the first Button, in layout order, whose text matches
     * exactly, or null if none does. contentEquals compares the characters of any CharSequence, so
     * styled button text still matches.
     */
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
