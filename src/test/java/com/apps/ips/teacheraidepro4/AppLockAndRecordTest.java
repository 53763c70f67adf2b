package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import models.OrderDetails;
import models.ProductInfo;
import models.Rating;
import models.UserSettings;

/** The app lock at start, a Classroom import without network, a student record's contact actions. */
@RunWith(RobolectricTestRunner.class)
public class AppLockAndRecordTest {
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void signIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@school.org", null));
        idle();
        GlobalVar.currentClass = new UserSettings("");
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent started(Activity a, Class<?> screen) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    @Test
    public void appLockAsksForBiometricsAtStartAndSuccessReturnsToTheMainScreen() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        signIn();
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0).edit().putBoolean("useFingerPrint", true).putInt("firstRunDialog", 14).commit();
        ActivityController<TeacherAidePro> main = Robolectric.buildActivity(TeacherAidePro.class).setup();
        idle();
        Intent lockIntent = started(main.get(), BiometricAuthentication.class);
        BiometricAuthentication lock = Robolectric.buildActivity(BiometricAuthentication.class, lockIntent).setup().get();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        for (int i = 0; i < 100 && !lock.isFinishing(); i++) { idle(); Thread.sleep(20); }
        assertTrue(lock.isFinishing());
        main.pause().resume();
        idle();
        assertNull(started(main.get(), BiometricAuthentication.class));
    }
    @Test
    public void classroomImportWithoutNetworkReportsTheErrorAndFindsNoClasses() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signIn();
        GlobalVar.studentList = new ArrayList<>();
        GlobalVar.studentList.add(new Rating("sem1", "Fall"));
        GlobalVar.currentClass.semesterIndex = 0;
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.termList = new ArrayList<>();
        // the Google account chosen in SettingsGoogleServices with the Classroom scopes
        Robolectric.buildActivity(SignInHubActivity.class, new Intent().putExtra("scopes", ManageStudentList.classroomScopes)).create();
        ManageStudentList a = Robolectric.buildActivity(ManageStudentList.class, new Intent().putExtra("deviceType", "phone").putExtra("market", "Google")).setup().get();
        a.showNewClassPopup(a.semesterNameView);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The following error occurred:"));
        assertEquals(a.getString(R.string.noClasses), message());
        assertEquals(0, GlobalVar.classList.size());
        // roster of a class linked to a Classroom course
        GlobalVar.classList.add(new ProductInfo("c1", "Math"));
        GlobalVar.classList.get(0).classroomId = "course1";
        GlobalVar.currentClass.selectedIndex = 0;
        a.deleteRowLayout.performClick();
        idle();
        assertEquals(a.getString(R.string.no_students_roster_warning), message());
        assertEquals(0, GlobalVar.termList.size());
    }
    @Test
    public void studentRecordCallsTextsMailsMapsAndSharesTheShownStudent() {
        GlobalVar.currentClass = new UserSettings("");
        GlobalVar.termList = new ArrayList<>();
        OrderDetails ana = new OrderDetails("s1", "Ana", "Lopez", "100");
        ana.phone = "(555) 010-9999";
        ana.email = "ana@school.org";
        ana.address = "1 Main St #2";
        GlobalVar.termList.add(ana);
        // as the main grid (TeacherAidePro) opens a student record
        ViewStudentTablet a = Robolectric.buildActivity(ViewStudentTablet.class, new Intent().putExtra("i", 0).putExtra("mode", "classView")
                .putExtra("className", "Math").putExtra("scale", 2f).putExtra("deviceType", "phone")).setup().get();
        a.callButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:5550109999", i.getAction() + " " + i.getDataString());
        a.phoneRow.getChildAt(2).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:5550109999", i.getAction() + " " + i.getDataString());
        a.smsButton.performClick();
        assertEquals("(555) 010-9999", shadowOf(a).getNextStartedActivity().getStringExtra("address"));
        a.emailButton.performClick();
        i = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ana@school.org", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        a.mapRow.performClick();
        assertEquals("geo:0,0?q=1%20Main%20St%20%232", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(2131296336);
        i = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ana Lopez\n(555) 010-9999\nana@school.org"));
    }
}
