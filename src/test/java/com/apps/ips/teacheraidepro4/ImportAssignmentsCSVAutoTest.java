/*
 * Feeds ImportAssignmentsCSVAuto a rubric export through the rubricData extra, picks the only
 * class of the saved semester, and confirms the import. The database is seeded so that only one of
 * the three rows, Ann's, matches a student enrolled in the class. The test reads the single
 * assignment created under the class. It checks that the max-points line became a number and that
 * only the matching student's grade was stored.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImportAssignmentsCSVAutoTest {
    @Test
    public void importsRubricScoresAsAssignment() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        String users = "users/" + FirebaseAuth.getInstance().getUid();
        // The saved semester id equals the class's term, so the class picker is expected to list
        // this class as its first item.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0).edit().putString("savedSemesterId", "sem1").commit();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference(users + "/classList/c1").setValue(Map.of("className", "Math", "term", "sem1"));
        db.getReference(users + "/masterList/s1").setValue(Map.of("fName", "Ann", "lName", "Lee", "id", "101"));
        db.getReference(users + "/classInfo/c1/studentList/s1").setValue("a");

        // as a rubric app sends it: title, max points, a header line, then x,first,last,id,grade rows
        Intent intent = new Intent().putExtra("scale", 2f)
                .putExtra("rubricData", "Essay*! draft\n20\nheader\nx,Ann,Lee,101,18\nx,Bob,Kay,102,15\nx,Cy,Day,103,");
        ImportAssignmentsCSVAuto activity = Robolectric.buildActivity(ImportAssignmentsCSVAuto.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.classPicker.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Selects the first popup entry by calling its listener directly, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.importButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Takes the first child; the class had no assignments before, so this is the imported one.
        DataSnapshot a = db.getReference(users + "/classInfo/c1/assignmentList").get().getResult().getChildren().iterator().next();
        assertEquals(20L, a.child("maxPoints").getValue());
        assertEquals("18", a.child("data/s1").getValue());
        // Bob and Cy are not in the class, so their rows, including Cy's blank grade, store
        // nothing.
        assertEquals(1, ((Map<?, ?>) a.child("data").getValue()).size());
    }
}
