/*
 * Sets up one student in two Math classes, each in a different term, with one 10-point test scored
 * 8 in the first and 10 in the second. It then runs the combine-terms screen with the second class
 * checked, exports to CSV, and checks the written row and the share chooser.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import models.OrderDetails;
import models.ProductInfo;
import models.Rating;

@RunWith(RobolectricTestRunner.class)
public class CombineTermGradesTest {
    /**
     * Runs before each test, because FileProvider caches roots statically and would otherwise keep
     * an earlier test's folders.
     */
    @Before
    public void forgetFileProviderRoots() {
        FileProviderRoots.forget();
    }

    @Test
    public void writesCombinedGradesCsv() throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        String users = "users/" + FirebaseAuth.getInstance().getUid();
        GlobalVar.studentList = new ArrayList<>();
        // The two terms live in GlobalVar.studentList as Rating entries; semesterIndex 0 below
        // makes sem1 the current one.
        GlobalVar.studentList.add(new Rating("sem1", "Fall"));
        GlobalVar.studentList.add(new Rating("sem2", "Spring"));
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("c1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.currentClass.semesterIndex = 0;
        GlobalVar.termList = new ArrayList<>();
        GlobalVar.termList.add(new OrderDetails("s1", "Ann", "Lee", "101"));
        GlobalVar.termList.get(0).displayName = "Ann";
        // Each row holds class id, term id and s1's score: c1 is in sem1 with 8/10 and c2 in sem2
        // with 10/10, and both are named Math.
        for (String[] c : new String[][]{{"c1", "sem1", "8"}, {"c2", "sem2", "10"}}) {
            Map<String, Object> cls = new HashMap<>();
            cls.put("className", "Math");
            cls.put("term", c[1]);
            FirebaseDatabase.getInstance().getReference(users + "/classList/" + c[0]).setValue(cls);
            Map<String, Object> a = new HashMap<>();
            a.put("title", "Test");
            a.put("maxPoints", 10);
            a.put("data", new HashMap<>(Map.of("s1", c[2])));
            FirebaseDatabase.getInstance().getReference(users + "/classInfo/" + c[0] + "/assignmentList/a1").setValue(a);
        }

        // as the main screen's combine-terms menu item sends it
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone");
        CombineTermGrades activity = Robolectric.buildActivity(CombineTermGrades.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The CSVExport folder under the external files folder is made before exporting.
        new File(activity.getExternalFilesDir(null), "CSVExport").mkdirs();
        // Checkbox 1 is ticked to include the second class in the combination.
        activity.matchCheckboxes[1].setChecked(true);
        // Calculating opens a dialog of export choices; list item 1 is clicked for CSV.
        activity.calculateExportButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);   // CSV
        shadowOf(Looper.getMainLooper()).idle();

        // Expected row: last name, first name, then 90%, 80% and 100%; 90% matches (8 + 10) / (10
        // + 10), and 80% and 100% match the single scores 8/10 and 10/10.
        String csv = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "CSVExport/Math_FinalGrades.csv").toPath()));
        assertTrue(csv, csv.contains("Lee,Ann,\"90%\",\"80%\",\"100%\""));
        // The file is handed to a share chooser, so the next started intent is ACTION_CHOOSER.
        assertTrue(shadowOf(activity).getNextStartedActivity().getAction().equals(Intent.ACTION_CHOOSER));
    }
}
