/*
 * Drives four report screens through to a written PDF under Robolectric, using a shadowed WebView.
 * setUp signs in, clears the shadow's static fields and FileProviderRoots, and fills GlobalVar
 * with one class, one student, one attendance day and one graded item. Each test opens a screen
 * and starts an export. It then calls LoadedWebView.pageDrawn to fire the callback the screen
 * waits on before checking the file and the next started activity.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import models.AbsenceRecord;
import models.Category;
import models.CustomerRecord;
import models.Order;
import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfReportsTest.LoadedWebView.class)
public class PdfReportsTest {
    /** A WebView whose page counts as loaded and drawn, so the test can run the export step. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * These fields are static so that pageDrawn can reach them without a shadow instance.
         * setUp resets them, because they outlive each test.
         */
        static WebView last;
        static WebView.PictureListener listener;
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
            super.loadDataWithBaseURL(base, data, mime, enc, history);
            // Stores the view after delegating, so the loaded HTML can still be read through the
            // base shadow.
            last = real;
        }

        @Implementation
        protected void setPictureListener(WebView.PictureListener l) {
            // Keeps the listener instead of passing it on, so only pageDrawn ever calls it.
            listener = l;
        }

        @Implementation
        protected int getProgress() {
            // Always reports full progress, so any check of load progress sees a finished page.
            return 100;
        }

        @Implementation
        protected int getContentHeight() {
            // A nonzero content height makes the page look drawn.
            return 100;
        }

        /**
         * A registered picture listener gets a new-picture call. Without one, the WebViewClient of
         * the last loaded view gets onPageFinished. A page must have been loaded first, or last is
         * null. Idling then runs the export work that the callback posts.
         */
        static void pageDrawn() {
            if (listener != null) listener.onNewPicture(last, null);
            else ((ShadowWebView) Shadow.extract(last)).getWebViewClient().onPageFinished(last, "");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Same depth-first view search as in MoreJobsTest. A null text matches any view of the given
     * type.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private final Intent extras = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("market", "Google");
    /**
     * The signed-in user's root path in the database, set again in each setUp.
     */
    private String users;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        users = "users/" + FirebaseAuth.getInstance().getUid();
        LoadedWebView.listener = null;
        LoadedWebView.last = null;
        FileProviderRoots.forget();
        GlobalVar.classList = new ArrayList<>(Arrays.asList(new ProductInfo("c1", "Math")));
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.gradeList = new ArrayList<>(Arrays.asList(new CustomerRecord("s1", "Ann", "Lee", "101")));
        GlobalVar.termList = new ArrayList<>(Arrays.asList(new OrderDetails("s1", "Ann", "Lee", "101")));
        Category day = new Category("d1", 1705300000000d);
        day.entries.add(Arrays.asList("s1", "A"));
        GlobalVar.attendanceList = new ArrayList<>(Arrays.asList(day));
        GlobalVar.noteList = new ArrayList<>(Arrays.asList(new AbsenceRecord("k1", "A", "Absent", "FF0000")));
        // One graded item worth 10 points, with a score of 8 for the student.
        Order quiz = new Order("a1", "Quiz");
        quiz.maxPoints = 10;
        quiz.data.add(Arrays.asList("s1", "8"));
        GlobalVar.seatingList = new ArrayList<>(Arrays.asList(quiz));
        GlobalVar.syncList = new ArrayList<>();
    }

    /**
     * The file path is the failure message. The next started activity must be a VIEW intent, which
     * means the PDF was offered for opening.
     */
    private static void assertPdfOpened(android.app.Activity activity, File pdf) {
        assertTrue(pdf.getPath(), pdf.length() > 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void classNotesSavesTheDaysNoteAndWritesItsPdf() {
        GlobalVar.selectedClass = 10;   // trial days left: notes may be edited
        ClassNotes activity = Robolectric.buildActivity(ClassNotes.class, extras).setup().get();
        // Clicking the first day row is expected to open the note dialog.
        activity.attendanceContainer.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Field trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The note is stored at the day's notes key under class c1. The synchronous
        // get().getResult() read relies on the task being done already.
        assertEquals("Field trip", FirebaseDatabase.getInstance().getReference(users + "/classInfo/c1/attendanceList/d1/notes").get().getResult().getValue());

        shadowOf(activity).clickMenuItem(R.id.action_export_pdf);
        LoadedWebView.pageDrawn();
        // The file name joins the class name and the class_notes_header string.
        assertPdfOpened(activity, new File(activity.getExternalFilesDir(null), "PDF/Math_" + activity.getString(R.string.class_notes_header) + ".pdf"));

        // a school year of more than 200 days is listed whole
        for (int d = 1; d <= 200; d++) {
            // Each added day is 86400000 ms, one day, after the first. With d1 that makes 201
            // rows, so index 200 is the last.
            GlobalVar.attendanceList.add(new Category("d" + (d + 1), 1705300000000d + d * 86400000d));
        }
        activity.renderAttendance();
        assertNotNull(activity.deleteIcons[200]);
    }

    @Test
    public void substitutePlansWriteTheAttendanceSheetPdf() {
        // Adds the student to class c1's database roster, so the sheet has a name to list.
        FirebaseDatabase.getInstance().getReference(users + "/classInfo/c1/studentList/s1").setValue("a");
        PDFSubstituteReports activity = Robolectric.buildActivity(PDFSubstituteReports.class, extras).setup().get();
        activity.attendanceSwitch.setChecked(true);
        activity.dateText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so this picks 15 January 2024.
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.generatePlansDocuments)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once generation is clicked, the loaded HTML must already contain the student's last
        // name.
        assertTrue(((ShadowWebView) Shadow.extract(LoadedWebView.last)).getLastLoadDataWithBaseURL().data.contains("Lee"));

        LoadedWebView.pageDrawn();
        assertPdfOpened(activity, activity.pdfFile);
        assertTrue(activity.pdfFile.getName().startsWith("Substitute_Documents_For_"));
    }

    @Test
    public void progressReportWritesTheStudentsPdfAndOffersIt() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(extras).putExtra("currentStudent", 0).putExtra("isClassView", true).putExtra("mode", "Assignments");
        ProgressReport activity = Robolectric.buildActivity(ProgressReport.class, intent).setup().get();
        // Triggers the menu item with id 1 directly, without opening the menu.
        shadowOf(activity).clickMenuItem(1);
        LoadedWebView.pageDrawn();

        // The name is built from last name, first name, the third student field, the class name
        // and a fixed suffix: Lee_Ann_101_Math_Progress_Report.pdf.
        assertTrue(new File(activity.getExternalFilesDir(null), "PDF/ProgressReports/Lee_Ann_101_Math_Progress_Report.pdf").length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The share intent carries exactly one file, the one written above.
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void textReportsWriteTheDetailedAttendancePdf() {
        PDFTextReports activity = Robolectric.buildActivity(PDFTextReports.class, extras).setup().get();
        find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.g5_attendance_detailed)).performClick();
        // The attendance code is expected to appear as the text of a table cell or tag, as in
        // ">A<".
        assertTrue(((ShadowWebView) Shadow.extract(activity.webView)).getLastLoadDataWithBaseURL().data.contains(">A<"));

        LoadedWebView.pageDrawn();
        assertPdfOpened(activity, new File(activity.getExternalFilesDir(null), "PDF/Math_Attendance_Detailed.pdf"));
    }
}
