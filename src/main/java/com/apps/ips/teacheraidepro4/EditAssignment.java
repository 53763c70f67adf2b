/*
 * Builds and runs a screen for adding a new assignment to the current class or editing an existing
 * one, then writes the result to Firebase Realtime Database and to the shared in-memory lists in
 * GlobalVar. onCreate reads the intent extras, loads the assignment's fields from
 * GlobalVar.seatingList when editing, and builds the whole view tree in code; a new assignment
 * also gets rows for marking absences from an attendance date and for copying it to other classes.
 * Pickers and dialogs (category menu, attendance date menu, date picker, copy-to-classes list)
 * only update the activity's fields and button labels. saveAssignment validates those fields,
 * issues the database writes, updates seatingList and finishes with RESULT_OK. onSaveInstanceState
 * and onRestoreInstanceState carry the unsaved form across recreation and depend on onCreate
 * having already built every view.
 */
package com.apps.ips.teacheraidepro4;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import base.BaseActivity;
import models.ClassDataHelper;
import models.Order;

/**
 * Activity whose fields double as the form's working state: pickers write into them and
 * saveAssignment reads them back when the form is saved.
 */
public class EditAssignment extends BaseActivity {
    /**
     * Firebase handles obtained in onCreate; every write path starts at
     * users/<uid>/classInfo/<class name>/assignmentList.
     */
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Shared singleton; the class index it selects picks the class whose categories,
     * categoryEnabled flag and name are used throughout.
     */
    public GlobalVar appState = GlobalVar.getInstance();

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Working copies of the form values; category stays "" until a category is picked, which
     * saveAssignment rejects when the class has categories enabled.
     */
    public String title = "",description = "",category;
    /**
     * assignmentIndex points into GlobalVar.seatingList when editing; attendanceDateIndex is -1
     * until an attendance date is known and indexes GlobalVar.attendanceList otherwise.
     */
    public int assignmentIndex,prefsMode = 0,assignmentPosition = 0,attendanceDateIndex = -1;
    /**
     * copyPanelVisible tracks whether the instructions overlay from showOverlay is showing, so the
     * copy menu item can toggle it.
     */
    public boolean isNewAssignment, copyPanelVisible;

    public EditText titleEdit,descriptionEdit,maxPointsEdit;
    public TextView dateButton, categoryButton,copyClassesButton,attendanceDateButton;
    public int maxPoints,spacingUnit;
    /**
     * One tick per class other than the current one, in the order showCopyClassesDialog lists
     * them; it is sized in onCreate to classList.size()-1.
     */
    public boolean[] copyClassChecked;
    /**
     * Maps each slot of copyClassChecked to its real index in classList, filled by
     * showCopyClassesDialog; e.g. with 4 classes and the current one at index 1, slots 0,1,2 hold
     * 0,2,3.
     */
    public int[] copyClassIndexes;
    public float scale;
    public int baseTextSize;
    public String deviceType,decimalSeparator;
    public CheckBox attendanceCheckBox;

    public LinearLayout overlay,attendanceLayout;

    public Calendar calendar;

    /**
     * Assignment date in milliseconds; it is written to the database divided by 1000 but kept in
     * milliseconds in the local Order.
     */
    public Long dateMillis;

    /**
     * Kept so the date picker fragment is reachable after showDatePicker returns.
     */
    public DueDatePickerFragment dateDialog;

    /**
     * Pushes the toolbar below the status bar by setting its top margin to the status bar inset,
     * then returns CONSUMED so the insets are not passed on to other views; the navigation bar
     * inset is only logged.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4",statusBars.top+"");
        Log.e("TAP4",navBars.bottom+"");
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = statusBars.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onBackPressed() {
        showDiscardDialog();
    }

    /**
     * Raw display size in pixels from onCreate; screenWidthDp is the width divided by scale, used
     * to choose between phone and wide layouts.
     */
    public int screenWidth,screenHeight,screenWidthDp;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Opens the "UserDB" preferences in mode 0 and keeps both the preferences and an editor.
        prefsEditor = (prefs = getSharedPreferences("UserDB", prefsMode)).edit();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        calendar = Calendar.getInstance();

        // Both copy arrays leave out the current class, so they assume classList holds at least
        // that class.
        copyClassChecked = new boolean[GlobalVar.classList.size()-1];
        copyClassIndexes = new int[GlobalVar.classList.size()-1];
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // The caller's extras decide new versus edit ("assignmentFirst") and supply the
        // seatingList index, the density scale and the device type.
        isNewAssignment = bundle.getBoolean("assignmentFirst");

        assignmentIndex = bundle.getInt("currentAssignment");
        scale = bundle.getFloat("scale");
        baseTextSize = 14;
        deviceType = bundle.getString("deviceType");
        // spacingUnit is 5 density units in pixels; e.g. scale 2.0 gives 10 px, and paddings below
        // are multiples of it.
        spacingUnit = (int)(5*scale);
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // A decimal separator stored under "dseparator" takes precedence; without it the default
        // locale's separator is used as a one-character string.
        decimalSeparator = prefs.getString("dseparator",symbols.getDecimalSeparator()+"");

