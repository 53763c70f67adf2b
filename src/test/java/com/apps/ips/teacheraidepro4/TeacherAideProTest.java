package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeacherAideProTest {

    @Test
    public void startWithoutUserOpensSignIn() {
        TeacherAidePro a = Robolectric.buildActivity(TeacherAidePro.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignIn.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserStarts() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@school.org", null));
        TeacherAidePro a = Robolectric.buildActivity(TeacherAidePro.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GlobalVar.classList.size() > 0);
    }
}
