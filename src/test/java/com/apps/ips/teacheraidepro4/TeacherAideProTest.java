/*
 * Drives the main TeacherAidePro screen against a seeded user under Robolectric. The DrawnWebView
 * shadow reports pages as loaded and drawn at once, so PDF paths run straight through. seed()
 * signs in and writes settings, two classes, two students, one attendance day and assignments,
 * with an expiry offset in days. The helpers choose popup items by title prefix, press dialog
 * buttons, type into a dialog's first text field and name the next started activity. Tests assert
 * through database reads, static GlobalVar lists and started intents. m, idle and pick are
 * package-visible and are reused by TeacherAideProClassroomTest.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeacherAideProTest.DrawnWebView.class)
public class TeacherAideProTest {
    /** A WebView whose page counts as loaded and drawn at once. */
    @Implements(WebView.class)
    public static class DrawnWebView extends ShadowWebView {
        /**
         * This is the WebView the shadow stands for, and it is passed to the picture listener.
         */
        @RealObject WebView real;

        @Implementation
        protected void setPictureListener(WebView.PictureListener l) {
            // The listener is called as soon as it is set, with a null picture, so code waiting
            // for a drawn page goes on at once; a null listener is ignored.
            if (l != null) l.onNewPicture(real, null);
        }

        @Implementation
        protected int getProgress() { return 100; }

        @Implementation
        protected int getContentHeight() { return 100; }
    }

    /**
     * A timestamp in seconds, used as the seeded day's date and as the assignment dates.
     */
    private static final long DAY = 1700000000L;
    private String uid;

    /**
     * Builds a map from alternating keys and values, so m("a", 1, "b", 2) gives {a=1, b=2}. Keys
     * must be Strings. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
     * repeated key keeps its later value. HashMap iteration order is not fixed.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private void set(String path, Object value) {
        // Paths are relative to users/<uid>, so signIn() must have set uid first.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).setValue(value);
    }

    private Object get(String path) {
        return FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).get().getResult().getValue();
    }

    private void signIn() {
        FileProviderRoots.forget();
        // The Firebase sign-in gives the uid that every path uses. The two static fields are then
        // reset so state from earlier tests does not carry over.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@school.org", null));
        uid = FirebaseAuth.getInstance().getUid();
        GlobalVar.currentClass = new models.UserSettings("");
        GlobalVar.billing = null;
    }

    /** A teacher's earlier sessions: one semester, two classes, two students, one day, one assignment. */
    private void seed(long expireDays) {
        // The expiry is now plus expireDays days, in seconds, so seed(-5) makes it 5 days in the
        // past.
        signIn();
        set("expireDate", System.currentTimeMillis() / 1000 + expireDays * 86400);
        set("settings", m("semesterList", m("sem1", m("title", "Fall", "creationTime", 1)),
                "attendanceSettings", m("k1", m("symbol", "P", "details", "Present", "color", "00FF00", "creationTime", 1, "countAsAbsence", false),
                        "k2", m("symbol", "A", "details", "Absent", "color", "FF0000", "creationTime", 2, "countAsAbsence", true)), "defaultAttendance", "P", "defaultInactiveAttendance", ""));
        set("classList", m("c1", m("className", "Math", "term", "sem1", "creationTime", 1, "pointsEnabled", true, "classroomId", ""),
                "c2", m("className", "Art", "term", "sem1", "creationTime", 2, "pointsEnabled", true, "classroomId", "")));
        set("masterList", m("s1", m("fName", "Ada", "lName", "Lovelace", "id", "100"),
                "s2", m("fName", "Abe", "lName", "Turing", "id", "101")));
        set("classInfo/c1", m("studentList", m("s1", "a", "s2", "a"),
                "attendanceList", m("d1", m("date", DAY, "data", m("s1", "A", "s2", "P"))),
                "assignmentList", m("a1", m("title", "Quiz", "date", DAY, "details", "", "category", "", "maxPoints", 10, "data", m("s1", "8")))));
        set("classInfo/c2", m("studentList", m("s1", "a"),
                "assignmentList", m("a2", m("title", "Essay", "date", DAY, "details", "", "category", "", "maxPoints", 20))));
        // The first-run test writes 3 to this key to get WhatsNew on its next start, while seeded
        // tests write 14.
        prefs("UserDB").edit().putInt("firstRunDialog", 14).commit();
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
    }

    private static android.content.SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private TeacherAidePro start() {
        // No extras are passed. Without a signed-in user the screen starts SignIn, as the first
        // test shows.
        TeacherAidePro a = Robolectric.buildActivity(TeacherAidePro.class).setup().get();
        idle();
        return a;
    }

    /**
     * Runs every task posted to the main looper, including database callbacks, before control
     * returns.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void pick(String title) {
        // The newest popup is searched, and the first item whose title starts with the given text
        // wins, so a shorter prefix picks the earliest matching item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().startsWith(title)) {
                // The click listener is called directly with the item, rather than going through a
                // view click, and the looper is drained so the result can be seen.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        // An AssertionError naming the missing title fails the test when no item matches.
        throw new AssertionError("no item " + title);
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(int button) {
        // The looper is drained after the click so that dismiss handlers and saves finish.
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * A depth-first search that returns the first EditText, or null if there is none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText t = find(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Pops the next started intent. With none it returns "null", and an implicit intent gives
        // its toString(). Otherwise it returns the short class name relative to the package, such
        // as ".SignIn".
        return i == null || i.getComponent() == null ? String.valueOf(i) : i.getComponent().getShortClassName();
    }

    @Test
    public void startWithoutUserOpensSignIn() { assertEquals(".SignIn", next(start())); }

    @Test
    public void firstRunSeedsDefaultsThenLaterStartShowsWhatsNew() {
        // Signs in but seeds nothing, so start() runs against an empty user tree.
        signIn();
        start();
        assertNotNull(get("expireDate"));
        // The first start creates exactly one class.
        assertEquals(1, ((Map<?, ?>) get("classList")).size());
        assertNotNull(get("settings/semesterList"));
        assertNotNull(get("settings/gradeSettingPoints"));
        // After the preference is changed to 3, the next start must open WhatsNew.
        prefs("UserDB").edit().putInt("firstRunDialog", 3).commit();
        TeacherAidePro a = start();
        assertEquals(".WhatsNew", next(a));
    }

    @Test
    public void loadsClassAndRemembersThePickedClass() {
        seed(10);
        TeacherAidePro a = start();
        // Math is the first class in the list: two students, one attendance day and the Quiz
        // assignment.
        assertEquals(2, GlobalVar.termList.size());
        assertEquals(1, GlobalVar.attendanceList.size());
        assertEquals("Quiz", GlobalVar.seatingList.get(0).title);
        assertEquals("Math", a.classNameView.getText().toString());
        a.classNameView.performClick();
        // Picking Art switches the in-memory assignments to Art's Essay.
        pick("Art");
        assertEquals("Essay", GlobalVar.seatingList.get(0).title);
        a.semesterButton.performClick();
        pick("Fall");
        // A fresh start must reopen c2, which has one student, so the choice was saved and not
        // only held in memory.
        start();
        assertEquals("c2", GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
        assertEquals(1, GlobalVar.termList.size());
    }

    @Test
    public void trialDaysGateEditingAndBuyOpensSubscription() {
        // The expiry is 5 days in the past.
        seed(-5);
        TeacherAidePro a = start();
        // For the expired account, GlobalVar.selectedClass is expected to be negative.
        assertTrue(GlobalVar.selectedClass < 0);
        a.cellTextViews[0][0].performClick();
        // Tapping a cell shows a dialog, and its positive button starts the subscription screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(".SettingsSubscription", next(a));
        // The connect menu item is sent straight to the handler and leads to the same dialog and
        // the same screen.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.connect));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(".SettingsSubscription", next(a));
    }

    private static void header(TeacherAidePro a, String title) {
        // The first column header's menu is opened, then its item is chosen by title prefix.
        a.columnHeaderLayouts[0].performClick();
        pick(title);
    }

    private static void type(String text) {
        // The text goes into the first EditText of the newest dialog, which is then confirmed.
        find(dialog().getWindow().getDecorView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void attendanceDaysCodesCommentsNotesDatesAndDelete() {
        seed(10);
        TeacherAidePro a = start();
        a.fab.performClick();
        pick(a.getString(R.string.addday));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Done is pressed on the bottom sheet without any other choice, which adds a second day.
        sheet.findViewById(R.id.done_button).performClick();
        idle();
        assertEquals(2, GlobalVar.attendanceList.size());
        // Row 1 is Abe (s2), the second student in the default last-name order, as the database
        // path checked below shows.
        a.cellTextViews[1][0].performClick();
        // pick("A") chooses the first menu item that starts with "A".
        pick("A");
        assertEquals("A", get("classInfo/c1/attendanceList/d1/data/s2"));
        // A long click puts back the default code "P".
        a.cellTextViews[1][0].performLongClick();
        idle();
        assertEquals("P", get("classInfo/c1/attendanceList/d1/data/s2"));
        a.detailCellLayouts[0][0].performClick();
        pick(a.getString(2131886501));
        type("Late bus");
        // Detail row 0 is Ada, so the comment is stored under s1.
        assertEquals("Late bus", get("classInfo/c1/attendanceList/d1/comments/s1"));
        header(a, a.getString(R.string.title_notes));
        type("Fire drill");
        assertEquals("Fire drill", get("classInfo/c1/attendanceList/d1/notes"));
        header(a, a.getString(R.string.text_new_date));
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so 0 is January. The stored date is in seconds and
        // is multiplied by 1000 before the day of the month is read in the default time zone.
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(((Number) get("classInfo/c1/attendanceList/d1/date")).longValue() * 1000);
        assertEquals(15, c.get(java.util.Calendar.DAY_OF_MONTH));
        header(a, a.getString(R.string.text_delete));
        // Confirming the delete leaves 1 of the 2 days.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, GlobalVar.attendanceList.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dayForAllClassesWritesEachClassItsOwnRoster() {
        seed(10);
        set("classInfo/c2/studentList/s1", "i");
        TeacherAidePro a = start();
        a.classNameView.performClick();
        pick("Art");
        a.fab.performClick();
        pick(a.getString(R.string.addday));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The all-classes option is chosen before Done, so the day is added to both classes.
        sheet.findViewById(R.id.all_classes_button).performClick();
        sheet.findViewById(R.id.done_button).performClick();
        idle();
        // The map is copied before d1 is removed, so only the new day is left to read.
        Map<String, Object> mathDays = new HashMap<>((Map<String, Object>) get("classInfo/c1/attendanceList"));
        mathDays.remove("d1");
        // Ada, inactive in Art only, keeps the default code in Math's new day
        assertEquals(m("s1", "P", "s2", "P"), ((Map<?, ?>) mathDays.values().iterator().next()).get("data"));
        // Ada is inactive in Art, so her entry there is "", the seeded inactive default.
        assertEquals(m("s1", ""), ((Map<?, ?>) ((Map<?, ?>) get("classInfo/c2/attendanceList")).values().iterator().next()).get("data"));
    }

    @Test
    public void absenceNoticeFallsBackToSmsAndDayPdfOpensViewer() {
        seed(10);
        set("masterList/s1/p1Phone1", "555-0100");
        prefs("google_sign_in").edit().putString("account",
                "{\"email\":\"teacher@school.org\",\"granted\":[\"https://www.googleapis.com/auth/gmail.send\"],\"requested\":[]}").commit();
        TeacherAidePro a = start();
        header(a, a.getString(R.string.text_create_incident));
        // The first try, made without the busy flag, only leads to the subscription screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(".SettingsSubscription", next(a));
        // With the flag set, the same menu opens the notice dialog itself.
        a.isBusy = true;
        header(a, a.getString(R.string.text_create_incident));
        shown(a.getString(2131887259)).get(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The notice is sent through the SMS screen.
        assertEquals(".SMSIntentView", sms.getComponent().getShortClassName());
        // Ada, marked with the code that counts as an absence, is listed; her SMS names the code
        SMSIntentView view = Robolectric.buildActivity(SMSIntentView.class, sms).setup().get();
        view.smsButtons[0].performClick();
        Intent text = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The parent phone "555-0100" becomes "smsto:5550100", with the dash removed.
        assertEquals("smsto:5550100", text.getDataString());
        assertTrue(text.getStringExtra("sms_body").startsWith("Ada Lovelace") && text.getStringExtra("sms_body").contains("Absent"));
        header(a, a.getString(R.string.text_queries));
        idle();
        // The queries header produces a document and starts a view intent, since the WebView
        // shadow reports the page as drawn at once.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    private static java.util.ArrayList<View> shown(String text) {
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        // Every view in the newest dialog whose text contains the given text is collected.
        dialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static void item(int index) {
        // The list item is clicked with no view, using the index as both position and id.
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    @Test
    public void gradesAddScoreFillPasteDeletePdfAndOpen() {
        seed(10);
        set("classList/c1/customGrades", m("g1", m("title", "Done", "percent", 100)));
        TeacherAidePro a = start();
        // The navigation_dynamic1 tab is selected before the fab menu is used.
        a.bottomNav.setSelectedItemId(R.id.navigation_dynamic1);
        idle();
        a.fab.performClick();
        pick(a.getString(R.string.addassignment));
        // Adding an assignment opens the edit screen rather than saving anything.
        assertEquals(".EditAssignment", next(a));
        a.cellTextViews[1][0].performClick();
        type("9");
        // The typed score is stored as a string.
        assertEquals("9", get("classInfo/c1/assignmentList/a1/data/s2"));
        set("classInfo/c1/assignmentList/a1/data/s2", null);
        // The looper is drained so that the screen sees the cleared score before the fill runs.
        idle();
        header(a, a.getString(R.string.menu_assignments));
        item(3);
        // the class's custom grade labels come after "0", as in the score dialog's options
        assertEquals("Done", get("classInfo/c1/assignmentList/a1/data/s2"));
        // Ada's existing 8 is unchanged, so the fill only touches empty cells.
        assertEquals("8", get("classInfo/c1/assignmentList/a1/data/s1"));
        ((android.content.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("", "101\tAbe\tTuring\t7"));
        // The clipboard row is tab-separated id, first name, last name and score; the id 101
        // matches Abe, who gets "7".
        header(a, a.getString(R.string.text_Paste));
        item(0);
        assertEquals("7", get("classInfo/c1/assignmentList/a1/data/s2"));
        header(a, a.getString(R.string.menu_incomplete));
        // A view intent is started for the document the incomplete item produces.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        header(a, a.getString(R.string.action_class));
        assertEquals(".ViewAssignment", next(a));
        header(a, a.getString(R.string.text_discard));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the confirmation, the whole assignment node is removed.
        assertNull(get("classInfo/c1/assignmentList/a1"));
    }

    @Test
    public void gradeCellsShowTheirOwnBandsColour() {
        seed(10);
        // the four bands a first run seeds (saveGradeSettingPoints)
        set("settings/gradeSettingPoints", m("g1", m("points", 85, "color", "3D8E25"), "g2", m("points", 70, "color", "AAB42B"),
                "g3", m("points", 60, "color", "FFC100"), "g4", m("points", 40, "color", "FF9800")));
        TeacherAidePro a = start();
        a.bottomNav.setSelectedItemId(R.id.navigation_dynamic1);
        idle();
        // Ada 8/10 is in the 70 band, Abe has no score; each cell keeps its own filter
        assertEquals(new android.graphics.PorterDuffColorFilter(0xFFAAB42B, android.graphics.PorterDuff.Mode.MULTIPLY),
                a.cellTextViews[0][0].getBackground().getColorFilter());
        // PorterDuffColorFilter compares colour and mode for equality, so a new filter can be
        // compared with the cell's own. Abe, who has no score, gets the blank colour.
        assertEquals(new android.graphics.PorterDuffColorFilter(a.getColor(R.color.blankColor), android.graphics.PorterDuff.Mode.MULTIPLY),
                a.cellTextViews[1][0].getBackground().getColorFilter());
    }

    @Test
    public void copiesAssignmentsFromAnotherClass() {
        seed(10);
        TeacherAidePro a = start();
        a.bottomNav.setSelectedItemId(R.id.navigation_dynamic1);
        idle();
        a.fab.performClick();
        pick(a.getString(R.string.switchclass));
        // Two list dialogs come one after the other, and the first entry of each is chosen before
        // the copy is confirmed.
        item(0);
        item(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // The copy brings the class from one assignment to 2.
        assertEquals(2, GlobalVar.seatingList.size());
    }

    @Test
    public void randomPickerSkipsAbsentAndMarksCalled() {
        seed(10);
        // The one-time call preference is set before start, so the main screen already has it when
        // the picker runs.
        prefs("UserDB").edit().putBoolean("callOneTime", true).commit();
        TeacherAidePro a = start();
        a.logoView.performClick();
        idle();
        // Ada is marked absent, so she is skipped. Abe is the only one who can be picked, and he
        // is recorded as "c" and shown once.
        assertEquals("c", get("randomCalled/c1/s2"));
        assertNull(get("randomCalled/c1/s1"));
        assertEquals(1, shown("Abe Turing").size());
    }

    @Test
    public void sortDisplaySettingsNotesAndStudentRecord() {
        seed(10);
        TeacherAidePro a = start();
        // The default sort is by last name: Lovelace comes before Turing.
        assertEquals("Lovelace", GlobalVar.termList.get(0).lastName);
        a.attendancePanel.performClick();
        pick(a.getString(R.string.firstName1));
        // Sorted by first name, Abe comes before Ada because "b" comes before "d".
        assertEquals("Abe", GlobalVar.termList.get(0).firstName);
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.bottom_nav_bar)).getChildAt(2)).getChildAt(1).performClick();
        assertEquals(".SettingsDisplayOptions", next(a));
        // After the first-name sort, card 0 is Abe, which is why the note is expected under s2.
        a.cardFrames[0].performClick();
        pick(a.getString(2131886102));
        ((EditText) dialog().findViewById(R.id.note)).setText("Helped a friend");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(get("classInfo/c1/studentNotes/s2")).contains("Helped a friend"));
        a.studentNameLayouts[0].performClick();
        // Tapping the first student's name opens the student record screen.
        assertEquals(".ViewStudentTablet", next(a));
    }

    @Test
    public void overflowMenuItemsOpenTheirScreens() {
        seed(10);
        TeacherAidePro a = start();
        // Twelve menu ids and twelve screen names, paired by index.
        int[] ids = {R.id.grade_analysis, R.id.show_at_risk_students, R.id.print_units, R.id.bulk_messaging, R.id.combine_term_grades,
                R.id.set_grade_scale, R.id.manage_student_list, R.id.otherApps, R.id.set_student_weighting, R.id.print_report_card,
                R.id.settings, R.id.show_updates};
        String[] screens = {".Charts", ".AtRiskStudents", ".PDFTextReports", ".BulkMessaging", ".CombineTermGrades", ".GradeScale",
                ".ManageStudentList", ".OtherApps", ".CategoriesAndWeightingNew", ".PDFSubstituteReports", ".Settings2", ".WhatsNew"};
        for (int i = 0; i < ids.length; i++) {
            // Each menu item is passed straight to the handler, and next() then pops the one
            // intent that item started.
            a.onOptionsItemSelected(new RoboMenuItem(ids[i]));
            idle();
            assertEquals(screens[i], next(a));
        }
    }
}
