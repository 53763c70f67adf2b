/*
 * Builds a scrolling settings screen in code, with a preview card of one sample student entry at
 * the top and a row below it for each display option. Most options are fields on
 * globals.currentClass. A change sets that field, mirrors it into its switch or label and stores
 * it, and options the card depicts then call refreshLabels so the card redraws from the same
 * fields. Numbering, name order, secondary data, summary columns, symbol, comment and
 * reverse-order choices go to the signed-in user's settings node in Firebase Realtime Database.
 * Colour, hands and calendar format go to the UserDB shared preferences. Each picker builds a new
 * popup menu on every tap, and its listener maps the chosen item id back to a stored value.
 */
package com.apps.ips.teacheraidepro4;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import models.ClassDataHelper;

public class SettingsDisplayOptions extends AppCompatActivity {
    /**
     * Instance returned by GlobalVar.getInstance(); its currentClass both supplies the starting
     * state of every switch and label here and receives each change, so other code reading the
     * same instance sees the edits.
     */
    public GlobalVar globals=GlobalVar.getInstance();
    /**
     * Opened in onCreate on the UserDB file; the single editor below is reused by every listener,
     * and each put is followed by commit, which writes synchronously before returning.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int prefsMode = MODE_PRIVATE;

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    /**
     * Filled from the launching intent's extras; deviceType decides in onCreate whether the screen
     * is locked to portrait.
     */
    public String deviceType, market;
    /**
     * Holds one of western, hebrew, persian or islamic; onCreate replaces this default with the
     * stored dateDisplayFormat, and any stored string that is not western, persian or islamic is
     * shown as the Hebrew option.
     */
    public String dateFormat = "western";

    /**
     * scale is the pixels-per-dp factor passed by the caller; unit is 5 dp in pixels and is the
     * step for most paddings and widths, e.g. scale 3 gives unit 15.
     */
    public float scale;
    public int screenWidth, smallestWidthDp, unit, screenHeight;
    /**
     * Base text size in sp: 16 when the screen width in dp exceeds 800, else 14; row labels use
     * textSize+2, switches textSize+4 and the preview summary textSize-1.
     */
    public int textSize;
    public Display display;
    /**
     * nameLabel, nameValue, colorBadge and summaryView form the preview card and are rewritten by
     * refreshLabels; abbreviationView is the symbol picker's label and is only set by onCreate and
     * showAbbreviationPopup.
     */
    public TextView nameLabel, nameValue, colorBadge, summaryView, abbreviationView;
    /**
     * Kept as fields rather than locals because the row click listeners are created before their
     * switches are assigned and read the switch only when clicked.
     */
    public SwitchCompat showNumbersSwitch, firstNameFirstSwitch, useColorSwitch, handsSwitch, showCommentsSwitch, showAssignmentCommentsSwitch, reverseOrderSwitch;
    public TextView dateView, dateFormatView, secondaryDataView, extraOneView, extraTwoView;
    public ImageView handsIcon;
    /**
     * Unlike most options, kept on the activity instead of currentClass: read from prefs key
     * showHands (default true), written back by handsSwitch, and read by refreshLabels to show or
     * hide the hand icon.
     */
    public boolean showHands;
    public LinearLayout reverseOrderRow;

