/*
 * Seeds a signed-in user's database and the static GlobalVar lists with one class, three students
 * and a quiz, then opens GroupGrades for a group made of the first and third students. The test
 * edits the first row's score and comment, copies them to every group member through the fill-all
 * dialog, and leaves through the home button. It then checks that both members got the score, that
 * the non-member got nothing, that the comment lost its newline, that the existing title survived,
 * and that the in-memory quiz data matches.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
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
import java.util.Arrays;

import models.Order;
import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class GroupGradesTest {
    @Test
    public void groupScoresAreSavedToTheAssignment() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@school.org", null));
        String a1 = "users/" + FirebaseAuth.getInstance().getUid() + "/classInfo/c1/assignmentList/a1";
        // The title is written first so the last checks can show that saving merges into the
        // assignment node rather than replacing it.
        FirebaseDatabase.getInstance().getReference(a1 + "/title").setValue("Quiz");
        GlobalVar.classList = new ArrayList<>(Arrays.asList(new ProductInfo("c1", "Math")));
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.termList = new ArrayList<>();
        for (String s : new String[]{"s0", "s1", "s2"}) GlobalVar.termList.add(new OrderDetails(s, "F" + s, "L" + s, ""));
        Order quiz = new Order("a1", "Quiz");
        quiz.maxPoints = 10;
        // Only s0 has a score, so the first field starts at "5" and s2's field starts empty.
        quiz.data.add(new ArrayList<>(Arrays.asList("s0", "5")));
        // The quiz sits at index 1 to match the selectedAssignmentInt extra below.
        GlobalVar.seatingList = new ArrayList<>(Arrays.asList(new Order("a0", "HW"), quiz));

        // as GroupUI's "view results" item sends it for a group of s0 and s2
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("selectedAssignmentInt", 1)
                .putIntegerArrayListExtra("sIntList", new ArrayList<>(Arrays.asList(0, 2)));
        GroupGrades activity = Robolectric.buildActivity(GroupGrades.class, intent).setup().get();
        assertEquals("5", activity.scoreFields[0].getText().toString());

        activity.scoreFields[0].setText("8");
        activity.commentFields[0].setText("good\nwork");
        activity.showFillAllDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is left through home before the database is read, so the scores entered above
        // are in place for the reads below.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot saved = FirebaseDatabase.getInstance().getReference(a1).get().getResult();
        assertEquals("8", saved.child("data/s0").getValue());
        assertEquals("8", saved.child("data/s2").getValue());
        // The newline typed into the comment is gone in the stored text.
        assertEquals("goodwork", saved.child("comments/s2").getValue());
        assertFalse(saved.child("data/s1").exists());
        assertEquals("Quiz", saved.child("title").getValue());
        // s2 is appended after the existing s0 entry, and s1 gets no entry.
        assertEquals(Arrays.asList(Arrays.asList("s0", "8"), Arrays.asList("s2", "8")), quiz.data);
    }
}
