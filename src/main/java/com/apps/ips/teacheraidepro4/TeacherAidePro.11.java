package com.apps.ips.teacheraidepro4;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.api.client.json.JsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import base.BaseActivity;
import compat.ColorResolver;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import models.BillingInfo;
import models.ClassRecord;
import models.ObservableScrollView;
import models.ScrollListener;
import models.UserSettings;

/**
 * The main screen. Almost all of its views are built in code in onCreate; the layout file supplies
 * only the containers looked up by id.
 */
public class TeacherAidePro extends BaseActivity
        implements TextToSpeech.OnInitListener {

    /*================================ variable assignments ================================*/

    /** ------ internal -------- **/
    public Animation layoutAnimation, animation, fadeAnimation, slideInAnimation;

    public boolean isLoaded, actionsEnabled, hasAbsenceOption, biometricAuthenticated, autoSend;
    public boolean autoSave = false, isReady, attendanceMode,
            isBusy = false, trackRandomPicks;

    public final JsonFactory jsonFactory;

    public final TextView[] headerViews;
    public final TextView[] columnLabels;

    public TypedValue typedValue;
    public MaterialButtonToggleGroup.OnButtonCheckedListener toggleListener;
    public View.OnClickListener addCommentListener, cancelClickListener, frameClickListener;
    public View.OnLongClickListener longClickListener;
    public MaterialButton semesterButton;

    public String accountEmail, market = "", lastMessage;
    public GlobalVar globals;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /** ------ device detection -------- **/
    public int firstRunDialogCount;
    /**
     * Display density, in pixels per dp, for example 2.625.
     */
    public float scale;
    /**
     * deviceType is "phone", "mtablet" or "ltablet", taken from the smallest screen side in dp.
     */
    public String decimalSeparator, deviceType;
    public int displayWidth, displayHeight, screenWidthDp, screenHeightDp,
            baseTextSize, gradeFontSize, selectedIndex;
    public int defaultTextSize = 14;
    /**
     * In onCreate this holds the scroll y at which the add button was last hidden or shown.
     */
    public int sortMode = 0;
    public int rowCount, columnCount;
    public int[] columnWidths, rowHeights;

    /** ------ ui - layout -------- **/
    public LinearLayout contentRoot, contentLayout2, actionColumn, buttonBar,
            classroomLayout, contentLayout, assignmentLayout, assignmentRow, headerContainer,
            gridContainer, actionBar, footerLayout, assignmentPanel, attendancePanel,
            photosContainer, gradeContainer, bottomLayoutK, attendanceLayout,
            headerLayout, contentRow, contentLayout3,
            assignmentSortContainer, assignmentSortButton;

    public NestedScrollView scrollView;
    public BottomNavigationView bottomNav;

    public Button actionButton;
    public Toolbar toolbar;
    public ObservableScrollView dataStore, classData;

    /** ------ ui - modifiable interface elements -------- **/
    public ImageView[] cardIcons;
    public LinearLayout[] cardLayouts;

    public LinearLayout[] rowLayouts;
    public FrameLayout[] cellFrames;
    public TextView[] countViews;
    public ImageView[] dayIndicators;
    public TextView[] detailViews;
    public ImageView[] checkIcons;
    public LinearLayout[] columnLayouts, columnLayouts2;
    public TextView[] studentNameViews;
    public FloatingActionButton fab;
    public ImageView randomIcon, logoView, bannerImage;
    public TextView classNameView;
    public TextView classSubtitle, statusText, gradesLabel, assignmentLabel;

    public MaterialButtonToggleGroup modeToggleGroup;

    public Calendar calendar;
    public Vibrator vibrator;

    public ValueEventListener attendanceListener, settingsListener;

    public int cellCount;
    public FirebaseAuth firebaseAuth;
    public DatabaseReference databaseReference;


    /*================================ Activity events ================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below. Settings and display sizes are read first, the toggle group is
        // built, the layout is set, and then the views found by id are filled.
        super.onCreate(savedInstanceState);

        globals.setPurchased(autoSave);
        market = globals.getStoreName();
        // A new UserSettings replaces the static currentClass on every creation of this activity,
        // including recreation after a configuration change.
        GlobalVar.currentClass = new UserSettings(market);
        // This is a one-character string for the default locale, for example "." for English and
        // "," for German.
        decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault())
                .getDecimalSeparator() + "";
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        int memoryClass = activityManager.getLargeMemoryClass();


        /***--------------------- read settings and default data --------------------- ***/

        prefs = getSharedPreferences("UserDB", cellCount);
        prefsEditor = prefs.edit();

        // The bundle exists only when the activity is recreated. On a fresh start both flags keep
        // their default false.
        if (savedInstanceState != null) {
            biometricAuthenticated = savedInstanceState.getBoolean("biometricIsAuthenticated");
            attendanceMode = savedInstanceState.getBoolean("UImode");
        }

        // This defaults to 0 when the key has never been stored.
        firstRunDialogCount = prefs.getInt("firstRunDialog", 0);

        layoutAnimation = AnimationUtils.loadAnimation
                (getApplicationContext(), 2130772009);
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in); // 2130772010
        animation = AnimationUtils.loadAnimation( getApplicationContext(), 2130772013);
        slideInAnimation = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.slide_in); // 2130772014

        ensureAppDirectories();
        // The absence option is on only for devices with telephony hardware.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            hasAbsenceOption = true;
        else
            hasAbsenceOption = false;

        calendar = Calendar.getInstance();

        scale = getResources().getDisplayMetrics().density;
        // Five dp in pixels, truncated, used as the base spacing unit for padding throughout.
        // Density 2.0 gives 10 px and 2.625 gives 13.
        selectedIndex = (int)(5*scale);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Log.e ( "TAP4,", "scale: " + scale);

        typedValue = new TypedValue();
        // This resolves the theme's borderless ripple. Only resourceId is used later, as the
        // touch-feedback background of the clickable views.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        // This is truncating division. Example: 1080 px at density 2.625 gives 411 dp (411.4
        // rounded down). These values come from getMetrics, which may leave out system bars.
        screenWidthDp = (int)((float)displayWidth/scale);
        screenHeightDp = (int)((float)displayHeight/scale);

        // Unlike getMetrics, getRealMetrics includes the area used by system decorations such as
        // the navigation bar.
        DisplayMetrics realMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);

        int realScreenWidth = (int) (realMetrics.widthPixels / scale);
        int realScreenHeight = (int) (realMetrics.heightPixels / scale);
        // The smallest side of the real size does not depend on orientation or system bars, so a
        // device gets the same type in portrait and landscape. Example: 1600×2560 px at density
        // 2.0 is 800×1280 dp, smallest side 800, so "ltablet". 1080×2340 px at 2.75 is 392 dp
        // wide, so "phone".
        int smallestWidth = realScreenWidth > realScreenHeight ? realScreenHeight : realScreenWidth;

        // Below 480 dp is "phone", 480 to 719 dp is "mtablet", and 720 dp and up is "ltablet".
        if (smallestWidth < 480) {
            deviceType = "phone";
        } else if (smallestWidth < 720) {
            deviceType = "mtablet";
        } else {
            deviceType = "ltablet";
        }

        baseTextSize = 15;

        // With single selection and selection required, at most one mode button is checked, and
        // tapping the checked button cannot uncheck it.
        modeToggleGroup = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);

        modeToggleGroup.setGravity(Gravity.CENTER);
        modeToggleGroup.setSingleSelection(true);
        modeToggleGroup.setSelectionRequired(true);

