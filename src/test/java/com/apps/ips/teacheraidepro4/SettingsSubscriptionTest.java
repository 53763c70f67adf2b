/*
 * Runs the subscription screen once for each store value, "Google" and then "Amazon", with the
 * same launch extras. After launch it clicks the monthly card, the annual card and restore. It
 * then checks that the application's subscribed flag is still false, the monthly card still shows
 * and the latest dialog is open. The main looper is drained after setup and again after the
 * clicks, so any posted callbacks run before the assertions read state.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The store answers unpaid; buying and restoring leave the user unpaid, without a crash. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSubscriptionTest {

    @Test
    public void buyAndRestoreLeaveTheUserUnpaid() {
        for (String market : new String[] {"Google", "Amazon"}) {
            // as Settings2 opens it
            Intent intent = new Intent().putExtra("scale", 2f).putExtra("fontSize", 12)
                    .putExtra("deviceType", "phone").putExtra("market", market);
            SettingsSubscription screen = Robolectric.buildActivity(SettingsSubscription.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The monthly price text is expected to be empty once launch work has drained, before
            // any card is clicked.
            assertEquals("", screen.monthlyPrice.getText().toString());

            screen.monthlyCard.performClick();
            screen.annualCard.performClick();
            screen.restoreButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The activity's application is cast to GlobalVar, so this line only works when
            // GlobalVar is the application class the test environment builds.
            assertFalse(((GlobalVar) screen.getApplication()).isSubscribed());
            assertEquals(View.VISIBLE, screen.monthlyCard.getVisibility());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