        // A new assignment starts blank and dated now; an existing one copies its fields from
        // seatingList, with the stored date converted back to a long of milliseconds.
        if(isNewAssignment){
            title = "";
            description = "";
            category = "";
            dateMillis = System.currentTimeMillis() ;
            maxPoints = 0;
        }
        else{
            title = GlobalVar.seatingList.get(assignmentIndex).title;
            description = GlobalVar.seatingList.get(assignmentIndex).details;
            category = GlobalVar.seatingList.get(assignmentIndex).category;
            // maxPoints is cast to int before it is shown in the points field.
            maxPoints = (int)GlobalVar.seatingList.get(assignmentIndex).maxPoints;
            dateMillis = GlobalVar.seatingList.get(assignmentIndex).date.longValue();
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Converts the pixel width to density units; e.g. 1080 px at scale 3.0 gives 360.
        screenWidthDp = (int)(screenWidth/scale);


        ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);

        int smallSpace = (int)(5*scale);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        // Side padding that centres a 400-unit column; e.g. 1200 px at scale 2.0 gives (1200 -
        // 800) / 2 = 200 px per side, applied only when the width exceeds 450 units.
        int padding = (int) (screenWidth - new Float(400*scale) ) / 2;
        if(screenWidthDp > 450) {
            ll.setPadding(padding, 0, padding, 0);
        }


        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.TOP);

        mainLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.widget_backgroundlight));

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.widget_backgroundlight));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The inset listener runs when window insets are dispatched, so the toolbar margin follows
        // the real status bar height.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v,insets));

        if(!isNewAssignment)
        getSupportActionBar().setTitle(getString(R.string.action_edit));
        else
        getSupportActionBar().setTitle(getString(R.string.action_add));

        // In light mode the light-status-bar flag makes the system icons dark so they stay visible
        // on the light toolbar colour set below.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) { //light
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.widget_backgroundlight));

        mainLayout.addView(toolbar);
        mainLayout.addView(sv);

        TextView spacer = new TextView(this);
        int space = (int) (5*scale);
        spacer.setHeight(space);
        spacer.setText(" ");

        TextView spacer2 = new TextView(this);
        spacer2.setHeight(space);
        spacer2.setText(" ");

        int editTextWidth;
        // Narrow screens size the controls to the screen width minus 70 units, e.g. 720 px at
        // scale 2.0 gives 720 - 140 + 0.5 = 580 px; wider screens use a fixed 400 units.
        if(screenWidthDp<450) {
            editTextWidth = (int) (screenWidth - new Float(70 * scale) + 0.5f);
        }
        else{
            editTextWidth = (int) (new Float(400 * scale).floatValue());
        }

        int smallPadding = (int) (3 * scale);
        int medPadding = (int) (5 * scale);

        //attendanceDate
        attendanceLayout = new LinearLayout(this);
        // Attendance section: a caption above a row of icon, check box and a date label; it is
        // added to the form only for new assignments and hidden when there are no attendance
        // dates.
        attendanceLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout attendanceMainLayout = new LinearLayout(this);
        attendanceMainLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView classTT = new TextView(this);
            classTT.setText(getString(R.string.attendancedate));
            int tSpace = spacingUnit;
            classTT.setPadding(tSpace*10,tSpace*2,0,0);
            attendanceLayout.addView(classTT);

        attendanceMainLayout.setGravity(Gravity.CENTER);
        int Padding = smallPadding*2;
        attendanceMainLayout.setPadding(Padding,smallPadding,Padding,Padding);


        ImageView classIIV = new ImageView(this);
        classIIV.setImageResource(R.drawable.iconschedule);
        classIIV.setColorFilter(Color.rgb(120, 120, 120), android.graphics.PorterDuff.Mode.MULTIPLY);
        int MedPadding = medPadding*1;
        classIIV.setPadding(MedPadding,MedPadding,MedPadding*2,MedPadding);
        attendanceMainLayout.addView(classIIV);

        attendanceCheckBox = new CheckBox(this);
        attendanceMainLayout.addView(attendanceCheckBox);


        int tmpPadding = spacingUnit;
        attendanceDateButton = new TextView(this);
        attendanceDateButton.setPadding(tmpPadding,tmpPadding,tmpPadding,tmpPadding);
        attendanceDateButton.setWidth(editTextWidth);
        attendanceDateButton.setTextColor(ContextCompat.getColor(this,R.color.capp_text_color));
        attendanceDateButton.setTextSize(baseTextSize+2);
        attendanceDateButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The resolved selectableItemBackground gives the text-only buttons the theme's touch
        // feedback.
        attendanceDateButton.setBackgroundResource(outValue.resourceId);
        attendanceDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAttendanceDate(attendanceDateButton);
            }
        });
        attendanceMainLayout.addView(attendanceDateButton);
        attendanceLayout.addView(attendanceMainLayout);

        // Every field row shares the same padding, with a top gap of three small paddings, e.g. 9
        // px at scale 2.0 after truncation.
        int topPadding = smallPadding*3;

        //title
        LinearLayout titleMainLayout = new LinearLayout(this);
        titleMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleMainLayout.setGravity(Gravity.CENTER);
        titleMainLayout.setPadding(Padding,topPadding,Padding,Padding);

        ImageView ClassNotesIV = new ImageView(this);
        ClassNotesIV.setImageResource(R.drawable.iconpencil);
        ClassNotesIV.setColorFilter(Color.rgb(120, 120, 120), android.graphics.PorterDuff.Mode.MULTIPLY);
        MedPadding = medPadding*1;
        ClassNotesIV.setPadding(MedPadding,MedPadding,MedPadding*4,MedPadding);
        titleMainLayout.addView(ClassNotesIV);

        titleEdit = new EditText(this);
        titleEdit.setHint(getString(R.string.au_title));
        titleEdit.setTextSize(baseTextSize+2);
        titleEdit.setWidth(editTextWidth);
        titleEdit.setText(title);
        titleEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        titleEdit.setSingleLine(true);
        titleMainLayout.addView(titleEdit);

        //description
        LinearLayout descriptionMainLayout = new LinearLayout(this);
        descriptionMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        descriptionMainLayout.setGravity(Gravity.CENTER);
        descriptionMainLayout.setPadding(Padding,topPadding,Padding,Padding);

        ImageView DescriptionIV = new ImageView(this);
        DescriptionIV.setImageResource(R.drawable.iconnote);
        DescriptionIV.setColorFilter(Color.rgb(120, 120, 120), android.graphics.PorterDuff.Mode.MULTIPLY);
        MedPadding = medPadding*1;
        DescriptionIV.setPadding(MedPadding,MedPadding,MedPadding*4,MedPadding);
        descriptionMainLayout.addView(DescriptionIV);

        descriptionEdit = new EditText(this);
        descriptionEdit.setHint(getString(R.string.au_description));
        descriptionEdit.setTextSize(baseTextSize+2);
        descriptionEdit.setWidth(editTextWidth);
        descriptionEdit.setText(description);
        descriptionEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        descriptionEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The description may wrap to at most three lines, unlike the single-line title.
        descriptionEdit.setSingleLine(false);
        descriptionEdit.setMaxLines(3);
        descriptionMainLayout.addView(descriptionEdit);

        //date
        LinearLayout dateMainLayout = new LinearLayout(this);
        dateMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        dateMainLayout.setGravity(Gravity.CENTER);
        dateMainLayout.setPadding(Padding,topPadding,Padding,Padding);

        ImageView iconDate = new ImageView(this);
        iconDate.setImageResource(R.drawable.iconcalendar);
        iconDate.setColorFilter(Color.rgb(120, 120, 120), android.graphics.PorterDuff.Mode.MULTIPLY);
        MedPadding = medPadding*1;
        iconDate.setPadding(MedPadding,MedPadding,MedPadding*4,MedPadding);

        dateMainLayout.addView(iconDate);

        tmpPadding = spacingUnit;
        dateButton = new TextView(this);
        dateButton.setPadding(tmpPadding,tmpPadding,tmpPadding,tmpPadding);
        dateButton.setWidth(editTextWidth);
        dateButton.setTextColor(ContextCompat.getColor(this,R.color.capp_text_color));
        dateButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        dateButton.setTextSize(baseTextSize+2);

        dateButton.setBackgroundResource(outValue.resourceId);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the current date into calendar right before the picker opens, so the
                // picker starts from the assignment's date rather than from an earlier pick.
                calendar.setTimeInMillis(dateMillis);
                showDatePicker();
            }
        });
        dateMainLayout.addView(dateButton);

        // A new assignment shows today's date, preselects the last attendance date and raises the
        // keyboard on the title; an existing one shows its stored date and never offers the
        // attendance row.
        if(isNewAssignment){
            updateDateText();

            // Defaults to the newest attendance entry; with an empty attendance list this is -1
            // and the row is hidden, so no absences can be written.
            attendanceDateIndex = GlobalVar.attendanceList.size()-1;

            if(GlobalVar.attendanceList.size() == 0){
                attendanceLayout.setVisibility(View.GONE);
            }


            titleEdit.requestFocus();

            if(GlobalVar.attendanceList.size() == 0){
                attendanceLayout.setVisibility(View.GONE);
            }
            else {
                // Shows a green "select" prompt until a date is picked; saving still requires the
                // check box, which picking a date ticks.
                attendanceDateButton.setText(getString(R.string.select));

                attendanceDateButton.setTextColor(ContextCompat.getColor(this,R.color.cappgreen_text_color));
                attendanceDateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectAttendanceDate(attendanceDateButton);
                    }
                });
            }

            // SHOW_IMPLICIT requests the keyboard for the focused title field without forcing it.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Builds the same "month day, weekday" label as updateDateText.
            ClassDataHelper classDataHelper = new ClassDataHelper();
            dateButton.setText(classDataHelper.formatMonthName(this, dateMillis) + " " + classDataHelper.formatDayOfMonth(this, dateMillis) + ", " + classDataHelper.formatWeekdayName(this, dateMillis));
            attendanceLayout.setVisibility(View.GONE);
        }
        //category
        LinearLayout categoryMainLayout = new LinearLayout(this);
        categoryMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        categoryMainLayout.setGravity(Gravity.CENTER);
        categoryMainLayout.setPadding(Padding,topPadding,Padding,Padding);

        ImageView CategoryIV = new ImageView(this);
        CategoryIV.setImageResource(R.drawable.iconbookmark);
        CategoryIV.setColorFilter(Color.rgb(120, 120, 120), android.graphics.PorterDuff.Mode.MULTIPLY);
        MedPadding = medPadding*1;
        CategoryIV.setPadding(MedPadding,MedPadding,MedPadding*4,MedPadding);
        categoryMainLayout.addView(CategoryIV);

        categoryButton = new TextView(this);
        categoryButton.setPadding(smallPadding,0,0,0);
        categoryButton.setBackgroundResource(outValue.resourceId);

        // An empty category shows the "no selection" text instead of a blank label.
        if(category.equals("")) categoryButton.setText(getString(R.string.noselection));
        else categoryButton.setText(category);
        categoryButton.setWidth(editTextWidth);
        categoryButton.setPadding(tmpPadding,tmpPadding,tmpPadding,tmpPadding);
        categoryButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        categoryButton.setTextSize(baseTextSize+2);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the category menu only when the current class has categories; otherwise a
                // dialog offers a way to create them.
                if (appState.classList.get(appState.currentClass.selectedIndex).categories.size() > 0) {
                    showCategoryMenu(categoryButton);
                } else{
                    showNoCategoriesDialog();
                }
            }
        });

        categoryMainLayout.addView(categoryButton);

        //maxPoints
        LinearLayout maxPointsMainLayout = new LinearLayout(this);
        maxPointsMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        maxPointsMainLayout.setGravity(Gravity.CENTER);
        maxPointsMainLayout.setPadding(Padding,topPadding,Padding,Padding);

        ImageView MaxPointsIV = new ImageView(this);
        MaxPointsIV.setImageResource(R.drawable.iconnumbers);
        MaxPointsIV.setColorFilter(Color.rgb(120, 120, 120), android.graphics.PorterDuff.Mode.MULTIPLY);
        MedPadding = medPadding*1;
        MaxPointsIV.setPadding(MedPadding,MedPadding,MedPadding*4,MedPadding);
        maxPointsMainLayout.addView(MaxPointsIV);

        maxPointsEdit = new EditText(this);
        maxPointsEdit.setHint(getString(R.string.au_maxpoints));
        maxPointsEdit.setTextSize(baseTextSize+2);
        maxPointsEdit.setWidth(editTextWidth);
        maxPointsEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Number-only input keeps the field to digits, though saveAssignment still guards against
        // text that int cannot hold.
        maxPointsEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxPointsEdit.setSingleLine(true);
        // A new assignment leaves the points empty so the hint shows; saving refuses an empty
        // value.
        if(isNewAssignment) maxPointsEdit.setText("");
        else maxPointsEdit.setText(""+maxPoints);
        maxPointsMainLayout.addView(maxPointsEdit);

            LinearLayout CopyMainLayout = new LinearLayout(this);
            CopyMainLayout.setOrientation(LinearLayout.HORIZONTAL);
            CopyMainLayout.setGravity(Gravity.CENTER);
            CopyMainLayout.setPadding(Padding,topPadding,Padding,Padding);

            ImageView CopyIV = new ImageView(this);
            CopyIV.setImageResource(R.drawable.iconcopy);
            CopyIV.setColorFilter(Color.rgb(120, 120, 120), android.graphics.PorterDuff.Mode.MULTIPLY);
            MedPadding = medPadding*1;
            CopyIV.setPadding(MedPadding,MedPadding,MedPadding*4,MedPadding);
            CopyMainLayout.addView(CopyIV);

            TextView copyMsg = new TextView(this);
            copyMsg.setText(getString(R.string.copyassignment));
            copyMsg.setTextSize(baseTextSize+2);
            copyMsg.setWidth(editTextWidth);
            copyMsg.setTextColor(ContextCompat.getColor(this,R.color.capp_greytext_color));
            CopyMainLayout.addView(copyMsg);

            LinearLayout CheckBoxesLayout = new LinearLayout(this);
            CheckBoxesLayout.setOrientation(LinearLayout.VERTICAL);
            int tSpace8 = spacingUnit;
            CheckBoxesLayout.setPadding(tSpace8*12,tSpace8*2,tSpace8,tSpace8*2);


            // Label doubles as a summary: it reads "select" in green until showCopyClassesDialog
            // writes the chosen class names into it.
            copyClassesButton = new TextView(this);
            copyClassesButton.setText(getString(R.string.select));
            copyClassesButton.setTextColor(ContextCompat.getColor(this,R.color.cappgreen_text_color));

            int tSpace9 = spacingUnit;
            copyClassesButton.setPadding(tSpace9,tSpace9*2,tSpace9,tSpace9*2);
            copyClassesButton.setTextSize(18);
            copyClassesButton.setBackgroundResource(outValue.resourceId);
            copyClassesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCopyClassesDialog();
                }
            });

            CheckBoxesLayout.addView(copyClassesButton);

        // Title, description and date rows always come first.
        if(isNewAssignment){
            ll.addView(titleMainLayout);
            ll.addView(descriptionMainLayout);
            ll.addView(dateMainLayout);
        } else{
            ll.addView(titleMainLayout);
            ll.addView(descriptionMainLayout);
            ll.addView(dateMainLayout);
        }
        // The category row appears only for classes with categories enabled, matching the check in
        // saveAssignment.
        if ((appState.classList.get(appState.currentClass.selectedIndex).categoryEnabled)) {
            ll.addView(categoryMainLayout);
        }
        ll.addView(maxPointsMainLayout);

        // Attendance and copy sections belong only to new assignments; saveAssignment uses them
        // only on that path too.
        if(isNewAssignment){
            ll.addView(attendanceLayout);
            ll.addView(CopyMainLayout);
            ll.addView(CheckBoxesLayout);
        }


        sv.addView(ll);

        // Colours the category label before the view is shown so a required but empty category
        // starts out highlighted.
        updateCategoryColor();

        setContentView(mainLayout);
    }

    /**
     * For a new assignment the save action is relabelled "save and add".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scrollview, menu);

        MenuItem menuItem= menu.findItem(R.id.action_save);
        if(isNewAssignment)
            menuItem.setTitle(getString(R.string.saveandadd));

        return true;
    }

    /**
     * Save runs validation and the database writes; the copy item toggles the instructions
     * overlay; the home arrow asks before discarding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save:
                saveAssignment();
                break;
            case R.id.action_copy:
                // Each opening builds and adds a fresh overlay through showOverlay, while closing
                // only hides the current one.
                if (!copyPanelVisible) {
                    showOverlay();
                } else {
                    overlay.setVisibility(View.GONE);
                    copyPanelVisible = false;
                }
                break;
            case android.R.id.home:
                showDiscardDialog();
            default:
        }

        // The superclass result is returned whichever case was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs after onCreate has rebuilt the views, so the restored values overwrite the ones loaded
     * from seatingList or the blank defaults.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if(savedState!=null){
            titleEdit.setText(savedState.getString("titleETText"));
            descriptionEdit.setText(savedState.getString("descriptionETText"));
            // The date comes back as milliseconds, the same unit used when it is saved.
            dateMillis = savedState.getLong("date");
            dateButton.setText(savedState.getString("dateButtonText"));
            categoryButton.setText(savedState.getString("categoryButtonText"));
            category = savedState.getString("categoryString");
            maxPointsEdit.setText(savedState.getString("maxPointsETText"));
            attendanceCheckBox.setChecked(savedState.getBoolean("attendanceDateChecked"));
            attendanceDateIndex = savedState.getInt("attendanceDateInt");
            attendanceDateButton.setText(savedState.getString("attendanceDateButtonText"));

            // Copy selections are restored only for new assignments, the same condition under
            // which onSaveInstanceState stored them.
            if(isNewAssignment) {
                for (int i = 0; i < GlobalVar.classList.size() - 1; i++) {
                    copyClassChecked[i] =  savedState.getBoolean("copyBoolean" + i);
                    copyClassIndexes[i] =  savedState.getInt("copyInt" + i);
                }
                copyClassesButton.setText(savedState.getString("copyClassesString"));
                // The label colour follows the label text: still "select" means green, anything
                // else is a chosen list of classes.
                if(savedState.getString("copyClassesString").equals(getString(R.string.select)))  copyClassesButton.setTextColor(ContextCompat.getColor(this,R.color.cappgreen_text_color));
                else copyClassesButton.setTextColor(ContextCompat.getColor(this,R.color.capp_text_color));
            }
        }

        // Reapplies the category highlight to match the restored category.
        updateCategoryColor();
    }

    /**
     * Stores every form value under its own key, with the copy selections saved slot by slot as
     * copyBoolean<i> and copyInt<i>.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putString("titleETText", titleEdit.getText().toString());
        savedState.putString("descriptionETText", descriptionEdit.getText().toString());
        savedState.putString("dateButtonText", dateButton.getText().toString());
        savedState.putLong("date", dateMillis);
        savedState.putString("categoryButtonText",categoryButton.getText().toString());
        savedState.putString("categoryString",category);
        savedState.putString("maxPointsETText", maxPointsEdit.getText().toString());
        savedState.putBoolean("attendanceDateChecked", attendanceCheckBox.isChecked());
        savedState.putInt("attendanceDateInt", attendanceDateIndex);
        savedState.putString("attendanceDateButtonText", attendanceDateButton.getText().toString());

        // The loop bound classList.size()-1 matches the length of both copy arrays.
        if(isNewAssignment) {
            savedState.putString("copyClassesString", copyClassesButton.getText().toString());
            for(int i = 0;i<GlobalVar.classList.size()-1;i++){
                savedState.putBoolean("copyBoolean"+i, copyClassChecked[i]);
                savedState.putInt("copyInt"+i, copyClassIndexes[i]);
            }
        }
    }
    /**
     * Stream filter used by saveAssignment: true when element 0 of an attendance entry, cast to
     * String, equals the id of the student at termList index i.
     */
    public final boolean matchesStudent(int i, List l) {
        String studID = (String) l.get(0);

        return studID.equals(GlobalVar.termList.get(i).id);
    }
    /**
     * Checks title, then category (only when the class has categories), then maxPoints, stopping
     * at the first problem with an error dialog; only a complete form is written and ends the
     * activity.
     */
    public void saveAssignment(){
        if (titleEdit.getText().toString().equals("")) {
            showMessageDialog(getString(R.string.error), getString(R.string.enterassignmenttitle));
        } else if((appState.classList.get(appState.currentClass.selectedIndex).categoryEnabled)&&(category.equals(""))){
            showMessageDialog(getString(R.string.error), getString(R.string.enterassignmentcategory));
        } else if (maxPointsEdit.getText().toString().equals("")){
            showMessageDialog(getString(R.string.error), getString(R.string.enterassignmentpoints));
        } else {
            String titleText = titleEdit.getText().toString();
            String descriptionText = descriptionEdit.getText().toString();
            // Number-only input can still overflow int, e.g. "99999999999", and that case shows
            // the same points error instead of saving.
            try {
                maxPoints = Integer.parseInt(maxPointsEdit.getText().toString());
            } catch (NumberFormatException e) {
                showMessageDialog(getString(R.string.error), getString(R.string.enterassignmentpoints));
                return;
            }

            // Paths are relative to the reference they are applied to, so one updateChildren call
            // writes all fields at once.
            Map<String, Object> childUpdates = new HashMap<>();

            if(isNewAssignment){
                // New assignments live under the current class's name inside the signed-in user's
                // node.
                DatabaseReference assListRef = database.getReference("users/"+auth.getUid()+"/classInfo/"+appState.classList.get(appState.currentClass.selectedIndex).name+"/assignmentList");
                // push() creates a new unique child key without contacting the server; the key
                // ties the database record to the local Order.
                String key = assListRef.push().getKey();
                Order tmpAss = new Order(key, titleText);
                tmpAss.details = descriptionText;
                // Locally the date stays in milliseconds, while the database gets seconds, e.g.
                // 90500 ms is written as 90.5.
                tmpAss.date = Double.valueOf(dateMillis);
                childUpdates.put(key + "/title", titleText);
                childUpdates.put(key + "/details", descriptionText);
                childUpdates.put(key + "/date", dateMillis / 1000.0);
                // The category is written only for classes with categories enabled; otherwise the
                // record has no category field.
                if ((appState.classList.get(appState.currentClass.selectedIndex).categoryEnabled)) {
                    tmpAss.category = category;
                    childUpdates.put(key + "/category", tmpAss.category);
                }

                childUpdates.put(key + "/maxPoints", maxPoints);
                tmpAss.maxPoints = maxPoints;
                // Appending to seatingList lets the calling screen show the new assignment without
                // reloading it.
                appState.seatingList.add(tmpAss);

                Map<String, Object> DataUpdates = new HashMap<>();
                DatabaseReference assDataRef = database.getReference("users/"+auth.getUid()+"/classInfo/"+appState.classList.get(appState.currentClass.selectedIndex).name+"/assignmentList/"+key+"/data");

                // Absences are copied only when the box is ticked and an attendance date exists;
                // each absent student gets "ABSENT" under the new assignment's data node.
                if(attendanceCheckBox.isChecked()&&attendanceDateIndex>=0){
                    ArrayList<String> studIDArray = new ArrayList<String>();
                    // Collects the codes of noteList entries flagged absent; these are what the
                    // attendance entries' second elements are matched against.
                    for(int i = 0;i<GlobalVar.noteList.size();i++){
                        if(GlobalVar.noteList.get(i).absent){//if studentabsent, we go inside
                            studIDArray.add(GlobalVar.noteList.get(i).code);
                        }
                    }

                    // For each student, finds the first entry of the chosen attendance date whose
                    // element 0 is the student's id and reads its element 1; if that value is
                    // among the absent codes, the student is marked ABSENT by id.
                    for(int i=0;i<GlobalVar.termList.size();i++) {
                        int studentIndex = i;
                        List tlist = GlobalVar.attendanceList.get(attendanceDateIndex).entries.stream().filter(ai -> matchesStudent(studentIndex,ai)).collect(Collectors.toList());
                        String tmpStudID = "";
                        if(!tlist.isEmpty()) tmpStudID = (String)((List)tlist.get(0)).get(1);
                        if(studIDArray.contains(tmpStudID)){//if studentabsent, we go inside
                            Log.e("TAP4","student Absent "+i);
                            DataUpdates.put(GlobalVar.termList.get(i).id, "ABSENT");
                        }
                    }

                    // Written to the assignment's data child before the assignment's own fields
                    // are written below.
                    assDataRef.updateChildren(DataUpdates);
                }

                assListRef.updateChildren(childUpdates);

                // Each ticked slot is mapped to its class through copyClassIndexes and receives a
                // separate record with its own pushed key; absence data is not copied.
                for(int i = 0;i<GlobalVar.classList.size()-1;i++){
                    if(copyClassChecked[i]) {

                        Map<String, Object> copyClassChildUpdates = new HashMap<>();
                        DatabaseReference copyClassAssListRef = database.getReference("users/"+auth.getUid()+"/classInfo/"+appState.classList.get(copyClassIndexes[i]).name+"/assignmentList");
                        String copykey = copyClassAssListRef.push().getKey();

                        copyClassChildUpdates.put(copykey + "/title", titleText);
                        copyClassChildUpdates.put(copykey + "/details", descriptionText);
                        copyClassChildUpdates.put(copykey + "/date", dateMillis / 1000.0);
                        // The copy's category follows the target class's own categoryEnabled flag,
                        // not the current class's.
                        if ((appState.classList.get(copyClassIndexes[i]).categoryEnabled)) {
                            copyClassChildUpdates.put(copykey + "/category", category);
                        }

                        copyClassChildUpdates.put(copykey + "/maxPoints", maxPoints);

                        copyClassAssListRef.updateChildren(copyClassChildUpdates);
                    }
                }
            } else {
                // Editing addresses the existing record by the id stored on the seatingList entry,
                // so the plain field names below overwrite its fields in place.
                DatabaseReference assListRef = database.getReference("users/"+auth.getUid()+"/classInfo/"+appState.classList.get(appState.currentClass.selectedIndex).name+"/assignmentList/"+appState.seatingList.get(assignmentIndex).id);
                appState.seatingList.get(assignmentIndex).title = titleText;
                appState.seatingList.get(assignmentIndex).details = descriptionText;
                // The local entry is updated alongside the database write so the caller sees the
                // change at once.
                appState.seatingList.get(assignmentIndex).date = Double.valueOf(dateMillis);

                childUpdates.put("title", titleText);
                childUpdates.put("details", descriptionText);
                childUpdates.put("date", dateMillis/1000.0);
                // With categories disabled the stored category is left untouched both locally and
                // in the database.
                if ((appState.classList.get(appState.currentClass.selectedIndex).categoryEnabled)) {
                    childUpdates.put("category", category);
                    appState.seatingList.get(assignmentIndex).category = category;
                }

                childUpdates.put("maxPoints", maxPoints);
                assListRef.updateChildren(childUpdates);
                appState.seatingList.get(assignmentIndex).maxPoints = maxPoints;
            }



            // Both branches return RESULT_OK with assignmentPosition, which nothing in this class
            // changes from 0, under different keys for new and edited assignments.
            if(isNewAssignment) {
                Intent i = new Intent();
                i.putExtra("visAssignmentInt", assignmentPosition);
                setResult(RESULT_OK, i);
                finish();
            }
            else{
                Intent i2 = new Intent();
                i2.putExtra("assignmentInt",assignmentPosition);
                setResult(RESULT_OK, i2);
                finish();
            }
        }
    }

    /**
     * Lists the current class's categories in a popup, using each category's list index as the
     * menu item id so a click maps straight back to it.
     */
    public void showCategoryMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        for (int i=0;i<appState.classList.get(appState.currentClass.selectedIndex).categories.size();i++) {
            popup.getMenu().add(0, i, 0, appState.classList.get(appState.currentClass.selectedIndex).categories.get(i).title);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item id is the category index, so the label and the stored category both
                // come from the same category title.
                categoryButton.setText(appState.classList.get(appState.currentClass.selectedIndex).categories.get(item.getItemId()).title);

                category = appState.classList.get(appState.currentClass.selectedIndex).categories.get(item.getItemId()).title;
                updateCategoryColor();
                return true;
            }
        });

        popup.show();
    }
    /**
     * Lists every attendance date in a popup with the item id equal to its attendanceList index;
     * picking one shows it, ticks the check box and records the index for saveAssignment.
     */
    public void selectAttendanceDate(View v) {

        // Formats as short weekday, short month and day in the default locale, matching the label
        // shown after a pick.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());

        PopupMenu popup = new PopupMenu(this, v);

        for (int i=0;i<appState.attendanceList.size();i++) {
            // The attendance date is treated as milliseconds by new Date.
            popup.getMenu().add(0, i, 0, dateFormat.format(new Date(appState.attendanceList.get(i).date)));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                attendanceDateButton.setText(dateFormat.format(new Date(appState.attendanceList.get(item.getItemId()).date)));
                attendanceDateButton.setTextColor(ContextCompat.getColor(EditAssignment.this,R.color.capp_text_color));

                // Ticking the box here means choosing a date is enough to have absences copied on
                // save.
                attendanceCheckBox.setChecked(true);

                attendanceDateIndex = item.getItemId();

                return true;
            }
        });

        popup.show();
    }
    /**
     * Writes the date label as "month day, weekday" using the helper's locale-aware pieces for
     * dateMillis.
     */
    public void updateDateText(){
        ClassDataHelper classDataHelper = new ClassDataHelper();
        dateButton.setText(classDataHelper.formatMonthName(this,dateMillis) + " " + classDataHelper.formatDayOfMonth(this,dateMillis) + ", " + classDataHelper.formatWeekdayName(this,dateMillis));
    }
    /**
     * Asks before leaving; only the positive button finishes, and the form is never saved on this
     * path.
     */
    public void showDiscardDialog(){
        AlertDialog.Builder myDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so tapping outside cannot dismiss the dialog without a choice.
        myDialogBuilder.setTitle(getString(R.string.discardassignment)).setCancelable(false)
                .setNegativeButton(getString(R.string.dontdelete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //DON'T DELETE
                    }
                })
                .setPositiveButton(getString(R.string.deleteassignment), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        AlertDialog alertDialog = myDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Single-button alert used for every validation error in saveAssignment.
     */
    public void showMessageDialog(String title, String message){
        AlertDialog.Builder myDialogBuilder = new AlertDialog.Builder(this);
        myDialogBuilder.setTitle(title);
        myDialogBuilder.setMessage(message);
        myDialogBuilder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        myDialogBuilder.show();
    }
    /**
     * Shown when the class has no categories; its neutral button opens CategoriesAndWeightingNew
     * with the same scale and device type this screen received.
     */
    public void showNoCategoriesDialog(){
        AlertDialog.Builder myDialogBuilder = new AlertDialog.Builder(this);
        myDialogBuilder.setTitle(getString(R.string.error));
        myDialogBuilder.setMessage(getString(R.string.nocategories));
        myDialogBuilder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        myDialogBuilder.setNeutralButton(getString(R.string.addcategories), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(EditAssignment.this, CategoriesAndWeightingNew.class);

                i.putExtra("scale",scale);

                i.putExtra("deviceType",deviceType);

                startActivity(i);
            }
        });
        myDialogBuilder.show();
    }
    /**
     * Shows a multi-choice list of every class except the current one and rebuilds the copy label
     * from the ticks when confirmed.
     */
    public void showCopyClassesDialog(){
        // classNames is indexed by slot, matching copyClassChecked and copyClassIndexes.
        final String[] classNames = new String[GlobalVar.classList.size()-1];

        int classesAdded = 0;
        // Skips the current class and packs the rest into consecutive slots, recording each slot's
        // class index.
        for(int i = 0;i<GlobalVar.classList.size();i++) {
            if(i!=appState.currentClass.selectedIndex) {
                classNames[classesAdded] = GlobalVar.classList.get(i).description;

                copyClassIndexes[classesAdded] =  i;

                classesAdded++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.copytoclasses));
        // Passing copyClassChecked shows earlier ticks, and the listener writes each change
        // straight into it, so ticks stay changed even if the dialog is cancelled.
        builder.setMultiChoiceItems(classNames, copyClassChecked,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            copyClassChecked[which]=true;
                        } else {//User un-checks item
                            copyClassChecked[which]=false;
                        }
                    }
                });

        // Joins the ticked class names with ", ", e.g. ticks in slots 1 and 2 give "B, C"; with no
        // ticks the label returns to the green "select" prompt.
        builder.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int classCount = 0;
                String copyClassText = "";
                for(int i = 0;i<appState.classList.size()-1;i++) {
                    if(copyClassChecked[i]) {
                        // The first ticked name is added without a leading comma, whatever slot it
                        // sits in.
                        if(i==0||classCount==0)
                            copyClassText += classNames[i];
                        else
                            copyClassText += ", "+classNames[i];
                        classCount++;
                    }
                }
                if(classCount>0) {
                    copyClassesButton.setTextColor(ContextCompat.getColor(EditAssignment.this,R.color.capp_text_color));
                    copyClassesButton.setText(copyClassText);
                } else{
                    copyClassesButton.setTextColor(ContextCompat.getColor(EditAssignment.this,2131099682));
                    copyClassesButton.setText(getString(R.string.select));
                }
            }
        });
        builder.setNegativeButton(getString(R.string.dontdelete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }
    /**
     * Only classes with categories enabled get colouring: green while no category is chosen,
     * normal text once one is.
     */
    public void updateCategoryColor(){
        if ((appState.classList.get(appState.currentClass.selectedIndex).categoryEnabled)) {
            if (category.equals(""))
                categoryButton.setTextColor(ContextCompat.getColor(this, R.color.cappgreen_text_color));
            else
                categoryButton.setTextColor(ContextCompat.getColor(this, R.color.capp_text_color));
        }
    }
    /**
     * Opens the date picker fragment on calendar; the chosen day is combined with the current time
     * of day and stored in dateMillis.
     */
    public void showDatePicker(){
        DateSetListener listener = new DateSetListener(){
            // Makes the listener act only once per picker, ignoring any repeated callback.
            boolean dateSet = false;

            @Override
            public void onDateSet(int year, int month, int day) {
                if(!dateSet) {
                    // Hour, minute and second come from the moment of picking, not from the
                    // assignment's earlier date.
                    Calendar c = Calendar.getInstance();
                    int FutureHour = c.get(Calendar.HOUR_OF_DAY);
                    int FutureMinute = c.get(Calendar.MINUTE);
                    int FutureSecond= c.get(Calendar.SECOND);

                    Calendar set = Calendar.getInstance();
                    // Calendar.set takes a zero-based month, so month is passed through unchanged.
                    set.set(year, month, day, FutureHour, FutureMinute , FutureSecond);
                    dateMillis = set.getTimeInMillis();

                    updateDateText();
                    dateSet = true;
                }
            }
        };

        // Uses the framework fragment manager, which is the one DueDatePickerFragment is shown
        // through here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        dateDialog = DueDatePickerFragment.newInstance(this,listener,calendar);

        dateDialog.show(ft, "DateDialogForEditAssignment");
    }
    /**
     * Callback from the date picker fragment with the chosen year, month and day.
     */
    public interface DateSetListener{
        void onDateSet(int year, int month, int day);
    }
    /**
     * Covers the screen with a dark panel of copy instructions, added with addContentView on top
     * of the form; tapping the panel hides it.
     */
    public void showOverlay(){
        copyPanelVisible = true;

        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(getResources().getColor(R.color.widget_backgrounddark));
        // Hiding resets copyPanelVisible so the copy menu item opens a new overlay next time.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.setVisibility(View.GONE);
                copyPanelVisible = false;
            }
        });

        int tPadding = (int)(10*scale);

        TextView msgTxt = new TextView(this);
        msgTxt.setText(getString(R.string.copyinstructions));
        msgTxt.setTextColor(Color.WHITE);

        // Portrait phones and small tablets get 14-size text with even padding; other devices and
        // landscape shift the text right by a fifth of the screen width.
        if(screenWidth<screenHeight) {//PORTRAIT
            if(deviceType.equals("phone")||deviceType.equals("stablet")) {
                msgTxt.setTextSize(14);
                msgTxt.setPadding(tPadding,tPadding,tPadding,tPadding);
            } else {
                msgTxt.setTextSize(16);
                // E.g. screenWidth 1000 at scale 2.0 gives tPadding 20 and a left padding of 200 +
                // 80 = 280 px.
                msgTxt.setPadding((int)(screenWidth*.2)+tPadding*4,tPadding,tPadding,tPadding);
            }
        }
        else{//LANDSCAPE
            if(deviceType.equals("phone")||deviceType.equals("stablet")) {
                msgTxt.setTextSize(14);
                msgTxt.setPadding((int)(screenWidth*.2)+tPadding,tPadding*2,tPadding,tPadding);
            } else {
                msgTxt.setTextSize(16);
                msgTxt.setPadding((int)(screenWidth*.2)+tPadding,tPadding*3,tPadding,tPadding);
            }
        }

        overlay.addView(msgTxt);

        // MATCH_PARENT in both directions makes the overlay cover the whole content area.
        addContentView(overlay, lp);
    }
}
