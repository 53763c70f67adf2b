/*
 * Presents a form for one student and writes the edited values back to both the database and the
 * shared in-memory lists. An existing record fills the form from those lists; a new one starts
 * with blank defaults. onCreate reads the launch extras and builds every view in code, then calls
 * loadStudent, updateMessagingLabels and refreshPhotoView in that order, because each relies on
 * the views and on the string fields set before it. Free text stays in the edit boxes until
 * saveStudent reads it, while gender, advisor, birthday, pronunciation and messaging choices go
 * straight into fields from popups, pickers and the toggle. Photos from the camera, the photo
 * picker, a gallery result or a crop all land in one local JPEG per student, which PhotoUploadTask
 * or PhotoRemoveTask mirror to Drive once onStart has attached an account.
 */
package com.apps.ips.teacheraidepro4;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import models.Contact;
import models.CustomerRecord;
import models.OrderDetails;
import models.ProductInfo;

/**
 * Screen for creating or editing one student. The whole form is built in code in onCreate. The
 * record is stored under users/<uid>/masterList/<key> in the Firebase database and copied into
 * GlobalVar.gradeList and GlobalVar.termList. The photo lives in the external files dir
 * as Photos/<key>.jpg, or as Photos/TempPhoto.jpg while a new student has no key yet. When a
 * Google account with the app-data scope is signed in, the photo is also copied to Drive.
 */
public class EditStudent extends AppCompatActivity implements TextToSpeech.OnInitListener {

    public SharedPreferences userPrefs;
    public int prefsMode = Context.MODE_PRIVATE;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Both are set in onCreate. Every database path below is built from users/ plus auth.getUid(),
     * so a signed-in Firebase user is assumed whenever a record or a setting is written.
     */
    public FirebaseDatabase database;
    public FirebaseAuth auth;

    /**
     * contentColumn is the vertical column that receives the photo block (on narrow screens only),
     * the student fields, the parent prompt and both parent sections. onCreate places it inside
     * the outer ScrollView.
     */
    public LinearLayout scrollContainer, contentColumn;
    public ScrollView formScrollView;
    /**
     * All sizes are in pixels. paddingUnit is 5 dp scaled by scale, and avatarSize is 120 or 150
     * dp depending on screenDpWidth. photoSize copies avatarSize and is the side of every square
     * thumbnail. screenDpWidth is the pixel width divided by scale and chooses between the one-
     * and two-column layouts.
     */
    public int paddingUnit, photoSize, avatarSize, screenWidth, screenHeight, screenDpWidth;
    public int fontSize;
    /**
     * Both come from the launch extras. scale is used throughout as pixels per dp: with scale 2.0
     * a 40 dp row becomes 80 px. tabletSpacing is only passed on to the advisor settings screen.
     */
    public double tabletSpacing;
    public float scale;
    public ImageView studentPhotoImage;
    public String deviceType;
    /**
     * Working copies of the record. loadStudent fills them, and saveStudent overwrites the text
     * ones from the edit boxes before writing. gender, defaultAdvisor, dateOfBirth and
     * pronunciation are changed only by menus, dialogs and the toggle. An empty string means no
     * value, and saveStudent turns it into a database delete.
     */
    public String firstName, preferredName, lastName, studentId, phonetic, pronunciation;
    public String sPhone, sEmail, address, gender, defaultAdvisor, dateOfBirth, custom1, custom2;
    /**
     * The messaging fields hold one of the tokens Email, SMS, Both or None, which is what the
     * messaging menu writes and updateMessagingLabels expects. The matching flag fields are set to
     * "0" only when updateMessagingLabels falls back to None.
     */
    public String parent1Name, parent1Phone1, parent1Phone2, parent1Email, parent1Messaging, parent1MessagingFlag;
    public String parent2Name, parent2Phone1, parent2Phone2, parent2Email, parent2Messaging, parent2MessagingFlag;
    /**
     * Created only in onActivityResult after the voice data check. Until then it is null and the
     * speaker button does nothing; onInit picks its language and onDestroy shuts it down.
     */
    public TextToSpeech tts;
    /**
     * Filled in onCreate from the package manager and the camera manager; a CameraAccessException
     * counts as no camera.
     */
    public boolean hasTelephony, hasCamera;
    /**
     * From the newStudent extra. It picks TempPhoto.jpg instead of <key>.jpg as the photo file,
     * makes saveStudent push a new key and enroll the student, and decides whether PhotoUploadTask
     * closes the screen.
     */
    public boolean newStudent;
    /**
     * This student's positions in GlobalVar.gradeList and GlobalVar.termList, set by
     * loadStudent and used by saveStudent.
     */
    public int studentIndex, detailIndex;
    /**
     * From the sKey extra. For a new student, saveStudent replaces it with a freshly pushed
     * database key before anything else uses it. The Drive tasks read it when they run, not when
     * they are created.
     */
    public String studentKey;
    public TextView genderView;
    public EditText firstNameEdit;
    public EditText preferredNameEdit;
    public EditText lastNameEdit;
    public EditText studentIdEdit;
    public EditText sPhoneEdit;
    public EditText sEmailEdit;
    public EditText phoneticEdit;
    public MaterialButtonToggleGroup languageToggle;
    public EditText addressEdit;
    public LinearLayout addressLayout;
    public EditText custom1Edit;
    public EditText custom2Edit;
    public TextView defAdvisorView;
    public TextView birthdayView;
    public EditText parent1NameEdit;
    public EditText parent1Phone1Edit;
    public EditText parent1Phone2Edit;
    public EditText parent1EmailEdit;
    public TextView parent1MessagingView;
    public EditText parent2NameEdit;
    public EditText parent2Phone1Edit;
    public EditText parent2Phone2Edit;
    public EditText parent2EmailEdit;
    public TextView parent2MessagingView;
    public TextView parentInfoPrompt;
    public TextView parent1Spacer, parent2Spacer;
    public TextView[] customTitleViews = new TextView[4];
    public BirthDatePickerFragment birthdateFragment;
    /**
     * Starts at the current date and time. The birthday click moves it to the stored date before
     * the picker opens, so the picker shows the saved birthday when there is one.
     */
    public Calendar birthdayCalendar;

    public LinearLayout parent1Layout, parent2Layout;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, alongside
     * the literal 1200 used for the voice data check. They must all differ, or one result would
     * run another's branch. Of the two permission codes, only the contacts one is handled in
     * onRequestPermissionsResult.
     */
    public final int CAMERA_PICTURE = 1, GALLERY_PICTURE = 2, CROP_PICTURE = 3;
    public final int PICK_CONTACT = 10;
    public final int MY_PERMISSIONS_REQUEST_STORAGE = 100;
    public final int MY_PERMISSIONS_REQUEST_CONTACTS = 101;

    public GlobalVar globalVar = GlobalVar.getInstance();
    /**
     * Created in onCreate for the Drive app-data scope, with exponential back-off. onStart gives
     * it the signed-in account's name. The photo code checks getSelectedAccount for null before
     * starting a Drive task, so driveService is only used after onStart has built it.
     */
    public GoogleAccountCredential credential;
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = new GsonFactory();
    public Drive driveService;
    public GoogleSignInAccount signInAccount;

