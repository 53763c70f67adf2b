package com.apps.ips.teacheraidepro4;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Seating chart screen. Seats are laid out on a large scrollable canvas, and a mode (Call,
 * Attendance, Grades or Notes) decides what each seat shows and which actions apply. Seat
 * selection runs through a contextual action mode.
 */
public class SeatingChartNew extends g.b_2 implements View.OnTouchListener,TextToSpeech.OnInitListener
{
    public int gradeIndex;
    public GlobalVar globals;
    public int chartModeValue;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public TypedValue typedValue;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public float optionsScale;
    public String deviceType, market;
    public String mode,className;
    public boolean pendingChange;
    public int pendingIndex;
    public HorizontalScrollView horizontalScroll;
    public NestedScrollView scrollView;
    public LinearLayout bottomLayout;

    public LinearLayout rootLayout;
    public LinearLayout seatLayout;
    public RelativeLayout chartLayout;
    public MaterialButtonToggleGroup modeToggle;
    public MaterialButtonToggleGroup photoToggle;

    public FrameLayout[] seatFrames;


    public BottomNavigationView bottomNav;

    public int studentCount;
    public LinearLayout[] seatLayouts,photoHolders;
    public TextView classLabel,dateLabel,partLabel,frontLabel;
    public final int maxSeats;
    public float radiusSize;
    public int chartNumber, selectedIndex=0,
            screenWidth, screenHeight,
            screenWidthDp, contentWidthDp, heightDp,
            assignmentIndex,attendanceIndex,
            padding,
            seatWidth,seatHeight,
            collisionX,collisionY;
    public float density;
    public int chartMode;
    public boolean showFront;
    public FloatingActionButton fab;
    public boolean editing,chartLoaded,
            inNoteMode,
            callOneTime,
            useLargeIcons,
            useCustomColors,
            hasMoved,
            seatsLocked,
            seatsLockedWarning,
            seatingTips;
    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback;
    public boolean[] seatLocked;
    public int selectedCount;
    public boolean showFrontFlag;
    public View.OnClickListener clickListener;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The two flags read here, together with globals.selectedClass >= 0, decide whether notes
        // and the add button are open or lead to the subscription dialog.
        globals = ((GlobalVar)getApplicationContext());
        inNoteMode = globals.isSubscribed();
        chartLoaded = globals.isPurchased();

        studentCount = globals.termList.size();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

        // selectedIndex still holds its initial 0 here, so this is the private open mode.
        // Assigning selectedIndex before this line would change how the file is opened.
        prefs = this.getSharedPreferences("UserDB",selectedIndex);
        prefsEditor = prefs.edit();

        // The launching intent must carry extras. scale, deviceType, market and mode are read with
        // no fallback, and market and mode are later compared with equals.
        Bundle extras = getIntent().getExtras();
        optionsScale = extras.getFloat("scale");
        // For example, a scale of 2.625 doubles to 5.25, rounds to 5 and halves to 2.5. A scale of
        // 1.75 becomes 3.5, rounds to 4 and gives 2.0.
        density = Math.round(extras.getFloat("scale") * 2) / 2f;  // Scales to nearest .5f
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        seatsLockedWarning = prefs.getBoolean("seatsLockedWarning",true);
        showFront = prefs.getBoolean("showFront",true);


        // Only a restored state keeps the previous chartNumber. On a fresh start the field stays
        // 0.
        if (savedInstanceState != null)
        {
            mode = savedInstanceState.getString("mode");
            attendanceIndex = savedInstanceState.getInt("visAttendanceInt");
            assignmentIndex = savedInstanceState.getInt("visAssignmentInt");
            chartNumber = savedInstanceState.getInt("seatingChartInt");
        }
        else
        {
            mode = extras.getString("mode");
        }
        // chartNumber 1 picks chartModeOne. Any other value, including the fresh-start 0, picks
        // chartModeTwo.
        if (chartNumber==1)
        {
            chartMode = globals.classList.get(globals.currentClass.index).chartModeOne;
        }
        else
            {
                chartMode = globals.classList.get(globals.currentClass.index).chartModeTwo;
        }

