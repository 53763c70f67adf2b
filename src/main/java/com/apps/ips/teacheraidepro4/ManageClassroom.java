/*
 * Activity for linking the app's classes, students (termList) and assignments (seatingList) to
 * Google Classroom courses, students and coursework. onCreate builds the header, a class picker, a
 * tab group for wide screens or a bottom navigation bar for narrow ones, and a scrolling list.
 * onStart builds the Classroom client when the signed-in account holds every required scope,
 * selects the tab for the current mode, and then calls loadSyncedData, which reads the class from
 * Firebase and starts one of three AsyncTask loaders. Each loader fills the parallel google*
 * arrays, then a link method maps local classroomId values to Google names in the linked* arrays,
 * and renderList redraws the rows. Menus and dialogs change classroomId on the shared GlobalVar
 * lists, write the same change to Firebase under the user's uid, then relink and redraw.
 */
package com.apps.ips.teacheraidepro4;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.navigation.NavigationBarView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListCourseWorkResponse;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import models.ClassDataHelper;
import models.Order;
import models.ProductInfo;

public class ManageClassroom extends AppCompatActivity {

    /**
     * Received as an intent extra and passed on unchanged to EditStudent when a student is opened
     * for editing.
     */
    public String deviceType;
    /**
     * Density factor from the intent extras, used to turn dp sizes into pixels: with scale 2.0,
     * the 600 dp header cap becomes 1200 px.
     */
    public float scale;
    /**
     * Base spacing of 5 dp in pixels, set in onCreate; with scale 3.0 it is 15 px, and rows on
     * narrow screens subtract ten of these from the screen width.
     */
    public int margin;
    
    /**
     * Used only when the screen is narrower than 600 dp; onStart hides it and shows tabGroup
     * otherwise.
     */
    public BottomNavigationView bottomNav;
    /**
     * Built in code with button ids 100, 200 and 300 for classes, students and assignments; shown
     * only at 600 dp and wider.
     */
    public MaterialButtonToggleGroup tabGroup;
    public TextView headerText;
    /**
     * Shows the selected class and opens the class picker when tapped; it is INVISIBLE rather than
     * GONE in classes mode, so the header keeps its height.
     */
    public TextView classNameView;
    public ScrollView scrollView;
    /**
     * The only child of scrollView; renderList empties it and adds one row container for the
     * current mode.
     */
    public LinearLayout contentLayout;

    public FirebaseDatabase firebaseDatabase;
    public FirebaseAuth auth;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int prefsMode = MODE_PRIVATE;
    
    /**
     * One of "classes", "students" or "assignments". It picks the header text, the checked tab,
     * which loader runs and which branch renderList draws; any other value is treated as
     * assignments when choosing the header and tab.
     */
    public String mode = "classes";

    public GoogleAccountCredential credential;
    public GoogleSignInAccount account;

    /**
     * Parallel to globals.classList and rebuilt by linkClassesToGoogle; an empty string means the
     * class has no match among the fetched courses. It holds 20 slots.
     */
    public String[] linkedClassNames = new String[20];
    /**
     * Active Google courses from CourseLoader, with names and ids at matching indexes;
     * googleClassroomCount counts the valid entries, and CourseLoader stops adding at 100.
     */
    public String[] googleClassroomNames = new String[100];
    public String[] googleClassroomIds = new String[100];
    public int googleClassroomCount = 0;

    /**
     * Sizes of the student and assignment arrays below; they are fixed when the field initializers
     * run.
     */
    public int maxStudents = 200;
    public int maxAssignments = 200;
    public String[] linkedStudentNames = new String[maxStudents];
    /**
     * Parallel to globals.seatingList and filled by linkAssignments: the linked coursework title
     * and whether that coursework is marked as made by an app.
     */
    public String[] linkedAssignmentTitles = new String[maxAssignments];
    public boolean[] linkedAssignmentByApp = new boolean[maxAssignments];
    /**
     * Coursework fetched by AssignmentLoader, one index per item; only the first
     * googleAssignmentCount entries are meaningful.
     */
    public String[] googleAssignmentTitles = new String[maxAssignments];
    public String[] googleAssignmentIds = new String[maxAssignments];
    public boolean[] googleAssignmentByApp = new boolean[maxAssignments];
    public int googleAssignmentCount = 0;
    /**
     * Number of valid entries in googleStudentNames and googleStudentIds. It is set from the
     * loader's own counter in StudentLoader.onPostExecute.
     */
    public int googleStudentCount = 0;
    public String[] googleStudentNames = new String[maxStudents];
    public String[] googleStudentIds = new String[maxStudents];
    /**
     * Each flag is true once its loader has run for the current account and class. Tab switches
     * then reuse the cached arrays instead of fetching again; selectClassPopup clears the student
     * and assignment flags, and all three flags survive recreation through the saved bundle.
     */
    public boolean syncedWithClasses = false;
    public boolean syncedWithStudents = false;
    public boolean syncedWithAssignments = false;

    /**
     * Shared singleton read and changed throughout: classList, currentClass.selectedIndex,
     * termList, seatingList, gradeList and the lists that loadSyncedData resets.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * Built in onStart only when the last signed-in account has every checked scope; every loader
     * sends its requests through it.
     */
    public Classroom classroom;

    /**
     * Request code attached to the consent intent that CourseLoader starts when authorization can
     * be recovered by the user.
     */
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1001;

    /**
     * Scopes given to the credential. onStart's permission check asks for these same scopes plus
     * coursework.students.
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.profile.photos",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me",
            "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"};

    /**
     * HTTP transport and JSON factory used by Classroom.Builder in onStart.
     */
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = new GsonFactory();

    /**
     * Resolved borderless ripple attribute; its resourceId becomes the background of each row's
     * arrow button so taps show feedback.
     */
    public TypedValue selectableBackground;

