/*
 * Builds a settings screen where the user signs in with a Google account and chooses three
 * optional grants: sending mail through Gmail, a group of eight Classroom scopes, and Drive
 * app-data access. The sign-in button either launches sign-in with the scopes of the checked
 * switches or, when an account is already present, revokes access, signs out and resets the
 * screen. After any successful sign-in or extra grant, updateAccountUi binds both credentials to
 * the account email, builds the Drive and Gmail clients, and syncs the switches with the granted
 * scopes. Two AsyncTasks use those clients: PhotoSyncTask downloads new photos from a "Student
 * Photos" folder in the Drive app-data space, and EmailTask sends a short message from the account
 * to itself. The account and both service clients are fields shared by the click handlers, the
 * lifecycle callbacks and the tasks.
 */
package com.apps.ips.teacheraidepro4;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.ClassroomScopes;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.google.common.io.BaseEncoding;
import com.revenuecat.purchases.Purchases;

import base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import models.CollectionUtils;

public class SettingsGoogleServices extends BaseActivity {

    /**
     * Request code for the first sign-in intent; onActivityResult passes this result to
     * handleSignInTask.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code shared by all three extra-permission requests (Gmail, Classroom and Drive), not
     * only Drive; onActivityResult treats them all the same way.
     */
    private static final int RC_DRIVE_SIGN_IN = 9002;
    /**
     * Request code with a case in onActivityResult, where it takes no action.
     */
    private static final int REQUEST_AUTHORIZATION = 1002;

    /**
     * Mode passed to getSharedPreferences when the "UserDB" store is opened in onCreate.
     */
    public int mode = Activity.MODE_PRIVATE;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor preferencesEditor;

    /**
     * Size multiplier read from the launching intent; layout sizes are multiples of it, so with a
     * scale of 2.0 the spacing is 10 px, each service text column is 600 px wide and the status
     * buttons are 300 px wide.
     */
    public float scale;
    public int screenWidth,screenHeight;
    public int spacing;
    /**
     * Only the values "ltablet" and "mtablet" get tablet padding and free rotation; any other
     * value locks the screen to portrait.
     */
    public String deviceType;
    public ScrollView scrollView;

    /**
     * Replaced each time the sign-in button is pressed, so it always carries the options built for
     * that press.
     */
    public GoogleSignInClient signInClient;
    public MaterialButton signInButton;
    /**
     * Each credential holds its own scope list; the account they act for is set only in
     * updateAccountUi, and sign-out replaces both with fresh credentials that have no account.
     */
    public GoogleAccountCredential driveCredential,gmailCredential;
    /**
     * Null means no one is signed in, and the sign-in button's click handler branches on this; it
     * is set from getLastSignedInAccount in onStart, from the sign-in result and from the
     * extra-permission result.
     */
    public GoogleSignInAccount account;
    /**
     * Both clients stay null until updateAccountUi builds them, and sign-out sets them back to
     * null; the tasks read them directly, which works because the buttons that start the tasks
     * become visible only after the clients are built.
     */
    public Drive driveService;
    public Gmail gmailService;
    /**
     * The two status views act as buttons that start the Drive sync and the test email;
     * accountEmailView shows either the signed-in email or a placeholder message.
     */
    public TextView driveStatusView,accountEmailView,gmailStatusView;
    /**
     * A switch that is checked and disabled means its scopes are already granted; an enabled
     * switch records the user's choice for the next sign-in or permission request.
     */
    public SwitchMaterial gmailSwitch,classroomSwitch,driveSwitch;
    /**
     * One HTTP transport and one JSON factory are shared by the Drive client and the Gmail client.
     */
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = new GsonFactory();
    /**
     * These arrays seed the two credentials in onCreate and again, through the getters, when the
     * user signs out.
     */
    public static final String DRIVE_SCOPES[] = { DriveScopes.DRIVE_APPDATA };
    public static final String GMAIL_SCOPES[] = { GmailScopes.GMAIL_SEND };