        className = prefs.getString("dateDisplayFormat","western");
        seatsLocked = prefs.getBoolean("seatsLocked",false);
        // editing mirrors the showPhotos preference. The photo toggle is checked from it and
        // writes it back.
        editing = prefs.getBoolean("showPhotos",false);
        seatingTips = prefs.getBoolean("seatingTips",true);
        useCustomColors = prefs.getBoolean("useColor",true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // With no attendance days this is -1, and the date label then ignores taps in Attendance
        // mode.
        attendanceIndex = globals.attendanceList.size()-1;  // Set date to most recent date
        assignmentIndex = 0;

        // The text-to-speech data check is skipped when market is "Amazon". Its result comes back
        // with request code 1200. If no activity can handle the check, the exception is swallowed
        // so the chart still opens.
        if (!market.equals("Amazon"))
        {
            Intent intent = new Intent();
            intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            try
            {
                startActivityForResult(intent, 1200);
            }
            catch (ActivityNotFoundException e) { /* do nothing */ }

        }
        // This is the base spacing unit, 5 dp in pixels. At density 2.0 it is 10 px, and many
        // sizes below are multiples of it.
        padding = (int) (5*density);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight= size.y;
        // The dp values divide by the rounded density, not the exact scale. So they can differ a
        // little from the system's own dp width.
        screenWidthDp = (int)(screenWidth/density);
        contentWidthDp = (int)(screenWidth/density);
        heightDp = (int)(screenHeight/density);

        // Screens wider than 550 dp always use large seats and ignore the useLargeIcons
        // preference.
        if (screenWidthDp>550)
           {
            useLargeIcons = true;
            }
        else
            {
            useLargeIcons = prefs.getBoolean("useLargeIcons",true);
            }
        // At density 2.0 a large seat is 150 x 180 px and a small one is 100 x 120 px. Both keep a
        // 5:6 ratio.
        if (useLargeIcons)
           {
            seatWidth = (int)(75*density);
            seatHeight = (int)(90*density);
            }
        else
            {
            seatWidth = (int)(50*density);
            seatHeight = (int)(60*density);
            }
        collisionX = seatWidth-6;
        collisionY = seatHeight-6;

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.seatingchartlayout_new);

        rootLayout = findViewById(R.id.container);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(C.a_2.getColor(this,R.color.paper));

