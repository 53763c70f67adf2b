/*
 * Adds a custom grade through the grade scale screen's add dialog. It checks that the grade
 * reaches Firebase under the class's customGrades and shows as the first grade name on screen. The
 * dialog's text fields are found in layout order with CategoriesAndWeightingNewTest.find.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
import java.util.List;

import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class GradeScaleTest {
    @Test
    public void savesCustomGrade() {
        // Sign-in supplies the uid used in the users/<uid> path read below.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;

        // as the main screen's grade scale menu item sends it
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone");
        GradeScale activity = Robolectric.buildActivity(GradeScale.class, intent).setup().get();
        // Clicking add shows an AlertDialog, taken as the latest dialog Robolectric recorded.
        activity.addButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        // The first EditText gets the grade name, the second its percent.
        CategoriesAndWeightingNewTest.find(dialog.getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText("Excellent");
        ((EditText) fields.get(1)).setText("95");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The grade's key is generated, so the first child of customGrades is taken.
        DataSnapshot grades = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid() + "/classList/class1/customGrades").get().getResult();
        DataSnapshot grade = grades.getChildren().iterator().next();
        assertEquals("Excellent", grade.child("title").getValue());
        // The typed "95" is stored as a number and read back as Long.
        assertEquals(95L, grade.child("percent").getValue());
        // gradeNameViews[0] must show the new name, so the screen is expected to refresh its rows
        // after the save.
        assertEquals("Excellent", activity.gradeNameViews[0].getText().toString());
    }
}