    /**
     * Registered while the activity object is constructed, before onCreate, as the Activity Result
     * API requires; registering once the activity has started throws. Picked images arrive in
     * onPhotoPicked.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            this::onPhotoPicked
    );

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Closes a stream without letting a close failure replace the decoded bitmap or an exception
     * already in flight. A null stream, from a provider that opened nothing, is skipped.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Explains that a permission is needed and offers to open this app's system settings page;
     * only the "photos" reason has its own first string, while "contacts" and any other reason
     * share one. It is shown from onRequestPermissionsResult once the system no longer shows a
     * rationale, when the permission can only be granted by hand.
     */
    public void showSettingsDialog(String reason) {
        String message;
        if (reason.equals("photos")) {
            message = getString(2131886173) + getString(2131887193);
        } else if (reason.equals("contacts")) {
            message = getString(2131886171) + getString(2131887193);
        } else {
            message = getString(2131886171) + getString(2131887193);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(2131886150), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI names this app, which
                        // ACTION_APPLICATION_DETAILS_SETTINGS needs to open its details page;
                        // NEW_TASK starts settings as a task of its own.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        showToast(getString(2131887407));
                    }
                })
                .setNegativeButton(2131886553, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows why a permission is needed and, on confirm, asks the system for it. The defaults are
     * the storage permission and its request code. "contacts" switches both to READ_CONTACTS and
     * MY_PERMISSIONS_REQUEST_CONTACTS, so the answer reaches the branch that opens the contact
     * picker.
     */
    public void showPermissionRationale(String reason) {
        String permissionRequested = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String message;
        int requestNumber = MY_PERMISSIONS_REQUEST_STORAGE;

        if (reason.equals("photos")) {
            message = getString(2131886172) + "\n\n" + getString(2131886179);
        } else if (reason.equals("contacts")) {
            message = getString(2131886158) + "\n\n" + getString(2131886179);
            permissionRequested = Manifest.permission.READ_CONTACTS;
            requestNumber = MY_PERMISSIONS_REQUEST_CONTACTS;
        } else {
            message = getString(2131886170) + "\n\n" + getString(2131886179);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131887030));
        // permissionRequested and requestNumber are reassigned above, so they are not effectively
        // final and the listener cannot capture them; these final copies can be captured.
        final String permission = permissionRequested;
        final int request = requestNumber;
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(2131887119), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {

                        ActivityCompat.requestPermissions(
                                EditStudent.this,
                                new String[]{permission},
                                request
                        );

                    }
                })
                .setNegativeButton(getString(2131886686), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Back goes through the exit confirmation instead of closing at once. super is not called, so
     * on this path the dialog's finish is the only way out.
     */
    @Override
    public void onBackPressed() {
        showConfirmExitDialog();
    }

    /**
     * True when any of the eight parent name, phone or email strings is non-empty; the messaging
     * choices are not counted. The fields must be non-null, which loadStudent guarantees for a new
     * student by setting empty strings. The result decides whether the parent sections start shown
     * or hidden.
     */
    public boolean hasParentInfo() {
        if (!parent1Name.equals("") || !parent1Phone1.equals("") || !parent1Phone2.equals("") || !parent1Email.equals("") || !parent2Name.equals("") || !parent2Phone1.equals("") || !parent2Phone2.equals("") || !parent2Email.equals("")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Opens a crop activity on the current photo file and asks it to write the result back to the
     * same URI, so the crop replaces the photo in place. The 1:1 aspect and 256 by 256 output keep
     * the circular thumbnail undistorted. The FileProvider authority is the package name plus
     * .provider and must match the provider entry in the manifest. The result is handled under
     * CROP_PICTURE.
     */
    public void startCropIntent() {
        String filename;
        if (newStudent) {
            filename = "TempPhoto.jpg";
        } else {
            filename = studentKey + ".jpg";
        }

        File privateRootDir = new File(getExternalFilesDir(null) + "/Photos/" + filename);

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        Uri photoUri = FileProvider.getUriForFile(EditStudent.this, getApplicationContext().getPackageName() + ".provider", privateRootDir);
        cropIntent.setDataAndType(photoUri, "image/*");
        // The crop app both reads the photo and overwrites it through the content URI, so it needs
        // both grants.
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 256);
        cropIntent.putExtra("outputY", 256);
        cropIntent.putExtra("return-data", true);
        startActivityForResult(cropIntent, CROP_PICTURE);

    }

    /**
     * Decodes an image URI at reduced size. A first pass reads only the dimensions; then the
     * sample size doubles while both halved sides stay at least 300 px. For 4000x3000 the loop
     * runs three times (2000x1500, 1000x750, 500x375) and stops because 375 / 2 is below 300. That
     * gives scale 8 and a result of about 500x375. It throws FileNotFoundException when the URI
     * cannot be opened.
     */
    public final Bitmap decodeSampledBitmap(Uri selectedImage)
            throws FileNotFoundException {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass reads this stream to the end, so a second stream is opened below for the
        // pixel pass.
        InputStream boundsStream = getContentResolver().openInputStream(selectedImage);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            closeQuietly(boundsStream);
        }

        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        while (true) {
            // Halving continues only while both sides are at least 600. The shorter side therefore
            // ends between 300 and 599 for any image that starts at 300 or more, and smaller
            // images keep scale 1.
            if (width_tmp / 2 < 300 || height_tmp / 2 < 300) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        InputStream pixelStream = getContentResolver().openInputStream(selectedImage);
        try {
            return BitmapFactory.decodeStream(pixelStream, null, o2);
        } finally {
            closeQuietly(pixelStream);
        }
    }

    /**
     * Removes the local photo file for this screen's student and shows the fallback disc. For an
     * existing student with a selected Drive account, PhotoRemoveTask also deletes <key>.jpg from
     * Drive. A new student's temp photo has never been uploaded, so only the local file goes.
     */
    public void deletePhoto() {
        String filename;
        if (newStudent) {
            filename = "TempPhoto.jpg";
        } else {
            filename = studentKey + ".jpg";
        }

        File privateRootDir = new File(getExternalFilesDir(null) + "/Photos/" + filename);
        if (privateRootDir.exists()) {
            privateRootDir.delete();
            refreshPhotoView();
        }

        //also need to delete from google drive
        if (!newStudent) {
            if (credential.getSelectedAccount() != null) {
                new PhotoRemoveTask().execute("hi", null, null);
            }
        }

    }


    /**
     * Returns a new bitmap rotated clockwise by the given degrees, with filtering. For 90 or 270
     * the sides swap, so 300x500 becomes 500x300; the input bitmap is left as it was.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        return bitmap;
    }

    /**
     * Shown when a new student is saved with both name boxes empty. The positive button closes the
     * screen without writing anything; the negative one returns to the form.
     */
    public void showNewStudentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886920));
        builder.setMessage(getString(2131886919))
                .setCancelable(true)
                .setPositiveButton(getString(2131886972), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                        finish();
                    }
                })
                .setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirms leaving the form without saving; it is used for the back key and the toolbar home
     * button. setCancelable(false) forces a choice between the two buttons, and the positive one
     * finishes without writing anything.
     */
    public void showConfirmExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886476));
        builder.setCancelable(false)
                .setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(getString(2131886475), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The existing-student counterpart of showNewStudentDialog, shown when both name boxes are
     * empty on save. The positive button leaves and the stored record stays as it was, since
     * nothing has been written.
     */
    public void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886920));
        builder.setMessage(getString(2131886861))
                .setCancelable(true)
                .setPositiveButton(getString(2131886972), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                        finish();
                    }
                })
                .setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * One-button message dialog; the button only dismisses it.
     */
    public void showInfoDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(2131886477), (dialogInterface, i) -> {
            // Do nothing
        });
        builder.show();
    }

    /**
     * Edits the two custom field titles, which all students share. OK stores them in
     * GlobalVar.currentClass and under users/<uid>/settings.
     */
    public void showCustomTitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ScrollView scroller = new ScrollView(this);
        LinearLayout customTitleContainer = new LinearLayout(this);
        customTitleContainer.setOrientation(LinearLayout.VERTICAL);
        customTitleContainer.setPadding(2 * paddingUnit, paddingUnit, 2 * paddingUnit, paddingUnit);
        // 2000 dp in pixels, used as each box's minimum width so the single-line boxes fill the
        // row however short their text is.
        int boxMaxWidth = (int) (2000 * scale);

        LinearLayout titleRow1, titleRow2;
        titleRow1 = new LinearLayout(this);
        titleRow1.setOrientation(LinearLayout.HORIZONTAL);
        EditText editCustom1 = new EditText(this);
        editCustom1.setMinimumWidth(boxMaxWidth);
        editCustom1.setSingleLine(true);
        titleRow1.addView(editCustom1);
        customTitleContainer.addView(titleRow1);

        titleRow2 = new LinearLayout(this);
        titleRow2.setOrientation(LinearLayout.HORIZONTAL);
        EditText editCustom2 = new EditText(this);
        editCustom2.setMinimumWidth(boxMaxWidth);
        editCustom2.setSingleLine(true);
        titleRow2.addView(editCustom2);
        customTitleContainer.addView(titleRow2);

        // Both boxes start with the current class's titles, so pressing OK without edits writes
        // them back unchanged.
        editCustom1.setText(GlobalVar.currentClass.custom1Title);
        editCustom2.setText(GlobalVar.currentClass.custom2Title);

        scroller.addView(customTitleContainer);

        builder.setTitle(getString(2131886381));
        builder.setView(scroller);
        builder.setPositiveButton(getString(2131887145), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichbutton) {
                String custom1Set, custom2Set;

                custom1Set = editCustom1.getText().toString();
                custom2Set = editCustom2.getText().toString();

                //set the local variable
                GlobalVar.currentClass.custom1Title = custom1Set;
                GlobalVar.currentClass.custom2Title = custom2Set;

                //update the database
                DatabaseReference myRef2 = database.getReference("users/" + auth.getUid() + "/settings");
                // Each title is written with its own setValue under users/<uid>/settings and no
                // completion listener. The in-memory titles above have already changed whether or
                // not these writes succeed.
                myRef2.child("custom1Title").setValue(GlobalVar.currentClass.custom1Title);
                myRef2.child("custom2Title").setValue(GlobalVar.currentClass.custom2Title);
            }
        });
        builder.setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichbutton) {
                //canceled.
            }
        });

        builder.show();
    }

    /**
     * Asks the user to confirm importing a contact. Depending on the permission state, it then
     * opens the system contact picker, shows the rationale dialog, or requests READ_CONTACTS
     * directly. A grant that arrives later through onRequestPermissionsResult opens the same
     * picker, and the picked contact is read under PICK_CONTACT in onActivityResult.
     */
    public void pickContact() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886712));
        builder.setMessage(getString(2131886710))
                .setCancelable(true)
                .setPositiveButton(getString(2131886984), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichbutton) {

                        if (ContextCompat.checkSelfPermission(EditStudent.this,
                                Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED) {

                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, PICK_CONTACT);

                        } else {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(EditStudent.this,
                                    Manifest.permission.READ_CONTACTS)) {
                                showPermissionRationale("contacts");

                            } else {
                                ActivityCompat.requestPermissions(EditStudent.this,
                                        new String[]{Manifest.permission.READ_CONTACTS},
                                        MY_PERMISSIONS_REQUEST_CONTACTS);
                            }
                        }
                    }
                })

                .setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                        //dialog canceled
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Callback of photoPickerLauncher. The URI is null when the user leaves the picker without
     * choosing, and then nothing changes.
     */
    public final void onPhotoPicked(Uri pickedPhotoUri) {
        if (pickedPhotoUri != null) {
            Log.d("PhotoPicker", "Selected URI: " + pickedPhotoUri);
            processPickedPhoto(pickedPhotoUri);
        } else {
            Log.d("PhotoPicker", "No media selected");
        }
    }

    /**
     * Fills the working fields and the form. For an existing student it scans GlobalVar.gradeList
     * and GlobalVar.termList for studentKey; with no break, the last match wins in each list. The
     * gradeList entry is cast to CustomerRecord, so that list must hold CustomerRecord objects.
     * The method must run after onCreate has built the views.
     */
    public void loadStudent() {
        if (!newStudent) {
            for (int sNum = 0; sNum < GlobalVar.gradeList.size(); sNum++) {
                if (studentKey.equals(GlobalVar.gradeList.get(sNum).id)) {
                    studentIndex = sNum;
                }
            }

            for (int sNum = 0; sNum < GlobalVar.termList.size(); sNum++) {
                if (studentKey.equals(GlobalVar.termList.get(sNum).id)) {
                    detailIndex = sNum;
                }
            }

            // Only the gradeList entry is read back. detailIndex is kept for saveStudent, which
            // updates the termList entry.
            CustomerRecord student = (CustomerRecord) GlobalVar.gradeList.get(studentIndex);
            firstName = student.firstName;
            preferredName = student.preferredName;
            lastName = student.lastName;
            studentId = student.studentId;
            phonetic = student.phonetic;
            pronunciation = student.pronunciation;
            gender = student.gender;
            sPhone = student.phone;
            sEmail = student.email;
            address = student.address;
            defaultAdvisor = student.advisor;
            parent1Name = student.parent1Name;
            parent1Phone1 = student.parent1Phone1;
            parent1Phone2 = student.parent1Phone2;
            parent1Email = student.parent1Email;
            parent1Messaging = student.parent1Contact;
            parent2Name = student.parent2Name;
            parent2Phone1 = student.parent2Phone1;
            parent2Phone2 = student.parent2Phone2;
            parent2Email = student.parent2Email;
            parent2Messaging = student.parent2Contact;
            custom1 = student.custom1;
            custom2 = student.custom2;
            dateOfBirth = student.sdob;
        } else {
            // Defaults for a new form. pronunciation "0" selects the first language button below,
            // and "Email" makes updateMessagingLabels show the email label for both parents.
            firstName = "";
            preferredName = "";
            lastName = "";
            studentId = "";
            phonetic = "";
            pronunciation = "0";
            gender = "";
            sPhone = "";
            sEmail = "";
            address = "";
            defaultAdvisor = "";
            parent1Name = "";
            parent1Phone1 = "";
            parent1Phone2 = "";
            parent1Email = "";
            parent1Messaging = "Email";
            parent2Name = "";
            parent2Phone1 = "";
            parent2Phone2 = "";
            parent2Email = "";
            parent2Messaging = "Email";
            custom1 = "";
            custom2 = "";
            dateOfBirth = "";
        }

        firstNameEdit.setText(firstName);
        preferredNameEdit.setText(preferredName);
        lastNameEdit.setText(lastName);
        studentIdEdit.setText(studentId);
        sPhoneEdit.setText(sPhone);
        sEmailEdit.setText(sEmail);
        phoneticEdit.setText(phonetic);
        // Button ids 1 and 2 were set by hand in onCreate. The checked listener is already
        // attached, so checking button 2 also writes "1" into pronunciation; any stored value
        // other than "0" therefore becomes "1" once loaded.
        if (pronunciation.equals("0")) {
            languageToggle.check(1);
        } else {
            languageToggle.check(2);
        }
        addressEdit.setText(address);
        custom1Edit.setText(custom1);
        custom2Edit.setText(custom2);

        // Only M, F and NB get a label in the normal color. Any other value, including an empty
        // one, shows the placeholder in the second color, while gender keeps its stored value.
        if (gender.equals("M")) {
            genderView.setText(getString(2131886779));
            genderView.setTextColor(ContextCompat.getColor(this, 2131099760));
        } else if (gender.equals("F")) {
            genderView.setText(getString(2131886576));
            genderView.setTextColor(ContextCompat.getColor(this, 2131099760));
        } else if (gender.equals("NB")) {
            genderView.setText(getString(2131886944));
            genderView.setTextColor(ContextCompat.getColor(this, 2131099760));
        } else {
            genderView.setText(getString(2131887185));
            genderView.setTextColor(ContextCompat.getColor(this, 2131099761));
        }

        // An empty advisor shows a placeholder string. saveStudent treats a defaultAdvisor equal
        // to that same string as empty.
        if (defaultAdvisor.equals("")) {
            defAdvisorView.setText(getString(2131887191));
        } else {
            defAdvisorView.setText(defaultAdvisor);
        }

        // Birthdays are stored as yyyy-MM-dd and shown as d MMM yyyy in the default locale, so
        // 2012-03-07 shows as 7 Mar 2012 in English. A value that does not parse shows the
        // placeholder but stays in dateOfBirth, so saving writes it back unchanged.
        if (dateOfBirth.equals("")) {
            birthdayView.setText(getString(2131887185));
            birthdayView.setTextColor(ContextCompat.getColor(this, 2131099761));
        } else {
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dob = fmt.parse(dateOfBirth);
                DateFormat dFormat = new SimpleDateFormat("d MMM yyyy");
                birthdayView.setText(dFormat.format(dob));
                birthdayView.setTextColor(ContextCompat.getColor(this, 2131099760));
            } catch (Exception ex) {
                birthdayView.setText(getString(2131887185));
                birthdayView.setTextColor(ContextCompat.getColor(this, 2131099761));
            }
        }

        // The messaging labels are not set here; onCreate calls updateMessagingLabels right after
        // this method.
        parent1NameEdit.setText(parent1Name);
        parent1Phone1Edit.setText(parent1Phone1);
        parent1Phone2Edit.setText(parent1Phone2);
        parent1EmailEdit.setText(parent1Email);
        parent2NameEdit.setText(parent2Name);
        parent2Phone1Edit.setText(parent2Phone1);
        parent2Phone2Edit.setText(parent2Phone2);
        parent2EmailEdit.setText(parent2Email);
    }

    /**
     * Opened by a long press on the birthday. The neutral button empties dateOfBirth, which
     * saveStudent later turns into a database delete; nothing is written until save.
     */
    public void showClearBirthdayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131887102))
                .setCancelable(true)
                .setNeutralButton(getString(2131887111), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                        dateOfBirth = "";
                        birthdayView.setText(getString(2131887185));
                        birthdayView.setTextColor(ContextCompat.getColor(EditStudent.this, 2131099761));
                    }
                })
                .setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichbutton) {
                    }
                });
        builder.show();
    }

    /**
     * Reads every field from the form and writes the record to the database. It then updates or
     * adds the matching entries in GlobalVar.gradeList and GlobalVar.termList. An
     * existing student closes the screen at the end; a new one closes through finalizePhoto or the
     * upload task.
     */
    public void saveStudent() {
        //clean up the fields, removing line breaks

        if (defaultAdvisor.equals(getString(2131887191))) {
            // A defaultAdvisor equal to the placeholder text counts as no advisor, so the
            // placeholder is never stored.
            defaultAdvisor = "";
        }

        // Every single-line value has CR and LF removed. Names and the student id are also
        // trimmed, so " Ana\n" becomes "Ana". Phones, emails, the phonetic text, the address and
        // the parent fields keep their spaces, and the two custom fields are taken exactly as
        // typed.
        firstName = firstNameEdit.getText().toString().replace("\n", "").replace("\r", "").trim();
        preferredName = preferredNameEdit.getText().toString().replace("\n", "").replace("\r", "").trim();
        lastName = lastNameEdit.getText().toString().replace("\n", "").replace("\r", "").trim();
        sPhone = sPhoneEdit.getText().toString().replace("\n", "").replace("\r", "");
        sEmail = sEmailEdit.getText().toString().replace("\n", "").replace("\r", "");
        studentId = studentIdEdit.getText().toString().replace("\n", "").replace("\r", "").trim();
        phonetic = phoneticEdit.getText().toString().replace("\n", "").replace("\r", "");
        address = addressEdit.getText().toString().replace("\n", "").replace("\r", "");
        custom1 = custom1Edit.getText().toString();
        custom2 = custom2Edit.getText().toString();
        parent1Name = parent1NameEdit.getText().toString().replace("\n", "").replace("\r", "");
        parent1Phone1 = parent1Phone1Edit.getText().toString().replace("\n", "").replace("\r", "");
        parent1Phone2 = parent1Phone2Edit.getText().toString().replace("\n", "").replace("\r", "");
        parent1Email = parent1EmailEdit.getText().toString().replace("\n", "").replace("\r", "");
        parent2Name = parent2NameEdit.getText().toString().replace("\n", "").replace("\r", "");
        parent2Phone1 = parent2Phone1Edit.getText().toString().replace("\n", "").replace("\r", "");
        parent2Phone2 = parent2Phone2Edit.getText().toString().replace("\n", "").replace("\r", "");
        parent2Email = parent2EmailEdit.getText().toString().replace("\n", "").replace("\r", "");


        //1. create a list entry in database
        if (newStudent) {
            // push() creates a unique key on the client without writing anything. It becomes
            // studentKey here, so the record path, the enrollment, the photo rename and the Drive
            // upload all use the same key.
            DatabaseReference myRef2 = database.getReference("users/" + auth.getUid() + "/masterList");
            studentKey = myRef2.push().getKey();
        }

        //update attributes from Views

        DatabaseReference myRef = database.getReference("users/" + auth.getUid() + "/masterList/" + studentKey);

        // One multi-path update covers the whole record. A null value in updateChildren deletes
        // that child, so clearing a box removes the stored field rather than leaving an empty
        // string. pronunciation is always written.
        Map<String, Object> childUpdates = new HashMap<>();

        if (firstName.equals("")) {
            childUpdates.put("fName", null);
        } else {
            childUpdates.put("fName", firstName);
        }

        if (preferredName.equals("")) {
            childUpdates.put("pFirst", null);
        } else {
            childUpdates.put("pFirst", preferredName);
        }

        if (lastName.equals("")) {
            childUpdates.put("lName", null);
        } else {
            childUpdates.put("lName", lastName);
        }
        if (studentId.equals("")) {
            childUpdates.put("id", null);
        } else {
            childUpdates.put("id", studentId);
        }
        if (phonetic.equals("")) {
            childUpdates.put("phonetic", null);
        } else {
            childUpdates.put("phonetic", phonetic);
        }
        if (sPhone.equals("")) {
            childUpdates.put("sPhone", null);
        } else {
            childUpdates.put("sPhone", sPhone);
        }
        if (sEmail.equals("")) {
            childUpdates.put("sEmail", null);
        } else {
            childUpdates.put("sEmail", sEmail);
        }
        if (address.equals("")) {
            childUpdates.put("sAddress", null);
        } else {
            childUpdates.put("sAddress", address);
        }
        if (gender.equals("")) {
            childUpdates.put("sGender", null);
        } else {
            childUpdates.put("sGender", gender);
        }
        childUpdates.put("pronunciation", pronunciation);

        if (defaultAdvisor.equals("")) {
            childUpdates.put("sAdvisor", null);
        } else {
            childUpdates.put("sAdvisor", defaultAdvisor);
        }
        if (dateOfBirth.equals("")) {
            childUpdates.put("sDOB", null);
        } else {
            childUpdates.put("sDOB", dateOfBirth);
        }

        if (custom1.equals("")) {
            childUpdates.put("custom1", null);
        } else {
            childUpdates.put("custom1", custom1);
        }
        if (custom2.equals("")) {
            childUpdates.put("custom2", null);
        } else {
            childUpdates.put("custom2", custom2);
        }

        if (parent1Name.equals("")) {
            childUpdates.put("p1Name", null);
        } else {
            childUpdates.put("p1Name", parent1Name);
        }
        if (parent1Phone1.equals("")) {
            childUpdates.put("p1Phone1", null);
        } else {
            childUpdates.put("p1Phone1", parent1Phone1);
        }
        if (parent1Phone2.equals("")) {
            childUpdates.put("p1Phone2", null);
        } else {
            childUpdates.put("p1Phone2", parent1Phone2);
        }
        if (parent1Email.equals("")) {
            childUpdates.put("p1Email", null);
        } else {
            childUpdates.put("p1Email", parent1Email);
        }

        if (parent1Messaging.equals("")) {
            childUpdates.put("p1Messaging", null);
        } else {
            childUpdates.put("p1Messaging", parent1Messaging);
        }
        if (parent2Name.equals("")) {
            childUpdates.put("p2Name", null);
        } else {
            childUpdates.put("p2Name", parent2Name);
        }
        if (parent2Phone1.equals("")) {
            childUpdates.put("p2Phone1", null);
        } else {
            childUpdates.put("p2Phone1", parent2Phone1);
        }

        if (parent2Phone2.equals("")) {
            childUpdates.put("p2Phone2", null);
        } else {
            childUpdates.put("p2Phone2", parent2Phone2);
        }
        if (parent2Email.equals("")) {
            childUpdates.put("p2Email", null);
        } else {
            childUpdates.put("p2Email", parent2Email);
        }
        if (parent2Messaging.equals("")) {
            childUpdates.put("p2Messaging", null);
        } else {
            childUpdates.put("p2Messaging", parent2Messaging);
        }
        // The write has no completion listener. The in-memory lists below are updated, and the
        // screen may close, before the server confirms it. RESULT_OK tells the caller the record
        // was saved.
        myRef.updateChildren(childUpdates);
        setResult(RESULT_OK);

        //2. if this is a new student, enroll student in this class and add to local lists
        if (newStudent) {
            //enroll in this class
            DatabaseReference myRef3 = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentList");
            // Enrolment is keyed by the student key under the active class's studentList. It uses
            // GlobalVar.currentClass.selectedIndex, so the active class must be set before a new
            // student is saved.
            myRef3.child(studentKey).setValue("a");

            // The new in-memory records get every field from the form. Empty strings stay empty
            // here, although the database received nulls for them.
            CustomerRecord myCustomerRecord = new CustomerRecord(studentKey, firstName, lastName, studentId);

            myCustomerRecord.preferredName = preferredName;
            // displayName is the preferred name when one is given, otherwise the first name. The
            // class entry below copies the same value.
            if (!preferredName.equals("")) {
                myCustomerRecord.displayName = preferredName;
            } else {
                myCustomerRecord.displayName = firstName;
            }

            myCustomerRecord.phonetic = phonetic;
            myCustomerRecord.pronunciation = pronunciation;
            myCustomerRecord.phone = sPhone;
            myCustomerRecord.email = sEmail;
            myCustomerRecord.address = address;
            myCustomerRecord.gender = gender;
            myCustomerRecord.sdob = dateOfBirth;
            myCustomerRecord.advisor = defaultAdvisor;
            myCustomerRecord.custom1 = custom1;
            myCustomerRecord.custom2 = custom2;
            myCustomerRecord.parent1Name = parent1Name;
            myCustomerRecord.parent1Phone1 = parent1Phone1;
            myCustomerRecord.parent1Phone2 = parent1Phone2;
            myCustomerRecord.parent1Email = parent1Email;
            myCustomerRecord.parent1Contact = parent1Messaging;
            myCustomerRecord.parent2Name = parent2Name;
            myCustomerRecord.parent2Phone1 = parent2Phone1;
            myCustomerRecord.parent2Phone2 = parent2Phone2;
            myCustomerRecord.parent2Email = parent2Email;
            myCustomerRecord.parent2Contact = parent2Messaging;

            // The new student is appended to the end of both shared lists, so existing indexes of
            // other students do not move.
            GlobalVar.gradeList.add(myCustomerRecord);


            OrderDetails mySavedOrder = new OrderDetails(studentKey, firstName, lastName, studentId);
            mySavedOrder.preferredName = preferredName;
            mySavedOrder.displayName = myCustomerRecord.displayName;
            // Only new entries get status "active"; the edit branch below leaves an existing
            // entry's status as it was.
            mySavedOrder.status = "active";
            mySavedOrder.phonetic = phonetic;
            mySavedOrder.pronunciation = pronunciation;
            mySavedOrder.phone = sPhone;
            mySavedOrder.email = sEmail;
            mySavedOrder.address = address;
            mySavedOrder.gender = gender;
            mySavedOrder.sdob = dateOfBirth;
            mySavedOrder.advisor = defaultAdvisor;
            mySavedOrder.custom1 = custom1;
            mySavedOrder.custom2 = custom2;
            mySavedOrder.parent1Name = parent1Name;
            mySavedOrder.parent1Phone1 = parent1Phone1;
            mySavedOrder.parent1Phone2 = parent1Phone2;
            mySavedOrder.parent1Email = parent1Email;

            mySavedOrder.parent1Contact = parent1Messaging;
            mySavedOrder.parent2Name = parent2Name;
            mySavedOrder.parent2Phone1 = parent2Phone1;
            mySavedOrder.parent2Phone2 = parent2Phone2;
            mySavedOrder.parent2Email = parent2Email;
            mySavedOrder.parent2Contact = parent2Messaging;

            GlobalVar.termList.add(mySavedOrder);


        } else {
            //edit the student record and the class details locally
            CustomerRecord record = (CustomerRecord) GlobalVar.gradeList.get(studentIndex);
            // studentIndex and detailIndex were found by loadStudent, so the shared lists must not
            // have been reordered or shortened since the form opened. The list objects are updated
            // in place, so every other reference to them sees the new values.
            record.firstName = firstName;
            record.preferredName = preferredName;
            if (!preferredName.equals("")) {
                record.displayName = preferredName;
            } else {
                record.displayName = firstName;
            }
            record.lastName = lastName;
            record.studentId = studentId;

            record.phonetic = phonetic;
            record.pronunciation = pronunciation;
            record.gender = gender;
            record.phone = sPhone;
            record.email = sEmail;
            record.address = address;
            record.sdob = dateOfBirth;
            record.advisor = defaultAdvisor;

            record.custom1 = custom1;
            record.custom2 = custom2;

            record.parent1Name = parent1Name;
            record.parent1Phone1 = parent1Phone1;
            record.parent1Phone2 = parent1Phone2;
            record.parent1Email = parent1Email;
            record.parent1Contact = parent1Messaging;

            record.parent2Name = parent2Name;
            record.parent2Phone1 = parent2Phone1;
            record.parent2Phone2 = parent2Phone2;
            record.parent2Email = parent2Email;
            record.parent2Contact = parent2Messaging;


            // termList entries are OrderDetails. displayName follows the same rule as the record
            // above: the preferred name if given, else the first name.
            OrderDetails details = (OrderDetails) GlobalVar.termList.get(detailIndex);
            details.firstName = firstName;
            details.preferredName = preferredName;
            if (!preferredName.equals("")) {
                details.displayName = preferredName;
            } else {
                details.displayName = firstName;
            }
            details.lastName = lastName;
            details.studentId = studentId;

            details.phonetic = phonetic;
            details.pronunciation = pronunciation;
            details.gender = gender;
            details.phone = sPhone;
            details.email = sEmail;
            details.address = address;
            details.sdob = dateOfBirth;
            details.advisor = defaultAdvisor;

            details.custom1 = custom1;
            details.custom2 = custom2;

            details.parent1Name = parent1Name;
            details.parent1Phone1 = parent1Phone1;
            details.parent1Phone2 = parent1Phone2;
            details.parent1Email = parent1Email;
            details.parent1Contact = parent1Messaging;

            details.parent2Name = parent2Name;
            details.parent2Phone1 = parent2Phone1;
            details.parent2Phone2 = parent2Phone2;
            details.parent2Email = parent2Email;
            details.parent2Contact = parent2Messaging;
        }

        //3. for a new student, rename the temp image and upload it

        if (newStudent) {
            // A new student's photo still sits in TempPhoto.jpg, so finalizePhoto renames it and
            // closes the screen itself. An existing student's photo was already written, and
            // uploaded, under its key when it was changed.
            finalizePhoto(studentKey);
        } else {
            finish();
        }

    }

    /**
     * Moves TempPhoto.jpg to <key>.jpg now that the new student has a key. With a selected Drive
     * account the upload task runs and, because newStudent is true, closes the screen in
     * onPostExecute. Without an account, or when there is no temp photo, the screen closes at
     * once.
     */
    public void finalizePhoto(String key) {
        File privateRootDir = new File(getExternalFilesDir(null) + "/Photos/" + key + ".jpg");

        File tempPhotoFile = new File(getExternalFilesDir(null) + "/Photos/TempPhoto.jpg");

        if (tempPhotoFile.exists()) {
            tempPhotoFile.renameTo(privateRootDir);

            if (credential.getSelectedAccountName() != null) {
                new PhotoUploadTask().execute("hi", null, null);
            } else {
                finish();
            }

        } else {
            finish();
        }
    }


    /**
     * Handles an image from the photo picker. It decodes the image at reduced size, scales it to
     * 500 px high with its aspect kept, saves it as JPEG at quality 90 to the student's photo
     * file, and shows it as a circular thumbnail. Any exception that escapes the inner steps, such
     * as from an image that cannot be decoded, ends in the outer catch without a message.
     */
    public void processPickedPhoto(Uri pickedPhotoUri) {
        ContentResolver cr = this.getContentResolver();

        Bitmap imageBitmap = null;
        try {
            imageBitmap = decodeSampledBitmap(pickedPhotoUri);

            int width = imageBitmap.getWidth();
            int height = imageBitmap.getHeight();
            int newHeight = 500;
            // Integer math keeps the aspect ratio: 1000x750 becomes (1000 * 500) / 750 = 666 px
            // wide by 500 px high.
            int newWidth = (width * newHeight) / height;

            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, true);

            // blankPic, a drawable drawn over a grey square, is the fallback shown if the saved
            // file cannot be read back for a new student.
            Bitmap blankBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
            Drawable blankPic = getDrawable(2131231105);
            Canvas canvas = new Canvas(blankBitmap);
            canvas.drawColor(Color.rgb(80, 80, 80));
            blankPic.setBounds(0, 0, photoSize, photoSize);
            blankPic.draw(canvas);
            RoundedBitmapDrawableFactory.create(getResources(), blankBitmap).setCircular(true);

            BitmapDrawable tempDrawable;


            // A new student has no key yet, so the picture goes to TempPhoto.jpg for finalizePhoto
            // to rename on save. This branch writes the scaled image as it is; the EXIF
            // orientation is read only in the branch for an existing student.
            if (newStudent) {
                //no student key yet, so keep the picture as the temp photo

                String myPicName = getExternalFilesDir(null) + "/Photos/" + "TempPhoto.jpg";
                File f = new File(myPicName);
                OutputStream fOutputStream;
                try {
                    fOutputStream = new FileOutputStream(f);
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                    fOutputStream.flush();
                    fOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    // The thumbnail is built by reading the saved file back, so what is shown
                    // matches what will be stored. extractThumbnail centre-crops to a photoSize
                    // square before the circular mask is applied.
                    tempDrawable = new BitmapDrawable(this.getResources(), myPicName);
                    Bitmap croppedBitmap = ThumbnailUtils.extractThumbnail(tempDrawable.getBitmap(), photoSize, photoSize);
                    RoundedBitmapDrawable circularBitmapDrawable2 = RoundedBitmapDrawableFactory.create(getResources(), croppedBitmap);
                    circularBitmapDrawable2.setCircular(true);
                    studentPhotoImage.setImageDrawable(circularBitmapDrawable2);
                } catch (Exception e) {
                    studentPhotoImage.setImageDrawable(blankPic);
                }
            } else {
                //if we do have an existing student
                File f = new File(getExternalFilesDir(null) + "/Photos/" + studentKey + ".jpg");

                // The scaled image is written first so that the rotation step below can read it
                // back from the file.
                OutputStream fOutputStream;
                try {
                    fOutputStream = new FileOutputStream(f);
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                    fOutputStream.flush();
                    fOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //read the orientation from the picked image and rotate the saved copy

                try (InputStream in = cr.openInputStream(pickedPhotoUri)) {
                    // Orientation comes from the picked source, because Bitmap.compress writes no
                    // EXIF data into the saved copy.
                    ExifInterface ei = new ExifInterface(in);

                    // The saved copy is decoded again and, if the source was tagged as rotated,
                    // turned upright. It is then written over the same file; untagged images are
                    // rewritten unchanged.
                    tempDrawable = new BitmapDrawable(this.getResources(), getExternalFilesDir(null) + "/Photos/" + studentKey + ".jpg");
                    Bitmap sourceBitmap = tempDrawable.getBitmap();

                    if ("6".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                        //90
                        sourceBitmap = rotateBitmap(sourceBitmap, 90);
                    } else if ("8".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                        //270
                        sourceBitmap = rotateBitmap(sourceBitmap, 270);
                    } else if ("3".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                        //180
                        sourceBitmap = rotateBitmap(sourceBitmap, 180);
                    }

                    // The rotated or unchanged bitmap overwrites the same file. If this write
                    // fails, the unrotated copy written above stays on disk.
                    try {
                        fOutputStream = new FileOutputStream(f);
                        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                        fOutputStream.flush();
                        fOutputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //if google photos is set up, upload to Drive app data folder
                if (credential.getSelectedAccount() != null) {
                    // The upload starts only after the rotated file is written, since the task
                    // reads the file from disk when it runs.
                    new PhotoUploadTask().execute("hi", null, null);
                }

                refreshPhotoView();
            }


        } catch (Exception ignored) {
        }
    }

    /**
     * The advisor menu lists GlobalVar.eventList. With no entries, an info dialog is shown instead
     * of an empty menu.
     */
    public void onAdvisorClick() {
        if (GlobalVar.eventList.size() > 0) {
            showAdvisorMenu(defAdvisorView);
        } else {
            showInfoDialog(getString(2131886126), getString(2131886885));
        }
    }

    /**
     * Shows the birthday picker starting at birthdayCalendar. The chosen date is stored in
     * dateOfBirth as yyyy-MM-dd and displayed as d MMM yyyy; nothing reaches the database until
     * save.
     */
    public void showDatePicker() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        birthdateFragment = BirthDatePickerFragment.newInstance(this, new DateSetListener() {
            // Each call makes a new listener, so this flag only stops repeated callbacks from the
            // same picker; the first date wins.
            private boolean handled = false;  // Prevent multiple calls

            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                if (!handled) {
                    Calendar newDate = Calendar.getInstance();
                    // monthOfYear is zero-based, as Calendar.set expects, so (2012, 2, 7) is
                    // stored as 2012-03-07. newDate keeps the current time of day, but both
                    // formats drop it.
                    newDate.set(year, monthOfYear, dayOfMonth);

                    Format formatter = new SimpleDateFormat("yyyy-MM-dd");
                    dateOfBirth = formatter.format(newDate.getTimeInMillis());

                    DateFormat dFormat = new SimpleDateFormat("d MMM yyyy");
                    birthdayView.setText(dFormat.format(newDate.getTime()));
                    birthdayView.setTextColor(ContextCompat.getColor(EditStudent.this, 2131099760));
                    handled = true;
                }
            }
        }, birthdayCalendar);
        birthdateFragment.show(ft, "DateDialogForBirthdayNew");

    }

    /**
     * Lets the user choose how a parent is messaged. parentNumber 1 updates parent 1 and any other
     * number updates parent 2. Each item sets the label and the token together, using the tokens
     * that updateMessagingLabels recognises and saveStudent stores.
     */
    public void showMessagingMenu(View v, int parentNumber) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.menu_messaging_options);

        popup.getMenu();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.item_email:
                        if (parentNumber == 1) {
                            parent1MessagingView.setText(getString(2131886512));
                            parent1Messaging = "Email";
                        } else {
                            parent2MessagingView.setText(getString(2131886512));
                            parent2Messaging = "Email";
                        }
                        return true;
                    case R.id.item_sms:
                        if (parentNumber == 1) {
                            parent1MessagingView.setText(getString(2131887131));
                            parent1Messaging = "SMS";
                        } else {
                            parent2MessagingView.setText(getString(2131887131));
                            parent2Messaging = "SMS";
                        }
                        return true;
                    case R.id.item_both:
                        if (parentNumber == 1) {
                            parent1MessagingView.setText(getString(2131886515));
                            parent1Messaging = "Both";
                        } else {
                            parent2MessagingView.setText(getString(2131886515));
                            parent2Messaging = "Both";
                        }
                        return true;
                    case R.id.item_none:
                        if (parentNumber == 1) {
                            parent1MessagingView.setText(getString(2131886945));
                            parent1Messaging = "None";
                        } else {
                            parent2MessagingView.setText(getString(2131886945));
                            parent2Messaging = "None";
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Asks a camera app to write a full-size picture to TempPhoto.jpg, for new and existing
     * students alike. The CAMERA_PICTURE branch of onActivityResult then shows it or, for an
     * existing student, copies it under the student's key. If no camera activity can be started,
     * the exception is swallowed and nothing happens.
     */
    public void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String filename = "TempPhoto.jpg";

        File privateRootDir = new File(getExternalFilesDir(null) + "/Photos/" + filename);

        Uri photoUri = FileProvider.getUriForFile(EditStudent.this, getApplicationContext().getPackageName() + ".provider", privateRootDir);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        //grant every camera app access to the output file
        for (ResolveInfo resolveInfo : this.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            // The output URI travels in an extra, so the intent's flag alone may not reach the
            // camera app. Each activity that can handle the intent is therefore granted read and
            // write access to the file explicitly.
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            startActivityForResult(cameraIntent, CAMERA_PICTURE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets both messaging labels from the stored tokens. Any value other than Email, SMS or Both,
     * including an empty string, is rewritten to None with its flag set to "0". After this call
     * each token is one of the four the menu uses.
     */
    public void updateMessagingLabels() {
        if (parent1Messaging.equals("Email")) {
            parent1MessagingView.setText(getString(2131886512));
        } else if (parent1Messaging.equals("SMS")) {
            parent1MessagingView.setText(getString(2131887131));
        } else if (parent1Messaging.equals("Both")) {
            parent1MessagingView.setText(getString(2131886515));
        } else {
            parent1Messaging = "None";
            parent1MessagingFlag = "0";
            parent1MessagingView.setText(getString(2131886945));
        }

        if (parent2Messaging.equals("Email")) {
            parent2MessagingView.setText(getString(2131886512));
        } else if (parent2Messaging.equals("SMS")) {
            parent2MessagingView.setText(getString(2131887131));
        } else if (parent2Messaging.equals("Both")) {
            parent2MessagingView.setText(getString(2131886515));
        } else {
            parent2Messaging = "None";
            parent2MessagingFlag = "0";
            parent2MessagingView.setText(getString(2131886945));
        }
    }

    /**
     * Shows the current photo file as a circular thumbnail: TempPhoto.jpg for a new student,
     * <key>.jpg otherwise. When the file is missing or cannot be decoded, a circular disc filled
     * with a color resource is shown instead. extractThumbnail centre-crops the full decode to a
     * photoSize square.
     */
    public void refreshPhotoView() {

        String filename;
        if (newStudent) {
            filename = "TempPhoto.jpg";
        } else {
            filename = studentKey + ".jpg";
        }

        String picName = getExternalFilesDir(null) + "/Photos/" + filename;
        BitmapDrawable tempDrawable;

        Bitmap croppedBitmap, loadedBitmap;
        Bitmap blankBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);

        // The transparent drawable adds nothing over the filled square, so the fallback is simply
        // the filled circle.
        Drawable blankPic = new ColorDrawable(Color.TRANSPARENT);
        Canvas canvas = new Canvas(blankBitmap);
        canvas.drawColor(ContextCompat.getColor(this, 2131099760));
        blankPic.setBounds(0, 0, photoSize, photoSize);
        blankPic.draw(canvas);
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), blankBitmap);
        circularBitmapDrawable.setCircular(true);
        RoundedBitmapDrawable circularBitmapDrawable2;

        //check to see if there is a photo to load
        File isPhotoLoadable = new File(picName);

        if (isPhotoLoadable.exists()) {
            try {
                tempDrawable = new BitmapDrawable(this.getResources(), picName);
                loadedBitmap = tempDrawable.getBitmap();
                croppedBitmap = ThumbnailUtils.extractThumbnail(loadedBitmap, photoSize, photoSize);
                // ..and display the cropped image in the image view
                circularBitmapDrawable2 = RoundedBitmapDrawableFactory.create(getResources(), croppedBitmap);
                circularBitmapDrawable2.setCircular(true);
                studentPhotoImage.setImageDrawable(circularBitmapDrawable2);
            } catch (Exception e) {
                //couldn't load the new image.
                studentPhotoImage.setImageDrawable(circularBitmapDrawable);
            }
        } else {
            studentPhotoImage.setImageDrawable(circularBitmapDrawable);
        }
    }

    /**
     * Each result type has its own if block and is matched by request code. A result therefore
     * enters only the branch for the code it carries.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the text-to-speech data check
        if (requestCode == 1200 && !Build.BRAND.equals("chromium")) {
            // Result of the voice data check under request 1200, skipped for the same build brand
            // that onCreate skips. On the manufacturer checked first, the engine is created
            // whatever the result. Elsewhere a passing check creates it, and a failing one offers
            // to open a store listing.
            if (Build.MANUFACTURER.equals("Amazon")) {
                tts = new TextToSpeech(this, this);
            } else if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
            } else {
                // voice data missing: offer to install it
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(2131887405))
                        .setMessage(getString(2131887404))
                        .setCancelable(false)
                        .setPositiveButton(getString(2131886618), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A market: URI is opened by an installed app store at the listing
                                // named by the id in the URI.
                                Uri uri = Uri.parse("market://details?id=com.google.android.tts");
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(goToMarket);
                            }
                        })
                        .setNegativeButton(getString(2131886477), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Camera result; the picture is in TempPhoto.jpg. A new student keeps it there, and the
        // view shows it directly. For an existing student a reduced copy is written to <key>.jpg,
        // turned upright from the camera's EXIF tag, written again, shown and uploaded. A
        // cancelled capture skips this block.
        if (requestCode == CAMERA_PICTURE && resultCode == RESULT_OK) {

            //rotate the image if necessary
            String mCurrentPhotoPath = getExternalFilesDir(null) + "/Photos/TempPhoto.jpg";
            Bitmap imageBitmap = null;
            Bitmap blankBitmap;
            BitmapDrawable tempDrawable;
            Bitmap croppedBitmap;
            RoundedBitmapDrawable circularBitmapDrawable;
            RoundedBitmapDrawable circularBitmapDrawable2;

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Sampling by 8 divides each side by 8, so a 4000x3000 capture decodes to 500x375.
            // This copy is used only for the existing-student file.
            bmOptions.inSampleSize = 8;
            imageBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

            blankBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
            Drawable blankPic = getDrawable(2131231105);
            Canvas canvas = new Canvas(blankBitmap);
            canvas.drawColor(Color.rgb(80, 80, 80));
            blankPic.setBounds(0, 0, photoSize, photoSize);
            blankPic.draw(canvas);
            circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), blankBitmap);
            circularBitmapDrawable.setCircular(true);

            try {
                if (newStudent) {
                    try {
                        // The new-student thumbnail decodes the full temp file rather than the
                        // reduced copy, since the temp file is what finalizePhoto will keep.
                        tempDrawable = new BitmapDrawable(this.getResources(), mCurrentPhotoPath);
                        croppedBitmap = ThumbnailUtils.extractThumbnail(tempDrawable.getBitmap(), photoSize, photoSize);
                        circularBitmapDrawable2 = RoundedBitmapDrawableFactory.create(getResources(), croppedBitmap);
                        circularBitmapDrawable2.setCircular(true);
                        studentPhotoImage.setImageDrawable(circularBitmapDrawable2);
                    } catch (Exception e) {
                        studentPhotoImage.setImageDrawable(circularBitmapDrawable);
                    }
                } else {
                    // Unlike the picker paths, the stored copy here is the 1/8 sample rather than
                    // an image scaled to 500 px high.
                    File f = new File(getExternalFilesDir(null) + "/Photos/" + studentKey + ".jpg");
                    OutputStream fOutputStream;
                    try {
                        fOutputStream = new FileOutputStream(f);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                        fOutputStream.flush();
                        fOutputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    tempDrawable = new BitmapDrawable(this.getResources(), getExternalFilesDir(null) + "/Photos/" + studentKey + ".jpg");
                    imageBitmap = tempDrawable.getBitmap();

                    // The EXIF tag is read from the camera's own file, because the copy just
                    // written by compress carries none.
                    ExifInterface ei = new ExifInterface(mCurrentPhotoPath);

                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);

                    // Only the three rotation values are handled; mirrored or undefined
                    // orientations leave the image as decoded.
                    switch (orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            imageBitmap = rotateBitmap(imageBitmap, 90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            imageBitmap = rotateBitmap(imageBitmap, 180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            imageBitmap = rotateBitmap(imageBitmap, 270);
                            break;

                    }

                    try {
                        fOutputStream = new FileOutputStream(f);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                        fOutputStream.flush();
                        fOutputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    refreshPhotoView();

                    //if we have a login, upload to drive
                    if (!newStudent) {
                        // This comes after refreshPhotoView, so the file on disk is final when the
                        // task reads it.
                        if (credential.getSelectedAccount() != null) {
                            new PhotoUploadTask().execute("hi", null, null);
                        }
                    }
                }

            } catch (Exception ignored) {
            }
        }

        // Same steps as processPickedPhoto, for an image returned under GALLERY_PICTURE. It
        // samples, scales to 500 px high and saves to the temp or key file. For an existing
        // student it then reads EXIF from the source URI, rotates, shows and uploads.
        if (requestCode == GALLERY_PICTURE) {
            try {
                Uri pickedPhotoUri = data.getData();

                Bitmap imageBitmap = null;

                imageBitmap = decodeSampledBitmap(pickedPhotoUri);

                int width = imageBitmap.getWidth();
                int height = imageBitmap.getHeight();
                int newHeight = 500;
                int newWidth = (width * newHeight) / height;

                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, true);

                Bitmap blankBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
                Drawable blankPic = getDrawable(2131231105);
                Canvas canvas = new Canvas(blankBitmap);
                canvas.drawColor(Color.rgb(80, 80, 80));
                blankPic.setBounds(0, 0, photoSize, photoSize);
                blankPic.draw(canvas);
                RoundedBitmapDrawableFactory.create(getResources(), blankBitmap).setCircular(true);

                BitmapDrawable tempDrawable;

                if (newStudent) {
                    //no student key yet, so keep the picture as the temp photo
                    String myPicName = getExternalFilesDir(null) + "/Photos/" + "TempPhoto.jpg";
                    File f = new File(myPicName);
                    OutputStream fOutputStream;
                    try {
                        fOutputStream = new FileOutputStream(f);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                        fOutputStream.flush();
                        fOutputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {
                        tempDrawable = new BitmapDrawable(this.getResources(), myPicName);
                        Bitmap croppedBitmap = ThumbnailUtils.extractThumbnail(tempDrawable.getBitmap(), photoSize, photoSize);
                        RoundedBitmapDrawable circularBitmapDrawable2 = RoundedBitmapDrawableFactory.create(getResources(), croppedBitmap);
                        circularBitmapDrawable2.setCircular(true);
                        studentPhotoImage.setImageDrawable(circularBitmapDrawable2);
                    } catch (Exception e) {
                        studentPhotoImage.setImageDrawable(blankPic);
                    }
                } else {
                    //if we do have an existing student

                    File f = new File(getExternalFilesDir(null) + "/Photos/" + studentKey + ".jpg");
                    OutputStream fOutputStream;
                    try {
                        fOutputStream = new FileOutputStream(f);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                        fOutputStream.flush();
                        fOutputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //read the orientation from the picked image and rotate the saved copy

                    ContentResolver cr = this.getContentResolver();

                    try (InputStream in = cr.openInputStream(pickedPhotoUri)) {
                        ExifInterface ei = new ExifInterface(in);

                        tempDrawable = new BitmapDrawable(this.getResources(), getExternalFilesDir(null) + "/Photos/" + studentKey + ".jpg");
                        Bitmap sourceBitmap = tempDrawable.getBitmap();

                        if ("6".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                            sourceBitmap = rotateBitmap(sourceBitmap, 90);
                        } else if ("8".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                            sourceBitmap = rotateBitmap(sourceBitmap, 270);
                        } else if ("3".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                            sourceBitmap = rotateBitmap(sourceBitmap, 180);
                        }

                        try {
                            fOutputStream = new FileOutputStream(f);
                            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                            fOutputStream.flush();
                            fOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //if we have a login, upload to drive
                    if (credential.getSelectedAccount() != null) {
                        new PhotoUploadTask().execute("hi", null, null);
                    }
                    refreshPhotoView();
                }

            } catch (Exception ignored) {
            }
        }

        // The crop app wrote its result over the photo file in place, so only the view needs
        // refreshing. For an existing student the cropped file is uploaded; a new student's temp
        // file is uploaded later by finalizePhoto.
        if (requestCode == CROP_PICTURE && resultCode == RESULT_OK) {

            refreshPhotoView();
            if (!newStudent) {
                //upload to drive
                if (credential.getSelectedAccount() != null) {
                    new PhotoUploadTask().execute("hi", null, null);
                }
            }
        }


        // Reads the picked contact's display name, last phone number and last email address into
        // the student's name, phone and email boxes. Any exception is printed and the boxes keep
        // their text, and every cursor is closed in finally.
        if ((requestCode == PICK_CONTACT && resultCode == RESULT_OK)) {

            Uri contactData = null;
            Cursor c = null, phoneCur = null, emailCur = null;
            try {
                contactData = data.getData();

                c = getContentResolver().query(contactData, null, null, null, null);

                String contactID = "", cName = "";

                // These locals shadow the fields of the same names, so the fields change only when
                // saveStudent later reads the edit boxes.
                String firstName = "", lastName = "", cPhoneNumber = "", cEmail = "";

                if (c.moveToFirst()) {
                    contactID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    cName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // The first space-separated word becomes the first name, and the rest,
                    // rejoined with single spaces, becomes the last name: "Mary Ann Smith" gives
                    // Mary and Ann Smith. A one-word name leaves the last name empty.
                    String[] names = cName.split(" ");
                    if (names.length > 0) {
                        firstName = names[0];
                        for (int w = 1; w < names.length; w++) {
                            lastName += (w > 1 ? " " : "") + names[w];
                        }
                    }
                }

                // HAS_PHONE_NUMBER is read as an integer, and the phone table is queried only when
                // it is above 0. The loop keeps the last number returned.
                if (Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    phoneCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);

                    while (phoneCur.moveToNext()) {
                        cPhoneNumber = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phoneCur.close();
                }

                // Emails are always queried. As with phones, the last address returned wins, and
                // an empty cursor leaves cEmail empty.
                emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactID}, null);

                while (emailCur.moveToNext()) {
                    cEmail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                emailCur.close();

                //update screen with variables

                firstNameEdit.setText(firstName);
                // Only the student's own boxes are filled; the parent fields are left as they
                // were.
                lastNameEdit.setText(lastName);
                sPhoneEdit.setText(cPhoneNumber);
                sEmailEdit.setText(cEmail);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                if (phoneCur != null) {
                    phoneCur.close();
                }
                if (emailCur != null) {
                    emailCur.close();
                }
            }


        }

    }

    /**
     * Reads the launch extras, detects device features and screen size, and builds the whole form
     * in code. It then starts the voice data check, loads the student, and sets the content view
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userPrefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = userPrefs.edit();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        // The credential holds the Drive app-data scope and retries with exponential back-off. No
        // account is selected until onStart finds a signed-in one.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(DriveScopes.DRIVE_APPDATA)).setBackOff(new ExponentialBackOff());

        // Resolves the theme's selectable item background once. Its resource id gives the
        // clickable gender, advisor, messaging and parent-prompt rows their touch feedback.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // While this screen is in front, the volume keys adjust the music stream, which
        // text-to-speech uses by default.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.birthdayCalendar = Calendar.getInstance();

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry these extras: getExtras() must not be null, and
        // deviceType is compared at once below. fontSize is fixed at 14 sp, and other text sizes
        // add to or subtract from it.
        tabletSpacing = extras.getDouble("tabletSpacing");
        scale = extras.getFloat("scale");
        fontSize = 14;
        deviceType = extras.getString("deviceType");
        newStudent = extras.getBoolean("newStudent");
        studentKey = extras.getString("sKey");

        // Only the ltablet and mtablet device types may rotate; every other type is held in
        // portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            //phones stay in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        }

        PackageManager packageManager = this.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }

        // The device counts as having a camera when at least one camera id is listed.
        CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        try {
            if ((cameraManager.getCameraIdList().length > 0)) {
                hasCamera = true;
            } else {
                hasCamera = false;
            }
        } catch (CameraAccessException e) {
            hasCamera = false;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Converts the pixel width to dp: 1080 px at scale 2.625 gives 411 dp, which selects the
        // single-column layout.
        screenDpWidth = (int) (screenWidth / scale);

        LinearLayout MainLayout;
        MainLayout = new LinearLayout(this);
        MainLayout.setOrientation(LinearLayout.HORIZONTAL);
        MainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout mainLeftLayout, mainRightLayout;
        mainLeftLayout = new LinearLayout(this);
        mainLeftLayout.setOrientation(LinearLayout.VERTICAL);
        mainLeftLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        mainLeftLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // The toolbar is created in code and set as the support action bar, so the options menu
        // and the home button work. Its title depends on newStudent.
        Toolbar myToolbar = new Toolbar(this);
        setSupportActionBar(myToolbar);
        getDrawable(2131231034);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099747));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (newStudent) {
            getSupportActionBar().setTitle(getString(2131886880));
        } else {
            getSupportActionBar().setTitle(getString(2131886509));
        }
        myToolbar.setElevation(10f);

        //keep the toolbar below the status bar
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, insets) ->
        {
            // Runs on each insets pass and sets the toolbar's top margin to the status bar height,
            // so the toolbar sits below the status bar. The values are also logged.
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4", "" + statusBars.top);

            Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.e("TAP4", "" + navigationBars.bottom);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = statusBars.top;
            v.setLayoutParams(mlp);

            // Returning CONSUMED keeps the toolbar's children from applying the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });

        mainLeftLayout.addView(myToolbar);

        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            // night mode is not active: use dark status bar icons
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag variable
            // OR-ing keeps any system UI flags already set while adding the light status bar flag.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is value 8192 or 0x00002000.
            getWindow().getDecorView().setSystemUiVisibility(flags); // pass new flag value as parameter
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099747));

        // The outer ScrollView holds contentColumn in both layouts. fillViewport stretches the
        // column to at least the visible height, and the scrollbar does not fade.
        ScrollView rightInfoLayout = new ScrollView(this);
        rightInfoLayout.setScrollbarFadingEnabled(false);
        rightInfoLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rightInfoLayout.setFillViewport(true);
        rightInfoLayout.setElevation(8f);
        mainRightLayout = new LinearLayout(this);
        mainRightLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        scrollContainer = new LinearLayout(this);
        scrollContainer.setOrientation(LinearLayout.VERTICAL);

        formScrollView = new ScrollView(this);
        formScrollView.addView(scrollContainer);
        mainRightLayout.addView(formScrollView);
        contentColumn = new LinearLayout(this);
        contentColumn.setOrientation(LinearLayout.VERTICAL);

        // paddingUnit is 5 dp in pixels and is the base step for most of the padding below.
        paddingUnit = (int) (5 * scale);

        contentColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentColumn.setGravity(Gravity.CENTER_HORIZONTAL);

        //photo

        if (screenDpWidth < 900) {
            avatarSize = (int) (120 * scale);
        } else {
            avatarSize = (int) (150 * scale);
        }
        // avatarSize is 120 dp below a 900 dp screen width and 150 dp otherwise. photoSize copies
        // it, and the photo container is twice as tall. At scale 2 a narrow screen gets a 240 px
        // photo in a 480 px container.
        photoSize = avatarSize;
        int photoContainerHeight = 2 * photoSize;
        LinearLayout photoContainer = new LinearLayout(this);
        photoContainer.setOrientation(LinearLayout.VERTICAL);
        photoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, photoContainerHeight));
        photoContainer.setGravity(Gravity.CENTER);
        photoContainer.setBackgroundColor(ContextCompat.getColor(this, 2131099754));
        photoContainer.setFocusableInTouchMode(true);


        // This padding leaves a 30 dp square for the face icon in the middle of the avatar. At
        // scale 2 and 120 dp, 240 / 2 - 30 = 90 px on each side of a 240 px box.
        int avatarPadding = avatarSize / 2 - (int) (15 * scale);

        LinearLayout avatarBorder = new LinearLayout(this);
        avatarBorder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, photoSize));
        avatarBorder.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
        avatarBorder.setGravity(Gravity.CENTER);

        ImageView faceIcon = new ImageView(this);
        faceIcon.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);
        faceIcon.setImageResource(2131231043);
        avatarBorder.addView(faceIcon);

        studentPhotoImage = new ImageView(this);
        studentPhotoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoMenu(studentPhotoImage);
            }
        });

        FrameLayout FrameContainer = new FrameLayout(this);
        FrameContainer.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
        FrameContainer.addView(studentPhotoImage);
        // avatarBorder is added after the photo, so the face icon draws on top of it. The layout
        // has no listener and is not clickable, so taps fall through to the photo's listener.
        FrameContainer.addView(avatarBorder);
        photoContainer.addView(FrameContainer);

        LinearLayout photoLabelLayout = new LinearLayout(this);
        photoLabelLayout.setOrientation(LinearLayout.VERTICAL);
        photoLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        photoLabelLayout.setGravity(Gravity.START);

        int padding10 = (int) (5 * scale);
        TextView newTextView = new TextView(this);
        newTextView.setHeight(padding10);
        newTextView.setText(" ");

        parent1Layout = new LinearLayout(this);
        parent1Layout.setOrientation(LinearLayout.VERTICAL);
        parent1Layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        parent2Layout = new LinearLayout(this);
        parent2Layout.setOrientation(LinearLayout.VERTICAL);
        parent2Layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));


        LinearLayout viewContainer = new LinearLayout(this);
        viewContainer.setOrientation(LinearLayout.HORIZONTAL);
        viewContainer.setGravity(Gravity.START);

        float padding = 5;
        // sideMargin is 30 dp in pixels; four of them are subtracted from the field width on
        // narrower screens.
        int sideMargin = (int) (6 * padding * scale);

        int iconPadding, viewWidth, editTextWidth;
        iconPadding = (int) (padding * scale);

        // The icon next to the first name starts the contact import.
        ImageView editSwitcher = new ImageView(this);
        editSwitcher.setImageResource(2131231069);
        editSwitcher.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        editSwitcher.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        editSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact();
            }
        });

        int buttonSize = (int) (40 * scale);
        // viewWidth is the common width of the form boxes. Above 650 dp it is 60% of the screen
        // minus two 40 dp buttons; above 450 dp it is 80% minus four side margins; otherwise it is
        // the full width minus four side margins. At 1080 px and scale 2.625, that gives 1080 - 4
        // * 78 = 768 px.
        if (screenDpWidth > 650) {
            //two column format
            viewWidth = (int) (screenWidth * 0.6 - 2 * buttonSize);
        } else if (screenDpWidth > 450) {
            //single column format
            viewWidth = (int) (screenWidth * 0.8 - 4 * sideMargin);
        } else {
            //single column format
            viewWidth = screenWidth - 4 * sideMargin;
        }

        // Name boxes are 40 dp narrower than viewWidth to leave room for the icon beside them.
        editTextWidth = (int) (viewWidth - 40 * scale);

        //########## Name views ##########
        LinearLayout firstNameLayout = new LinearLayout(this);
        firstNameLayout.setOrientation(LinearLayout.HORIZONTAL);
        firstNameLayout.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);

        firstNameEdit = new EditText(this);
        firstNameEdit.setWidth(editTextWidth);
        firstNameEdit.setTextSize(fontSize + 2);
        firstNameEdit.setHint(getString(2131886591));
        firstNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        firstNameLayout.addView(firstNameEdit);
        firstNameLayout.addView(editSwitcher);

        LinearLayout prefNameLayout = new LinearLayout(this);
        prefNameLayout.setOrientation(LinearLayout.HORIZONTAL);
        prefNameLayout.setPadding(5 * paddingUnit, paddingUnit, 2 * paddingUnit, paddingUnit);

        preferredNameEdit = new EditText(this);
        // The preferred-name row has 5 padding units on the left and 2 on the right, so its box is
        // made 7 units narrower to allow for the extra padding.
        preferredNameEdit.setWidth(editTextWidth - 7 * paddingUnit);
        preferredNameEdit.setTextSize(fontSize + 2);
        preferredNameEdit.setHint(getString(2131887054));
        preferredNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        prefNameLayout.addView(preferredNameEdit);

        LinearLayout phoneticNameLayout = new LinearLayout(this);
        phoneticNameLayout.setOrientation(LinearLayout.HORIZONTAL);
        phoneticNameLayout.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);

        phoneticEdit = new EditText(this);
        phoneticEdit.setWidth(editTextWidth);
        phoneticEdit.setTextSize(fontSize + 2);
        phoneticEdit.setHint(getString(2131887037));
        phoneticEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        ImageView speaker = new ImageView(this);
        speaker.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        speaker.setImageResource(2131231089);
        speaker.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Speaks the phonetic text if present, else the preferred name, else the first
                // name, reading the boxes as they are now. With pronunciation "0" it uses the
                // default locale. Otherwise it uses Spanish (Mexico) when the engine reports it
                // available, falling back to the default locale. QUEUE_ADD plays after any speech
                // already queued.
                if (tts != null) {
                    if (!phoneticEdit.getText().toString().equals("")) {
                        if (pronunciation.equals("0")) {
                            tts.setLanguage(Locale.getDefault());
                            tts.speak(phoneticEdit.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                        } else {
                            // Spanish language is "es", Country is "MX" (Mexico)
                            if (tts.isLanguageAvailable(new Locale("es", "MX")) >= 0) {
                                // isLanguageAvailable returns a negative code for missing data or
                                // an unsupported language, and 0 or more when some form of the
                                // language is available.
                                tts.setLanguage(new Locale("es", "MX"));
                            } else {
                                tts.setLanguage(Locale.getDefault());
                            }
                            tts.speak(phoneticEdit.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                        }
                    } else if (!preferredNameEdit.getText().toString().equals("")) {
                        if (pronunciation.equals("0")) {
                            tts.setLanguage(Locale.getDefault());
                            tts.speak(preferredNameEdit.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                        } else {
                            // Spanish language is "es", Country is "MX" (Mexico)
                            if (tts.isLanguageAvailable(new Locale("es", "MX")) >= 0) {
                                tts.setLanguage(new Locale("es", "MX"));
                            } else {
                                tts.setLanguage(Locale.getDefault());
                                showToast("Spanish voice not available");
                            }
                            tts.speak(preferredNameEdit.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                        }
                    } else if (!firstNameEdit.getText().toString().equals("")) {
                        if (pronunciation.equals("0")) {
                            tts.setLanguage(Locale.getDefault());
                            tts.speak(firstNameEdit.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                        } else {
                            // Spanish language is "es", Country is "MX" (Mexico)
                            if (tts.isLanguageAvailable(new Locale("es", "MX")) >= 0) {
                                tts.setLanguage(new Locale("es", "MX"));
                            } else {
                                tts.setLanguage(Locale.getDefault());
                            }
                            tts.speak(firstNameEdit.getText().toString(), TextToSpeech.QUEUE_ADD, null);
                        }
                    } else {
                        showToast(getString(2131886918));
                    }
                }
            }
        });


        phoneticNameLayout.addView(phoneticEdit);
        phoneticNameLayout.addView(speaker);

        LinearLayout lastNameLayout = new LinearLayout(this);
        lastNameLayout.setOrientation(LinearLayout.HORIZONTAL);
        lastNameLayout.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);

        lastNameEdit = new EditText(this);
        lastNameEdit.setWidth(editTextWidth);
        lastNameEdit.setTextSize(fontSize + 2);
        lastNameEdit.setHint(getString(2131886753));
        lastNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        lastNameLayout.addView(lastNameEdit);

        LinearLayout pronunciationLayout = new LinearLayout(this);
        pronunciationLayout.setOrientation(LinearLayout.HORIZONTAL);
        pronunciationLayout.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);

        // Button ids 1 and 2 are assigned by hand, and loadStudent and onRestoreInstanceState
        // check these same ids. Single selection with selection required keeps exactly one button
        // checked.
        languageToggle = new MaterialButtonToggleGroup(this, null, 2130969320);
        languageToggle.setGravity(Gravity.CENTER);
        languageToggle.setSingleSelection(true);
        languageToggle.setSelectionRequired(true);

        MaterialButton engButton = new MaterialButton(this, null, 2130969320);
        engButton.setText(getString(2131886419));
        engButton.setId(1);
        MaterialButton spanButton = new MaterialButton(this, null, 2130969320);
        spanButton.setText(getString(2131886146));
        spanButton.setId(2);

        languageToggle.addView(engButton);
        languageToggle.addView(spanButton);

        // The default is checked before the listener is added, so this check does not fire the
        // listener.
        languageToggle.check(1);
        languageToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Unchecking the other button also calls back, with isChecked false. Only the
                // newly checked button sets pronunciation: "0" for id 1 and "1" for id 2.
                if (isChecked) {
                    if (checkedId == 1) {
                        pronunciation = "0";
                    }
                    if (checkedId == 2) {
                        pronunciation = "1";
                    }

                }
            }
        });

        pronunciationLayout.addView(languageToggle);

        LinearLayout nameColumn = new LinearLayout(this);
        nameColumn.setOrientation(LinearLayout.VERTICAL);
        nameColumn.addView(firstNameLayout);
        nameColumn.addView(prefNameLayout);
        nameColumn.addView(lastNameLayout);
        nameColumn.addView(phoneticNameLayout);
        nameColumn.addView(pronunciationLayout);

        int padding3 = (int) (3 * scale);

        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView personIcon = new ImageView(this);
        personIcon.setPadding(3 * iconPadding, 3 * iconPadding, 3 * iconPadding, iconPadding);
        personIcon.setImageResource(2131231105);
        personIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);

        titleLayout.addView(personIcon);
        titleLayout.addView(nameColumn);
        photoLabelLayout.addView(titleLayout);

        //########## student id ##########
        LinearLayout studentIDLayout = new LinearLayout(this);
        studentIDLayout.setOrientation(LinearLayout.VERTICAL);
        studentIDLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        studentIdEdit = new EditText(this);
        studentIdEdit.setWidth(viewWidth);
        studentIdEdit.setTextSize(fontSize + 2);
        studentIdEdit.setHint(getString(2131886684));
        studentIdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        studentIDLayout.addView(studentIdEdit);

        LinearLayout studentIDRow = new LinearLayout(this);
        studentIDRow.setOrientation(LinearLayout.HORIZONTAL);
        studentIDRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView idIcon = new ImageView(this);
        idIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        idIcon.setImageResource(2131231072);
        idIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        studentIDRow.addView(idIcon);
        studentIDRow.addView(studentIDLayout);
        photoLabelLayout.addView(studentIDRow);

        //########## gender ##########
        int rowHeight = (int) (40 * scale);
        // rowHeight, 40 dp, is the height of the gender, birthday, advisor and messaging rows; the
        // gender label is 130 dp wide.
        int genderWidth = (int) (130 * scale);

        LinearLayout genderSpinnerLayout = new LinearLayout(this);
        genderSpinnerLayout.setOrientation(LinearLayout.HORIZONTAL);
        genderSpinnerLayout.setGravity(Gravity.CENTER_VERTICAL);
        genderSpinnerLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);
        genderSpinnerLayout.setClipToPadding(false);
        genderSpinnerLayout.setClickable(true);
        genderSpinnerLayout.setBackgroundResource(outValue.resourceId);
        genderSpinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderMenu(genderView);
            }
        });

        ImageView genderArrow = new ImageView(this);
        genderArrow.setImageResource(2131231036);
        genderArrow.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);

        genderView = new TextView(this);
        genderView.setPadding(paddingUnit, 0, 0, 0);
        genderView.setTextColor(ContextCompat.getColor(this, 2131099768));
        genderView.setWidth(genderWidth);
        genderView.setHeight(rowHeight);
        genderView.setTextSize(fontSize + 2);
        genderView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        genderSpinnerLayout.addView(genderView);
        genderSpinnerLayout.addView(genderArrow);

        LinearLayout genderLayout = new LinearLayout(this);
        genderLayout.setOrientation(LinearLayout.HORIZONTAL);
        genderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView genderIcon = new ImageView(this);
        genderIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        genderIcon.setImageResource(2131230931);
        genderIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        genderLayout.addView(genderIcon);
        genderLayout.addView(genderSpinnerLayout);
        photoLabelLayout.addView(genderLayout);

        //########## birthday ##########
        LinearLayout birthdayLayout = new LinearLayout(this);
        birthdayLayout.setOrientation(LinearLayout.VERTICAL);
        birthdayLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        birthdayView = new TextView(this);
        birthdayView.setTextColor(ContextCompat.getColor(this, 2131099760));
        birthdayView.setWidth(viewWidth);
        birthdayView.setHeight(rowHeight);
        birthdayView.setTextSize(fontSize + 2);
        birthdayView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the stored birthday when it parses. With no birthday, or one
                // that fails to parse, birthdayCalendar keeps its previous value, which starts as
                // today.
                if (!dateOfBirth.equals("")) {
                    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date dob = fmt.parse(dateOfBirth);
                        birthdayCalendar.setTimeInMillis(dob.getTime());
                    } catch (Exception ignored) {
                    }
                }
                showDatePicker();
            }
        });
        birthdayView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showClearBirthdayDialog();
                return true;
            }
        });
        birthdayLayout.addView(birthdayView);

        LinearLayout birthdayRow = new LinearLayout(this);
        birthdayRow.setOrientation(LinearLayout.HORIZONTAL);
        birthdayRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView birthdayIcon = new ImageView(this);
        birthdayIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        birthdayIcon.setImageResource(2131230926);
        birthdayIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        birthdayRow.addView(birthdayIcon);
        birthdayRow.addView(birthdayLayout);
        photoLabelLayout.addView(birthdayRow);

        //########## student phone ##########
        LinearLayout sPhoneLayout = new LinearLayout(this);
        sPhoneLayout.setOrientation(LinearLayout.VERTICAL);
        sPhoneLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        sPhoneEdit = new EditText(this);
        sPhoneEdit.setTextSize(fontSize + 2);
        sPhoneEdit.setHint(getString(2131887036));
        sPhoneEdit.setWidth(viewWidth);
        sPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        sPhoneLayout.addView(sPhoneEdit);

        LinearLayout sPhoneRow = new LinearLayout(this);
        sPhoneRow.setOrientation(LinearLayout.HORIZONTAL);
        sPhoneRow.setGravity(Gravity.CENTER_VERTICAL);
        sPhoneRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView sPhoneIcon = new ImageView(this);
        sPhoneIcon.setPadding(3 * iconPadding, iconPadding, 3 * iconPadding, iconPadding);
        sPhoneIcon.setImageResource(2131231087);
        sPhoneIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        sPhoneRow.addView(sPhoneIcon);
        sPhoneRow.addView(sPhoneLayout);
        photoLabelLayout.addView(sPhoneRow);

        //########## student email ##########
        LinearLayout sEmailLayout = new LinearLayout(this);
        sEmailLayout.setOrientation(LinearLayout.VERTICAL);
        sEmailLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        sEmailEdit = new EditText(this);
        sEmailEdit.setTextSize(fontSize + 2);
        sEmailEdit.setHint(getString(2131886522));
        sEmailEdit.setWidth(viewWidth);
        sEmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        sEmailLayout.addView(sEmailEdit);

        LinearLayout sEmailRow = new LinearLayout(this);
        sEmailRow.setOrientation(LinearLayout.HORIZONTAL);
        sEmailRow.setGravity(Gravity.CENTER_VERTICAL);
        sEmailRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView sEmailIcon = new ImageView(this);
        sEmailIcon.setPadding(3 * iconPadding, iconPadding, 3 * iconPadding, iconPadding);
        sEmailIcon.setImageResource(2131231054);
        sEmailIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        sEmailRow.addView(sEmailIcon);
        sEmailRow.addView(sEmailLayout);
        photoLabelLayout.addView(sEmailRow);

        //########## address ##########
        LinearLayout addressContainer = new LinearLayout(this);
        addressContainer.setOrientation(LinearLayout.VERTICAL);
        addressContainer.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        addressEdit = new EditText(this);
        addressEdit.setTextSize(fontSize + 2);
        addressEdit.setHint(getString(2131886117));
        addressEdit.setWidth(viewWidth);
        addressEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        addressLayout = new LinearLayout(this);
        addressLayout.setOrientation(LinearLayout.VERTICAL);
        addressLayout.addView(addressEdit);
        addressContainer.addView(addressLayout);

        LinearLayout addressRow = new LinearLayout(this);
        addressRow.setOrientation(LinearLayout.HORIZONTAL);
        addressRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView addressIcon = new ImageView(this);
        addressIcon.setPadding(3 * iconPadding, 3 * iconPadding, 3 * iconPadding, iconPadding);
        addressIcon.setImageResource(2131231061);
        addressIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        addressRow.addView(addressIcon);
        addressRow.addView(addressContainer);
        photoLabelLayout.addView(addressRow);

        //########## default advisor ##########
        LinearLayout advisorLayout = new LinearLayout(this);
        advisorLayout.setOrientation(LinearLayout.HORIZONTAL);
        advisorLayout.setGravity(Gravity.CENTER_VERTICAL);
        advisorLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        // The advisor label takes two thirds of viewWidth less 40 dp, leaving room for the arrow
        // and settings icons.
        int advisorWidth = (int) (viewWidth * 2 / 3 - 40 * scale);

        ImageView advisorArrow = new ImageView(this);
        advisorArrow.setImageResource(2131231036);
        advisorArrow.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        advisorArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvisorClick();
            }
        });

        defAdvisorView = new TextView(this);
        defAdvisorView.setTextColor(ContextCompat.getColor(this, 2131099760));
        defAdvisorView.setWidth(advisorWidth);
        defAdvisorView.setHeight(rowHeight);
        defAdvisorView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        defAdvisorView.setTextSize(fontSize + 2);
        defAdvisorView.setClickable(true);
        defAdvisorView.setBackgroundResource(outValue.resourceId);
        defAdvisorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvisorClick();
            }
        });

        ImageView advisorSettings = new ImageView(this);
        advisorSettings.setImageResource(2131231053);
        advisorSettings.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        advisorSettings.setPadding(iconPadding, 2 * iconPadding, iconPadding, iconPadding);
        advisorSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the advisor list editor with the same display extras this screen received.
                // The advisor menu reads GlobalVar.eventList each time it opens.
                Intent intent = new Intent(EditStudent.this, SettingsAdvisors.class);
                intent.putExtra("scale", scale);
                intent.putExtra("tabletSpacing", tabletSpacing);
                intent.putExtra("fontSize", fontSize);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });

        advisorLayout.addView(defAdvisorView);
        advisorLayout.addView(advisorArrow);
        advisorLayout.addView(advisorSettings);

        LinearLayout advisorRow = new LinearLayout(this);
        advisorRow.setOrientation(LinearLayout.HORIZONTAL);
        advisorRow.setGravity(Gravity.CENTER_VERTICAL);
        advisorRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView advisorIcon = new ImageView(this);
        advisorIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        advisorIcon.setImageResource(2131231031);
        advisorIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        advisorRow.addView(advisorIcon);
        advisorRow.addView(advisorLayout);
        photoLabelLayout.addView(advisorRow);

        //########## custom fields ##########
        customTitleViews[0] = new TextView(this);
        customTitleViews[0].setGravity(Gravity.BOTTOM);
        customTitleViews[0].setWidth(viewWidth);
        // The titles come from GlobalVar.currentClass when the form is built. The leading space lines
        // them up with the edit boxes.
        customTitleViews[0].setText(" " + GlobalVar.currentClass.custom1Title);
        customTitleViews[0].setTextSize(fontSize);
        customTitleViews[0].setTextColor(ContextCompat.getColor(this, 2131099760));
        customTitleViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomTitleDialog();
            }
        });

        custom1Edit = new EditText(this);
        custom1Edit.setTextSize(fontSize + 2);
        custom1Edit.setWidth(viewWidth);
        custom1Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        custom1Edit.setHint(getString(2131886383));

        customTitleViews[1] = new TextView(this);
        customTitleViews[1].setGravity(Gravity.BOTTOM);
        customTitleViews[1].setWidth(viewWidth);
        customTitleViews[1].setText(" " + GlobalVar.currentClass.custom2Title);
        customTitleViews[1].setTextSize(fontSize);
        customTitleViews[1].setTextColor(ContextCompat.getColor(this, 2131099760));
        customTitleViews[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomTitleDialog();
            }
        });

        custom2Edit = new EditText(this);
        custom2Edit.setTextSize(fontSize + 2);
        custom2Edit.setWidth(viewWidth);
        custom2Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        custom2Edit.setHint(getString(2131886383));

        LinearLayout customColumn = new LinearLayout(this);
        customColumn.setOrientation(LinearLayout.VERTICAL);
        customColumn.setPadding(10 * paddingUnit, 0, 0, 0);
        customColumn.addView(customTitleViews[0]);
        customColumn.addView(custom1Edit);
        customColumn.addView(customTitleViews[1]);
        customColumn.addView(custom2Edit);

        LinearLayout customContainer = new LinearLayout(this);
        customContainer.setOrientation(LinearLayout.HORIZONTAL);
        customContainer.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);
        customContainer.addView(customColumn);

        LinearLayout customRow = new LinearLayout(this);
        customRow.setOrientation(LinearLayout.HORIZONTAL);
        customRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        customRow.addView(customContainer);
        photoLabelLayout.addView(customRow);

        //########## parent info toggle ##########
        LinearLayout showParentLayout = new LinearLayout(this);
        showParentLayout.setGravity(Gravity.CENTER);
        showParentLayout.setClickable(true);
        showParentLayout.setBackgroundResource(outValue.resourceId);
        // Tapping the prompt hides it and reveals both parent sections. onCreate and
        // onRestoreInstanceState show the sections at once when hasParentInfo is true.
        showParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentInfoPrompt.setVisibility(View.GONE);
                parent1Layout.setVisibility(View.VISIBLE);
                parent2Layout.setVisibility(View.VISIBLE);
            }
        });

        parentInfoPrompt = new TextView(this);
        parentInfoPrompt.setText(getString(2131887304));
        parentInfoPrompt.setTextSize(18);
        parentInfoPrompt.setTextColor(ContextCompat.getColor(this, 2131099760));
        parentInfoPrompt.setPadding(2 * paddingUnit, 2 * paddingUnit, 2 * paddingUnit, 2 * paddingUnit);
        showParentLayout.addView(parentInfoPrompt);

        //########## parent 1 ##########
        ImageView contactIcon1 = new ImageView(this);
        contactIcon1.setImageResource(2131231069);
        contactIcon1.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        contactIcon1.setPadding(iconPadding, 2 * iconPadding, iconPadding, iconPadding);
        contactIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        LinearLayout parent1NameLayout = new LinearLayout(this);
        parent1NameLayout.setOrientation(LinearLayout.HORIZONTAL);
        parent1NameLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        parent1NameEdit = new EditText(this);
        parent1NameEdit.setTextSize(fontSize + 2);
        parent1NameEdit.setWidth(viewWidth);
        parent1NameEdit.setHint(getString(2131887632));
        parent1NameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // parent1Name has not been loaded yet at this point, so the box starts empty; loadStudent
        // sets its text later.
        parent1NameEdit.setText(parent1Name);
        parent1NameEdit.setWidth(viewWidth);

        parent1NameLayout.addView(parent1NameEdit);
        parent1NameLayout.addView(contactIcon1);

        LinearLayout parent1NameRow = new LinearLayout(this);
        parent1NameRow.setOrientation(LinearLayout.HORIZONTAL);
        parent1NameRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView parent1NameIcon = new ImageView(this);
        parent1NameIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent1NameIcon.setImageResource(2131231084);
        parent1NameIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent1NameRow.addView(parent1NameIcon);
        parent1NameRow.addView(parent1NameLayout);
        parent1Layout.addView(parent1NameRow);

        LinearLayout parent1PhoneLayout = new LinearLayout(this);
        parent1PhoneLayout.setOrientation(LinearLayout.VERTICAL);
        parent1PhoneLayout.setPadding(padding3, 0, padding3, 3 * padding3);

        LinearLayout parent1Phone1Layout = new LinearLayout(this);
        parent1Phone1Layout.setOrientation(LinearLayout.VERTICAL);

        parent1Phone1Edit = new EditText(this);
        parent1Phone1Edit.setTextSize(fontSize + 2);
        parent1Phone1Edit.setWidth(viewWidth);
        parent1Phone1Edit.setHint(getString(2131886850));
        parent1Phone1Edit.setInputType(InputType.TYPE_CLASS_PHONE);

        parent1Phone2Edit = new EditText(this);
        parent1Phone2Edit.setTextSize(fontSize + 2);
        parent1Phone2Edit.setWidth(viewWidth);
        parent1Phone2Edit.setHint(getString(2131886850));
        parent1Phone2Edit.setInputType(InputType.TYPE_CLASS_PHONE);
        parent1Phone2Edit.setWidth(viewWidth);

        LinearLayout parent1Phone2Layout = new LinearLayout(this);
        parent1Phone2Layout.setOrientation(LinearLayout.VERTICAL);

        TextView parent1Phone1Label = new TextView(this);
        parent1Phone1Label.setWidth(viewWidth);
        // The phone labels are indented with three spaces and upper-cased in the default locale.
        parent1Phone1Label.setText("   " + getString(2131887056).toUpperCase(Locale.getDefault()));
        parent1Phone1Label.setTextSize(fontSize - 2);
        parent1Phone1Label.setTextColor(ContextCompat.getColor(this, 2131099768));

        TextView parent1Phone2Label = new TextView(this);
        parent1Phone2Label.setWidth(viewWidth);
        parent1Phone2Label.setText("   " + getString(2131886145).toUpperCase(Locale.getDefault()));
        parent1Phone2Label.setTextSize(fontSize - 2);
        parent1Phone2Label.setTextColor(ContextCompat.getColor(this, 2131099768));

        parent1Phone1Layout.addView(parent1Phone1Edit);
        parent1Phone1Layout.addView(parent1Phone1Label);
        parent1Phone2Layout.addView(parent1Phone2Edit);
        parent1Phone2Layout.addView(parent1Phone2Label);
        parent1PhoneLayout.addView(parent1Phone1Layout);
        parent1PhoneLayout.addView(parent1Phone2Layout);

        LinearLayout parent1PhoneRow = new LinearLayout(this);
        parent1PhoneRow.setOrientation(LinearLayout.HORIZONTAL);
        ImageView parent1PhoneIcon = new ImageView(this);
        parent1PhoneIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent1PhoneIcon.setImageResource(2131231087);
        parent1PhoneIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent1PhoneRow.addView(parent1PhoneIcon);
        parent1PhoneRow.addView(parent1PhoneLayout);
        parent1Layout.addView(parent1PhoneRow);

        LinearLayout parent1EmailLayout = new LinearLayout(this);
        parent1EmailLayout.setOrientation(LinearLayout.HORIZONTAL);
        parent1EmailLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        parent1EmailEdit = new EditText(this);
        parent1EmailEdit.setTextSize(fontSize + 2);
        parent1EmailEdit.setWidth(viewWidth);
        parent1EmailEdit.setHint(getString(2131886522));
        parent1EmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        parent1EmailLayout.addView(parent1EmailEdit);

        LinearLayout parent1EmailRow = new LinearLayout(this);
        parent1EmailRow.setOrientation(LinearLayout.HORIZONTAL);
        parent1EmailRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView parent1EmailIcon = new ImageView(this);
        parent1EmailIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent1EmailIcon.setImageResource(2131231054);
        parent1EmailIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent1EmailRow.addView(parent1EmailIcon);
        parent1EmailRow.addView(parent1EmailLayout);
        parent1Layout.addView(parent1EmailRow);

        //######## messaging ########
        int messagingWidth = (int) (120 * scale);

        // Tapping the row opens the messaging menu for parent 1, which writes both the label and
        // parent1Messaging.
        LinearLayout parent1MessagingLayout = new LinearLayout(this);
        parent1MessagingLayout.setOrientation(LinearLayout.HORIZONTAL);
        parent1MessagingLayout.setGravity(Gravity.CENTER_VERTICAL);
        parent1MessagingLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);
        parent1MessagingLayout.setClickable(true);
        parent1MessagingLayout.setBackgroundResource(outValue.resourceId);
        parent1MessagingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMessagingMenu(parent1MessagingView, 1);
            }
        });

        ImageView parent1MessagingArrow = new ImageView(this);
        parent1MessagingArrow.setImageResource(2131231036);
        parent1MessagingArrow.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);

        parent1MessagingView = new TextView(this);
        parent1MessagingView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        parent1MessagingView.setTextSize(fontSize + 2);
        parent1MessagingView.setTextColor(ContextCompat.getColor(this, 2131099760));
        parent1MessagingView.setHeight(rowHeight);
        parent1MessagingView.setPadding(paddingUnit, 0, 0, 0);
        parent1MessagingView.setWidth(messagingWidth);
        parent1MessagingLayout.addView(parent1MessagingView);
        parent1MessagingLayout.addView(parent1MessagingArrow);

        LinearLayout parent1MessagingRow = new LinearLayout(this);
        parent1MessagingRow.setOrientation(LinearLayout.HORIZONTAL);
        parent1MessagingRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView parent1MessagingIcon = new ImageView(this);
        parent1MessagingIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent1MessagingIcon.setImageResource(2131230930);
        parent1MessagingIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent1MessagingRow.addView(parent1MessagingIcon);
        parent1MessagingRow.addView(parent1MessagingLayout);
        parent1Layout.addView(parent1MessagingRow);

        parent1Spacer = new TextView(this);
        parent1Spacer.setText("");
        // Spacers are 15 dp high; 0.5 is added so the cast rounds to the nearest pixel.
        parent1Spacer.setHeight((int) (15 * scale + 0.5f));
        parent2Spacer = new TextView(this);
        parent2Spacer.setText("");
        parent2Spacer.setHeight((int) (15 * scale + 0.5f));
        TextView bottomSpacer = new TextView(this);
        bottomSpacer.setText("");
        bottomSpacer.setHeight((int) (15 * scale + 0.5f));

        //########## parent 2 ##########
        ImageView contactIcon2 = new ImageView(this);
        contactIcon2.setImageResource(2131231069);
        contactIcon2.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        contactIcon2.setPadding(iconPadding, 2 * iconPadding, iconPadding, iconPadding);
        contactIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        parent2NameEdit = new EditText(this);
        parent2NameEdit.setTextSize(fontSize + 2);
        parent2NameEdit.setWidth(viewWidth);
        parent2NameEdit.setHint(getString(2131887636));
        parent2NameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        LinearLayout parent2NameLayout = new LinearLayout(this);
        parent2NameLayout.setOrientation(LinearLayout.HORIZONTAL);
        parent2NameLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);
        parent2NameLayout.addView(parent2NameEdit);
        parent2NameLayout.addView(contactIcon2);

        LinearLayout parent2NameRow = new LinearLayout(this);
        parent2NameRow.setOrientation(LinearLayout.HORIZONTAL);
        ImageView parent2NameIcon = new ImageView(this);
        parent2NameIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent2NameIcon.setImageResource(2131231084);
        parent2NameIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent2NameRow.addView(parent2NameIcon);
        parent2NameRow.addView(parent2NameLayout);
        parent2Layout.addView(parent2NameRow);

        LinearLayout parent2PhoneLayout = new LinearLayout(this);
        parent2PhoneLayout.setOrientation(LinearLayout.VERTICAL);
        parent2PhoneLayout.setPadding(padding3, 0, padding3, 3 * padding3);

        LinearLayout parent2Phone1Layout = new LinearLayout(this);
        parent2Phone1Layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout parent2Phone2Layout = new LinearLayout(this);
        parent2Phone2Layout.setOrientation(LinearLayout.VERTICAL);

        parent2Phone1Edit = new EditText(this);
        parent2Phone1Edit.setTextSize(fontSize + 2);
        parent2Phone1Edit.setWidth(viewWidth);
        parent2Phone1Edit.setHint(getString(2131886850));
        parent2Phone1Edit.setInputType(InputType.TYPE_CLASS_PHONE);
        parent2Phone1Edit.setWidth(viewWidth);

        parent2Phone2Edit = new EditText(this);
        parent2Phone2Edit.setTextSize(fontSize + 2);
        parent2Phone2Edit.setWidth(viewWidth);
        parent2Phone2Edit.setHint(getString(2131886850));
        parent2Phone2Edit.setInputType(InputType.TYPE_CLASS_PHONE);

        TextView parent2Phone1Label = new TextView(this);
        parent2Phone1Label.setWidth(viewWidth);
        parent2Phone1Label.setText("   " + getString(2131887056).toUpperCase(Locale.getDefault()));
        parent2Phone1Label.setTextSize(fontSize - 2);
        parent2Phone1Label.setTextColor(ContextCompat.getColor(this, 2131099768));

        TextView parent2Phone2Label = new TextView(this);
        parent2Phone2Label.setWidth(viewWidth);
        parent2Phone2Label.setText("   " + getString(2131886145).toUpperCase(Locale.getDefault()));
        parent2Phone2Label.setTextSize(fontSize - 2);
        parent2Phone2Label.setTextColor(ContextCompat.getColor(this, 2131099768));

        parent2Phone1Layout.addView(parent2Phone1Edit);
        parent2Phone1Layout.addView(parent2Phone1Label);
        parent2Phone2Layout.addView(parent2Phone2Edit);
        parent2Phone2Layout.addView(parent2Phone2Label);
        parent2PhoneLayout.addView(parent2Phone1Layout);
        parent2PhoneLayout.addView(parent2Phone2Layout);

        LinearLayout parent2PhoneRow = new LinearLayout(this);
        parent2PhoneRow.setOrientation(LinearLayout.HORIZONTAL);
        ImageView parent2PhoneIcon = new ImageView(this);
        parent2PhoneIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent2PhoneIcon.setImageResource(2131231087);
        parent2PhoneIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent2PhoneRow.addView(parent2PhoneIcon);
        parent2PhoneRow.addView(parent2PhoneLayout);
        parent2Layout.addView(parent2PhoneRow);

        LinearLayout parent2EmailLayout = new LinearLayout(this);
        parent2EmailLayout.setOrientation(LinearLayout.HORIZONTAL);
        parent2EmailLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);

        parent2EmailEdit = new EditText(this);
        parent2EmailEdit.setTextSize(fontSize + 2);
        parent2EmailEdit.setWidth(viewWidth);
        parent2EmailEdit.setHint(getString(2131886522));
        parent2EmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        parent2EmailLayout.addView(parent2EmailEdit);

        LinearLayout parent2EmailRow = new LinearLayout(this);
        parent2EmailRow.setOrientation(LinearLayout.HORIZONTAL);
        parent2EmailRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView parent2EmailIcon = new ImageView(this);
        parent2EmailIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent2EmailIcon.setImageResource(2131231054);
        parent2EmailIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent2EmailRow.addView(parent2EmailIcon);
        parent2EmailRow.addView(parent2EmailLayout);
        parent2Layout.addView(parent2EmailRow);

        LinearLayout parent2MessagingLayout = new LinearLayout(this);
        parent2MessagingLayout.setGravity(Gravity.CENTER_VERTICAL);
        parent2MessagingLayout.setOrientation(LinearLayout.HORIZONTAL);
        parent2MessagingLayout.setPadding(padding3, 3 * padding3, padding3, 3 * padding3);
        parent2MessagingLayout.setClickable(true);
        parent2MessagingLayout.setBackgroundResource(outValue.resourceId);
        parent2MessagingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMessagingMenu(parent2MessagingView, 2);
            }
        });

        ImageView parent2MessagingArrow = new ImageView(this);
        parent2MessagingArrow.setImageResource(2131231036);
        parent2MessagingArrow.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);

        parent2MessagingView = new TextView(this);
        parent2MessagingView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        parent2MessagingView.setTextSize(fontSize + 2);
        parent2MessagingView.setTextColor(ContextCompat.getColor(this, 2131099760));
        parent2MessagingView.setPadding(paddingUnit, 0, 0, 0);
        parent2MessagingView.setWidth(messagingWidth);
        parent2MessagingView.setHeight(rowHeight);
        parent2MessagingLayout.addView(parent2MessagingView);
        parent2MessagingLayout.addView(parent2MessagingArrow);

        LinearLayout parent2MessagingRow = new LinearLayout(this);
        parent2MessagingRow.setOrientation(LinearLayout.HORIZONTAL);
        parent2MessagingRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView parent2MessagingIcon = new ImageView(this);
        parent2MessagingIcon.setPadding(3 * iconPadding, 2 * iconPadding, 3 * iconPadding, iconPadding);
        parent2MessagingIcon.setImageResource(2131230930);
        parent2MessagingIcon.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
        parent2MessagingRow.addView(parent2MessagingIcon);
        parent2MessagingRow.addView(parent2MessagingLayout);
        parent2Layout.addView(parent2MessagingRow);

        // These boxes are excluded from the autofill framework, so no saved autofill data is
        // offered in them.
        firstNameEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        preferredNameEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        phoneticEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        lastNameEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        studentIdEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        sPhoneEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        sEmailEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        addressEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent1NameEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent1Phone1Edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent1Phone2Edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent1EmailEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent2NameEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent2Phone1Edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent2Phone2Edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent2EmailEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        // Above 650 dp the photo block takes the left third beside the scrolling form. Otherwise
        // the photo block is the first item of a single scrolling column.
        if (screenDpWidth > 650) {
            //photo on the left, form on the right
            MainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            photoContainer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT));
            MainLayout.addView(photoContainer);
            MainLayout.addView(rightInfoLayout);
            rightInfoLayout.addView(contentColumn);
            contentColumn.addView(photoLabelLayout);
            contentColumn.addView(showParentLayout);
            contentColumn.addView(parent1Spacer);
            contentColumn.addView(parent1Layout);
            contentColumn.addView(parent2Spacer);
            contentColumn.addView(parent2Layout);
            contentColumn.addView(bottomSpacer);
            mainLeftLayout.addView(MainLayout);
        } else {
            //single scrolling column
            contentColumn.addView(photoContainer);
            contentColumn.addView(photoLabelLayout);
            contentColumn.addView(showParentLayout);
            contentColumn.addView(parent1Spacer);
            contentColumn.addView(parent1Layout);
            contentColumn.addView(parent2Spacer);
            contentColumn.addView(parent2Layout);
            contentColumn.addView(bottomSpacer);
            rightInfoLayout.addView(contentColumn);
            mainLeftLayout.addView(rightInfoLayout);
        }

        // Starts the voice data check whose result, under request 1200, creates the text-to-speech
        // engine. If no activity answers it, tts stays null.
        if (!Build.BRAND.equals("chromium")) {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            try {
                startActivityForResult(checkIntent, 1200);
            } catch (ActivityNotFoundException ignored) {
            }
        }

        // These run only after every view exists. loadStudent fills the fields and boxes,
        // updateMessagingLabels needs the messaging tokens it set, and refreshPhotoView needs
        // newStudent, studentKey and photoSize.
        loadStudent();
        updateMessagingLabels();
        refreshPhotoView();

        // The parent sections start hidden behind the prompt when every parent name, phone and
        // email is empty.
        if (!hasParentInfo()) {
            parentInfoPrompt.setVisibility(View.VISIBLE);
            parent1Layout.setVisibility(View.GONE);
            parent2Layout.setVisibility(View.GONE);
        } else {
            parentInfoPrompt.setVisibility(View.GONE);
            parent1Layout.setVisibility(View.VISIBLE);
            parent2Layout.setVisibility(View.VISIBLE);
        }

        contactIcon1.setVisibility(View.GONE);
        contactIcon2.setVisibility(View.GONE);

        if (newStudent) {
            // A new form opens with the cursor in the first-name box and the soft keyboard forced
            // up.
            firstNameEdit.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // The tree is built detached and attached here in one step; the toolbar's insets listener
        // runs once it is attached.
        setContentView(mainLeftLayout);

    }

    /**
     * Inflates the menu that holds the save item; for a new student that item gets a different
     * title string.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623958, menu);
        MenuItem saveItem = menu.findItem(2131296281);
        if (newStudent) {
            saveItem.setTitle(getString(2131886095));
        }
        return true;
    }

    /**
     * Stops and releases the text-to-speech engine if one was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Called by the engine once it is ready. If the default locale is usable, the engine switches
     * to its default voice's locale; otherwise it uses US English. Any exception, such as one from
     * a missing default voice, also falls back to US English.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                int result = tts.setLanguage(Locale.getDefault());
                if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(tts.getDefaultVoice().getLocale());
                } else {
                    tts.setLanguage(Locale.US);
                }
            } catch (Exception e) {
                try {
                    tts.setLanguage(Locale.US);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Home asks before leaving. Saving with both name boxes empty, as typed, shows the new-student
     * or discard dialog instead; one non-empty name is enough to call saveStudent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            showConfirmExitDialog();
            return true;
        }
        if (itemId == 2131296281) {
            if (firstNameEdit.getText().toString().equals("") && lastNameEdit.getText().toString().equals("")) {
                if (newStudent) {
                    showNewStudentDialog();
                } else {
                    showDiscardDialog();
                }
            } else {
                saveStudent();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the contacts request is handled. A grant opens the contact picker straight away. A
     * refusal after which the system no longer shows a rationale leads to the settings dialog, and
     * any other refusal does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != MY_PERMISSIONS_REQUEST_CONTACTS) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            showSettingsDialog("contacts");
        }
    }

    /**
     * Runs after onCreate has built the form and loaded the student, so these saved values replace
     * the loaded ones. The views were created without ids, so the framework does not restore their
     * text itself; this bundle does. The keys must match onSaveInstanceState, and sGender,
     * sLanguage and sAdvisor must be present because equals is called on them.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            firstNameEdit.setText(savedInstanceState.getString("firstName"));
            preferredNameEdit.setText(savedInstanceState.getString("preferredName"));
            lastNameEdit.setText(savedInstanceState.getString("lastName"));
            sPhoneEdit.setText(savedInstanceState.getString("sPhone"));
            sEmailEdit.setText(savedInstanceState.getString("sEmail"));
            phoneticEdit.setText(savedInstanceState.getString("sPhoneticName"));
            studentIdEdit.setText(savedInstanceState.getString("sId"));
            addressEdit.setText(savedInstanceState.getString("sAddress"));
            custom1Edit.setText(savedInstanceState.getString("custom1"));
            custom2Edit.setText(savedInstanceState.getString("custom2"));
            parent1NameEdit.setText(savedInstanceState.getString("p1Name"));
            parent1Phone1Edit.setText(savedInstanceState.getString("p1Phone1"));
            parent1Phone2Edit.setText(savedInstanceState.getString("p1Phone2"));
            parent1EmailEdit.setText(savedInstanceState.getString("p1Email"));
            parent1Messaging = savedInstanceState.getString("p1Messages");
            parent2NameEdit.setText(savedInstanceState.getString("p2Name"));
            parent2Phone1Edit.setText(savedInstanceState.getString("p2Phone1"));
            parent2Phone2Edit.setText(savedInstanceState.getString("p2Phone2"));
            parent2EmailEdit.setText(savedInstanceState.getString("p2Email"));
            parent2Messaging = savedInstanceState.getString("p2Messages");

            gender = savedInstanceState.getString("sGender");
            if (gender.equals("M")) {
                genderView.setText(getString(2131886779));
                genderView.setTextColor(ContextCompat.getColor(this, 2131099760));
            } else if (gender.equals("F")) {
                genderView.setText(getString(2131886576));
                genderView.setTextColor(ContextCompat.getColor(this, 2131099760));
            } else if (gender.equals("NB")) {
                genderView.setText(getString(2131886944));
                genderView.setTextColor(ContextCompat.getColor(this, 2131099760));
            } else {
                genderView.setText(getString(2131886950));
                genderView.setTextColor(ContextCompat.getColor(this, 2131099761));
            }

            pronunciation = savedInstanceState.getString("sLanguage");
            if (pronunciation.equals("0")) {
                languageToggle.check(1);
            } else {
                languageToggle.check(2);
            }

            defaultAdvisor = savedInstanceState.getString("sAdvisor");
            if (defaultAdvisor.equals("")) {
                defAdvisorView.setText(getString(2131887191));
            } else {
                defAdvisorView.setText(defaultAdvisor);
            }

            // The two-argument getString keeps the current dateOfBirth if the key is absent.
            dateOfBirth = savedInstanceState.getString("sDOB", dateOfBirth);
            if (dateOfBirth.equals("")) {
                birthdayView.setText(getString(2131887185));
                birthdayView.setTextColor(ContextCompat.getColor(this, 2131099761));
            } else {
                try {
                    Date dob = new SimpleDateFormat("yyyy-MM-dd").parse(dateOfBirth);
                    birthdayView.setText(new SimpleDateFormat("d MMM yyyy").format(dob));
                    birthdayView.setTextColor(ContextCompat.getColor(this, 2131099760));
                } catch (Exception ex) {
                    birthdayView.setText(getString(2131887185));
                    birthdayView.setTextColor(ContextCompat.getColor(this, 2131099761));
                }
            }

            // Relabels the restored messaging tokens, then decides again with hasParentInfo
            // whether the parent sections are shown.
            updateMessagingLabels();

            if (!hasParentInfo()) {
                parentInfoPrompt.setVisibility(View.VISIBLE);
                parent1Layout.setVisibility(View.GONE);
                parent2Layout.setVisibility(View.GONE);
            } else {
                parentInfoPrompt.setVisibility(View.GONE);
                parent1Layout.setVisibility(View.VISIBLE);
                parent2Layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves the edit-box text and the non-text choices under the keys onRestoreInstanceState reads
     * back. These bundle keys are separate from the database keys used in saveStudent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("firstName", firstNameEdit.getText().toString());
        outState.putString("preferredName", preferredNameEdit.getText().toString());
        outState.putString("lastName", lastNameEdit.getText().toString());
        outState.putString("sPhone", sPhoneEdit.getText().toString());
        outState.putString("sEmail", sEmailEdit.getText().toString());
        outState.putString("sPhoneticName", phoneticEdit.getText().toString());
        outState.putString("sId", studentIdEdit.getText().toString());
        outState.putString("sAddress", addressEdit.getText().toString());
        outState.putString("sGender", gender);
        outState.putString("sLanguage", pronunciation);
        outState.putString("sAdvisor", defaultAdvisor);
        outState.putString("sDOB", dateOfBirth);
        outState.putString("custom1", custom1Edit.getText().toString());
        outState.putString("custom2", custom2Edit.getText().toString());
        outState.putString("p1Name", parent1NameEdit.getText().toString());
        outState.putString("p1Phone1", parent1Phone1Edit.getText().toString());
        outState.putString("p1Phone2", parent1Phone2Edit.getText().toString());
        outState.putString("p1Email", parent1EmailEdit.getText().toString());
        outState.putString("p1Messages", parent1Messaging);
        outState.putString("p2Name", parent2NameEdit.getText().toString());
        outState.putString("p2Phone1", parent2Phone1Edit.getText().toString());
        outState.putString("p2Phone2", parent2Phone2Edit.getText().toString());
        outState.putString("p2Email", parent2EmailEdit.getText().toString());
        outState.putString("p2Messages", parent2Messaging);
    }

    /**
     * Looks up the last signed-in account on every start. Only an account that has granted the
     * Drive app-data scope is put on the credential and gets a Drive client; otherwise nothing
     * changes here.
     */
    @Override
    public void onStart() {
        super.onStart();
        signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && GoogleSignIn.hasPermissions(signInAccount, new Scope(DriveScopes.DRIVE_APPDATA))) {
            credential.setSelectedAccountName(signInAccount.getEmail());
            driveService = new Drive.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(getString(2131887557))
                    .setRootUrl(GlobalVar.googleRootUrl(this, Drive.DEFAULT_ROOT_URL))
                    .build();
        }
    }

    /**
     * Lists every entry of GlobalVar.eventList by name. The advisor is stored by name, so saving
     * writes the chosen text rather than a position.
     */
    public void showAdvisorMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for (int i = 0; i < GlobalVar.eventList.size(); i++) {
            // The menu item ids are list positions, so GlobalVar.eventList must not change while
            // the menu is open.
            popup.getMenu().add(0, i, 0, GlobalVar.eventList.get(i).name);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                defAdvisorView.setText(GlobalVar.eventList.get(item.getItemId()).name);
                defaultAdvisor = GlobalVar.eventList.get(item.getItemId()).name;
                return true;
            }
        });
        popup.show();
    }

    /**
     * The menu resource depends on whether the default language code contains "en", and both menus
     * are read with the same item ids. Each item sets the label, its color and gender to F, M or
     * NB together.
     */
    public void showGenderMenu(View v) {
        String language = Locale.getDefault().getLanguage();
        PopupMenu popup = new PopupMenu(this, v);
        if (language.contains("en")) {
            popup.inflate(2131623969);
        } else {
            popup.inflate(2131623968);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2131296290:
                        genderView.setText(getString(2131886576));
                        gender = "F";
                        genderView.setTextColor(ContextCompat.getColor(EditStudent.this, 2131099760));
                        return true;
                    case 2131296306:
                        genderView.setText(getString(2131886779));
                        gender = "M";
                        genderView.setTextColor(ContextCompat.getColor(EditStudent.this, 2131099760));
                        return true;
                    case 2131296312:
                        genderView.setText(getString(2131886944));
                        gender = "NB";
                        genderView.setTextColor(ContextCompat.getColor(EditStudent.this, 2131099760));
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Builds the photo menu for the current photo file. The camera item is hidden when there is no
     * camera feature, and the crop and delete items are hidden while no photo file exists. The
     * picker item opens the system photo picker limited to images, whose result reaches
     * onPhotoPicked.
     */
    public void showPhotoMenu(View v) {
        String filename;
        if (newStudent) {
            filename = "TempPhoto.jpg";
        } else {
            filename = studentKey + ".jpg";
        }
        File photoFile = new File(getExternalFilesDir(null) + "/Photos/" + filename);

        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(2131623971);
        Menu menu = popup.getMenu();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            menu.findItem(2131296269).setVisible(false);
        }
        if (!photoFile.exists()) {
            menu.findItem(2131296278).setVisible(false);
            menu.findItem(2131296280).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2131296269:
                        takePhoto();
                        return true;
                    case 2131296278:
                        startCropIntent();
                        return true;
                    case 2131296280:
                        deletePhoto();
                        return true;
                    case 2131296291:
                        photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    // uploads the student's photo to the "Student Photos" folder in the Drive app data space
    public class PhotoUploadTask extends AsyncTask<String, Void, String> {
        /**
         * The spinner is tied to the activity and made non-cancelable in onPreExecute. folderId
         * and folderFound record the Drive folder found or created in doInBackground, and
         * errorMessage keeps the last IOException text.
         */
        public ProgressDialog progressDialog = new ProgressDialog(EditStudent.this);
        public boolean folderFound = false;
        public String errorMessage = "";
        public String folderId = "";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(EditStudent.this.getString(2131887454));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params) {
            try {
                String pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Student Photos' and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        folderId = file.getId();
                        folderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // The folder is created under appDataFolder, the same space the search above looks
                // in, so later runs find it.
                if (!folderFound) {
                    com.google.api.services.drive.model.File folderMetadata = new com.google.api.services.drive.model.File();
                    folderMetadata.setParents(Collections.singletonList("appDataFolder"));
                    folderMetadata.setName("Student Photos");
                    folderMetadata.setMimeType("application/vnd.google-apps.folder");
                    folderId = driveService.files().create(folderMetadata).setFields("id").execute().getId();
                }

                // remove an existing copy of this photo
                String existingId = "";
                boolean nameMatch = false;
                String photoPageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='" + studentKey + ".jpg' and '" + folderId + "' in parents")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(photoPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        existingId = file.getId();
                        nameMatch = true;
                    }
                    photoPageToken = result.getNextPageToken();
                } while (photoPageToken != null);

                // Deleting before creating keeps one copy per student, since Drive allows several
                // files with the same name. If several matched, only the id seen last is deleted.
                if (nameMatch) {
                    driveService.files().delete(existingId).execute();
                    Log.e("TAP4", "nameMatch: true");
                }

                // Uploads whatever is on disk at this moment, which is why callers start this task
                // only after the file is final.
                File filePath = new File(getExternalFilesDir(null) + "/Photos/" + studentKey + ".jpg");
                FileContent mediaContent = new FileContent("image/jpeg", filePath);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(studentKey + ".jpg");
                fileMetadata.setParents(Collections.singletonList(folderId));
                driveService.files().create(fileMetadata, mediaContent).setFields("id").execute();
                Log.e("TAP4", "photo saved");
            } catch (IOException e) {
                Log.e("TAP4", errorMessage = e.toString());
                boolean recoverable = e instanceof UserRecoverableAuthIOException;
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread after the upload attempt, whether it succeeded or not. For a
            // new student, this is where the screen closes after finalizePhoto.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (newStudent) {
                finish();
            }
        }
    }

    /**
     * Callback given to BirthDatePickerFragment. The month is zero-based, since showDatePicker
     * passes it straight to Calendar.set.
     */
    public interface DateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    // removes the student's photo from the Drive app data space
    public class PhotoRemoveTask extends AsyncTask<String, Void, String> {
        /**
         * Same state as PhotoUploadTask; the spinner shows a different string while the Drive copy
         * is being removed.
         */
        public ProgressDialog progressDialog = new ProgressDialog(EditStudent.this);
        public boolean folderFound = false;
        public String errorMessage = "";
        public String folderId = "";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(EditStudent.this.getString(2131886442));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params) {
            String pageToken = null;
            try {
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Student Photos' and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        folderId = file.getId();
                        folderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if (!folderFound) {
                    com.google.api.services.drive.model.File folderMetadata = new com.google.api.services.drive.model.File();
                    folderMetadata.setParents(Collections.singletonList("appDataFolder"));
                    folderMetadata.setName("Student Photos");
                    folderMetadata.setMimeType("application/vnd.google-apps.folder");
                    folderId = driveService.files().create(folderMetadata).setFields("id").execute().getId();
                }

                String existingId = "";
                boolean nameMatch = false;
                String photoPageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='" + studentKey + ".jpg' and '" + folderId + "' in parents")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(photoPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        existingId = file.getId();
                        Log.e("TAP4", "match");
                        nameMatch = true;
                    }
                    photoPageToken = result.getNextPageToken();
                } while (photoPageToken != null);

                if (nameMatch) {
                    driveService.files().delete(existingId).execute();
                    Log.e("TAP4", "nameMatch: true");
                }
            } catch (IOException e) {
                Log.e("TAP4", errorMessage = e.toString());
                boolean recoverable = e instanceof UserRecoverableAuthIOException;
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Only dismisses the spinner; deletePhoto has already refreshed the view.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

}
