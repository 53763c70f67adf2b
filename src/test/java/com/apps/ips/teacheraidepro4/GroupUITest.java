/*
 * Seeds five active students in one class, opens GroupUI as the main screen would, and runs the
 * create-groups-by-number menu item, accepting its dialog unchanged. It then reads the class's
 * groups node. It checks that two groups were written, that all five students were placed across
 * them, that each group starts with called set to false, and that GlobalVar.tagList holds the same
 * two groups in memory.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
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

import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class GroupUITest {
    @Test
    public void automaticGroupsAreWrittenToTheClass() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.termList = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            GlobalVar.termList.add(new OrderDetails("s" + i, "First" + i, "Last" + i, ""));
            GlobalVar.termList.get(i).status = "active";
        }

        // as the main screen's mode switch sends it
        Intent intent = new Intent()
                .putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("market", "Google");
        GroupUI activity = Robolectric.buildActivity(GroupUI.class, intent).setup().get();
        // Idles the main looper so work posted during setup finishes before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        // The menu item opens a dialog, and pressing OK without changing its input yields two
        // groups, as the assertions below expect.
        shadowOf(activity).clickMenuItem(R.id.createGroupsByNumber);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot groups = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid() + "/classInfo/class1/groups").get().getResult();
        assertEquals(2, count(groups));
        int placed = 0;
        for (DataSnapshot g : groups.getChildren()) {
            placed += count(g.child("students"));
            assertEquals(Boolean.FALSE, g.child("called").getValue());
        }
        // The per-group counts add up to all five students, so no student was dropped.
        assertEquals(5, placed);
        assertEquals(2, GlobalVar.tagList.size());
    }

    /**
     * Counts direct children by iterating over them, so a missing node gives 0.
     */
    private static int count(DataSnapshot s) {
        int n = 0;
        for (DataSnapshot ignored : s.getChildren()) n++;
        return n;
    }
}
