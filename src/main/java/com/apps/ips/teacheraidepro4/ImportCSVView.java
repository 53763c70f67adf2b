/*
 * Lets a user bring a table of students into the app. Tab-separated text arrives from the
 * clipboard through the paste button, or from another app through intent extras, and is cut into a
 * string grid shown as a scrollable table with a row-number column and a header row. The user tags
 * each column with a field through a picker dialog, or marks it ignored with a long press. The
 * check button turns the header texts into a field-to-column map and, once every column is tagged
 * and a first name, last name or ID column exists, asks where to import. importStudents then reads
 * each row through that map, matches it against the shared master list in GlobalVar, and writes
 * new records and class memberships to those in-memory lists and to the user's Firebase Realtime
 * Database tree, while the grid, counts and header texts survive recreation through the
 * saved-instance bundle.
 */
package com.apps.ips.teacheraidepro4;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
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

import base.BaseActivity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.CustomerRecord;
import models.OrderDetails;
import models.ScrollListener;
import models.ObservableScrollView;

/**
 * Activity for the paste-and-map import screen; all its state lives in public fields shared by the
 * UI callbacks, the restore path and importStudents.
 */
public class ImportCSVView extends BaseActivity {
    /**
     * Singleton holding the class list, the master student list (gradeList) and the current
     * class's student list (termList), which importStudents reads and appends to.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * Caps read once when the arrays below are created, so changing them later resizes nothing;
     * pasted or handed-over data is cut to maxStudents rows and maxColumns columns.
     */
    public int maxRows = 2500;
    public int maxColumns = 40;
    public int maxStudents = 400;

    /**
     * Both arrays use field order: 0 first name, 1 last name, 2 ID, 3 gender, and so on up to 17
     * for parent 2 email. columnIndex[k] is only meaningful while columnMapped[k] is true, and
     * mapColumns fills both.
     */
    public boolean[] columnMapped = new boolean[maxColumns];
    public int[] columnIndex = new int[maxColumns];

    /**
     * Set by mapColumns; false while any column header is still blank.
     */
    public boolean headersComplete = false;

    /**
     * View grid built by buildGrid: cells[i][j] shows csvData[i][j], rowLabels[i] shows the
     * 1-based row number, and headerCells[j] holds the field name chosen for column j.
     */
    public TextView[][] cells = new TextView[maxRows][maxColumns];
    public TextView[] rowLabels = new TextView[maxRows];
    public TextView[] headerCells = new TextView[maxColumns];

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Rows and columns currently loaded. Every loop over cells, headerCells and csvData is bounded
     * by these, so they must change together with the grid.
     */
    public int studentCount = 0;
    public int columnCount = 0;
    public int prevStudentCount = 0, prevColumnCount = 0;
    /**
     * scale turns density-independent sizes into pixels throughout; screenWidthDp picks the narrow
     * or wide layout.
     */
    public int screenWidth, screenHeight, screenWidthDp;
    public float scale;
    public String deviceType;
    public String market;
    public double sizeFactor;
    public int basePadding;

    public FirebaseDatabase databaseInstance;
    public FirebaseAuth authInstance;

    /**
     * Taken from the launching intent; when true the grid is filled from otherAppData instead of
     * the clipboard, and the paste step is hidden.
     */
    public boolean fromOtherApp = false;
    public String otherAppData = "";

    /**
     * Horizontal scrollers for the header strip and the data table, kept in step by the listeners
     * set in onCreate.
     */
    public ObservableScrollView headerScroll = null;
    public ObservableScrollView dataScroll = null;

    public TableRow[] rowLabelRows = new TableRow[maxStudents];
    public TableRow[] dataRows = new TableRow[maxStudents];

    /**
     * Raw cell strings indexed [row][column]. The paste path resets every entry to an empty string
     * before filling; entries never written on the other paths stay null until populateTable swaps
     * them for empty strings.
     */
    public String[][] csvData = new String[maxStudents][maxColumns];

    /**
     * Titles of the two user-defined fields; they are offered in the header picker and matched in
     * mapColumns as fields 8 and 9.
     */
    public String[] customTitles = new String[2];

