/*
 * Each test starts a local Google API server and creates a Classroom course with one enrolled
 * student. It then signs in to Firebase and seeds the user's database tree: one semester, present
 * and absent codes, one class linked to the course, and two students, of whom only Ada is linked
 * and has email addresses. It also seeds one attendance day that marks Ada absent. The tests drive
 * the main screen's column and fab menus through pick, reused from TeacherAideProTest. They then
 * compare Classroom coursework and submissions, or the mail files the server keeps, against the
 * database. @After stops the server so that each test gets a new one.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.apps.ips.teacheraidepro4.TeacherAideProTest.idle;
import static com.apps.ips.teacheraidepro4.TeacherAideProTest.m;
import static com.apps.ips.teacheraidepro4.TeacherAideProTest.pick;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.classroom.model.StudentSubmission;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import googleapis.LocalGoogleApis;

/** Google Classroom coursework and grades, and Gmail absence notices, through the local Google servers. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAideProClassroomTest {
    /**
     * A timestamp in seconds, used as the date of the seeded attendance day and assignments; the
     * mail check multiplies it by 1000 to format it.
     */
    private static final long DAY = 1700000000L;
    private LocalGoogleApis server;
    private Classroom classroom;
    private String uid;
    private String courseId;
    private String adaId;

    private void set(String path, Object value) {
        // Paths are relative to users/<uid>, so uid must be set before the first write.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).setValue(value);
    }

    private Object get(String path) {
        // Reads the value from the task straight after calling get(), the same pattern the other
        // database reads use.
        return FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).get().getResult().getValue();
    }

    /** A teacher with one class linked to a Classroom course where Ada is enrolled, and one absence day. */
    @Before
    public void seed() throws Exception {
        FileProviderRoots.forget();
        server = LocalGoogle.start();
        // The Classroom client is built against the server that was just started, so all course
        // calls in this class go to it.
        classroom = LocalGoogle.classroom(server);
        courseId = classroom.courses().create(new Course().setName("Math")).execute().getId();
        // Ada's Classroom user id is later stored as her classroomId in masterList, which links
        // the app's student to the course roster.
        adaId = classroom.courses().students().create(courseId, new Student().setUserId("ada@school.org")).execute().getUserId();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@school.org", null));
        // The uid is read after sign-in, because every set and get path is built from it.
        uid = FirebaseAuth.getInstance().getUid();
        // The current class and billing are static and are reset so that state from earlier tests
        // does not carry over.
        GlobalVar.currentClass = new models.UserSettings("");
        GlobalVar.billing = null;
        set("expireDate", System.currentTimeMillis() / 1000 + 10 * 86400);
        set("settings", m("semesterList", m("sem1", m("title", "Fall", "creationTime", 1)),
                "attendanceSettings", m("k1", m("symbol", "P", "details", "Present", "color", "00FF00", "creationTime", 1, "countAsAbsence", false),
                        "k2", m("symbol", "A", "details", "Absent", "color", "FF0000", "creationTime", 2, "countAsAbsence", true)),
                "defaultAttendance", "P", "defaultInactiveAttendance", ""));
        set("classList", m("c1", m("className", "Math", "term", "sem1", "creationTime", 1, "pointsEnabled", true, "classroomId", courseId)));
        set("masterList", m("s1", m("fName", "Ada", "lName", "Lovelace", "id", "100", "classroomId", adaId,
                        "sEmail", "ada@school.org", "p1Email", "ada.parent@school.org"),
                "s2", m("fName", "Abe", "lName", "Turing", "id", "101")));
        set("classInfo/c1", m("studentList", m("s1", "a", "s2", "a"),
                "attendanceList", m("d1", m("date", DAY, "data", m("s1", "A", "s2", "P")))));
        // commit() stores this start-up preference synchronously, before any test launches the
        // main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0).edit().putInt("firstRunDialog", 14).commit();
    }

    @After
    public void stopServer() {
        // Stopping the server after each test lets the next @Before start a new one with an empty
        // course list.
        server.stop();
    }

    private TeacherAidePro startGrades() {
        // Launched without extras; the seeded user is already signed in.
        TeacherAidePro a = Robolectric.buildActivity(TeacherAidePro.class).setup().get();
        idle();
        // The tab is switched after the first idle, and the looper is drained again so the new
        // view is built before its headers are clicked.
        a.bottomNav.setSelectedItemId(R.id.navigation_dynamic1);
        idle();
        return a;
    }

    /** The assignment column's menu, then its Classroom menu. */
    private static void classroomItem(TeacherAidePro a, String title) {
        // The first assignment column's header opens the menu.
        a.columnHeaderLayouts[0].performClick();
        // pick matches by title prefix, first in the upload menu and then in the submenu it opens.
        pick(a.getString(R.string.menu_upload));
        pick(title);
        // The helper waits for the Classroom work to finish, because callers read Classroom or the
        // database straight after.
        LocalGoogle.waitForTask();
    }

    private CourseWork courseWork(String title, double maxPoints) throws Exception {
        // The work is published with max points set, so the student submission that adaSubmission
        // and grade look up can be listed and graded.
        return classroom.courses().courseWork().create(courseId, new CourseWork().setTitle(title)
                .setWorkType("ASSIGNMENT").setState("PUBLISHED").setMaxPoints(maxPoints)).execute();
    }

    private StudentSubmission adaSubmission(String workId) throws Exception {
        // The list is filtered to Ada's user id and its first entry is taken; an empty list makes
        // get(0) throw.
        return classroom.courses().courseWork().studentSubmissions().list(courseId, workId).setUserId(adaId).execute()
                .getStudentSubmissions().get(0);
    }

    private void grade(String workId, double grade) throws Exception {
        // The update mask limits the patch to draftGrade, so the submission's other fields stay as
        // they are.
        classroom.courses().courseWork().studentSubmissions().patch(courseId, workId, adaSubmission(workId).getId(),
                new StudentSubmission().setDraftGrade(grade)).setUpdateMask("draftGrade").execute();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void courseworkIsImportedAsAssignmentWithItsScores() throws Exception {
        // The Classroom Date month is 1-based, so month 3 with day 15 is the "2024-03-15" checked
        // below.
        String workId = classroom.courses().courseWork().create(courseId, new CourseWork().setTitle("Lab report")
                .setDescription("Pendulum").setWorkType("ASSIGNMENT").setState("PUBLISHED").setMaxPoints(10.0)
                .setDueDate(new com.google.api.services.classroom.model.Date().setYear(2024).setMonth(3).setDay(15))).execute().getId();
        // The draft grade is 9, and it is expected back as the string "9.0".
        grade(workId, 9);
        TeacherAidePro a = startGrades();
        a.fab.performClick();
        pick(a.getString(R.string.importgrades));
        // The test waits until the newest dialog is an AlertDialog with a list view, that is,
        // until the course list has been shown.
        LocalGoogle.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        LocalGoogle.waitForTask();
        // The import must add exactly one assignment to the class.
        Map<String, Object> assignments = (Map<String, Object>) get("classInfo/c1/assignmentList");
        assertEquals(1, assignments.size());
        Map<String, Object> lab = (Map<String, Object>) assignments.values().iterator().next();
        assertEquals("Lab report", lab.get("title"));
        assertEquals(workId, lab.get("classroomId"));
        assertEquals("Pendulum", lab.get("details"));
        // maxPoints may come back as any Number type, so it is compared as an int.
        assertEquals(10, ((Number) lab.get("maxPoints")).intValue());
        // the due date, stored in seconds
        assertEquals("2024-03-15", new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date((long) (((Number) lab.get("date")).doubleValue() * 1000))));
        // The data map holds only s1: Abe has no Classroom link, so he gets no score.
        assertEquals(m("s1", "9.0"), lab.get("data"));
        // The imported assignment also appears in the in-memory list.
        assertEquals("Lab report", GlobalVar.seatingList.get(0).title);
    }

    @Test
    public void assignmentCreatedInClassroomThenItsGradesArePushed() throws Exception {
        set("classInfo/c1/assignmentList", m("a1", m("title", "Quiz", "date", DAY, "details", "Chapter 1", "category", "", "maxPoints", 10,
                "data", m("s1", "8", "s2", "7"))));
        TeacherAidePro a = startGrades();
        classroomItem(a, a.getString(R.string.createAssignmentClassroom));
        // Creating the work in Classroom writes its id back onto the local assignment.
        String workId = (String) get("classInfo/c1/assignmentList/a1/classroomId");
        assertNotNull(workId);
        CourseWork work = classroom.courses().courseWork().get(courseId, workId).execute();
        assertEquals("Quiz", work.getTitle());
        assertEquals("Chapter 1", work.getDescription());
        // Ada's local score "8" is pushed to Classroom as assigned grade 8.0; Abe's 7 has no
        // Classroom student to go to.
        assertEquals(8.0, adaSubmission(workId).getAssignedGrade(), 0);
        set("classInfo/c1/assignmentList/a1/data/s1", "6");
        // The looper is drained so that the screen sees the changed score before it syncs.
        idle();
        classroomItem(a, a.getString(R.string.syncToClassroom));
        // After syncing, the new score 6 is both the assigned grade and the draft grade.
        assertEquals(6.0, adaSubmission(workId).getAssignedGrade(), 0);
        assertEquals(6.0, adaSubmission(workId).getDraftGrade(), 0);
    }

    @Test
    public void gradesPulledFromClassroomLandInTheDatabase() throws Exception {
        String workId = courseWork("Essay", 20).getId();
        set("classInfo/c1/assignmentList", m("a1", m("title", "Essay", "date", DAY, "details", "", "category", "", "maxPoints", 20,
                "classroomId", workId, "classroomByApp", true)));
        grade(workId, 17);
        TeacherAidePro a = startGrades();
        classroomItem(a, a.getString(R.string.syncFromClassroom));
        // The Classroom grade 17 is stored as the string "17.0".
        assertEquals("17.0", get("classInfo/c1/assignmentList/a1/data/s1"));
    }

    @Test
    public void absenceNoticesArriveAtTheStudentsAndParentsAddresses() throws Exception {
        // The main screen is started without switching tabs, so the first column header is the
        // attendance day's.
        TeacherAidePro a = Robolectric.buildActivity(TeacherAidePro.class).setup().get();
        idle();
        // In TeacherAideProTest the same menu first leads to the subscription screen, and works
        // only after this flag is set to true.
        a.isBusy = true;
        a.columnHeaderLayouts[0].performClick();
        pick(a.getString(R.string.text_create_incident));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both resource strings are looked up as text in the dialog, and the first view matching
        // each one is clicked.
        for (int box : new int[]{2131887261, 2131887259}) {
            ArrayList<View> found = new ArrayList<>();
            notice.getWindow().getDecorView().findViewsWithText(found, a.getString(box), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        LocalGoogle.waitForTask();
        // Ada, marked absent, and her parent get one notice each; Abe, present, gets none
        File[] mails = server.mailDir().listFiles();
        assertNotNull(mails);
        // Exactly two mail files are expected.
        assertEquals(2, mails.length);
        // DAY is in seconds, so it is multiplied by 1000 before it is formatted as day and short
        // month in the default locale, which is how the date is looked for in each mail.
        String day = new SimpleDateFormat("d-MMM", Locale.getDefault()).format(new Date(DAY * 1000));
        Map<String, String> byRecipient = new HashMap<>();
        for (File f : mails) {
            String mail = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            assertTrue(mail, mail.contains("From: teacher@localhost") && mail.contains("Absent") && mail.contains("Math") && mail.contains(day));
            // (?s) lets .* span line breaks, and the greedy prefix takes the last "\nTo: " line,
            // so the whole mail is replaced by the run of non-space characters after it, the
            // recipient address.
            byRecipient.put(mail.replaceAll("(?s).*\nTo: (\\S+).*", "$1"), mail);
        }
        // The map is the assertion message, so a failure prints which recipients were found.
        assertTrue(byRecipient.toString(), byRecipient.containsKey("ada@school.org") && byRecipient.containsKey("ada.parent@school.org"));
        // The parent's notice must name the student in full.
        assertTrue(byRecipient.get("ada.parent@school.org").contains("Ada Lovelace"));
    }
}
