/*
 * Checks that the at-risk screen in attendance mode lists only students whose days coded with
 * absent1 pass the threshold: s1 has three such days and s2 one, with a threshold of 2. It also
 * checks that the first absence-code chooser still opens when the second code is not among the
 * known codes. Attendance is written to Firebase under the signed-in user's class before the
 * activity starts, while GlobalVar supplies the class, roster and thresholds.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import models.CustomerRecord;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class AtRiskStudentsTest {
    @Test
    public void listsStudentWithAbsencesOverThreshold() {
        // Signing in gives FirebaseAuth a uid, which names the users/<uid> branch that all data
        // below is written under.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        DatabaseReference cls = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid() + "/classInfo/class1");
        cls.child("studentList/s1").setValue("a");
        cls.child("studentList/s2").setValue("a");
        for (int d = 1; d <= 3; d++) {
            // Three attendance days one day (86400 seconds) apart: s1 is marked "UA" every day, s2
            // only on day 1 and "P" after.
            cls.child("attendanceList/d" + d + "/date").setValue(1700000000 + d * 86400);
            cls.child("attendanceList/d" + d + "/data/s1").setValue("UA");
            cls.child("attendanceList/d" + d + "/data/s2").setValue(d == 1 ? "UA" : "P");
        }
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.gradeList = new ArrayList<>();
        GlobalVar.gradeList.add(new CustomerRecord("s1", "Ana", "Lopez", "100"));
        GlobalVar.gradeList.add(new CustomerRecord("s2", "Ben", "Kim", "101"));
        // absent1 = "UA" makes that code the counted one and attendanceMissingInt = 2 sets the
        // threshold, so s1 (3) is expected in the list and s2 (1) is not.
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.currentClass.absent1 = "UA";
        GlobalVar.currentClass.attendanceMissingInt = 2;

        // as the main screen's menu sends it
        Intent intent = new Intent()
                .putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("mode", "Attendance");
        AtRiskStudents activity = Robolectric.buildActivity(AtRiskStudents.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Row columns checked: 0 is the first name, 2 the class name, 3 the absence count as text.
        assertEquals(1, activity.attendanceCount);
        assertEquals("Ana", activity.attendanceRows[0][0]);
        assertEquals("Math", activity.attendanceRows[0][2]);
        assertEquals("3", activity.attendanceRows[0][3]);

        // a second absence code no longer in the code list: the first chooser offers every code
        GlobalVar.currentClass.absent2 = "gone";
        activity.absentView1.performClick();
        // The popup's item count must equal the size of GlobalVar.noteList, which this test does
        // not set, so it is compared against whatever list is current.
        assertEquals(GlobalVar.noteList.size(), ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }
}