    /**
     * The intent that launches this activity must carry a float "scale" and a string "deviceType"
     * as extras, since both are read without checks and deviceType is dereferenced at once. The
     * whole view tree is built in code here, and none of the account state is restored until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Access the user defaults data store.
        sharedPreferences = getSharedPreferences("UserDB", mode);
        // The same SharedPreferences.Editor instance is kept for the life of the activity.
        preferencesEditor = sharedPreferences.edit();
        // The credentials are created before any account exists; updateAccountUi later sets the
        // account name so tokens are requested for the right user.
        driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(DRIVE_SCOPES))
                .setBackOff(new ExponentialBackOff());
        gmailCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(GMAIL_SCOPES))
                .setBackOff(new ExponentialBackOff());


        // getExtras returns null when the intent has no extras, so the float and string reads
        // below depend on the launcher supplying them.
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        // Base unit for every padding and margin below, for example 5 × 1.5 = 7.5, which the int
        // cast truncates to 7 px.
        spacing = (int)(5*scale);


        // Pixel size of the default display, used only to size the tablet side padding.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Phone-class devices are held in portrait, while the two tablet types may rotate.
        if((!deviceType.equals("ltablet")) && (!deviceType.equals("mtablet"))){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Root column: the toolbar on top, then a ScrollView that wraps hLL, which holds all the
        // settings content.
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteSmoke));

        scrollView = new ScrollView(this);

        LinearLayout hLL = new LinearLayout(this);
        hLL.setOrientation(LinearLayout.VERTICAL);

        // On tablets the side padding narrows the content, for example a landscape width of 1600
        // px gives 400 px per side and leaves 800 px, while in portrait 1000 px gives 100 px per
        // side.
        if((deviceType.equals("ltablet")) || (deviceType.equals("mtablet"))) {
            if(screenWidth < screenHeight){
                hLL.setPadding( (screenWidth/10), 0,(screenWidth/10), 0);
            } else{
                hLL.setPadding( (screenWidth/4),spacing,(screenWidth/4),spacing);
            }
        }

        // The toolbar becomes the action bar so its up button arrives in onOptionsItemSelected as
        // android.R.id.home.
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteSmoke));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.toolbar_activity_google_name));
        // Pushes the toolbar below the status bar by using the top system-bar inset as its top
        // margin; returning CONSUMED stops these insets from reaching other views, and the
        // navigation-bar value is only logged.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {

            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4",""+systemBars.top);
            Insets navigationBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.e("TAP4",""+navigationBar.bottom);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;});
        ll.addView(toolbar);
        // In day mode the light-status-bar flag switches the status-bar icons to dark so they show
        // against the whiteSmoke bar colour set below; in night mode the flag is left off.
        int uiMode = getResources().getConfiguration().uiMode;
        if((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO){
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.whiteSmoke));

        // Introductory text at the top of the content column.
        TextView comment = new TextView(this);
        comment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        comment.setTextColor(ContextCompat.getColor(this, R.color.dark_panel_text));
        comment.setText(getString(R.string.google_intro_comment));
        comment.setPadding(2*spacing,4*spacing,spacing,spacing);

        LinearLayout topLL = new LinearLayout(this);
        topLL.setOrientation(LinearLayout.HORIZONTAL);
        topLL.setGravity(Gravity.CENTER_VERTICAL);
        topLL.setPadding((int)(3*spacing),(int)(2*spacing),spacing,(int)(3*spacing));
        // Vertical block with the account label above accountEmailView; it is the block added to
        // hLL.
        LinearLayout topLLvert = new LinearLayout(this);
        topLLvert.setOrientation(LinearLayout.VERTICAL);
        topLLvert.setGravity(Gravity.CENTER_VERTICAL);
        topLLvert.setPadding((int)(3*spacing),(int)(2*spacing),spacing,(int)(2*spacing));
        TextView comment1 = new TextView(this);
        comment1.setText(getString(R.string.TAPro_google_account));
        comment1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        comment1.setTextColor(ContextCompat.getColor(this, R.color.dark_panel_text));
        // The placeholder text stays until updateAccountUi writes the account email.
        accountEmailView = new TextView(this);
        accountEmailView.setText(getString(R.string.no_account_selected));
        accountEmailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        accountEmailView.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        topLLvert.addView(comment1);
        topLLvert.addView(accountEmailView);

        // The single-argument setTextSize uses scaled-pixel units, which matches the explicit SP
        // sizes on the other labels.
        TextView serviceComment = new TextView(this);
        serviceComment.setTextSize(20);
        serviceComment.setText(getString(R.string.google_services_comment));
        serviceComment.setPadding(spacing,(int)(2*spacing),spacing,spacing);
        // Holds the three service rows, in the order Gmail, Classroom, Drive.
        LinearLayout serviceLL = new LinearLayout(this);
        serviceLL.setOrientation(LinearLayout.VERTICAL);
        serviceLL.setPadding(spacing,spacing,spacing,spacing);
        TextView sheetComment = new TextView(this);
        sheetComment.setText(getString(R.string.TAPro_sheets));
        sheetComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sheetComment.setTextColor(ContextCompat.getColor(this, R.color.dark_panel_text));
        sheetComment.setPadding((int)(spacing),(int)(spacing),spacing,spacing);

        // Every service row has the same shape: a fixed-width text column (title, instructions
        // and, for Gmail and Drive, a status button) with the switch to its right.
        LinearLayout gmailLL = new LinearLayout(this);
        gmailLL.setOrientation(LinearLayout.HORIZONTAL);
        gmailLL.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout gmailTextLL = new LinearLayout(this);
        gmailTextLL.setOrientation(LinearLayout.VERTICAL);
        // The fixed 300 × scale width keeps the three switches lined up in one column whatever the
        // length of the instruction text.
        gmailTextLL.setLayoutParams(new LinearLayout.LayoutParams( (int)(300* scale), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView gmailInstructions = new TextView(this);
        gmailInstructions.setText(getString(R.string.instructions_activity_google_gmail));
        gmailInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        gmailInstructions.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
        gmailInstructions.setPadding(5*spacing,0,(int)(spacing),(int)(spacing));
        // A click acts only when it leaves the switch checked and an account exists; it then asks
        // for GMAIL_SEND incrementally, and the result returns to onActivityResult under
        // RC_DRIVE_SIGN_IN. Without an account, checking the switch only marks the choice for the
        // sign-in button.
        gmailSwitch = new SwitchMaterial(this);
        gmailSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gmailSwitch.isChecked() == true){
                    if(account != null){
                        GoogleSignIn.requestPermissions(
                                SettingsGoogleServices.this,
                                RC_DRIVE_SIGN_IN,
                                account,
                                new Scope(GmailScopes.GMAIL_SEND));
                    }
                }
            }
        });
        // Hidden button that sends the test email; updateScopeSwitches shows it only when
        // GMAIL_SEND is granted.
        gmailStatusView = new TextView(this);
        gmailStatusView.setTextSize(16);
        gmailStatusView.setGravity(Gravity.CENTER);
        gmailStatusView.setText(getString(R.string.gmail_test_label));
        gmailStatusView.setTextColor(0xffffffff);
        gmailStatusView.setWidth((int)(150*scale));
        gmailStatusView.setBackgroundResource(R.drawable.button);
        gmailStatusView.setPadding(spacing,2*spacing,spacing,2*spacing);
        // MULTIPLY blends the success colour into the button drawable so the shared button
        // background takes that tint.
        gmailStatusView.getBackground().setColorFilter(ContextCompat.getColor(this,R.color.successColor),PorterDuff.Mode.MULTIPLY);
        gmailStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is made on every tap because an AsyncTask instance may be executed
                // only once; the array becomes the doInBackground parameters, while sendReport
                // builds the message from string resources and the account.
                EmailTask task = new EmailTask();
                task.execute(new String[]{"hi", null, null});

            }
        });
        // Starts hidden; only updateScopeSwitches makes it visible.
        gmailStatusView.setVisibility(View.GONE);
        gmailTextLL.addView(sheetComment);
        gmailTextLL.addView(gmailInstructions);
        gmailTextLL.addView(gmailStatusView);

        gmailLL.addView(gmailTextLL);
        gmailLL.addView(gmailSwitch);

        TextView classroomComment = new TextView(this);
        classroomComment.setText(getString(R.string.TAPro_classroom));
        classroomComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        classroomComment.setTextColor(ContextCompat.getColor(this, R.color.dark_panel_text));
        classroomComment.setPadding(spacing,spacing,spacing,spacing);

        LinearLayout classroomLL = new LinearLayout(this);
        classroomLL.setOrientation(LinearLayout.HORIZONTAL);
        classroomLL.setPadding(spacing,spacing,spacing,spacing);
        classroomLL.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout classroomTextLL = new LinearLayout(this);
        classroomTextLL.setOrientation(LinearLayout.VERTICAL);
        classroomTextLL.setLayoutParams(new LinearLayout.LayoutParams( (int)(300* scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView classroomInstructions = new TextView(this);
        classroomInstructions.setText(getString(R.string.instructions_activity_google_classroom));
        classroomInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        classroomInstructions.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
        classroomInstructions.setPadding(5*spacing,0,spacing,spacing);
        // Requests the eight Classroom scopes together; the same eight appear in the sign-in
        // options and in updateScopeSwitches, and the three lists must match or the switch will
        // not show as granted after a request.
        classroomSwitch = new SwitchMaterial(this);
        classroomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(classroomSwitch.isChecked() == true){
                    if(account != null){
                        GoogleSignIn.requestPermissions(
                                SettingsGoogleServices.this,
                                RC_DRIVE_SIGN_IN,
                                account,
                                new Scope(ClassroomScopes.CLASSROOM_ROSTERS_READONLY),
                                new Scope(ClassroomScopes.CLASSROOM_COURSES_READONLY),
                                new Scope(ClassroomScopes.CLASSROOM_PROFILE_EMAILS),
                                new Scope(ClassroomScopes.CLASSROOM_PROFILE_PHOTOS),
                                new Scope(ClassroomScopes.CLASSROOM_STUDENT_SUBMISSIONS_STUDENTS_READONLY),
                                new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_STUDENTS),
                                new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_ME),
                                new Scope(ClassroomScopes.CLASSROOM_GUARDIANLINKS_STUDENTS_READONLY));
                    }
                }
            }
        });

        classroomTextLL.addView(classroomComment);
        classroomTextLL.addView(classroomInstructions);
        classroomLL.addView(classroomTextLL);
        classroomLL.addView(classroomSwitch);

        TextView driveComment = new TextView(this);
        driveComment.setText(getString(R.string.TAPro_drive));
        driveComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        driveComment.setTextColor(ContextCompat.getColor(this, R.color.dark_panel_text));
        driveComment.setPadding(spacing,spacing,spacing,spacing);

        LinearLayout driveLL = new LinearLayout(this);
        driveLL.setOrientation(LinearLayout.HORIZONTAL);
        driveLL.setPadding(spacing,spacing,spacing,spacing);
        driveLL.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout driveTextLL = new LinearLayout(this);
        driveTextLL.setOrientation(LinearLayout.VERTICAL);
        driveTextLL.setLayoutParams(new LinearLayout.LayoutParams( (int)(300* scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView description = new TextView(this);
        description.setText(getString(R.string.instructions_activity_google_drive));
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        description.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
        description.setPadding(5*spacing,0,spacing,spacing);
        // Requests only DRIVE_APPDATA, the one scope PhotoSyncTask needs to read and write the
        // hidden app-data space.
        driveSwitch = new SwitchMaterial(this);
        driveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(driveSwitch.isChecked() == true){
                    if(account != null){
                        GoogleSignIn.requestPermissions(
                                SettingsGoogleServices.this,
                                RC_DRIVE_SIGN_IN,
                                account,
                                new Scope(DriveScopes.DRIVE_APPDATA));
                    }
                }
            }
        });
        // Hidden button that starts a photo sync; it becomes visible only when updateScopeSwitches
        // finds DRIVE_APPDATA granted, which happens after driveService has been built.
        driveStatusView = new TextView(this);
        driveStatusView.setTextSize(16);
        driveStatusView.setGravity(Gravity.CENTER);
        driveStatusView.setText(getString(R.string.sync_status_label));
        driveStatusView.setTextColor(0xffffffff);
        driveStatusView.setWidth((int)(150*scale));
        driveStatusView.setBackgroundResource(R.drawable.button);
        driveStatusView.setPadding(spacing,2*spacing,spacing,2*spacing);
        driveStatusView.getBackground().setColorFilter(ContextCompat.getColor(this,R.color.successColor),PorterDuff.Mode.MULTIPLY);
        driveStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task per tap, since an AsyncTask runs only once; the progress dialog
                // shows while the task runs.
                PhotoSyncTask photoTask = new PhotoSyncTask();
                photoTask.execute(new String[]{"hi", null, null});

            }
        });
        driveStatusView.setVisibility(View.GONE);
        driveTextLL.addView(driveComment);
        driveTextLL.addView(description);
        driveTextLL.addView(driveStatusView);

        driveLL.addView(driveTextLL);
        driveLL.addView(driveSwitch);

        LinearLayout lowerButtonLL = new LinearLayout(this);
        lowerButtonLL.setOrientation(LinearLayout.VERTICAL);
        lowerButtonLL.setPadding((int)(3*spacing),spacing,(int)(3*spacing),spacing);

        // The one button both signs in and removes the account, choosing its action by whether
        // account is null.
        signInButton = new MaterialButton(this);
        signInButton.setText(getString(R.string.google_create_account));
        signInButton.setTextColor(0xffffffff);
        signInButton.setTextSize(20);
        signInButton.setWidth((int)(150*scale));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no account, the scope set comes from the switches, checked from the full
                // three-way set down through pairs to singles; the pairs must come before the
                // singles, or a single branch would take a pair case. For example, Gmail and Drive
                // on with Classroom off fails the first two tests and matches the third, giving
                // GMAIL_SEND plus DRIVE_APPDATA.
                if(account == null){
                    if((gmailSwitch.isChecked() == true) && (classroomSwitch.isChecked() == true) && (driveSwitch.isChecked() == true)) {
                        // requestEmail is included in every branch because handleSignInTask and
                        // updateAccountUi read account.getEmail().
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(
                                        new Scope(GmailScopes.GMAIL_SEND),
                                        new Scope(DriveScopes.DRIVE_APPDATA),
                                        new Scope(ClassroomScopes.CLASSROOM_ROSTERS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSES_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_EMAILS),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_PHOTOS),
                                        new Scope(ClassroomScopes.CLASSROOM_STUDENT_SUBMISSIONS_STUDENTS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_STUDENTS),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_ME),
                                        new Scope(ClassroomScopes.CLASSROOM_GUARDIANLINKS_STUDENTS_READONLY))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        // The result comes back to onActivityResult under RC_SIGN_IN.
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }else if((gmailSwitch.isChecked() == true) && (classroomSwitch.isChecked() == true)){
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(
                                        new Scope(GmailScopes.GMAIL_SEND),
                                        new Scope(ClassroomScopes.CLASSROOM_ROSTERS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSES_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_EMAILS),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_PHOTOS),
                                        new Scope(ClassroomScopes.CLASSROOM_STUDENT_SUBMISSIONS_STUDENTS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_STUDENTS),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_ME),
                                        new Scope(ClassroomScopes.CLASSROOM_GUARDIANLINKS_STUDENTS_READONLY))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }else if((gmailSwitch.isChecked() == true) && (driveSwitch.isChecked() == true)){
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(
                                        new Scope(GmailScopes.GMAIL_SEND),
                                        new Scope(DriveScopes.DRIVE_APPDATA))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    } else if((classroomSwitch.isChecked() == true) && (driveSwitch.isChecked() == true)){
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(
                                        new Scope(ClassroomScopes.CLASSROOM_ROSTERS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSES_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_EMAILS),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_PHOTOS),
                                        new Scope(ClassroomScopes.CLASSROOM_STUDENT_SUBMISSIONS_STUDENTS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_STUDENTS),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_ME),
                                        new Scope(ClassroomScopes.CLASSROOM_GUARDIANLINKS_STUDENTS_READONLY),
                                        new Scope(DriveScopes.DRIVE_APPDATA))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }else if(gmailSwitch.isChecked() == true){
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(
                                        new Scope(GmailScopes.GMAIL_SEND))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }else if(classroomSwitch.isChecked() == true){
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(
                                        new Scope(ClassroomScopes.CLASSROOM_ROSTERS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSES_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_EMAILS),
                                        new Scope(ClassroomScopes.CLASSROOM_PROFILE_PHOTOS),
                                        new Scope(ClassroomScopes.CLASSROOM_STUDENT_SUBMISSIONS_STUDENTS_READONLY),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_STUDENTS),
                                        new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_ME),
                                        new Scope(ClassroomScopes.CLASSROOM_GUARDIANLINKS_STUDENTS_READONLY))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    } else if(driveSwitch.isChecked() == true){
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(
                                        new Scope(DriveScopes.DRIVE_APPDATA))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }else{
                        // With no switch on, no sign-in starts and only an alert is shown.
                        showAlert(getString(R.string.google_api_error_1),getString(R.string.google_invalid_service_switches));
                    }
                } else{
                    // Sign-out path: resets the credentials, clients, Google session and every
                    // control to the no-account state.
                    accountEmailView.setText(getString(R.string.tap_google_account_message));
                    accountEmailView.setTextColor(ContextCompat.getColor(SettingsGoogleServices.this, R.color.colorAccent));
                    // New credentials built from the scope getters carry no selected account, so
                    // nothing remains bound to the old email.
                    driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(getDriveScopes()))
                            .setBackOff(new ExponentialBackOff());
                    gmailCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(getGmailScopes()))
                            .setBackOff(new ExponentialBackOff());
                    driveService = null;
                    gmailService = null;
                    // A plain email-only client is enough here, because revokeAccess and signOut
                    // act on the app's signed-in session rather than on the scopes listed in the
                    // options.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();
                    signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                    // revokeAccess withdraws the granted scopes and signOut clears the cached
                    // account, so getLastSignedInAccount in a later onStart returns null.
                    signInClient.revokeAccess();
                    signInClient.signOut();
                    account = null;
                    signInButton.setText(getString(R.string.google_create_account));
                    signInButton.setBackgroundColor(ContextCompat.getColor(SettingsGoogleServices.this, R.color.successColor));
                    gmailStatusView.setVisibility(View.GONE);
                    driveStatusView.setVisibility(View.GONE);
                    // The switches are unchecked and re-enabled so the user can choose a new scope
                    // set before signing in again.
                    gmailSwitch.setChecked(false);
                    classroomSwitch.setChecked(false);
                    driveSwitch.setChecked(false);
                    gmailSwitch.setEnabled(true);
                    classroomSwitch.setEnabled(true);
                    driveSwitch.setEnabled(true);
                }
            }
        });
        lowerButtonLL.addView(signInButton);

        // Final content order: intro, account block, services heading, the three service rows,
        // then the sign-in button.
        hLL.addView(comment);
        hLL.addView(topLLvert);
        hLL.addView(serviceComment);
        hLL.addView(serviceLL);
        serviceLL.addView(gmailLL);
        serviceLL.addView(classroomLL);
        serviceLL.addView(driveLL);
        hLL.addView(lowerButtonLL);
        scrollView.addView(hLL);
        ll.addView(scrollView);
        setContentView(ll);

    }

    /**
     * The menu resource is inflated; the only item handled in code is the toolbar's up button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_google_services, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // The up button closes this screen; every item is still passed to the superclass
        // afterwards.
        int id = menuItem.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs after onCreate and each time the screen returns, so an account signed in earlier or
        // elsewhere in the app is picked up and the clients are rebuilt.
        account = GoogleSignIn.getLastSignedInAccount(this);
        if(account != null){
            signInButton.setText(getText(R.string.google_delete_account));
            signInButton.setBackgroundColor(ContextCompat.getColor(SettingsGoogleServices.this, R.color.colorAccent));
            updateAccountUi();
        } else{
            // With no account only the label changes; the button keeps its current background.
            signInButton.setText(getText(R.string.google_create_account));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the request code; codes not listed here fall through with no action.
        switch (requestCode) {
            // Sign in result
            case RC_SIGN_IN:
                // getSignedInAccountFromIntent wraps the returned data in a Task that
                // handleSignInTask unwraps.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInTask(task);
                break;
            // Result of an additional permission request
            case RC_DRIVE_SIGN_IN:
                try {
                    // After an extra-permission grant the account is read again so its scope set
                    // includes the new grant, then the UI and clients are rebuilt; on ApiException
                    // the screen is left as it was.
                    task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    account = task.getResult(ApiException.class);
                    updateAccountUi();
                } catch (ApiException exception) {
                }
                break;
            // Recognised request code with no handling.
            case REQUEST_AUTHORIZATION:
                break;

        }
    }

    public final void handleSignInTask(Task<GoogleSignInAccount> completedTask){
        try{
            // getResult throws ApiException when sign-in failed or was cancelled, which skips
            // every step below.
            account = completedTask.getResult(ApiException.class);
            Map<String, String> props = new HashMap<String, String>();
            // The account email is stored as the "GAccount" attribute on the RevenueCat Purchases
            // shared instance.
            props.put("GAccount", account.getEmail());
            Purchases.getSharedInstance().setAttributes(props);

            updateAccountUi();
        } catch(ApiException e){
            // Every failure status code is logged, but only code 12500 shows an alert; any other
            // failure leaves the screen unchanged.
            Log.w("RUS3",""+e.getStatusCode());
            if(e.getStatusCode() == 12500){
                showAlert(getString(R.string.google_api_error_1), getString(R.string.google_invalid_service_google));
            }
        }
    }

    public void sendMessage(Gmail gmailService,String userId, MimeMessage email)  {
        try {
            // The MIME message is converted to a Gmail Message and sent as the given userId; any
            // failure is logged or printed and not rethrown, so the caller cannot tell whether the
            // send worked.
            Message message = createMessage(email);
            message = gmailService.users().messages().send(userId, message).execute();
        }  catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
        } catch(Exception e){
            Log.e("TAPro3",e.toString());
        }
    }


    /**
     * @param toAddress   Email address of the receiver.
     * @param fromAddress Email address of the sender, the mailbox account.
     * @param subject     Subject of the email.
     * @param bodyText    Body text of the email.
     * @return MimeMessage to be used to send email.
     * @throws javax.mail.MessagingException
     */
    public static javax.mail.internet.MimeMessage createEmail(String toAddress, String fromAddress, String subject, String bodyText) throws MessagingException {
        // The empty Properties and Session serve only to build the MIME message; sending goes
        // through the Gmail API instead of a mail transport.
        Properties props = new Properties();
        Session session = Session.getInstance(props, null);

        MimeMessage email = new MimeMessage(session);
        // Each InternetAddress constructor parses its address and throws AddressException, a
        // MessagingException, when the address is malformed.
        InternetAddress tAddress = new InternetAddress(toAddress);
        InternetAddress fAddress = new InternetAddress(fromAddress);

        email.setFrom(new InternetAddress(fromAddress));
        email.addRecipient(javax.mail.Message.RecipientType.TO,
                new InternetAddress(toAddress));
        email.setSubject(subject);
        // setText makes a single plain-text body part.
        email.setText(bodyText);
        return email;
    }


