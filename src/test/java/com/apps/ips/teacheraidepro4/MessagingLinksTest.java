/*
 * Checks that tapping in the SMS screen, the other-apps list and the what's-new screen starts the
 * expected outside activity. Each test sets up shared GlobalVar lists or intent extras and builds
 * the activity through its full lifecycle under Robolectric. It then clicks a view and reads the
 * intent that the shadow activity recorded as started next. The SMS test sets every GlobalVar list
 * the screen uses before building it, because those fields are static and keep whatever an earlier
 * test left.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import models.AbsenceRecord;
import models.Category;
import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class MessagingLinksTest {
    @Test
    public void smsTapTextsTheAbsentStudent() {
        GlobalVar.classList = new ArrayList<>(Arrays.asList(new ProductInfo("c1", "Math")));
        // Index 0 picks the only class in classList, whose name is expected at the end of the SMS
        // body.
        GlobalVar.currentClass.selectedIndex = 0;
        OrderDetails ann = new OrderDetails("s1", "Ann", "Lee", "101");
        // The number is stored with punctuation, but the expected smsto URI holds only the ten
        // digits, so the screen must drop the parentheses, space and dash.
        ann.phone = "(555) 123-4567";
        // Only the first student has a phone, and the second is marked present, so the test
        // expects that student's row to have no SMS button.
        GlobalVar.termList = new ArrayList<>(Arrays.asList(ann, new OrderDetails("s2", "Bo", "Kim", "102")));
        Category day = new Category("d1", 1705300000000d);
        // Each entry pairs a student id with an attendance code, and each code must match a code
        // of an AbsenceRecord in noteList.
        day.entries.add(Arrays.asList("s1", "UA"));
        day.entries.add(Arrays.asList("s2", "P"));
        GlobalVar.attendanceList = new ArrayList<>(Arrays.asList(day));
        AbsenceRecord present = new AbsenceRecord("k0", "P", "Present", "00FF00");
        AbsenceRecord absent = new AbsenceRecord("k1", "UA", "Unexcused absence", "FF0000");
        // The absence code is selected and the present code is not, and the expected message names
        // the selected code's description.
        absent.selected = true;
        GlobalVar.noteList = new ArrayList<>(Arrays.asList(present, absent));

        // as TeacherAidePro sends it after the attendance e-mails
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("smsStudents", true)
                .putExtra("smsParents", false).putExtra("type", "attendance").putExtra("attendanceInt", 0).putExtra("dateTitle", "Mon, Jan 15");
        // setup() runs the activity through create, start and resume, so the buttons exist before
        // they are read.
        SMSIntentView activity = Robolectric.buildActivity(SMSIntentView.class, intent).setup().get();
        // Buttons are indexed by the student's row, and the second row is expected to have none.
        assertEquals(null, activity.smsButtons[1]);
        activity.smsButtons[0].performClick();

        // The started intent wraps the real SMS intent under EXTRA_INTENT, as a chooser does.
        Intent sms = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234567", sms.getDataString());
        // The pattern leaves the joining words free, but it fixes this order: student name, code
        // description, class name, date title.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("Ann Lee .* Unexcused absence .* Math Mon, Jan 15"));
    }

    /**
     * Depth-first search, in child order, for the first LinearLayout that has a click listener; it
     * returns null if there is none, and the caller clicks the result without a check.
     */
    static View firstClickable(View v) {
        // Clickable views of other types are passed over, and their children are still searched.
        if (v instanceof LinearLayout && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void otherAppsAndWhatsNewLinksOpenTheStore() {
        Intent extras = new Intent().putExtra("market", "Google").putExtra("deviceType", "phone").putExtra("scale", 2f);
        OtherApps apps = Robolectric.buildActivity(OtherApps.class, extras).setup().get();
        // The first clickable row on the screen is expected to open a store page by package id.
        firstClickable(apps.getWindow().getDecorView()).performClick();
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.apps.ips.rubricscorer3", store.getDataString());

        // putExtra changes the same extras Intent, so this screen also gets market, deviceType and
        // scale.
        WhatsNew news = Robolectric.buildActivity(WhatsNew.class, extras.putExtra("firstRunNumber", 1)).setup().get();
        // Reuses PdfReportsTest.find to reach the text view that shows the install_adjuster
        // string.
        PdfReportsTest.find(news.getWindow().getDecorView(), android.widget.TextView.class, news.getString(R.string.install_adjuster)).performClick();
        assertEquals("market://details?id=com.google.android.inputmethod.latin", shadowOf(news).getNextStartedActivity().getDataString());
    }
}
