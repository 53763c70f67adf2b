/*
 * Robolectric test that fills the static GlobalVar student list and class settings, starts
 * ViewStudentTablet with the extras the main grid sends, then checks the shown student before and
 * after picking another from the name card's popup. GlobalVar is shared static state, so it has to
 * be filled before buildActivity runs setup, or the activity would read whatever an earlier test
 * left there.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import models.OrderDetails;

@RunWith(RobolectricTestRunner.class)
public class ViewStudentTabletTest {
    @Test
    public void showsStudentAndMovesToAnotherOne() {
        GlobalVar.termList = new ArrayList<>();
        GlobalVar.termList.add(new OrderDetails("s1", "Ana", "Lopez", "100"));
        GlobalVar.termList.add(new OrderDetails("s2", "Ben", "Kim", "101"));
        // Only the second student gets a preferred name, and the last assertion expects it in the
        // subtitle once that student is shown.
        GlobalVar.termList.get(1).preferredName = "Benny";
        GlobalVar.currentClass.custom1Title = "Locker";

        // as the main grid (TeacherAidePro) sends it
        Intent intent = new Intent()
                .putExtra("i", 0).putExtra("mode", "classView").putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("className", "Math");
        ViewStudentTablet activity = Robolectric.buildActivity(ViewStudentTablet.class, intent).setup().get();
        // The "i" extra of 0 selects the first entry of termList, shown as first then last name.
        assertEquals("Ana Lopez", activity.nameView.getText().toString());
        assertEquals("Locker", activity.customTitles[0]);

        activity.nameCard.performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The test expects menu item 1 to be the second student, Ben Kim, so it depends on the
        // popup listing students in termList order.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1));
        assertEquals("Ben Kim", activity.nameView.getText().toString());
        assertEquals("s2", activity.studentKey);
        assertEquals("Benny", activity.subtitleView.getText().toString());
    }
}