// Attendance
        MaterialButton btnAttendance = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnAttendance.setText(getString(R.string.today));
        // The group reports these view ids (1 to 4) as checkedId. They must stay distinct within
        // the group and match the ids the checked listener compares against.
        btnAttendance.setId(1);

// Assignments
        MaterialButton btnAssignments = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnAssignments.setText(getString(R.string.grades));
        btnAssignments.setId(2);

// Scores
        MaterialButton btnScores = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnScores.setText(getString(R.string.scores));
        btnScores.setId(3);

        MaterialButton btnCustom = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnCustom.setText(getString(R.string.new_day));
        btnCustom.setId(4);

// Add to group
        modeToggleGroup.addView(btnAttendance);
        modeToggleGroup.addView(btnAssignments);
        modeToggleGroup.addView(btnScores);
        modeToggleGroup.addView(btnCustom);

        // The current value of toggleListener is registered here. Assigning the field later does
        // not change the listener the group already holds.
        modeToggleGroup.addOnButtonCheckedListener(toggleListener);

        // Views from the layout exist only after this call; findViewById before it returns null.
        // The toggle group built above is attached to a layout view further down.
        setContentView(R.layout.activity_teacher_aide_pro);

        attendanceLayout = findViewById(R.id.main_content);
        attendanceLayout.setOrientation(LinearLayout.VERTICAL);
        attendanceLayout.setBackgroundColor(ColorResolver.getColor(this, R.color.alt));

        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setElevation(20);
        bottomNav.setBackgroundColor(ColorResolver.getColor(this, R.color.toolbar));
