/*
 * Walks through one seating-chart session against the database under Robolectric. Shared GlobalVar
 * state holds one active student, one day and one code, and the chart opens in Attendance mode.
 * The test marks the seat from its popup, drags the seat and leaves through the up button. It then
 * saves a day for all classes after adding a second class. The database is read back after each
 * step to check what was written.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Map;

import models.AbsenceRecord;
import models.Category;
import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class SeatingChartNewTest {
    @Test
    public void attendanceCodeIsWrittenAndMovedSeatSaved() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        // The class's database root. It ends in a slash, so child paths can be added straight on.
        String cls = "users/" + FirebaseAuth.getInstance().getUid() + "/classInfo/class1/";
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.termList = new ArrayList<>();
        GlobalVar.termList.add(new OrderDetails("s1", "Ann", "Lee", "7"));
        // The single student is given the active status and takes seat index 0.
        GlobalVar.termList.get(0).status = "active";
        GlobalVar.attendanceList = new ArrayList<>();
        GlobalVar.attendanceList.add(new Category("day1", 1.7e12));
        GlobalVar.noteList = new ArrayList<>();
        GlobalVar.noteList.add(new AbsenceRecord("k1", "A", "Absent", "FF0000"));
        GlobalVar.selectedClass = 5; // trial days left

        // as TeacherAidePro's seating-chart button sends it
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone")
                .putExtra("market", "Google").putExtra("mode", "Attendance");
        SeatingChartNew chart = Robolectric.buildActivity(SeatingChartNew.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // tap the seat in attendance mode and pick the code
        chart.seatLayouts[0].performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the first item, which is expected to be code
        // "A".
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals("A", value(cls + "attendanceList/day1/data/s1"));
        // After marking, the seat's name view is expected to show the code.
        assertEquals("A", chart.nameViews[0].getText().toString());

        // drag the seat 300 x 150 px (density 2), then leave through the up button
        long t = SystemClock.uptimeMillis();
        // The three events share one down time. Between down and up, the pointer moves 300 px
        // right and 150 px down.
        chart.onTouch(chart.seatLayouts[0], MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chart.onTouch(chart.seatLayouts[0], MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 310, 160, 0));
        chart.onTouch(chart.seatLayouts[0], MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 310, 160, 0));
        // The seat positions are checked only after leaving through the up button.
        shadowOf(chart).clickMenuItem(android.R.id.home);
        // 300 by 150 px at density 2 is 150 by 75 units, and the stored values are expected to be
        // two more: 152 and 77, saved as strings.
        assertEquals("152", value(cls + "seating/chart1/s1/x"));
        assertEquals("77", value(cls + "seating/chart1/s1/y"));

        // a day for all classes: another class's new day holds only its own students
        String art = "users/" + FirebaseAuth.getInstance().getUid() + "/classInfo/class2/";
        // The second class's roster exists only in the database, and no GlobalVar list holds
        // student s9.
        FirebaseDatabase.getInstance().getReference(art + "studentList/s9").setValue("a");
        GlobalVar.classList.add(new ProductInfo("class2", "Art"));
        chart.saveAttendance(0, 1700000000L);
        shadowOf(Looper.getMainLooper()).idle();
        // The test does not know the new day's key, so it takes the first value under
        // attendanceList. This expects only one day there.
        Map<?, ?> artDay = (Map<?, ?>) ((Map<?, ?>) value(art + "attendanceList")).values().iterator().next();
        // The day's data must hold only the second class's student, with the current class's
        // default code.
        assertEquals(Map.of("s9", GlobalVar.currentClass.defaultAttendance), artDay.get("data"));
    }

    /**
     * Reads a value synchronously. getResult() throws if the database task has not finished yet.
     */
    private static Object value(String path) {
        return FirebaseDatabase.getInstance().getReference(path).get().getResult().getValue();
    }
}
