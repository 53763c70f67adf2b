/*
 * Exercises the student edit screen. Adding a new student writes them to the master list and the
 * class roster, and editing a saved student updates both the database and the in-memory term list.
 * A date picker left open across recreation is dismissed, and the new screen takes the next pick.
 * One test runs against local Google servers started by LocalGoogle and checks that a picked photo
 * is uploaded to Drive and removed on delete.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.PopupMenu;

import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import googleapis.LocalGoogleApis;

import models.CustomerRecord;
import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class EditStudentTest {
    /**
     * Set only by the Drive test; the other tests leave it null.
     */
    private LocalGoogleApis server;

    /**
     * Runs after each test and stops the local server if the Drive test started one.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Drive photo backup: with Drive granted (LocalGoogle signs it in), a picked photo goes to the
        app-data "Student Photos" folder on the local Drive server, and deleting the photo removes it. */
    @Test
    public void pickedPhotoIsBackedUpToDriveAndDeletedFromIt() throws Exception {
        // LocalGoogle gives a Drive client for the local server; the query filters on the file
        // name s1.jpg, which matches the student key s1.
        server = LocalGoogle.start();
        Drive drive = LocalGoogle.drive(server);
        String photoQuery = "name = 's1.jpg'";
        EditStudent activity = openSavedStudent().get();
        new File(activity.getExternalFilesDir(null), "Photos").mkdirs(); // as the main screen makes it at start
        // A 40x60 JPEG is written to the cache folder as the image the picker hands back.
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // photo menu -> gallery -> the picker returns the picked image
        activity.showPhotoMenu(activity.studentPhotoImage);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the item found by its raw id, as a
        // tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2131296291));
        // The picker intent is consumed and answered with RESULT_OK and the file's URI, which
        // delivers the result to the activity.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload is not awaited directly; waitFor polls the local Drive until exactly one
        // s1.jpg exists.
        LocalGoogle.waitFor(() -> SettingsGoogleServicesTest.list(drive, photoQuery).getFiles().size() == 1);
        // The uploaded size must equal the size of the local copy at Photos/s1.jpg.
        assertEquals(new File(activity.getExternalFilesDir(null), "Photos/s1.jpg").length(),
                (long) SettingsGoogleServicesTest.list(drive, photoQuery).getFiles().get(0).getSize());

        // photo menu -> delete
        activity.showPhotoMenu(activity.studentPhotoImage);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Another item is clicked the same way by raw id; the test then polls until no s1.jpg is
        // left on Drive.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2131296280));
        LocalGoogle.waitFor(() -> SettingsGoogleServicesTest.list(drive, photoQuery).getFiles().isEmpty());
    }

    @Test
    public void savesNewStudentToMasterListAndClassRoster() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        String uid = FirebaseAuth.getInstance().getUid();
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        GlobalVar.currentClass.selectedIndex = 0;
        // Empty lists make index 0 of gradeList and termList the new student after saving.
        GlobalVar.gradeList = new ArrayList<>();
        GlobalVar.termList = new ArrayList<>();

        // as ManageStudentList's "new student" sends it
        Intent intent = new Intent()
                .putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("newStudent", true).putExtra("sKey", "");
        // newStudent true with an empty sKey opens a blank record; the key read back below is the
        // one the save generated.
        ActivityController<EditStudent> controller = Robolectric.buildActivity(EditStudent.class, intent).setup();
        EditStudent activity = controller.get();
        activity.firstNameEdit.setText("Ana");
        activity.lastNameEdit.setText("Lopez");
        // editUpdatesRecordAndRoster clicks the same raw menu id, and both tests expect the screen
        // to be finishing afterwards.
        shadowOf(activity).clickMenuItem(2131296281);
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot master = FirebaseDatabase.getInstance().getReference("users/" + uid + "/masterList").get().getResult();
        // Exactly one master record must exist, and its generated key must also be the roster
        // entry holding "a" and the id of gradeList's first entry.
        assertEquals(1, count(master));
        DataSnapshot student = master.getChildren().iterator().next();
        assertEquals("Ana", student.child("fName").getValue());
        assertEquals("Lopez", student.child("lName").getValue());
        assertEquals("a", FirebaseDatabase.getInstance().getReference("users/" + uid + "/classInfo/class1/studentList/" + student.getKey()).get().getResult().getValue());
        assertEquals(student.getKey(), GlobalVar.gradeList.get(0).id);
        assertEquals("Ana", GlobalVar.termList.get(0).displayName);
        assertTrue(activity.isFinishing());
    }

    /** Ana's record, opened as a ManageStudentList row sends it. */
    private static ActivityController<EditStudent> openSavedStudent() {
        // Seeds GlobalVar with s1 in both gradeList and termList, then builds the screen for sKey
        // s1; the controller is returned so that a test can recreate the activity.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        GlobalVar.gradeList = new ArrayList<>();
        GlobalVar.gradeList.add(new CustomerRecord("s1", "Ana", "Lopez", "100"));
        GlobalVar.termList = new ArrayList<>();
        GlobalVar.termList.add(new OrderDetails("s1", "Ana", "Lopez", "100"));
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("newStudent", false).putExtra("sKey", "s1");
        return Robolectric.buildActivity(EditStudent.class, intent).setup();
    }

    @Test
    public void editUpdatesRecordAndRoster() {
        EditStudent activity = openSavedStudent().get();
        assertEquals("Lopez", activity.lastNameEdit.getText().toString());
        activity.lastNameEdit.setText("Diaz");
        // The gender popup's item is picked by raw id; the expected result is gender "F" in
        // termList.
        activity.showGenderMenu(activity.genderView);
        PopupMenu genders = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(genders).getOnMenuItemClickListener().onMenuItemClick(genders.getMenu().findItem(2131296290));
        shadowOf(activity).clickMenuItem(2131296281);

        DataSnapshot s1 = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid() + "/masterList/s1").get().getResult();
        assertEquals("Diaz", s1.child("lName").getValue());
        // The seeded student id "100" is written along with the edited last name.
        assertEquals("100", s1.child("id").getValue());
        assertEquals("Diaz", GlobalVar.termList.get(0).lastName);
        assertEquals("F", GlobalVar.termList.get(0).gender);
        assertTrue(activity.isFinishing());
    }

    /** A birthday picker left open while the screen is rebuilt (a rotation) must not stay open for
        the gone screen; the next tap's pick shows on the new one. */
    @Test
    public void birthdayPickerOpenAcrossRecreationReportsToNewScreen() {
        ActivityController<EditStudent> controller = openSavedStudent();
        controller.get().birthdayView.performClick();
        // recreate() destroys the activity and builds a new one on the same controller; after
        // idling, the old screen's dialog must no longer be showing.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        EditStudent rebuilt = controller.get();
        rebuilt.birthdayView.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March; the positive click then delivers 7
        // March 2012, shown as "7 Mar 2012".
        picker.updateDate(2012, 2, 7);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7 Mar 2012", rebuilt.birthdayView.getText().toString());
    }

    /**
     * Counts the direct children of a snapshot.
     */
    private static int count(DataSnapshot s) {
        int n = 0;
        for (DataSnapshot ignored : s.getChildren()) n++;
        return n;
    }
}