// Inflate the menu
        bottomNav.inflateMenu(R.menu.bottom_navigation_menu);

        // Returning true marks the tapped item as selected. The groups and seating items always
        // return false, so they open another screen or an alert while the bar keeps its current
        // selection.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_dynamic1:
                        vibrateIfEnabled();
                        isReady = true;
                        resetToDailyView();
                        break;

                    case R.id.navigation_dynamic2:
                        vibrateIfEnabled();
                        isReady = true;
                        enterClassroomMode();
                        break;

                    case R.id.navigation_groups:
                        vibrateIfEnabled();
                        // The checks run in order: the user is verified, at least one marking
                        // period exists, then the gate below.
                        if (GlobalVar.currentClass.verified) {
                            if (GlobalVar.termList.size() > 0) {
                                // The prompt blocks only when all three hold: autoSave off, not
                                // busy, and selectedClass below 0.
                                if(!autoSave && !isBusy && GlobalVar.selectedClass < 0 ) {
                                    showSubscriptionPrompt(getString(R.string.save_select));
                                    return false;
                                }
                                Intent myIntent = new Intent(TeacherAidePro.this, GroupUI.class);
                                myIntent.putExtra("scale", scale);
                                myIntent.putExtra("deviceType", deviceType);
                                myIntent.putExtra("market", market);
                                TeacherAidePro.this.startActivity(myIntent);
                            } else {
                                showAlert(getString(R.string.classes), getString(R.string.marking_periods));
                            }
                        } else {
                            showAlert(getString(R.string.classes), getString(R.string.sign_in));
                        }
                        return false;

                    case R.id.navigation_ss:
                        vibrateIfEnabled();
                        if (GlobalVar.currentClass.verified) {
                            if (GlobalVar.classList.size() > 0) {
                                    Intent myIntent = new Intent(TeacherAidePro.this, SeatingChartNew.class);
                                    myIntent.putExtra("scale", scale);
                                    myIntent.putExtra("deviceType", deviceType);
                                    myIntent.putExtra("market", market);
                                    if (attendanceMode)
                                        myIntent.putExtra("mode", "Attendance");
                                    else
                                        myIntent.putExtra("mode", "Grades");
                                    TeacherAidePro.this.startActivity(myIntent);
                            } else if (GlobalVar.classList.size() == 0) {
                                showManageStudentsPrompt(getString(R.string.students));
                            } else {
                                showManageStudentsPrompt(getString(R.string.ele_select));
                            }
                        } else {
                            showAlert(getString(R.string.classes), getString(R.string.sign_in));
                        }
                        return false;
                }
                return true;
            }
        });

        LinearLayout bottomNavLayout = findViewById(R.id.bottom_nav_container);
        bottomNavLayout.setBackgroundColor(ColorResolver.getColor(this, R.color.alt));
        bottomNavLayout.setElevation(10);
        bottomNavLayout.addView(modeToggleGroup);

        contentLayout3 = findViewById(R.id.content_layout);
        contentLayout3.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayout3.setLayoutParams(layoutParams);
        contentLayout3.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentLayout3.setBackgroundColor(ColorResolver.getColor(this, R.color.primary));
        contentLayout3.setElevation(10);

        // This is 15 % of the width in px. On screens wider than 900 dp it pads the scroll view on
        // the left. The button bar below is then narrowed to the width minus twice this margin, 70
        // % of the width. Example: 2560 px gives a 384 px margin and a 1792 px bar.
        int marginLeft = (int)(displayWidth * 0.15);

        scrollView = findViewById(R.id.scroll_view);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(ColorResolver.getColor(this, R.color.toolbar));
        scrollView.setClipToPadding(false);
        if(screenWidthDp > 900)
          scrollView.setPadding(marginLeft,0,0,0);
        // hide the add button while scrolling down, show it again when scrolling up
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int x, int y, int oldx, int oldy) {
                if (y - sortMode > 40) {
                    fab.hide();
                    sortMode = y;
                } else if (y - sortMode < -40) {
                    fab.show();
                    sortMode = y;
                }

            }
        });

        contentRow = new LinearLayout(this);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setBackgroundColor(ColorResolver.getColor(this, 2131099758));

        contentLayout2 = new LinearLayout(this);
        contentLayout2.setOrientation(LinearLayout.VERTICAL);
        contentLayout2.setBackgroundColor(ColorResolver.getColor(this, 2131099758));

        classData = new ObservableScrollView(this);
        // Android on ChromeOS reports this system feature, and there the horizontal scrollbar is
        // hidden.
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
            classData.setHorizontalScrollBarEnabled(false);

        headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setPadding(0,(selectedIndex*2),0,(selectedIndex*2));

        classData.addView(headerContainer);

        dataStore = new ObservableScrollView(this);
        dataStore.setFillViewport(true);
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
            dataStore.setHorizontalScrollBarEnabled(false);

        gridContainer = new LinearLayout(this);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setBackgroundColor(ColorResolver.getColor(this, 2131099758));

       dataStore.addView(gridContainer);

       contentRow.addView(contentLayout2);
       contentRow.addView(dataStore);
       scrollView.addView(contentRow);

        // keep the header and the grid scrolled together
        classData.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                getRosterStateB(TeacherAidePro.this).scrollTo(x, y);
            }
        });
        dataStore.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                getRosterStateA(TeacherAidePro.this).scrollTo(x, y);
            }
        });

        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.VERTICAL);
        buttonBar.setBackgroundColor(ColorResolver.getColor(this, R.color.info));
        buttonBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // Above 900 dp the bar gets a fixed width and a small elevation instead of filling its
        // parent.
        if(screenWidthDp > 900) {
            buttonBar.setElevation(5);
            LinearLayout.LayoutParams lpw = new LinearLayout.LayoutParams(
                    displayWidth - (marginLeft * 2),
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            buttonBar.setLayoutParams(lpw);
        }

        Calendar.getInstance();

        int buttonWidth = (int)(70*scale);
        int buttonHeight = LinearLayout.LayoutParams.MATCH_PARENT;

        LinearLayout.LayoutParams optionsParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        optionsParams.gravity = Gravity.CENTER;
        LinearLayout leftOptionsContainer = new LinearLayout(this);
        leftOptionsContainer.setGravity(Gravity.CENTER);
        leftOptionsContainer.setLayoutParams(optionsParams);
        leftOptionsContainer.setPadding(0,0,0,0);

        LinearLayout iconContainer = new LinearLayout(this);
        iconContainer.setGravity(Gravity.CENTER);
        iconContainer.setBackgroundResource(R.drawable.shape_style_gradient_3);
        iconContainer.getBackground().setColorFilter(ColorResolver.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
        iconContainer.setPadding(selectedIndex*2,selectedIndex,selectedIndex*2,selectedIndex);

        logoView = new ImageView(this);
        logoView.setPadding(0,selectedIndex/2,0,selectedIndex/2);
        logoView.setImageResource(R.drawable.ic_tap_logo);
        logoView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An index of -1 means no class is selected, and then only an alert shows. With
                // trackRandomPicks on, pickRandomStudent runs directly only when the stored
                // billing record's name equals the selected class's name. A null record or a
                // different name calls loadRandomCalled(true) instead.
                if(GlobalVar.currentClass.selectedClassIndex != -1) {
                    if(trackRandomPicks) {
                        BillingInfo billing = GlobalVar.billing;
                        if(billing != null) {
                            if(billing.name.equals(((ClassRecord) GlobalVar.classList.get(GlobalVar.currentClass.selectedClassIndex)).name )) {
                                pickRandomStudent();
                            } else
                                loadRandomCalled(true);
                        } else
                            loadRandomCalled(true);
                    } else
                        pickRandomStudent();
                } else
                    showAlert(getString(R.string.classes),getString(R.string.students));
            }
        });

        randomIcon = new ImageView(this);
        randomIcon.setPadding(selectedIndex,selectedIndex/2,0,selectedIndex/2);
        randomIcon.setImageResource(R.drawable.ic_random);
        randomIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        randomIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                randomOptions(view);
            }
        });

        iconContainer.addView(logoView);
        iconContainer.addView(randomIcon);
        leftOptionsContainer.addView(iconContainer);

        ImageView settingsIcon = new ImageView(this);
        settingsIcon.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
        settingsIcon.setImageResource(R.drawable.ic_settings);
        settingsIcon.setColorFilter(ColorResolver.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(TeacherAidePro.this, SettingsDisplayOptions.class);
                myIntent.putExtra("scale", scale);
                myIntent.putExtra("deviceType", deviceType);
                myIntent.putExtra("market", market);
                TeacherAidePro.this.startActivity(myIntent);
            }
        });

        ImageView colorToggleIcon = new ImageView(this);
        colorToggleIcon.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
        colorToggleIcon.setImageResource(R.drawable.ic_to_colors);
        colorToggleIcon.setPadding(selectedIndex*3,0,selectedIndex,0);
        colorToggleIcon.setColorFilter(ColorResolver.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);

        colorToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flipped flag is written with commit, which stores it synchronously, before
                // the layouts are refreshed.
                GlobalVar.currentClass.useColor = !GlobalVar.currentClass.useColor;
                prefsEditor.putBoolean("useColor", GlobalVar.currentClass.useColor);
                prefsEditor.commit();
                refreshLayoutsForMode();
            }
        });

        int buttonBackWidth;
        int buttonCount;
        if(screenWidthDp > 460) {
            buttonBackWidth = (int)(140*scale);
            buttonCount = 7;
        } else if (screenWidthDp > 400) {
            buttonBackWidth = (int)(120*scale);
            buttonCount = 6;
        } else if (screenWidthDp > 350) {
            buttonBackWidth = (int)(120*scale);
            buttonCount = 5;
        } else {
            buttonBackWidth = (int)(90*scale);
            buttonCount = 5;
        }

        TextView spaceLabel = new TextView(this);
        spaceLabel.setText(" ");
        spaceLabel.setWidth(displayWidth - (buttonWidth*buttonCount) - buttonBackWidth
                - (displayWidth > 450 ? selectedIndex*6 : 0) );

        semesterList = new LinearLayout(this);
        semesterList.setOrientation(LinearLayout.VERTICAL);
        semesterList.setClickable(true);
        semesterList.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        semesterList.setLayoutParams(new LinearLayout.LayoutParams( buttonBackWidth,
                LinearLayout.LayoutParams.MATCH_PARENT));
        semesterList.setPadding(selectedIndex, 0, 0, 0);
        semesterList.setBackgroundResource(typedValue.resourceId);

        // The semester button stays at least 140 dp wide on screens wider than 460 dp, and 120 dp
        // otherwise. Longer names wrap to two lines and are cut with an ellipsis.
        int buttonBackWidth2 = (screenWidthDp > 460 ? (int)(140*scale) : (int)(120*scale));

        semesterButton = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        semesterButton.setBackgroundColor(Color.TRANSPARENT);
        semesterButton.setTextColor(ColorResolver.getColor(this, R.color.primary_dark));
        semesterButton.setPadding(selectedIndex, 0, selectedIndex, 0);
        semesterButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        semesterButton.setMaxLines(2);
        semesterButton.setEllipsize(TextUtils.TruncateAt.END);
        semesterButton.setMinWidth(buttonBackWidth2);

        semesterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                // The pickers open only for a verified user; otherwise an alert is shown.
                if (GlobalVar.currentClass.verified) {
                    selectSemesterPopup(semesterList);
                } else {
                    showAlert(getString(R.string.classes), getString(2131886978));
                }
            }
        });

        semesterList.addView(semesterButton);

        ImageView backButton = new ImageView(this);
        backButton.setImageDrawable(getDrawable(R.drawable.ic_list_popup));
        backButton.setColorFilter(ColorResolver.getColor(this, R.color.secondary_darkest), PorterDuff.Mode.MULTIPLY);

        assignmentPanel = new LinearLayout(this);
        assignmentPanel.setOrientation(LinearLayout.VERTICAL);
        attendancePanel = new LinearLayout(this);
        attendancePanel.setOrientation(LinearLayout.HORIZONTAL);
        attendancePanel.setGravity(Gravity.CENTER);
        attendancePanel.setClickable(true);
        attendancePanel.setBackgroundResource(typedValue.resourceId);
        attendancePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                showSortMenu(attendancePanel);
            }
        });
        photosContainer = new LinearLayout(this);
        photosContainer.setOrientation(LinearLayout.VERTICAL);
        photosContainer.setPadding(selectedIndex, 0, selectedIndex, 0);

        gradeContainer = new LinearLayout(this);
        gradeContainer.setOrientation(LinearLayout.HORIZONTAL);
        gradeContainer.setGravity(Gravity.CENTER);
        gradeContainer.setClickable(true);
        gradeContainer.setBackgroundResource(typedValue.resourceId);

        assignmentSortContainer = new LinearLayout(this);
        assignmentSortContainer.setOrientation(LinearLayout.VERTICAL);
        assignmentSortContainer.setGravity(Gravity.CENTER);

        assignmentSortButton = new LinearLayout(this);
        assignmentSortButton.setOrientation(LinearLayout.HORIZONTAL);
        assignmentSortButton.setGravity(Gravity.CENTER);
        assignmentSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                showSortAssignmentMenu(assignmentSortButton);
            }
        });

        ImageView assignmentMenu = new ImageView(this);
        assignmentMenu.setImageDrawable(getDrawable(R.drawable.ic_shuffle));
        assignmentMenu.setColorFilter(ColorResolver.getColor(this, R.color.secondary_darkest), PorterDuff.Mode.MULTIPLY);

        assignmentSortButton.addView(assignmentMenu);

        assignmentPanel.addView(attendancePanel);
        attendancePanel.addView(backButton);

        actionButton = new Button(this);
        actionButton.setText(getString(R.string.enter_notes).toUpperCase());
        actionButton.setTextSize(14);
        actionButton.setTypeface(null, Typeface.BOLD);
        actionButton.setTextColor(ColorResolver.getColor(this, R.color.secondary_lightest));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialog();
            }
        });
        bannerImage = new ImageView(this);
        bannerImage.setImageResource(R.drawable.ic_picture_banner );
        bannerImage.setColorFilter(ColorResolver.getColor(this, R.color.secondary_darkest), PorterDuff.Mode.MULTIPLY);

        gradeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                if (GlobalVar.classList.size() > 0) {
                    Intent myIntent = new Intent(TeacherAidePro.this, StudentPhotos.class);
                    myIntent.putExtra("scale", scale);
                    myIntent.putExtra("deviceType", deviceType);
                    TeacherAidePro.this.startActivity(myIntent);
                } else {
                    showManageStudentsPrompt(getString(R.string.students));
                }
            }
        });

        gradeContainer.addView(bannerImage);
        photosContainer.addView(gradeContainer);

        assignmentSortContainer.addView(assignmentSortButton);

        contentRoot = new LinearLayout(this);
        contentRoot.setGravity(Gravity.BOTTOM);

        bottomLayoutK = new LinearLayout(this);
        bottomLayoutK.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout3.addView(contentRoot);
        contentLayout3.addView(classData);

        headerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setGravity(Gravity.START);
        headerLayout.setBackgroundColor(ColorResolver.getColor(this, R.color.normal));
        headerLayout.setElevation(10);

        // This overwrites any attendanceMode restored from the saved state above. The stored
        // "UIStatus" preference, true when absent, decides the starting mode.
        attendanceMode = prefs.getBoolean("UIStatus", true);

        int headerTextSize = baseTextSize - 1;

        // the view tags (1000/2000/3000 + row) let the shared listeners find the row
        for (int i = 0; i < 200; i++) {

            // Every row array is written for indices 0 to 199, so each one must hold at least 200
            // entries.
            cardLayouts[i] = new LinearLayout(this);
            cardLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            cardLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
            cardLayouts[i].setBackgroundResource(R.drawable.shape_circle_small_yellow);

            headerViews[i] = new TextView(this);
            headerViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            headerViews[i].setPadding(4,selectedIndex*2,selectedIndex,0);
            headerViews[i].setSingleLine(true);
            headerViews[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            headerViews[i].setTextColor(ColorResolver.getColor(this, R.color.primary_darkest));
            headerViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerTextSize);
            headerViews[i].setEllipsize(TextUtils.TruncateAt.END);

            detailViews[i] = new TextView(this);
            detailViews[i].setPadding(selectedIndex*2,0,0,0);
            detailViews[i].setSingleLine(true);
            detailViews[i].setGravity(Gravity.START);
            detailViews[i].setTextColor(ColorResolver.getColor(this, R.color.secondary_lightest));
            detailViews[i].setTextColor(Color.rgb(70, 70, 70));
            detailViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 4);
            detailViews[i].setEllipsize(TextUtils.TruncateAt.END);

            columnLabels[i] = new TextView(this);
            columnLabels[i].setPadding(selectedIndex,0,0,0);
            columnLabels[i].setSingleLine(true);
            columnLabels[i].setGravity(Gravity.END);
            columnLabels[i].setTextColor(ColorResolver.getColor(this, R.color.secondary_lightest));
            columnLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 4);
            columnLabels[i].setEllipsize(TextUtils.TruncateAt.END);

            dayIndicators[i] = new ImageView(this);
            dayIndicators[i].setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
            // dayIndicators and checkIcons share the base 3000 + row, cellFrames use 1000 + row
            // and columnLayouts use 2000 + row. Row 7 gives 1007, 2007 and 3007. The bases are
            // 1000 apart, so tags of different kinds cannot collide while there are fewer than
            // 1000 rows.
            dayIndicators[i].setTag(3000+i);
            dayIndicators[i].setClickable(true);
            dayIndicators[i].setBackgroundResource(typedValue.resourceId);
            dayIndicators[i].setImageDrawable(getDrawable(R.drawable.ic_list_more));
            dayIndicators[i].setColorFilter(ColorResolver.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
            // INVISIBLE keeps the icon's space, so showing it later does not shift the column
            // label.
            dayIndicators[i].setVisibility(View.INVISIBLE);
            dayIndicators[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handMenuPopup(v);
                }
            });

            // This local headerContainer shadows the field of the same name for the rest of the
            // loop body. It holds only this row's menu icon and column label; the field is not
            // touched here.
            LinearLayout headerContainer = new LinearLayout( this );
            headerContainer.setOrientation(LinearLayout.HORIZONTAL);
            headerContainer.addView(dayIndicators[i]);
            headerContainer.addView(columnLabels[i]);

            columnLayouts[i] = new LinearLayout(this);
            columnLayouts[i].setOrientation(LinearLayout.VERTICAL);
            columnLayouts[i].setTag(i+2000);
            columnLayouts[i].setOnClickListener( addCommentListener );
            columnLayouts[i].setClickable(true);
            columnLayouts[i].setBackgroundResource(typedValue.resourceId);
            columnLayouts[i].addView(headerViews[i]);

            LinearLayout labelContainer = new LinearLayout(this);
            labelContainer.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout labelColumn = new LinearLayout(this);
            labelColumn.setOrientation(LinearLayout.VERTICAL);

            labelColumn.addView( detailViews[i] );
            labelColumn.addView(headerContainer);

            rowLayouts[i] = new LinearLayout(this);
            rowLayouts[i].setOrientation(LinearLayout.VERTICAL);
            rowLayouts[i].setPadding(selectedIndex,0,selectedIndex,0);

            cellFrames[i] = new FrameLayout(this);
            cellFrames[i].setTag(1000+i);
            cellFrames[i].setOnClickListener(frameClickListener);

            cardIcons[i] = new ImageView(this);

            countViews[i] = new TextView(this);
            countViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+2);
            countViews[i].setTextColor(Color.WHITE);
            countViews[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
            countViews[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // FrameLayout draws children in the order they are added, so the icon must be added
            // before the count text.
            cellFrames[i].addView(cardIcons[i]); // icon background
            cellFrames[i].addView(countViews[i]); // text drawn over the icon

            rowLayouts[i].addView(cellFrames[i]);

            checkIcons[i] = new ImageView(this);
            checkIcons[i].setPadding(selectedIndex*2,selectedIndex*2,selectedIndex*2,selectedIndex*2);
            checkIcons[i].setTag(3000+i);
            checkIcons[i].setClickable(true);
            checkIcons[i].setBackgroundResource(typedValue.resourceId);
            checkIcons[i].setImageDrawable(getDrawable(R.drawable.ic_clear));
            checkIcons[i].setColorFilter(ColorResolver.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
            checkIcons[i].setOnClickListener(cancelClickListener);

            labelContainer.addView(labelColumn);
            labelContainer.addView(checkIcons[i]);
            columnLayouts[i].addView(labelContainer);

            columnLayouts2[i] = new LinearLayout( this );
            columnLayouts2[i].setGravity(Gravity.CENTER);
            // Above 500 dp the row's children lay out side by side; at 500 dp and below they are
            // stacked.
            if(screenWidthDp > 500)
                columnLayouts2[i].setOrientation(LinearLayout.HORIZONTAL);
            else
                columnLayouts2[i].setOrientation(LinearLayout.VERTICAL);
        }

        // These run after the loop, so all 200 row slots exist by then.
        applyLayoutSizes();
        createStudentRows();

        classNameView = new MaterialButton(this);
        classNameView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 15);
        classNameView.setMaxLines(2);
        classNameView.setTextColor(Color.WHITE);
        classNameView.setBackgroundResource(R.drawable.ic_etch_semester);
        Drawable drawableGateway = classNameView.getBackground();
        drawableGateway.setColorFilter(ColorResolver.getColor(this, R.color.primary_dark),  PorterDuff.Mode.MULTIPLY);
        classNameView.setGravity(Gravity.CENTER);

        classSubtitle = new TextView(this);
        classSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        classSubtitle.setTextColor(ColorResolver.getColor(this, 2131099766));
        classSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout classContainer = new LinearLayout(this);
        classContainer.setOrientation(LinearLayout.VERTICAL);
        classContainer.setGravity(Gravity.CENTER);
        classContainer.setPadding(selectedIndex,0,selectedIndex,0);
        classContainer.setClickable(true);
        classContainer.setBackgroundResource(typedValue.resourceId);

        boolean isPhone = deviceType.equals("phone");
        classNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVar.currentClass.verified) {
                    selectClassPopup(classContainer);
                } else {
                    showAlert(getString(R.string.classes), getString(2131886978));
                }
            }
        });

        classContainer.addView(classNameView);
        classContainer.addView(classSubtitle);

        LinearLayout rightOptionsContainer = new LinearLayout(this);
        rightOptionsContainer.setOrientation(LinearLayout.HORIZONTAL);
        rightOptionsContainer.setGravity(Gravity.CENTER);
        rightOptionsContainer.addView(leftOptionsContainer);
        rightOptionsContainer.addView(settingsIcon);
        // The colour toggle is added only on screens wider than 700 dp.
        if(screenWidthDp > 700)
            rightOptionsContainer.addView(colorToggleIcon);

        int scaleCustom = (int)((float)2 * scale);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params4.setMargins(scaleCustom, 0, scaleCustom, 0);

       // With MATCH_PARENT widths, LinearLayout takes the overflow back by weight, so a larger
       // weight gets a smaller share. Each child starts at the full width w and loses 2w·weight/8.
       // That leaves semesterList and rightOptionsContainer w/4 each and the class container w/2.
       LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3f);

        footerLayout = findViewById(R.id.bottom_nav_bar);
        footerLayout.setBackgroundColor(ColorResolver.getColor(this, R.color.alt));
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.setGravity( Gravity.CENTER_VERTICAL);

        // This centres the footer content in a 900 dp band. The halving is integer division in dp,
        // done before scaling. Example: 1280 dp at density 2 gives 380/2 = 190 dp, which is 380 px
        // on each side. An odd excess such as 1281 dp loses the half dp.
        if(screenWidthDp > 900) {
            int paddingSpace = (int)(((screenWidthDp - 900)/2)*scale);
            footerLayout.setPadding(paddingSpace,0,paddingSpace,selectedIndex/2);
        } else
            footerLayout.setPadding(0,0,0,selectedIndex);

        footerLayout.addView(semesterList, params2);
        footerLayout.addView(classContainer, params1);
        footerLayout.addView(rightOptionsContainer, params2);

            toolbar = findViewById(R.id.main_toolbar);
            toolbar.setBackgroundColor(ColorResolver.getColor(this, R.color.alt));
            setSupportActionBar(toolbar);
            // After setSupportActionBar, getSupportActionBar returns the toolbar set just above.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // display back button
            getSupportActionBar().setTitle(""); // no title

        // dark status bar icons in day mode
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        getWindow().setStatusBarColor(ColorResolver.getColor(this, R.color.alt));

        ((LinearLayout) findViewById(R.id.content_returned)).setBackgroundColor(ColorResolver.getColor(this, R.color.primary_light));

        // check for text to speech
        Intent intent = new Intent();
        intent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            startActivityForResult(intent, 1200);
        } catch (ActivityNotFoundException e) {
        }

        actionBar = new LinearLayout(this);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        if(screenWidthDp > 720)
            actionBar.setPadding(selectedIndex,selectedIndex,selectedIndex*5,selectedIndex*6);
        else
            actionBar.setPadding(selectedIndex,selectedIndex,selectedIndex*3,selectedIndex*3);

        actionBar.setClipToPadding(false);
        actionBar.setClipChildren(false);

        // Every insets change for the action bar is routed through applyBottomInset, and its
        // result is what the view receives.
        ViewCompat.setOnApplyWindowInsetsListener(actionBar, (v, insets) -> applyBottomInset(v, insets));

        fab = new FloatingActionButton(this);
        Drawable icon = getDrawable(R.drawable.ic_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(ColorResolver.getColor(this, R.color.secondary_dark)));
        icon.setColorFilter(ColorResolver.getColor(this, R.color.primary_lightest), PorterDuff.Mode.MULTIPLY);
        fab.setImageDrawable(icon);

        fab.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (GlobalVar.currentClass.verified) {
                    if(attendanceMode) {
                        // In attendance mode the add button opens the options menu only while
                        // there are at most five terms. With six or more it goes straight to
                        // adding an assignment. In the other mode it always opens the menu.
                        if (GlobalVar.termList.size() <= 5) {
                            showOptionsMenu();
                        } else {
                            onAddAssignmentClicked();
                        }
                    } else {
                        showOptionsMenu();
                    }
                } else {
                    showAlert(getString(R.string.classes), getString(2131886978));
                }
            }
        });

        statusText = new TextView( this );
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusText.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        statusText.setTextColor(ColorResolver.getColor(this, R.color.primary_darkest));
        statusText.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
        // Because the text is not clickable, a tap on it falls through to actionBar, whose
        // listener toggles attendance.
        statusText.setClickable(false);

        actionBar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                toggleAttendance();
            }
        });

        TextView textLabel = new TextView(this);
        textLabel.setText("");
        textLabel.setPadding(0, 0, selectedIndex*5 , 0);

        actionBar.addView(statusText);
        actionBar.addView(textLabel);
        actionBar.addView(fab);

        LinearLayout actionButtonLayout = new LinearLayout(this);
        actionButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionButtonLayout.setGravity(Gravity.BOTTOM | Gravity.END);
        actionButtonLayout.addView(actionBar);
        actionButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        actionColumn = findViewById(R.id.action_column);
        actionColumn.setOrientation(LinearLayout.VERTICAL);
        actionColumn.setGravity(Gravity.BOTTOM | Gravity.END);
        actionColumn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                if(actionsEnabled)
                    disableActions();
            }
        });
        // This must come after setOnClickListener, which marks the view clickable again. The
        // column starts out not consuming taps.
        actionColumn.setClickable(false);

        assignmentLayout = new LinearLayout(this);
        assignmentLayout.setOrientation(LinearLayout.HORIZONTAL);
        assignmentLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        if(screenWidthDp > 720)
            assignmentLayout.setPadding(selectedIndex,0,selectedIndex*6,selectedIndex*3);
        else
            assignmentLayout.setPadding(selectedIndex,0,selectedIndex*4,selectedIndex*3);
        assignmentLayout.setClipToPadding(false);
        assignmentLayout.setClipChildren(false);
        assignmentLayout.setClickable(false);

        assignmentLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                importAssignments();
            }
        });

        classroomLayout = new LinearLayout(this);
        classroomLayout.setOrientation(LinearLayout.HORIZONTAL);
        classroomLayout.setGravity(Gravity.BOTTOM | Gravity.END);
        classroomLayout.addView(assignmentLayout);

        FloatingActionButton centeredFAB = new FloatingActionButton(this);
        centeredFAB.setSize(FloatingActionButton.SIZE_MINI);
        Drawable iconCA = getDrawable(R.drawable.ic_describe);

        iconCA.setColorFilter(ColorResolver.getColor(this, R.color.secondary_lightest), PorterDuff.Mode.MULTIPLY);
        centeredFAB.setBackgroundTintList(ColorStateList.valueOf(ColorResolver.getColor(this, R.color.smaller_banner)));
        centeredFAB.setImageDrawable(iconCA);
        // The button is not clickable, so a tap on it is not consumed and reaches the row's
        // importAssignments listener.
        centeredFAB.setClickable(false);

        gradesLabel = new TextView( this );
        gradesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        gradesLabel.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        gradesLabel.setTextColor(ColorResolver.getColor(this, R.color.primary_darkest));
        gradesLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        gradesLabel.setText(getString(R.string.grade_in));
        gradesLabel.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);

        TextView spaceCA = new TextView(this);
        spaceCA.setText("");
        spaceCA.setPadding(0, 0, selectedIndex*6 , 0);

        assignmentLayout.addView(gradesLabel);
        assignmentLayout.addView(spaceCA);
        assignmentLayout.addView(centeredFAB);

        assignmentRow = new LinearLayout(this);
        assignmentRow.setOrientation(LinearLayout.HORIZONTAL);
        assignmentRow.setGravity(Gravity.CENTER_VERTICAL);
        if(screenWidthDp > 720)
            assignmentRow.setPadding(selectedIndex,0,selectedIndex*6,selectedIndex*3);
        else
            assignmentRow.setPadding(selectedIndex,0,selectedIndex*4,selectedIndex*3);
        assignmentRow.setClipToPadding(false);
        assignmentRow.setClipChildren(false);
        assignmentRow.setClickable(false);

        assignmentRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                openStudentList();
            }
        });

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.BOTTOM | Gravity.END);
        contentLayout.addView(assignmentRow);

        FloatingActionButton centeredFAB2 = new FloatingActionButton(this);
        Drawable iconCA2 = getDrawable(R.drawable.ic_seating);

        iconCA2.setColorFilter(ColorResolver.getColor(this, R.color.secondary_lightest), PorterDuff.Mode.MULTIPLY);
        centeredFAB2.setBackgroundTintList(ColorStateList.valueOf(ColorResolver.getColor(this, R.color.smaller_banner)));
        centeredFAB2.setImageDrawable(iconCA2);
        centeredFAB2.setSize(FloatingActionButton.SIZE_MINI);
        // The button is not clickable, so a tap on it is not consumed and reaches the row's
        // openStudentList listener.
        centeredFAB2.setClickable(false);

        assignmentLabel = new TextView( this );
        assignmentLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        assignmentLabel.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        assignmentLabel.setTextColor(ColorResolver.getColor(this, R.color.primary_darkest));
        assignmentLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        assignmentLabel.setText(getString(R.string.reassign));
        assignmentLabel.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);

        TextView spaceCA2 = new TextView(this);
        spaceCA2.setText("");
        spaceCA2.setPadding(0, 0, selectedIndex*6 , 0);

        assignmentRow.addView(assignmentLabel);
        assignmentRow.addView(spaceCA2);
        assignmentRow.addView(centeredFAB2);

        // Child order sets the stack from top to bottom: the importAssignments row, the
        // openStudentList row, then the add-button bar at the bottom edge.
        actionColumn.addView(classroomLayout);
        actionColumn.addView(contentLayout);
        actionColumn.addView(actionButtonLayout);

        // This sets the starting state. The status text takes no space (GONE). The two upper rows
        // are INVISIBLE and keep their space, so showing them later does not move the add-button
        // row.
        statusText.setVisibility(View.GONE);

        contentLayout.setVisibility(View.INVISIBLE);
        classroomLayout.setVisibility(View.INVISIBLE);
    }

}
