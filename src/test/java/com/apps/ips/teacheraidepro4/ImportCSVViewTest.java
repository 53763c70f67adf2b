/*
 * Covers the two ways ImportCSVView gets its sheet. In the first test, tab-separated rows are
 * pasted from the clipboard and the three columns are labelled with the first-name, last-name and
 * id header strings. The check step's choice dialog is then answered with the class option, which
 * should add the students to the master list and enrol them. The second test passes the sheet
 * through the otherAppData extra and only checks that the grid is built from it.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class ImportCSVViewTest {
    @Test
    public void importsPastedStudentsIntoTheClass() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        String uid = FirebaseAuth.getInstance().getUid();
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;
        // Both lists start empty, so every pasted row is a new student and the class roster is
        // built from nothing.
        GlobalVar.gradeList = new ArrayList<>();
        GlobalVar.termList = new ArrayList<>();

        // as ManageStudentList's import item sends it
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("market", "Google")
                .putExtra("fromAnotherApp", false).putExtra("otherAppData", "");
        ImportCSVView activity = Robolectric.buildActivity(ImportCSVView.class, intent).setup().get();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "Ann\tLee\t101\nBob\tKay\t102\n"));
        activity.pasteButton.performClick();
        // The header cells decide which column maps to which student field, and each is set to the
        // app's own label string.
        activity.headerCells[0].setText(activity.getString(R.string.first_name));
        activity.headerCells[1].setText(activity.getString(R.string.last_name));
        activity.headerCells[2].setText(activity.getString(R.string.id));
        activity.checkButton.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);   // the class: import and enrol
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot master = FirebaseDatabase.getInstance().getReference("users/" + uid + "/masterList").get().getResult();
        // There are exactly two master-list entries, one per pasted line, and the trailing newline
        // adds no third.
        assertEquals(2, ((Map<?, ?>) master.getValue()).size());
        // Taking the first child assumes Ann's generated key sorts before Bob's.
        DataSnapshot ann = master.getChildren().iterator().next();
        assertEquals("Ann", ann.child("fName").getValue());
        assertEquals("101", ann.child("id").getValue());
        // Ann's new key also appears in the class's studentList with the value "a".
        assertEquals("a", FirebaseDatabase.getInstance().getReference("users/" + uid + "/classInfo/class1/studentList/" + ann.getKey()).get().getResult().getValue());
        // Both students were also added to the in-memory class roster.
        assertEquals(2, GlobalVar.termList.size());
    }

    /** Launched by another app with its sheet in the extras, the grid shows that sheet. */
    @Test
    public void dataHandedInByAnotherAppFillsTheGrid() {
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("market", "Google")
                .putExtra("fromAnotherApp", true).putExtra("otherAppData", "Ann\tLee\t101\nBob\tKay\t102\n");
        ImportCSVView activity = Robolectric.buildActivity(ImportCSVView.class, intent).setup().get();
        assertEquals(2, activity.dataTable.getChildCount());
        // cells is indexed by row and then column, so [1][1] is the second line's second field.
        assertEquals("Kay", activity.cells[1][1].getText().toString());
    }
}
