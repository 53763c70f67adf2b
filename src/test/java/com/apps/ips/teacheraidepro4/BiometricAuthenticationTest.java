package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The app lock closes with RESULT_OK once the biometric prompt reports success. */
@RunWith(RobolectricTestRunner.class)
public class BiometricAuthenticationTest {

    @Test
    public void finishesOnSuccess() throws Exception {
        BiometricAuthentication lock = Robolectric.buildActivity(BiometricAuthentication.class,
                new Intent().putExtra("scale", 2f)).setup().get();
        // The prompt hands the user's answer to the screen's callback, kept in the prompt's view model.
        BiometricViewModel prompt = new ViewModelProvider(lock).get(BiometricViewModel.class);
        Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        ((BiometricPrompt.AuthenticationCallback) callback.invoke(prompt)).onAuthenticationSucceeded(null);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