        bottomNav = (BottomNavigationView)findViewById(R.id.botNavView);
        bottomNav.setBackgroundColor(C.a_2.getColor(this,R.color.primary));
        bottomNav.inflateMenu(R.menu.bottomnav_menu);
        // Each tab first sets mode, then invalidates any open action mode. onPrepareActionMode
        // reads mode, so this order lets the menu match the new tab. The add button is shown only
        // for Attendance.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                switch (item.getItemId())
                    {
                        case (R.id.call):

                            fab.hide();
                            mode = "Call";
                            if (actionMode != null)
                            {

                                actionMode.invalidate();
                                updateSeatBackgrounds();
                            }
                            refreshSeatPhotos();
                            refreshHeaderAndCells();
                            break;
                        case (R.id.attendance):

                            fab.show();
                            mode = "Attendance";
                            if (actionMode != null)
                            {
                                    actionMode.invalidate();
                                    updateSeatBackgrounds();
                            }
                            refreshSeatPhotos();
                            refreshHeaderAndCells();
                            break;
                        case (R.id.gradebook):

                            fab.hide();
                            mode = "Grades";
                            if (actionMode != null)
                            {

                                actionMode.invalidate();
                                updateSeatBackgrounds();
                            }

                            refreshSeatPhotos();
                            refreshHeaderAndCells();
                            break;
                        case (R.id.studentnotes):

                            fab.hide();
                            mode = "Notes";
                            if (actionMode != null)
                            {
                                   actionMode.invalidate();
                                   updateSeatBackgrounds();

                            }
                            refreshSeatPhotos();
                            refreshHeaderAndCells();


                    }
                return true;
            }
        });



        // The nesting is NestedScrollView, then HorizontalScrollView, then seatLayout, then
        // chartLayout. This lets the fixed-size chart scroll both ways.
        scrollView = new NestedScrollView(this);
        horizontalScroll = new HorizontalScrollView(this);
        horizontalScroll.setScrollbarFadingEnabled(false);
        horizontalScroll.setFillViewport(true);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        horizontalScroll.setLayoutParams(scrollParams);

        Toolbar toolbar = findViewById(R.id.toolbar);
        E(toolbar);
        toolbar.setBackgroundColor(C.a_2.getColor(this,R.color.paper));
        u().u(true);
        u().s(true);
        toolbar.setElevation(10);
        u().w("");
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> applyStatusInsets(view,insets));


        // The system UI flags are changed only in light mode. The status bar color is set to paper
        // in both modes.
        if ((getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
        {
            int flags = this.getWindow().getDecorView().getSystemUiVisibility();
            flags |= 0x00002000;
            this. getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(C.a_2.getColor(this,R.color.paper));

        // The title of the action mode always shows selectedCount. countLockedSeats runs first so
        // the title starts with the current count.
        actionModeCallback = new ActionMode.Callback()
        {
            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // Inflate a menu resource providing context menu items

                countLockedSeats();
                mode.setTitle("" + selectedCount);
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);
                return true;
            }
            // Called each time the action mode is shown. It is called right before the action mode appears
            // on-screen, so that you can modify parts of the UI while the action mode is shown.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                MenuItem writeItem = menu.findItem(R.id.write); // attendance
                MenuItem gradeItem = menu.findItem(R.id.grade); // Grade
                MenuItem noteItem = menu.findItem(R.id.addstudentnote); // Note
                SpannableString spanString;

                spanString = new SpannableString(getString(R.string.seatingchart_attendance_label));
                spanString.setSpan(new ForegroundColorSpan(C.a_2.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                writeItem.setTitle(spanString);

                spanString = new SpannableString(getString(R.string.seatingchart_gradeselected_label));
                spanString.setSpan(new ForegroundColorSpan(C.a_2.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                gradeItem.setTitle(spanString);

                spanString = new SpannableString(getString(R.string.seatingchart_addnote_label));
                spanString.setSpan(new ForegroundColorSpan(C.a_2.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                noteItem.setTitle(spanString);

                MenuItem selectAllItem = menu.findItem(R.id.selectall);
                selectAllItem.setVisible(false);
                spanString = new SpannableString(getString(R.string.seatingchart_movestudent_label));
                spanString.setSpan(new ForegroundColorSpan(C.a_2.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                selectAllItem.setTitle(spanString);

                // Menu items follow the current mode. Attendance needs at least one recorded day.
                // Grades needs a non-empty seatingList and an assignmentIndex above 0, so index 0
                // never offers grading.
                if (SeatingChartNew.this.mode.equals("Attendance"))
                {
                    gradeItem.setVisible(false);

                    if (globals.attendanceList.size()>0)
                    {
                        writeItem.setVisible(true);
                    }
                    else
                    {
                        writeItem.setVisible(false);
                    }
                }
                else
                if (SeatingChartNew.this.mode.equals("Grades"))
                {
                    writeItem.setVisible(false);
                    if (globals.seatingList.size() > 0 && assignmentIndex >0)
                    {
                        gradeItem.setVisible(true);
                    }
                    else
                    {
                        gradeItem.setVisible(false);
                    }
                }
                else
                {
                    gradeItem.setVisible(false);
                    writeItem.setVisible(false);
                }

                return true;
            }
            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.write:
                            showAttendanceDialog();
                        return false;
                    case R.id.grade:
                            // The class's numericGrading setting picks the numeric grade dialog
                            // over the status dialog.
                            if (globals.classList.get(globals.currentClass.index).numericGrading)
                            {
                                showGradeDialog();
                            }
                            else
                            {
                                showStatusDialog();
                            }
                        return false;
                    case R.id.addstudentnote:

                            // Notes use the same three-way gate as the add button.
                            if (!chartLoaded && !inNoteMode && globals.selectedClass<0)
                            {
                                showSubscriptionDialog(getString(R.string.subscribemsg_studentnotes_text));
                                return false;
                            }

                            showNoteDialog(true,-1);
                        return false;
                    case R.id.selectall:

                        // Only students whose status is "active" are selected. Seats already
                        // marked are left as they are, so their styling is not rebuilt.
                        // seatLocked, seatFrames and seatLayouts must each hold at least
                        // studentCount entries.
                        for (int i=0;i<studentCount;i++)
                        {
                                if (globals.termList.get(i).status.equals("active"))
                                    {
                                    if (!seatLocked[i])
                                    {
                                        seatLocked[i] = true;
                                        GradientDrawable gradientDrawable = new GradientDrawable();
                                        gradientDrawable.setCornerRadius(density*10);
                                        gradientDrawable.setStroke(1, C.a_2.getColor(SeatingChartNew.this, R.color.horizon_red));
                                        gradientDrawable.setColor(C.a_2.getColor(SeatingChartNew.this, R.color.locked));
                                        seatFrames[i].setBackgroundColor(C.a_2.getColor(SeatingChartNew.this, R.color.locked));
                                        seatLayouts[i].setBackground(gradientDrawable);
                                        }
                                    }
                            }
                            countLockedSeats();
                            actionMode.setTitle("" + selectedCount);

                        return false;
                    default:
                        return false;
                }
            }
            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // actionMode is set to null last. The tab and toggle handlers test it for null, so
                // after this they skip invalidating the menu.
                clearSelectedSeats();
                selectedCount = 0;
                actionMode.finish();
                actionMode.invalidate();
                actionMode = null;
            }
        };

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 2;


        final LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams1.gravity = Gravity.CENTER;
        layoutParams1.weight = 1;

        LinearLayout headerRow = findViewById(R.id.headerRow);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setBackgroundColor(C.a_2.getColor(this,R.color.primary_variant));
        headerRow.setElevation(10);

        LinearLayout classLabelSection = new LinearLayout(this);
        classLabelSection.setOrientation(LinearLayout.HORIZONTAL);
        classLabelSection.setPadding(padding,padding,padding,padding);

        int classWidth;
        // On narrow screens the class label gets what remains after 240 dp. For example, 1080 px
        // at density 2.5 gives 1080 - 600 = 480 px. Wide screens give it a quarter of the width.
        if (screenWidthDp<600)
           {
            classWidth = (int)(screenWidth - 240*density);
            }
        else
            {
            classWidth = (int)(0.25 * screenWidth);
            }
        classLabel = new TextView(this);
        classLabel.setWidth(classWidth);
        classLabel.setMaxLines(2);
        classLabel.setTextColor(Color.WHITE);
        classLabel.setBackgroundResource(R.drawable.rect);
        classLabel.getBackground().setColorFilter(C.a_2.getColor(this,R.color.secondary), PorterDuff.Mode.MULTIPLY);

        classLabel.setHeight(padding*10);
        classLabel.setEllipsize(TextUtils.TruncateAt.END);
        classLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        classLabel.setGravity(Gravity.CENTER);
        classLabel.setText(globals.classList.get(globals.currentClass.index).name);
        classLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                      // Class switching and part switching are both ignored unless the current
                      // class is selectable.
                      if (globals.currentClass.selectable)
                      {
                        showClassList(classLabel);
                      }
            }
        });

        LinearLayout partLabelSection= findViewById(R.id.partLabelSection);
        partLabelSection.setOrientation(LinearLayout.HORIZONTAL);
        partLabelSection.setGravity(Gravity.CENTER);
        partLabelSection.setPadding(padding*2,0,padding*2,0);
        partLabelSection.setBackgroundColor(C.a_2.getColor(this,R.color.primary_variant));
        partLabelSection.setElevation(10);

        partLabel = new TextView(this);
        partLabel.setTextColor(C.a_2.getColor(this,R.color.secondary));
        partLabel.setPadding(padding*2,padding,padding*2,padding);
        partLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        partLabel.setText(getString(R.string.part_label) + " " + chartNumber);
        partLabel.setBackgroundResource(typedValue.resourceId);
        if (screenWidthDp<600)
           {
            partLabel.setWidth(screenWidth/3);
            }
        else
            {
            partLabel.setWidth((int)(0.25 * screenWidth));
            }
        partLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (globals.currentClass.selectable)
                {
                    switchChartPart();
                }
            }
        });

        int dateHeight = (int)(45*density);
        dateLabel = new TextView(this);
        dateLabel.setPadding(padding*2,0,padding*2,0);
        dateLabel.setTextColor(C.a_2.getColor(this,R.color.secondary));
        if (screenWidthDp<600)
           {
            dateLabel.setWidth(screenWidth/3);
            }
        else
            {
            dateLabel.setWidth((int)(0.25 * screenWidth));
            }
        dateLabel.setHeight(dateHeight);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        dateLabel.setGravity(Gravity.START|Gravity.CENTER);
        dateLabel.setBackgroundResource(typedValue.resourceId);
        dateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only Attendance and Grades react to this label. Attendance also needs at least
                // one day (attendanceIndex > -1).
                if (mode.equals("Attendance"))
                {
                    if (attendanceIndex > -1)
                    {
                        showAttendanceDayList(dateLabel);
                    }
                }
                else
                if (mode.equals("Grades"))
                {
                    showAssignmentList(dateLabel);
                }
            }
        });

        ImageView randomIcon = new ImageView(this);
        randomIcon.setImageDrawable(getDrawable(R.drawable.ic_people));
        randomIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        randomIcon.setPadding(padding,padding,padding,padding);
        randomIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An index of -1 means no current class, and the alert is shown instead. When
                // callOneTime is set, a pick happens directly only if billing is present and its
                // name equals the class key. Otherwise the called list is loaded first.
                if (globals.currentClass.index != -1)
                    {
                    if (callOneTime)
                    {
                        if (globals.billing != null)
                            {
                            if (globals.billing.name.equals(globals.classList.get(globals.currentClass.index).classKey))
                                {
                                pickRandomStudent();
                                }
                            else
                                {
                                loadRandomCalled(true);
                                }
                            }
                            else
                            {

                            loadRandomCalled(true);
                            }
                        }
                    else
                        {
                        pickRandomStudent();
                        }
                    }
                else
                    {
                    showAlert(getString(R.string.seatchart_random_label), getString(R.string.seating_field_too_many_msg));
                    }
            }   });

        LinearLayout randomLayout = new LinearLayout(this);
        randomLayout.setGravity(Gravity.CENTER);
        randomLayout.setBackgroundResource(R.drawable.rectline);
        randomLayout.getBackground().setColorFilter(C.a_2.getColor(this,R.color.secondary), PorterDuff.Mode.MULTIPLY);
        randomLayout.setPadding(padding*2,padding,padding*2,padding);

        ImageView propertiesIcon = new ImageView(this);
        propertiesIcon.setPadding(padding,0,0,0);
        propertiesIcon.setImageResource(R.drawable.ic_settings);
        propertiesIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        propertiesIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                randomOptions(propertiesIcon);
            }   });



        randomLayout.addView(randomIcon);
        randomLayout.addView(propertiesIcon);

        LinearLayout loadLayout = new LinearLayout(this);
        loadLayout.setPadding(padding,padding,padding,padding);
        loadLayout.setGravity(Gravity.CENTER);
        loadLayout.setBackgroundResource(typedValue.resourceId);
        if (screenWidthDp<600)
           {
            // On narrow screens this is 14 padding units, which is 70 dp.
            loadLayout.setLayoutParams(new LinearLayout.LayoutParams(padding*14, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        else
            {
            loadLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(0.10 * screenWidth), ViewGroup.LayoutParams.MATCH_PARENT));
            }
        loadLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                 showSettingsDialog();
            }
        });

        ImageView settingsIcon = new ImageView(this);
        settingsIcon.setImageDrawable(getDrawable(R.drawable.ic_gear_blank));
        settingsIcon.setColorFilter(C.a_2.getColor(this,R.color.secondary), PorterDuff.Mode.MULTIPLY);
        loadLayout.addView(settingsIcon);

        // Wide screens show all header controls in one row
        if (screenWidthDp>= 600)
            {
            headerRow.addView(classLabelSection);
            headerRow.addView(partLabel);
            headerRow.addView(dateLabel);
            headerRow.addView(randomLayout);
            headerRow.addView(loadLayout);
            }
        else
            {
            // On narrow screens the part, date and random controls move into partLabelSection. The
            // settings control joins classLabelSection further down.
            headerRow.addView(classLabelSection);
            partLabelSection.addView(partLabel);
            partLabelSection.addView(dateLabel);
            partLabelSection.addView(randomLayout);
            }

        LinearLayout photoLayout = new LinearLayout(this);
        photoLayout.setOrientation(LinearLayout.VERTICAL);
        photoLayout.setPadding(0,0,padding,0);
        photoToggle = new MaterialButtonToggleGroup(this,null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        photoToggle.setGravity(Gravity.CENTER);
        photoToggle.setSingleSelection(true);
        photoToggle.setSelectionRequired(true);
        photoLayout.addView(photoToggle);

        MaterialButton photoOnButton = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        photoOnButton.setIcon(getDrawable(R.drawable.ic_image));
        // The ids 1 and 2 are the values the checked listener compares. Photo on is 1 and photo
        // off is 2.
        photoOnButton.setId(1);
        photoOnButton.setIconPadding(0);
        photoOnButton.setLayoutParams(new LinearLayout.LayoutParams(padding*12,ViewGroup.LayoutParams.WRAP_CONTENT));

        MaterialButton photoOffButton = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        photoOffButton.setIcon(getDrawable(R.drawable.ic_no_image));
        photoOffButton.setId(2);
        photoOffButton.setIconPadding(0);
        photoOffButton.setLayoutParams(new LinearLayout.LayoutParams(padding*12,ViewGroup.LayoutParams.WRAP_CONTENT));

        photoToggle.addView(photoOnButton);
        photoToggle.addView(photoOffButton);
        // The initial check happens before the listener is added. So building the view neither
        // writes the preference nor refreshes the photos.
        if (editing)
            {
            photoToggle.check(1);
            }
        else
            {
            photoToggle.check(2);
            }
        photoToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener()
        {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked)
            {
                if (isChecked)
                {
                    if (checkedId==1)
                       {
                        editing = true;
                       }
                    if (checkedId==2)
                       {
                        editing = false;
                       }
                    // commit writes the preference synchronously, before the photos refresh.
                    prefsEditor.putBoolean("showPhotos",editing);
                    prefsEditor.commit();
                    refreshSeatPhotos();
                }

            }
        });

        LinearLayout bottomLabels = (LinearLayout) findViewById(R.id.bottomLabelRow);
        bottomLabels.setBackgroundColor(C.a_2.getColor(this,R.color.primary_variant));
        bottomLabels.setElevation(10);
        modeToggle = new MaterialButtonToggleGroup(this,null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        modeToggle.setGravity(Gravity.CENTER);
        modeToggle.setSingleSelection(true);
        modeToggle.setSelectionRequired(true);
        modeToggle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        MaterialButton button1 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        button1.setText(getString(R.string.seatingchart_call_tab_label));
        // The listener maps ids 1 to 4 to Call, Attendance, Grades and Notes.
        button1.setId(1);
        MaterialButton button2 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        button2.setText(getString(R.string.seatingchart_attendance_tab_label));
        button2.setId(2);
        MaterialButton button3 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        button3.setText(getString(R.string.seatingchart_grades_tab_label));
        button3.setId(3);
        MaterialButton button4 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        button4.setText(getString(R.string.seatingchart_notes_label));
        button4.setId(4);

        modeToggle.addView(button1);
        modeToggle.addView(button2);
        modeToggle.addView(button3);
        modeToggle.addView(button4);

        // Attendance checks button 2. Every other mode, Call and Notes included, checks the Grades
        // button. The check runs before the listener exists and before fab is assigned, so the
        // listener's fab calls are not reached here.
        if (mode.equals("Attendance"))
            {
            modeToggle.check(2);
            }
        else
            {
            modeToggle.check(3);
            }
        modeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener()
        {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked)
            {
                if (isChecked)
                {
                    if (checkedId==1)
                       {
                        fab.hide();
                        mode = "Call";
                       }
                    if (checkedId==2)
                       {
                        fab.show();
                        mode = "Attendance";
                       }
                    if (checkedId==3)
                       {
                        fab.hide();
                        mode = "Grades";
                       }
                    if (checkedId==4)
                       {
                        fab.hide();
                        mode = "Notes";
                       }
                    if (actionMode != null)
                       {
                        actionMode.invalidate();
                        updateSeatBackgrounds();
                       }
                    refreshSeatPhotos();
                    refreshHeaderAndCells();
                }

            }
        });
        // On wide screens the photo toggle sits in the bottom row. On narrow screens it shares the
        // class row with the label and the settings control.
        if (screenWidthDp>= 600)
            {
            bottomLabels.addView(photoLayout);
            classLabelSection.addView(classLabel);
            }
        else
            {
            classLabelSection.addView(photoLayout);
            classLabelSection.addView(classLabel);
            classLabelSection.addView(loadLayout);
            }
        bottomLabels.addView(modeToggle);

        chartLayout = new RelativeLayout(this);
          // The canvas is a square of 1366 dp or 910 dp. 910 is about two thirds of 1366, the same
          // ratio as small seats to large seats (50/75, 60/90).
          if (useLargeIcons)
          {
            chartLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(1366*density),(int)(1366*density)));
          }
          else
          {
            chartLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(910*density),(int)(910*density)));
          }

        chartLayout.setBackgroundColor(C.a_2.getColor(this,R.color.planner));
        loadDecimalSeparator();
        buildSeatViews();

        // On wide screens the part, date and random controls were added to headerRow, so this
        // section has nothing to show.
        if (screenWidthDp>= 600)
            {
            partLabelSection.setVisibility(View.GONE);
            }

        seatLayout = new LinearLayout(this);
        seatLayout.setOrientation(LinearLayout.HORIZONTAL);
        seatLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        seatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        seatLayout.addView(chartLayout);

        horizontalScroll.addView(seatLayout);
        scrollView.addView(horizontalScroll);

        frontLabel = findViewById(R.id.frontLabel);
        frontLabel.setBackgroundColor(C.a_2.getColor(this,R.color.planner));
           // The showFront preference picks whether the label reads front or back.
           if (showFront)
           {
            frontLabel.setText(getString(R.string.seatingchart_front_label));
            }
           else
            {
               frontLabel.setText(getString(R.string.seatingchart_back_label));
           }

        frontLabel.setTextSize(17);
        frontLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        rootLayout.addView(scrollView);

        bottomLayout = new LinearLayout(this);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setGravity(Gravity.BOTTOM|Gravity.END);
        bottomLayout.setClipChildren(false);
        bottomLayout.setClipToPadding(false);
        // Screens wider than 720 dp get extra right and bottom padding.
        if (screenWidthDp> 720)
            {
            bottomLayout.setPadding(padding,padding,padding*5,padding*6);
            }
        else
            {
            bottomLayout.setPadding(padding,padding,padding*3,padding*3);
            }



        // fab is assigned only here. The tab and toggle handlers call fab.hide and fab.show, so
        // they rely on this line running before any user interaction.
        fab = findViewById(R.id.fab3);
        Drawable badgeDrawable = getDrawable(R.drawable.ic_plus);
        badgeDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        fab.setBackgroundTintList(ColorStateList.valueOf(C.a_2.getColor(this,R.color.error)));
        fab.setImageDrawable(badgeDrawable);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The add button uses the same access gate as notes. In Attendance mode it opens
                // the attendance dialog. In other modes it opens a new assignment with request
                // code 50, and only when there is at least one student.
                if (chartLoaded || inNoteMode || globals.selectedClass>=0)
                   {
                    if (mode.equals("Attendance"))
                        {
                        showAttendanceDialog2();
                        }
                    else
                    if (studentCount > 0)
                        {
                        Intent fab = new Intent(SeatingChartNew.this, EditAssignment.class);
                        fab.putExtra("assignmentFirst", true);
                        fab.putExtra("scale", optionsScale);
                        fab.putExtra("deviceType", deviceType);
                        startActivityForResult(fab, 50);
                        }
                    else
                        {
                        showWarning(SeatingChartNew.this,getString(R.string.seatingchart_nostudents_msg));
                        }
                    }
                else
                    {
                    showSubscriptionDialog(getString(R.string.subscribemsg_studentnotes_text));
                    }
                    }
            });
        ViewCompat.setOnApplyWindowInsetsListener(fab, (view, insets) -> applyInsets(view,insets));
        // The add button starts visible only in Attendance mode, which matches the tab handlers.
        if (!mode.equals("Attendance"))
        {
            fab.hide();
        }
        // The help overlay is shown last, after every view is built and attached.
        showHelpOverlay();
    }

}