    public TableLayout rowLabelTable, dataTable;
    public TableRow headerRow;
    public LinearLayout headerContainer, stepOneLayout, stepTwoLayout;
    public TextView checkButton, pasteButton, tutorialLink, emptyHint, pastedHint, cornerCell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // importStudents writes through databaseInstance under the signed-in user's ID taken from
        // authInstance.
        prefs = getSharedPreferences("UserDB", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        databaseInstance = FirebaseDatabase.getInstance();
        authInstance = FirebaseAuth.getInstance();

        // Sizing and source settings come from the launcher; fromAnotherApp selects the hand-off
        // branch further down.
        final Bundle extras = getIntent().getExtras();

        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        fromOtherApp = extras.getBoolean("fromAnotherApp");
        otherAppData = extras.getString("otherAppData");

        // With scale 2.0, basePadding is 10 px; sizeFactor enlarges every grid size below by 20
        // percent.
        basePadding = (int) (5 * scale);
        sizeFactor = 1.2;

        // The two custom field titles are the user's settings.
        customTitles[0] = GlobalVar.currentClass.custom1Title;
        customTitles[1] = GlobalVar.currentClass.custom2Title;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example 1800 px at scale 2.0 gives 900, which selects the side-by-side wide layout
        // further down.
        screenWidthDp = (int) (screenWidth / scale);

        // Phones and small tablets are held in portrait.
        if (deviceType.equals("phone")||deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        rowLabelTable = new TableLayout(this);
        rowLabelTable.setBackgroundColor(Color.BLACK);
        dataTable = new TableLayout(this);
        dataTable.setBackgroundColor(Color.BLACK);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        Toolbar myToolbar = new Toolbar(this);
        setSupportActionBar(myToolbar);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // A hand-off from another app gets its own title.
        if (fromOtherApp) {
            getSupportActionBar().setTitle(getString(R.string.import_excel_title));
        } else {
            getSupportActionBar().setTitle(getString(R.string.import_page_title));
        }

        myToolbar.setElevation(10);


        // applyTopInset moves the toolbar below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, insets) -> applyTopInset(v, insets));

        // Add the toolbar to the top of the main layout
        mainLayout.addView(myToolbar);

        // In day mode the status-bar icons are switched to dark so they stay visible on the white
        // bar set next.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int uiFlags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));

        // HEADER ROW
        headerContainer = new LinearLayout(this);
        // headerContainer holds the header row inside headerScroll, and the data table sits in
        // dataScroll. A shared vertical ScrollView wraps the row-label table and dataScroll, so
        // labels and rows move up and down together while only header and data scroll sideways.
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout headerContainerContainer = new LinearLayout(this);
        headerContainerContainer.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout dataContainerContainer = new LinearLayout(this);
        dataContainerContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout containerContainer = new LinearLayout(this);
        containerContainer.setOrientation(LinearLayout.HORIZONTAL);

        final ScrollView scrollingContainerContainer = new ScrollView(this);
        scrollingContainerContainer.setScrollbarFadingEnabled(false);
        scrollingContainerContainer.setHorizontalFadingEdgeEnabled(false);

        headerScroll = new ObservableScrollView(this);
        headerScroll.setScrollbarFadingEnabled(false);

        dataScroll = new ObservableScrollView(this);
        dataScroll.setScrollbarFadingEnabled(false);

        // Each listener copies its own view's scroll offset into the other view, so dragging
        // either the header strip or the table moves both and headers stay over their columns.
        ScrollListener scrollListener = new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                dataScroll.scrollTo(x, y);
            }
        };

