/*
 * Shows which students are at risk in three modes (attendance, grades and notes), lists them by
 * class or groups them by advisor section, and exports the current list as a PDF. onCreate builds
 * the views and starts loadClassData, which reads each class from Firebase in turn, lets
 * ClassDataHelper fill the GlobalVar lists, and appends the flagged students to the attendance,
 * grade and note row arrays before showSelectedPanel draws the list. Each threshold menu writes
 * the chosen value to GlobalVar.currentClass and to the user's settings node. It then calls
 * resetRows, which clears the arrays and restarts the load chain, and a generation counter makes
 * callbacks from an older chain stop. Export first builds HTML from the rows, or for the advisor
 * view from the sorted rows and section names left by the last drawing, then renders it in an
 * off-screen WebView for PdfExporter.
 */
package com.apps.ips.teacheraidepro4;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import models.ClassDataHelper;
import models.GradeCalculator;

/**
 * Activity state is kept in public fields shared by every method. The add*Rows methods fill the
 * row arrays and counts, the sort*BySection methods regroup them, and both the on-screen list
 * builders and the HTML builders read them afterwards.
 */
public class AtRiskStudents extends base.BaseActivity {
    public GlobalVar globals;
    /**
     * Used to build the per-user paths users/<uid>/settings and users/<uid>/classInfo/<class
     * name>, with the uid read from auth at each call.
     */
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Set from isSubscribed(). Together with isLicensed it decides whether exported HTML carries
     * the watermark, which is added only when both are false.
     */
    public boolean isDemo;
    public boolean isLicensed;
    /**
     * Pixels per dp, passed in by the caller as the "scale" extra. Every dp size in this class is
     * multiplied by it, so 5 dp at scale 2.0 becomes 10 px.
     */
    public float screenScale;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen width in dp. Below 600 the bottom navigation picks the mode and from 600 the
     * segmented buttons do. From 900 the settings panel moves into a fixed side column.
     */
    public int screenWidthDp;
    /**
     * Base padding unit of 5 dp converted to pixels; the paddings throughout are multiples of it.
     */
    public int spacingUnit;
    /**
     * The bottom navigation and modeToggle are two controls for the same mode choice, and onStart
     * and onResume keep exactly one of them visible depending on width.
     */
    public BottomNavigationView bottomNav;
    public MaterialButtonToggleGroup modeToggle;
    public MaterialButtonToggleGroup viewTypeToggle;
    public LinearLayout optionsContainer;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    public int privateMode = 0;
    public Toolbar toolbar;
    public LinearLayout rootLayout;
    public LinearLayout contentLayout;
    public LinearLayout reportContainer;
    public LinearLayout listLayout;
    /**
     * Overlay from the latest showHelp call. It stays null until help is first opened, and the
     * help button hides it only while isHelpOpen is true.
     */
    public LinearLayout helpOverlay;
    public TypedValue selectableBackground;
    /**
     * Number of advisor groups drawn by the last show*ByAdvisor call, including the no-section
     * group. The advisor HTML builders loop over exactly this many entries of sectionNames.
     */
    public int groupCount;
    /**
     * Indexed by position in GlobalVar.classList. addAttendanceRows sets
     * attendanceCountsPerClass[k] to the number of students it listed for class k.
     */
    public int[] attendanceCountsPerClass;
    public int[] gradeCountsPerClass;
    public int[] noteCountsPerClass;
    /**
     * Indexed by position in GlobalVar.eventList, plus one last slot for rows whose advisor is
     * empty; the sort*BySection methods fill them.
     */
    public int[] attendanceSectionCounts;
    public int[] gradeSectionCounts;
    public int[] noteSectionCounts;
    /**
     * Holds "Attendance", "Grades" or "Notes". showSelectedPanel, generateReport and exportPdf
     * treat any value other than the first two as Notes.
     */
    public String reportMode;
    /**
     * Section names in the order the advisor view drew them, with an empty string standing for the
     * no-section group. It holds at most 30 entries.
     */
    public String[] sectionNames = new String[30];
    /**
     * "class" lists students under each class. Any other value, set here as "advisor", groups them
     * by advisor section.
     */
    public String viewType = "class";

    //Attendance Panel
    public LinearLayout attendancePanel;
    public TextView  attendanceMissingView;
    public TextView tardyEquivalentView;
    public TextView absentView1;
    public TextView absentView2;
    public TextView tardyView1;
    public TextView tardyView2;

    //Grades Panel
    public LinearLayout gradesPanel;
    public TextView assignmentMissingView;
    public TextView missingSymbolView1;
    public TextView missingSymbolView2;
    public TextView percentView;

    //Notes Panel
    public LinearLayout notesPanel;
    public TextView improvementView;

    //Data Rows
    public int maxRows = 500;
    /**
     * attendanceCount is the number of rows filled in attendanceRows. sortedAttendanceCount is the
     * number sortAttendanceBySection copied, which is lower when a row's advisor names no section.
     */
    public int attendanceCount;
    public int sortedAttendanceCount;
    public int gradeCount;
    public int sortedGradeCount;
    public int noteCount;
    public int sortedNoteCount;
    public String[][] attendanceRows = new String[maxRows][6];  //firstName, lastName, class, absences, tardies, section
    public String[][] sortedAttendanceRows = new String [maxRows][6];
    /**
     * Grade rows use column 3 for the number of missing-symbol matches and column 4 for the
     * formatted percent or "---".
     */
    public String[][] gradeRows = new String[maxRows][6];
    public String[][] sortedGradeRows = new String[maxRows][6];
    /**
     * Note rows use column 3 for the count of notes whose fourth field is "N". addNoteRows does
     * not write column 4.
     */
    public String[][] noteRows = new String[maxRows][6];
    public String[][] sortedNoteRows = new String[maxRows][6];

    /**
     * True while the overlay from showHelp is visible. The help menu button and a tap on the
     * overlay both read it to toggle the overlay.
     */
    public boolean isHelpOpen = false;
    public int defaultLimit = 20;
    /**
     * HTML text written by each build*Html method just before it calls exportPdf, which loads it
     * into the WebView.
     */
    public String htmlContent;
    /**
     * Comes from the "deviceType" extra. "ltablet" and "mtablet" may rotate, and "phone" gets a
     * smaller help title.
     */
    public String deviceType;
    /**
     * Set by checkDocsApp right before the PDF viewer intent is built. When it is true the intent
     * is pinned to that package.
     */
    public boolean hasDocsApp;
    public boolean docsLookupDone;
    /**
     * Incremented by resetRows. Each loadClassData callback compares the value it captured with
     * the current one and stops on a mismatch, so only the newest chain of reads adds rows.
     */
    private int loadGeneration = 0;

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a GlobalVar; the cast throws ClassCastException
        // otherwise.
        globals = (GlobalVar)getApplicationContext();
        isDemo = globals.isSubscribed();
        isLicensed = globals.isPurchased();
        preferences = getSharedPreferences("UserDB",privateMode);
        preferencesEditor = preferences.edit();
        // Initialize Firebase
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        // Sized from the class list at creation, so every class index passed to addAttendanceRows
        // and addNoteRows must be below this size.
        attendanceCountsPerClass = new int[GlobalVar.classList.size()];
        gradeCountsPerClass = new int[GlobalVar.classList.size()];
        noteCountsPerClass = new int[GlobalVar.classList.size()];

        // One slot per section, plus a last slot for rows with no advisor.
        attendanceSectionCounts = new int[GlobalVar.eventList.size() + 1];
        gradeSectionCounts = new int[GlobalVar.eventList.size() + 1];
        noteSectionCounts = new int[GlobalVar.eventList.size() + 1];

        selectableBackground = new TypedValue();
        // Resolves the borderless ripple attribute so the clickable value TextViews in the panels
        // can use its resource id as their background.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBackground,true);

        // The launching intent must carry "scale", "deviceType" and "mode". A missing bundle or
        // deviceType throws NullPointerException here or at the orientation check.
        Bundle bundle = getIntent().getExtras();
        screenScale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");
        // After a configuration change the saved mode and view type override the intent, so
        // rotating keeps the user's choice. A fresh start always opens the class view.
        if (savedInstanceState != null) {
            reportMode = savedInstanceState.getString("mode");
            viewType = savedInstanceState.getString("viewType");
        }else{
            reportMode = bundle.getString("mode");
            viewType = "class";
        }

        // Only the two tablet types may rotate; every other device type is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Example: 1080 px at scale 2.625 gives 1080 / 2.625 = 411.4, truncated to 411 dp.
        screenWidthDp = (int) (screenWidth / screenScale);
        spacingUnit = (int) (5 * screenScale);

