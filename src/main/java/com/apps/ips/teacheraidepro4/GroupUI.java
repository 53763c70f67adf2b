/*
 * Shows a class's student groups as draggable cards on a large scrollable canvas, and lets the
 * teacher create, shuffle, edit and delete groups, call on a group (at random or by hand) with
 * optional speech, and export the layout as a PDF. The groups live in globals.tagList. loadGroups
 * fills that list from the Firebase Realtime Database under the signed-in user's current class,
 * and every editing action updates the list and the database node together. Card positions are
 * held in pixels in memory but written divided by scale, which is why loadGroups multiplies them
 * back on read. The card, header row, hand icon and name views for all maxGroups slots are built
 * once in onCreate and re-bound by index in refreshGroupViews, so a group's position in tagList
 * decides which views show it.
 */
package com.apps.ips.teacheraidepro4;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import models.CustomerRecord;
import models.Subscription;

/**
 * Implements OnInitListener so the TextToSpeech engine created in onActivityResult reports back to
 * onInit. Implements OnTouchListener so every group card sends its drags and taps through onTouch.
 */
public class GroupUI extends AppCompatActivity implements  TextToSpeech.OnInitListener, View.OnTouchListener  {
    /**
     * Stays null until onActivityResult creates an engine, so every speaking call checks for null
     * first.
     */
    public TextToSpeech tts;

    public String randomMessage;
    public boolean randomVoiceEnabled;
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;
    public float scale;
    public String deviceType;
    public String market;
    public LinearLayout fabContainer;
    public int padding, baseTextSize;

    /**
     * Pixel sizes set from scale in onCreate: rowHeight is 20 dp per member line, nameHeight is 30
     * dp for the header name and groupWidth is 125 dp for the card text width. groupsToCreate,
     * groupSize and groupCount carry the choice from showGroupDialog into createGroups.
     */
    public int rowHeight, nameHeight, groupWidth, groupsToCreate, groupSize, groupCount;

    /**
     * These caps size every per-group and per-student array below. addGroup refuses to go past
     * maxGroups, and showGroupDialog clamps its slider range with maxGroups and maxGroupSize.
     */
    public int maxStudents = 200, maxGroups = 100, maxGroupSize = 100;
    /**
     * Slot i of each of these arrays belongs to the group at index i of globals.tagList. When a
     * group is deleted or the list is rebuilt, the slots are re-bound by index, not by group id.
     */
    public LinearLayout[] groupRows = new LinearLayout[maxGroups];
    public ImageView[] groupIcons = new ImageView[maxGroups];
    public TextView[] groupNameViews = new TextView[maxGroups];
    public RelativeLayout groupCanvas;

    /**
     * Parallel arrays filled by rebuildAvailableStudents with the active students not in any
     * group. Only the first availableCount entries are meaningful, and an entry at index k in one
     * array matches index k in the other two.
     */
    public String [] availableFirstNames = new String[maxStudents];
    public String [] availableLastNames = new String[maxStudents];
    public String [] availableIds = new String[maxStudents];

    /**
     * Filled by createGroups: entry i is the number of members the new group i receives.
     */
    public int[] groupSizes = new int[maxGroups];
    public LinearLayout[] groupCards = new LinearLayout[maxGroups];

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    public boolean docsHandled = false;
    /**
     * Set by checkDocsApp just before the exported PDF is opened, and used to pin the view intent
     * to that package.
     */
    public boolean docsAppInstalled = false;

    public LinearLayout overlayView;
    /**
     * overlayView is the help layer added by showOverlay. overlayShown is set true there and false
     * when the layer is tapped away.
     */
    public boolean overlayShown;

    public LinearLayout rootLayout;

    public TextView classTitleView, assignmentView;

    public int screenWidth, screenHeight, screenWidthDp;

    public ScrollView verticalScroll;
    public HorizontalScrollView horizontalScroll;
    /**
     * Holds either "selectByNumberOfGroups" or "selectByNumberOfGroupSize", set from the options
     * menu before showGroupDialog runs. Both showGroupDialog and createGroups branch on it, so it
     * must be set before either is called.
     */
    public String selectionMode;

    /**
     * seatsLocked is read from the "groupSeatsLocked" preference. While it is true, onTouch leaves
     * cards in place and lets the scroll views keep the gesture.
     */
    public boolean includeAbsentStudents, markAbsentInRed, purchased, subscribed, seatsLocked = false;

    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * Index into globals.seatingList, with -1 meaning no assignment. availableCount comes from
     * rebuildAvailableStudents and activeStudentCount from countActiveStudents.
     */
    public int selectedAssignmentIndex = -1, availableCount, activeStudentCount;

    public int fileMode = Context.MODE_PRIVATE;

    /**
     * True when the first column of attendance row t equals the id of the first record in s.
     * Callers pass s only after checking it holds exactly one record.
     */
    public static boolean isSameStudent(List<CustomerRecord> s, List<String> t) {
        return t.get(0).equals(s.get(0).id);
    }

    /**
     * Static accessor for the engine field. It returns null until onActivityResult has created the
     * engine.
     */
    public static TextToSpeech getTextToSpeech(GroupUI ui) {
        return ui.tts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subscribed = globals.isSubscribed();
        purchased = globals.isPurchased();
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // Resolves the theme's borderless ripple. Its resource id later becomes the background of
        // the assignment label, the settings button and every hand icon, so taps on them show
        // feedback.
        theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        prefs = getSharedPreferences("UserDB", fileMode);
        prefsEditor = prefs.edit();

        final Bundle extras = getIntent().getExtras();
        if (savedInstanceState != null) {
            // A restored index can be overwritten further down, because a non-empty seatingList
            // always selects its last entry.
            selectedAssignmentIndex = savedInstanceState.getInt("selectedAssignmentInt");
        }
        scale = extras.getFloat("scale");
        deviceType =  extras.getString("deviceType");
        market = extras.getString("market");
        seatsLocked = prefs.getBoolean("groupSeatsLocked", false);
        // padding is 5 dp in pixels. Phones and small tablets get a base text size of 10, others
        // 12. Group titles are drawn at base plus 7 and member names at base plus 3.
        padding = (int) (5*scale);
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            baseTextSize = 10;
        } else {
            baseTextSize = 12;
        }
        Point size = new Point();
        // The display size is in pixels. Dividing the width by scale gives dp, for example 1080 px
        // at scale 2.625 gives 411 dp.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        screenWidthDp = (int) (screenWidth/scale);
        randomMessage = prefs.getString("defaultRandomStudentMessage", getString(R.string.randomStudentMessage));
        randomVoiceEnabled = prefs.getBoolean("randomVoiceEnabled",true);
        includeAbsentStudents = prefs.getBoolean("includeAbsentStudents",true);
        markAbsentInRed = prefs.getBoolean("markAbsentInRed",true);
        groupWidth = (int) (125 * scale);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Check whether a TTS engine with voice data is installed; the result arrives in onActivityResult
        if (!Build.BRAND.equals("chromium")) {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            try {
                startActivityForResult(checkIntent, 1200);
            } catch (ActivityNotFoundException e) {

            }
        }

        setContentView(R.layout.group_layout);
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        BottomAppBar bab = (BottomAppBar) findViewById(R.id.bottomappbar_attendance);
        bab.setBackgroundColor(ContextCompat.getColor(this, R.color.accentColor));
        bab.setElevation(20);
        bab.setPadding(0, 0, 0, 0);
        // By default each of the two bottom buttons takes half the width left after 20 dp. On
        // screens wider than 500 dp each button is fixed at 250 dp, and the rest is split into
        // side padding. For example, at 800 dp there are 150 dp on each side plus two 250 dp
        // buttons.
        int buttonContainerWidth = (screenWidth - ((int) (20 * scale))) / 2;
        int emptyMarginWidth = 0;

        if (screenWidthDp > 500){
            buttonContainerWidth = (int) (250*scale);
            emptyMarginWidth = (int) (((screenWidthDp-500)/2)*scale);
        }

        // Keeps the bottom bar above the navigation bar by turning the bar's inset into a bottom
        // margin.
        ViewCompat.setOnApplyWindowInsetsListener(bab, (view, insets) -> applyBottomInset(view, insets));

        LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(buttonContainerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        lm.gravity = Gravity.CENTER;

        TextView clear = new TextView(this);
        clear.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        clear.setText(getString(R.string.clear));
        clear.setTextSize(13);

        clear.setTextColor(ContextCompat.getColor(this, R.color.textByAccentColor));
        clear.setLayoutParams(lm);
        clear.setGravity(Gravity.CENTER);
        // Clear resets the called flag of every group in memory and under its database node, then
        // recolours all hand icons green.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset the called state of all groups
                DatabaseReference groupRef = database.getReference("users/"
                        + auth.getUid() +
                        "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name +
                        "/groups");
                for (int i = 0; i < globals.tagList.size(); i++) {
                    globals.tagList.get( i).called = false;
                    groupRef.child(globals.tagList.get(i).id + "/called").setValue(false);
                }
                updateCalledColors();
            }
        });

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(buttonContainerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        lp2.gravity = Gravity.CENTER;

        ImageView random = new ImageView(this);
        random.setImageResource(R.drawable.ic_casino_18dp);
        random.setColorFilter(ContextCompat.getColor(this, R.color.textByAccentColor), PorterDuff.Mode.MULTIPLY);
        random.setLayoutParams(lp2);
        // Random picks one group that has not answered yet. With no groups it only shows a
        // warning.
        random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (globals.tagList.size()>0) {
                    pickRandomGroup();
                } else {
                    showAlert(getString(R.string.warning), getString(R.string.empty_list));
                }
            }
        });

        LinearLayout statusNavContainer = new LinearLayout (this);
        statusNavContainer.setPadding(emptyMarginWidth, 0, emptyMarginWidth, 0);

        statusNavContainer.setOrientation(LinearLayout.HORIZONTAL);
        statusNavContainer.setGravity(Gravity.CENTER_VERTICAL);
        statusNavContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        statusNavContainer.addView(clear);
        statusNavContainer.addView(random);

        bab.addView(statusNavContainer);

        // The vertical scroll view wraps the horizontal one, which wraps the centring container
        // and the canvas, so the large canvas can scroll on both axes.
        verticalScroll = new ScrollView(this);
        verticalScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        verticalScroll.setFillViewport(true);
        verticalScroll.setScrollbarFadingEnabled(false);

        horizontalScroll = new HorizontalScrollView(this);
        horizontalScroll.setScrollbarFadingEnabled(false);
        horizontalScroll.setFillViewport(true);
        horizontalScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        Toolbar toolbar = new Toolbar(this);
        // A Toolbar built in code becomes the support action bar, so the options menu and the home
        // arrow handled in onOptionsItemSelected appear on it.
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.actionbar_title5));
        toolbar.setElevation(10);

        // Pushes the toolbar below the status bar with a top margin equal to the status-bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> applyTopInset(view, insets));

        rootLayout.addView(toolbar);

        // In light mode the status bar icons have to be dark
        boolean lightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        if (lightMode) {
            // ORs the light-status-bar flag into the existing flags, so the other visibility flags
            // already set are kept.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.backgroundColor));

        LinearLayout topInfo = new LinearLayout(this);
        topInfo.setOrientation(LinearLayout.HORIZONTAL);
        topInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarColor));
        topInfo.setElevation(10);

        classTitleView = new TextView(this);
        classTitleView.setTextSize(18);
        classTitleView.setPadding(padding,padding,padding,padding);
        // The class title and the assignment label each take a third of the screen width, and the
        // settings button fills the rest aligned to the end.
        classTitleView.setWidth(screenWidth/3);

        classTitleView.setTextColor(ContextCompat.getColor(this, R.color.toolbarTextColor));

        assignmentView = new TextView(this);
        assignmentView.setTextSize(18);
        assignmentView.setPadding(padding,padding,padding,padding);
        assignmentView.setWidth(screenWidth/3);
        assignmentView.setTextColor(ContextCompat.getColor(this, R.color.textByAccentColor));
        assignmentView.setBackgroundResource(typedValue.resourceId);

        // Tapping the assignment label lists the seating-list titles so the teacher can choose
        // which results "view results" opens.
        assignmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAssignmentPopup(assignmentView);
            }
        });

        android.util.Log.e("TAP4", "aSize: " + globals.seatingList.size() + " " + globals.termList.size());
        // Whenever seatingList has entries, the newest (last) one is selected, even over an index
        // restored from saved state.
        if (globals.seatingList.size()>0) {
            selectedAssignmentIndex = globals.seatingList.size()-1;
        }
        if (selectedAssignmentIndex >= 0) {
            assignmentView.setText(globals.seatingList.get(selectedAssignmentIndex).title);
        } else  {
            assignmentView.setText(getString(R.string.no_assignment));
        }

        LinearLayout assignmentSetting = new LinearLayout(this);
        assignmentSetting.setOrientation(LinearLayout.HORIZONTAL);
        assignmentSetting.setPadding(0,0,padding*3,0);
        assignmentSetting.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        assignmentSetting.setGravity(Gravity.END);
        // The gear button opens showOptionsDialog, where absence handling and card locking are
        // set.
        LinearLayout optionButton = new LinearLayout(this);
        optionButton.setPadding(padding*2, padding, padding*2, padding);
        optionButton.setGravity(Gravity.CENTER);
        optionButton.setBackgroundResource(typedValue.resourceId);
        optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOptionsDialog();

            }
        });
        ImageView setDrawingOptions = new ImageView(this);
        setDrawingOptions.setImageResource(R.drawable.ic_settings_18dp);
        optionButton.addView(setDrawingOptions);
        setDrawingOptions.setColorFilter(ContextCompat.getColor(this, R.color.textByAccentColor), PorterDuff.Mode.MULTIPLY);
        assignmentSetting.addView(optionButton);

        topInfo.addView(classTitleView);
        topInfo.addView(assignmentView);
        topInfo.addView(assignmentSetting);
        rootLayout.addView(topInfo);

        // Canvas size based on scale
        groupCanvas = new RelativeLayout(this);
        groupCanvas.setBackgroundColor(ContextCompat.getColor(this, R.color.seatColor));

        int wi, he;
        // The canvas is a fixed 1366 dp square, for example 2732 px at scale 2. exportPdf uses the
        // same 1366 constant for its crop limits.
        wi = (int) (1366 * scale );
        he = (int) (1366 * scale );
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(wi, he);
        groupCanvas.setLayoutParams(params);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(groupCanvas);
        horizontalScroll.addView(container);
        verticalScroll.addView(horizontalScroll);
        rootLayout.addView(verticalScroll);
        rowHeight = (int) (20 * scale );
        nameHeight = (int) (30 * scale );

        // Builds every one of the maxGroups slots up front. Groups later only re-attach these
        // views, so no group can exist beyond the last slot.
        for (int i=0; i<maxGroups; i++){
            groupRows[i] = new LinearLayout(this);
            groupRows[i].setOrientation(LinearLayout.HORIZONTAL);
            // Icon to call groups
            groupIcons[i] = new ImageView(this);
            groupIcons[i].setPadding(padding,padding,padding,padding);
            // The tag stores the slot index plus 3000, and handMenuPopup subtracts 3000 to find
            // the group.
            groupIcons[i].setTag(i + 3000);
            groupIcons[i].setClickable(true);
            groupIcons[i].setBackgroundResource(typedValue.resourceId);
            groupIcons[i].setImageDrawable(getDrawable(R.drawable.ic_hand_gesture_24dp));
            groupIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.textByAccentColor), PorterDuff.Mode.MULTIPLY);
            groupIcons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    handMenuPopup(view);
                }
            });
            groupNameViews[i] = new TextView(this);
            groupNameViews[i].setGravity(Gravity.CENTER);
            groupNameViews[i].setHeight(nameHeight);
            groupNameViews[i].setSingleLine(true);
            groupNameViews[i].setWidth(groupWidth);
            groupNameViews[i].setTextColor(ContextCompat.getColor(this, R.color.textByAccentColor));
            groupNameViews[i].setEllipsize(TextUtils.TruncateAt.END);
            groupNameViews[i].setTextSize(baseTextSize + 7);
            // Add the icon and the name to the row
            groupRows[i].addView(groupIcons[i]);
            groupRows[i].addView(groupNameViews[i]);

            groupCards[i] = new LinearLayout(this);
            groupCards[i].setOrientation(LinearLayout.VERTICAL);
            groupCards[i].setGravity(Gravity.TOP);
            // The card tag stores the slot index plus 10. The click listener subtracts 10 to open
            // the menu for the right group.
            groupCards[i].setTag(i+10);
            groupCards[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = (int) view.getTag()-10;
                    showGroupMenu(groupCards[idx], idx);
                }
            });

            // onTouch consumes ACTION_DOWN, so this click listener only runs when onTouch calls
            // performClick after a short tap.
            groupCards[i].setOnTouchListener(this);
            groupCards[i].setElevation(5);
        }

        fabContainer = (LinearLayout) findViewById(R.id.fab_container);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        fabContainer.setGravity(Gravity.END | Gravity.BOTTOM);
        fabContainer.setPadding(padding,0,0,0);

        // Lifts the add button above the navigation bar, the same way the bottom bar is lifted.
        ViewCompat.setOnApplyWindowInsetsListener(fabContainer, (view, insets) -> applyBottomInsetFab(view, insets));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(padding*2,padding*2,padding*2,padding*3);
        lp.gravity = Gravity.BOTTOM;
        FloatingActionButton fab = new FloatingActionButton(this);
        Drawable d = getDrawable(R.drawable.ic_add_24dp);
        d.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        fab.setImageDrawable(d);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorFAB)));
        fab.setLayoutParams(lp);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroup();
            }
        });
        fabContainer.addView(fab);

        // Reads the description of the class picked in globals.currentClass, so a class must
        // already be selected when this screen opens.
        classTitleView.setText(globals.classList.get(globals.currentClass.selectedIndex).description);
    }


    /**
     * Sets the view's bottom margin to the navigation-bar inset. The view must have margin layout
     * params. Returning CONSUMED keeps the insets from being dispatched further to the bar's
     * children.
     */
    private static WindowInsetsCompat applyBottomInset(View view,
                                                       WindowInsetsCompat windowInsets) {

        Insets insetEdges =
                windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = insetEdges.bottom;
        view.setLayoutParams(layoutParams);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Sets the toolbar's top margin to the status-bar inset and consumes the insets. The
     * navigation-bar inset is read only for logging.
     */
    private static WindowInsetsCompat applyTopInset(View view,
                                                    WindowInsetsCompat windowInsets) {

        Insets insetEdges =
                windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

        Log.e("TAP4", "" + insetEdges.top);
        Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", "" + navigationBarInsets.bottom);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = insetEdges.top;
        view.setLayoutParams(layoutParams);

        return WindowInsetsCompat.CONSUMED;
    }
    /**
     * Same margin handling as applyBottomInset, applied to the add button's container.
     */
    public static WindowInsetsCompat applyBottomInsetFab(View view, WindowInsetsCompat windowInsets) {

        Insets insetEdges = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = insetEdges.bottom;
        view.setLayoutParams(layoutParams);

        return WindowInsetsCompat.CONSUMED;
    }


    /**
     * Lists seating assignments newest first by walking the list backwards. Each menu item id is
     * the real list index, so the reversed display order still maps back correctly.
     */
    public void selectAssignmentPopup(View gv) {
        PopupMenu popup = new PopupMenu(GroupUI.this, gv);
        for (int i = globals.seatingList.size()-1; i >= 0 ; i--) {
            popup.getMenu().add(0, i, 0, globals.seatingList.get(i).title);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                selectedAssignmentIndex = item.getItemId();
                assignmentView.setText(globals.seatingList.get(selectedAssignmentIndex).title);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Switches the current class, clears the assignment choice to -1, recounts active students and
     * updates the title. The groups shown are not reloaded here.
     */
    public void showClassList(View gv) {
        PopupMenu popup = new PopupMenu(GroupUI.this, gv);
        for (int i = 0; i < globals.classList.size() ; i++) {
            popup.getMenu().add(0, i, 0, globals.classList.get(i).description);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                globals.currentClass.selectedIndex = item.getItemId();
                selectedAssignmentIndex = -1;
                countActiveStudents();

                classTitleView.setText(globals.classList.get(item.getItemId()).description);
                return true;
            }
        });
        popup.show();

    }

    /**
     * First copies the current card positions into tagList with saveGroupPositions, because the
     * crop box below is computed from those x and y values. Then it renders the canvas to a
     * bitmap, crops it to the cards, wraps it in HTML sized for a page, lays that out in an
     * off-screen WebView and passes the WebView to PdfExporter. When the PDF is ready, it is
     * opened with a viewer.
     */
    public void exportPdf() {
        saveGroupPositions(true);
        File pdfFile;

        // Characters from the set \ / ? : " * > < | in the class description become "-", so "7/8
        // Math" is written as "7-8 Math_Groups.pdf" under PDF/Groups. Any earlier file with that
        // name is deleted first.
        pdfFile = new File(getExternalFilesDir(null) + "/PDF/Groups/" + globals.classList.get(globals.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-")+ "_Groups.pdf");
        if (pdfFile.exists()) {pdfFile.delete();}

        TextView t = new TextView(this);
        t.setText(globals.classList.get(globals.currentClass.selectedIndex).description + " " + getString(R.string.groups));
        t.setTextColor(Color.rgb(80, 80, 80));
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        t.measure(View.MeasureSpec.makeMeasureSpec((int) (300 * scale), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (30 * scale), View.MeasureSpec.EXACTLY));

        //assign the sizes of views
        t.layout(0, 0, t.getMeasuredWidth(), t.getMeasuredHeight());
        t.setDrawingCacheEnabled(true);

        // The capture runs 125 ms later through a Handler on the current thread's looper, not
        // synchronously.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                View myView = groupCanvas;
                myView.setDrawingCacheEnabled(true);

                // Find the bounding box of all group cards to crop the bitmap
                int maxTop = groupCanvas.getHeight();
                int maxLeft = groupCanvas.getWidth();

                int lowestLeft = (int) (1366*scale);
                int lowestTop = (int) (1366*scale);
                int highestLeft = 0;
                int highestTop = 0;

                // Each card adds its top-left from tagList and its far edge from the measured card
                // size. For example, cards at x 100 and 600 with width 300 give a box from 100 to
                // 900 across.
                for (int i = 0; i < globals.tagList.size(); i++) {
                    if (globals.tagList.get(i).x < lowestLeft) {
                        lowestLeft = globals.tagList.get(i).x.intValue();
                    }
                    if ((globals.tagList.get(i).x + (groupCards[i].getWidth())) > highestLeft) {
                        highestLeft = globals.tagList.get(i).x.intValue() + groupCards[i].getWidth();
                    }
                    if (globals.tagList.get(i).y.intValue() < lowestTop) {
                        lowestTop = globals.tagList.get(i).y.intValue();
                    }
                    if ((globals.tagList.get(i).y + (groupCards[i].getHeight())) > highestTop) {
                        highestTop = globals.tagList.get(i).y.intValue() + groupCards[i].getHeight();
                    }
                }

                // Add a margin around the crop while staying inside the canvas
                if (lowestLeft - (int) (10 * scale) > 0) {
                    lowestLeft = lowestLeft - (int) (10 * scale);
                }
                if (lowestTop - (int) (10 * scale) > 0) {
                    lowestTop = lowestTop - (int) (10 * scale);
                }
                if (highestLeft + (int) (10 * scale) <= (int) (1366 * scale)) {
                    highestLeft = highestLeft + (int) (10 * scale);
                }
                if (highestTop + (int) (10 * scale) <= (int) (1366 * scale)) {
                    highestTop = highestTop + (int) (10 * scale);
                }

                // Draws the whole canvas into an ARGB bitmap, then turns off the drawing cache
                // that was switched on above.
                Bitmap b = Bitmap.createBitmap(maxLeft, maxTop, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                myView.layout(0, 0, maxLeft, maxTop);
                myView.draw(c);
                myView.setDrawingCacheEnabled(false);
                myView.destroyDrawingCache();

                Bitmap c_title_TEXT = b;
                // Crop the bitmap by removing all extra space
                c_title_TEXT = Bitmap.createBitmap(c_title_TEXT, lowestLeft, lowestTop, highestLeft - lowestLeft, highestTop - lowestTop);

                // Page orientation depends on the image proportions
                String html;
                boolean landscape;
                String header = globals.classList.get(globals.currentClass.selectedIndex).description + "&nbsp" + getString(R.string.groups) + "<br><br>";


                // Wide images (ratio over 1.35) are drawn 950 px wide. Images closer to square are
                // drawn 650 px on their short side. The other side keeps the aspect ratio. The
                // image itself is embedded as base64 PNG data.
                int maxWidth = 950;
                int myScale;
                int baseHeight = 650;

                // Landscape example: 1900 by 1000 has ratio 1.9, so it gets width 950 and height
                // 1000*950/1900 = 500. A 1200 by 1000 image has ratio 1.2, so it gets height 650
                // and width 1200*650/1000 = 780.
                if (c_title_TEXT.getWidth() > c_title_TEXT.getHeight()) {
                    landscape = true;
                    if ((double) c_title_TEXT.getWidth() / (double) c_title_TEXT.getHeight() > 1.35) {
                        myScale = (int) ((c_title_TEXT.getHeight() * maxWidth) / c_title_TEXT.getWidth());
                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                        c_title_TEXT.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                        byte[] bytes = byteArrayBitmapStream.toByteArray();
                        String encodedImage = BaseEncoding.base64().encode(bytes);
                        html = header + "<img src=\"data:image/png;base64," + encodedImage + "\" height=\"" + myScale + "" + "\" width=\"" + maxWidth + "\">";

                    } else {
                        myScale = (int) ((c_title_TEXT.getWidth() * baseHeight) / c_title_TEXT.getHeight());
                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                        c_title_TEXT.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                        byte[] bytes = byteArrayBitmapStream.toByteArray();
                        String encodedImage = BaseEncoding.base64().encode(bytes);
                        html = header + "<img src=\"data:image/png;base64," + encodedImage + "\" height=\"" + baseHeight + "" + "\" width=\"" + myScale + "\">";
                    }
                } else {
                    // Portrait mirrors the landscape branch. For example, 1000 by 1500 has ratio
                    // 1.5, so the height becomes 950 and the width 1000*950/1500 = 633. An 800 by
                    // 1000 image has width 650 and height 1000*650/800 = 812.
                    landscape = false;

                    if ((double) c_title_TEXT.getHeight()/ (double) c_title_TEXT.getWidth() > 1.35) {
                        myScale = (int) ((c_title_TEXT.getWidth() * maxWidth) / c_title_TEXT.getHeight());

                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                        c_title_TEXT.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                        byte[] bytes = byteArrayBitmapStream.toByteArray();
                        String encodedImage = BaseEncoding.base64().encode(bytes);
                        html = header + "<img src=\"data:image/png;base64," + encodedImage + "\" height=\"" + maxWidth + "" + "\" width=\"" + myScale + "\">";
                    } else {
                        myScale = (int) ((c_title_TEXT.getHeight() * baseHeight) / c_title_TEXT.getWidth());

                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                        c_title_TEXT.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                        byte[] bytes = byteArrayBitmapStream.toByteArray();
                        String encodedImage = BaseEncoding.base64().encode(bytes);

                        html = header + "<img src=\"data:image/png;base64," + encodedImage + "\" height=\"" + myScale + "" + "\" width=\"" + baseHeight + "\">";

                    }
                }

                // The WebView is never attached to the screen. It is laid out by hand at 1000 by
                // 1400 px, and that 1400 is the page height checked in the picture listener.
                WebView web = new WebView(GroupUI.this);
                web.layout(0,0,1000,1400);
                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);

                // Padding produces a PDF with margins
                web.setPadding(padding*2,padding*2,padding*2,padding*2);

                web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                // The listener waits for a fully loaded, non-empty page. The scaled flag allows
                // only one shrink pass, so the picture produced after the shrink goes straight to
                // export.
                web.setPictureListener(new WebView.PictureListener() {
                    public boolean scaled = false;
                    @Override
                    public void onNewPicture(WebView wView, Picture picture) {
                        if (wView.getProgress() == 100 && wView.getContentHeight() > 0) {
                            if (wView.getContentHeight() > 1400 && !scaled) {
                                // Shrink the content so that it fits the maximum height
                                int newScale = (int) (140000 / wView.getContentHeight() - 1);

                                wView.setInitialScale(newScale);
                                wView.getSettings().setLoadWithOverviewMode(false);
                                wView.getSettings().setUseWideViewPort(false);
                                wView.invalidate();

                                scaled = true;
                            } else {
                                // Pass everything to the PDF creator
                                wView.setPictureListener(null);
                                PdfExporter.export(GroupUI.this, web, getExternalFilesDir(null), "/PDF/Groups/" + globals.classList.get(globals.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_Groups.pdf", landscape, new PdfExporter.PdfExportCallback() {
                                    @Override
                                    public void onPdfReady(String path) {
                                        String ppPdfName = String.valueOf(getExternalFilesDir(null)) + "/PDF/Groups/" + globals.classList.get(globals.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_Groups.pdf";
                                        File file = new File(ppPdfName);

                                        // The file is shared through FileProvider with the
                                        // authority formed from the package name plus ".provider".
                                        // The read-grant flag below lets the viewer open the
                                        // content URI.
                                        Uri path2 = FileProvider.getUriForFile(GroupUI.this, getApplicationContext().getPackageName() + ".provider", file);
                                        checkDocsApp();
                                        Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
                                        pdfOpenintent.setDataAndType(path2, "application/pdf");
                                        // Prefer Google Drive for the PDF preview if it is installed
                                        if (docsAppInstalled) {
                                            pdfOpenintent.setPackage("com.google.android.apps.docs");
                                        }

                                        pdfOpenintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        startActivity(pdfOpenintent);

                                    }
                                    @Override
                                    public void onCancelled() {
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }, 125);
    }

    /**
     * True when the first column of an attendance row equals the id of the student at that
     * termList index. isStudentRowAt below performs the same test.
     */
    public final boolean isStudentRow(int studentIndex, List<String> row) {
        String studentId = globals.termList.get(studentIndex).id;
        return row.get(0).equals(studentId);
    }

    public final boolean isStudentRowAt(int studentIndex, List<String> row) {
        String studentId = globals.termList.get(studentIndex).id;
        return row.get(0).equals(studentId);
    }

    /**
     * True when the record's id equals the member id stored at memberIndex of group groupIndex.
     * isGroupMemberRow below performs the same test.
     */
    public final boolean isGroupMember(int groupIndex, int memberIndex, CustomerRecord student) {
        return student.id.equals(globals.tagList.get(groupIndex).students.get(memberIndex));
    }

    public final boolean isGroupMemberRow(int groupIndex, int memberIndex, CustomerRecord student) {
        return student.id.equals(globals.tagList.get(groupIndex).students.get(memberIndex));
    }

    /**
     * Counts students with status "active". When absent students are excluded and attendance
     * exists, it counts only those not marked absent in the latest attendance record. This count
     * bounds the slider in showGroupDialog and is the divisor for group-size mode.
     */
    public void countActiveStudents() {
        activeStudentCount = 0;
        if (includeAbsentStudents || globals.attendanceList.size() == 0) {
            for (int i = 0; i < globals.termList.size(); i++) {
                if (globals.termList.get(i).status.equals("active")) {
                    activeStudentCount++;
                }
            }
        } else {
            if (globals.attendanceList.size() > 0) {// Use the latest attendance record
                // Only the newest attendance record, the last in the list, is consulted.
                int aIndex = globals.attendanceList.size() - 1;

                for (int i = 0; i < globals.termList.size(); i++) {
                    if (globals.termList.get(i).status.equals("active")) {
                        final int studentIndex = i;

                        // The first column of an attendance entry is the student id. The second is
                        // the attendance code, compared with each code in noteList.
                        List<List<String>> studentRecord = globals.attendanceList.get(aIndex).entries.stream().filter(s -> isStudentRow(studentIndex, s)).collect(Collectors.toList());

                        String fileKey = "";
                        if (studentRecord.size() > 0) {
                            // When the record has no row for the student, the code stays at its
                            // initial value.
                            fileKey = studentRecord.get(0).get(1);
                        }
                        boolean absent = false;
                        // A student counts as absent when any note flagged absent has the same
                        // code. One match is enough.
                        for (int h = 0; h < globals.noteList.size(); h++) {
                            if (globals.noteList.get(h).absent && fileKey.equals(globals.noteList.get(h).code)) {
                                absent = true;
                            }
                        }
                        if (!absent) {
                            activeStudentCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers every member id from all groups, then lists each active termList student whose id is
     * not among them. showGroupMenu uses the result to decide whether "add students", and
     * showAssignDialog uses it to fill its list. The output keeps termList order.
     */
    public void rebuildAvailableStudents() {
        availableCount = 0;
        List<String> cStudentUniqueKeys = new ArrayList<>();

        for (int j = 0; j < globals.tagList.size(); j ++) {
            for (int k = 0; k < globals.tagList.get(j).students.size(); k++) {
                cStudentUniqueKeys.add(globals.tagList.get(j).students.get(k));
            }
        }

        for (int j = 0; j < globals.termList.size(); j++) {
            if (globals.termList.get(j).status.equals("active") && !(cStudentUniqueKeys.contains(globals.termList.get(j).id))) {
                availableFirstNames[availableCount] = globals.termList.get(j).firstName;
                availableLastNames[availableCount] = globals.termList.get(j).lastName;
                availableIds[availableCount] = globals.termList.get(j).id;
                availableCount++;
            }
        }
    }

    /**
     * Resets both flags, then sets docsAppInstalled only if the package manager knows that
     * package. A NameNotFoundException leaves it false.
     */
    public void checkDocsApp() {
        docsHandled = false;
        docsAppInstalled = false;
        try
        {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0 );
            docsAppInstalled = true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }
    }

    /**
     * Saves positions first, because refreshGroupViews at the end redraws cards from tagList x and
     * y. It then pools every member id, shuffles the pool and deals it back so each group keeps
     * its old size. For example, sizes 3 and 2 take the first three shuffled ids and then the next
     * two. All called flags are reset too.
     */
    public void shuffleStudents() {
        saveGroupPositions(true);

        List<Integer> sizes = new ArrayList<>();
        List<String> cStudentKeys = new ArrayList<>();

        for (int i = 0; i < globals.tagList.size(); i++) {
            sizes.add(globals.tagList.get(i).students.size());
            for (int j = 0; j < globals.tagList.get(i).students.size(); j++) {
                cStudentKeys.add(globals.tagList.get(i).students.get(j));
            }
        }

        Collections.shuffle(cStudentKeys);
        DatabaseReference studentListRef = database.getReference("users/"
                + auth.getUid() +
                "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                "/groups/");
        int keyCount = 0;
        for (int i = 0; i < globals.tagList.size(); i++) {
            globals.tagList.get(i).called = false;
            studentListRef.child(globals.tagList.get(i).id + "/called").setValue(false);
            // Both the in-memory list and the database students node are cleared before refilling,
            // so no old member stays behind in either place.
            globals.tagList.get(i).students = new ArrayList<>();
            studentListRef.child(globals.tagList.get(i).id + "/students").removeValue();
            for (int j = 0; j < sizes.get(i); j++) {
                globals.tagList.get(i).students.add(cStudentKeys.get(keyCount));
                // Members are stored as child keys named by student id, with the value "a".
                // loadGroups reads only the keys.
                studentListRef.child(globals.tagList.get(i).id + "/students/" + cStudentKeys.get(keyCount)).setValue("a");
                keyCount++;
            }
        }

        refreshGroupViews();
        updateCalledColors();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the given name as a dialog title with an empty body and a single OK button that only
     * dismisses.
     */
    public void showMessageDialog(String studentName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupUI.this);
        builder.setTitle(studentName)
                .setMessage("")
                .setCancelable(true)
                .setNegativeButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Creates one empty group named "Group n", where n is the new count. It places the group near
     * the bottom-right of the visible area, writes it to the database and attaches the next free
     * card slot to the canvas. At maxGroups it shows a toast instead.
     */
    public void addGroup() {
        if (globals.tagList.size()<maxGroups) {
            final DatabaseReference ref = database.getReference("users/"
                    + auth.getUid() +
                    "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                    "/groups");
            // push() generates a new unique child key, which serves as the group id both locally
            // and in the database.
            String id = ref.push().getKey();
            Subscription sub = new Subscription(id);
            sub.title = getString(R.string.group) + " " + (globals.tagList.size() + 1);
            sub.called = false;

            // When the canvas is wider than the screen, x is the horizontal scroll offset plus the
            // screen width minus 180 dp. Otherwise x is the canvas width minus 180 dp. In both
            // cases y sits 120 dp above the bottom of the visible scroll area.
            if (groupCanvas.getWidth()>screenWidth) {
                sub.x = (horizontalScroll.getScrollX() + screenWidth - (int) (180 * scale) + 0.0);
                sub.y = (verticalScroll.getScrollY() + verticalScroll.getHeight() - (int) (120 * scale) + 0.0);
            } else {
                sub.x = (groupCanvas.getWidth() - (int) (180 * scale) +0.0);
                sub.y = (verticalScroll.getScrollY() + verticalScroll.getHeight() - (int) (120 * scale) +0.0);
            }
            globals.tagList.add(sub);
            ref.child(id + "/title").setValue(sub.title);
            ref.child(id + "/called").setValue(sub.called);
            // Coordinates are stored divided by scale. For example, 600 px at scale 2 is saved as
            // 300, and loadGroups multiplies it back to 600.
            ref.child(id + "/x").setValue(sub.x/scale);
            ref.child(id + "/y").setValue((sub.y)/scale);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(10);
            drawable.setColor(ContextCompat.getColor(this, R.color.seatOutsideClass));
            drawable.setStroke(1, ContextCompat.getColor(this, R.color.gridColor));
            // The new group is last in tagList, so its views are the slot at size minus one. That
            // slot's old children are removed before its header row is added.
            groupCards[globals.tagList.size() - 1].setBackground(drawable);
            groupCards[globals.tagList.size() - 1].removeAllViews();
            groupCards[globals.tagList.size() - 1].addView(groupRows[globals.tagList.size() - 1]);

            groupNameViews[globals.tagList.size() - 1].setText(globals.tagList.get(globals.tagList.size()-1).title);
            // Green marks a group that has not been called. callColor marks one that has.
            groupIcons[globals.tagList.size() - 1].setColorFilter(Color.rgb(0, 184, 0), PorterDuff.Mode.MULTIPLY);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = sub.x.intValue();   // Set the left margin (X position)
            params.topMargin = sub.y.intValue();    // Set the top margin (Y position)

            groupCanvas.addView( groupCards[globals.tagList.size()-1], params);
            // Rebuilds the options menu so shuffle and remove-all show up once a group exists.
            invalidateOptionsMenu();
        } else {
            showToast(getString(R.string.max_tags));
        }
    }

    /**
     * Offers "let answer" always, plus "cancel answer" if the group is already called or "has
     * answered" if it is not. Each choice updates the called flag in memory, in the database and
     * in the icon colour.
     */
    public void handMenuPopup(View gv) {
        // The icon tag holds the group index plus 3000
        final int currentGroup = (int)gv.getTag() - 3000;

        PopupMenu popup = new PopupMenu(GroupUI.this, gv);
        popup.getMenu().add(0, 0, 0, getString(R.string.let_answer));
        if (globals.tagList.get(currentGroup).called) {
            popup.getMenu().add(0, 1, 0, getString(R.string.cancel_answer));
        } else {
            popup.getMenu().add(0, 2, 0, getString(R.string.groupHasAnswered));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // "Let answer" shows the title, marks the group called and speaks the title with
                // QUEUE_FLUSH, which cuts off any speech already playing.
                if (item.getItemId()==0) {
                    showMessageDialog(globals.tagList.get(currentGroup).title);
                    globals.tagList.get(currentGroup).called = true;

                    DatabaseReference ref = database.getReference("users/"
                            + auth.getUid() +
                            "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                            "/groups");
                    ref.child(globals.tagList.get(currentGroup).id + "/called").setValue(true);
                    if (randomVoiceEnabled) {
                        if (getTextToSpeech(GroupUI.this) !=null){
                            getTextToSpeech(GroupUI.this).speak(globals.tagList.get(currentGroup).title, TextToSpeech.QUEUE_FLUSH, null, null);
                        }
                    }
                    groupIcons[currentGroup].setColorFilter(ContextCompat.getColor(GroupUI.this, R.color.callColor), PorterDuff.Mode.MULTIPLY);
                }
                if (item.getItemId()==1) {
                    globals.tagList.get(currentGroup).called = false;
                    groupIcons[currentGroup].setColorFilter(Color.rgb(0, 184, 0), PorterDuff.Mode.MULTIPLY);
                    DatabaseReference ref = database.getReference("users/"
                            + auth.getUid() +
                            "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                            "/groups");
                    ref.child(globals.tagList.get(currentGroup).id + "/called").setValue(false);
                }

                if (item.getItemId()==2) {
                    globals.tagList.get(currentGroup).called = true;
                    groupIcons[currentGroup].setColorFilter(ContextCompat.getColor(GroupUI.this, R.color.callColor), PorterDuff.Mode.MULTIPLY);
                    DatabaseReference ref = database.getReference("users/"
                            + auth.getUid() +
                            "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                            "/groups");
                    ref.child(globals.tagList.get(currentGroup).id + "/called").setValue(true);
                }
                return true;
            }
        });
        popup.show();

    }

    /**
     * Calls rebuildAvailableStudents first, because the menu choices and showAssignDialog both
     * depend on the fresh availableCount and arrays. "Remove students" and "view results" appear
     * only when the group has members, "view results" also needs a seating assignment, and "add
     * students" needs at least one unassigned active student.
     */
    public void showGroupMenu(View gv,final int currentGroup ) {
        PopupMenu popup = new PopupMenu(GroupUI.this, gv);
        rebuildAvailableStudents();
        if (globals.tagList.get(currentGroup).students.size() > 0) {
            if (availableCount > 0) {
                popup.getMenu().add(0, 0, 0, getString(R.string.rename));
                if ( globals.seatingList.size()>0) {
                    popup.getMenu().add(0, 1, 0, getString(R.string.view_results));
                }
                popup.getMenu().add(0,2,0, getString(R.string.addStudents));
                popup.getMenu().add(0,3,0, getString(R.string.removeStudents));
                popup.getMenu().add(0,4,0, getString(R.string.delete));

            } else {
                popup.getMenu().add(0, 0, 0, getString(R.string.rename));
                if (globals.seatingList.size()>0) {
                    popup.getMenu().add(0, 1, 0, getString(R.string.view_results));
                }
                popup.getMenu().add(0,3,0, getString(R.string.removeStudents));
                popup.getMenu().add(0,4,0, getString(R.string.delete));
            }
        } else {
            if (availableCount > 0) {
                popup.getMenu().add(0, 0, 0, getString(R.string.rename));
                popup.getMenu().add(0,2,0, getString(R.string.addStudents));
                popup.getMenu().add(0,4,0, getString(R.string.delete));
            } else {
                popup.getMenu().add(0, 0, 0, getString(R.string.rename));
                popup.getMenu().add(0,4,0, getString(R.string.delete));
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // True when the id of the termList student at studentIndex equals the member id at
            // that position of the group.
            public final boolean isTermStudentInGroup(int groupIndex, int memberIndex, int studentIndex) {
                String studentId = globals.termList.get(studentIndex).id;
                return studentId.equals(globals.tagList.get(groupIndex).students.get(memberIndex));
            }

            public boolean onMenuItemClick(MenuItem item) {
                // The handler matches items by their title text, not by item id, so each of these
                // string resources must be distinct.
                if (item.getTitle().toString().equals(getString(R.string.view_results))) {
                    int size = globals.tagList.get(currentGroup).students.size();
                    String[] names = new String[size];
                    ArrayList<Integer> sIntList = new ArrayList<>();
                    // Find the term list index of each group member
                    for (int i = 0; i < size; i++) {
                        final int memberIndex = i;
                        // Finds the termList index of each member, for example member ids [b, d]
                        // with termList ids [a, b, c, d] giving [1, 3]. Members not found in
                        // termList are left out of the list passed on.
                        int studentIndex = IntStream.range(0, globals.termList.size()).filter(s -> isTermStudentInGroup(currentGroup, memberIndex, s)).findFirst().orElse(-1);
                        if (studentIndex != -1) {
                            sIntList.add(studentIndex);
                        }
                    }

                    Intent myIntent = new Intent(GroupUI.this, GroupGrades.class);
                    myIntent.putExtra("scale", scale);
                    myIntent.putExtra("selectedAssignmentInt", selectedAssignmentIndex);
                    myIntent.putIntegerArrayListExtra("sIntList", sIntList);
                    startActivity(myIntent);
                }
                if (item.getTitle().toString().equals(getString(R.string.rename))) {
                    showRenameDialog(currentGroup);
                }

                if (item.getTitle().toString().equals(getString(R.string.addStudents))) {
                    showAssignDialog(currentGroup);
                }
                // Deleting removes the group's database node and its tagList entry. Every later
                // group moves down one index, and refreshGroupViews re-binds the card slots to
                // match.
                if (item.getTitle().toString().equals(getString(R.string.delete))) {
                    final DatabaseReference ref =  database.getReference("users/"
                            + auth.getUid() +
                            "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                            "/groups");
                    ref.child(globals.tagList.get(currentGroup).id).removeValue();
                    globals.tagList.remove(currentGroup);

                    rebuildAvailableStudents();
                    refreshGroupViews();
                    invalidateOptionsMenu();
                }
                if (item.getTitle().toString().equals(getString(R.string.removeStudents))) {
                    showRemoveDialog(currentGroup);
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Picks uniformly among the groups not yet called. For example, called flags [true, false,
     * true, false] give candidates [1, 3]. It marks the chosen group called, announces it, and
     * queues speech with QUEUE_ADD so earlier speech finishes first.
     */
    public void pickRandomGroup() {
        if (globals.tagList.size()>0) {
            // Count the groups that still have to answer
            int availableGroups = 0;
            for (int i = 0; i < globals.tagList.size(); i++) {
                if (!globals.tagList.get(i).called) {
                    availableGroups++;
                }
            }
            if (availableGroups > 0) {
                int[] aGroups = new int[availableGroups];
                int current = 0;
                for (int i = 0; i < globals.tagList.size(); i++) {
                    if (!globals.tagList.get(i).called) {
                        aGroups[current] = i;
                        current++;
                    }
                }
                Random randomGenerator = new Random();
                int nextIndex = randomGenerator.nextInt(availableGroups);
                showMessageDialog(globals.tagList.get(aGroups[nextIndex]).title);
                globals.tagList.get(aGroups[nextIndex]).called = true;
                DatabaseReference ref = database.getReference("users/"
                        + auth.getUid() +
                        "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                        "/groups");
                ref.child(globals.tagList.get(aGroups[nextIndex]).id + "/called").setValue(true);
                groupIcons[aGroups[nextIndex]].setColorFilter(ContextCompat.getColor(this, R.color.callColor), PorterDuff.Mode.MULTIPLY);
                if (randomVoiceEnabled) {
                    if (tts!=null) {
                        tts.speak(globals.tagList.get(aGroups[nextIndex]).title, TextToSpeech.QUEUE_ADD, null);
                    }
                }

            } else {
                // All groups have answered: reset and pick again
                for (int i = 0; i < globals.tagList.size(); i++) {
                    globals.tagList.get(i).called = false;
                    database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/groups/" + globals.tagList.get(i).id + "/called").setValue(false);
                }
                updateCalledColors();
                pickRandomGroup();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem groupsItem = menu.findItem(R.id.groupsMenu);
        MenuItem shuffleItem = menu.findItem(R.id.shuffleStudents);
        MenuItem removeItem = menu.findItem(R.id.removeGroups);
        menu.findItem(R.id.exportPDF);
        int uiMode = getResources().getConfiguration().uiMode;
        if (globals.tagList.size() > 0) {
            shuffleItem.setVisible(true);
            removeItem.setVisible(true);
        } else {
            shuffleItem.setVisible(false);
            removeItem.setVisible(false);
        }
        groupsItem.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.toolbarTextColor), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                saveGroupPositions(true);
                finish();
                break;
            }
            case R.id.createGroupsByNumber: {
                selectionMode = "selectByNumberOfGroups";
                showGroupDialog();
                break;
            }
            case R.id.createGroupsByGroupSize: {
                selectionMode = "selectByNumberOfGroupSize";
                showGroupDialog();
                break;
            }
            case R.id.shuffleStudents: {
                shuffleStudents();
                break;
            }

            case R.id.help_groups: {
                showOverlay();
                break;
            }

            case R.id.exportPDF: {
                if (globals.tagList.size()>0) {
                    exportPdf();
                } else {
                    showAlert(getString(R.string.warning), getString(R.string.empty_list));
                }

                break;
            }
            // Deletes the whole groups node of the class and starts an empty list, then redraws
            // the empty canvas and refreshes the menu.
            case R.id.removeGroups: {
                database.getReference("users/"
                        + auth.getUid() +
                        "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                        "/groups")
                        .removeValue();
                globals.tagList = new ArrayList<>();
                refreshGroupViews();
                invalidateOptionsMenu();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveGroupPositions(true);
        finish();
    }


    @Override
    public void onStart() {
        super.onStart();
        subscribed = ((GlobalVar) this.getApplicationContext()).isSubscribed();
        loadGroups();
    }


    /**
     * Reads the groups node once, asynchronously. On failure the list is emptied. On success it is
     * rebuilt from each child, and absent fields keep the values set by the Subscription
     * constructor. Both paths recount active students and redraw the cards once the read
     * completes.
     */
    public void loadGroups() {
        // Load groups from database
        DatabaseReference ref = database.getReference("users/"+ auth.getUid() + "/classInfo/"
                + globals.classList.get(globals.currentClass.selectedIndex).name + "/groups");

        Task<DataSnapshot> team = ref.get();
        team.addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (!task.isSuccessful()) {
                    Log.e("firebase", "Error getting data", task.getException());
                    globals.tagList = new ArrayList<>();

                    countActiveStudents();
                    refreshGroupViews();
                    updateCalledColors();

                }
                else {
                    globals.tagList = new ArrayList<>();
                    for(DataSnapshot ds1 : task.getResult().getChildren()){
                        String id = ds1.getKey();
                        Subscription sub = new Subscription(id);
                        if (ds1.hasChild("title")) {
                            sub.title = ds1.child("title").getValue().toString();
                        }
                        if (ds1.hasChild("x")) {
                            // Stored values are in dp. For example, a stored 150 at scale 2
                            // becomes 300 px, matching the margins the cards are placed with.
                            sub.x = Double.valueOf(ds1.child("x").getValue().toString()) *scale;
                        }
                        if (ds1.hasChild("y")) {
                            sub.y = Double.valueOf(ds1.child("y").getValue().toString()) *scale;
                        }
                        if (ds1.hasChild("called")) {
                            sub.called = Boolean.parseBoolean(ds1.child("called").getValue().toString());
                        }
                        if (ds1.hasChild("students")) {
                            for(DataSnapshot ds2 : ds1.child("students").getChildren()){
                                String groupKey = ds2.getKey();
                                sub.students.add(groupKey);
                            }
                        }
                        globals.tagList.add(sub);
                    }
                    countActiveStudents();
                    refreshGroupViews();
                    invalidateMenu();
                    updateCalledColors();
                }
            }
        });
    }

    /**
     * Copies each card's current margins into its group's x and y and writes them back divided by
     * scale. Cards without layout params are skipped because they have not been added to the
     * canvas. Callers run this before refreshGroupViews, because the redraw positions cards from
     * those x and y values and would otherwise undo a drag.
     */
    public void saveGroupPositions(boolean save) {
        DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/groups");
        for (int i = 0; i < globals.tagList.size(); i++) {
            View view = groupCards[i];
            if (view != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (params != null) {
                    // Store the current card position, scale independent in the database
                    globals.tagList.get(i).x = 0.0 + params.leftMargin;
                    globals.tagList.get(i).y = 0.0+ params.topMargin;
                    ref.child(globals.tagList.get(i).id + "/x").setValue(params.leftMargin / scale);
                    ref.child(globals.tagList.get(i).id + "/y").setValue(params.topMargin/scale);
                }
            }
        }
    }

    /**
     * Lists the unassigned students gathered by the rebuildAvailableStudents call in
     * showGroupMenu, so it must run after that call. The checked ones are added to the group in
     * memory and in the database. The selected array shares its indexes with the available arrays.
     */
    public void showAssignDialog(int groupIndex) {
        int  exc = 0;
        for (int i = 0; i < groupIndex; i++) {
            exc += groupSizes[i];
        }

        final boolean [] selected = new boolean[availableCount];
        String[] items = new String[availableCount];
        for (int i = 0; i < availableCount; i++) {
            items[i] = availableFirstNames[i] + "  " + availableLastNames[i];
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(GroupUI.this);
        dialog.setTitle(getString(R.string.addStudentsTitle));
        dialog.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                if(isChecked){
                    selected[which] = true;
                } else {
                    selected[which] = false;
                }
            }
        });

        dialog.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                for (int j = 0; j < availableCount; j++) {
                    if (selected[j]) {
                        globals.tagList.get(groupIndex).students.add(availableIds[j]);
                        DatabaseReference ref =  database.getReference("users/"
                                + auth.getUid() +
                                "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                                "/groups");
                        ref.child(globals.tagList.get(groupIndex).id + "/students/" + availableIds[j]).setValue("a");

                    }
                }

                // Positions are saved before the redraw so that cards moved since the last save
                // keep their place.
                saveGroupPositions(true);
                refreshGroupViews();
            }
        });

        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }


    /**
     * Lays a full-screen help layer with a text hint over the content. A tap hides it with GONE
     * but leaves it in the view tree, and each call adds a new layer.
     */
    public void showOverlay() {
        overlayShown = true;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        overlayView = new LinearLayout(this);

        overlayView.setOrientation(LinearLayout.VERTICAL);
        overlayView.setBackgroundColor(getResources().getColor(R.color.lightBackground));
        overlayView.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayView.setVisibility(View.GONE);
                overlayShown = false;
            }
        });

        // pa is 10 dp in pixels. The top padding of 10 pa (100 dp) pushes the hint below the
        // toolbar.
        int pa = (int)(10*scale)*1;
        TextView t = new TextView(this);

        t.setText(getString(R.string.help_select_groups));
        t.setTextColor(Color.WHITE);

        // On portrait tablets the text is indented by a fifth of the screen plus 40 dp. On
        // landscape screens the indent is a fifth plus 10 dp. Portrait phones use only the 10 dp
        // side padding.
        if (screenWidth < screenHeight) {
            if (deviceType.equals("phone") || deviceType.equals("stablet")) {
                t.setTextSize(14);
                t.setPadding(pa, pa * 10, pa, pa);
            } else {
                t.setTextSize(16);
                t.setPadding((int) (0.2 * screenWidth) + 4 * pa, pa * 10, pa, pa);
            }
        } else {
            if (deviceType.equals("phone") || deviceType.equals("stablet")) {
                t.setTextSize(14);
                t.setPadding((int) (0.2 * screenWidth) + pa, pa * 10, pa, pa);
            } else {
                t.setTextSize(16);
                t.setPadding((int) (0.2 * screenWidth) + pa, pa * 10, pa, pa);
            }
        }

        overlayView.addView(t);

        addContentView(overlayView, params);
    }

    /**
     * Recolours each hand icon from its group's called flag: callColor if called, green otherwise.
     * Slots past the list size are left untouched.
     */
    public void updateCalledColors() {
        for (int i = 0; i < globals.tagList.size(); i++ ) {
            if (globals.tagList.get(i).called) {
                groupIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.callColor), PorterDuff.Mode.MULTIPLY);
            } else {
                groupIcons[i].setColorFilter(Color.rgb(0, 184, 0), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Edits the group title. Save writes the new title to tagList, the header view and the
     * database.
     */
    public void showRenameDialog(final int groupIndex) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.name));

        final EditText input = new EditText(this);
        input.setText(globals.tagList.get(groupIndex).title);

        // Text input with character caps, so typed letters start out upper case.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setMinWidth((int) (160* scale));
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                globals.tagList.get(groupIndex).title = input.getText().toString();
                groupNameViews[groupIndex].setText(globals.tagList.get(groupIndex).title);
                DatabaseReference ref = database.getReference("users/"
                        + auth.getUid() +
                        "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                        "/groups");
                ref.child(globals.tagList.get(groupIndex).id + "/title").setValue(input.getText().toString());

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();

        // The keyboard is forced open after the dialog shows, and both buttons hide it again.
        input.requestFocus();
        InputMethodManager imm2 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Edits three settings: include absent students, mark absent students in red, and let groups
     * move. Save stores them in preferences, recounts, saves positions and redraws so the new
     * absence colouring takes effect.
     */
    public void showOptionsDialog() {
        AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(GroupUI.this);
        LinearLayout scrollConstraint = new LinearLayout(this);
        scrollConstraint.setOrientation(LinearLayout.VERTICAL);
        scrollConstraint.setPadding(padding, padding, padding, padding);

        LinearLayout includeAbsent = new LinearLayout(this);
        includeAbsent.setOrientation(LinearLayout.HORIZONTAL);
        includeAbsent.setPadding(padding, padding, padding, padding);

        CheckBox absentStudent = new CheckBox(this);
        TextView includeAbsentStudent = new TextView(this);
        includeAbsentStudent.setText(getString(R.string.includeAbsent));
        includeAbsentStudent.setTextSize(17);
        includeAbsent.addView(absentStudent);
        includeAbsent.addView(includeAbsentStudent);

        LinearLayout absentColor = new LinearLayout(this);
        absentColor.setOrientation(LinearLayout.HORIZONTAL);
        absentColor.setPadding(padding, padding, padding, padding);

        CheckBox markAbsentStudentRed = new CheckBox(this);
        TextView markAbsentRed = new TextView(this);
        markAbsentRed.setText(getString(R.string.markAbsentInRed));
        markAbsentRed.setTextSize(17);
        absentColor.addView(markAbsentStudentRed);
        absentColor.addView(markAbsentRed);

        LinearLayout lockSeats_linearLayout = new LinearLayout(this);
        lockSeats_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        lockSeats_linearLayout.setPadding(padding, padding, padding, padding);

        CheckBox lockSeatCheckbox = new CheckBox(this);
        TextView lockSeats_TextView = new TextView(this);
        lockSeats_TextView.setText(getString(R.string.groups_checkbox_option));
        lockSeats_TextView.setTextSize(17);
        lockSeats_linearLayout.addView(lockSeatCheckbox);
        lockSeats_linearLayout.addView(lockSeats_TextView);

        if (includeAbsentStudents) {
            absentStudent.setChecked(true);
        } else {
            absentStudent.setChecked(false);
        }
        if (markAbsentInRed) {
            markAbsentStudentRed.setChecked(true);
        } else {
            markAbsentStudentRed.setChecked(false);
        }
        // The lock box is shown inverted: it is checked when cards are unlocked, and the save
        // handler inverts it back.
        if (!seatsLocked) {
            lockSeatCheckbox.setChecked(true);
        } else {
            lockSeatCheckbox.setChecked(false);
        }

        scrollConstraint.addView(includeAbsent);
        scrollConstraint.addView(absentColor);
        scrollConstraint.addView(lockSeats_linearLayout);


        optionsBuilder.setTitle(getString(R.string.options));
        optionsBuilder.setView(scrollConstraint);

        optionsBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (absentStudent.isChecked()) {
                    includeAbsentStudents = true;
                } else {
                    includeAbsentStudents = false;
                }
                if (markAbsentStudentRed.isChecked()) {
                    markAbsentInRed = true;
                } else {
                    markAbsentInRed = false;
                }
                // A checked box means the groups can be moved
                if (!lockSeatCheckbox.isChecked()) {
                    seatsLocked = true;
                } else {
                    seatsLocked = false;
                }

                prefsEditor.putBoolean("includeAbsentStudents", includeAbsentStudents);
                prefsEditor.putBoolean("markAbsentInRed", markAbsentInRed);
                prefsEditor.putBoolean("groupSeatsLocked", seatsLocked);
                prefsEditor.apply();
                countActiveStudents();
                saveGroupPositions(true);

                refreshGroupViews();
                updateCalledColors();
            }
        });

        optionsBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        optionsBuilder.show();

    }

    /**
     * Builds a slider whose value is the minimum plus the slider progress. In number-of-groups
     * mode the minimum is the ceiling of activeStudentCount over maxGroupSize, at least 2. In
     * group-size mode the minimum is 2. In both modes the maximum is activeStudentCount / 2,
     * capped at maxGroups.
     */
    private void showGroupDialog() {
        AlertDialog.Builder groupSizeDialogBuilder = new AlertDialog.Builder(GroupUI.this);


        int minimumGroups, maximumGroups;

        if (selectionMode.equals("selectByNumberOfGroups")) {
            // Number-of-groups example: 30 active students gives a minimum of 1, raised to 2, and
            // a maximum of 15, so the slider covers 2 to 15 groups.
            minimumGroups = activeStudentCount/maxGroupSize;
            if ((activeStudentCount%maxGroupSize)>0) {
                minimumGroups++;
            }
            if (minimumGroups<2) {
                minimumGroups = 2;
            }
            maximumGroups = activeStudentCount/2;
            if (maximumGroups>maxGroups) {
                maximumGroups = maxGroups;
            }
        } else {
            maximumGroups = activeStudentCount/2;
            minimumGroups = 2;
            if (maximumGroups>maxGroups) {
                maximumGroups = maxGroups;
            }
        }

        int  layoutPadding = (int)(10*scale);

        LinearLayout groupSizeLayout = new LinearLayout(this);
        groupSizeLayout.setOrientation(LinearLayout.VERTICAL);
        groupSizeLayout.setGravity(Gravity.CENTER);
        groupSizeLayout.setPadding(layoutPadding, layoutPadding, layoutPadding, layoutPadding);

        TextView value = new TextView(this);
        value.setTextSize(24);
        if (selectionMode.equals("selectByNumberOfGroups")) {
            value.setText(minimumGroups + " " + getString(R.string.groups));
        } else {
            value.setText(getString(R.string.groups_of) + " " + minimumGroups + " " + getString(R.string.of_size));
        }

        value.setGravity(Gravity.CENTER);

        TextView description = new TextView(this);
        description.setText("");

        LinearLayout sliderConstraint = new LinearLayout(this);
        sliderConstraint.setOrientation(LinearLayout.VERTICAL);
        sliderConstraint.setLayoutParams(new LinearLayout.LayoutParams((int)(250*scale), LinearLayout.LayoutParams.WRAP_CONTENT ));

        final SeekBar sb = new SeekBar(this);
        sb.setMinimumHeight((int) (30 *scale));
        // Progress runs from 0 to maximum minus minimum. For example, 2 to 15 gives a slider
        // maximum of 13.
        sb.setMax(maximumGroups - minimumGroups);
        sb.setProgress(0);
        sb.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        // The slider value is added to this minimum
        final int startValue = minimumGroups;
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText((startValue + progress) + " " + getString(R.string.groups));
                if (selectionMode.equals("selectByNumberOfGroups")) {
                    value.setText((startValue + progress) + " " + getString(R.string.groups));
                } else {
                    value.setText(getString(R.string.groups_of) + " " + (startValue + progress) + " " + getString(R.string.of_size));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // With a maximum of 2 or less the slider is hidden, so only the minimum can be chosen.
        if (maximumGroups <= 2) {
            sb.setVisibility(View.GONE);
        }

        sliderConstraint.addView(sb);

        groupSizeLayout.addView(value);
        groupSizeLayout.addView(description);
        groupSizeLayout.addView(sliderConstraint);

        groupSizeDialogBuilder.setView(groupSizeLayout);

        if (selectionMode.equals("selectByNumberOfGroups")) {
            groupSizeDialogBuilder.setTitle(getString(R.string.create_number_groups));
        } else {
            groupSizeDialogBuilder.setTitle(getString(R.string.create_group_size));
        }

        groupSizeDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Number-of-groups mode stores the chosen count. Group-size mode stores
                        // the size and divides either termList size or activeStudentCount by it,
                        // though createGroups recomputes the count from the students it collects.
                        if (selectionMode.equals("selectByNumberOfGroups")) {
                            groupCount = startValue + sb.getProgress();
                        } else {
                            groupSize = startValue + sb.getProgress();
                            if (includeAbsentStudents) {
                                groupCount = globals.termList.size() / groupSize;
                            } else {
                                groupCount = activeStudentCount / groupSize;
                            }
                        }
                        createGroups();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alertDialog = groupSizeDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Replaces all groups with a fresh random split. It collects the active students, excluding
     * those absent in the latest attendance when that setting is off, shuffles them, works out
     * each group's size, deletes the old database node and writes the new groups in a grid. It
     * relies on selectionMode and on groupCount or groupSize set by showGroupDialog.
     */
    public void createGroups() {
        globals.tagList = new ArrayList<>();
        // Collect the students that have to be placed in a group
        List<Integer> cStudents = new ArrayList<>();
        if (includeAbsentStudents || globals.attendanceList.size() == 0) {
            for (int i = 0; i < globals.termList.size(); i++) {
                if (globals.termList.get(i).status.equals("active")) {
                    cStudents.add(i);
                }
            }
        } else {
            if (globals.attendanceList.size() > 0) {// Use the latest attendance record
                int aIndex = globals.attendanceList.size() - 1;
                for (int i = 0; i < globals.termList.size(); i++) {
                    if (globals.termList.get(i).status.equals("active")) {
                        final int studentIndex = i;
                        List<List<String>> studentRecord = globals.attendanceList.get(aIndex).entries.stream().filter(s -> isStudentRowAt(studentIndex, s)).collect(Collectors.toList());

                        String fileKey = "";
                        if (studentRecord.size() > 0) {
                            fileKey = studentRecord.get(0).get(1);
                        }
                        boolean absent = false;
                        for (int h = 0; h < globals.noteList.size(); h++) {
                            if (globals.noteList.get(h).absent && fileKey.equals(globals.noteList.get(h).code)) {
                                absent = true;
                            }
                        }
                        if (!absent) {
                            cStudents.add(i);
                        }
                    }
                }
            }

        }
        // Shuffling the index list makes the consecutive slices dealt to each group random.
        Collections.shuffle(cStudents);
        // Work out the size of each group, either from the number of groups or from the group size
        if (selectionMode.equals("selectByNumberOfGroups")) {
            groupsToCreate = groupCount;
            // 23 students in 5 groups gives a base size of 4 and a remainder of 3. The first 2
            // groups get 4 members and the last 3 get 5, so 8 + 15 = 23.
            groupSize = cStudents.size() / groupCount;
            int lGroupSize = cStudents.size() % groupCount;
            for (int i = 0; i < (groupCount - lGroupSize); i++) {
                groupSizes[i] = groupSize;
            }
            // The remaining students are spread over the last groups
            for (int i = (groupCount - lGroupSize); i < groupCount; i++) {
                groupSizes[i] = groupSize + 1;
            }

        } else {
            // 23 students in groups of 4 gives 5 full groups and a remainder of 3, so a sixth
            // group of 3 is added. With no remainder, every group gets exactly groupSize members.
            groupsToCreate = cStudents.size() / groupSize;
            int lGroupSize = cStudents.size() % groupSize;
            if (lGroupSize != 0) {
                groupsToCreate++;
                for (int h = 0; h < groupsToCreate - 1; h++) {
                    groupSizes[h] = groupSize;
                }
                groupSizes[groupsToCreate - 1] = lGroupSize;
            } else {
                for (int h = 0; h < groupsToCreate; h++) {
                    groupSizes[h] = groupSize;
                }
            }
        }
        DatabaseReference ref = database.getReference("users/"
                + auth.getUid() +
                "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                "/groups");
        // Replace all groups in the database
        ref.removeValue();
        int cCount = 0;

        int maxWidth = screenWidth;
        // The grid fits as many columns as allow groupWidth plus 40 dp each, spaced evenly. At
        // scale 2 with a 1080 px width: groupWidth is 250, columns = 1080/330 = 3, and the gap is
        // (1080-750)/4 = 82 px. The first card starts at x 82 and y 25 dp.
        int columns = maxWidth/(groupWidth + (int)(40*scale));

        int wMargin = (int)((maxWidth - (columns*groupWidth))/(columns+1));
        int startTeamY = (int)(25*scale);
        int startTeamX = wMargin;

        for (int i = 0; i < groupsToCreate; i++) {
            String id = ref.push().getKey();
            Subscription sub = new Subscription(id);
            sub.title = getString(R.string.group) + " " + (i + 1);
            sub.x = 0.0 + startTeamX;
            sub.y = 0.0 + startTeamY;

            globals.tagList.add(sub);
            ref.child(id + "/title").setValue(globals.tagList.get(i).title);
            ref.child(id + "/called").setValue(globals.tagList.get(i).called);
            ref.child(id + "/x").setValue(globals.tagList.get(i).x/scale);
            ref.child(id + "/y").setValue(globals.tagList.get(i).y/scale);

            for (int j = 0; j < groupSizes[i]; j++) {
                // Each member id is written under the group's students node and appended locally,
                // and cCount walks the shuffled list exactly once.
                ref.child(id + "/students/" + globals.termList.get(cStudents.get(cCount)).id).setValue("a");
                globals.tagList.get(i).students.add(globals.termList.get(cStudents.get(cCount)).id);
                cCount++;
            }

            // Next position: same row if another card fits, otherwise start a new row
            if (screenWidth - (startTeamX + groupWidth) > groupWidth) {
                startTeamX = startTeamX + groupWidth + wMargin;
            } else {
                // Continuing the 1080 px example, x goes 82, 414, 746. Then 1080 - 996 = 84 is not
                // more than 250, so a new row starts. Its y grows by 40 dp plus 25 dp per member
                // of the first group: 280 px for 4 members at scale 2.
                startTeamY = startTeamY + (int) (scale * 20 + 20 * scale + scale * 25 * groupSizes[0]);
                startTeamX = wMargin;
            }
        }

        refreshGroupViews();
        updateCalledColors();
        // After the split, groupCount records how many groups were really created.
        groupCount = groupsToCreate;
        invalidateOptionsMenu();
    }

    /**
     * Simple titled message with an OK button that only dismisses.
     */
    public void showAlert(String title, String body) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(body);
        alertDialog.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }

    /**
     * Lists the group's members by name for removal. The checked members are deleted from the
     * database and the list, then the available students are rebuilt and the cards redrawn.
     */
    public void showRemoveDialog(int groupIndex) {
        final int size = globals.tagList.get(groupIndex).students.size();
        final boolean [] selected = new boolean[size];
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            final int memberIndex = i;
            // A member's name is shown only when exactly one gradeList record has the member's id.
            // Otherwise the entry is blank, but it can still be checked and removed.
            List<CustomerRecord> studentRecord = globals.gradeList.stream().filter(s -> isGroupMember(groupIndex, memberIndex, s)).collect(Collectors.toList());

            if (studentRecord.size() == 1) {
                items[i] = studentRecord.get(0).firstName + " " + studentRecord.get(0).lastName;
            } else {
                items[i] = "";
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.remove));

        dialog.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                if(isChecked){
                    selected[which] = true;
                } else {
                    selected[which] = false;
                }
            }
        });

        dialog.setPositiveButton(getString(R.string.removeStudentPopup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Remove from the end so the indexes of the remaining selections stay valid
                for (int j = size - 1; j >= 0; j--) {
                    boolean remove = selected[j];
                    if (remove) {
                        DatabaseReference ref =  database.getReference("users/"
                                + auth.getUid() +
                                "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name +
                                "/groups");
                        ref.child(globals.tagList.get(groupIndex).id + "/students/" + globals.tagList.get(groupIndex).students.get(j)).removeValue();
                        globals.tagList.get(groupIndex).students.remove(j);
                    }
                }
                // The available students are rebuilt so removed members can be offered again by
                // the next add dialog.
                rebuildAvailableStudents();
                saveGroupPositions(true);
                refreshGroupViews();
            }
        });

        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }


        /**
         * Detaches every card from the canvas and clears all maxGroups cards, then rebuilds each
         * group's card: the header row, one line per member, background and position from tagList.
         * Member names come from gradeList. When absent marking is on, a member counted absent in
         * the latest attendance record gets callColor text.
         */
        public void refreshGroupViews() {
            groupCanvas.removeAllViews();
            int md = (int) (4 * scale);
            for (int i = 0; i < maxGroups; i++) {
                // Each header row is re-added below, and a view that still has a parent cannot be
                // added again. Clearing every card first detaches all rows, including rows of
                // slots left over after a delete.
                groupCards[i].removeAllViews();

            }

            for (int i = 0; i < globals.tagList.size(); i++) {
                groupCards[i].addView(groupRows[i]);
                groupNameViews[i].setText(globals.tagList.get(i).title);

                for (int j = 0; j < globals.tagList.get(i).students.size(); j++) {

                    TextView nameView = new TextView(this);
                    nameView.setHeight(rowHeight);
                    nameView.setWidth(groupWidth);
                    nameView.setSingleLine(true);
                    nameView.setEllipsize(TextUtils.TruncateAt.END);
                    nameView.setTextSize(baseTextSize + 3);
                    nameView.setPadding(md, 0, md, 0);
                    nameView.setTextColor(ContextCompat.getColor(this, R.color.textByBackgroundColor));
                    groupCards[i].addView(nameView);

                    final int groupIndex = i;
                    final int memberIndex = j;
                    // The name is filled only when exactly one gradeList record has this member's
                    // id. Otherwise the line stays blank but keeps its height.
                    List<CustomerRecord> pr = globals.gradeList.stream().filter(s -> isGroupMemberRow(groupIndex, memberIndex, s)).collect(Collectors.toList());

                    if (pr.size() == 1) {

                        if (pr.get(0).lastName.length() > 0) {
                            nameView.setText(pr.get(0).firstName + " " + pr.get(0).lastName);
                        } else {
                            nameView.setText(pr.get(0).firstName);
                        }

                        // Uses the newest attendance record and the same absent-note test as
                        // countActiveStudents, matched through isSameStudent on the one record
                        // found.
                        if (markAbsentInRed && GlobalVar.attendanceList.size() > 0) {
                            int aIndex = GlobalVar.attendanceList.size() - 1;


                            List<List<String>> studentRecord = GlobalVar.attendanceList.get(aIndex).entries.stream().filter(s -> isSameStudent(pr, s)).collect(Collectors.toList());

                            String key = "";
                            if (studentRecord.size() > 0) {
                                key = studentRecord.get(0).get(1);
                            }
                            boolean absent = false;

                            for (int h = 0; h < GlobalVar.noteList.size(); h++) {
                                if (GlobalVar.noteList.get(h).absent && key.equals(GlobalVar.noteList.get(h).code)) {
                                    absent = true;
                                }
                            }

                            if (absent) {
                                nameView.setTextColor(ContextCompat.getColor(this, R.color.callColor));
                            }
                        }
                    }
                }
                RelativeLayout.LayoutParams gParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(10);
                drawable.setColor(ContextCompat.getColor(this, R.color.seatOutsideClass));
                drawable.setStroke(1, ContextCompat.getColor(this, R.color.gridColor));
                groupCards[i].setBackground(drawable);
                // Margins inside the RelativeLayout place the card. These are the values that
                // saveGroupPositions and onTouch read and change.
                gParams.leftMargin = globals.tagList.get(i).x.intValue();   // Set the left margin (X position)
                gParams.topMargin = globals.tagList.get(i).y.intValue();
                groupCanvas.addView(groupCards[i], gParams);
            }
        }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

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
            } catch (Exception ignored) {
                try {
                    tts.setLanguage(Locale.US);
                } catch (Exception ignored1) {

                }

            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("selectedAssignmentInt", selectedAssignmentIndex);
        saveGroupPositions(true);
    }


    // Result of the TTS data check started in onCreate
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1200) {

            if ((Build.MANUFACTURER.equals("Amazon"))) {
                tts = new TextToSpeech(this, this);
            } else {

                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    tts = new TextToSpeech(this, this);

                } else {
                    // Voice data is missing: offer to install the TTS engine
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.dialog_missingTTS_title));
                    alertDialog
                            .setMessage(getString(R.string.dialog_missingTTS_body))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Uri uri = Uri.parse("market://details?id=com.google.android.tts");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();
                }
            }
        }

    }

    /**
     * Straight-line distance between two points, for example (0,0) and (3,4) give 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

   // Drag state of the touched group card
   public int dragOffsetX, dragOffsetY;
   /**
    * Recorded on ACTION_DOWN and read on ACTION_UP to tell a tap from a drag and to restore the
    * card after a tap.
    */
   public long touchDownTime;
   public int dragDifference;
   public float touchDownX, touchDownY;
   public int originalLeft, originalTop;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int canvasLength = groupCanvas.getWidth();
        int canvasHeight = groupCanvas.getHeight();


        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams balls = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // For example, a finger at raw x 500 on a card with left margin 300 stores an
                // offset of 200. Moving the finger to 560 then puts the margin at 360.
                dragOffsetX = X - balls.leftMargin;// Offset between the touch point and the card
                dragOffsetY = Y - balls.topMargin;

                view.bringToFront();
                originalLeft = balls.leftMargin;// Save original position
                originalTop = balls.topMargin;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
                if (!seatsLocked) {
                    // Stops the horizontal scroll view from taking over the gesture, so the card
                    // follows the finger instead of the canvas scrolling.
                    horizontalScroll.requestDisallowInterceptTouchEvent(true);// Prevent scrollview from intercepting touch events
                }

                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                return true;
            case MotionEvent.ACTION_MOVE:

                // Moves are applied only while unlocked and while the card's margins are inside
                // the canvas bounds. Otherwise it returns false and the card stays put.
                if (!seatsLocked
                        && lParams.leftMargin >= 0
                        && lParams.rightMargin <= canvasLength
                        && lParams.topMargin >= 0
                        && lParams.bottomMargin <= canvasHeight) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // The new left edge must stay above 0 and below canvas width minus groupWidth,
                    // and the top edge below canvas height minus the card height. A move outside
                    // these limits leaves that axis unchanged.
                    if ((X - dragOffsetX) > 0 && (X - dragOffsetX) < (canvasLength - groupWidth)) {
                        layoutParams.leftMargin = X - dragOffsetX;
                    }
                    if ((Y - dragOffsetY) > 0 && (Y - dragOffsetY) < (canvasHeight - view.getHeight())) {
                        layoutParams.topMargin = Y - dragOffsetY;
                    }

                    int changeInMotion = (Math.abs(X - dragOffsetX) + Math.abs(Y - dragOffsetY));
                    dragDifference += changeInMotion;
                    view.setLayoutParams(layoutParams);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // A press under 400 ms that travelled less than 6 dp counts as a tap. For example,
                // 10 px at scale 2 is 5 dp.
                long pressDuration = System.currentTimeMillis() - touchDownTime;
                float pressDistance = distance(touchDownX, touchDownY, event.getRawX(), event.getRawY());

                // A short tap restores the original position and counts as a click
                if (pressDuration < 400 && (pressDistance/scale)<6) {
                    // A tap puts the card back where it started, so any small movement during the
                    // tap is undone, and then it fires the card's click listener.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                    layoutParams.leftMargin = originalLeft;
                    layoutParams.topMargin = originalTop;
                    view.setLayoutParams(layoutParams);
                    view.performClick();
                }

                return true;
            default:
                // Other actions, such as cancel, only redraw the canvas and are not consumed.
                groupCanvas.invalidate();
                return false;
        }
    }

}