        ScrollListener scrollListener2 = new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                headerScroll.scrollTo(x, y);
            }
        };

        headerScroll.setScrollViewListener(scrollListener);
        dataScroll.setScrollViewListener(scrollListener2);

        // Blank cell above the row-label column, so the header row starts over the first data
        // column; at scale 2.0 it is 50 by 72 px.
        cornerCell = new TextView(this);
        cornerCell.setWidth((int) (scale * 21 * sizeFactor + 0.5));
        cornerCell.setHeight((int) (scale * 30 * sizeFactor + 0.5));
        cornerCell.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        // headerRow is made once and reused: each rebuild empties it and populateTable refills it.
        headerRow = new TableRow(this);
        headerContainerContainer.addView(cornerCell);
        headerContainerContainer.addView(headerScroll);
        headerScroll.addView(headerContainer);

        // The row-label table sits outside dataScroll, so row numbers stay put while the data
        // scrolls sideways.
        dataScroll.addView(dataTable);
        dataContainerContainer.addView(dataScroll);

        containerContainer.addView(rowLabelTable);
        containerContainer.addView(dataContainerContainer);
        scrollingContainerContainer.addView(containerContainer);

        tutorialLink = new TextView(this);
        tutorialLink.setText(getString(R.string.tutorial_link));
        tutorialLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        tutorialLink.setPadding(basePadding * 2, 0, basePadding * 2, 0);
        tutorialLink.setTextColor(ContextCompat.getColor(this, R.color.blueGood));
        tutorialLink.setGravity(Gravity.CENTER_HORIZONTAL);
        tutorialLink.setPadding(0, basePadding * 3, 0, 0);
        // Opens a tutorial video, one for Chrome OS devices, detected by the ARC device-management
        // feature, and another for all other devices.
        tutorialLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=NP6-2XGdTqY")));
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=DmYk9O-Eg9o")));
                }
            }

        });

        emptyHint = new TextView(this);
        emptyHint.setPadding(basePadding * 2, basePadding * 2, basePadding * 2, basePadding);
        emptyHint.setTextColor(ContextCompat.getColor(this, R.color.grey));
        // Chrome OS devices get their own paste instructions.
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
            emptyHint.setText(getString(R.string.paste_hint1_chrome_device));
        } else {
            emptyHint.setText(getString(R.string.paste_hint1));
        }
        if (deviceType.equals("phone")||(deviceType.equals("stablet"))) {
            emptyHint.setTextSize(15);
        } else {
            emptyHint.setTextSize(16);
        }

        // Padding for both step rows and their buttons; 10 px at scale 2.0.
        int stPadding = (int) (5 * scale);
        stepOneLayout = new LinearLayout(this);
        stepOneLayout.setOrientation(LinearLayout.HORIZONTAL);
        stepOneLayout.setPadding(stPadding, stPadding, stPadding, stPadding);

        TextView stepOne = new TextView(this);
        stepOne.setText(getString(R.string.step) + " 1: ");
        stepOne.setTextSize(15);

        pasteButton = new TextView(this);
        pasteButton.setTextSize(15);
        pasteButton.setTextColor(Color.WHITE);
        pasteButton.setTypeface(null, Typeface.BOLD);
        pasteButton.setText(" " + getString(R.string.paste_button).toUpperCase() + " ");
        pasteButton.setBackgroundColor(Color.rgb(150, 150, 150));
        pasteButton.setPadding(stPadding, stPadding, stPadding, stPadding);
        // Reads the clipboard and rebuilds the grid from it.
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pasteFromClipboard();
            }
        });

        pastedHint = new TextView(this);
        pastedHint.setText(getString(R.string.paste_hint2));
        pastedHint.setTextColor(ContextCompat.getColor(this, R.color.green));
        if (deviceType.equals("phone")||(deviceType.equals("stablet"))) {
            pastedHint.setTextSize(15);
        } else {
            pastedHint.setTextSize(16);
        }

        stepOneLayout.addView(stepOne);
        stepOneLayout.addView(pasteButton);

        stepTwoLayout = new LinearLayout(this);
        stepTwoLayout.setOrientation(LinearLayout.HORIZONTAL);
        stepTwoLayout.setPadding(stPadding, stPadding, stPadding, stPadding);

        TextView stepTwo = new TextView(this);
        stepTwo.setText(getString(R.string.step) + " 2: ");
        stepTwo.setTextSize(15);

        checkButton = new TextView(this);
        checkButton.setTextSize(15);
        checkButton.setTextColor(Color.WHITE);
        checkButton.setTypeface(null, Typeface.BOLD);
        checkButton.setText(" " + getString(R.string.check_activity).toUpperCase());
        checkButton.setBackgroundColor(Color.rgb(150, 150, 150));
        checkButton.setPadding(stPadding, stPadding, stPadding, stPadding);
        // mapColumns runs first; confirmImport is reached only when every header is set and at
        // least one of first name, last name or ID is mapped, and otherwise a dialog names the
        // condition that failed.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapColumns();
                if (headersComplete) {
                    if (columnMapped[0] || columnMapped[1] || columnMapped[2]) {
                        confirmImport();
                    } else {
                        // Show message
                        showMessage(getString(R.string.generic_error), getString(R.string.missing_data));

                    }
                } else {
                    showMessage(getString(R.string.generic_error), getString(R.string.headers_information));
                }
            }
        });

        stepTwoLayout.addView(stepTwo);
        stepTwoLayout.addView(checkButton);

        // Step two and the pasted hint stay hidden until data is loaded.
        stepTwoLayout.setVisibility(View.GONE);
        pastedHint.setVisibility(View.GONE);

        int containerPadding = (int) (scale * 4);

        ScrollView headerLayout = new ScrollView(this);
        headerLayout.setScrollbarFadingEnabled(false);

        LinearLayout tutorialLinkColumn = new LinearLayout(this);
        tutorialLinkColumn.setOrientation(LinearLayout.VERTICAL);
        // In the wide layout the controls column takes two fifths of the screen width in pixels.
        tutorialLinkColumn.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 2 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        tutorialLinkColumn.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);

        LinearLayout dataLayout = new LinearLayout(this);
        dataLayout.setOrientation(LinearLayout.VERTICAL);
        dataLayout.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);

        LinearLayout scrollView = new LinearLayout(this);
        scrollView.setOrientation(LinearLayout.HORIZONTAL);

        headerLayout.addView(tutorialLinkColumn);

        scrollView.addView(headerLayout);
        scrollView.addView(dataLayout);

        // Below 900 density units the controls stack above the grid; at 900 or more they sit in a
        // left column beside it.
        if (screenWidthDp < 900) {
            mainLayout.addView(tutorialLink);
            mainLayout.addView(emptyHint);
            mainLayout.addView(stepOneLayout);
            mainLayout.addView(pastedHint);
            mainLayout.addView(stepTwoLayout);
            mainLayout.addView(headerContainerContainer);
            mainLayout.addView(scrollingContainerContainer);
        } else {
            tutorialLinkColumn.addView(tutorialLink);
            tutorialLinkColumn.addView(emptyHint);
            tutorialLinkColumn.addView(stepOneLayout);
            tutorialLinkColumn.addView(pastedHint);
            tutorialLinkColumn.addView(stepTwoLayout);
            dataLayout.addView(headerContainerContainer);
            dataLayout.addView(scrollingContainerContainer);
            mainLayout.addView(scrollView);
        }

        // After rotation
        if (savedInstanceState != null) {
            // Restores in a fixed order: counts, cell strings, views, then header texts, because
            // headerCells only exists after buildGrid and the number of saved headers equals
            // columnCount.
            studentCount = savedInstanceState.getInt("studentNumber");
            columnCount = savedInstanceState.getInt("columnNumber");

            // Only a non-empty saved grid swaps the empty hint for step two here; the branches
            // below then show step two either way.
            if (studentCount > 0 && columnCount > 0) {
                emptyHint.setVisibility(View.GONE);
                pastedHint.setVisibility(View.VISIBLE);
                stepTwoLayout.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < studentCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    // The key joins the row times 1000 and the column as text, so row 2, column 3
                    // is read from data20003; it must match the key written in
                    // onSaveInstanceState.
                    csvData[i][j] = savedInstanceState.getString("data" + i * 1000 + j);
                }
            }

            // A hand-off screen also keeps the paste step and tutorial link hidden after
            // recreation.
            if (fromOtherApp) {
                tutorialLink.setVisibility(View.GONE);
                stepOneLayout.setVisibility(View.GONE);
                emptyHint.setVisibility(View.GONE);
                pastedHint.setVisibility(View.VISIBLE);
                stepTwoLayout.setVisibility(View.VISIBLE);
            } else {
                emptyHint.setVisibility(View.GONE);
                pastedHint.setVisibility(View.VISIBLE);
                stepTwoLayout.setVisibility(View.VISIBLE);
            }

            buildGrid();
            populateTable();

            // Saved header texts go back, and any non-blank one turns green, the same colour a
            // pick from the picker gives.
            for (int i = 0; i < columnCount; i++) {
                String savedHeader = savedInstanceState.getString("columnHeader" + i);
                headerCells[i].setText(savedHeader);
                if (!savedHeader.equals("") && !savedHeader.equals(getString(R.string.header_hint))) {
                    headerCells[i].setBackgroundColor(Color.rgb(197, 226, 109));
                }
            }

            // Header widths can only copy cell widths after the table is laid out, hence the
            // delayed sync.
            scheduleWidthSync();

        } else if (fromOtherApp) {
            tutorialLink.setVisibility(View.GONE);
            stepOneLayout.setVisibility(View.GONE);
            emptyHint.setVisibility(View.GONE);
            pastedHint.setVisibility(View.VISIBLE);
            stepTwoLayout.setVisibility(View.VISIBLE);
            // The other app hands its sheet over as text, one row a line and tabs between cells,
            // as a paste gives it.
            String[] dataLines = otherAppData.split("\n");
            // Row count is the line count capped at 400; column count comes from the first line
            // alone, capped at 40. For example, three lines whose first holds five tabs give 3
            // rows of 6 columns. A trailing newline adds no row, since String.split drops trailing
            // empty strings.
            studentCount = Math.min(dataLines.length, maxStudents);
            columnCount = Math.min(dataLines[0].split("\t").length, maxColumns);
            for (int i = 0; i < studentCount; i++) {
                String[] lineItems = dataLines[i].split("\t");
                for (int j = 0; j < lineItems.length && j < maxColumns; j++) {
                    // Double quotes are stripped, but quoted line breaks are not joined here,
                    // because lines were split on every newline; cells past the end of a short
                    // line stay null.
                    csvData[i][j] = lineItems[j].replace("\"", "");
                }
            }
            // Empties the four containers before buildGrid and populateTable add fresh views, as
            // the paste path does.
            rowLabelTable.removeAllViews();
            headerRow.removeAllViews();
            dataTable.removeAllViews();
            headerContainer.removeAllViews();

            buildGrid();
            populateTable();
            scheduleWidthSync();
        } else {
            // Fresh start with nothing loaded: both counts are zero, so buildGrid creates no views
            // and only the controls show.
            buildGrid();
        }

        setContentView(mainLayout);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow closes the screen without importing.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the pasted grid and the chosen column headers
        savedInstanceState.putInt("studentNumber", studentCount);
        savedInstanceState.putInt("columnNumber", columnCount);
        // Headers are saved as their shown text; the restore path and mapColumns both work from
        // those strings.
        for (int i = 0; i < columnCount; i++)
            savedInstanceState.putString("columnHeader" + i, headerCells[i].getText().toString());
        for (int i = 0; i < studentCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                // Same key scheme as the restore path: row 2, column 3 is stored under data20003.
                savedInstanceState.putString("data" + i * 1000 + j, csvData[i][j]);
            }
        }

    }


    /**
     * Gives the toolbar a top margin equal to the status-bar height and consumes the insets, so no
     * other view receives them. The cast holds because the toolbar sits in a LinearLayout, whose
     * layout params carry margins. The navigation-bar inset is only logged.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Log.e("TAP4", "" + statusInsets.top);

        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", "" + systemInsets.bottom);

        // Apply the top inset as top margin to the toolbar
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = statusInsets.top;
        v.setLayoutParams(lp);

        return WindowInsetsCompat.CONSUMED; // Consume the insets
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Header views carry their column index as view ID, set in buildGrid, so a tap opens the field
     * picker for that column.
     */
    public View.OnClickListener headerClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int c = v.getId();

            showHeaderPicker(c);
        }
    };

    /**
     * A long press skips the picker and marks the column ignored; mapColumns leaves it out of the
     * mapping but still counts the header as set.
     */
    public View.OnLongClickListener headerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int c = view.getId();
            headerCells[c].setText(getString(R.string.ignore_column));
            headerCells[c].setBackgroundColor(Color.rgb(197, 226, 109));
            return true;
        }
    };

    /**
     * Creates header, row-label and cell views for the current counts but attaches none of them;
     * populateTable does that. At scale 2.0 a cell is at least 192 px wide, a header 108 px high
     * and a row label 48 px wide.
     */
    public void buildGrid() {
        // Width of data cells
        int cellWidth = (int) (scale * 80 * sizeFactor + 0.5);
        int cellHeight = (int) (scale * 45 * sizeFactor + 0.5);
        int rowLabelWidth = (int) (scale * 20 * sizeFactor + 0.5);

        for (int i = 0; i < columnCount; i++) {
            headerCells[i] = new TextView(this);
            headerCells[i].setBackgroundColor(Color.WHITE);
            headerCells[i].setTextColor(Color.BLACK);
            headerCells[i].setHeight(cellHeight);
            headerCells[i].setGravity(Gravity.CENTER);
            headerCells[i].setHint(getString(R.string.header_hint));
            headerCells[i].setTypeface(null, Typeface.BOLD);
            // New headers start red with a hint as placeholder. Real text comes only from the
            // picker, the long press or a restore, and all three turn the header green.
            headerCells[i].setBackgroundColor(Color.rgb(248, 120, 120));
            headerCells[i].setTextColor(Color.BLACK);
            headerCells[i].setHintTextColor(Color.BLACK);
            // This ID is the column index the click listeners read back.
            headerCells[i].setId(i);
            headerCells[i].setOnClickListener(headerClickListener);
            headerCells[i].setOnLongClickListener(headerLongClickListener);
        }

        for (int i = 0; i < studentCount; i++) {
            // Row labels
            rowLabels[i] = new TextView(this);
            rowLabels[i].setTextColor(Color.BLACK);
            rowLabels[i].setBackgroundColor(Color.WHITE);
            rowLabels[i].setWidth(rowLabelWidth);
            // Labels count from 1.
            rowLabels[i].setText(1 + i + "");
            rowLabels[i].setTypeface(null, Typeface.BOLD);
            rowLabels[i].setGravity(Gravity.CENTER);

            // Rows for labels and student data
            rowLabelRows[i] = new TableRow(this);
            dataRows[i] = new TableRow(this);

            // Cells set only a minimum width, so long text widens a column; scheduleWidthSync
            // later copies that width to the header.
            for (int j = 0; j < columnCount; j++) {
                cells[i][j] = new TextView(this);
                cells[i][j].setTextColor(Color.BLACK);
                cells[i][j].setBackgroundColor(Color.rgb(153, 204, 255));
                cells[i][j].setMinWidth(cellWidth);
                cells[i][j].setGravity(Gravity.CENTER);
            }
        }

    }

    /**
     * Reads the clipboard's first item as text, splits it into rows and tab-separated cells, and
     * rebuilds the grid from the result.
     */
    public void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Gives up with a help dialog when there is no clip or its text is only newlines. Passing
        // this check means the text holds some character other than a newline, so at least one
        // line is built below and lines.get(0) exists.
        if (!(clipboard.hasPrimaryClip()) || clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString().replace("\n", "").isEmpty()) {
            showNoClipboardDialog();
            return;
        }

        // Clears the whole array, not just the old counts, so cells missing from short rows show
        // blank instead of values from an earlier paste.
        for (int i = 0; i < maxStudents; i++) {
            for (int j = 0; j < maxColumns; j++) {
                csvData[i][j] = "";
            }
        }

        String nonFormattedLine;

        // Same clipboard item the check above used, now read as the full text.
        nonFormattedLine = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString();

        // MULTIPLE LINE BREAKS FIX
        List<String> lines = new ArrayList<>();
        boolean insideQuotes = false;
        int startIndex = 0;

        // Rows are split only on newlines outside double quotes, because spreadsheets quote cells
        // that contain line breaks. Each quote flips the state, and empty lines are dropped. For
        // example, a quoted cell holding a, newline, b, then a tab and c, then a newline, then d,
        // tab, e, gives two lines.
        for (int i = 0; i < nonFormattedLine.length(); i++) {
            char currentChar = nonFormattedLine.charAt(i);

            if (currentChar == '"') {
                insideQuotes = !insideQuotes;
            } else if (currentChar == '\n' && !insideQuotes) {
                String line = nonFormattedLine.substring(startIndex, i);
                if (!line.equals("")) {
                    lines.add(line);
                }
                startIndex = i + 1; // +1 to skip the newline character
            }
        }

        // Handle the case where the last line doesn't end with a newline character
        if (!nonFormattedLine.substring(startIndex).equals("")) {
            lines.add(nonFormattedLine.substring(startIndex));
        }

        // Total number or rows
        int rows = Math.min(lines.size(), maxStudents);
        // Total number of columns (based on first line)
        int columns = Math.min(lines.get(0).split("\t").length, maxColumns);

        // The column count comes from the first line alone, so later rows with more cells keep the
        // extras in csvData but off screen; beyond 400 lines only the first 400 load.
        prevStudentCount = studentCount;
        prevColumnCount = columnCount;
        columnCount = columns;
        studentCount = rows;

        for (int i = 0; i < rows; i++) {
            String line = lines.get(i);
            if (!line.equals("")) {
                String[] lineItems = line.split("\t");
                for (int j = 0; j < lineItems.length && j < maxColumns; j++) {
                    // In the example above, the newline inside the quoted cell becomes a space and
                    // the quotes go, giving the cells a b, c, d and e.
                    csvData[i][j] = lineItems[j];

                    // Replacing line breaks inside a cell and removing the quotes that surround such cells.
                    csvData[i][j] = csvData[i][j].replace("\n", " ");
                    csvData[i][j] = csvData[i][j].replace("\"", "");
                }
            }
        }

        // Step two is offered as soon as data exists.
        emptyHint.setVisibility(View.GONE);
        pastedHint.setVisibility(View.VISIBLE);
        stepTwoLayout.setVisibility(View.VISIBLE);

        // Old views must go before buildGrid replaces the view arrays; otherwise the old rows
        // would stay in the tables beside the new ones.
        rowLabelTable.removeAllViews();
        headerRow.removeAllViews();
        dataTable.removeAllViews();
        headerContainer.removeAllViews();
        buildGrid();
        populateTable();
        scheduleWidthSync();

        // On Chrome OS devices, a paste that yields a single row triggers a warning message.
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management") && studentCount == 1) {
            showMessage(getString(R.string.generic_error), getString(R.string.chromebook_csv_error));
        }
    }

    /**
     * Attaches the views from buildGrid: each label in its row in the label table, every header in
     * headerRow inside headerContainer, and every cell, with its csvData text, in its data row.
     * The 2 px side and 1 px top and bottom margins let the tables' black background show as grid
     * lines. It must follow buildGrid, with the containers emptied first, because a view can have
     * only one parent.
     */
    public void populateTable() {
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.setMargins(2, 1, 2, 1);

        for (int i = 0; i < studentCount; i++) {
            rowLabelRows[i].addView(rowLabels[i], params);
            rowLabelTable.addView(rowLabelRows[i], new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }

        for (int i = 0; i < columnCount; i++) {
            headerRow.addView(headerCells[i], params);
        }

        headerContainer.addView(headerRow);

        for (int i = 0; i < studentCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                // Null entries, left where a handed-over or restored row was shorter, become empty
                // text.
                if (csvData[i][j] == null) csvData[i][j] = "";
                cells[i][j].setText(csvData[i][j]);
                dataRows[i].addView(cells[i][j], params);
            }

            dataTable.addView(dataRows[i], new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * Offers ignore plus every field name not already shown on some header, then writes the pick
     * into header i and turns it green. A field placed on one column drops out of later pickers
     * until that column's text changes.
     */
    public void showHeaderPicker(final int i) {
        String[] headArray = new String[18];

        headArray[0] = getString(R.string.first_name);
        headArray[1] = getString(R.string.last_name);
        headArray[2] = getString(R.string.id);
        headArray[3] = getString(R.string.gender);
        headArray[4] = getString(R.string.student_phone);
        headArray[5] = getString(R.string.student_home_address);
        headArray[6] = getString(R.string.email);
        headArray[7] = getString(R.string.student_advisor);

        // The custom titles take the ninth and tenth field slots, the same order mapColumns uses.
        headArray[8] = customTitles[0];
        headArray[9] = customTitles[1];

        headArray[10] = getString(R.string.parent1_name);
        headArray[11] = getString(R.string.parent1_phone1);
        headArray[12] = getString(R.string.parent1_phone2);
        headArray[13] = getString(R.string.parent1_email);
        headArray[14] = getString(R.string.parent2_name);
        headArray[15] = getString(R.string.parent2_phone1);
        headArray[16] = getString(R.string.parent2_phone2);
        headArray[17] = getString(R.string.parent2_email);

        // Only headers not yet assigned to a column are offered
        List<String> headList = new ArrayList<>();
        headList.add(getString(R.string.ignore_column));

        // A field counts as taken when any header's text equals it exactly.
        for (int j = 0; j < headArray.length; j++) {
            boolean prevSelected = false;
            for (int k = 0; k < columnCount; k++) {
                if (headerCells[k].getText().toString().equals(headArray[j])) {
                    prevSelected = true;
                }
            }
            if (!prevSelected) {
                headList.add(headArray[j]);
            }
        }

        final String[] items = headList.toArray(new String[0]);

        // Starting menu to select the data table column
        AlertDialog.Builder tableColumnSelector = new AlertDialog.Builder(this);
        tableColumnSelector.setTitle(getString(R.string.header_question));
        tableColumnSelector.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedMenuItem) {
                // Indexes the filtered items, not headArray, so the name shown in the dialog is
                // the one stored.
                headerCells[i].setText(items[selectedMenuItem]);
                headerCells[i].setBackgroundColor(Color.rgb(197, 226, 109));
            }
        });
        tableColumnSelector.show();
    }


    /**
     * Rebuilds columnMapped and columnIndex from the header texts. headArray here is the picker
     * list with ignore at index 0, so text matching headArray[j + 1] marks field j. For example,
     * column 3 showing the last-name string sets columnMapped[1] and columnIndex[1] = 3. If two
     * headers carry the same text, the later column wins.
     */
    public void mapColumns() {
        String[] headArray = new String[19];

        // Adding info
        headArray[0] = getString(R.string.ignore_column);
        headArray[1] = getString(R.string.first_name);
        headArray[2] = getString(R.string.last_name);
        headArray[3] = getString(R.string.id);
        headArray[4] = getString(R.string.gender);
        headArray[5] = getString(R.string.student_phone);
        headArray[6] = getString(R.string.student_home_address);
        headArray[7] = getString(R.string.email);
        headArray[8] = getString(R.string.student_advisor);

        headArray[9] = customTitles[0];
        headArray[10] = customTitles[1];

        headArray[11] = getString(R.string.parent1_name);
        headArray[12] = getString(R.string.parent1_phone1);
        headArray[13] = getString(R.string.parent1_phone2);
        headArray[14] = getString(R.string.parent1_email);
        headArray[15] = getString(R.string.parent2_name);
        headArray[16] = getString(R.string.parent2_phone1);
        headArray[17] = getString(R.string.parent2_phone2);
        headArray[18] = getString(R.string.parent2_email);

        // First, resetting columnMapped array. This way, each time a header is changed, the array will update its content.
        for (int j = 0; j < 29; j++) {
            columnMapped[j] = false;
        }

        // Assumed complete until a blank header is found; an ignored column counts as set.
        headersComplete = true;

        for (int i = 0; i < columnCount; i++) {
            if (!headerCells[i].getText().toString().equals("")) {
                if (!headerCells[i].getText().toString().equals(getString(R.string.ignore_column))) {
                    // Tries each of the 18 field names against this column's text.
                    for (int j = 0; j < 18; j++) {
                        if (headerCells[i].getText().toString().equals(headArray[j + 1])) {
                            columnMapped[j] = true;
                            columnIndex[j] = i;
                        }
                    }
                }
            } else {
                headersComplete = false;
            }
        }

    }

    /**
     * Asks whether to import into the master list only or into the current class as well, then
     * imports and closes the screen.
     */
    public void confirmImport() {

        // Picking the first item sets addToClass, which makes importStudents leave students out of
        // the current class; picking the second item, the current class's description, leaves it
        // false so rows also join that class.
        String[] items = {getString(R.string.import_and_assign_to_active_students),
                globals.classList.get(globals.currentClass.selectedIndex).description};

        // Cleared each time, so only a pick of the first item in this dialog sets it.
        addToClass = false;

        AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);
        deleteAlert.setTitle(getString(R.string.import_question));
        deleteAlert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) addToClass = true;

                importStudents();
                // Firebase's setValue and updateChildren return without waiting for the server, so
                // the screen closes right after the in-memory lists are updated.
                finish();

            }
        });
        deleteAlert.show();

    }

    /**
     * Posts a task 250 ms later that gives each header the width of row 0's cell in the same
     * column, so headers line up once layout is done. It runs after every rebuild and on each
     * window focus change, and it reads row 0 whenever columns exist, which every loading path
     * provides.
     */
    public void scheduleWidthSync() {
        Handler cellSynchronizer = new Handler();
        cellSynchronizer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Header and cell widths must be identical throughout columns.
                for (int j = 0; j < columnCount; j++) {
                    headerCells[j].setWidth(cells[0][j].getWidth());
                }
            }
        }, 250);
    }

    /**
     * Per-row scratch values for importStudents; every row assigns each of them a trimmed cell or
     * an empty string, so nothing carries over from the previous row.
     */
    public String gender, phone, address, email, advisor, custom1, custom2;
    public String parent1Name, parent1Phone1, parent1Phone2, parent1Email, parent2Name, parent2Phone1,
            parent2Phone2, parent2Email;

    /**
     * False means imported students are also added to the current class list.
     */
    public boolean addToClass = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Repeats the width sync whenever window focus changes, such as when a dialog closes.
        scheduleWidthSync();
    }


    /**
     * Plain dialog whose single OK button only closes it.
     */
    public void showMessage(String title, String text) {
        AlertDialog.Builder nameAlert = new AlertDialog.Builder(this);
        nameAlert.setTitle(title);
        nameAlert.setMessage(text);

        // Setting Positive "OK" Button
        nameAlert.setPositiveButton(getString(R.string.okButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Showing Alert Message
        nameAlert.show();
    }

    /**
     * Shown when the clipboard has nothing to paste; offers a tutorial video or OK.
     */
    public void showNoClipboardDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.generic_error))
                .setMessage(getString(R.string.clipboard_warning))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.watch_tutorial_video),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=5hxUxRIqRrU")));
                            }
                        })
                .setNegativeButton(getString(R.string.okButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Turns each grid row into a student through the map from mapColumns. A row whose first name,
     * last name and ID are all blank is skipped. A row matching a master-list entry can only join
     * the current class; any other row becomes a new master record in Firebase and gradeList and,
     * unless addToClass is set, joins the class too.
     */
    public void importStudents() {
        for (int i = 0; i < studentCount; i++) {
            String fName = "", lName = "", schoolId = "";
            // The first three fields identify a student; every value read from the grid is
            // trimmed.
            if (columnMapped[0]) fName = csvData[i][columnIndex[0]].trim();
            if (columnMapped[1]) lName = csvData[i][columnIndex[1]].trim();
            if (columnMapped[2]) schoolId = csvData[i][columnIndex[2]].trim();

            // A row with only spaces in all three identifying columns trims to empty and is
            // skipped, even when its other fields hold data.
            if ((fName + lName + schoolId).equals("")) continue;

            if (columnMapped[3]) {
                String gSymbol = csvData[i][columnIndex[3]].trim();
                // Only an exact M or F is kept; anything else, lowercase included, is stored as
                // blank.
                if (gSymbol.equals("M") || gSymbol.equals("F")) {
                    gender = gSymbol;
                } else {
                    gender = "";
                }
            } else {
                gender = "";
            }

            if (columnMapped[4]) phone = csvData[i][columnIndex[4]].trim();
            else phone = "";
            if (columnMapped[5]) address = csvData[i][columnIndex[5]].trim();
            else address = "";
            if (columnMapped[6]) email = csvData[i][columnIndex[6]].trim();
            else email = "";
            if (columnMapped[7]) advisor = csvData[i][columnIndex[7]].trim();
            else advisor = "";
            if (columnMapped[8]) custom1 = csvData[i][columnIndex[8]].trim();
            else custom1 = "";
            if (columnMapped[9]) custom2 = csvData[i][columnIndex[9]].trim();
            else custom2 = "";

            if (columnMapped[10]) parent1Name = csvData[i][columnIndex[10]].trim();
            else parent1Name = "";
            if (columnMapped[11]) parent1Phone1 = csvData[i][columnIndex[11]].trim();
            else parent1Phone1 = "";
            if (columnMapped[12]) parent1Phone2 = csvData[i][columnIndex[12]].trim();
            else parent1Phone2 = "";
            if (columnMapped[13]) parent1Email = csvData[i][columnIndex[13]].trim();
            else parent1Email = "";
            if (columnMapped[14]) {
                Log.e("TAPro33", columnIndex[14] + "");
                parent2Name = csvData[i][columnIndex[14]].trim();
            } else parent2Name = "";
            if (columnMapped[15]) parent2Phone1 = csvData[i][columnIndex[15]].trim();
            else parent2Phone1 = "";
            if (columnMapped[16]) parent2Phone2 = csvData[i][columnIndex[16]].trim();
            else parent2Phone2 = "";
            if (columnMapped[17]) parent2Email = csvData[i][columnIndex[17]].trim();
            else parent2Email = "";

            // The match needs first name, last name and ID to be exactly equal, case included;
            // when several entries match, the last one is used.
            boolean studentExists = false;
            int idx = -1;
            for (int j = 0; j < globals.gradeList.size(); j++) {
                if (fName.equals(globals.gradeList.get(j).firstName) &&
                        lName.equals(globals.gradeList.get(j).lastName) &&
                        schoolId.equals(globals.gradeList.get(j).studentId)) {

                    idx = j;
                    studentExists = true;

                }
            }

            if (studentExists) {
                // Existing students join the class only when addToClass is false and the class
                // holds fewer than 400.
                if (!addToClass) {
                    if (globals.termList.size() < maxStudents) {
                        // Make sure student is not ALREADY in the class
                        boolean studentIsInClass = false;
                        for (int j = 0; j < globals.termList.size(); j++) {
                            if (fName.equals(globals.termList.get(j).firstName) &&
                                    lName.equals(globals.termList.get(j).lastName) &&
                                    schoolId.equals(globals.termList.get(j).studentId)) {

                                studentIsInClass = true;

                            }
                        }
                        if (!studentIsInClass) {
                            // The class entry copies every field from the master record, not from
                            // the pasted row, so importing an existing student leaves their stored
                            // details unchanged.
                            OrderDetails newStudent = new OrderDetails(globals.gradeList.get(idx).id,
                                    globals.gradeList.get(idx).firstName, globals.gradeList.get(idx).lastName,
                                    globals.gradeList.get(idx).studentId);
                            newStudent.status = "active";
                            newStudent.displayName = globals.gradeList.get(idx).displayName;
                            newStudent.gender = globals.gradeList.get(idx).gender;
                            newStudent.phone = globals.gradeList.get(idx).phone;
                            newStudent.email = globals.gradeList.get(idx).email;
                            newStudent.address = globals.gradeList.get(idx).address;
                            newStudent.advisor = globals.gradeList.get(idx).advisor;
                            newStudent.custom1 = globals.gradeList.get(idx).custom1;
                            newStudent.custom2 = globals.gradeList.get(idx).custom2;
                            newStudent.parent1Name = globals.gradeList.get(idx).parent1Name;
                            newStudent.parent1Phone1 = globals.gradeList.get(idx).parent1Phone1;
                            newStudent.parent1Phone2 = globals.gradeList.get(idx).parent1Phone2;
                            newStudent.parent1Email = globals.gradeList.get(idx).parent1Email;
                            newStudent.parent2Name = globals.gradeList.get(idx).parent2Name;
                            newStudent.parent2Phone1 = globals.gradeList.get(idx).parent2Phone1;
                            newStudent.parent2Phone2 = globals.gradeList.get(idx).parent2Phone2;
                            newStudent.parent2Email = globals.gradeList.get(idx).parent2Email;

                            globals.termList.add(newStudent);

                            // Marks membership under the class's node in the user's tree with the
                            // value a, keyed by the master record ID.
                            DatabaseReference classRef = databaseInstance.getReference("users/" + authInstance.getUid() + "/classInfo/"
                                    + globals.classList.get(globals.currentClass.selectedIndex).name + "/studentList");
                            classRef.child(globals.gradeList.get(idx).id).setValue("a");
                        }
                    }
                }
            } else {
                // New master records are created only while gradeList holds fewer than 1999
                // entries; further new rows are not imported.
                if (globals.gradeList.size() < 1999) {
                    DatabaseReference studentListDatabase = databaseInstance.getReference("users/" + authInstance.getUid() + "/masterList");

                    // push() creates a new unique key on the client; that key becomes the record
                    // ID in the database, in gradeList and in the class list.
                    DatabaseReference pushedNode = studentListDatabase.push();
                    String newKey = pushedNode.getKey();

                    CustomerRecord customerData = new CustomerRecord(newKey, fName, lName, schoolId);
                    customerData.displayName = fName;
                    DatabaseReference studentRef = databaseInstance.getReference("users/" + authInstance.getUid() + "/masterList/" + newKey);

                    // Only non-empty fields are sent. Each assignment inside put also stores the
                    // value on customerData, so blank fields are left unset on the record as well.
                    Map<String, Object> entryValues = new HashMap<>();
                    if (!fName.equals("")) entryValues.put("fName", fName);
                    if (!lName.equals("")) entryValues.put("lName", lName);
                    if (!schoolId.equals("")) entryValues.put("id", schoolId);
                    if (!gender.equals("")) entryValues.put("sGender", customerData.gender = gender);
                    if (!phone.equals("")) entryValues.put("sPhone", customerData.phone = phone);
                    if (!email.equals("")) entryValues.put("sEmail", customerData.email = email);
                    if (!address.equals("")) entryValues.put("sAddress", customerData.address = address);
                    if (!advisor.equals("")) entryValues.put("sAdvisor", customerData.advisor = advisor);
                    if (!custom1.equals("")) entryValues.put("custom1", customerData.custom1 = custom1);
                    if (!custom2.equals("")) entryValues.put("custom2", customerData.custom2 = custom2);
                    if (!parent1Name.equals("")) entryValues.put("p1Name", customerData.parent1Name = parent1Name);
                    if (!parent1Phone1.equals("")) entryValues.put("p1Phone1", customerData.parent1Phone1 = parent1Phone1);
                    if (!parent1Phone2.equals("")) entryValues.put("p1Phone2", customerData.parent1Phone2 = parent1Phone2);
                    if (!parent1Email.equals("")) entryValues.put("p1Email", customerData.parent1Email = parent1Email);
                    if (!parent2Name.equals("")) entryValues.put("p2Name", customerData.parent2Name = parent2Name);
                    if (!parent2Phone1.equals("")) entryValues.put("p2Phone1", customerData.parent2Phone1 = parent2Phone1);
                    if (!parent2Phone2.equals("")) entryValues.put("p2Phone2", customerData.parent2Phone2 = parent2Phone2);
                    if (!parent2Email.equals("")) entryValues.put("p2Email", customerData.parent2Email = parent2Email);

                    // Merges these keys under the new node.
                    studentRef.updateChildren(entryValues);

                    // Adding it now lets a later row in the same paste with the same name and ID
                    // match this student as existing.
                    globals.gradeList.add(customerData);

                    // Same class rules as for existing students, but with no duplicate check,
                    // because the key was just created.
                    if (!addToClass) {
                        if (globals.termList.size() < maxStudents) {
                            OrderDetails newStudent = new OrderDetails(newKey, fName, lName, schoolId);
                            newStudent.status = "active";
                            newStudent.displayName = fName;
                            newStudent.gender = customerData.gender;
                            newStudent.phone = customerData.phone;
                            newStudent.email = customerData.email;
                            newStudent.address = customerData.address;
                            newStudent.advisor = customerData.advisor;
                            newStudent.custom1 = customerData.custom1;
                            newStudent.custom2 = customerData.custom2;
                            newStudent.parent1Name = customerData.parent1Name;
                            newStudent.parent1Phone1 = customerData.parent1Phone1;
                            newStudent.parent1Phone2 = customerData.parent1Phone2;
                            newStudent.parent1Email = customerData.parent1Email;
                            newStudent.parent2Name = customerData.parent2Name;
                            newStudent.parent2Phone1 = customerData.parent2Phone1;
                            newStudent.parent2Phone2 = customerData.parent2Phone2;
                            newStudent.parent2Email = customerData.parent2Email;

                            globals.termList.add(newStudent);

                            DatabaseReference classRef = databaseInstance.getReference("users/" + authInstance.getUid() + "/classInfo/"
                                    + globals.classList.get(globals.currentClass.selectedIndex).name + "/studentList");
                            classRef.child(newKey).setValue("a");
                        }
                    }
                }
            }
        }
    }


}