        setContentView(R.layout.activity_at_risk_students);
        // Root Layout
        rootLayout = findViewById(R.id.atriskGroup);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMetallicSilver));
        bottomNav.setElevation(60);
        bottomNav.inflateMenu(R.menu.at_risk_nav_menu);
        // Each item sets reportMode and the toolbar title, then redraws through showSelectedPanel.
        // Returning true keeps the tapped item shown as selected.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.attendanceBtn) {            //attendance view
                    reportMode = "Attendance";
                    getSupportActionBar().setTitle(getString(R.string.atrisk_student_attendance_button_text_string));
                    showSelectedPanel();
                    return true;
                } else if (itemId == R.id.gradesBtn) {        //grades view
                    reportMode = "Grades";
                    getSupportActionBar().setTitle(getString(R.string.atrisk_student_grades_button_text));
                    showSelectedPanel();
                    return true;
                } else if (itemId == R.id.notesBtn) {        //notes view
                    reportMode = "Notes";
                    getSupportActionBar().setTitle(getString(R.string.atrisk_student_notes_button_text));
                    showSelectedPanel();
                    return true;
                }
                return true;
            }
        });

        // Segmented mode buttons, shown instead of the bottom navigation on wide screens
        modeToggle = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);
        modeToggle.setGravity(Gravity.CENTER);
        // Single selection plus required selection keep exactly one mode button checked, and the
        // user cannot uncheck the current one.
        modeToggle.setSingleSelection(true);
        modeToggle.setSelectionRequired(true);
        // Buttons
        MaterialButton attendanceBtn = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        attendanceBtn.setText(getString(R.string.attendance_title));
        // The ids 10, 20 and 30 are how the checked listener, onStart and onResume tell the three
        // mode buttons apart.
        attendanceBtn.setId(10);
        MaterialButton gradesBtn = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        gradesBtn.setText(getString(R.string.grades_string));
        gradesBtn.setId(20);
        MaterialButton notesBtn = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        notesBtn.setText(getString(R.string.notes_string));
        notesBtn.setId(30);

        modeToggle.addView(attendanceBtn);
        modeToggle.addView(gradesBtn);
        modeToggle.addView(notesBtn);
        // Listener
        modeToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // Only the newly checked button acts. The unchecked event fired for the previously
            // checked button fails the isChecked test.
            if (isChecked) {
                if (checkedId == 10){
                    reportMode = "Attendance";
                    getSupportActionBar().setTitle(getString(R.string.atrisk_student_attendance_button_text_string));
                    showSelectedPanel();
                }
                if(checkedId == 20){
                    reportMode = "Grades";
                    getSupportActionBar().setTitle(getString(R.string.atrisk_student_grades_button_text));
                    showSelectedPanel();
                }
                if(checkedId == 30){
                    reportMode = "Notes";
                    getSupportActionBar().setTitle(getString(R.string.atrisk_student_notes_button_text));
                    showSelectedPanel();
                }
            }
        });

        // Content Layout
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        reportContainer = new LinearLayout(this);
        reportContainer.setOrientation(LinearLayout.VERTICAL);
        reportContainer.setGravity(Gravity.CENTER);
        reportContainer.setElevation(10);

        // Only listLayout scrolls. The settings panel and the toggles sit outside the ScrollView
        // in both layouts.
        ScrollView scrollView = new ScrollView(this);
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        listLayout.setGravity(Gravity.CENTER);
        listLayout.setPadding(spacingUnit * 2, spacingUnit, spacingUnit * 2, spacingUnit);
        listLayout.setClipToPadding(false);
        scrollView.addView(listLayout);
        // Toolbar
        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        // From here on getSupportActionBar returns this toolbar, and the mode listeners use it to
        // set the title.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // applyWindowInsets pushes the toolbar down by the top system bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> applyWindowInsets(v, windowInsets));
        rootLayout.addView(toolbar);

        // Dark status bar icons in day mode
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The light-status-bar flag is added only in day mode, giving dark icons on the white
        // status bar set below. Night mode leaves the flags untouched.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
            newUiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));

        LinearLayout.LayoutParams btnGroupLayout1;
        LinearLayout.LayoutParams btnGroupLayout2;
        btnGroupLayout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        btnGroupLayout1.gravity = Gravity.CENTER;
        btnGroupLayout1.weight = 2;
        btnGroupLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        btnGroupLayout2.gravity = Gravity.CENTER;
        btnGroupLayout2.weight = 1;

        // Segmented view type buttons
        viewTypeToggle = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);
        viewTypeToggle.setGravity(Gravity.CENTER);
        viewTypeToggle.setSingleSelection(true);
        viewTypeToggle.setSelectionRequired(true);
        // Buttons
        MaterialButton classBtn = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        classBtn.setText(getString(R.string.class_prompt_string));
        // Ids 1 and 2 identify the class and advisor buttons in the listener below and in onStart
        // and onResume.
        classBtn.setId(1);
        MaterialButton advisorBtn = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        advisorBtn.setText(getString(R.string.advisor_string));
        advisorBtn.setId(2);

        viewTypeToggle.addView(classBtn);
        viewTypeToggle.addView(advisorBtn);
        // Listener
        viewTypeToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // Switching view type redraws the list for the current mode. The advisor branch of
            // showSelectedPanel also re-sorts the rows first.
            if (isChecked) {
                if(checkedId == 1){
                    viewType = "class";
                    showSelectedPanel();
                }
                if(checkedId == 2){
                    viewType = "advisor";
                    showSelectedPanel();
                }
            }
        });

        //Button Components
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        buttons.setPadding(spacingUnit, spacingUnit * 2, spacingUnit, 0);
        buttons.addView(viewTypeToggle);
        buttons.addView(modeToggle);

        // Hint View
        optionsContainer = new LinearLayout(this);
        optionsContainer.setPadding(0, spacingUnit * 6, 0, spacingUnit);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(20);
        background.setColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));

        TextView hintText = new TextView(this);
        hintText.setTextColor(Color.WHITE);
        hintText.setBackground(background);
        hintText.setPadding(spacingUnit * 2, spacingUnit * 2, spacingUnit * 2, spacingUnit * 2);
        hintText.setText(getString(R.string.update_atrisk_settings_string));
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        optionsContainer.addView(hintText);

        // Each of the three panels is built once here from GlobalVar.currentClass.
        // showSelectedPanel later only moves them in and out of reportContainer.
        buildAttendancePanel();
        buildGradesPanel();
        buildNotesPanel();

        LinearLayout contentScreen = new LinearLayout(this);
        contentScreen.setOrientation(LinearLayout.HORIZONTAL);
        contentScreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Under 900 dp the settings panel is stacked above the toggles and the list. At 900 dp or
        // more it becomes a 400 dp column to their left.
        if (screenWidthDp<900) {
            contentLayout.addView(reportContainer);
            contentLayout.addView(buttons);
            contentLayout.addView(scrollView);
            rootLayout.addView(contentLayout);
        }else{
            // Settings panel in a fixed-width column beside the list
            attendancePanel.setElevation(0);
            gradesPanel.setElevation(0);
            int panelWidth = (int) (400 * screenScale);
            reportContainer.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            reportContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCardBackground));
            reportContainer.setElevation(5);

            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            contentLayout.addView(buttons);
            contentLayout.addView(scrollView);

            contentScreen.addView(reportContainer);
            contentScreen.addView(contentLayout);

            rootLayout.addView(contentScreen);
        }
        // The counts start at zero before the first chain of class reads begins appending rows.
        attendanceCount = 0;
        gradeCount = 0;
        noteCount = 0;

        // Reads class 0, then each following class in turn, and the last read calls
        // showSelectedPanel. The class list must hold at least one class, since index 0 is read
        // without a check.
        loadClassData(0);
    }

    /**
     * Sets the view's top margin to the top inset of the system bars, so a 24 px status bar gives
     * a 24 px margin. The view must have margin layout params, which holds for the toolbar inside
     * the LinearLayout rootLayout. Returning CONSUMED stops these insets from being dispatched
     * further.
     */
    public static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets imeType = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = insets.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Checks the toggle buttons that match viewType and reportMode. A state change fires the
     * toggle or navigation listener, which sets the title and calls showSelectedPanel, so the
     * right panel is shown even before the class reads finish. The list is drawn again when the
     * last class loads.
     */
    @Override
    public void onStart(){
        super.onStart();
        if (viewType.equals("class"))
            viewTypeToggle.check(1);
        else
            viewTypeToggle.check(2);
        // Below 600 dp the bottom navigation is the mode control, and setSelectedItemId calls its
        // item listener just as a tap would.
        if (screenWidthDp>=600){
            modeToggle.setVisibility(View.VISIBLE);
            bottomNav.setVisibility(View.GONE);
            if (reportMode.equals("Attendance"))
                modeToggle.check(10);
            else {
                if (reportMode.equals("Grades"))
                    modeToggle.check(20);
                else
                    modeToggle.check(30);
            }
        }else{
            modeToggle.setVisibility(View.GONE);
            bottomNav.setVisibility(View.VISIBLE);
            if (reportMode.equals("Attendance"))
                bottomNav.setSelectedItemId(R.id.attendanceBtn);
            else {
                if (reportMode.equals("Grades"))
                    bottomNav.setSelectedItemId(R.id.gradesBtn);
                else
                    bottomNav.setSelectedItemId(R.id.notesBtn);
            }
        }
    }

    /**
     * On wide screens it repeats the toggle checks so the segmented buttons match the stored state
     * after returning to the activity. On narrow screens it only makes the bottom navigation the
     * visible control.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (screenWidthDp>=600) {
            modeToggle.setVisibility(View.VISIBLE);
            bottomNav.setVisibility(View.GONE);
            if (viewType.equals("class"))
                viewTypeToggle.check(1);
            else
                viewTypeToggle.check(2);
            if (reportMode.equals("Attendance"))
                modeToggle.check(10);
            else {
                if (reportMode.equals("Grades"))
                    modeToggle.check(20);
                else
                    modeToggle.check(30);
            }
        }else{
            modeToggle.setVisibility(View.GONE);
            bottomNav.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Saves the two choices that onCreate reads back from savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mode", reportMode);
        outState.putString("viewType", viewType);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.at_risk, menu);
        return true;
    }

    /**
     * Tints the help icon with the primary text colour by multiplying its pixels with that colour.
     */
    @SuppressLint({"MissingSuperCall", "ResourceType"})
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.logbtn).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryText), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Up closes the activity, the report item builds and exports the PDF, and the help item opens
     * or hides the overlay. Every event is still passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.gnrt) {
            generateReport();
        } else if (id == R.id.logbtn) {
            if (!isHelpOpen){
                showHelp();
            }else{
                helpOverlay.setVisibility(View.GONE);
                isHelpOpen = false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each opening adds a new overlay over the whole content with addContentView. Closing it, by a
     * tap or by the help button, only hides it. Wide screens inset the text by a fifth of the
     * screen width on each side, so a 2000 px screen gets 400 px on each side.
     */
    public void showHelp(){
        isHelpOpen = true;
        LinearLayout.LayoutParams helpLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        helpOverlay = new LinearLayout(this);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparentBackground));
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOverlay.setVisibility(View.GONE);
                isHelpOpen = false;
            }
        });
        TextView title = new TextView(this);
        title.setText(getString(R.string.atris_help_string));
        title.setTextColor(Color.WHITE);
        if (deviceType.equals("phone"))
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        else
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (screenWidthDp<900)
            helpOverlay.setPadding(spacingUnit * 2, spacingUnit * 12, spacingUnit * 2, spacingUnit);
        else
            helpOverlay.setPadding(screenWidth/5, spacingUnit * 12, screenWidth/5, spacingUnit);
        Button link = new Button(this);
        link.setText(getString(R.string.learn_button_string));
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed web link with ACTION_VIEW in whichever app handles it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=Rq0TBwSCNZ0"));
                startActivity(browserIntent);
            }
        });
        helpOverlay.addView(title);
        helpOverlay.addView(link);
        addContentView(helpOverlay, helpLayout);
    }

    /**
     * Builds the attendance settings card with a total threshold, two absence codes, a
     * tardies-per-absence ratio and two tardy codes. Each value view shows GlobalVar.currentClass
     * as it is now. A tap opens showNumberMenu or showStudentMenu with a key, and that menu's
     * listener updates this same view.
     */
    public void buildAttendancePanel(){
        // Labels are 180 dp wide on screens under 360 dp and 220 dp otherwise.
        int panelWidth = (int) (screenWidthDp < 360 ? 180 * screenScale : 220 * screenScale);
        attendancePanel = new LinearLayout(this);
        attendancePanel.setOrientation(LinearLayout.VERTICAL);
        attendancePanel.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCardBackground));
        attendancePanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText(getString(R.string.attendance_settings_prompt_string));
        title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setWidth(panelWidth);
        title.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        LinearLayout missing = new LinearLayout(this);
        missing.setOrientation(LinearLayout.HORIZONTAL);
        missing.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView missingInstructions = new TextView(this);
        // The " >=" suffix reflects the test in addAttendanceRows: a student is listed when the
        // weighted count reaches this value.
        missingInstructions.setText(getString(R.string.atrisk_attendance_missing_prompt_string) + " >=");
        missingInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        missingInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        missingInstructions.setWidth(panelWidth);

        attendanceMissingView = new TextView(this);
        attendanceMissingView.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        attendanceMissingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        attendanceMissingView.setPadding(spacingUnit * 3, 0, spacingUnit * 3, 0);
        attendanceMissingView.setClickable(true);
        attendanceMissingView.setBackgroundResource(selectableBackground.resourceId);
        attendanceMissingView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showNumberMenu(attendanceMissingView,"AttendanceMissingInt");
            }
        });
        attendanceMissingView.setText("" + GlobalVar.currentClass.attendanceMissingInt);
        missing.addView(missingInstructions);
        missing.addView(attendanceMissingView);

        // The first code column is 60 dp wide and the second is 80 dp wide, for both absences and
        // tardies.
        int absentWidth = (int) (60 * screenScale);
        int absentWidth2 = (int) (80 * screenScale);

        LinearLayout absent = new LinearLayout(this);
        absent.setOrientation(LinearLayout.HORIZONTAL);
        absent.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView absentInstructions = new TextView(this);
        absentInstructions.setText(getString(R.string.absent_prompt_string));
        absentInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        absentInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        absentInstructions.setWidth(panelWidth);

        absentView1 = new TextView(this);
        absentView1.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        absentView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        absentView1.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);
        absentView1.setWidth(absentWidth);
        absentView1.setClickable(true);
        absentView1.setBackgroundResource(selectableBackground.resourceId);
        absentView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentMenu(absentView1,"attendanceAbsent1");
            }
        });
        absentView1.setText(GlobalVar.currentClass.absent1);

        absentView2 = new TextView(this);
        absentView2.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        absentView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        absentView2.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);
        absentView2.setWidth(absentWidth2);
        absentView2.setClickable(true);
        absentView2.setBackgroundResource(selectableBackground.resourceId);
        absentView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentMenu(absentView2,"attendanceAbsent2");
            }
        });

        // An empty second code means no second code is in use, and it is shown with the None
        // label.
        if(GlobalVar.currentClass.absent2.equals(""))
            absentView2.setText(getString(R.string.atrisk_none_string));
        else
            absentView2.setText(GlobalVar.currentClass.absent2);
        absent.addView(absentInstructions);
        absent.addView(absentView1);
        absent.addView(absentView2);

        LinearLayout tardyEquivalent = new LinearLayout(this);
        tardyEquivalent.setOrientation(LinearLayout.HORIZONTAL);
        tardyEquivalent.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView tardyEquivalentInstructions = new TextView(this);
        tardyEquivalentInstructions.setText(getString(R.string.atrisk_tardy_equivalent_string));
        tardyEquivalentInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        tardyEquivalentInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tardyEquivalentInstructions.setWidth(panelWidth);

        tardyEquivalentView = new TextView(this);
        tardyEquivalentView.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        tardyEquivalentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tardyEquivalentView.setPadding(spacingUnit * 3, 0, spacingUnit * 3, 0);
        tardyEquivalentView.setClickable(true);
        tardyEquivalentView.setBackgroundResource(selectableBackground.resourceId);
        tardyEquivalentView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showNumberMenu(tardyEquivalentView,"AttendanceTardyEquivalent");
            }
        });
        // This is the number of tardies that count as one absence in addAttendanceRows.
        tardyEquivalentView.setText("" + GlobalVar.currentClass.attendanceTardyEquivalent);
        tardyEquivalent.addView(tardyEquivalentInstructions);
        tardyEquivalent.addView(tardyEquivalentView);

        LinearLayout tardy = new LinearLayout(this);
        tardy.setOrientation(LinearLayout.HORIZONTAL);
        tardy.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView tardyInstructions = new TextView(this);
        tardyInstructions.setText(getString(R.string.tardy_string));
        tardyInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        tardyInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tardyInstructions.setWidth(panelWidth);

        tardyView1 = new TextView(this);
        tardyView1.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        tardyView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tardyView1.setWidth(absentWidth);
        tardyView1.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);
        tardyView1.setClickable(true);
        tardyView1.setBackgroundResource(selectableBackground.resourceId);
        tardyView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentMenu(tardyView1,"attendanceTardy1");
            }
        });
        tardyView1.setText(GlobalVar.currentClass.tardy1);

        tardyView2 = new TextView(this);
        tardyView2.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        tardyView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tardyView2.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);
        tardyView2.setWidth(absentWidth2);
        tardyView2.setClickable(true);
        tardyView2.setBackgroundResource(selectableBackground.resourceId);
        tardyView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentMenu(tardyView2,"attendanceTardy2");
            }
        });
        if(GlobalVar.currentClass.tardy2.equals(""))
            tardyView2.setText(getString(R.string.atrisk_none_string));
        else
            tardyView2.setText(GlobalVar.currentClass.tardy2);
        tardy.addView(tardyInstructions);
        tardy.addView(tardyView1);
        tardy.addView(tardyView2);

        attendancePanel.addView(title);
        attendancePanel.addView(missing);
        attendancePanel.addView(absent);
        attendancePanel.addView(tardyEquivalent);
        attendancePanel.addView(tardy);

    }

    /**
     * Builds the grades card with the missing-assignment threshold, the two missing symbols and
     * the percent ceiling. addGradeRows lists a student when either the symbol count reaches the
     * threshold or the overall percent is below the ceiling.
     */
    public void buildGradesPanel(){
        int panelWidth = (int) (220 * screenScale);
        gradesPanel = new LinearLayout(this);
        gradesPanel.setOrientation(LinearLayout.VERTICAL);
        gradesPanel.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCardBackground));
        gradesPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        TextView title = new TextView(this);
        title.setText(getString(R.string.grade_settings_prompt_string));
        title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setWidth(panelWidth);
        title.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        LinearLayout assignmentMissing = new LinearLayout(this);
        assignmentMissing.setOrientation(LinearLayout.HORIZONTAL);
        assignmentMissing.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView assignmentMissingInstructions = new TextView(this);
        assignmentMissingInstructions.setText(getString(R.string.assignment_missing_prompt_string) + " >=");
        assignmentMissingInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        assignmentMissingInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        assignmentMissingInstructions.setWidth(panelWidth);
        assignmentMissingView = new TextView(this);
        assignmentMissingView.setText(Integer.toString(GlobalVar.currentClass.assignmentMissingInt));
        assignmentMissingView.setPadding(spacingUnit * 8, 0, spacingUnit * 8, 0);
        assignmentMissingView.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        assignmentMissingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        assignmentMissingView.setClickable(true);
        assignmentMissingView.setBackgroundResource(selectableBackground.resourceId);
        assignmentMissingView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showNumberMenu(assignmentMissingView,"AssignmentMissingInt");
            }
        });
        assignmentMissing.addView(assignmentMissingInstructions);
        assignmentMissing.addView(assignmentMissingView);

        LinearLayout missingSymbols = new LinearLayout(this);
        missingSymbols.setOrientation(LinearLayout.HORIZONTAL);
        missingSymbols.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView missingSymbolsInstructions = new TextView(this);
        missingSymbolsInstructions.setText(getString(R.string.missing_symbol_string));
        missingSymbolsInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        missingSymbolsInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        missingSymbolsInstructions.setWidth(panelWidth);

        LinearLayout symbolList = new LinearLayout(this);
        symbolList.setOrientation(LinearLayout.VERTICAL);
        missingSymbolView1 = new TextView(this);
        missingSymbolView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        missingSymbolView1.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        missingSymbolView1.setPadding(spacingUnit * 2, spacingUnit, spacingUnit * 2, spacingUnit);
        missingSymbolView1.setClickable(true);
        missingSymbolView1.setBackgroundResource(selectableBackground.resourceId);
        missingSymbolView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentMenu(missingSymbolView1,"missing1");
            }
        });

        // Stored symbol codes map to labels: "MISSING", "ABSENT", "" for no grade and "None". Any
        // other stored value leaves the view blank.
        if (GlobalVar.currentClass.missingSymbol1.equals("MISSING"))
            missingSymbolView1.setText(getString(R.string.missing_string));
        else if (GlobalVar.currentClass.missingSymbol1.equals("ABSENT"))
            missingSymbolView1.setText(getString(R.string.absent_string));
        else if (GlobalVar.currentClass.missingSymbol1.equals(""))
            missingSymbolView1.setText(getString(R.string.no_grade_string));
        else if (GlobalVar.currentClass.missingSymbol1.equals("None"))
            missingSymbolView1.setText(getString(R.string.atrisk_none_string));

        missingSymbolView2 = new TextView(this);
        missingSymbolView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        missingSymbolView2.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        missingSymbolView2.setPadding(spacingUnit * 2, spacingUnit, spacingUnit * 2, spacingUnit);
        missingSymbolView2.setClickable(true);
        missingSymbolView2.setBackgroundResource(selectableBackground.resourceId);

        missingSymbolView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentMenu(missingSymbolView2,"missing2");
            }
        });
        if (GlobalVar.currentClass.missingSymbol2.equals("MISSING"))
            missingSymbolView2.setText(getString(R.string.missing_string));
        else if (GlobalVar.currentClass.missingSymbol2.equals("ABSENT"))
            missingSymbolView2.setText(getString(R.string.absent_string));
        else if (GlobalVar.currentClass.missingSymbol2.equals(""))
            missingSymbolView2.setText(getString(R.string.no_grade_string));
        else if (GlobalVar.currentClass.missingSymbol2.equals("None"))
            missingSymbolView2.setText(getString(R.string.atrisk_none_string));

        symbolList.addView(missingSymbolView1);
        symbolList.addView(missingSymbolView2);

        missingSymbols.addView(missingSymbolsInstructions);
        missingSymbols.addView(symbolList);

        LinearLayout percentages = new LinearLayout(this);
        percentages.setOrientation(LinearLayout.HORIZONTAL);
        percentages.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView percentagesInstructions = new TextView(this);
        percentagesInstructions.setText(getString(R.string.class_grades_string) + " <=");
        percentagesInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        percentagesInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        percentagesInstructions.setWidth(panelWidth);

        percentView = new TextView(this);
        percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        percentView.setPadding(spacingUnit * 4, 0, spacingUnit * 4, 0);
        percentView.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        percentView.setClickable(true);
        percentView.setBackgroundResource(selectableBackground.resourceId);
        percentView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showNumberMenu(percentView,"PercentInt");
            }
        });
        // Shown with a percent sign; the stored value is the plain integer.
        percentView.setText(GlobalVar.currentClass.gradePercentInt + "%");
        percentages.addView(percentagesInstructions);
        percentages.addView(percentView);

        gradesPanel.addView(title);
        gradesPanel.addView(assignmentMissing);
        gradesPanel.addView(missingSymbols);
        gradesPanel.addView(percentages);
    }

    /**
     * Builds the notes card with its one setting, the number of notes with fourth field "N" that
     * lists a student. The label width is 220 dp on screens under 360 dp and 240 dp otherwise.
     */
    public void buildNotesPanel(){
        int panelWidth = (int) (screenWidthDp<360 ? 220 * screenScale : 240 * screenScale);
        notesPanel = new LinearLayout(this);
        notesPanel.setOrientation(LinearLayout.VERTICAL);
        notesPanel.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCardBackground));
        notesPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText(getString(R.string.comment_settings_prompt_string));
        title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setWidth(panelWidth);
        title.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        LinearLayout improvement = new LinearLayout(this);
        improvement.setOrientation(LinearLayout.HORIZONTAL);
        improvement.setPadding(spacingUnit,spacingUnit,spacingUnit,spacingUnit);

        TextView improvementInstructions = new TextView(this);
        improvementInstructions.setText(getString(R.string.atrisk_improvements_string) + " >=");
        improvementInstructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        improvementInstructions.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
        improvementInstructions.setWidth(panelWidth);

        improvementView = new TextView(this);
        improvementView.setTextColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
        improvementView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        improvementView.setPadding(spacingUnit * 3, 0, spacingUnit * 3, 0);
        improvementView.setClickable(true);
        improvementView.setBackgroundResource(selectableBackground.resourceId);
        improvementView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showNumberMenu(improvementView,"ImprovementNoteInt");
            }
        });
        improvementView.setText("" + GlobalVar.currentClass.improvementNoteInt);
        improvement.addView(improvementInstructions);
        improvement.addView(improvementView);

        notesPanel.addView(title);
        notesPanel.addView(improvement);
    }

    /**
     * Builds a popup of choices for the setting named by key and applies the one picked. The
     * absence and tardy code menus list GlobalVar.noteList codes but leave out the code chosen for
     * the partner setting, so a pair never holds the same code, and the second code of each pair
     * also offers None. The missing-symbol menus offer fixed labels minus the partner's choice.
     * Menu item ids are indices into options, and the listener reads the choice back from that
     * array.
     */
    public void showStudentMenu(View v, String key){
        String[] options;
        if (key.equals("attendanceAbsent1")){
            int count = 0;
            // This loop leaves count equal to noteList.size().
            for (int i=0; i<GlobalVar.noteList.size(); i++) {
                count+=1;
            }
            // The size assumes that absent2 equals at most one code in noteList. The
            // fill loop below writes one slot for each name that differs from absent2.
            if (GlobalVar.noteList.stream().anyMatch(note -> note.code.equals(GlobalVar.currentClass.absent2))) {
                count-=1;
            }
            // Example: codes A, B and C with absent2 = B give a count of 2 and the options A and
            // C.
            options = new String[count];
            int[] optionIDList = new int[count];
            int k=0;
            for(int i=0; i<GlobalVar.noteList.size(); i++){
                if (!GlobalVar.currentClass.absent2.equals(GlobalVar.noteList.get(i).code)) {
                    options[k] = GlobalVar.noteList.get(i).code;
                    optionIDList[k] = i;
                    k+=1;
                }
            }
        }else if (key.equals("attendanceAbsent2")) {
            // Example: codes A, B and C with absent1 = A set match to true, so count stays 3 and
            // the options are None, B and C. If absent1 is none of the codes, count becomes 4 and
            // the options are None, A, B and C.
            int count = GlobalVar.noteList.size();
            boolean match = false;
            for (int i = 0; i < GlobalVar.noteList.size(); i++) {
                if (GlobalVar.noteList.get(i).code.equals(GlobalVar.currentClass.absent1)) {
                    match = true;
                }
            }
            if (!match) {
                count += 1;
                options = new String[count];
                int[] optionIDList = new int[count];
                // None is always the first option, with id -1, and the listener stores it as an
                // empty code.
                options[0] = getString(R.string.atrisk_none_string);
                optionIDList[0] = -1;
                int k = 1;
                for (int i = 0; i < GlobalVar.noteList.size(); i++) {
                    if (!GlobalVar.noteList.get(i).code.equals(GlobalVar.currentClass.absent1)) {
                        options[k] = GlobalVar.noteList.get(i).code;
                        optionIDList[k] = i;
                        k += 1;
                    }
                }
            } else {
                options = new String[count];
                int[] optionIDList = new int[count];
                options[0] = getString(R.string.atrisk_none_string);
                optionIDList[0] = -1;
                int k = 1;
                for (int i = 0; i < GlobalVar.noteList.size(); i++) {
                    if (!GlobalVar.noteList.get(i).code.equals(GlobalVar.currentClass.absent1)){
                        options[k] = GlobalVar.noteList.get(i).code;
                        optionIDList[k] = i;
                        k += 1;
                    }
                }
            }
        }else if (key.equals("attendanceTardy1")){
            // Follows the same rule as the first absence code, leaving out the current second
            // tardy code.
            int count = 0;
            for (int i=0; i<GlobalVar.noteList.size(); i++) {
                count+=1;
            }
            if (GlobalVar.noteList.stream().anyMatch(note -> note.code.equals(GlobalVar.currentClass.tardy2))) {
                count-=1;
            }
            options = new String[count];
            int[] optionIDList = new int[count];
            int k=0;
            for(int i=0; i<GlobalVar.noteList.size(); i++){
                if (!GlobalVar.noteList.get(i).code.equals(GlobalVar.currentClass.tardy2)) {
                    options[k] = GlobalVar.noteList.get(i).code;
                    optionIDList[k] = i;
                    k+=1;
                }
            }
        }else if (key.equals("attendanceTardy2")) {
            // Follows the same rule as the second absence code: None first, then every code except
            // the first tardy code.
            int count = GlobalVar.noteList.size();
            boolean match = false;
            for (int i = 0; i < GlobalVar.noteList.size(); i++) {
                if (GlobalVar.noteList.get(i).code.equals(GlobalVar.currentClass.tardy1)) {
                    match = true;
                }
            }
            if (!match) {
                count += 1;
                options = new String[count];
                int[] optionIDList = new int[count];
                options[0] = getString(R.string.atrisk_none_string);
                optionIDList[0] = -1;
                int k = 1;
                for (int i = 0; i < GlobalVar.noteList.size(); i++) {
                    if (!GlobalVar.noteList.get(i).code.equals(GlobalVar.currentClass.tardy1)) {
                        options[k] = GlobalVar.noteList.get(i).code;
                        optionIDList[k] = i;
                        k += 1;
                    }
                }
            } else {
                options = new String[count];
                int[] optionIDList = new int[count];
                options[0] = getString(R.string.atrisk_none_string);
                optionIDList[0] = -1;
                int k = 1;
                for (int i = 0; i < GlobalVar.noteList.size(); i++) {
                    if (!GlobalVar.noteList.get(i).code.equals(GlobalVar.currentClass.tardy1)){
                        options[k] = GlobalVar.noteList.get(i).code;
                        optionIDList[k] = i;
                        k += 1;
                    }
                }
            }
        }else if (key.equals("missing1")){
            // The first missing symbol offers None only while the second symbol is None. Otherwise
            // it offers the two symbols other than the second's, without None. Example: a second
            // symbol of "ABSENT" gives Missing and No grade.
            if (GlobalVar.currentClass.missingSymbol2.equals("None")){
                options = new String[4];
                options[0] = getString(R.string.atrisk_none_string);
                options[1] = getString(R.string.missing_string);
                options[2] = getString(R.string.absent_string);
                options[3] = getString(R.string.no_grade_string);
            }else{
                options = new String[2];
                if (GlobalVar.currentClass.missingSymbol2.equals("MISSING")) {
                    options[0] = getString(R.string.absent_string);
                    options[1] = getString(R.string.no_grade_string);
                }else if (GlobalVar.currentClass.missingSymbol2.equals("ABSENT")) {
                    options[0] = getString(R.string.missing_string);
                    options[1] = getString(R.string.no_grade_string);
                }else {
                    options[0] = getString(R.string.missing_string);
                    options[1] = getString(R.string.absent_string);
                }
            }
        }else{
            // The second missing symbol always offers None plus the two symbols other than the
            // first's. When the first is "" or "None", it offers None, Missing and Absent.
            options = new String[3];
            if (GlobalVar.currentClass.missingSymbol1.equals("MISSING")) {
                options[0] = getString(R.string.atrisk_none_string);
                options[1] = getString(R.string.absent_string);
                options[2] = getString(R.string.no_grade_string);
            }else if (GlobalVar.currentClass.missingSymbol1.equals("ABSENT")) {
                options[0] = getString(R.string.atrisk_none_string);
                options[1] = getString(R.string.missing_string);
                options[2] = getString(R.string.no_grade_string);
            }else {
                options[0] = getString(R.string.atrisk_none_string);
                options[1] = getString(R.string.missing_string);
                options[2] = getString(R.string.absent_string);
            }
        }
        // Item ids 0 to n-1 follow the order of options, so item.getItemId() indexes options
        // directly in the listener.
        PopupMenu popup = new PopupMenu(this, v);
        for (int i = 0; i < options.length; i++)
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, options[i]);
        // Set a listener for item clicks
        popup.setOnMenuItemClickListener(item -> {
            int i = item.getItemId();
            // Each choice is saved both in GlobalVar.currentClass and under its own child of the
            // signed-in user's settings node, such as atRiskAbsent1.
            DatabaseReference myRef = database.getReference("users/" + auth.getUid() + "/settings");
            if (key.equals("attendanceAbsent1")) {
                GlobalVar.currentClass.absent1 = options[i];
                absentView1.setText(GlobalVar.currentClass.absent1);
                myRef.child("/atRiskAbsent1").setValue(GlobalVar.currentClass.absent1);
            }else if (key.equals("attendanceAbsent2")) {
                GlobalVar.currentClass.absent2 = options[i];
                // The None label is recognised by its displayed text and stored as an empty code,
                // which addAttendanceRows skips.
                if (GlobalVar.currentClass.absent2.equals(getString(R.string.atrisk_none_string))) {
                    GlobalVar.currentClass.absent2 = "";
                    absentView2.setText(getString(R.string.atrisk_none_string));
                }else{
                    absentView2.setText(GlobalVar.currentClass.absent2);
                }
                myRef.child("/atRiskAbsent2").setValue(GlobalVar.currentClass.absent2);
            }else if (key.equals("attendanceTardy1")) {
                GlobalVar.currentClass.tardy1 = options[i];
                tardyView1.setText(GlobalVar.currentClass.tardy1);
                myRef.child("/atRiskTardy1").setValue(GlobalVar.currentClass.tardy1);
            }else if (key.equals("attendanceTardy2")) {
                GlobalVar.currentClass.tardy2 = options[i];
                if (GlobalVar.currentClass.tardy2.equals(getString(R.string.atrisk_none_string))) {
                    GlobalVar.currentClass.tardy2 = "";
                    tardyView2.setText(getString(R.string.atrisk_none_string));
                }else{
                    tardyView2.setText(GlobalVar.currentClass.tardy2);
                }
                myRef.child("/atRiskTardy2").setValue(GlobalVar.currentClass.tardy2);
            }else if (key.equals("missing1")) {
                // Labels map back to stored codes: Missing to "MISSING", None to "None", Absent to
                // "ABSENT" and No grade to an empty string. The view shows the label and the
                // database gets the code.
                if (options[i].equals(getString(R.string.missing_string))) {
                    GlobalVar.currentClass.missingSymbol1 = "MISSING";
                    missingSymbolView1.setText(getString(R.string.missing_string));
                }
                if (options[i].equals(getString(R.string.atrisk_none_string))) {
                    GlobalVar.currentClass.missingSymbol1 = "None";
                    missingSymbolView1.setText(getString(R.string.atrisk_none_string));
                }
                if (options[i].equals(getString(R.string.absent_string))) {
                    GlobalVar.currentClass.missingSymbol1 = "ABSENT";
                    missingSymbolView1.setText(getString(R.string.absent_string));
                }
                if (options[i].equals(getString(R.string.no_grade_string))){
                    GlobalVar.currentClass.missingSymbol1 = "";
                    missingSymbolView1.setText(getString(R.string.no_grade_string));
                }
                myRef.child("/atRiskMissingSymbol1").setValue(GlobalVar.currentClass.missingSymbol1);
            }else {
                if(options[i].equals(getString(R.string.missing_string))) {
                    GlobalVar.currentClass.missingSymbol2 = "MISSING";
                    missingSymbolView2.setText(getString(R.string.missing_string));
                }
                if(options[i].equals(getString(R.string.atrisk_none_string))) {
                    GlobalVar.currentClass.missingSymbol2 = "None";
                    missingSymbolView2.setText(getString(R.string.atrisk_none_string));
                }
                if(options[i].equals(getString(R.string.absent_string))) {
                    GlobalVar.currentClass.missingSymbol2 = "ABSENT";
                    missingSymbolView2.setText(getString(R.string.absent_string));
                }
                if(options[i].equals(getString(R.string.no_grade_string))) {
                    GlobalVar.currentClass.missingSymbol2 = "";
                    missingSymbolView2.setText(getString(R.string.no_grade_string));
                }
                myRef.child("/atRiskMissingSymbol2").setValue(GlobalVar.currentClass.missingSymbol2);
            }
            // Any change reloads every class so the lists reflect the new setting. The reload is
            // skipped when there are no classes, because it starts at index 0.
            if (GlobalVar.classList.size()>0)
                resetRows();
            return true;
        });
        popup.show();
    }

    /**
     * Offers six values for the numeric setting named by key and stores the one picked. Count
     * settings turn items 0 to 5 into the values 1 to 6, and the percent setting looks its value
     * up in percentages. Example: item 3 sets a count of 4, or a percent ceiling of 60.
     */
    public void showNumberMenu(View v, String key) {
        int optionSize = 6;
        String[] options;
        // Any key other than the four count keys is treated as the percent ceiling, here
        // "PercentInt".
        if (key.equals("AttendanceMissingInt") || key.equals("AttendanceTardyEquivalent") || key.equals("AssignmentMissingInt") || key.equals("ImprovementNoteInt")){
            options = new String[optionSize];
            options[0] = "1";
            options[1] = "2";
            options[2] = "3";
            options[3] = "4";
            options[4] = "5";
            options[5] = "6";
        }else {
            options = new String[optionSize];
            options[0] = "75%";
            options[1] = "70%";
            options[2] = "65%";
            options[3] = "60%";
            options[4] = "55%";
            options[5] = "50%";
        }
        int[] percentages = {75,70,65,60,55,50};
        PopupMenu popup = new PopupMenu(this, v);
        for (int i=0; i<options.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, options[i]);
        }
        popup.setOnMenuItemClickListener(item -> {
            // Writes to the same per-user settings node that showStudentMenu uses.
            DatabaseReference myRef = database.getReference("users/" + auth.getUid() + "/settings");

            if (key.equals("AttendanceMissingInt")) {
                // Item ids start at 0, so adding 1 gives values 1 to 6. The tardy equivalent set
                // here is therefore never 0 when addAttendanceRows divides by it.
                GlobalVar.currentClass.attendanceMissingInt = item.getItemId()+1;
                attendanceMissingView.setText(""+GlobalVar.currentClass.attendanceMissingInt);
                myRef.child("atRiskTotalAbsence").setValue(GlobalVar.currentClass.attendanceMissingInt);
            }else if (key.equals("AttendanceTardyEquivalent")) {
                GlobalVar.currentClass.attendanceTardyEquivalent = item.getItemId()+1;
                tardyEquivalentView.setText(""+GlobalVar.currentClass.attendanceTardyEquivalent);
                myRef.child("atRiskTardyEqualityInt").setValue(GlobalVar.currentClass.attendanceTardyEquivalent);
            }else if (key.equals("AssignmentMissingInt")) {
                GlobalVar.currentClass.assignmentMissingInt = item.getItemId()+1;
                assignmentMissingView.setText(""+GlobalVar.currentClass.assignmentMissingInt);
                myRef.child("atRiskMissingAssignmentInt").setValue(GlobalVar.currentClass.assignmentMissingInt);
            }else if (key.equals("ImprovementNoteInt")) {
                GlobalVar.currentClass.improvementNoteInt = item.getItemId() + 1;
                improvementView.setText(""+GlobalVar.currentClass.improvementNoteInt);
                myRef.child("atRiskImprovementNoteInt").setValue(GlobalVar.currentClass.improvementNoteInt);
            }else {
                // Example: item 0 gives 75 and item 5 gives 50.
                GlobalVar.currentClass.gradePercentInt = (int) percentages[item.getItemId()];
                percentView.setText(GlobalVar.currentClass.gradePercentInt + "%");
                myRef.child("atRiskGradePercentInt").setValue(GlobalVar.currentClass.gradePercentInt);
            }
            if (GlobalVar.classList.size() > 0) {
                resetRows();
            }
            return true;
        });
        popup.show();
    }

    /**
     * Runs after every mode or view change and after the last class loads. Advisor views re-sort
     * the rows first, which also refreshes the sorted arrays and section counts that the advisor
     * HTML builders read later.
     */
    public void showSelectedPanel(){
        // Show the settings panel and the student list for the current mode and view type
        reportContainer.removeAllViews();
        if (reportMode.equals("Attendance")) {
            reportContainer.addView(attendancePanel);
            if (viewType.equals("class"))
                showAttendanceByClass();
            else {
                sortAttendanceBySection();
                showAttendanceByAdvisor();
            }
        }else if (reportMode.equals("Grades")){
            reportContainer.addView(gradesPanel);
            if (viewType.equals("class"))
                showGradesByClass();
            else {
                sortGradesBySection();
                showGradesByAdvisor();
            }
        }else {
            reportContainer.addView(notesPanel);
            if(viewType.equals("class"))
                showNotesByClass();
            else {
                sortNotesBySection();
                showNotesByAdvisor();
            }
        }
    }

    /**
     * Clears all rows and counts and restarts loading from class 0. Fresh arrays replace the old
     * ones so no row from an earlier setting survives. Bumping loadGeneration makes any read still
     * in flight drop its result instead of adding rows to the new arrays.
     */
    public void resetRows(){
        attendanceCount = 0;
        gradeCount = 0;
        noteCount = 0;
        attendanceRows = new String[maxRows][6];
        sortedAttendanceRows = new String[maxRows][6];
        gradeRows = new String[maxRows][6];
        sortedGradeRows = new String[maxRows][6];
        noteRows = new String[maxRows][6];
        sortedNoteRows = new String[maxRows][6];
        loadGeneration += 1;
        loadClassData(0);
    }

    /**
     * Copies attendance rows into sortedAttendanceRows grouped by section in GlobalVar.eventList
     * order, keeping their original order within each section, then appends the rows with an empty
     * advisor. Example: sections A and B with rows whose advisors are B, "" and A give sorted rows
     * A, B, "" and counts 1, 1, 1. A row whose advisor is non-empty but names no section is not
     * copied.
     */
    public void sortAttendanceBySection(){
        int n = 0;
        sortedAttendanceCount = 0;
        for (int j=0; j<GlobalVar.eventList.size(); j++){
            attendanceSectionCounts[j] = 0;
            for (int k=0; k<attendanceCount; k++){
                if (attendanceRows[k][5].equals(GlobalVar.eventList.get(j).name)) {
                    sortedAttendanceRows[sortedAttendanceCount][0] = attendanceRows[k][0];
                    sortedAttendanceRows[sortedAttendanceCount][1] = attendanceRows[k][1];
                    sortedAttendanceRows[sortedAttendanceCount][2] = attendanceRows[k][2];
                    sortedAttendanceRows[sortedAttendanceCount][3] = attendanceRows[k][3];
                    sortedAttendanceRows[sortedAttendanceCount][4] = attendanceRows[k][4];
                    sortedAttendanceRows[sortedAttendanceCount][5] = attendanceRows[k][5];
                    attendanceSectionCounts[j]++;
                    n++;
                    // n and sortedAttendanceCount move together, so the count is always the next
                    // free index in the sorted array.
                    sortedAttendanceCount = n;
                }
            }
        }
        // The last slot counts the rows with no advisor.
        attendanceSectionCounts[GlobalVar.eventList.size()] = 0;
        for (int k=0; k<attendanceCount; k++){
            if (attendanceRows[k][5].equals("")) {
                sortedAttendanceRows[sortedAttendanceCount][0] = attendanceRows[k][0];
                sortedAttendanceRows[sortedAttendanceCount][1] = attendanceRows[k][1];
                sortedAttendanceRows[sortedAttendanceCount][2] = attendanceRows[k][2];
                sortedAttendanceRows[sortedAttendanceCount][3] = attendanceRows[k][3];
                sortedAttendanceRows[sortedAttendanceCount][4] = attendanceRows[k][4];
                sortedAttendanceRows[sortedAttendanceCount][5] = attendanceRows[k][5];
                attendanceSectionCounts[GlobalVar.eventList.size()]++;
                n++;
                sortedAttendanceCount = n;
            }
        }
    }

    /**
     * Appends the students of class k who reach the absence threshold, reading the attendance
     * records of the class just loaded into GlobalVar. For each student, each record supplies at
     * most one code: the second field of the first entry whose first field is the student's id.
     * That code adds an absence if it equals either absence code and a tardy if it equals either
     * tardy code, and empty second codes are skipped.
     */
    public void addAttendanceRows(int k){
        attendanceCountsPerClass[k] = 0;
        for (int i=0; i<GlobalVar.termList.size(); i++) {
            int absentCount = 0;
            int tardyCount = 0;
            for (int j=0; j<GlobalVar.attendanceList.size(); j++) {
                final int fi = i;
                // All entries for the student are collected, but only the first one is used.
                List<List<String>> matchingSums = GlobalVar.attendanceList.get(j).entries.stream()
                        .filter(subArray -> matchesAttendanceStudent(fi, subArray))
                        .collect(Collectors.toList());
                if (matchingSums.size() > 0){
                    String value = matchingSums.get(0).get(1);
                    if (value.equals(GlobalVar.currentClass.absent1)){
                        absentCount+=1;
                    }
                    if (!GlobalVar.currentClass.absent2.equals("")){
                        if (value.equals(GlobalVar.currentClass.absent2)){
                            absentCount+=1;
                        }
                    }
                    if (value.equals(GlobalVar.currentClass.tardy1)){
                        tardyCount+=1;
                    }
                    if (!GlobalVar.currentClass.tardy2.equals("")){
                        if (value.equals(GlobalVar.currentClass.tardy2))
                            tardyCount+=1;
                    }
                }
            }
            // Tardies turn into absences by integer division. Example: 1 absence and 5 tardies
            // with an equivalent of 3 and a threshold of 2 give 1 + 5/3 = 2, so the student is
            // listed. 1 absence and 2 tardies give 1 + 0 = 1, and the student is not.
            if (absentCount+(tardyCount/GlobalVar.currentClass.attendanceTardyEquivalent)>=GlobalVar.currentClass.attendanceMissingInt){
                attendanceRows[attendanceCount][0] = GlobalVar.termList.get(i).firstName;  //firstName
                attendanceRows[attendanceCount][1] = GlobalVar.termList.get(i).lastName;
                attendanceRows[attendanceCount][2] = GlobalVar.classList.get(k).description;
                // The stored counts are the raw absences and tardies, not the weighted total used
                // in the test.
                attendanceRows[attendanceCount][3] = "" + absentCount;
                attendanceRows[attendanceCount][4] = "" + tardyCount;
                attendanceRows[attendanceCount][5] = GlobalVar.termList.get(i).advisor;
                attendanceCount+=1;
                attendanceCountsPerClass[k]+=1;
            }
        }
    }

    /**
     * A record entry matches when its first field equals the id (key) of the student at index fi
     * in termList.
     */
    public final boolean matchesAttendanceStudent(int fi, List<String> subArray) {
        // Each entry must have at least one element, or get(0) throws IndexOutOfBoundsException.
        return subArray.get(0).equals(GlobalVar.termList.get(fi).id);
    }

    /**
     * Appends the students of class k who have too many missing symbols or a low overall percent.
     * Each seating record contributes only through the first entry whose first field is the
     * student's id. No per-class count is kept here.
     */
    public void addGradeRows(int k){
        for (int i=0; i<GlobalVar.termList.size(); i++) {
            GradeCalculator gradeCalculator = new GradeCalculator();
            // computeOverallPercent works from the class data loaded for this class. A result of
            // -1 is shown as "---", and any negative result is kept out of the percent test below.
            float percentage = gradeCalculator.computeOverallPercent(i);
            int assignmentMissingCount = 0;

            for (int j=0; j<GlobalVar.seatingList.size(); j++) {
                final int fi = i;
                List<List<String>> matchingSums = GlobalVar.seatingList.get(j).data.stream()
                        .filter(subArray -> matchesGradeStudent(fi, subArray))
                        .collect(Collectors.toList());
                if (matchingSums.size() > 0){
                    String value = matchingSums.get(0).get(1);
                    // Each seating entry counts once for symbol 1 and once more for symbol 2 if it
                    // equals either. A missingSymbol2 of "None" is skipped, so it never adds to the
                    // count.
                    if (value.equals(GlobalVar.currentClass.missingSymbol1))
                        assignmentMissingCount+=1;
                    if (!GlobalVar.currentClass.missingSymbol2.equals("None")){
                        if (value.equals(GlobalVar.currentClass.missingSymbol2))
                            assignmentMissingCount+=1;
                    }
                }
            }
            // Example: with a ceiling of 65, a student at 62.36 percent is listed even with no
            // missing symbols and is shown as "62.4%". Exactly 65 is not below the ceiling, so
            // that student is listed only if the missing count reaches the threshold.
            if (assignmentMissingCount >= GlobalVar.currentClass.assignmentMissingInt
                    || (percentage < GlobalVar.currentClass.gradePercentInt && percentage >= 0)) {
                gradeRows[gradeCount][0] = GlobalVar.termList.get(i).firstName;  //firstName
                gradeRows[gradeCount][1] = GlobalVar.termList.get(i).lastName;
                gradeRows[gradeCount][2] = GlobalVar.classList.get(k).description;
                gradeRows[gradeCount][3] = "" + assignmentMissingCount;
                if (percentage==-1)
                    gradeRows[gradeCount][4] = "---";
                else
                    gradeRows[gradeCount][4] = formatPercent(percentage) + "%";
                gradeRows[gradeCount][5] = GlobalVar.termList.get(i).advisor;
                gradeCount += 1;
            }
        }
    }

    /**
     * Uses the same matching rule as matchesAttendanceStudent, applied to seating data entries.
     * Each entry needs at least one element.
     */
    public final boolean matchesGradeStudent(int fi, List<String> subArray) {
        return subArray.get(0).equals(GlobalVar.termList.get(fi).id);
    }

    /**
     * Appends the students of class k whose notes with fourth field "N" reach improvementNoteInt.
     * Only the first syncList entry whose studentId equals the student's id is counted, and
     * students with no entry are skipped.
     */
    public void addNoteRows(int k){
        noteCountsPerClass[k] = 0;
        String demerit;
        for (int i=0; i<GlobalVar.termList.size(); i++) {
            final int fi = i;
            // findFirst over the indices gives the position of that entry, or -1 when none
            // matches.
            int n = IntStream.range(0, GlobalVar.syncList.size())
                    .filter(noteIndex -> matchesNoteCourse(fi, noteIndex))
                    .findFirst()
                    .orElse(-1);
            if (n!=-1){
                int demeritCount = 0;
                for (int j=0; j<GlobalVar.syncList.get(n).notes.size(); j++) {
                    // Every note must have at least four fields, or get(3) throws
                    // IndexOutOfBoundsException.
                    demerit = GlobalVar.syncList.get(n).notes.get(j).get(3);
                    if (demerit.equals("N"))
                        demeritCount+=1;
                }
                if (demeritCount>=GlobalVar.currentClass.improvementNoteInt) {
                    noteRows[noteCount][0] = GlobalVar.termList.get(i).firstName;  //firstName
                    noteRows[noteCount][1] = GlobalVar.termList.get(i).lastName;
                    noteRows[noteCount][2] = GlobalVar.classList.get(k).description;
                    noteRows[noteCount][3] = "" + demeritCount;
                    // The note lists and the note HTML display only column 3 as the count.
                    noteRows[noteCount][5] = GlobalVar.termList.get(i).advisor;
                    noteCount += 1;
                }
            }
        }
    }

    /**
     * A sync entry matches when its studentId equals the id (key) of the student at studentIndex
     * in termList.
     */
    public final boolean matchesNoteCourse(int studentIndex, int noteIndex) {
        return GlobalVar.syncList.get(noteIndex).studentId.equals(GlobalVar.termList.get(studentIndex).id);
    }

    /**
     * Groups grade rows the same way as sortAttendanceBySection, filling sortedGradeRows and
     * gradeSectionCounts, with the no-section rows last.
     */
    public void sortGradesBySection(){
        int n = 0;
        sortedGradeCount = 0;
        for (int j=0; j<GlobalVar.eventList.size(); j++){
            gradeSectionCounts[j] = 0;
            for (int k=0; k<gradeCount; k++){
                if (gradeRows[k][5].equals(GlobalVar.eventList.get(j).name)) {
                    sortedGradeRows[sortedGradeCount][0] = gradeRows[k][0];
                    sortedGradeRows[sortedGradeCount][1] = gradeRows[k][1];
                    sortedGradeRows[sortedGradeCount][2] = gradeRows[k][2];
                    sortedGradeRows[sortedGradeCount][3] = gradeRows[k][3];
                    sortedGradeRows[sortedGradeCount][4] = gradeRows[k][4];
                    sortedGradeRows[sortedGradeCount][5] = gradeRows[k][5];
                    gradeSectionCounts[j]++;
                    n++;
                    sortedGradeCount = n;
                }
            }
        }
        gradeSectionCounts[GlobalVar.eventList.size()] = 0;
        for (int k=0; k<gradeCount; k++){
            // isEmpty is the same test as the equals("") check used by the other two sorts.
            if (gradeRows[k][5].isEmpty()) {
                sortedGradeRows[sortedGradeCount][0] = gradeRows[k][0];
                sortedGradeRows[sortedGradeCount][1] = gradeRows[k][1];
                sortedGradeRows[sortedGradeCount][2] = gradeRows[k][2];
                sortedGradeRows[sortedGradeCount][3] = gradeRows[k][3];
                sortedGradeRows[sortedGradeCount][4] = gradeRows[k][4];
                sortedGradeRows[sortedGradeCount][5] = gradeRows[k][5];
                gradeSectionCounts[GlobalVar.eventList.size()]++;
                n++;
                sortedGradeCount = n;
            }
        }
    }

    /**
     * Groups note rows the same way, and the no-section count goes in the last slot of
     * noteSectionCounts.
     */
    public void sortNotesBySection(){
        int n = 0;
        sortedNoteCount = 0;
        for (int j=0; j<GlobalVar.eventList.size(); j++){
            noteSectionCounts[j] = 0;
            for (int k=0; k<noteCount; k++){
                if (noteRows[k][5].equals(GlobalVar.eventList.get(j).name)) {
                    sortedNoteRows[sortedNoteCount][0] = noteRows[k][0];
                    sortedNoteRows[sortedNoteCount][1] = noteRows[k][1];
                    sortedNoteRows[sortedNoteCount][2] = noteRows[k][2];
                    sortedNoteRows[sortedNoteCount][3] = noteRows[k][3];
                    sortedNoteRows[sortedNoteCount][4] = noteRows[k][4];
                    sortedNoteRows[sortedNoteCount][5] = noteRows[k][5];
                    noteSectionCounts[j]++;
                    n++;
                    sortedNoteCount = n;
                }
            }
        }
        noteSectionCounts[GlobalVar.eventList.size()] = 0;
        for (int k=0; k<noteCount; k++){
            if (noteRows[k][5].equals("")) {
                sortedNoteRows[sortedNoteCount][0] = noteRows[k][0];
                sortedNoteRows[sortedNoteCount][1] = noteRows[k][1];
                sortedNoteRows[sortedNoteCount][2] = noteRows[k][2];
                sortedNoteRows[sortedNoteCount][3] = noteRows[k][3];
                sortedNoteRows[sortedNoteCount][4] = noteRows[k][4];
                sortedNoteRows[sortedNoteCount][5] = noteRows[k][5];
                noteSectionCounts[GlobalVar.eventList.size()]++;
                n++;
                sortedNoteCount = n;
            }
        }
    }

    /**
     * Redraws the list as one card per class holding its listed students, skipping classes with
     * none. The class header goes into the card only when its first matching row is found, and a
     * card with no rows is never attached.
     */
    public void showAttendanceByClass(){
        // The name column is 300 dp wide above 900 dp screens, 240 dp above 450 dp and 200 dp
        // otherwise. For example, 240 dp at scale 2 is 480 px.
        int month = screenWidthDp>900 ? (int) (300 * screenScale) : (screenWidthDp>450 ? (int) (240 * screenScale) : (int) (200 * screenScale));
        listLayout.removeAllViews();
        for (int n=0; n<GlobalVar.classList.size(); n++){
            LinearLayout studentBox = new LinearLayout(this);
            studentBox.setOrientation(LinearLayout.VERTICAL);
            studentBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            studentBox.setGravity(Gravity.CENTER);
            studentBox.setBackgroundResource(R.drawable.rounded_rectangle);
            studentBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
            studentBox.setPadding(0, 0, 0, spacingUnit * 2);
            studentBox.setClipToPadding(false);
            studentBox.setClipToOutline(true);
            studentBox.setElevation(5);

            int boxCount = 0;
            for (int j=0; j<attendanceCount; j++) {
                // Rows are tied to a class by its description text, not by its index.
                if (attendanceRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                    LinearLayout name = new LinearLayout(this);
                    name.setOrientation(LinearLayout.HORIZONTAL);
                    name.setGravity(Gravity.CENTER);

                    TextView studentName = new TextView(this);
                    studentName.setWidth(month);
                    studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    studentName.setPadding(spacingUnit*3, spacingUnit, spacingUnit, 0);
                    studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    studentName.setText(attendanceRows[j][0] + " " + attendanceRows[j][1]);

                    TextView absences = new TextView(this);
                    absences.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    absences.setPadding(spacingUnit, spacingUnit, spacingUnit*3, 0);
                    absences.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    absences.setText(attendanceRows[j][3] + " " + getString(R.string.atrisk_absence_string) + ", " + attendanceRows[j][4] + " " + getString(R.string.tardies_count_string));

                    name.addView(studentName);
                    name.addView(absences);

                    if (boxCount==0){
                        TextView classTitle = new TextView(this);
                        classTitle.setText(GlobalVar.classList.get(n).description);
                        classTitle.setPadding(spacingUnit * 4, spacingUnit, spacingUnit * 2, spacingUnit);
                        classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        classTitle.setTextColor(Color.WHITE);
                        classTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
                        studentBox.addView(classTitle);
                    }
                    studentBox.addView(name);
                    boxCount+=1;
                }
            }
            if (boxCount>0) {
                TextView blankLine = new TextView(this);
                blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                blankLine.setText(" ");
                listLayout.addView(blankLine);
                listLayout.addView(studentBox);
            }
        }
    }

    /**
     * Redraws the list as one card per section that has listed students, with a class sub-header
     * inside for each class, then one card for students with no advisor. Each drawn section goes
     * into sectionNames and is counted in groupCount, in the same order sortAttendanceBySection
     * uses. buildAttendanceAdvisorHtml relies on that order.
     */
    public void showAttendanceByAdvisor(){
        int month = screenWidthDp>900 ? (int) (300 * screenScale) : (screenWidthDp>450 ? (int) (240 * screenScale) : (int) (200 * screenScale));
        listLayout.removeAllViews();
        groupCount = 0;
        for (int g=0; g<GlobalVar.eventList.size(); g++) {
            // The first pass only decides whether this section has any row; the card is built only
            // when it does.
            boolean match = false;
            for (int j=0; j<attendanceCount; j++) {
                if (attendanceRows[j][5].equals(GlobalVar.eventList.get(g).name))
                    match = true;
            }
            if (match) {
                sectionNames[groupCount] = GlobalVar.eventList.get(g).name;
                groupCount += 1;
                LinearLayout sectionBox = new LinearLayout(this);
                sectionBox.setOrientation(LinearLayout.VERTICAL);
                sectionBox.setBackgroundResource(R.drawable.rounded_rectangle);
                sectionBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                sectionBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
                sectionBox.setPadding(0, 0, 0, spacingUnit * 2);
                sectionBox.setClipToPadding(false);
                sectionBox.setClipToOutline(true);
                sectionBox.setElevation(5);

                TextView sectionTitle = new TextView(this);
                sectionTitle.setText(GlobalVar.eventList.get(g).name);
                sectionTitle.setPadding(spacingUnit * 4, spacingUnit, spacingUnit * 2, spacingUnit);
                sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                sectionTitle.setTextColor(Color.WHITE);
                sectionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
                sectionBox.addView(sectionTitle);
                // Inside a section the classes follow GlobalVar.classList order, and a class title
                // appears only if the section has a row for that class.
                for (int n=0; n<GlobalVar.classList.size(); n++) {
                    boolean match2 = false;
                    for (int j=0; j<attendanceCount; j++) {
                        if (attendanceRows[j][5].equals(GlobalVar.eventList.get(g).name) && attendanceRows[j][2].equals(GlobalVar.classList.get(n).description))
                            match2 = true;
                    }
                    if (match2) {
                        TextView classTitle = new TextView(this);
                        classTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                        classTitle.setPadding(spacingUnit * 5, spacingUnit * 2, spacingUnit, 0);
                        classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        classTitle.setTypeface(null, Typeface.BOLD);
                        classTitle.setText(GlobalVar.classList.get(n).description);
                        sectionBox.addView(classTitle);
                        for (int j = 0; j < attendanceCount; j++) {
                            if (attendanceRows[j][5].equals(GlobalVar.eventList.get(g).name) && attendanceRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                                LinearLayout name = new LinearLayout(this);
                                name.setOrientation(LinearLayout.HORIZONTAL);
                                name.setGravity(Gravity.CENTER);

                                TextView studentName = new TextView(this);
                                studentName.setWidth(month);
                                studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                                studentName.setPadding(spacingUnit * 3, spacingUnit, spacingUnit, 0);
                                studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                studentName.setText(attendanceRows[j][0] + " " + attendanceRows[j][1]);

                                TextView absences = new TextView(this);
                                absences.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                absences.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                                absences.setPadding(spacingUnit, spacingUnit, spacingUnit * 3, 0);
                                absences.setText(attendanceRows[j][3] + " " + getString(R.string.atrisk_absence_string) + ", " + attendanceRows[j][4] + " " + getString(R.string.tardies_count_string));
                                name.addView(studentName);
                                name.addView(absences);
                                sectionBox.addView(name);
                            }
                        }
                    }
                }
                TextView blankLine = new TextView(this);
                blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                blankLine.setText(" ");
                listLayout.addView(blankLine);
                listLayout.addView(sectionBox);
            }
        }
        // Rows with an empty advisor form the last group, recorded as an empty name and titled
        // with the no-section label.
        boolean match = false;
        for (int j=0; j<attendanceCount; j++) {
            if (attendanceRows[j][5].equals(""))
                match = true;
        }
        if (match){
            sectionNames[groupCount] = "";
            groupCount+=1;
            LinearLayout sectionBox = new LinearLayout(this);
            sectionBox.setOrientation(LinearLayout.VERTICAL);
            sectionBox.setBackgroundResource(R.drawable.rounded_rectangle);
            sectionBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
            sectionBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sectionBox.setPadding(0, 0, 0, spacingUnit * 2);
            sectionBox.setClipToPadding(false);
            sectionBox.setClipToOutline(true);
            sectionBox.setElevation(5);

            TextView sectionTitle = new TextView(this);
            sectionTitle.setText(getString(R.string.atrisk_no_section_string));
            sectionTitle.setPadding(spacingUnit * 4, 0, spacingUnit * 2, spacingUnit);
            sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            sectionTitle.setTextColor(Color.WHITE);
            sectionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
            sectionBox.addView(sectionTitle);

            for (int n=0; n<GlobalVar.classList.size(); n++) {
                boolean match2 = false;
                for (int j=0; j<attendanceCount; j++) {
                    if (attendanceRows[j][5].equals("") && attendanceRows[j][2].equals(GlobalVar.classList.get(n).description))
                        match2 = true;
                }
                if (match2) {
                    TextView classTitle = new TextView(this);
                    classTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    classTitle.setPadding(spacingUnit*3, spacingUnit*2, spacingUnit, 0);
                    classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    classTitle.setText(GlobalVar.classList.get(n).description);
                    sectionBox.addView(classTitle);
                    for (int j=0; j<attendanceCount; j++) {
                        if (attendanceRows[j][5].equals("") && attendanceRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                            LinearLayout name = new LinearLayout(this);
                            name.setOrientation(LinearLayout.HORIZONTAL);
                            name.setGravity(Gravity.CENTER);

                            TextView studentName = new TextView(this);
                            studentName.setWidth(month);
                            studentName.setPadding(spacingUnit*4, spacingUnit, spacingUnit, 0);
                            studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                            studentName.setText(attendanceRows[j][0]+ " " + attendanceRows[j][1]);

                            TextView absences = new TextView(this);
                            absences.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            absences.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                            absences.setText(attendanceRows[j][3]+ " " + getString(R.string.atrisk_absence_string) + ", " + attendanceRows[j][4] + " " + getString(R.string.tardies_count_string));
                            absences.setPadding(spacingUnit, spacingUnit, spacingUnit*3, 0);
                            name.addView(studentName);
                            name.addView(absences);
                            sectionBox.addView(name);
                        }
                    }
                }
            }
            TextView blankLine = new TextView(this);
            blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            blankLine.setText(" ");
            listLayout.addView(blankLine);
            listLayout.addView(sectionBox);
        }
    }

    /**
     * Uses the same card layout as showAttendanceByClass for grade rows. Each line shows the
     * missing count and the percent, separated by a comma.
     */
    public void showGradesByClass(){
        int month = screenWidthDp>900 ? (int) (300 * screenScale) : (screenWidthDp>450 ? (int) (240 * screenScale) : (int) (200 * screenScale));
        listLayout.removeAllViews();
        for (int n=0; n<GlobalVar.classList.size(); n++){
            LinearLayout studentBox = new LinearLayout(this);
            studentBox.setOrientation(LinearLayout.VERTICAL);
            studentBox.setBackgroundResource(R.drawable.rounded_rectangle);
            studentBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            studentBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
            studentBox.setPadding(0, 0, 0, spacingUnit * 2);
            studentBox.setClipToPadding(false);
            studentBox.setClipToOutline(true);
            studentBox.setElevation(5);

            int boxCount = 0;
            for (int j = 0; j < gradeCount; j++) {
                if (gradeRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                    LinearLayout name = new LinearLayout(this);
                    name.setOrientation(LinearLayout.HORIZONTAL);
                    name.setGravity(Gravity.CENTER);

                    TextView studentName = new TextView(this);
                    studentName.setWidth(month);
                    studentName.setPadding(spacingUnit*3, spacingUnit, spacingUnit, 0);
                    studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    studentName.setText(gradeRows[j][0] + " " + gradeRows[j][1]);

                    TextView percent = new TextView(this);
                    percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    percent.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    percent.setText(gradeRows[j][3] + ",  " + gradeRows[j][4]);
                    percent.setPadding(spacingUnit, spacingUnit, spacingUnit*3, 0);

                    name.addView(studentName);
                    name.addView(percent);

                    if (boxCount == 0) {
                        TextView classTitle = new TextView(this);
                        classTitle.setText(GlobalVar.classList.get(n).description);
                        classTitle.setPadding(spacingUnit * 5, 0, 0, spacingUnit);
                        classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        classTitle.setTextColor(Color.WHITE);
                        classTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
                        studentBox.addView(classTitle);
                    }
                    studentBox.addView(name);
                    boxCount+=1;
                }
            }
            if (boxCount>0) {
                TextView blankLine = new TextView(this);
                blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                blankLine.setText(" ");
                listLayout.addView(blankLine);
                listLayout.addView(studentBox);
            }
        }
    }

    /**
     * Uses the same grouping as showAttendanceByAdvisor for grade rows, and sets groupCount and
     * sectionNames for buildGradeAdvisorHtml.
     */
    public void showGradesByAdvisor(){
        int month = screenWidthDp>900 ? (int) (300 * screenScale) : (screenWidthDp>450 ? (int) (240 * screenScale) : (int) (200 * screenScale));
        listLayout.removeAllViews();
        groupCount = 0;
        for (int g=0; g<GlobalVar.eventList.size(); g++) {
            boolean match = false;
            for (int j=0; j<gradeCount; j++) {
                if (gradeRows[j][5].equals(GlobalVar.eventList.get(g).name))
                    match = true;
            }
            if (match) {
                sectionNames[groupCount] = GlobalVar.eventList.get(g).name;
                groupCount += 1;
                LinearLayout sectionBox = new LinearLayout(this);
                sectionBox.setOrientation(LinearLayout.VERTICAL);
                sectionBox.setBackgroundResource(R.drawable.rounded_rectangle);
                sectionBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
                sectionBox.setPadding(0, 0, 0, spacingUnit * 2);
                sectionBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                sectionBox.setClipToPadding(false);
                sectionBox.setClipToOutline(true);
                sectionBox.setElevation(5);

                TextView sectionTitle = new TextView(this);
                sectionTitle.setText(GlobalVar.eventList.get(g).name);
                sectionTitle.setPadding(spacingUnit * 4, 0, 0, spacingUnit);
                sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                sectionTitle.setTextColor(Color.WHITE);
                sectionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
                sectionBox.addView(sectionTitle);
                for (int n=0; n<GlobalVar.classList.size(); n++) {
                    boolean match2 = false;
                    for (int j=0; j<gradeCount; j++) {
                        if (gradeRows[j][5].equals(GlobalVar.eventList.get(g).name) && gradeRows[j][2].equals(GlobalVar.classList.get(n).description))
                            match2 = true;
                    }
                    if (match2) {
                        TextView classTitle = new TextView(this);
                        classTitle.setPadding(spacingUnit * 5, spacingUnit * 2, spacingUnit, 0);
                        classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        classTitle.setTypeface(null, Typeface.BOLD);
                        classTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                        classTitle.setText(GlobalVar.classList.get(n).description);
                        sectionBox.addView(classTitle);
                        for (int j = 0; j < gradeCount; j++) {
                            if (gradeRows[j][5].equals(GlobalVar.eventList.get(g).name) && gradeRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                                LinearLayout name = new LinearLayout(this);
                                name.setOrientation(LinearLayout.HORIZONTAL);
                                name.setGravity(Gravity.CENTER);

                                TextView studentName = new TextView(this);
                                studentName.setWidth(month);
                                studentName.setPadding(spacingUnit * 2, spacingUnit, spacingUnit, 0);
                                studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                                studentName.setText(gradeRows[j][0] + " " + gradeRows[j][1]);

                                TextView percent = new TextView(this);
                                percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                percent.setPadding(spacingUnit, spacingUnit, spacingUnit*3, 0);
                                percent.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                                percent.setText(gradeRows[j][3] + ",  " + gradeRows[j][4]);

                                name.addView(studentName);
                                name.addView(percent);
                                sectionBox.addView(name);
                            }
                        }
                    }
                }
                TextView blankLine = new TextView(this);
                blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                blankLine.setText(" ");
                listLayout.addView(blankLine);
                listLayout.addView(sectionBox);
            }
        }
        boolean match = false;
        for (int j=0; j<gradeCount; j++) {
            if (gradeRows[j][5].isEmpty())
                match = true;
        }
        if (match){
            sectionNames[groupCount] = "";
            groupCount+=1;
            LinearLayout sectionBox = new LinearLayout(this);
            sectionBox.setOrientation(LinearLayout.VERTICAL);
            sectionBox.setBackgroundResource(R.drawable.rounded_rectangle);
            sectionBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
            sectionBox.setPadding(0, 0, 0, spacingUnit * 2);
            sectionBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sectionBox.setClipToPadding(false);
            sectionBox.setClipToOutline(true);
            sectionBox.setElevation(5);

            TextView sectionTitle = new TextView(this);
            sectionTitle.setText(getString(R.string.atrisk_no_section_string));
            sectionTitle.setPadding(spacingUnit * 4, 0, 0, spacingUnit);
            sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            sectionTitle.setTextColor(Color.WHITE);
            sectionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
            sectionBox.addView(sectionTitle);
            for (int n=0; n<GlobalVar.classList.size(); n++) {
                boolean match2 = false;
                for (int j=0; j<gradeCount; j++) {
                    if (gradeRows[j][5].equals("") && gradeRows[j][2].equals(GlobalVar.classList.get(n).description))
                        match2 = true;
                }
                if (match2) {
                    TextView classTitle = new TextView(this);
                    classTitle.setPadding(spacingUnit * 5, spacingUnit * 2, spacingUnit, 0);
                    classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    classTitle.setTypeface(null, Typeface.BOLD);
                    classTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    classTitle.setText(GlobalVar.classList.get(n).description);
                    sectionBox.addView(classTitle);

                    for (int j = 0; j < gradeCount; j++) {
                        if (gradeRows[j][5].equals("") && gradeRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                            LinearLayout name = new LinearLayout(this);
                            name.setOrientation(LinearLayout.HORIZONTAL);
                            name.setGravity(Gravity.CENTER);

                            TextView studentName = new TextView(this);
                            studentName.setWidth(month);
                            studentName.setPadding(spacingUnit * 2, spacingUnit, spacingUnit, 0);
                            studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                            studentName.setText(gradeRows[j][0] + " " + gradeRows[j][1]);

                            TextView percent = new TextView(this);
                            percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            percent.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                            percent.setPadding(spacingUnit, spacingUnit, spacingUnit*3, 0);
                            percent.setText(gradeRows[j][3] + ", " + gradeRows[j][4]);

                            name.addView(studentName);
                            name.addView(percent);
                            sectionBox.addView(name);
                        }
                    }
                }
            }
            TextView blankLine = new TextView(this);
            blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            blankLine.setText(" ");
            listLayout.addView(blankLine);
            listLayout.addView(sectionBox);
        }
    }

    /**
     * Uses the same card layout as showAttendanceByClass for note rows, showing only the count of
     * matching notes.
     */
    public void showNotesByClass(){
        int month = screenWidthDp>900 ? (int) (300 * screenScale) : (screenWidthDp>450 ? (int) (240 * screenScale) : (int) (200 * screenScale));
        listLayout.removeAllViews();
        for (int n=0; n<GlobalVar.classList.size(); n++){
            LinearLayout studentBox = new LinearLayout(this);
            studentBox.setOrientation(LinearLayout.VERTICAL);
            studentBox.setGravity(Gravity.CENTER);
            studentBox.setBackgroundResource(R.drawable.rounded_rectangle);
            studentBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
            studentBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            studentBox.setPadding(0, 0, 0, spacingUnit * 2);
            studentBox.setClipToPadding(false);
            studentBox.setClipToOutline(true);
            studentBox.setElevation(5);

            int boxCount = 0;
            for (int j = 0; j < noteCount; j++) {
                if (noteRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                    LinearLayout name = new LinearLayout(this);
                    name.setOrientation(LinearLayout.HORIZONTAL);
                    name.setGravity(Gravity.CENTER);

                    TextView studentName = new TextView(this);
                    studentName.setWidth(month);
                    studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    studentName.setPadding(spacingUnit*3, spacingUnit, spacingUnit, 0);
                    studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    studentName.setText(noteRows[j][0] + " " + noteRows[j][1]);

                    TextView percent = new TextView(this);
                    percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    percent.setPadding(spacingUnit, spacingUnit, spacingUnit*3, 0);
                    percent.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    percent.setText("" + noteRows[j][3]);
                    name.addView(studentName);
                    name.addView(percent);

                    if (boxCount==0){
                        TextView classTitle = new TextView(this);
                        classTitle.setText(GlobalVar.classList.get(n).description);
                        classTitle.setPadding(spacingUnit * 4, spacingUnit, spacingUnit * 2, spacingUnit);
                        classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        classTitle.setTextColor(Color.WHITE);
                        classTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
                        studentBox.addView(classTitle);
                    }
                    studentBox.addView(name);
                    boxCount+=1;
                }
            }
            if (boxCount>0) {
                TextView blankLine = new TextView(this);
                blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                blankLine.setText(" ");
                listLayout.addView(blankLine);
                listLayout.addView(studentBox);
            }
        }
    }

    /**
     * Uses the same grouping as showAttendanceByAdvisor for note rows, and sets groupCount and
     * sectionNames for buildNoteAdvisorHtml.
     */
    public void showNotesByAdvisor(){
        int month = screenWidthDp>900 ? (int) (300 * screenScale) : (screenWidthDp>450 ? (int) (240 * screenScale) : (int) (200 * screenScale));
        listLayout.removeAllViews();
        groupCount = 0;
        for (int g=0; g<GlobalVar.eventList.size(); g++) {
            boolean match = false;
            for (int j=0; j<noteCount; j++) {
                if (noteRows[j][5].equals(GlobalVar.eventList.get(g).name))
                    match = true;
            }
            if (match) {
                sectionNames[groupCount] = GlobalVar.eventList.get(g).name;
                groupCount += 1;
                LinearLayout sectionBox = new LinearLayout(this);
                sectionBox.setOrientation(LinearLayout.VERTICAL);
                sectionBox.setBackgroundResource(R.drawable.rounded_rectangle);
                sectionBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
                sectionBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                sectionBox.setPadding(0, 0, 0, spacingUnit * 2);
                sectionBox.setClipToPadding(false);
                sectionBox.setClipToOutline(true);
                sectionBox.setElevation(5);

                TextView sectionTitle = new TextView(this);
                sectionTitle.setText(GlobalVar.eventList.get(g).name);
                sectionTitle.setPadding(spacingUnit * 4, spacingUnit, spacingUnit * 2, spacingUnit);
                sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                sectionTitle.setTextColor(Color.WHITE);
                sectionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
                sectionBox.addView(sectionTitle);
                for (int n=0; n<GlobalVar.classList.size(); n++) {
                    boolean match2 = false;
                    for (int j=0; j<noteCount; j++) {
                        if (noteRows[j][5].equals(GlobalVar.eventList.get(g).name) && noteRows[j][2].equals(GlobalVar.classList.get(n).description))
                            match2 = true;
                    }
                    if (match2) {
                        TextView classTitle = new TextView(this);
                        classTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                        classTitle.setPadding(spacingUnit * 5, spacingUnit * 2, spacingUnit, 0);
                        classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        classTitle.setTypeface(null, Typeface.BOLD);
                        classTitle.setText(GlobalVar.classList.get(n).description);
                        sectionBox.addView(classTitle);
                        for (int j = 0; j < noteCount; j++) {
                            if (noteRows[j][5].equals(GlobalVar.eventList.get(g).name) && noteRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                                LinearLayout name = new LinearLayout(this);
                                name.setOrientation(LinearLayout.HORIZONTAL);
                                name.setGravity(Gravity.CENTER);

                                TextView studentName = new TextView(this);
                                studentName.setWidth(month);
                                studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                                studentName.setPadding(spacingUnit * 3, spacingUnit, spacingUnit, 0);
                                studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                studentName.setText(noteRows[j][0] + " " + noteRows[j][1]);

                                TextView percent = new TextView(this);
                                percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                percent.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                                percent.setPadding(spacingUnit, spacingUnit, spacingUnit * 3, 0);
                                percent.setText(noteRows[j][3]);
                                name.addView(studentName);
                                name.addView(percent);
                                sectionBox.addView(name);
                            }
                        }
                    }
                }
                TextView blankLine = new TextView(this);
                blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                blankLine.setText(" ");
                listLayout.addView(blankLine);
                listLayout.addView(sectionBox);
            }
        }
        // The no-section group is appended last, and only when at least one note row has an empty
        // advisor.
        boolean match = false;
        for (int j=0; j<noteCount; j++) {
            if (noteRows[j][5].equals(""))
                match = true;
        }
        if (match){
            sectionNames[groupCount] = "";
            groupCount+=1;
            LinearLayout sectionBox = new LinearLayout(this);
            sectionBox.setOrientation(LinearLayout.VERTICAL);
            sectionBox.setBackgroundResource(R.drawable.rounded_rectangle);
            sectionBox.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorCardBackground), PorterDuff.Mode.MULTIPLY);
            sectionBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sectionBox.setPadding(0, 0, 0, spacingUnit * 2);
            sectionBox.setClipToPadding(false);
            sectionBox.setClipToOutline(true);
            sectionBox.setElevation(5);

            TextView sectionTitle = new TextView(this);
            sectionTitle.setText(getString(R.string.atrisk_no_section_string));
            sectionTitle.setPadding(spacingUnit * 4, 0, spacingUnit * 2, spacingUnit);
            sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            sectionTitle.setTextColor(Color.WHITE);
            sectionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMidnightBlue));
            sectionBox.addView(sectionTitle);
            for (int n=0; n<GlobalVar.classList.size(); n++) {
                boolean match2 = false;
                for (int j=0; j<noteCount; j++) {
                    if (noteRows[j][5].equals("") && noteRows[j][2].equals(GlobalVar.classList.get(n).description))
                        match2 = true;
                }
                if (match2) {
                    TextView classTitle = new TextView(this);
                    classTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                    classTitle.setPadding(spacingUnit*3, spacingUnit*2, spacingUnit, 0);
                    classTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    classTitle.setText(GlobalVar.classList.get(n).description);
                    sectionBox.addView(classTitle);
                    for (int j=0; j<noteCount; j++) {
                        if (noteRows[j][5].equals("") && noteRows[j][2].equals(GlobalVar.classList.get(n).description)) {
                            LinearLayout name = new LinearLayout(this);
                            name.setOrientation(LinearLayout.HORIZONTAL);
                            name.setGravity(Gravity.CENTER);

                            TextView studentName = new TextView(this);
                            studentName.setWidth(month);
                            studentName.setPadding(spacingUnit*4, spacingUnit, spacingUnit, 0);
                            studentName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            studentName.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                            studentName.setText(noteRows[j][0]+ " " + noteRows[j][1]);

                            TextView percent = new TextView(this);
                            percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            percent.setTextColor(ContextCompat.getColor(this, R.color.colorTeal));
                            percent.setPadding(spacingUnit, spacingUnit, spacingUnit, 0);
                            percent.setText(noteRows[j][3]);
                            name.addView(studentName);
                            name.addView(percent);
                            sectionBox.addView(name);
                        }
                    }
                }
            }
            TextView blankLine = new TextView(this);
            blankLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            blankLine.setText(" ");
            listLayout.addView(blankLine);
            listLayout.addView(sectionBox);
        }
    }

    /**
     * Looks up the fixed package with PackageManager. getApplicationInfo throws
     * NameNotFoundException when the package is not installed, and that leaves hasDocsApp false.
     */
    public void checkDocsApp(){
        docsLookupDone = false;
        hasDocsApp = false;
        try {
            PackageManager pm = getPackageManager();
            String packageName = "com.google.android.apps.docs";
            pm.getApplicationInfo(packageName, 0);
            hasDocsApp = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Formats with at most one fraction digit, rounding half up, and drops a zero fraction.
     * Locales whose decimal separator is '.' get '.' with ',' grouping, and every other locale
     * gets ',' with '.' grouping. Example: 62.36 gives "62.4" or "62,4", and 59.0 gives "59".
     */
    public String formatPercent(float value){
        // Use the locale's decimal separator with one fraction digit at most
        String separator = "" + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (separator.equals(".")) {
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(',');
        } else {
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');
        }
        // The pattern's three fraction places are capped to one by setMaximumFractionDigits below.
        DecimalFormat format = new DecimalFormat("###,###.###", symbols);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);
        return format.format(value);
    }

    /**
     * Renders htmlContent in an off-screen WebView of 1000 x 1400 px, hands it to PdfExporter,
     * then opens the saved file in a PDF viewer. The file name follows reportMode and viewType,
     * and an older file of that name is deleted first. Rendering waits for picture callbacks, so
     * the export happens after this method returns.
     */
    public void exportPdf(){
        String fileName;
        if (reportMode.equals("Attendance")) {
            if (viewType.equals("class"))
                fileName = "AtRiskAttendanceReportByClass.pdf";
            else
                fileName = "AtRiskAttendanceReportByAdvisor.pdf";
        }else{
            if (reportMode.equals("Grades")) {
                if (viewType.equals("class"))
                    fileName = "AtRiskGradeReportByClass.pdf";
                else
                    fileName = "AtRiskGradeReportByAdvisor.pdf";
            }else{
                if (viewType.equals("class"))
                    fileName = "AtRiskNoteReportByClass.pdf";
                else
                    fileName = "AtRiskNoteReportByAdvisor.pdf";
            }
        }
        // Files go under the app's external files directory in PDF/AtRisk, and the FileProvider
        // URI below is built from this same File.
        File file = new File(getExternalFilesDir(null) + "/PDF/AtRisk/" + fileName);
        if (file.exists()){
            file.delete();
        }
        int containerWidth = 1000;
        int containerHeight = 1400;
        WebView myWebView = new WebView(this);
        // The view is never attached to a window, so it is laid out by hand to give it a size to
        // render into.
        myWebView.layout(0,0, containerWidth, containerHeight);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.loadDataWithBaseURL("http://www.gradebook.example",htmlContent, "text/html", "utf-8",null);
        myWebView.setPictureListener(new WebView.PictureListener() {
            private boolean scaled = false;
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
                // Pictures arrive while the page loads. Work starts only once progress reaches 100
                // and the content has a height.
                if (webView.getProgress() == 100) {
                    if (webView.getContentHeight() > 0) {
                        // Shrink tall content once so it fits the page height
                        if (webView.getContentHeight() > containerHeight && !scaled) {
                            scaled = true;
                            // This is the scale in percent that fits the content into 1400 px,
                            // less one. Example: content 2800 px tall gives 140000 / 2800 - 1 =
                            // 49, so the page renders at 49 percent. The scaled flag allows this
                            // only once, and the next picture goes to export even if the content
                            // is still taller.
                            double factor = (double) (containerHeight * 100) / webView.getContentHeight() - 1;
                            webView.setInitialScale((int) factor);
                            webView.getSettings().setLoadWithOverviewMode(false);
                            webView.getSettings().setUseWideViewPort(false);
                            webView.invalidate();
                        } else {
                            // Removing the listener stops later pictures from starting a second
                            // export.
                            webView.setPictureListener(null);
                            PdfExporter.export(AtRiskStudents.this, myWebView, getExternalFilesDir(null), "/PDF/AtRisk/" + fileName, false, new PdfExporter.PdfExportCallback() {
                                @Override
                                public void onPdfReady(String filePath) {
                                    // The authority is the package name plus ".provider".
                                    // getUriForFile throws IllegalArgumentException if no
                                    // FileProvider with that authority covers the file's
                                    // directory.
                                    Uri pdfUri = FileProvider.getUriForFile(AtRiskStudents.this,
                                            getApplicationContext().getPackageName() + ".provider", file);

                                    checkDocsApp();
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(pdfUri, "application/pdf");
                                    // The intent is pinned to that package only when it is
                                    // installed. Otherwise any app that opens PDFs may handle it.
                                    if (hasDocsApp)
                                        intent.setPackage("com.google.android.apps.docs");
                                    // Grants the receiving app read access to the content URI.
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }

                                @Override
                                public void onCancelled() {
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the HTML builder for the current mode and view type, and each builder ends by calling
     * exportPdf. Any mode other than Attendance and Grades builds the notes report.
     */
    public void generateReport(){
        if (reportMode.equals("Attendance")) {
            if (viewType.equals("class"))
                buildAttendanceClassHtml();
            else
                buildAttendanceAdvisorHtml();
        }else
            if (reportMode.equals("Grades")) {
                if (viewType.equals("class"))
                    buildGradeClassHtml();
                else
                    buildGradeAdvisorHtml();
            }else
                if (viewType.equals("class"))
                    buildNoteClassHtml();
                else
                    buildNoteAdvisorHtml();
    }

    /**
     * Returns the CSS shared by all report builders: header cell classes with rounded corners and
     * white text, bottom cell corner classes, and a large faded watermark layer placed over the
     * page.
     */
    public String htmlStyle(){
        String temp = "<style>\n" +
                "th.straight {color: #FFFFFF;}\n" +
                "th.roundRight {border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLR {border-radius: 10px 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF}\n" +
                ////////////////TABLE
                "td.roundBottomRight { height: 10; border-radius: 0 0 10px 0}\n" +
                "td.roundBottomLeft { height: 10; border-radius: 0 0 0 10px}\n" +
                ".watermark {\n" +
                "    position: absolute;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    z-index: 0;\n" +
                "}" +
                "</style>\n\n";
        return temp;
    }

    /**
     * Builds one table per advisor group from sortedAttendanceRows, using sectionNames and
     * groupCount as the last showAttendanceByAdvisor left them. It therefore matches the screen
     * only after showSelectedPanel has drawn the advisor view. Rows are picked by matching column
     * 5 to the group's name, and an empty name picks the no-section rows.
     */
    public void buildAttendanceAdvisorHtml(){
        StringBuilder buffer = new StringBuilder();
        buffer.append("<body style='margin:60;'>" + getString(R.string.atrisk_attendance_title) + "<BR><BR>");
        buffer.append("<html><head>" + htmlStyle() + "</head>");
        if (!isLicensed && !isDemo)
            buffer.append("<div class = \"watermark\">" + getString(R.string.trial_periods_off_string) + "</div>");

        for (int k = 0; k < groupCount; k++) {
            buffer.append("<TABLE BORDER=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\">");

            String name;
            if (sectionNames[k].equals(""))
                name = getString(R.string.atrisk_no_section_string);
            else
                name = sectionNames[k];

            buffer.append("<th class=\"roundLR\" colspan=\"4\" BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + name + "</th>");

            buffer.append("<TR>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + getString(R.string.student_prompt_string) + "</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.class_prompt_string) + "&nbsp</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.absent_string_plural) + "&nbsp</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.tardies_string) + "&nbsp</TD></TR>");

            int n = 0;
            // The loop runs to attendanceCount, but slots past sortedAttendanceCount are still
            // null in the fresh arrays. equals(null) is false, so those slots add nothing.
            for (int j = 0; j < attendanceCount; j++) {
                if (sectionNames[k].equals(sortedAttendanceRows[j][5])) {
                    // Rows alternate between two greys by their index within the table.
                    buffer.append("<TR " + (n % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"") + "><TD><FONT SIZE=3>&nbsp" + sortedAttendanceRows[j][0] + " " + sortedAttendanceRows[j][1] + "&nbsp</TD>");
                    buffer.append("<TD><FONT SIZE=3>&nbsp" + sortedAttendanceRows[j][2] + "&nbsp</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + sortedAttendanceRows[j][3] + "</TD>");
                    buffer.append("<TD  align=\"center\"><FONT SIZE=3>" + sortedAttendanceRows[j][4] + "</TD></TR>");
                    n+=1;
                }
            }
            buffer.append("</TABLE><br>");
        }
        //Write the html file format for exporting PDF
        htmlContent = buffer.toString();
        exportPdf();
    }

    /**
     * Builds one table per class from attendanceRows in GlobalVar.classList order. A table is
     * opened at the first matching row and closed only if one was opened, so classes with no
     * listed students leave no table.
     */
    public void buildAttendanceClassHtml(){
        StringBuilder buffer = new StringBuilder();
        buffer.append("<body style='margin:60;'>" + getString(R.string.atrisk_attendance_title) + "<BR><BR>");
        buffer.append("<html><head>" + htmlStyle() + "</head>");
        if (!isLicensed && !isDemo)
            buffer.append("<div class = \"watermark\">" + getString(R.string.trial_periods_off_string) + "</div>");
        for (int k = 0; k < GlobalVar.classList.size(); k++) {
            int n = 0;
            for (int j = 0; j < attendanceCount; j++) {
                if (attendanceRows[j][2].equals(GlobalVar.classList.get(k).description)) {
                    if (n==0){
                        buffer.append("<TABLE BORDER=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\">");
                        buffer.append("<th class=\"roundLR\" colspan=\"3\" BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + GlobalVar.classList.get(k).description + "</th>");
                        buffer.append("<TR " + "BGCOLOR=\"#919191\"" + ">");
                        buffer.append("<TD><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.student_prompt_string) + "</TD>");
                        buffer.append("<TD><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.absent_string_plural) + "&nbsp</TD>");
                        buffer.append("<TD><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.tardies_string) + "&nbsp</TD></TR>");
                    }
                    buffer.append("<TR " + (n % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"") + "><TD><FONT SIZE=3>&nbsp" + attendanceRows[j][0] + " " + attendanceRows[j][1] + "&nbsp</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + attendanceRows[j][3] + "</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + attendanceRows[j][4] + "</TD></TR>");
                    n+=1;
                }
            }
            if (n>0)
                buffer.append("</TABLE><br>");
        }
        //Write the html file format for exporting PDF
        htmlContent = buffer.toString();
        exportPdf();
    }

    /**
     * Uses the same layout as buildAttendanceAdvisorHtml for sortedGradeRows, with missing count
     * and percent columns. It relies on groupCount and sectionNames from the last
     * showGradesByAdvisor.
     */
    public void buildGradeAdvisorHtml() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("<body style='margin:60;'>" + getString(R.string.atrisk_grade_title) + "<BR><BR>");
        buffer.append("<html><head>" + htmlStyle() + "</head>");
        if (!isLicensed && !isDemo)
            buffer.append("<div class = \"watermark\">" + getString(R.string.trial_periods_off_string) + "</div>");
        String name;
        for (int k = 0; k < groupCount; k++) {
            buffer.append("<TABLE BORDER=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\">");
            if (sectionNames[k].equals(""))
                name = getString(R.string.atrisk_no_section_string);
            else
                name = sectionNames[k];
            buffer.append("<th class=\"roundLR\" colspan=\"4\" BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + name + "</th>");
            buffer.append("<TR><TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + getString(R.string.student_prompt_string) + "</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + getString(R.string.class_prompt_string) + "</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.atrisk_missing_string) + "&nbsp</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.atrisk_percent_string) + "&nbsp</TD></TR>");

            int n = 0;
            for (int j = 0; j < gradeCount; j++) {
                if (sectionNames[k].equals(sortedGradeRows[j][5])) {
                    buffer.append("<TR " + (n % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"") + "><TD><FONT SIZE=3>&nbsp" + sortedGradeRows[j][0] + " " + sortedGradeRows[j][1] + "&nbsp</TD>");
                    buffer.append("<TD><FONT SIZE=3>&nbsp" + sortedGradeRows[j][2] + "&nbsp</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + sortedGradeRows[j][3] + "</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + sortedGradeRows[j][4] + "</TD></TR>");
                    n+=1;
                }
            }
            buffer.append("</TABLE><br>");
        }
        //Write the html file format for exporting PDF
        htmlContent = buffer.toString();
        exportPdf();
    }

    /**
     * Builds the same per-class tables as buildAttendanceClassHtml for gradeRows, with missing
     * count and percent columns.
     */
    public void buildGradeClassHtml() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<body style='margin:60;'>" + getString(R.string.atrisk_grade_title) + "<BR><BR>");
        buffer.append("<html><head>" + htmlStyle() + "</head>");
        if (!isLicensed && !isDemo)
            buffer.append("<div class = \"watermark\">" + getString(R.string.trial_periods_off_string) + "</div>");
        for (int k = 0; k < GlobalVar.classList.size(); k++) {
            int n = 0;
            for (int j = 0; j < gradeCount; j++) {
                if (GlobalVar.classList.get(k).description.equals(gradeRows[j][2])) {
                    String color = (n % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"");
                    if (n==0){
                        buffer.append("<TABLE BORDER=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\">");
                        buffer.append("<th class=\"roundLR\" colspan=\"3\" BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + GlobalVar.classList.get(k).description + "</th>");
                        buffer.append("<TR><TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + getString(R.string.student_prompt_string) + "</TD>");
                        buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.atrisk_missing_string) + "&nbsp</TD>");
                        buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.atrisk_percent_string) + "&nbsp</TD></TR>");
                    }
                    buffer.append("<TR " + color + "><TD><FONT SIZE=3>&nbsp" + gradeRows[j][0] + " " + gradeRows[j][1] + "&nbsp</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + gradeRows[j][3] + "</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + gradeRows[j][4] + "</TD></TR>");
                    n+=1;
                }
            }
            if (n>0)
                buffer.append("</TABLE><br>");
        }
        //Write the html file format for exporting PDF
        htmlContent = buffer.toString();
        exportPdf();
    }

    /**
     * Builds advisor tables from sortedNoteRows with student, class and note count columns. It
     * relies on groupCount and sectionNames from the last showNotesByAdvisor.
     */
    public void buildNoteAdvisorHtml(){
        StringBuilder buffer = new StringBuilder();
        buffer.append("<body style='margin:60;'>" + getString(R.string.atrisk_note_title) + "<BR><BR>");
        buffer.append("<html><head>" + htmlStyle() + "</head>");
        if (!isLicensed && !isDemo)
            buffer.append("<div class = \"watermark\">" + getString(R.string.trial_periods_off_string) + "</div>");
        String name;
        for (int k = 0; k < groupCount; k++) {
            buffer.append("<TABLE BORDER=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\">");
            if (sectionNames[k].equals(""))
                name = getString(R.string.atrisk_no_section_string);
            else
                name = sectionNames[k];
            buffer.append("<th class=\"roundLR\" colspan=\"4\" BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + name + "</th>");
            buffer.append("<TR>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + getString(R.string.student_prompt_string) + "</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.class_prompt_string) + "&nbsp</TD>");
            buffer.append("<TD BGCOLOR=\"#919191\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.atrisk_improvements_string) + "&nbsp</TD></TR>");
            int n = 0;
            for (int j = 0; j < noteCount; j++) {
                if (sectionNames[k].equals(sortedNoteRows[j][5])) {
                    buffer.append("<TR " + (n % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"") + "><TD><FONT SIZE=3>&nbsp" + sortedNoteRows[j][0] + " " + sortedNoteRows[j][1] + "&nbsp</TD>");
                    buffer.append("<TD><FONT SIZE=3>&nbsp" + sortedNoteRows[j][2] + "&nbsp</TD>");
                    buffer.append("<TD  align=\"center\"><FONT SIZE=3>" + sortedNoteRows[j][3] + "</TD></TR>");
                    n+=1;
                }
            }
            buffer.append("</TABLE><br>");
        }
        //Write the html file format for exporting PDF
        htmlContent = buffer.toString();
        exportPdf();
    }

    /**
     * Builds per-class tables from noteRows with student and note count columns, opening a table
     * only for classes that have a listed student.
     */
    public void buildNoteClassHtml(){
        StringBuilder buffer = new StringBuilder();
        buffer.append("<body style='margin:60;'>" + getString(R.string.atrisk_note_title) + "<BR><BR>");
        buffer.append("<html><head>" + htmlStyle() + "</head>");
        if (!isLicensed && !isDemo)
            buffer.append("<div class = \"watermark\">" + getString(R.string.trial_periods_off_string) + "</div>");
        for (int k = 0; k < GlobalVar.classList.size(); k++) {
            int n = 0;
            for (int j = 0; j < noteCount; j++) {
                if (noteRows[j][2].equals(GlobalVar.classList.get(k).description)) {
                    if (n==0){
                        buffer.append("<TABLE BORDER=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\">");
                        buffer.append("<th class=\"roundLR\" colspan=\"3\" BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>" + GlobalVar.classList.get(k).description + "</th>");
                        buffer.append("<TR " + "BGCOLOR=\"#919191\"" + ">");
                        buffer.append("<TD><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.student_prompt_string) + "</TD>");
                        buffer.append("<TD><FONT COLOR = \"FFFFFF\"><FONT SIZE=3>&nbsp" + getString(R.string.atrisk_improvements_string) + "&nbsp</TD></TR>");
                    }
                    buffer.append("<TR " + (n % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"") + "><TD><FONT SIZE=3>&nbsp" + noteRows[j][0] + " " + noteRows[j][1] + "&nbsp</TD>");
                    buffer.append("<TD align=\"center\"><FONT SIZE=3>" + noteRows[j][3] + "</TD></TR>");
                    n+=1;
                }
            }
            if (n>0)
                buffer.append("</TABLE><br>");
        }
        //Write the html file format for exporting to PDF
        htmlContent = buffer.toString();
        exportPdf();
    }

    /**
     * Reads class idx from the user's classInfo node by class name, loads the snapshot through
     * ClassDataHelper and appends that class's attendance, grade and note rows. It then starts the
     * read for the next class, so classes load strictly one after another, and after the last one
     * it draws the lists. A failed read shows its message as a toast and skips that class's rows
     * but still continues the chain.
     */
    public void loadClassData(int idx){
        DatabaseReference myRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(idx).name);
        // Captures the generation so the callback can tell whether resetRows has started a newer
        // chain since this read began.
        final int generation = loadGeneration;
        myRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                // A newer load chain has started since this read began, so this one stops here.
                if (generation != loadGeneration)
                    return;
                if (task.isSuccessful()) {
                    DataSnapshot dataSnapshot = task.getResult();
                    ClassDataHelper classDataHelper = new ClassDataHelper();
                    classDataHelper.loadFirebaseData(dataSnapshot);
                    // The add methods read the GlobalVar lists, so they run only after
                    // loadFirebaseData has taken this class's snapshot.
                    addAttendanceRows(idx);
                    addGradeRows(idx);
                    addNoteRows(idx);
                } else if (task.getException() != null) {
                    Toast.makeText(AtRiskStudents.this, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                // Load the classes one after another, then show the lists
                if (idx < GlobalVar.classList.size()-1) {
                    loadClassData(idx+1);
                } else {
                    showSelectedPanel();
                }
            }
        });
    }


}
