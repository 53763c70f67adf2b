package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import models.CustomerRecord;
import models.UserSettings;

@RunWith(RobolectricTestRunner.class)
public class ManageStudentListTest {
    private String uid;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        uid = FirebaseAuth.getInstance().getUid();
        GlobalVar.currentClass = new UserSettings("");
        GlobalVar.studentList = new ArrayList<>();
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.termList = new ArrayList<>();
        GlobalVar.gradeList = new ArrayList<>(Arrays.asList(new CustomerRecord("s1", "Ada", "Lovelace", "")));
    }

    private DataSnapshot node(String path) {
        return FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).get().getResult();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Picks an item of the "add" popup, types a name into its dialog and presses OK. */
    private void add(ManageStudentList a, int item, String name) {
        a.showNewClassPopup(a.semesterNameView);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsSemesterAndClassEnrolsAStudentAndOpensTheAddScreens() {
        Intent intent = new Intent().putExtra("deviceType", "phone").putExtra("market", "Google");
        ManageStudentList a = Robolectric.buildActivity(ManageStudentList.class, intent).setup().get();

        add(a, 0, "Fall");
        DataSnapshot semester = node("settings/semesterList").getChildren().iterator().next();
        assertEquals("Fall", semester.child("title").getValue());
        assertEquals(semester.getKey(), GlobalVar.studentList.get(0).id);

        add(a, 1, "Math");
        String classKey = GlobalVar.classList.get(0).name;
        assertEquals("Math", node("classList/" + classKey + "/className").getValue());
        assertEquals(semester.getKey(), node("classList/" + classKey + "/term").getValue());
        int grades = 0;
        for (DataSnapshot g : node("classList/" + classKey + "/gradeScale").getChildren()) grades++;
        assertEquals(13, grades);

        a.actionButtons[0].performClick();
        assertEquals("a", node("classInfo/" + classKey + "/studentList/s1").getValue());
        assertEquals("s1", GlobalVar.termList.get(0).id);

        a.extendedFab.performClick();
        a.addRowLayout.performClick();
        Intent csv = shadowOf(a).getNextStartedActivity();
        assertEquals(ImportCSVView.class.getName(), csv.getComponent().getClassName());
        assertFalse(csv.getBooleanExtra("fromAnotherApp", true));

        a.extendedFab.performClick();
        a.extendedFab.performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditStudent.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("newStudent", false));
    }

    @Test
    public void seatingTemplateSavesItsSeatsToSettings() {
        GlobalVar.currentClass.templateCoordinates1 = new ArrayList<>();
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone");
        SeatingChartTemplate t = Robolectric.buildActivity(SeatingChartTemplate.class, intent).setup().get();

        t.fabContainer.getChildAt(0).performClick();
        shadowOf(t).clickMenuItem(android.R.id.home);

        String saved = (String) node("settings/template1").getValue();
        assertEquals(4, saved.split(",").length);
        assertEquals(1, GlobalVar.currentClass.templateCoordinates1.size());
        assertTrue(t.isFinishing());
    }
}