    /**
     * @param emailContent Email to be set to raw of message
     * @return Message containing base64 encode email.
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
     */
    public static Message createMessage(javax.mail.internet.MimeMessage emailContent) throws MessagingException, IOException {
        // writeTo writes the full MIME message, headers included, so the raw field holds the whole
        // message.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        emailContent.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        // The URL-safe base64 alphabet is the encoding the Gmail API expects in the raw field.
        String encodedEmail = BaseEncoding.base64Url().encode(bytes);
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }


    /**
     * Returns the same static array, not a copy, so changing an element changes the scopes used by
     * later credentials.
     */
    public static String[] getDriveScopes(){
        return DRIVE_SCOPES;
    }


    /**
     * Returns the shared GMAIL_SCOPES array itself, as with getDriveScopes.
     */
    public static String[] getGmailScopes(){
        return GMAIL_SCOPES;
    }


    public void showAlert(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button needs no handler because any dialog button dismisses the dialog;
        // setCancelable also lets back or an outside tap close it.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.ok_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // NO PROGRAMMATIC RESPONSE TO USER CLICKING OK
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * For each service, a granted scope set gives a checked, disabled switch (and a visible status
     * button for Gmail and Drive), and a missing one gives an unchecked, enabled switch with the
     * button hidden. hasPermissions is true only when the account holds every listed scope, so
     * Classroom counts as granted only with all eight. Called only from updateAccountUi after its
     * null check.
     */
    public void updateScopeSwitches(){
        // Read Gmail status
        if(GoogleSignIn.hasPermissions(
                        account,
                        new Scope(GmailScopes.GMAIL_SEND))){
            gmailSwitch.setChecked(true);
            gmailSwitch.setEnabled(false);
            gmailStatusView.setVisibility(View.VISIBLE);
        } else{
            gmailSwitch.setChecked(false);
            gmailSwitch.setEnabled(true);
            gmailStatusView.setVisibility(View.GONE);
        }

        // Read Classroom status
        if(GoogleSignIn.hasPermissions(
                account,
                new Scope(ClassroomScopes.CLASSROOM_ROSTERS_READONLY),
                new Scope(ClassroomScopes.CLASSROOM_COURSES_READONLY),
                new Scope(ClassroomScopes.CLASSROOM_PROFILE_EMAILS),
                new Scope(ClassroomScopes.CLASSROOM_PROFILE_PHOTOS),
                new Scope(ClassroomScopes.CLASSROOM_STUDENT_SUBMISSIONS_STUDENTS_READONLY),
                new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_STUDENTS),
                new Scope(ClassroomScopes.CLASSROOM_COURSEWORK_ME),
                new Scope(ClassroomScopes.CLASSROOM_GUARDIANLINKS_STUDENTS_READONLY))){
            // Classroom has no status button, so only the switch reflects the grant.
            classroomSwitch.setChecked(true);
            classroomSwitch.setEnabled(false);
        } else{
            classroomSwitch.setChecked(false);
            classroomSwitch.setEnabled(true);
        }

        // Read Drive status
        if(GoogleSignIn.hasPermissions(
                account,
                new Scope(DriveScopes.DRIVE_APPDATA))){
            driveSwitch.setChecked(true);
            driveSwitch.setEnabled(false);
            driveStatusView.setVisibility(View.VISIBLE);
        } else{
            driveSwitch.setChecked(false);
            driveSwitch.setEnabled(true);
            driveStatusView.setVisibility(View.GONE);
        }
    }

