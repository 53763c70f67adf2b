/*
 * Creates an assignment through the edit screen. It then checks that the assignment is saved under
 * the class's assignmentList in Firebase and mirrored as the first entry of GlobalVar.seatingList
 * with the same generated key. The intent marks it as a new first assignment, and seatingList
 * starts empty, so index 0 is the one just added.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class EditAssignmentTest {
    @Test
    public void savesNewAssignmentUnderTheClass() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.seatingList = new ArrayList<>();

        // as the main screen's "add assignment" sends it
        Intent intent = new Intent().putExtra("assignmentFirst", true).putExtra("currentAssignment", 0)
                .putExtra("scale", 2f).putExtra("deviceType", "phone");
        EditAssignment activity = Robolectric.buildActivity(EditAssignment.class, intent).setup().get();
        activity.titleEdit.setText("Quiz 1");
        activity.maxPointsEdit.setText("20");
        // The save menu item is clicked through the shadow, and idling lets posted work finish
        // before the data is read back.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();

        // The assignment key is generated, so the only child of assignmentList is taken.
        DataSnapshot list = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid() + "/classInfo/class1/assignmentList").get().getResult();
        DataSnapshot saved = list.getChildren().iterator().next();
        assertEquals("Quiz 1", saved.child("title").getValue());
        // The typed "20" is stored as a number, and Firebase returns whole numbers as Long.
        assertEquals(20L, saved.child("maxPoints").getValue());
        assertEquals("Quiz 1", GlobalVar.seatingList.get(0).title);
        // The in-memory entry's id must equal the database key, which links the two copies.
        assertEquals(saved.getKey(), GlobalVar.seatingList.get(0).id);
    }
}