    /**
     * Reads extras and stored preferences, sizes everything from the display width, then builds
     * the view tree: the toolbar and a scroll view go into baseLayout, every option row goes into
     * verticalMain, and verticalMain sits in a padded layout inside the scroll view. The intent
     * must carry extras with a deviceType string; a missing scale reads as 0, which would make
     * unit and every dp-derived size 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground so clickable rows and picker labels can
        // reuse its resourceId as their touch-feedback background.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        database=FirebaseDatabase.getInstance(); // set up database
        auth=FirebaseAuth.getInstance();

        Bundle extras=getIntent().getExtras(); // bundle extras
        scale = extras.getFloat("scale"); // pixel scaling factor
        deviceType=extras.getString("deviceType");
        market=extras.getString("market");

        // Every deviceType other than ltablet and mtablet, including an unexpected one, locks
        // portrait; a null deviceType throws here.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) { // not a tablet - set portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stored calendar choice and hands toggle are read before any view is built, because the
        // date row and refreshLabels use them during construction.
        dateFormat=prefs.getString("dateDisplayFormat","western");
        showHands=prefs.getBoolean("showHands",true);

        // 5 dp in pixels, truncated: scale 2.625 gives 13.125, stored as 13.
        unit = (int) (5 * scale);
        Point screenSize = new Point();
        display = getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        // Width in dp from the current display width, e.g. 1080 px at scale 3 is 360, giving
        // textSize 14; 1920 px at scale 2 is 960, giving 16.
        smallestWidthDp = (int) (screenWidth / scale);

        if (smallestWidthDp > 800) {
            textSize = 16;
        } else {
            textSize = 14;
        }

        // Scrollbar stays drawn instead of fading, so the user can see the option list continues
        // below the screen edge.
        ScrollView scrollLayout=new ScrollView(this); // set up scroll view
        scrollLayout.setScrollbarFadingEnabled(false);
        LinearLayout baseLayout = new LinearLayout(this); // base layout
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        baseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorActivityBG));

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorActivityBG));
        // The Up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings_menu));

        // set toolbar to respect window insets
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> applyInsets(v, windowInsets));

        // The toolbar must sit in baseLayout before insets are dispatched, since applyInsets casts
        // its layout params to MarginLayoutParams; the LinearLayout params assigned here satisfy
        // that cast.
        baseLayout.addView(toolbar);

        // Holds verticalMain inside the scroll view, inset by two units on each side.
        LinearLayout layout=new LinearLayout(this); // set up secondary layout
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        layout.setPadding(unit*2,0,unit*2,0);


        // Added now so it sits below the toolbar, but filled only at the end of onCreate once all
        // rows exist.
        baseLayout.addView(scrollLayout);

        // use dark status bar icons in light mode
        int nightModeFlags = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // ORs the light-status-bar flag into the existing flags so other system UI flags already
        // set on the decor view are kept.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // Status bar takes the activity background colour, matching the toolbar.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorActivityBG));

        TextView textView; //general purpose TextView
        LinearLayout frameLayout; // preview container

        int fieldWidth; // width of settings options
        int fieldPadding; // width of left column
        int switchPadding; // padding for right column

        // Tablets (600 dp or more) get a fixed 500 dp options column with a 360 dp label column;
        // phones use the full width minus four units, with labels taking 55% of the screen width.
        if (smallestWidthDp >= 600) {
            fieldWidth = (int) (500 * scale); // static width for tablets
            fieldPadding = (int) (360 * scale);
        } else {
            fieldWidth = screenWidth - unit * 4; // inset from page sides on smartphones
            fieldPadding = (int) (screenWidth * 0.55);
        }

        // Left padding that pushes each switch toward the right of its row: the space left after
        // the label column, six units of row padding and ten units for the switch, halved. Phone
        // at 1080 px, scale 3: unit 15, fieldWidth 1020, fieldPadding 594, so (1020 - 594 - 90 -
        // 150) / 2 = 93 px.
        switchPadding = (fieldWidth - fieldPadding - unit * 6 - unit * 10) / 2; // scale padding of switch option

        int padding = (int) (5 * scale); // universal padding

        LinearLayout verticalMain = new LinearLayout(this); // vertical framework for settings
        verticalMain.setOrientation(LinearLayout.VERTICAL);
        verticalMain.setGravity(Gravity.CENTER_HORIZONTAL); // center vertical elements
        verticalMain.setPadding(unit, unit, unit, unit);

        // Fixed width fieldWidth keeps every row the same width; turning off child and padding
        // clipping lets children such as the elevated preview card draw outside verticalMain's
        // bounds.
        verticalMain.setLayoutParams(new LinearLayout.LayoutParams(fieldWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        verticalMain.setClipChildren(false);
        verticalMain.setClipToPadding(false);

        textView = new TextView(this); // user settings label
        textView.setText(getString(R.string.user_settings_label));
        textView.setTextSize(textSize);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(padding, padding, padding, padding * 3);
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));

        LinearLayout horizontalMain;

        // Adding 0.5 before the int cast rounds to the nearest pixel: scale 1.333 gives 266.6 +
        // 0.5 = 267.1, so 267 rather than 266.
        int snLabelWidth = (int) (200 * scale + 0.5f);

        nameLabel = new TextView(this);
        nameLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        nameLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        nameLabel.setWidth(snLabelWidth);
        nameLabel.setTextSize(textSize + 2);

        nameValue = new TextView(this);
        nameValue.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        nameValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        nameValue.setWidth(snLabelWidth);
        nameValue.setPadding(unit*2, 0, 0, 0);
        nameValue.setTextSize(textSize);

        // Sample badge of fixed size 16 by 8 units with a fixed letter; refreshLabels later tints
        // its background and sets its text colour according to useColor.
        colorBadge = new TextView(this);
        colorBadge.setWidth(unit * 16);
        colorBadge.setTextSize(textSize);
        colorBadge.setHeight(unit * 8);
        colorBadge.setGravity(Gravity.CENTER);
        colorBadge.setText("P");
        colorBadge.setBackgroundResource(R.drawable.attendance_button_background);

        handsIcon = new ImageView(this);
        handsIcon.setImageDrawable(getDrawable(R.drawable.ic_hand_pointing_right_solid));
        handsIcon.setLayoutParams(new LinearLayout.LayoutParams(unit * 5, unit * 5));
        handsIcon.setPadding(unit, unit, unit, unit);

        // MULTIPLY tints the hand drawable with a fixed green, independent of theme.
        handsIcon.setColorFilter(Color.rgb(24,128,17), PorterDuff.Mode.MULTIPLY);

        summaryView = new TextView(this);
        summaryView.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
        summaryView.setWidth(unit * 16);
        summaryView.setTextSize(textSize - 1);
        summaryView.setGravity(Gravity.CENTER);

        // Icon and summary share one horizontal row; refreshLabels hides the icon with INVISIBLE
        // so the summary text keeps its position.
        LinearLayout handsAndSummaryView = new LinearLayout(this);
        handsAndSummaryView.setGravity(Gravity.CENTER_VERTICAL);
        handsAndSummaryView.setOrientation(LinearLayout.HORIZONTAL);
        handsAndSummaryView.addView(handsIcon);
        handsAndSummaryView.addView(summaryView);

        // Must come after the five preview views above are created, because refreshLabels writes
        // into all of them; the switches and pickers are not needed yet.
        refreshLabels();

        // Whole row is a tap target for the numbering option, in addition to the switch itself.
        horizontalMain = new LinearLayout(this); // toggle for showing numbers next to each student
        horizontalMain.setOrientation(LinearLayout.HORIZONTAL);
        horizontalMain.setGravity(Gravity.CENTER_VERTICAL);
        horizontalMain.setPadding(padding * 3, padding, padding, padding);
        horizontalMain.setClickable(true);
        horizontalMain.setBackgroundResource(outValue.resourceId);

        horizontalMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row tap flips the stored value; the setChecked call below then fires the switch
                // listener whenever the state changes, which repeats the same assignment, database
                // write and refresh, so both paths leave the same value everywhere.
                if (globals.currentClass.showNumbers) {
                    globals.currentClass.showNumbers = false;
                } else {
                    globals.currentClass.showNumbers = true;
                }
                showNumbersSwitch.setChecked(globals.currentClass.showNumbers);

                // Path is users/<uid>/settings/showNumbers; if no user is signed in, getUid()
                // returns null and string concatenation yields the segment "null".
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showNumbers");
                userDBref.setValue(globals.currentClass.showNumbers);
                refreshLabels();
            }
        });

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.show_numbers_label));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        showNumbersSwitch = new SwitchCompat(this);
        showNumbersSwitch.setChecked(globals.currentClass.showNumbers);
        showNumbersSwitch.setTextSize(textSize + 4);
        showNumbersSwitch.setPadding(switchPadding, 0, 0, 0);

        showNumbersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    globals.currentClass.showNumbers = true;
                } else {
                    globals.currentClass.showNumbers = false;
                }

                // Setting the switch to the state it already has does not fire its listener again,
                // so this call cannot loop.
                showNumbersSwitch.setChecked(globals.currentClass.showNumbers);
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showNumbers");
                userDBref.setValue(globals.currentClass.showNumbers);
                refreshLabels();
            }
        });

        horizontalMain.addView(textView);
        horizontalMain.addView(showNumbersSwitch);

        LinearLayout horizontalMain2 = new LinearLayout(this);
        horizontalMain2.setOrientation(LinearLayout.HORIZONTAL);
        horizontalMain2.setGravity(Gravity.CENTER_VERTICAL);
        horizontalMain2.setPadding(padding * 3, padding, padding, padding);
        horizontalMain2.setClickable(true);
        horizontalMain2.setBackgroundResource(outValue.resourceId);

        // Same pattern as the numbering row, for showFirstNameFirst: tap flips the field, the
        // switch is synced, the value goes to Firebase and the preview redraws.
        horizontalMain2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (globals.currentClass.showFirstNameFirst) {
                    globals.currentClass.showFirstNameFirst = false;
                } else {
                    globals.currentClass.showFirstNameFirst = true;
                }
                firstNameFirstSwitch.setChecked(globals.currentClass.showFirstNameFirst);

                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showFirstNameFirst");
                userDBref.setValue(globals.currentClass.showFirstNameFirst);
                refreshLabels();
            }
        });

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.first_name_first_label));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        firstNameFirstSwitch = new SwitchCompat(this);
        firstNameFirstSwitch.setPadding(switchPadding, 0, 0, 0);
        firstNameFirstSwitch.setChecked(globals.currentClass.showFirstNameFirst);
        firstNameFirstSwitch.setTextSize(textSize + 4);

        firstNameFirstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    globals.currentClass.showFirstNameFirst = true;
                } else {
                    globals.currentClass.showFirstNameFirst = false;
                }

                // As in the numbering switch, re-setting the same checked state does not re-enter
                // this listener.
                firstNameFirstSwitch.setChecked(globals.currentClass.showFirstNameFirst);
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showFirstNameFirst");
                userDBref.setValue(globals.currentClass.showFirstNameFirst);
                refreshLabels();
            }
        });

        horizontalMain2.addView(textView);
        horizontalMain2.addView(firstNameFirstSwitch);

        // Row for the two summary columns shown in the preview; the row itself is not clickable,
        // only its two picker labels are.
        LinearLayout extraColumnRow = new LinearLayout(this);
        extraColumnRow.setOrientation(LinearLayout.HORIZONTAL);
        extraColumnRow.setGravity(Gravity.CENTER_VERTICAL);
        extraColumnRow.setPadding(padding * 3, padding, padding, padding);

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding - unit * 2);
        textView.setText(getString(R.string.extra_column_label));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);


        extraOneView=new TextView(this);
        extraOneView.setGravity(Gravity.CENTER);
        extraOneView.setTextSize(textSize);
        extraOneView.setWidth(fieldPadding /3);
        // An empty sumAttendance1 means no column is chosen and the picker shows the none label;
        // any other value is displayed as stored.
        if(globals.currentClass.sumAttendance1.equals("")){extraOneView.setText(getString(R.string.button_none));}
        else {extraOneView.setText(globals.currentClass.sumAttendance1);}
        extraOneView.setPadding(unit,unit,unit,unit);
        extraOneView.setTextColor(ContextCompat.getColor(this, R.color.colorHighlight));
        extraOneView.setTextSize(textSize+2);
        extraOneView.setWidth(unit *12);
        extraOneView.setBackgroundResource(outValue.resourceId);
        // Opens the column picker for column 1; the second argument selects which currentClass
        // field and which database key the choice is written to.
        extraOneView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showExtraPopup(extraOneView,1);
            }
        });

        extraTwoView=new TextView(this);
        extraTwoView.setGravity(Gravity.CENTER);
        extraTwoView.setTextSize(textSize);
        extraTwoView.setWidth(unit * 12);
        extraTwoView.setPadding(unit, unit, unit, unit);
        extraTwoView.setTextColor(ContextCompat.getColor(this, R.color.colorHighlight));
        extraTwoView.setTextSize(textSize + 2);
        // Same empty-means-none rule for the second column.
        if(globals.currentClass.sumAttendance2.equals("")){extraTwoView.setText(getString(R.string.button_none));}
        else {extraTwoView.setText(globals.currentClass.sumAttendance2);}
        extraTwoView.setBackgroundResource(outValue.resourceId);
        extraTwoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExtraPopup(extraTwoView,2);

            }
        });

        extraColumnRow.addView(textView);
        extraColumnRow.addView(extraOneView);
        extraColumnRow.addView(extraTwoView);

        // Row for the attendance symbol picker, whose choices come from the codes in
        // globals.noteList.
        LinearLayout symbolPickerRow = new LinearLayout(this);
        symbolPickerRow.setOrientation(LinearLayout.HORIZONTAL);
        symbolPickerRow.setGravity(Gravity.CENTER_VERTICAL);
        symbolPickerRow.setPadding(padding * 3, padding, padding, padding);

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding - unit * 2);
        textView.setText(getString(R.string.attribute_symbol_label));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        abbreviationView = new TextView(this);
        abbreviationView.setGravity(Gravity.CENTER);
        abbreviationView.setTextSize(textSize);
        abbreviationView.setWidth(fieldPadding);
        abbreviationView.setPadding(unit, unit, unit, unit);
        abbreviationView.setTextColor(ContextCompat.getColor(this, R.color.colorHighlight));
        abbreviationView.setTextSize(textSize + 2);
        // Empty attendanceLongSymbol is shown as the no-symbol label; showAbbreviationPopup writes
        // the same empty string when that option is picked.
        if (globals.currentClass.attendanceLongSymbol.equals("")) {
            abbreviationView.setText(getString(R.string.button_no_symbol));
        } else {
            abbreviationView.setText(globals.currentClass.attendanceLongSymbol);
        }
        abbreviationView.setBackgroundResource(outValue.resourceId);
        abbreviationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbbreviationPopup(abbreviationView, 2);
            }
        });

        symbolPickerRow.addView(textView);
        symbolPickerRow.addView(abbreviationView);

        // Row whose label opens selectSecondaryData to choose what the preview shows under the
        // name.
        LinearLayout secondaryDataRow = new LinearLayout(this);
        secondaryDataRow.setOrientation(LinearLayout.HORIZONTAL);
        secondaryDataRow.setGravity(Gravity.CENTER_VERTICAL);
        secondaryDataRow.setPadding(padding * 3, padding, padding, padding);

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.secondary_data_label));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        secondaryDataView = new TextView(this);
        secondaryDataView.setGravity(Gravity.CENTER);
        secondaryDataView.setTextSize(textSize);
        secondaryDataView.setWidth(fieldPadding);
        secondaryDataView.setPadding(unit, unit, unit, unit);
        secondaryDataView.setTextColor(ContextCompat.getColor(this, R.color.colorHighlight));
        secondaryDataView.setTextSize(textSize + 2);
        secondaryDataView.setBackgroundResource(outValue.resourceId);

        secondaryDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSecondaryData(secondaryDataView); // display pop-up menu to select secondary data
            }

        });

        secondaryDataRow.addView(textView);
        secondaryDataRow.addView(secondaryDataView);

        // Maps the stored key to its label: id, name and advisor use string resources, custom1 and
        // custom2 show the class's own field titles, and any other key leaves the label empty.
        if (globals.currentClass.secondaryData.equals("id")) {
            secondaryDataView.setText(getString(R.string.button_student_id));
        } else if (globals.currentClass.secondaryData.equals("name")) {
            secondaryDataView.setText(getString(R.string.student_name_button));
        } else if (globals.currentClass.secondaryData.equals("advisor")) {
            secondaryDataView.setText(getString(R.string.button_student_advisor));
        } else if (globals.currentClass.secondaryData.equals("custom1")) {
            secondaryDataView.setText(globals.currentClass.custom1Title);
        } else if (globals.currentClass.secondaryData.equals("custom2")) {
            secondaryDataView.setText(globals.currentClass.custom2Title);
        }

        LinearLayout useColorRow = new LinearLayout(this);
        useColorRow.setOrientation(LinearLayout.HORIZONTAL);
        useColorRow.setGravity(Gravity.CENTER_VERTICAL);
        useColorRow.setPadding(padding * 3, padding, padding, padding);
        useColorRow.setClickable(true);
        useColorRow.setBackgroundResource(outValue.resourceId);

        // Colour option is stored both on currentClass and in shared preferences under useColor,
        // not in Firebase.
        useColorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (globals.currentClass.useColor) {
                    globals.currentClass.useColor = false;
                } else {
                    globals.currentClass.useColor = true;
                }
                useColorSwitch.setChecked(globals.currentClass.useColor);
                // commit writes synchronously, so the value is on disk before the preview refresh.
                prefsEditor.putBoolean("useColor", globals.currentClass.useColor);
                prefsEditor.commit();
                refreshLabels();
            }
        });

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.use_color_label));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        useColorSwitch = new SwitchCompat(this);
        useColorSwitch.setPadding(switchPadding, 0, 0, 0);
        useColorSwitch.setChecked(globals.currentClass.useColor);
        useColorSwitch.setTextSize(textSize + 4);
        useColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    globals.currentClass.useColor = true;
                } else {
                    globals.currentClass.useColor = false;
                }

                useColorSwitch.setChecked(globals.currentClass.useColor);
                prefsEditor.putBoolean("useColor", globals.currentClass.useColor);
                prefsEditor.commit();
                refreshLabels();
            }
        });

        useColorRow.addView(textView);
        useColorRow.addView(useColorSwitch);

        LinearLayout showHandsRow = new LinearLayout(this);
        showHandsRow.setOrientation(LinearLayout.HORIZONTAL);
        showHandsRow.setGravity(Gravity.CENTER_VERTICAL);
        showHandsRow.setPadding(padding * 3, padding, padding, padding);
        showHandsRow.setClickable(true);
        showHandsRow.setBackgroundResource(outValue.resourceId);

        // Unlike the other rows, this tap only flips the switch; the switch listener then sets
        // showHands, stores it and refreshes, so each tap stores the value once.
        showHandsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handsSwitch.isChecked()) {
                    handsSwitch.setChecked(false);
                } else {
                    handsSwitch.setChecked(true);
                }
            }
        });

        textView = new TextView(this);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.show_hands_option));
        textView.setTextSize(textSize + 2);
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));

        handsSwitch = new SwitchCompat(this);
        handsSwitch.setPadding(switchPadding, 0, 0, 0);
        handsSwitch.setChecked(showHands);
        handsSwitch.setTextSize(textSize + 4);
        // Sole place showHands changes after onCreate; refreshLabels reads it to show or hide the
        // hand icon.
        handsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showHands = true;
                } else {
                    showHands = false;
                }

                prefsEditor.putBoolean("showHands", showHands);
                prefsEditor.commit();
                refreshLabels();
            }
        });

        showHandsRow.addView(textView);
        showHandsRow.addView(handsSwitch);

        LinearLayout showCommentsRow = new LinearLayout(this);
        showCommentsRow.setOrientation(LinearLayout.HORIZONTAL);
        showCommentsRow.setGravity(Gravity.CENTER_VERTICAL);
        showCommentsRow.setPadding(padding * 3, padding, padding, padding);
        showCommentsRow.setClickable(true);
        showCommentsRow.setBackgroundResource(outValue.resourceId);

        // Same tap-to-flip pattern for showComments; neither this path nor the switch calls
        // refreshLabels, and the preview has no element that depends on showComments.
        showCommentsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (globals.currentClass.showComments) {
                    globals.currentClass.showComments = false;
                } else {
                    globals.currentClass.showComments = true;
                }
                showCommentsSwitch.setChecked(globals.currentClass.showComments);

                // Writes to users/<uid>/settings/showComments.
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showComments");
                userDBref.setValue(globals.currentClass.showComments);
            }
        });

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.show_comments_option));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        showCommentsSwitch = new SwitchCompat(this);
        showCommentsSwitch.setPadding(switchPadding, 0, 0, 0);
        showCommentsSwitch.setChecked(globals.currentClass.showComments);
        showCommentsSwitch.setTextSize(textSize + 4);
        showCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    globals.currentClass.showComments = true;
                } else {
                    globals.currentClass.showComments = false;
                }

                showCommentsSwitch.setChecked(globals.currentClass.showComments);
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showComments");
                userDBref.setValue(globals.currentClass.showComments);
            }
        });

        showCommentsRow.addView(textView);
        showCommentsRow.addView(showCommentsSwitch);

        LinearLayout showAssignmentCommentsRow = new LinearLayout(this);
        showAssignmentCommentsRow.setOrientation(LinearLayout.HORIZONTAL);
        showAssignmentCommentsRow.setGravity(Gravity.CENTER_VERTICAL);
        showAssignmentCommentsRow.setPadding(padding * 3, padding, padding, padding);
        showAssignmentCommentsRow.setClickable(true);
        showAssignmentCommentsRow.setBackgroundResource(outValue.resourceId);

        // Same pattern for showAssignmentComments, stored at
        // users/<uid>/settings/showAssignmentComments with no preview refresh.
        showAssignmentCommentsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (globals.currentClass.showAssignmentComments) {
                    globals.currentClass.showAssignmentComments = false;
                } else {
                    globals.currentClass.showAssignmentComments = true;
                }
                showAssignmentCommentsSwitch.setChecked(globals.currentClass.showAssignmentComments);

                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showAssignmentComments");
                userDBref.setValue(globals.currentClass.showAssignmentComments);
            }
        });

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.show_assignment_comments_option));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        showAssignmentCommentsSwitch = new SwitchCompat(this);
        showAssignmentCommentsSwitch.setPadding(switchPadding, 0, 0, 0);
        showAssignmentCommentsSwitch.setChecked(globals.currentClass.showAssignmentComments);
        showAssignmentCommentsSwitch.setTextSize(textSize + 4);
        showAssignmentCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    globals.currentClass.showAssignmentComments = true;
                } else {
                    globals.currentClass.showAssignmentComments = false;
                }

                showAssignmentCommentsSwitch.setChecked(globals.currentClass.showAssignmentComments);
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/showAssignmentComments");
                userDBref.setValue(globals.currentClass.showAssignmentComments);
            }
        });

        showAssignmentCommentsRow.addView(textView);
        showAssignmentCommentsRow.addView(showAssignmentCommentsSwitch);

        // Date row: label on the left, and on the right a vertical stack of the chosen calendar
        // name over today's sample date, the whole stack acting as one tap target.
        LinearLayout hMain7 = new LinearLayout(this);
        hMain7.setOrientation(LinearLayout.HORIZONTAL);
        hMain7.setGravity(Gravity.CENTER_VERTICAL);
        hMain7.setPadding(padding * 3, padding, padding, padding);

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding);
        textView.setText(getString(R.string.date_picker_display));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        dateFormatView = new TextView(this);
        dateFormatView.setTextSize(textSize);
        dateFormatView.setGravity(Gravity.CENTER);
        dateFormatView.setWidth(fieldPadding);
        dateFormatView.setTextColor(ContextCompat.getColor(this, R.color.colorHighlight));
        dateFormatView.setTextSize(textSize + 2);
        dateFormatView.setPadding(unit, unit, unit, unit);
        // Stored western, persian and islamic map to their labels; hebrew and any other string
        // fall to the last branch and show the Hebrew label.
        if (dateFormat.equals("western")) {
            dateFormatView.setText(getString(R.string.button_western_calendar));
        } else if (dateFormat.equals("persian")) {
            dateFormatView.setText(getString(R.string.button_persian_calendar));
        } else if (dateFormat.equals("islamic")) {
            dateFormatView.setText(getString(R.string.button_islamic_calendar));
        } else {
            dateFormatView.setText(getString(R.string.button_hebrew_calendar));
        }

        // Holds today's date text, filled by updateDateText.
        dateView = new TextView(this);
        dateView.setTextSize(textSize);
        dateView.setGravity(Gravity.CENTER);
        dateView.setWidth(fieldPadding);
        dateView.setPadding(unit, 0, unit * 2, 0);

        LinearLayout hMain8 = new LinearLayout(this);
        hMain8.setOrientation(LinearLayout.VERTICAL);
        hMain8.setBackgroundResource(outValue.resourceId);
        // Tapping anywhere in the stack opens the calendar popup anchored to the calendar-name
        // label.
        hMain8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDateDisplayFormat(dateFormatView); // display pop-up menu to select display format
            }

        });
        hMain8.addView(dateFormatView);
        hMain8.addView(dateView);

        hMain7.addView(textView);
        hMain7.addView(hMain8);
        // Needs dateView to exist, since it writes today's date into it.
        updateDateText();

        // setOnClickListener makes this row clickable even without setClickable, but it has no
        // touch-feedback background like the other rows.
        reverseOrderRow = new LinearLayout(this); // toggle for the reverse order setting
        reverseOrderRow.setOrientation(LinearLayout.HORIZONTAL);
        reverseOrderRow.setGravity(Gravity.CENTER_VERTICAL);
        reverseOrderRow.setPadding(padding * 3, padding, padding, padding);
        reverseOrderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flip, sync and Firebase write as the other toggles, under
                // users/<uid>/settings/reverseOrder; the preview does not depend on reverseOrder,
                // so no refresh follows.
                if (globals.currentClass.reverseOrder) {
                    globals.currentClass.reverseOrder = false;
                } else {
                    globals.currentClass.reverseOrder = true;
                }
                reverseOrderSwitch.setChecked(globals.currentClass.reverseOrder);

                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/reverseOrder");
                userDBref.setValue(globals.currentClass.reverseOrder);
            }
        });

        textView = new TextView(this);
        textView.setTextSize(textSize);
        textView.setWidth(fieldPadding); // left portions of setting option
        textView.setText(getString(R.string.prefs_reverse_order_label));
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        textView.setTextSize(textSize + 2);

        reverseOrderSwitch = new SwitchCompat(this); // toggle on right edge
        reverseOrderSwitch.setPadding(switchPadding, 0, 0, 0);
        reverseOrderSwitch.setChecked(globals.currentClass.reverseOrder);
        reverseOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    globals.currentClass.reverseOrder = true;
                } else {
                    globals.currentClass.reverseOrder = false;
                }

                reverseOrderSwitch.setChecked(globals.currentClass.reverseOrder);

                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/reverseOrder");
                userDBref.setValue(globals.currentClass.reverseOrder);
            }
        });

        reverseOrderRow.addView(textView);
        reverseOrderRow.addView(reverseOrderSwitch);

        // Preview card: 400 dp wide, background tinted with colorButton by MULTIPLY, and raised 5
        // px so it casts a shadow above the rows.
        frameLayout = new LinearLayout(this); // setup settings preview
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (400 * scale), ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.setOrientation(LinearLayout.HORIZONTAL);
        frameLayout.setPadding(unit *2, unit, unit, unit);
        frameLayout.setBackgroundResource(R.drawable.attendance_preview_background);
        frameLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorButton), PorterDuff.Mode.MULTIPLY);
        frameLayout.setElevation(5);

        // setup preview layouts
        LinearLayout leftLayout = new LinearLayout(this);
        // Left column (200 dp) holds the sample name, the secondary data line and the hand icon
        // with summary.
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setGravity(Gravity.CENTER);
        leftLayout.setPadding(unit *2, unit, unit, unit);
        leftLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (200 * scale), ViewGroup.LayoutParams.WRAP_CONTENT));
        leftLayout.addView(nameLabel);
        leftLayout.addView(nameValue);
        leftLayout.addView(handsAndSummaryView);

        // Right column (150 dp) holds only the colour badge.
        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setGravity(Gravity.CENTER);
        rightLayout.setPadding(unit * 2, unit, unit, unit);
        rightLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (150 * scale), ViewGroup.LayoutParams.WRAP_CONTENT));
        rightLayout.addView(colorBadge);

        frameLayout.addView(leftLayout);
        frameLayout.addView(rightLayout);

        // Order of rows on screen: preview, numbering, name order, secondary data, extra columns,
        // symbol, colour, date format, hands, comments, assignment comments, reverse order.
        verticalMain.addView(frameLayout); // display preview
        verticalMain.addView(horizontalMain);
        verticalMain.addView(horizontalMain2);
        verticalMain.addView(secondaryDataRow);
        verticalMain.addView(extraColumnRow);
        verticalMain.addView(symbolPickerRow);
        verticalMain.addView(useColorRow);
        verticalMain.addView(hMain7);
        verticalMain.addView(showHandsRow);
        verticalMain.addView(showCommentsRow);
        verticalMain.addView(showAssignmentCommentsRow);
        verticalMain.addView(reverseOrderRow);
        layout.addView(verticalMain);

        scrollLayout.addView(layout);

        // Content is set only after the full tree is assembled, so the first layout pass sees
        // every row.
        setContentView(baseLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates child_activity_menu for the toolbar.
        getMenuInflater().inflate(R.menu.child_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // There is no break, so after finish() the home item still reaches the superclass, as
        // every other item does.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Window-insets callback for the toolbar: reads the system-bar and navigation-bar insets, logs
     * their top and bottom values at error level under TAP4, and sets only the toolbar's top
     * margin to the system-bar top inset, e.g. a 63 px status bar pushes the toolbar down 63 px.
     * Returning CONSUMED stops the insets from being dispatched to the toolbar's children.
     */
    private static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat windowInsets){
        final Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ink = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4",""+systemBars.top);
        Log.e("TAP4",""+ink.bottom);

        // apply insets
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = systemBars.top;
        v.setLayoutParams(mlp);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Builds a four-item popup whose item ids are the array indices, so the array order must match
     * the id checks in the listener: 0 western, 1 hebrew, 2 persian, 3 islamic. Picking the third
     * item (id 2) stores persian.
     */
    public void selectDateDisplayFormat(View view) { // popup menu to select date display format
        PopupMenu popup = new PopupMenu(this, view);
        String[] displayMethods = {getString(R.string.button_western_calendar), getString(R.string.button_hebrew_calendar), getString(R.string.button_persian_calendar), getString(R.string.button_islamic_calendar)};

        for (int i = 0; i < displayMethods.length; i++) {
            popup.getMenu().add(0, i, 0, displayMethods[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {
                    dateFormat = "western";
                    dateFormatView.setText(getString(R.string.button_western_calendar));
                }
                if (item.getItemId() == 1) {
                    dateFormat = "hebrew";
                    dateFormatView.setText(getString(R.string.button_hebrew_calendar));
                }
                if (item.getItemId() == 2) {
                    dateFormat = "persian";
                    dateFormatView.setText(getString(R.string.button_persian_calendar));
                }
                if (item.getItemId() == 3) {
                    dateFormat = "islamic";
                    dateFormatView.setText(getString(R.string.button_islamic_calendar));
                }

                // The choice is committed to shared preferences under dateDisplayFormat before the
                // sample date is rebuilt below the calendar label.
                prefsEditor.putString("dateDisplayFormat",dateFormat);
                prefsEditor.commit();
                updateDateText();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Five-item popup with ids 0 to 4 mapped to id, advisor, name, custom1 and custom2; the last
     * two items are labelled with the class's own custom field titles, and picking id 3 stores
     * custom1 and shows custom1Title.
     */
    public void selectSecondaryData(View view) { // popup menu to select secondary data
        PopupMenu popup = new PopupMenu(this, view);
        String[] displayMethods = {getString(R.string.button_student_id), getString(R.string.button_student_advisor), getString(R.string.button_last_name), globals.currentClass.custom1Title, globals.currentClass.custom2Title};

        for (int i = 0; i < displayMethods.length; i++) {
            popup.getMenu().add(0, i, 0, displayMethods[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {
                    globals.currentClass.secondaryData = "id";
                    secondaryDataView.setText(getString(R.string.button_student_id));
                }
                if (item.getItemId() == 1) {
                    globals.currentClass.secondaryData = "advisor";
                    secondaryDataView.setText(getString(R.string.button_student_advisor));
                }
                if (item.getItemId() == 2) {
                    globals.currentClass.secondaryData = "name";
                    secondaryDataView.setText(getString(R.string.student_name_button));
                }
                if (item.getItemId() == 3) {
                    globals.currentClass.secondaryData = "custom1";
                    secondaryDataView.setText(globals.currentClass.custom1Title);
                }
                if (item.getItemId() == 4) {
                    globals.currentClass.secondaryData = "custom2";
                    secondaryDataView.setText(globals.currentClass.custom2Title);
                }

                // Stored at users/<uid>/settings/secondaryData; the refresh then redraws the
                // preview's name and value lines for the new key.
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/secondaryData");
                userDBref.setValue(globals.currentClass.secondaryData);
                refreshLabels();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Uses a new ClassDataHelper to format the current time as weekday name, a comma, the month
     * name and the day of the month, and writes the result into dateView.
     */
    public void updateDateText() {
        ClassDataHelper calGen = new ClassDataHelper();
        long millis = System.currentTimeMillis();
        String newDateString = calGen.formatWeekdayName(this, millis) + ", " + calGen.formatMonthName(this, millis) + " " + calGen.formatDayOfMonth(this, millis);
        dateView.setText(newDateString);
    }

    /**
     * Popup for one summary column: item 0 is none, and each note code at noteList index i gets id
     * i+1, so with three notes, id 2 selects noteList.get(1). which (1 or 2) selects the label,
     * the currentClass field and the database key sumAttendance1 or sumAttendance2.
     */
    public void showExtraPopup(View view, final int which) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add(0,0,0,getString(R.string.button_none));
        for (int i = 0; i < globals.noteList.size(); i++) {
            popup.getMenu().add(0, i + 1, 0, globals.noteList.get(i).code);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The reference is built once before branching, so clearing and choosing both
                // write to the same key.
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/sumAttendance" + which);

                if (item.getItemId() == 0) {
                    if (which == 1) {
                        extraOneView.setText(getString(R.string.button_none));
                        globals.currentClass.sumAttendance1 = "";
                    } else {
                        extraTwoView.setText(getString(R.string.button_none));
                        globals.currentClass.sumAttendance2 = "";
                    }
                    // Clearing writes an empty string, the same value onCreate and refreshLabels
                    // treat as no column.
                    userDBref.setValue("");
                } else {
                    if (which == 1) {
                        extraOneView.setText(globals.noteList.get(item.getItemId() - 1).code);
                        globals.currentClass.sumAttendance1 = globals.noteList.get(item.getItemId() - 1).code;
                    } else {
                        extraTwoView.setText(globals.noteList.get(item.getItemId() - 1).code);
                        globals.currentClass.sumAttendance2 = globals.noteList.get(item.getItemId() - 1).code;
                    }
                    userDBref.setValue(globals.noteList.get(item.getItemId() - 1).code);
                }
                refreshLabels();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Popup for the attendance symbol with the same id scheme as showExtraPopup (0 for no symbol,
     * i+1 for noteList index i); it updates abbreviationView and currentClass.attendanceLongSymbol
     * and writes to users/<uid>/settings/attendanceLongSymbol.
     */
    public void showAbbreviationPopup(View view, final int which) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add(0, 0, 0, getString(R.string.button_no_symbol));
        for (int i = 0; i < globals.noteList.size(); i++) {
            popup.getMenu().add(0, i + 1, 0, globals.noteList.get(i).code);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DatabaseReference userDBref = database.getReference("users/" + auth.getUid() + "/settings/attendanceLongSymbol");
                if (item.getItemId() == 0) {
                    abbreviationView.setText(getString(R.string.button_no_symbol));
                    globals.currentClass.attendanceLongSymbol = "";
                    // Empty string marks no symbol, matching the check onCreate uses to show the
                    // no-symbol label.
                    userDBref.setValue("");
                } else {
                    abbreviationView.setText(globals.noteList.get(item.getItemId() - 1).code);
                    globals.currentClass.attendanceLongSymbol = globals.noteList.get(item.getItemId() - 1).code;
                    userDBref.setValue(globals.noteList.get(item.getItemId() - 1).code);
                }
                refreshLabels();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Redraws the preview card from currentClass and showHands: the name line with an optional
     * number prefix, the secondary value, the badge colours, the summary text and the hand icon
     * visibility. It writes to nameLabel, nameValue, colorBadge, summaryView and handsIcon, so it
     * can run only after onCreate has built them.
     */
    public void refreshLabels() {
        String summaryText = "";

        // Preview always shows position 1, so numbering adds the prefix "1. ", e.g. "1. " followed
        // by first and last name.
        int numPos = 1; // sample position number for the preview
        if (globals.currentClass.showNumbers) {
            summaryText += numPos + ". ";
        }

        // First-name-first joins first and last name with a space and last-name-first joins them
        // as "last, first"; when the secondary data is name, the label holds only the leading name
        // and the value line holds the other. A key matching no branch leaves both lines as they
        // were.
        if (globals.currentClass.showFirstNameFirst) { // first name first
            if (globals.currentClass.secondaryData.equals("id")) { // secondary data is ID
                nameLabel.setText(summaryText + getString(R.string.first_name_label) + " " + getString(R.string.last_name_label));
                // A fixed sample ID string stands in for the student's ID in the preview.
                nameValue.setText("37543346");
            } else if (globals.currentClass.secondaryData.equals("name")) { // secondary data is name
                nameLabel.setText(summaryText + getString(R.string.first_name_label));
                nameValue.setText(getString(R.string.last_name_label));
            } else if (globals.currentClass.secondaryData.equals("advisor")) { // secondary data is advisor
                nameLabel.setText(summaryText + getString(R.string.first_name_label) + " " + getString(R.string.last_name_label));
                nameValue.setText(getString(R.string.button_student_advisor));
            } else if (globals.currentClass.secondaryData.equals("custom1")) { // secondary data is first custom field
                nameLabel.setText(summaryText + getString(R.string.first_name_label) + " " + getString(R.string.last_name_label));
                nameValue.setText(globals.currentClass.custom1Title);
            } else if (globals.currentClass.secondaryData.equals("custom2")) { // secondary data is second custom field
                nameLabel.setText(summaryText + getString(R.string.first_name_label) + " " + getString(R.string.last_name_label));
                nameValue.setText(globals.currentClass.custom2Title);
            }
        } else { // last name first
            if (globals.currentClass.secondaryData.equals("id")) { // secondary data is ID
                nameLabel.setText(summaryText + getString(R.string.last_name_label) + ", " + getString(R.string.first_name_label));
                nameValue.setText("37543346");
            } else if (globals.currentClass.secondaryData.equals("name")) { // secondary data is name
                nameLabel.setText(summaryText + getString(R.string.last_name_label));
                nameValue.setText(getString(R.string.first_name_label));
            } else if (globals.currentClass.secondaryData.equals("advisor")) { // secondary data is advisor
                nameLabel.setText(summaryText + getString(R.string.last_name_label) + ", " + getString(R.string.first_name_label));
                nameValue.setText(getString(R.string.button_student_advisor));
            } else if (globals.currentClass.secondaryData.equals("custom1")) { // secondary data is first custom field
                nameLabel.setText(summaryText + getString(R.string.last_name_label) + ", " + getString(R.string.first_name_label));
                nameValue.setText(globals.currentClass.custom1Title);
            } else if (globals.currentClass.secondaryData.equals("custom2")) { // secondary data is second custom field
                nameLabel.setText(summaryText + getString(R.string.last_name_label) + ", " + getString(R.string.first_name_label));
                nameValue.setText(globals.currentClass.custom2Title);
            }
        }

        // With colour on, the badge gets white text over a colorAbsent tint; with colour off,
        // primary text over a colorBadge tint. Both tint by MULTIPLY on the badge's background
        // drawable.
        if (globals.currentClass.useColor) {
            colorBadge.setTextColor(Color.WHITE);
            colorBadge.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorAbsent), PorterDuff.Mode.MULTIPLY);
        } else {
            colorBadge.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
            colorBadge.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorBadge), PorterDuff.Mode.MULTIPLY);
        }

        // Builds the summary from the chosen codes with fixed sample counts 2 and 1: codes A and B
        // give "A 2  B 1", only the second gives "  B 1", and neither gives an empty summary.
        String summaryOne = "";
        String summaryTwo = "";

        if (!globals.currentClass.sumAttendance1.equals("")) {
            summaryOne += globals.currentClass.sumAttendance1 + " 2";
        }

        if (!globals.currentClass.sumAttendance2.equals("")) {
            summaryOne += "  " + globals.currentClass.sumAttendance2 + " 1";
        }

        summaryTwo = summaryOne;
        summaryView.setText(summaryTwo);

        // INVISIBLE rather than GONE keeps the icon's space, so the summary text does not shift
        // when hands are turned off.
        if (showHands) {
            handsIcon.setVisibility(View.VISIBLE);
        } else {
            handsIcon.setVisibility(View.INVISIBLE);
        }
    }
}
