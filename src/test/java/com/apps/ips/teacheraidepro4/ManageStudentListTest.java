/*
 * Exercises ManageStudentList and, in its last test, SeatingChartTemplate against the Firebase
 * test database, with the static GlobalVar lists reset before each test. One test imports two
 * Classroom courses from the local Google server. It checks that a student in both courses is
 * stored once with the guardian taken from the invitation, and that re-importing a linked roster
 * adds nobody. Another test adds a semester and a class through the add popup, enrols a student,
 * and checks that the floating button opens the CSV import and new-student screens. The last test
 * places one seat in a template and checks that it is saved on leaving.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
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

import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.GuardianInvitation;
import com.google.api.services.classroom.model.Name;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.classroom.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import googleapis.LocalGoogleApis;

import models.CustomerRecord;
import models.Rating;
import models.UserSettings;

@RunWith(RobolectricTestRunner.class)
public class ManageStudentListTest {
    /**
     * The Firebase user id from sign-in, which node uses to build every read path.
     */
    private String uid;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        uid = FirebaseAuth.getInstance().getUid();
        // Every static list is replaced so each test starts from a known state; gradeList holds
        // one existing student, s1.
        GlobalVar.currentClass = new UserSettings("");
        GlobalVar.studentList = new ArrayList<>();
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.termList = new ArrayList<>();
        GlobalVar.gradeList = new ArrayList<>(Arrays.asList(new CustomerRecord("s1", "Ada", "Lovelace", "")));
    }

    /**
     * Only the Classroom test starts it, so tear-down checks for null.
     */
    private LocalGoogleApis server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // purchased is static and one test sets it, so it is cleared for the tests that follow.
        GlobalVar.purchased = false;
    }

    /**
     * Counts the direct children of a user-relative path, giving 0 when the path holds nothing.
     */
    private int count(String path) {
        int n = 0;
        for (DataSnapshot c : node(path).getChildren()) n++;
        return n;
    }

    /**
     * Builds a Classroom student whose user id is the email, with given and family names set.
     */
    private static Student student(String email, String first, String last) {
        return new Student().setUserId(email).setProfile(new UserProfile().setEmailAddress(email)
                .setName(new Name().setGivenName(first).setFamilyName(last)));
    }

    /** Picks "add class from Google Classroom" and then the first course the picker offers. */
    private void importClass(ManageStudentList a, int classes) throws InterruptedException {
        a.showNewClassPopup(a.semesterNameView);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The third popup entry is the Classroom import.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        // Waits past the progress dialog until the course picker itself is showing.
        LocalGoogle.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Each import takes the first course offered; the second call ends up linking Chemistry,
        // so the picker is expected to leave out the course already imported.
        picker.getListView().performItemClick(null, 0, 0);
        // Done when the class count reaches classes and the newest class's roster has both
        // students; each course here has two students, so the check holds for both calls.
        LocalGoogle.waitFor(() -> count("classList") == classes && count("classInfo/" + GlobalVar.classList.get(classes - 1).name + "/studentList") == 2);
    }

    @Test
    public void importsClassroomCoursesAndRostersWithGuardiansOnce() throws Exception {
        server = LocalGoogle.start();
        Classroom google = LocalGoogle.classroom(server);
        String bio = google.courses().create(new Course().setName("Biology").setOwnerId("me").setCourseState("ACTIVE")).execute().getId();
        String chem = google.courses().create(new Course().setName("Chemistry").setOwnerId("me").setCourseState("ACTIVE")).execute().getId();
        google.courses().students().create(bio, student("ann@school.org", "Ann", "Lee")).execute();
        google.courses().students().create(bio, student("ben@school.org", "Ben", "Ray")).execute();
        google.courses().students().create(chem, student("ann@school.org", "Ann", "Lee")).execute();
        google.courses().students().create(chem, student("cal@school.org", "Cal", "Fox")).execute();
        // Invites Ann's guardian, with guardianProfile set through the generic set call using a
        // full name.
        GuardianInvitation invitation = new GuardianInvitation().setInvitedEmailAddress("mary@home.org");
        invitation.set("guardianProfile", new UserProfile().setName(new Name().setFullName("Mary Lee")));
        google.userProfiles().guardianInvitations().create("ann@school.org", invitation).execute();
        // With no known students, every roster entry must be created, and the shared student only
        // once.
        GlobalVar.gradeList = new ArrayList<>();
        // A single semester, t1, is selected, and new classes should take it as their term.
        GlobalVar.studentList = new ArrayList<>(Arrays.asList(new Rating("t1", "Fall")));
        GlobalVar.currentClass.semesterIndex = 0;
        GlobalVar.purchased = true; // a second class needs the purchase
        Intent intent = new Intent().putExtra("deviceType", "phone").putExtra("market", "Google");
        ManageStudentList a = Robolectric.buildActivity(ManageStudentList.class, intent).setup().get();

        importClass(a, 1);
        importClass(a, 2);
        String bioKey = GlobalVar.classList.get(0).name, chemKey = GlobalVar.classList.get(1).name;
        assertEquals("Biology", node("classList/" + bioKey + "/className").getValue());
        assertEquals(bio, node("classList/" + bioKey + "/classroomId").getValue());
        assertEquals(chem, node("classList/" + chemKey + "/classroomId").getValue());
        assertEquals("t1", node("classList/" + chemKey + "/term").getValue());
        // The count is three, not four, because Ann is in both courses but stored once.
        assertEquals(3, count("masterList"));
        DataSnapshot ann = null;
        for (DataSnapshot s : node("masterList").getChildren()) if ("Ann".equals(s.child("fName").getValue())) ann = s;
        assertEquals("ann@school.org", ann.child("sEmail").getValue());
        assertEquals("Mary Lee", ann.child("p1Name").getValue());
        assertEquals("mary@home.org", ann.child("p1Email").getValue());
        // Ann's single key is enrolled in both classes.
        assertEquals("a", node("classInfo/" + bioKey + "/studentList/" + ann.getKey()).getValue());
        assertEquals("a", node("classInfo/" + chemKey + "/studentList/" + ann.getKey()).getValue());

        // importing the linked class's roster again adds nobody
        a.extendedFab.performClick();
        // This row of the open FAB menu starts the Classroom roster import again.
        a.deleteRowLayout.performClick();
        LocalGoogle.waitForTask();
        assertEquals(3, count("masterList"));
        assertEquals(2, count("classInfo/" + chemKey + "/studentList"));
        // The in-memory roster of the current class still has two students.
        assertEquals(2, GlobalVar.termList.size());
    }

    /**
     * Returns the snapshot at a user-relative path, read through get().getResult().
     */
    private DataSnapshot node(String path) {
        return FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).get().getResult();
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or
     * null.
     */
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
        // Types into the first EditText found in the dialog, which is the name field.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsSemesterAndClassEnrolsAStudentAndOpensTheAddScreens() {
        Intent intent = new Intent().putExtra("deviceType", "phone").putExtra("market", "Google");
        ManageStudentList a = Robolectric.buildActivity(ManageStudentList.class, intent).setup().get();

        // Popup entry 0 adds a semester, which is stored under settings/semesterList and mirrored
        // in GlobalVar.studentList with the generated key as its id.
        add(a, 0, "Fall");
        DataSnapshot semester = node("settings/semesterList").getChildren().iterator().next();
        assertEquals("Fall", semester.child("title").getValue());
        assertEquals(semester.getKey(), GlobalVar.studentList.get(0).id);

        // Entry 1 adds a class under the current semester's key.
        add(a, 1, "Math");
        String classKey = GlobalVar.classList.get(0).name;
        assertEquals("Math", node("classList/" + classKey + "/className").getValue());
        assertEquals(semester.getKey(), node("classList/" + classKey + "/term").getValue());
        int grades = 0;
        for (DataSnapshot g : node("classList/" + classKey + "/gradeScale").getChildren()) grades++;
        // A new class gets a grade scale of 13 entries.
        assertEquals(13, grades);

        // The first action button enrols s1, the one student in gradeList.
        a.actionButtons[0].performClick();
        assertEquals("a", node("classInfo/" + classKey + "/studentList/s1").getValue());
        assertEquals("s1", GlobalVar.termList.get(0).id);

        a.extendedFab.performClick();
        // With the FAB menu open, the add row starts ImportCSVView for pasted data rather than
        // data from another app.
        a.addRowLayout.performClick();
        Intent csv = shadowOf(a).getNextStartedActivity();
        assertEquals(ImportCSVView.class.getName(), csv.getComponent().getClassName());
        assertFalse(csv.getBooleanExtra("fromAnotherApp", true));

        a.extendedFab.performClick();
        // Two FAB taps in a row lead to EditStudent with newStudent set.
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

        // The first FAB child adds one seat to the empty template.
        t.fabContainer.getChildAt(0).performClick();
        // Home saves the template and finishes the screen.
        shadowOf(t).clickMenuItem(android.R.id.home);

        String saved = (String) node("settings/template1").getValue();
        // The single seat is stored as four comma-separated values.
        assertEquals(4, saved.split(",").length);
        assertEquals(1, GlobalVar.currentClass.templateCoordinates1.size());
        assertTrue(t.isFinishing());
    }
}
