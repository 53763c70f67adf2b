/*
 * Drives several settings and messaging screens end to end under Robolectric with a signed-in
 * Firebase user. Before each test the user is signed in, and currentClass and a two-class list are
 * reset. Only the second class carries a Classroom course id. Tests click views, dialog rows and
 * menu items, then idle the main looper so posted work runs. Only then do they read the "UserDB"
 * preferences, the database, the started intents or the toasts.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import models.Contact;
import models.CustomerRecord;
import models.ProductInfo;
import models.UserSettings;

/** Bulk e-mail, PDF header, random options, Google services, Classroom links. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /**
     * Base extras. Tests that need more make a copy with new Intent(extras), so this object stays
     * unchanged between uses.
     */
    private final Intent extras = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("market", "Google");

    @Before
    public void signIn() {
        // Signing in gives getUid() a user id, and the tests build their database paths from it.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@school.org", null));
        GlobalVar.currentClass = new UserSettings("");
        GlobalVar.currentClass.selectedIndex = 0;
        ProductInfo art = new ProductInfo("c2", "Art");
        // One class has a course id and the other has none, so the Classroom screen has both cases
        // to show.
        art.classroomId = "course9";
        GlobalVar.classList = new ArrayList<>(Arrays.asList(new ProductInfo("c1", "Math"), art));
    }

    /**
     * Opens the same private preference file the screens are expected to write to. A mode of 0 is
     * MODE_PRIVATE.
     */
    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("UserDB", 0);
    }

    /**
     * Depth-first search for the first view of the given type whose text equals the given text; a
     * null text matches any view of that type. If a text is given, the type must be TextView or a
     * subclass, because of the cast.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    /** Ticks the given rows of the latest multi-choice dialog and presses OK. */
    private static void tick(int... rows) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Clicking a row of a multi-choice list toggles it, so naming a row that is already ticked
        // would untick it. The position is also passed as the id.
        for (int r : rows) list.performItemClick(list.getAdapter().getView(r, null, list), r, r);
        // OK applies the choices. Idling the looper then lets the dialog's listeners and any
        // updates they post finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bulkMessageGoesToTheChosenClassesStudentsParentsAndAdvisors() {
        CustomerRecord ann = new CustomerRecord("s1", "Ann", "Lee", "101");
        ann.email = "ann@school.org";
        ann.parent1Email = "mom@home.org";
        CustomerRecord bo = new CustomerRecord("s2", "Bo", "Kim", "102");
        // This address has no domain, and the expected BCC list leaves it out.
        bo.email = "bo@";
        GlobalVar.gradeList = new ArrayList<>(Arrays.asList(ann, bo));
        Contact advisor = new Contact("a1", "Ms Ray");
        advisor.email = "ray@school.org";
        GlobalVar.eventList = new ArrayList<>(Arrays.asList(advisor));
        String uid = FirebaseAuth.getInstance().getUid();
        // Puts both students into class c1's student list, which the bulk screen reads for the
        // chosen class.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/classInfo/c1/studentList/s1").setValue("a");
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/classInfo/c1/studentList/s2").setValue("a");
        // Idles so the database writes are done before the screen starts.
        shadowOf(Looper.getMainLooper()).idle();

        // as TeacherAidePro's bulk_messaging menu item starts it
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0).edit().putString("GmailUserName", "me@school.org").commit();
        BulkMessaging screen = Robolectric.buildActivity(BulkMessaging.class, new Intent(extras).putExtra("periodNum", 20)).setup().get();
        screen.groupSummaryView.performClick();
        // Ticks the first three group rows. The expected recipients are an advisor, a student and
        // a parent address.
        tick(0, 1, 2);
        screen.classSummaryView.performClick();
        // Ticks only the first class, so the summary text shows that class alone.
        tick(0);
        assertEquals("Math", screen.classSummaryView.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();

        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"me@school.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Order matters here: the advisor comes first, then the student's own address, then the
        // parent's. The toast starting with "3 " matches these three addresses.
        assertArrayEquals(new String[]{"ray@school.org", "ann@school.org", "mom@home.org"}, send.getStringArrayExtra(Intent.EXTRA_BCC));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("3 "));
    }

    @Test
    public void pdfHeaderTextIsSavedForThePdfs() {
        SettingsPDFHeader screen = Robolectric.buildActivity(SettingsPDFHeader.class, new Intent().putExtra("scale", 2f)).setup().get();
        screen.headerTextView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Room 4, Main St\nMr Lee");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The header is read back only after the back press, and the press is also expected to
        // finish the screen.
        screen.onBackPressed();
        // The saved form replaces each comma with "*!" and each newline with "#!". For example,
        // "Room 4, Main St" becomes "Room 4*! Main St".
        assertEquals("Room 4*! Main St#!Mr Lee", prefs(screen).getString("pdfHeaderText", ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void randomOptionsAreSaved() {
        SettingsRandomOptions screen = Robolectric.buildActivity(SettingsRandomOptions.class, extras).setup().get();
        // Each click toggles one box, and the matching preference is expected to be saved at once,
        // with no save button.
        screen.randomVoiceCheckBox.performClick();
        screen.speakFirstNameCheckBox.performClick();
        screen.callOneTimeCheckBox.performClick();
        screen.showHandsCheckBox.performClick();
        SharedPreferences p = prefs(screen);
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the check.
        assertFalse(p.getBoolean("randomVoiceEnabled", true));
        assertTrue(p.getBoolean("speakFirstNameOnly", false));
        assertFalse(p.getBoolean("callOneTime", true));
        assertFalse(p.getBoolean("showHands", true));
        // One of the clicks is expected to leave a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googleServicesSignsInTheLocalAccountWithTheChosenScopes() {
        SettingsGoogleServices screen = Robolectric.buildActivity(SettingsGoogleServices.class, extras).setup().get();
        assertEquals(screen.getString(R.string.no_account_selected), screen.accountEmailView.getText().toString());
        screen.gmailSwitch.performClick();
        // The sign-in request is fed to a real SignInHubActivity. Its result code and intent are
        // handed back through receiveResult, just as onActivityResult would receive them.
        screen.signInButton.performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request).create().get();
        shadowOf(screen).receiveResult(request, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("teacher@localhost", screen.accountEmailView.getText().toString());
        // Once signed in, Gmail is on and can no longer be switched. Classroom stays off because
        // it was never clicked.
        assertTrue(screen.gmailSwitch.isChecked());
        assertFalse(screen.gmailSwitch.isEnabled());
        assertFalse(screen.classroomSwitch.isChecked());
        assertEquals(View.VISIBLE, screen.gmailStatusView.getVisibility());
        assertEquals(screen.getString(R.string.google_delete_account), screen.signInButton.getText().toString());
    }

    @Test
    public void manageClassroomShowsEachClassLinkWithoutNetwork() {
        // Runs AsyncTask background work inline on the calling thread, so its results are in place
        // once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as ManageStudentList's Classroom row starts it (mode defaults to "classes")
        ManageClassroom screen = Robolectric.buildActivity(ManageClassroom.class, new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View list = screen.contentLayout;
        // Both class names must appear, and so must the text for a class with nothing linked and
        // the text for a course that was not found.
        assertTrue(find(list, TextView.class, "Math") != null && find(list, TextView.class, "Art") != null);
        assertTrue(find(list, TextView.class, screen.getString(R.string.nothingLinked)) != null);
        assertTrue(find(list, TextView.class, screen.getString(R.string.notFoundClass)) != null);
    }

    @Test
    public void bulkEmailSenderAddressIsSavedForBulkMessaging() {
        SettingsBulkEmailOptions screen = Robolectric.buildActivity(SettingsBulkEmailOptions.class, extras).setup().get();
        // The spaces around the address are expected to be trimmed. The value is saved as the text
        // changes, with no button press.
        screen.emailInput.setText(" me@school.org ");
        assertEquals("me@school.org", prefs(screen).getString("GmailUserName", ""));
        // A bulk screen started afterwards is expected to pick up the saved address at start.
        BulkMessaging bulk = Robolectric.buildActivity(BulkMessaging.class, new Intent(extras).putExtra("periodNum", 20)).setup().get();
        assertEquals("me@school.org", bulk.gmailUserName);
    }
}