    public final void updateAccountUi(){
        // Does nothing when no account is present, leaving the clients and switches as they are.
        if(account != null){
            accountEmailView.setText(account.getEmail());
            accountEmailView.setTextColor(getResources().getColor(R.color.blue_panel_background));
            signInButton.setText(getText(R.string.google_delete_account));
            signInButton.setBackgroundColor(ContextCompat.getColor(SettingsGoogleServices.this, R.color.colorAccent));

            // Binds both credentials to the account email so their OAuth tokens are fetched for
            // this user.
            driveCredential.setSelectedAccountName(account.getEmail());
            gmailCredential.setSelectedAccountName(account.getEmail());
            // The Drive client uses the shared transport and JSON factory, with a root URL
            // obtained from GlobalVar.googleRootUrl given the library default.
            driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential)
                    .setApplicationName(getString(R.string.app_name_label))
                    .setRootUrl(GlobalVar.googleRootUrl(this, Drive.DEFAULT_ROOT_URL))
                    .build();
            gmailService = new Gmail.Builder(httpTransport, jsonFactory, gmailCredential)
                    .setApplicationName(getString(R.string.app_name_label))
                    .setRootUrl(GlobalVar.googleRootUrl(this, Gmail.DEFAULT_ROOT_URL))
                    .build();
            // The switches are updated last, after both clients exist, so a status button can only
            // become visible once the client it uses is ready.
            updateScopeSwitches();
        }
    }


    /**
     * Runs in the order onPreExecute (shows a horizontal progress dialog), doInBackground
     * (syncPhotos on a worker thread), onProgressUpdate (moves the bar) and onPostExecute (closes
     * the dialog).
     */
    public class PhotoSyncTask extends AsyncTask {

        /**
         * The dialog is created with the activity context when the task object is made, and is
         * shown in onPreExecute.
         */
        public ProgressDialog progressDialog = new ProgressDialog(SettingsGoogleServices.this);
        /**
         * Filled in by the folder search: foundFolder records whether any match was listed, and
         * folderId holds the match or the newly created folder.
         */
        public boolean foundFolder = false;
        public String errorMessage = "";
        public String folderId = "";
        /**
         * The latest percentage as a string; publishProgress posts it and updateProgress reads
         * this field on the main thread.
         */
        public String progress = "0";

        @Override
        public void onPreExecute(){
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.sync_sync_label)); // Setting Message
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Progress Dialog Style Horizontal
            progressDialog.setProgress(0);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        public Object doInBackground(Object[] data){
            // The untyped parameter array arrives as Object[] and is cast to String[] before the
            // sync runs.
            String message = syncPhotos((String[])data);
            return message;
        }


        @Override
        public void onPostExecute(Object dataObject){
            String message = (String) dataObject;
            dismissDialog(message);
        }


        @Override
        public void onProgressUpdate(Object[] data){
            updateProgress((String[]) data);
        }


        public String syncPhotos(String[] data){
            // The Photos folder under the app's external files directory is made if missing,
            // since File.listFiles returns null for a missing path.
            File sdCard = getExternalFilesDir(null);
            // Downloads go into this same Photos folder, which isInsideFolder uses as the
            // boundary.
            File directory = new File(sdCard + "/Photos");
            directory.mkdirs();
            // Local names and sizes are recorded once before any download, so files fetched during
            // this run are not added to the comparison.
            File[] fileList = directory.listFiles();
            int count = fileList.length;
            long sizes[] = new long[count];
            String photoNames[] = new String[count];
            for(int i=0; i<count; i++){
                photoNames[i] = fileList[i].getName();
                sizes[i] = fileList[i].length();
            }

            // Paged listing: the first request sends a null token, and the loop repeats while
            // Drive returns a nextPageToken.
            String nextPageToken = null;
            String query = null;
            String fields = null;

            try{
                // The search runs only in the appDataFolder space and skips trashed items.
                do{
                    // Look for a folder named "Student Photos" in the app data folder
                    query = "name='Student Photos' and mimeType='application/vnd.google-apps.folder' and trashed = false";
                    fields = "nextPageToken, files(id, name)";
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("appDataFolder")
                            .setFields(fields)
                            .setPageToken(nextPageToken)
                            .execute();
                    // When several folders match, the last one listed wins, because folderId is
                    // overwritten on every match.
                    for(com.google.api.services.drive.model.File file: result.getFiles()){
                        folderId = file.getId();
                        foundFolder = true;
                    }

                    nextPageToken = result.getNextPageToken();
                }while(nextPageToken != null);


                // The new folder is created under appDataFolder and only its id is requested back.
                if(foundFolder == false){
                    // Create a new folder if one has not been found
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(java.util.Collections.singletonList("appDataFolder"));
                    fileMetadata.setName("Student Photos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    folderId = file.getId();
                }

                // Copy all photos from Google Drive to this device that haven't already been copied
                nextPageToken = null;
                do{
                    // Lists the direct children of the chosen folder, with name and size so they
                    // can be compared with the local files.
                    query = "'" + folderId + "' in parents";
                    fields = "nextPageToken, files(id, name, size)";
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("appDataFolder")
                            .setFields(fields)
                            .setPageToken(nextPageToken)
                            .execute();
                    // x counts files within the current page only, so the percentage starts again
                    // from zero on each new page.
                    int x = 0;
                    for(com.google.api.services.drive.model.File file: result.getFiles()){
                        // Integer percentage computed before the current file is handled, for
                        // example a page of 4 files reports 0, 25, 50 and 75.
                        int percentCompleted = x*100/result.getFiles().size();
                        progress = ""+percentCompleted;
                        publishProgress(new String[]{progress});
                        Log.e("TAP4","percentCompleted: "+progress);
                        String name = file.getName();
                        Long size = file.getSize();

                        // A remote file is skipped only when a local file has both the same name
                        // and the same size; for example a local a.jpg of 1200 bytes against a
                        // remote a.jpg of 1500 bytes is downloaded again and overwrites it.
                        boolean newFile = true;
                        for(int i=0; i<count; i++){
                            if(photoNames[i].equals(name)){
                                if(sizes[i] == size){
                                    newFile = false;
                                }
                            }
                        }

                        // The path is built from the remote name, so isInsideFolder must confirm
                        // it still resolves inside Photos before anything is written.
                        File localFile = new File(getExternalFilesDir(null), "/Photos/" + name);
                        // A name that resolves outside the Photos folder, such as one containing
                        // "../", is never written.
                        if(newFile == true && isInsideFolder(directory, localFile)){
                            // The stream is closed in finally even when the download throws; the
                            // exception then reaches the outer catch and ends the whole sync.
                            FileOutputStream localOutputStream = new FileOutputStream(localFile);
                            try {
                                driveService.files().get(file.getId()).executeMediaAndDownloadTo(localOutputStream);
                            } finally {
                                localOutputStream.close();
                            }
                        }
                        x++;
                    }

                    nextPageToken = result.getNextPageToken();
                }while(nextPageToken != null);

            } catch(IOException exception){
                // The first IOException stops the sync, and files already downloaded stay on the
                // device.
                errorMessage = exception.toString();
                if(exception instanceof UserRecoverableAuthIOException){}
            }
            // onPostExecute receives null, and dismissDialog only closes the progress dialog.
            return null;
        } // End syncPhotos()


        /**
         * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator
         * blocks a sibling prefix match, for example "/x/Photos2/a.jpg" does not start with
         * "/x/Photos/".
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }


        /**
         * Runs on the main thread and uses the progress field, which holds the value just
         * published.
         */
        public void updateProgress(String[] data){
            progressDialog.setProgress(Integer.parseInt(progress) );
        } // End updateProgress()


        /**
         * The null check guards the dismiss; the message parameter does not change what happens.
         */
        public void dismissDialog(String errorMessage){
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        } // End dismissDialog()

    } // End PhotoSyncTask()


    /**
     * Shows a spinner, sends the test email on a worker thread, then closes the spinner in
     * onPostExecute or onCancelled.
     */
    public class EmailTask extends AsyncTask{
        /**
         * Created with the activity context when the task object is made.
         */
        public ProgressDialog progressDialog = new ProgressDialog(SettingsGoogleServices.this);

        @Override
        public void onPreExecute(){
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.gmail_sending_message)); // Setting Message
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if(progressDialog != null){
                progressDialog.show();
            }

        } // End onPreExecute()


        @Override
        public Object doInBackground(Object[] data){
            Long message = sendReport((String[])data);
            return message;
        } // End doInBackground()


        /**
         * Sends a message from the account to itself: the subject and body come from string
         * resources, and a timestamp is added after a blank line.
         */
        public Long sendReport(String[] report){
            // Pattern gives day, abbreviated month and year, then 24-hour time to the second, with
            // month names in the device's default locale.
            SimpleDateFormat simplifiedDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault());
            String dateStamp = simplifiedDateFormat.format(new Date(System.currentTimeMillis()));

            try{
                // Needs account and gmailService to be non-null, which holds because the button
                // that starts this task is shown only after updateAccountUi has built
                // gmailService.
                sendMessage(gmailService,account.getEmail(),createEmail(account.getEmail(),account.getEmail(), getString(R.string.code_report_message_1),getString(R.string.code_report_message_2)+"\n\n"+dateStamp));


            } catch(Exception e){
                e.printStackTrace();
            }
            // Always returns 0, whether or not the send succeeded, since errors are caught inside
            // sendMessage and here.
            return 0L;
        } // End sendReport()


        @Override
        public void onPostExecute(Object data){
            // The value is the Long returned by sendReport.
            Long result = (Long)data;
            finishSending(result);
        } // End onPostExecute()


        /**
         * Runs in place of onPostExecute if the task is cancelled, so the spinner still closes.
         */
        @Override
        public void onCancelled(){
            progressDialog.dismiss();
        } // End onCancelled()


        /**
         * Because this code is inside EmailTask, super.onPostExecute calls AsyncTask's own
         * implementation, and then the spinner is closed.
         */
        public void finishSending(Long result){
            super.onPostExecute(result);
            progressDialog.dismiss();
        } // End finishSending()
    } // End EmailTask()
}
