/*
 * Drives ManageClassroom against the local Google server from LocalGoogle. A Classroom course with
 * one student and one coursework item is created through the API, and a matching class, student
 * and assignment are written to the database. The test then walks the screen's classes, students
 * and assignments tabs, and on each one links the single local row to the first Classroom entry
 * offered. After each link it checks the stored classroomId, and for the assignment it also checks
 * the classroomByApp flag in the database and in GlobalVar.seatingList. Setup starts the server
 * and tear-down stops it, so each test gets its own instance.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.Name;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.classroom.model.UserProfile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import googleapis.LocalGoogleApis;
import models.CustomerRecord;
import models.ProductInfo;
import models.UserSettings;

/** ManageClassroom links a class, its students and its assignments to a Classroom course. */
@RunWith(RobolectricTestRunner.class)
public class ManageClassroomTest {
    /**
     * Started in setUp and stopped in stopServer; the app reaches it through the root URL that
     * LocalGoogle stores.
     */
    private LocalGoogleApis server;
    /**
     * The signed-in user's root node, under which the test seeds and reads data.
     */
    private DatabaseReference user;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@school.org", null));
        user = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid());
        server = LocalGoogle.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the row's menu arrow, then the popup entry, then the first entry of the picker it opens. */
    private static void link(ManageClassroom screen, int popupItem) throws InterruptedException {
        // The first ImageView in the content layout is taken as the row's menu arrow, so each tab
        // is expected to show just one linkable row.
        MoreJobsTest.find(screen.contentLayout, ImageView.class, null).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(popupItem));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((AlertDialog) picker).getListView().performItemClick(null, 0, 0);
        // Idles so that the link write and the row refresh finish before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The width and height qualifiers give a tablet-sized screen to match the ltablet deviceType
     * extra.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void linksClassStudentAndAssignmentToClassroomCourse() throws Exception {
        Classroom google = LocalGoogle.classroom(server);
        String course = google.courses().create(new Course().setName("Algebra").setOwnerId("me").setCourseState("ACTIVE")).execute().getId();
        String ann = google.courses().students().create(course, new Student().setUserId("ann@school.org").setProfile(new UserProfile()
                .setEmailAddress("ann@school.org").setName(new Name().setGivenName("Ann").setFamilyName("Lee")))).execute().getUserId();
        String quiz = google.courses().courseWork().create(course, new CourseWork().setTitle("Quiz 1").setWorkType("ASSIGNMENT").setState("PUBLISHED")).execute().getId();
        user.child("classList/c1/className").setValue("Math");
        user.child("classInfo/c1/studentList/s1").setValue("a");
        user.child("classInfo/c1/assignmentList/a1/title").setValue("Homework");
        // A fresh UserSettings replaces whatever settings another test left in the static.
        GlobalVar.currentClass = new UserSettings("");
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.classList = new ArrayList<>(Arrays.asList(new ProductInfo("c1", "Math")));
        GlobalVar.gradeList = new ArrayList<>(Arrays.asList(new CustomerRecord("s1", "Ann", "Lee", "")));

        // as ManageStudentList's Classroom row starts it (mode defaults to "classes"), on a tablet
        ManageClassroom screen = Robolectric.buildActivity(ManageClassroom.class, new Intent().putExtra("scale", 1f).putExtra("deviceType", "ltablet")).setup().get();
        // Waits for the course list to load; the count shows that the one course created above was
        // found.
        LocalGoogle.waitForTask();
        assertEquals(1, screen.googleClassroomCount);
        // On the classes tab, the popup's second entry opens the course picker.
        link(screen, 1);
        assertEquals(course, user.child("classList/c1/classroomId").get().getResult().getValue());
        assertNotNull(MoreJobsTest.find(screen.contentLayout, TextView.class, "Algebra"));

        // Tab id 200 switches to the students view, which loads its Classroom roster before the
        // link.
        screen.tabGroup.check(200);
        LocalGoogle.waitForTask();
        link(screen, 1);
        assertEquals(ann, user.child("masterList/s1/classroomId").get().getResult().getValue());
        assertNotNull(MoreJobsTest.find(screen.contentLayout, TextView.class, "Ann Lee"));

        // On the assignments tab, the picker is reached through the popup's first entry instead.
        screen.tabGroup.check(300);
        LocalGoogle.waitForTask();
        link(screen, 0);
        assertEquals(quiz, user.child("classInfo/c1/assignmentList/a1/classroomId").get().getResult().getValue());
        assertEquals(true, user.child("classInfo/c1/assignmentList/a1/classroomByApp").get().getResult().getValue());
        // The flag is also set on the in-memory assignment, not only in the database.
        assertTrue(GlobalVar.seatingList.get(0).classroomByApp);
    }
}