    /**
     * Display size in pixels; screenWidthDp divides the width by scale, so 1600 px at scale 2.0
     * gives 800 dp, which counts as a wide layout.
     */
    public int screenWidth;
    public int screenHeight;
    public int screenWidthDp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened in private mode together with an editor.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        firebaseDatabase = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBackground, true);
        // The intent must carry extras, because getExtras is dereferenced directly; if "scale" is
        // absent, getFloat returns 0, which makes margin and every scaled width 0.
        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        scale = extras.getFloat("scale");

        // An explicit mode extra overrides the default "classes"; a restored bundle below
        // overrides both.
        if (extras.getString("mode") != null) {
            mode = extras.getString("mode");
        }

        margin = ((int) (scale * 5));
        // On recreation, the mode, the sync flags and the fetched Google arrays come back under
        // the indexed keys written by onSaveInstanceState. For example, a student count of 3 reads
        // googleStudentName0 to googleStudentName2. The linked* arrays are not stored because the
        // link methods rebuild them.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getString("mode");
            syncedWithClasses = savedInstanceState.getBoolean("syncedWithClasses");
            syncedWithStudents = savedInstanceState.getBoolean("syncedWithStudents");
            syncedWithAssignments = savedInstanceState.getBoolean("syncedWithAssignments");
            googleClassroomCount = savedInstanceState.getInt("googleClassroomInt");

            for (int u = 0; u < googleClassroomCount; u++) {
                googleClassroomNames[u] = savedInstanceState.getString("googleClassroomName" + u);
                googleClassroomIds[u] = savedInstanceState.getString("googleClassroomId" + u);
            }

            googleStudentCount = savedInstanceState.getInt("googleStudentInt");

            for (int u = 0; u < googleStudentCount; u++) {
                googleStudentNames[u] = savedInstanceState.getString("googleStudentName" + u);
                googleStudentIds[u] = savedInstanceState.getString("googleStudentId" + u);
            }

            googleAssignmentCount = savedInstanceState.getInt("googleAssignmentInt");

            for (int u = 0; u < googleAssignmentCount; u++) {
                googleAssignmentTitles[u] = savedInstanceState.getString("googleClassroomAssignmentTitle" + u);
                googleAssignmentIds[u] = savedInstanceState.getString("googleClassroomAssignmentId" + u);
                googleAssignmentByApp[u] = savedInstanceState.getBoolean("googleClassroomAssignmentByApp" + u);
            }
        }

        // The pixel size of the default display sets screenWidth; screenWidthDp then drives every
        // 600 dp layout decision.
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
        screenWidthDp = (int) (screenWidth / scale);

        // The layout must be inflated before findViewById can find linear_layout and bottomNav.
        setContentView(R.layout.manage_classroom);

        // Until onStart sets an account name, getSelectedAccountName returns null, and the tab
        // handlers read that as "not signed in" and only relink cached data.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());

        LinearLayout primaryLayout = findViewById(R.id.linear_layout);
        primaryLayout.setOrientation(LinearLayout.VERTICAL);
        primaryLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // The menu is inflated in code; its item ids tab_classes, tab_students and tab_assignments
        // are matched in the listener below and selected in onStart.
        bottomNav = (BottomNavigationView) findViewById(R.id.bottomNav);
        bottomNav.setElevation(20);
        bottomNav.setPadding(0, 0, 0, 0);
        bottomNav.inflateMenu(R.menu.bottom_nav_menu2);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent2));

        // For the classes tab this listener always relinks from cached course arrays without
        // fetching. The students and assignments tabs fetch only when an account is selected, the
        // current class has a classroomId and the data is not yet synced; otherwise they relink
        // the cached arrays and redraw.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.tab_classes:
                        mode = "classes";
                        headerText.setText(getString(R.string.headerClasses));
                        classNameView.setVisibility(View.INVISIBLE);
                        linkClassesToGoogle();
                        renderList();
                        break;
                    case R.id.tab_students:
                        mode = "students";
                        classNameView.setVisibility(View.VISIBLE);
                        headerText.setText(getString(R.string.headerStudents));
                        if (credential.getSelectedAccountName() != null && !globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("") && !syncedWithStudents) {
                            // The count is cleared before the loader starts, so that a link done
                            // while the fetch is running finds no stale matches.
                            googleStudentCount = 0;
                            new StudentLoader().execute("hi", null, null);
                        } else {
                            linkStudents();
                            renderList();
                        }
                        break;
                    case R.id.tab_assignments:
                        mode = "assignments";
                        classNameView.setVisibility(View.VISIBLE);
                        headerText.setText(getString(R.string.headerAssignments));
                        if (credential.getSelectedAccountName() != null && !globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("") && !syncedWithAssignments) {
                            googleAssignmentCount = 0;
                            new AssignmentLoader().execute("hi", null, null);
                        } else {
                            linkAssignments();
                            renderList();
                        }
                        break;
                }
                return true;
            }
        });

        // Single selection with selection required means exactly one tab stays checked, and
        // tapping the checked tab does not uncheck it.
        tabGroup = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonOutlinedStyle);
        tabGroup.setGravity(Gravity.CENTER);
        tabGroup.setSingleSelection(true);
        tabGroup.setSelectionRequired(true);

        MaterialButton tabClasses = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        tabClasses.setText(getString(R.string.classes));
        // The ids 100, 200 and 300 are the values compared in onButtonChecked and passed to
        // check() in onStart.
        tabClasses.setId(100);

        MaterialButton tabStudents = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        tabStudents.setText(getString(R.string.students));
        tabStudents.setId(200);

        MaterialButton tabAssignments = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        tabAssignments.setText(getString(R.string.assignments));
        tabAssignments.setId(300);

        tabGroup.addView(tabClasses);
        tabGroup.addView(tabStudents);
        tabGroup.addView(tabAssignments);

        tabGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The group also reports the previously checked button as unchecked; only the
                // newly checked button is handled.
                if (isChecked) {
                    if (checkedId == 100) {
                        mode = "classes";
                        headerText.setText(getString(R.string.headerClasses));
                        classNameView.setVisibility(View.INVISIBLE);
                        // Unlike the bottom navigation bar, this tab fetches courses again
                        // whenever syncedWithClasses is false.
                        if (!syncedWithClasses) {
                            googleClassroomCount = 0;
                            new CourseLoader().execute("hi", null, null);
                        } else {
                            linkClassesToGoogle();
                            renderList();
                        }
                    }
                    
                    if (checkedId == 200) {
                        mode = "students";
                        classNameView.setVisibility(View.VISIBLE);
                        headerText.setText(getString(R.string.headerStudents));
                        // A fetch needs both a selected account and a current class linked to a
                        // course; the inner flag then decides between fetching again and reusing
                        // cached students.
                        if (credential.getSelectedAccountName() != null && !globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("")) {
                            if (!syncedWithStudents) {
                                googleStudentCount = 0;
                                new StudentLoader().execute("hi", null, null);
                            } else {
                                linkStudents();
                                renderList();
                            }
                        } else {
                            linkStudents();
                            renderList();
                        }
                    }
                    
                    if (checkedId == 300) {
                        mode = "assignments";
                        classNameView.setVisibility(View.VISIBLE);
                        headerText.setText(getString(R.string.headerAssignments));
                        // Same rule as for students: fetch only when signed in, linked and not yet
                        // synced; otherwise relink whatever coursework is cached.
                        if (credential.getSelectedAccountName() != null && !globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("")) {
                            if (!syncedWithAssignments) {
                                googleAssignmentCount = 0;
                                new AssignmentLoader().execute("hi", null, null);
                            } else {
                                linkAssignments();
                                renderList();
                            }
                        } else {
                            linkAssignments();
                            renderList();
                        }
                    }
                }
            }
        });

        // The toolbar is created in code and set as the action bar with an up arrow, which
        // onOptionsItemSelected handles by finishing.
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar receives the window insets so that applyTopInset can push it below the
        // status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));

        // In day mode the status bar icons are made dark, because the bar is painted colorPrimary
        // just below.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setPadding(margin, margin, margin, margin * 2);
        headerLayout.setGravity(Gravity.CENTER);

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setBackgroundResource(R.drawable.pill_shape);
        headerRow.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        // On screens wider than 600 dp the header pill is capped at 600 dp, for example 1200 px at
        // scale 2.0; narrower screens keep the default layout params.
        if (screenWidthDp > 600) {
            headerRow.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        headerText = new TextView(this);
        headerText.setTextSize(16);
        headerText.setPadding(margin, margin, margin, margin);

        // The header follows the starting mode; onStart and the tab handlers update it again when
        // the mode changes.
        if (mode.equals("classes")) {
            headerText.setText(getString(R.string.headerClasses));
        } else if (mode.equals("students")) {
            headerText.setText(getString(R.string.headerStudents));
        } else {
            headerText.setText(getString(R.string.headerAssignments));
        }

        headerText.setTextColor(ContextCompat.getColor(this, R.color.clear4));
        headerRow.addView(headerText);
        headerLayout.addView(headerRow);

        LinearLayout classSelectionRow = new LinearLayout(this);
        classSelectionRow.setGravity(Gravity.CENTER_VERTICAL);
        classSelectionRow.setOrientation(LinearLayout.HORIZONTAL);
        classSelectionRow.setPadding(margin, margin, margin, margin * 2);

        if (screenWidthDp > 600) {
            classSelectionRow.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        classNameView = new TextView(this);
        classNameView.setTextSize(18);
        // The label shows the description of the class at currentClass.selectedIndex, so classList
        // must not be empty when this activity opens.
        classNameView.setText(globals.classList.get(globals.currentClass.selectedIndex).description);
        classNameView.setTextColor(ContextCompat.getColor(this, R.color.lineGray));
        classNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectClassPopup(classNameView);
            }
        });

        classSelectionRow.addView(classNameView);
        headerLayout.addView(classSelectionRow);

        if (mode.equals("classes")) {
            classNameView.setVisibility(View.INVISIBLE);
        }

        scrollView = new ScrollView(this);
        // When the device reports this system feature and the screen is under 600 dp, the vertical
        // scroll bar is hidden.
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management") && (screenWidthDp < 600)) {
            scrollView.setVerticalScrollBarEnabled(false);
        }

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(margin, margin, margin, margin);
        // With clipToPadding off, rows can draw into the padding while scrolling.
        contentLayout.setClipToPadding(false);
        scrollView.addView(contentLayout);

        // Children are stacked top to bottom as toolbar, header, tabs and list; the bottom
        // navigation bar comes from the XML layout.
        primaryLayout.addView(toolbar);
        primaryLayout.addView(headerLayout);
        primaryLayout.addView(tabGroup);
        primaryLayout.addView(scrollView);
    }

    /**
     * Sets the toolbar's top margin to the system bar top inset (an inset of 72 px gives a 72 px
     * margin) and logs both that value and the navigation bar's bottom inset. The cast needs
     * MarginLayoutParams, which the toolbar has inside its LinearLayout parent. Returning CONSUMED
     * stops the insets from being passed further down.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", systemBars.top + "");

        Insets insetsCompat = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", insetsCompat.bottom + "");

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = systemBars.top;

        v.setLayoutParams(lp);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_help, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes the activity; after the break, control still reaches the super
        // call for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Handle the back button press
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putString("mode", mode);
        savedState.putBoolean("syncedWithClasses", syncedWithClasses);
        savedState.putBoolean("syncedWithStudents", syncedWithStudents);
        savedState.putBoolean("syncedWithAssignments", syncedWithAssignments);
        savedState.putInt("googleClassroomInt", googleClassroomCount);

        for (int c = 0; c < googleClassroomCount; c++) {
            savedState.putString("googleClassroomName" + c, googleClassroomNames[c]);
            savedState.putString("googleClassroomId" + c, googleClassroomIds[c]);
        }
        
        savedState.putInt("googleStudentInt", googleStudentCount);

        for (int s = 0; s < googleStudentCount; s++) {
            savedState.putString("googleStudentName" + s, googleStudentNames[s]);
            savedState.putString("googleStudentId" + s, googleStudentIds[s]);
        }

        savedState.putInt("googleAssignmentInt", googleAssignmentCount);

        for (int a = 0; a < googleAssignmentCount; a++) {
            savedState.putString("googleClassroomAssignmentTitle" + a, googleAssignmentTitles[a]);
            savedState.putString("googleClassroomAssignmentId" + a, googleAssignmentIds[a]);
            savedState.putBoolean("googleClassroomAssignmentByApp" + a, googleAssignmentByApp[a]);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Classroom client is created only if the last signed-in account holds all eight
        // scopes listed; otherwise classroom stays as before and credential keeps no account name.
        account = GoogleSignIn.getLastSignedInAccount(this);

        if (account != null && GoogleSignIn.hasPermissions(account,
                new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))) {
            credential.setSelectedAccountName(account.getEmail());
            Log.e("TAP4", account.getEmail());
            // The root URL is whatever GlobalVar.googleRootUrl returns when given this context and
            // the library's default URL.
            classroom = new Classroom.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.application_name)).setRootUrl(GlobalVar.googleRootUrl(this, Classroom.DEFAULT_ROOT_URL)).build();
        }

        // Chooses tabs or bottom navigation at 600 dp, marks the tab for the current mode, and
        // then loads synced data. At exactly 600 dp the tab group is shown while renderList, which
        // tests for more than 600, still stacks rows vertically.
        if (screenWidthDp >= 600) {
            tabGroup.setVisibility(View.VISIBLE);
            bottomNav.setVisibility(View.GONE);

            if (mode.equals("classes")) {
                tabGroup.check(100);
            } else if (mode.equals("students")) {
                tabGroup.check(200);
            } else {
                tabGroup.check(300);
            }
            loadSyncedData();
        } else {
            tabGroup.setVisibility(View.GONE);
            bottomNav.setVisibility(View.VISIBLE);

            if (mode.equals("classes")) {
                bottomNav.setSelectedItemId(R.id.tab_classes);
            } else if (mode.equals("students")) {
                bottomNav.setSelectedItemId(R.id.tab_students);
            } else {
                bottomNav.setSelectedItemId(R.id.tab_assignments);
            }
            loadSyncedData();
        }
    }

    /**
     * Reads users/<uid>/classInfo/<class name> for the selected class once. On success it passes
     * the snapshot to ClassDataHelper and then fetches for the current mode. Students and
     * assignments are fetched every time here, regardless of their sync flags, unless the user is
     * not signed in or the class is unlinked; in that case cached links are drawn and a warning is
     * shown.
     */
    public void loadSyncedData() {
        firebaseDatabase.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();
                    ClassDataHelper helper = new ClassDataHelper();
                    helper.loadFirebaseData(dataSnapshot);

                    // Only the classes mode respects its sync flag here.
                    if (mode.equals("classes")) {
                        if (!syncedWithClasses) {
                            googleClassroomCount = 0;
                            new CourseLoader().execute("hi", null, null);
                        } else {
                            linkClassesToGoogle();
                            renderList();
                        }
                    }
                    else if (mode.equals("students")) {
                        // Without an account or a linked course there is nothing to fetch, so the
                        // list is drawn from the cached arrays before the warning appears.
                        if ((credential.getSelectedAccountName() == null) || globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("")) {
                            linkStudents();
                            renderList();
                            showAlert(getString(R.string.warning), getString(R.string.syncStudentError));
                        } else {
                            googleStudentCount = 0;
                            new StudentLoader().execute("hi", null, null);
                        }
                    }
                    else if (mode.equals("assignments")) {
                        if ((credential.getSelectedAccountName() == null) || globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("")) {
                            linkAssignments();
                            renderList();
                            // The assignments branch shows the same syncStudentError text as the
                            // students branch.
                            showAlert(getString(R.string.warning), getString(R.string.syncStudentError));
                        } else {
                            googleAssignmentCount = 0;
                            new AssignmentLoader().execute("hi", null, null);
                        }
                    }
                } else {
                    // If the read fails, the attendance, seating, term and sync lists are replaced
                    // with empty lists; renderList is not called here, so the screen keeps its
                    // previous rows until the next redraw.
                    globals.attendanceList = new ArrayList<>();
                    globals.seatingList = new ArrayList<>();
                    globals.termList = new ArrayList<>();
                    globals.syncList = new ArrayList<>();
                }
            }
        });
    }

    /**
     * Fetches the teacher's courses in the background and keeps the active ones. It returns null
     * on success or the exception text, which onPostExecute shows as a warning before relinking
     * and redrawing the classes list. The "hi" argument passed by callers is not read.
     */
    public class CourseLoader extends android.os.AsyncTask<String, Void, String> {
        /**
         * Created with the activity as context when the task is constructed, before it executes.
         */
        public ProgressDialog progressDialog = new ProgressDialog(ManageClassroom.this);

        @Override
        protected String doInBackground(String... strings) {
            // On a tablet the tab check and loadSyncedData may each start a loader; each refills
            // the list from the start, so no course is listed twice.
            googleClassroomCount = 0;
            try {
                // Page size 0 leaves the page size to the server, and only this first response is
                // read; teacher id "me" limits the list to courses taught by the signed-in
                // account.
                ListCoursesResponse coursesResponse = classroom.courses().list().setPageSize(0).setTeacherId("me").execute();
                List<Course> courses = coursesResponse.getCourses();

                if (courses != null) {
                    // The flag is set only when the response holds a course list, so an account
                    // without courses is fetched again on the next classes tab.
                    syncedWithClasses = true;
                    for (Course course : courses) {
                        // Courses in any state other than ACTIVE are skipped and never offered for
                        // linking.
                        if (course.getCourseState().equals("ACTIVE")) {
                            // 100 is the size of the course arrays; any further active courses are
                            // dropped. Line breaks in names become spaces, so each name stays on
                            // one line in rows and dialogs.
                            if (googleClassroomCount < 100) {
                                googleClassroomNames[googleClassroomCount] = course.getName().replace("\n", " ").replace("\r", " ");
                                googleClassroomIds[googleClassroomCount] = course.getId();
                                googleClassroomCount++;
                            }
                        }
                    }
                }
            } catch (final GooglePlayServicesAvailabilityIOException e) {
                return e.toString();

            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), REQUEST_GOOGLE_PLAY_SERVICES);
            } catch (Exception e) {
                return e.toString();

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Style 0 is ProgressDialog.STYLE_SPINNER; the dialog cannot be cancelled, so it
            // blocks input until onPostExecute dismisses it.
            progressDialog.setProgressStyle(0);
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String string) {
            // The reference is set to null after dismissing, so the dialog is dismissed only once.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (string != null) {
                showAlert(getString(R.string.warning), string);
            }

            // The classes list is redrawn even after an error, using whatever course arrays hold.
            linkClassesToGoogle();
            renderList();

        }
    }

    /**
     * For each class, clears its slot and, if it has a classroomId, scans the fetched course ids;
     * the last equal id sets the name. For example, if class 2 holds id X and
     * googleClassroomIds[4] is X, linkedClassNames[2] becomes googleClassroomNames[4]. If a linked
     * class's id is absent from the fetched courses, its slot stays empty and renderList shows
     * notFoundClass.
     */
    public void linkClassesToGoogle() {
        for (int i = 0; i < globals.classList.size(); i++) {
            linkedClassNames[i] = "";

            if (!globals.classList.get(i).classroomId.equals("")) {
                // Store a reference to 'i' in a final variable
                final int currentIndex = i;

                for (int g = 0; g < googleClassroomCount; g++) {
                    if (globals.classList.get(currentIndex).classroomId.equals(googleClassroomIds[g])) {
                        linkedClassNames[currentIndex] = googleClassroomNames[g];
                    }
                }
            }
        }
    }

    /**
     * linkedStudentNames is parallel to termList. An empty string marks no Google match for
     * that entry.
     */
    public void linkStudents() {
        // Each pass resets the slot first, so a student unmatched since the last fetch loses its
        // old name; the last Google student with an equal id wins.
        for (int i = 0; i < globals.termList.size(); i++) {
            // Store a reference to 'i' in a final variable
            final int currentIndex = i;

            linkedStudentNames[currentIndex] = "";

            for (int s = 0; s < googleStudentCount; s++) {
                if (globals.termList.get(currentIndex).classroomId.equals(googleStudentIds[s])) {
                    linkedStudentNames[currentIndex] = googleStudentNames[s];
                }
            }
        }
    }

    /**
     * Both the title and the by-app flag are reset before the scan, so an unmatched assignment can
     * never keep a by-app flag from an earlier link.
     */
    public void linkAssignments() {
        for (int i = 0; i < globals.seatingList.size(); i++) {
            // Store a reference to 'i' in a final variable
            final int currentIndex = i;

            linkedAssignmentTitles[currentIndex] = "";
            linkedAssignmentByApp[currentIndex] = false;

            for (int g = 0; g < googleAssignmentCount; g++) {
                if (globals.seatingList.get(currentIndex).classroomId.equals(googleAssignmentIds[g])) {
                    linkedAssignmentTitles[currentIndex] = googleAssignmentTitles[g];
                    linkedAssignmentByApp[currentIndex] = googleAssignmentByApp[g];
                }
            }
        }
    }

    /**
     * Rebuilds the list for the current mode. Each row has the local name, a link status and an
     * arrow that opens a menu. The status is nothingLinked in the fail color when the local id is
     * empty, a not-found text when the id has no match in the fetched data, and otherwise the
     * Google name in green. The link arrays must be rebuilt before this runs, because rows index
     * them by list position.
     */
    public void renderList() {
        contentLayout.removeAllViews();
        
        if (mode.equals("classes")) {
            LinearLayout classLayout = new LinearLayout(this);
            classLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout classOuter = new LinearLayout(this);
            classOuter.setOrientation(LinearLayout.HORIZONTAL);
            // The wrapper is sized to its content and centred, so on wide screens the 900 dp row
            // block sits in the middle of the scroll area.
            classOuter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            classOuter.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i = 0; i < globals.classList.size(); i++) {
                // Store a reference to 'i' in a final variable
                final int index = i;

                LinearLayout mainRow = new LinearLayout(this);
                mainRow.setPadding(0, 0, 0, margin);
                
                // Wider than 600 dp, a row puts name, status and arrow side by side in 300 dp
                // columns; otherwise the name and arrow form the top line and the status sits
                // underneath.
                if (screenWidthDp > 600) {
                    mainRow.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    mainRow.setOrientation(LinearLayout.VERTICAL);
                }

                LinearLayout nameRow = new LinearLayout(this);
                nameRow.setOrientation(LinearLayout.HORIZONTAL);

                TextView className = new TextView(this);
                className.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                className.setText(globals.classList.get(index).description);
                className.setTextColor(ContextCompat.getColor(this, R.color.clear4));
                className.setPadding(margin, margin, margin, margin);

                if (screenWidthDp > 600) {
                    className.setWidth((int) (300 * scale));
                } else {
                    // On narrow screens the name fills the width minus ten margins: 1080 px with a
                    // 15 px margin gives 930 px, leaving room for the arrow.
                    className.setWidth(screenWidth - (margin * 10));
                }

                TextView classLink = new TextView(this);
                if (globals.classList.get(index).classroomId.equals("")) {
                    classLink.setText(getString(R.string.nothingLinked));
                    classLink.setTextColor(ContextCompat.getColor(this, R.color.fail));
                } else {
                    // Reached only for a class with a classroomId, so an empty linked name here
                    // means the course was not among the fetched courses.
                    if (linkedClassNames[index].equals("")) {
                        classLink.setText(getString(R.string.notFoundClass));
                        classLink.setTextColor(ContextCompat.getColor(this, R.color.light_view_switch_thumb_on));
                    } else {
                        classLink.setText(linkedClassNames[index]);
                        classLink.setTextColor(Color.rgb(71, 176, 69));
                    }
                }

                classLink.setPadding(margin * 3, margin, margin, margin);
                if (screenWidthDp > 600) {
                    classLink.setWidth((int) (300 * scale));
                }

                ImageView classMenu = new ImageView(this);
                classMenu.setImageResource(R.drawable.arrow);
                classMenu.setPadding(margin, margin, margin, margin);
                classMenu.setBackgroundResource(selectableBackground.resourceId);
                classMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showClassMenu(classMenu, index);
                    }
                });

                classMenu.setColorFilter(ContextCompat.getColor(this, R.color.lineGray), android.graphics.PorterDuff.Mode.MULTIPLY);
                
                if (screenWidthDp > 600) {
                    mainRow.addView(className);
                    mainRow.addView(classLink);
                    mainRow.addView(classMenu);
                } else {
                    nameRow.addView(className);
                    nameRow.addView(classMenu);
                    mainRow.addView(nameRow);
                    mainRow.addView(classLink);
                }
                classLayout.addView(mainRow);
            }
            classOuter.addView(classLayout);
            contentLayout.addView(classOuter);
        }
        
        if (mode.equals("students")) {
            LinearLayout studentLayout = new LinearLayout(this);
            studentLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout studentOuter = new LinearLayout(this);
            studentOuter.setOrientation(LinearLayout.HORIZONTAL);
            studentOuter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            studentOuter.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i = 0; i < globals.termList.size(); i++) {
                // Store a reference to 'i' in a final variable
                final int index = i;

                LinearLayout mainRow = new LinearLayout(this);
                mainRow.setPadding(0, 0, 0, margin);

                if (screenWidthDp > 600) {
                    mainRow.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    mainRow.setOrientation(LinearLayout.VERTICAL);
                }

                LinearLayout nameRow = new LinearLayout(this);
                nameRow.setOrientation(LinearLayout.HORIZONTAL);

                TextView studentName = new TextView(this);
                studentName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                // The local name is shown as first and last name joined by one space.
                studentName.setText(globals.termList.get(index).firstName + " " + globals.termList.get(index).lastName);
                studentName.setPadding(margin, margin, margin, margin);

                if (screenWidthDp > 600) {
                    studentName.setWidth((int) (300 * scale));
                } else {
                    studentName.setWidth(screenWidth - (margin * 10));
                }

                // The status uses the same three states as the class rows, keyed by the student's
                // classroomId in termList.
                TextView studentLink = new TextView(this);
                if (globals.termList.get(index).classroomId.equals("")) {
                    studentLink.setText(getString(R.string.nothingLinked));
                    studentLink.setTextColor(ContextCompat.getColor(this, R.color.fail));
                } else {
                    if (linkedStudentNames[index].equals("")) {
                        studentLink.setText(getString(R.string.notFoundStudent));
                        studentLink.setTextColor(ContextCompat.getColor(this, R.color.light_view_switch_thumb_on));
                    } else {
                        studentLink.setText(linkedStudentNames[index]);
                        studentLink.setTextColor(Color.rgb(71, 176, 69));
                    }
                }

                studentLink.setPadding(margin * 3, margin, margin, margin);
                if (screenWidthDp > 600) {
                    studentLink.setWidth((int) (300 * scale));
                }

                ImageView studentMenu = new ImageView(this);
                studentMenu.setImageResource(R.drawable.arrow);
                studentMenu.setPadding(margin, margin, margin, margin);
                studentMenu.setBackgroundResource(selectableBackground.resourceId);
                studentMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStudentMenu(studentMenu, index);
                    }
                });

                studentName.setTextColor(ContextCompat.getColor(this, R.color.clear4));
                studentMenu.setColorFilter(ContextCompat.getColor(this, R.color.lineGray), android.graphics.PorterDuff.Mode.MULTIPLY);
                
                if (screenWidthDp > 600) {
                    mainRow.addView(studentName);
                    mainRow.addView(studentLink);
                    mainRow.addView(studentMenu);
                } else {
                    nameRow.addView(studentName);
                    nameRow.addView(studentMenu);
                    mainRow.addView(nameRow);
                    mainRow.addView(studentLink);
                }
                studentLayout.addView(mainRow);
            }
            studentOuter.addView(studentLayout);
            contentLayout.addView(studentOuter);
        }
        
        if (mode.equals("assignments")) {
            LinearLayout seatingLayout = new LinearLayout(this);
            seatingLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout seatingOuter = new LinearLayout(this);
            seatingOuter.setOrientation(LinearLayout.HORIZONTAL);
            seatingOuter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            seatingOuter.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i = 0; i < globals.seatingList.size(); i++) {
                // Store a reference to 'i' in a final variable
                final int index = i;

                LinearLayout mainRow = new LinearLayout(this);
                mainRow.setPadding(0, 0, 0, margin);

                if (screenWidthDp > 600) {
                    mainRow.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    mainRow.setOrientation(LinearLayout.VERTICAL);
                }

                LinearLayout nameRow = new LinearLayout(this);
                nameRow.setOrientation(LinearLayout.HORIZONTAL);

                TextView seatingChartName = new TextView(this);
                seatingChartName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                seatingChartName.setText(globals.seatingList.get(index).title);
                seatingChartName.setPadding(margin, margin, margin, margin);

                if (screenWidthDp > 600) {
                    seatingChartName.setWidth((int) (300 * scale));
                } else {
                    seatingChartName.setWidth(screenWidth - (margin * 10));
                }

                // The assignment status text is set further down, after the arrow is built.
                TextView assignmentTitle = new TextView(this);
                seatingChartName.setTextColor(ContextCompat.getColor(this, R.color.clear4));
                assignmentTitle.setPadding(margin * 3, margin, margin, margin);
                if (screenWidthDp > 600) {
                    assignmentTitle.setWidth((int) (300 * scale));
                }

                ImageView assignmentMenu = new ImageView(this);
                assignmentMenu.setImageResource(R.drawable.arrow);
                assignmentMenu.setPadding(margin, margin, margin, margin);
                assignmentMenu.setBackgroundResource(selectableBackground.resourceId);
                assignmentMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAssignmentMenu(assignmentMenu, index);
                    }

                });

                if (globals.seatingList.get(index).classroomId.equals("")) {
                    assignmentTitle.setText(getString(R.string.nothingLinked));
                    assignmentTitle.setTextColor(ContextCompat.getColor(this, R.color.fail));
                } else {
                    // A linked coursework title is green only when the coursework is marked as
                    // made by an app; other linked coursework uses the same color as not found,
                    // but shows the real title.
                    if (!(linkedAssignmentTitles[index].equals(""))) {
                        assignmentTitle.setText(linkedAssignmentTitles[index]);

                        if (linkedAssignmentByApp[index]) {
                            assignmentTitle.setTextColor(Color.rgb(71, 176, 69));
                        } else {
                            assignmentTitle.setTextColor(ContextCompat.getColor(this, R.color.light_view_switch_thumb_on));
                        }
                    } else {
                        assignmentTitle.setText(getString(R.string.notFoundAssignment));
                        assignmentTitle.setTextColor(ContextCompat.getColor(this, R.color.light_view_switch_thumb_on));
                    }
                }

                assignmentMenu.setColorFilter(ContextCompat.getColor(this, R.color.lineGray), android.graphics.PorterDuff.Mode.MULTIPLY);
                
                if (screenWidthDp > 600) {
                    mainRow.addView(seatingChartName);
                    mainRow.addView(assignmentTitle);
                    // The arrow, and with it the link menu, is added only when the current class
                    // itself is linked to a course.
                    if (!globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("")) {
                        mainRow.addView(assignmentMenu);
                    }
                } else {
                    nameRow.addView(seatingChartName);
                    if (!globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("")) {
                        nameRow.addView(assignmentMenu);
                    }
                    mainRow.addView(nameRow);
                    mainRow.addView(assignmentTitle);
                }
                seatingLayout.addView(mainRow);
            }
            seatingOuter.addView(seatingLayout);
            contentLayout.addView(seatingOuter);
        }
    }

    /**
     * Fetches the roster of the current class's course: one request and up to two more that follow
     * the next-page token, with later pages not requested. Names are stored as "given family",
     * with a missing part left empty. Entries go into the shared student arrays at the task's own
     * counter, which onPostExecute copies into googleStudentCount on the UI thread.
     */
    public class StudentLoader extends android.os.AsyncTask<String, Void, Long> {
        public ProgressDialog progressDialog = new ProgressDialog(ManageClassroom.this);
        /**
         * Running index across all pages, so the second and third pages append after the first; it
         * is published only when the task finishes.
         */
        public int studentCount = 0;
        public String pageToken = "";
        
        @Override
        protected Long doInBackground(String... strings) {
            // The flag is set before any request, so a failed fetch still counts as synced and tab
            // switches reuse the empty result until a new class is chosen.
            syncedWithStudents = true;
            
            ListStudentsResponse studentResponse = null;
            List<Student> students = null;
            
            try {
                // An IOException is only printed; students stays null and nothing is added from
                // this page.
                studentResponse = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).classroomId).execute();
                students = studentResponse.getStudents();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (students != null) {
                String[] profileNameParts;
                String firstName;
                String lastName;
                for (Student student : students) {
                    // A student without a profile is stored as a single space, the two empty name
                    // parts joined by one space.
                    if (student.getProfile() != null) {
                        profileNameParts = new String[2];
                        profileNameParts[0] = student.getProfile().getName().getGivenName() != null ? student.getProfile().getName().getGivenName() : "";
                        profileNameParts[1] = student.getProfile().getName().getFamilyName() != null ? student.getProfile().getName().getFamilyName() : "";
                        firstName = profileNameParts[0];
                        lastName = profileNameParts[1];
                    } else {
                        firstName = "";
                        lastName = "";
                    }
                    googleStudentNames[studentCount] = firstName + " " + lastName;
                    googleStudentIds[studentCount] = student.getUserId();
                    studentCount++;
                }
            }

            // A second request is made only when the first response carries a next-page token; its
            // students continue at the current studentCount.
            if (studentResponse != null && studentResponse.getNextPageToken() != null) {
                // First pagination call
                ListStudentsResponse response2 = null;
                List<Student> students2 = null;
                String[] profileNameParts2;
                try {
                    response2 = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).classroomId).setPageToken(studentResponse.getNextPageToken()).execute();
                    students2 = response2.getStudents();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (students2 != null) {
                    for (Student student : students2) {
                        String firstName;
                        String lastName;
                        if (student.getProfile() != null) {
                            profileNameParts2 = new String[2];
                            profileNameParts2[0] = student.getProfile().getName().getGivenName() != null ? student.getProfile().getName().getGivenName() : "";
                            profileNameParts2[1] = student.getProfile().getName().getFamilyName() != null ? student.getProfile().getName().getFamilyName() : "";
                            firstName = profileNameParts2[0];
                            lastName = profileNameParts2[1];
                        } else {
                            firstName = "";
                            lastName = "";
                        }
                        googleStudentNames[studentCount] = firstName + " " + lastName;
                        googleStudentIds[studentCount] = student.getUserId();
                        studentCount++;
                    }
                }
                
                // Second pagination call (if needed)
                if (response2 != null && response2.getNextPageToken() != null) {
                    // The third request uses the second response's token; any token it returns is
                    // not followed.
                    List<Student> students3 = null;
                    String[] profileNameParts3;
                    try {
                        ListStudentsResponse response3 = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).classroomId).setPageToken(response2.getNextPageToken()).execute();
                        students3 = response3.getStudents();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (students3 != null) {
                        for (Student student : students3) {
                            String firstName;
                            String lastName;
                            if (student.getProfile() != null) {
                                profileNameParts3 = new String[2];
                                profileNameParts3[0] = student.getProfile().getName().getGivenName() != null ? student.getProfile().getName().getGivenName() : "";
                                profileNameParts3[1] = student.getProfile().getName().getFamilyName() != null ? student.getProfile().getName().getFamilyName() : "";
                                firstName = profileNameParts3[0];
                                lastName = profileNameParts3[1];
                            } else {
                                firstName = "";
                                lastName = "";
                            }
                            googleStudentNames[studentCount] = firstName + " " + lastName;
                            googleStudentIds[studentCount] = student.getUserId();
                            studentCount++;
                        }
                    }
                }
            }

            // The result value is always 0 and onPostExecute ignores it.
            return 0L;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(0);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Long result) {
            // Publishing the count only here means the link step never sees a page still being
            // written.
            progressDialog.dismiss();
            googleStudentCount = studentCount;
            
            linkStudents();
            renderList();
        }
    }

    /**
     * Lists the current course's coursework in one response, with page size 0 leaving the size to
     * the server. It stores titles with line breaks replaced by spaces, along with ids and a
     * by-app flag, then relinks and redraws on the UI thread. Unlike StudentLoader it writes
     * googleAssignmentCount directly from the background thread.
     */
    public class AssignmentLoader extends android.os.AsyncTask<String, Void, Long> {
        public ProgressDialog progressDialog = new ProgressDialog(ManageClassroom.this);

        @Override
        protected Long doInBackground(String... strings) {
            // Set before the request, so a failed fetch counts as synced until the class changes.
            syncedWithAssignments = true;
            ListCourseWorkResponse courseWorkResponse = null;
            
            try {
                final String courseId = globals.classList.get(globals.currentClass.selectedIndex).classroomId;
                courseWorkResponse = classroom.courses().courseWork().list(courseId).setPageSize(0).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // A failed request and a response without coursework both end with a count of 0.
            List<CourseWork> courseWork = courseWorkResponse != null ? courseWorkResponse.getCourseWork() : null;
            if (courseWork != null) {
                int courseNum = 0;
                for (CourseWork work : courseWork) {
                    googleAssignmentTitles[courseNum] = work.getTitle().replace("\n", " ").replace("\r", " ");
                    googleAssignmentIds[courseNum] = work.getId();
                    
                    // CourseWork class extends GenericJson which implements Map<String, Object>
                    if (work.containsKey("associatedWithDeveloper")) {
                        googleAssignmentByApp[courseNum] = true;
                    } else {
                        googleAssignmentByApp[courseNum] = false;
                    }
                    courseNum++;
                }
                
                googleAssignmentCount = courseNum;
            } else {
                googleAssignmentCount = 0;
            }

            return 0L;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(0);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Long result) {
            // Dismisses the spinner and then maps seatingList entries to the fetched coursework
            // before redrawing.
            progressDialog.dismiss();

            linkAssignments();
            renderList();
        }
    }

    /**
     * Offers two items for class n: rename (id 0) and either add-link or remove-link (id 1),
     * depending on whether the class has a classroomId. The remove item is shown in red. Add needs
     * fetched courses; remove clears the id locally and in Firebase, then relinks and redraws.
     */
    public void showClassMenu(View view, final int n) {
        PopupMenu popup = new PopupMenu(this, view);

        String[] menuItems = new String[2];

        if (globals.classList.get(n).classroomId.equals("")) {
            menuItems[0] = getString(R.string.editClass);
            menuItems[1] = getString(R.string.classAdd);
        } else {
            menuItems[0] = getString(R.string.editClass);
            menuItems[1] = getString(R.string.classRemove);
        }

        for (int i = 0; i < menuItems.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems[i]);
        }

        if (!globals.classList.get(n).classroomId.equals("")) {
            MenuItem item = popup.getMenu().getItem(1);
            SpannableString spanString = new SpannableString(menuItems[1]);
            // The span colors the whole title red; its toString still equals the plain string, so
            // the title comparison in the click handler keeps working.
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == 0) {
                    showRenameDialog(n);
                }

                // The title text, not the item id, decides between add and remove, because both
                // use id 1.
                if (item.getTitle().toString().equals(getString(R.string.classAdd))) {
                    // With no fetched courses there is nothing to pick, so a warning is shown
                    // instead of the dialog.
                    if (googleClassroomCount > 0) {
                        pickClassroom(n);
                    } else {
                        showAlert(getString(R.string.warning), getString(R.string.classFail));
                    }
                }

                if (item.getTitle().toString().equals(getString(R.string.classRemove))) {
                    globals.classList.get(n).classroomId = "";

                    // Removes users/<uid>/classList/<class name>/classroomId so the unlink
                    // persists; the local field was already cleared above.
                    firebaseDatabase.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(n).name).child("classroomId").removeValue();
                    linkClassesToGoogle();
                    renderList();
                }

                return true;
            }
        });

        popup.show();
    }

    /**
     * The edit item (id 0) is always present; the match or unmatch item is added as id 1 only when
     * the current class is linked, chosen by whether student n has a classroomId.
     */
    public void showStudentMenu(View v, final int n) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] menuItems = new String[2];

        menuItems[0] = getString(R.string.chooseEdit);
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, menuItems[0]);

        if (!globals.classList.get(globals.currentClass.selectedIndex).classroomId.equals("")) {
            if (globals.termList.get(n).classroomId.equals("")) {
                menuItems[1] = getString(R.string.matchStudents);
                popup.getMenu().add(Menu.NONE, 1, Menu.NONE, menuItems[1]);
            } else {
                menuItems[1] = getString(R.string.unmatchStudent);
                popup.getMenu().add(Menu.NONE, 1, Menu.NONE, menuItems[1]);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == 0) {
                    // Opens EditStudent for an existing student, identified by the id from
                    // termList and passed with the same scale and deviceType.
                    Intent myIntent = new Intent(ManageClassroom.this, EditStudent.class);
                    myIntent.putExtra("scale", scale);
                    myIntent.putExtra("deviceType", deviceType);
                    myIntent.putExtra("newStudent", false);
                    myIntent.putExtra("sKey", globals.termList.get(n).id);
                    startActivity(myIntent);
                }

                // These titles were added as plain strings, so equals compares the text directly.
                if (item.getTitle().equals(getString(R.string.matchStudents))) {
                    pickStudentMatch(n);
                }

                if (item.getTitle().equals(getString(R.string.unmatchStudent))) {
                    // Unmatching clears the id in termList, removes classroomId and classroomByApp
                    // under users/<uid>/masterList/<student id>, and clears the first gradeList
                    // entry with the same id, so both in-memory lists agree.
                    globals.termList.get(n).classroomId = "";

                    DatabaseReference ref = firebaseDatabase.getReference("users/" + auth.getUid() + "/masterList/" + globals.termList.get(n).id);
                    ref.child("classroomId").removeValue();
                    ref.child("classroomByApp").removeValue();

                    // Find the matching student in gradeList using IntStream.range
                    int matchIndex = IntStream.range(0, globals.gradeList.size())
                            .filter(j -> globals.gradeList.get(j).id.equals(globals.termList.get(n).id)).findFirst().orElse(-1);
                    
                    if (matchIndex != -1) {
                        globals.gradeList.get(matchIndex).classroomId = "";
                    }
                    
                    linkStudents();
                    renderList();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * A single item toggles the link: assignmentAdd when the assignment has no classroomId,
     * otherwise the classRemove text, shown in red.
     */
    public void showAssignmentMenu(View v, final int n) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] menuItems = new String[1];

        if (globals.seatingList.get(n).classroomId.equals("")) {
            menuItems[0] = getString(R.string.assignmentAdd);
        } else {
            menuItems[0] = getString(R.string.classRemove);
        }

        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, menuItems[0]);
        
        if (!globals.seatingList.get(n).classroomId.equals("")) {
            MenuItem item = popup.getMenu().getItem(0);
            SpannableString spanString = new SpannableString(menuItems[0]);
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().toString().equals(getString(R.string.assignmentAdd))) {
                    pickAssignmentClassroom(n);
                }

                if (item.getTitle().toString().equals(getString(R.string.classRemove))) {
                    // Removal clears both fields locally and under users/<uid>/classInfo/<class
                    // name>/assignmentList/<assignment id>.
                    globals.seatingList.get(n).classroomId = "";
                    globals.seatingList.get(n).classroomByApp = false;

                    DatabaseReference ref = firebaseDatabase.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(n).id);

                    ref.child("classroomId").removeValue();
                    ref.child("classroomByApp").removeValue();

                    linkAssignments();
                    renderList();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Offers only the fetched coursework whose id no seatingList entry uses yet, so one coursework
     * links to at most one local assignment. For example, with Google ids A, B and C and B already
     * used, the dialog lists A and C, and choosing index 1 links C. Order objects are used only to
     * carry the title, id and by-app flag; with no candidates the dialog opens with just its
     * title.
     */
    public void pickAssignmentClassroom(final int n) {
        final List<Order> filteredList = new ArrayList<>();

        for (int l = 0; l < googleAssignmentCount; l++) {
            final int currentIndex = l;

            List<Order> matchedAssignments = globals.seatingList.stream().filter(a -> a.classroomId.equals(googleAssignmentIds[currentIndex])).collect(Collectors.toList());

            if (matchedAssignments.size() == 0) {
                Order newAssignment = new Order("", googleAssignmentTitles[l]);
                newAssignment.classroomId = googleAssignmentIds[l];
                newAssignment.classroomByApp = googleAssignmentByApp[l];
                filteredList.add(newAssignment);
            }
        }

        final String[] assignmentNames = new String[filteredList.size()];
        for (int j = 0; j < filteredList.size(); j++) {
            assignmentNames[j] = filteredList.get(j).title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alertAssignment));
        builder.setItems(assignmentNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen id and by-app flag are stored on assignment n and written under its
                // Firebase assignmentList node before relinking.
                globals.seatingList.get(n).classroomId = filteredList.get(which).classroomId;
                globals.seatingList.get(n).classroomByApp = filteredList.get(which).classroomByApp;

                DatabaseReference ref = firebaseDatabase.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(n).id);

                ref.child("classroomId").setValue(filteredList.get(which).classroomId);
                ref.child("classroomByApp").setValue(filteredList.get(which).classroomByApp);

                linkAssignments();
                renderList();
            }
        });
        
        builder.show();
    }

    /**
     * Builds the list of fetched courses not yet linked to any local class and shows them in a
     * dialog, or shows the noClasses warning when every course is already taken. ProductInfo
     * objects are used only to carry a course's name and id.
     */
    public void pickClassroom(final int n) {
        final List<ProductInfo> filteredList = new ArrayList<>();

        for (int l = 0; l < googleClassroomCount; l++) {
            final int currentIndex = l;

            // Use streams for filtering
            List<ProductInfo> matchList = globals.classList.stream().filter(a -> a.classroomId.equals(googleClassroomIds[currentIndex])).collect(java.util.stream.Collectors.toList());

            if (matchList.size() == 0) {
                ProductInfo newItem = new ProductInfo("", googleClassroomNames[currentIndex]);
                newItem.classroomId = googleClassroomIds[currentIndex];
                filteredList.add(newItem);
            }
        }

        if (filteredList.size() > 0) {
            final String[] classNames = new String[filteredList.size()];
            for (int j = 0; j < filteredList.size(); j++) {
                classNames[j] = filteredList.get(j).description;
            }

            final int finalN = n;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alertClass));
            builder.setItems(classNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    globals.classList.get(finalN).classroomId = filteredList.get(which).classroomId;
                    
                    DatabaseReference ref = firebaseDatabase.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(finalN).name);
                    // Writes classroomId under users/<uid>/classList/<class name>; the class name
                    // key is unchanged.
                    ref.child("classroomId").setValue(filteredList.get(which).classroomId);
                    
                    // A class still carrying its default description, class1A followed by a space
                    // and n+1 (for n = 2 the number is 3), takes the course name as its
                    // description, and that name is also saved as className.
                    if (globals.classList.get(finalN).description.equals(getString(R.string.class1A) + " " + (finalN + 1))) {
                        globals.classList.get(finalN).description = filteredList.get(which).description;
                        ref.child("className").setValue(filteredList.get(which).description);
                    }
                    
                    linkClassesToGoogle();
                    renderList();
                }
            });
            builder.show();

        } else {
            showAlert(getString(R.string.warning), getString(R.string.noClasses));
        }
    }

    /**
     * Lists every fetched Google student by name, including those already matched to another local
     * student. The chosen index maps straight into googleStudentIds, because the dialog items
     * follow the same order. With a count of 0 the dialog has only its title.
     */
    public void pickStudentMatch(final int n) {
        final String[] itemsArray = new String[googleStudentCount];

        for (int h = 0; h < googleStudentCount; h++) {
            itemsArray[h] = googleStudentNames[h];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final int finalN = n;
        builder.setTitle(getString(R.string.studentSync));
        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                globals.termList.get(finalN).classroomId = googleStudentIds[which];

                // Only classroomId is written under masterList/<student id>; the first gradeList
                // entry with the same id gets the same value so both lists match.
                DatabaseReference ref = firebaseDatabase.getReference("users/" + auth.getUid() + "/masterList/" + globals.termList.get(finalN).id);
                ref.child("classroomId").setValue(googleStudentIds[which]);

                // Find the matching student in gradeList using IntStream.range
                int matchIndex = IntStream.range(0, globals.gradeList.size())
                        .filter(j -> globals.gradeList.get(j).id.equals(globals.termList.get(finalN).id)).findFirst().orElse(-1);
                
                if (matchIndex != -1) {
                    globals.gradeList.get(matchIndex).classroomId = googleStudentIds[which];
                }

                linkStudents();
                renderList();
            }
        });
        builder.show();
    }

    /**
     * Edits the description of class n in a dialog with a 180 dp text field that is prefilled and
     * has its cursor at the end; the hint shows the default name pattern used by pickClassroom.
     * Save strips line breaks, stores the text locally and as className in Firebase, and redraws;
     * both buttons hide the keyboard.
     */
    public void showRenameDialog(final int n) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.editClass));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(margin * 2, margin, margin * 2, margin);

        int width = (int) (180 * scale);
        
        final EditText className = new EditText(this);
        className.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        className.setWidth(width);
        className.setText(globals.classList.get(n).description);
        className.setHint(getString(R.string.class1A) + " " + (n + 1));
        className.setSelection(className.getText().length());

        layout.addView(className);
        alert.setView(layout);

        alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The entry is not checked further, so an empty text is saved as given.
                String entry = className.getText().toString().replace("\n", "").replace("\r", "");
                globals.classList.get(n).description = entry;

                firebaseDatabase.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(n).name)
                        .child("className").setValue(entry);
                
                renderList();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(className.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(className.getWindowToken(), 0);
            }
        });

        alert.create().show();
    }

    /**
     * Shows a cancelable message dialog; the dismiss button needs no action because pressing it
     * closes the dialog.
     */
    public void showAlert(String title, String description) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title).setMessage(description).setCancelable(true).setPositiveButton(
                getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Lists every class with its index as the item id, so the chosen id is the new
     * currentClass.selectedIndex.
     */
    public void selectClassPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);

        for (int j = 0; j < globals.classList.size(); j++) {
            popup.getMenu().add(Menu.NONE, j, Menu.NONE, globals.classList.get(j).description);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                globals.currentClass.selectedIndex = item.getItemId();
                classNameView.setText(globals.classList.get(globals.currentClass.selectedIndex).description);
                
                // Student and assignment data belong to one course, so their flags and counts are
                // cleared; the course list belongs to the account and is kept. loadSyncedData then
                // reads the new class and fetches for the current mode.
                syncedWithStudents = false;
                syncedWithAssignments = false;
                googleStudentCount = 0;
                googleAssignmentCount = 0;
                
                loadSyncedData();
                return true;
            }
        });

        popup.show();
    }
}
