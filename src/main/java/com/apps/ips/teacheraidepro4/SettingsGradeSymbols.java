/*
 * Lets the user edit grade color ranges, each a points threshold with a hex color. The ranges are
 * kept in the shared GlobalVar.reportList in descending order of points and mirrored under the
 * user's gradeSettingPoints node in Firebase Realtime Database. onCreate builds five rows once,
 * and refreshRanges fills them from the list, with one extra row for the default range below the
 * lowest threshold. Label taps, row menus and the add button all lead to showEditPointsDialog,
 * which adds or updates a range, re-sorts, writes to Firebase and refreshes. Swatch taps go
 * through SwatchClickListener and ColorPickListener, which write the color back to the same entry.
 */
package com.apps.ips.teacheraidepro4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Comparator;

import base.BaseActivity;
import androidx.core.graphics.Insets;
import models.Discount;

public class SettingsGradeSymbols extends BaseActivity {
    public int prefsMode = Context.MODE_PRIVATE;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Display density from the launching intent, used to turn dp sizes into pixels throughout.
     */
    public float scale;
    public String deviceType;
    public int screenWidth;
    public int screenHeight;
    public int dpWidth;
    public int textSize;
    public LinearLayout layout2;
    public ScrollView scrollView;
    public LinearLayout rangeLayout;
    /**
     * Five slots per widget array hold at most four ranges plus the default row; the add button
     * stops at four, so index reportList.size() fits.
     */
    public LinearLayout[] rowLayouts= new LinearLayout[5];
    public TextView[] rangeLabels = new TextView[5];
    public TextView[] colorViews = new TextView[5];
    public ImageView[] iconViews=new ImageView[5];
    /**
     * Base padding in pixels (5 dp); most spacings are multiples of it.
     */
    public int padding;
    public TypedValue typedValue;
    public FirebaseDatabase db;
    public FirebaseAuth mAuth;
    public LinearLayout fabContainer;

    /**
     * reportList is a static field of GlobalVar, read here both through this reference and through
     * the class, so both name the same list.
     */
    public GlobalVar globalVar = GlobalVar.getInstance();


    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows are tagged k + 100 in buildRangeRows, so subtracting 100 gives the row index.
            // Invisible rows take no touches, so only rows 0 to reportList.size() can be tapped.
            // Index 4 can therefore only be the default row of a full list, which gets a message.
            // A tap on the default row of a shorter list opens the dialog at reportList.size() and
            // adds a range.
            int position = (int) v.getTag() -100;
            // Select Default Range
            if (position == 4) {
                showMessage(SettingsGradeSymbols.this, getString(R.string.grp_sel_grp_msg));

                // Edit Selected Range
            } else {
                showEditPointsDialog(position);
            }
        }
    };

    // Show message as a toast
    public static void showMessage(SettingsGradeSymbols settingsGradeSymbols, String grp_sel_grp_msg) {
        settingsGradeSymbols.showToast(grp_sel_grp_msg);
    }

    /***************************** Margins for Insets ******************/
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        // Sets the toolbar's top margin to the system bars' top inset so it sits below the status
        // bar. The cast relies on the LinearLayout parent giving margin layout params, and
        // returning CONSUMED stops the insets from being passed on.
        Insets top= insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4",""+top.top);
        Log.e("TAP4",""+insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = top.top;
        v.setLayoutParams(lp);
        return WindowInsetsCompat.CONSUMED;
    }

    private static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
        // Same pattern for the bottom: the navigation bar inset becomes the add button container's
        // bottom margin, with the FrameLayout parent supplying margin layout params.
        Insets bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = bottom.bottom;
        v.setLayoutParams(lp);

        return WindowInsetsCompat.CONSUMED;
    }

    /************************** Dialog Handle *********************************/
    // Show a long toast.
    private void showToast(final String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A position below reportList.size() edits that range and pre-fills its current points. A
     * position equal to reportList.size() creates a new range, which is how the add button and the
     * default row reach this dialog.
     */
    public void showEditPointsDialog(int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(SettingsGradeSymbols.this);
        alert.setTitle(getString(R.string.points));

        LinearLayout layout = new LinearLayout(SettingsGradeSymbols.this);
        layout.setPadding(padding*2, padding, padding*2, padding);
        // 80 dp in pixels, using the scale passed in by the launching screen.
        int mWidth = (int) (80 * scale);
        final EditText input = new EditText(SettingsGradeSymbols.this);
        input.setSingleLine(true);

        if (position < GlobalVar.reportList.size()) {
            input.setText("" + GlobalVar.reportList.get(position).points.intValue());
        }
        input.setWidth(mWidth);
        input.setLines(1);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        layout.addView(input);
        alert.setView(layout);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Commas and newlines are stripped before parsing, and an empty field counts as 0
                // points.
                String pointsText = input.getText().toString().replace(",","").replace("\n","");
                Double points;
                if (pointsText.equals("")) {
                    points = 0.0;
                } else {
                    points = Double.parseDouble(pointsText);
                }

                // Points for Default range
                if (position == globalVar.reportList.size()) {
                    // push() generates a new unique child key; the points and color are written
                    // under it after the local list is updated.
                    DatabaseReference ref = db.getReference("users/" + mAuth.getUid() + "/settings/gradeSettingPoints");
                    String uKey = ref.push().getKey();
                    // New ranges start with the color FF9300, kept without the leading '#', the
                    // same form ColorPickListener stores.
                    Discount entry = new Discount(uKey, points, "FF9300");

                    globalVar.reportList.add(entry);
                    // Sort ranges by points, highest first
                    globalVar.reportList.sort(new Comparator<Discount>() {
                        public int compareByPoints(Discount d1, Discount d2) {
                            return Double.compare(d2.points, d1.points);
                        }
                        @Override
                        public int compare(Discount d1, Discount d2) {
                            return compareByPoints(d1, d2);
                        }
                    });
                    // Save Score
                    ref.child(uKey + "/points").setValue(points);
                    ref.child(uKey + "/color").setValue("FF9300");

                    // Points for List
                } else {
                    // Save Score
                    db.getReference("users/" + mAuth.getUid() + "/settings/gradeSettingPoints/" + globalVar.reportList.get(position).key + "/points").setValue(points);
                    // The local entry is changed after the Firebase write and then re-sorted, so
                    // an edited range can move to another row; row indices are not stable across
                    // edits.
                    globalVar.reportList.get(position).points = points;
                    // Keep ranges sorted by points, highest first
                    globalVar.reportList.sort((d1, d2) -> Double.compare(d2.points, d1.points));
                }

                // Redraws every row from the updated list, then closes the keyboard that the
                // dialog forced open.
                refreshRanges();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.show();
        input.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the keyboard open as soon as the dialog shows; both buttons hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Build Grade Range Rows
    public void buildRangeRows() {
        // Creates the five rows and their widgets once; refreshRanges later decides which rows are
        // visible and what they show.
        rangeLayout = new LinearLayout(SettingsGradeSymbols.this);
        rangeLayout.setOrientation(LinearLayout.VERTICAL);
        rangeLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // dp converted to pixels with rounding; at scale 2.0 labels are 300 px wide and swatches
        // 60 px square.
        int labelDpWidth = (int) ((int) 150 * this.scale + 0.5F);
        int labelDpHeight = (int) ((int) 30 * this.scale + 0.5F);

        TextView lblPage[] = new TextView[5];
        for (int k = 0; k < 5; k++) {
            colorViews[k] = new TextView(SettingsGradeSymbols.this);
            colorViews[k].setText(" ");
            colorViews[k].setWidth(labelDpHeight);
            colorViews[k].setHeight(labelDpHeight);
            // Each swatch listener is bound to row k, not to a list entry, so it uses whatever
            // range sits at that index when tapped.
            colorViews[k].setOnClickListener(new SwatchClickListener(this, k));

            rangeLabels[k] = new TextView(SettingsGradeSymbols.this);
            rangeLabels[k].setWidth(labelDpWidth);
            // Offset by 100 so itemClickListener can recover k.
            rangeLabels[k].setTag(k+100);
            rangeLabels[k].setTextSize(textSize);
            rangeLabels[k].setClickable(true);
            rangeLabels[k].setPadding(padding*2, padding, padding*2, padding);
            // typedValue holds the theme's borderless selectable background, resolved in onCreate
            // before this method runs.
            rangeLabels[k].setBackgroundResource(typedValue.resourceId);
            rangeLabels[k].setOnClickListener(itemClickListener);
            rangeLabels[k].setTextColor(ContextCompat.getColor(this, R.color.grp_txt));

            // Icon
            iconViews[k] = new ImageView(SettingsGradeSymbols.this);
            iconViews[k].setPadding(padding*3, padding*2, padding, padding);
            iconViews[k].setImageResource(R.drawable.ic_more_vert_white_24dp);
            iconViews[k].setColorFilter(ContextCompat.getColor(this, R.color.grp_txt) , PorterDuff.Mode.MULTIPLY);

            // Final copy of k so the anonymous listener can capture it.
            final int j = k;
            iconViews[k].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showRangeMenu(iconViews[j], j);
                }
            });

            // Blank text used as a spacer between the swatch and the label.
            lblPage[k] = new TextView(SettingsGradeSymbols.this);
            lblPage[k].setText("     ");

            rowLayouts[k] = new LinearLayout(SettingsGradeSymbols.this);
            rowLayouts[k].setOrientation(LinearLayout.HORIZONTAL);
            rowLayouts[k].setGravity(Gravity.CENTER);
            rowLayouts[k].setPadding(padding, padding * 2, padding, padding * 2);
            rowLayouts[k].addView(colorViews[k]);
            rowLayouts[k].addView(lblPage[k]);
            rowLayouts[k].addView(rangeLabels[k]);
            rowLayouts[k].addView(iconViews[k]);

            rangeLayout.addView(rowLayouts[k]);
        }
    }

    // Grade Symbols Menu for Each Range
    public void showRangeMenu(View menuItemView, final int position) {
        // Row 0, the highest range, gets only an edit item, and other rows also get delete. So
        // this menu cannot empty the list. Item ids are the array indices: 0 means edit and 1
        // means delete.
        PopupMenu menu = new PopupMenu(SettingsGradeSymbols.this, menuItemView);
        String[] edit;

        if (position == 0) {
            edit = new String[] { getString(R.string.edit_points) };
        } else {
            edit = new String[] { getString(R.string.edit_points), getString(R.string.delete) };
        }

        for (int k = 0; k < edit.length; k++) {
            menu.getMenu().add(Menu.NONE, k, Menu.NONE, edit[k]);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == 0) {
                    showEditPointsDialog(position);
                }

                // Delete Range
                if (id == 1) {
                    // Writing null removes the range's node in Firebase. Removing an entry leaves
                    // the rest in descending order, so no re-sort is needed.
                    db.getReference("users/" + mAuth.getUid() + "/settings/gradeSettingPoints/" + globalVar.reportList.get(position).key).setValue(null);
                    globalVar.reportList.remove(position);
                    refreshRanges();
                }

                return true;
            }
        });

        menu.show();
    }

    // Show Message Dialog
    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsGradeSymbols.this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Refresh Range Views
    public void refreshRanges() {
        // Make invisible
        for (int i = 0; i < 5; i++) {
            // Each row is reset first: hidden, icon shown, swatch disabled. INVISIBLE rows still
            // keep their space in the layout.
            rowLayouts[i].setVisibility(View.INVISIBLE);
            iconViews[i].setVisibility(View.VISIBLE);
            colorViews[i].setEnabled(false);
        }

        // Show and Enable Valid Rows
        for (int i = 0; i < globalVar.reportList.size() + 1; i++) {
            // Rows 0 to reportList.size() are shown, one per range plus the default row. Only
            // range rows get an enabled swatch, so the default swatch cannot open the picker.
            rowLayouts[i].setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < globalVar.reportList.size(); i++) {
            colorViews[i].setEnabled(true);
        }

        // Skip Icon for default range
        iconViews[globalVar.reportList.size()].setVisibility(View.INVISIBLE);

        // Points
        rangeLabels[0].setText(">= " + globalVar.reportList.get(0).points.intValue() + "%");
        // Labels pair each threshold with the one above it: [90, 80, 70] gives ">= 90%", "80% -
        // 90%", "70% - 80%" and the default "<70%". Points are cut to whole numbers, so 89.6 shows
        // as 89. Reading the first and last entries needs a non-empty list, and stored colors lack
        // the '#' added here.
        colorViews[0].setBackgroundColor(Color.parseColor("#" + globalVar.reportList.get(0).color));
        for (int m = 1; m < globalVar.reportList.size(); m++) {
            rangeLabels[m].setText(globalVar.reportList.get(m).points.intValue() + "% - " + globalVar.reportList.get(m-1).points.intValue() + "%");
            colorViews[m].setBackgroundColor(Color.parseColor("#" + globalVar.reportList.get(m).color));
        }
        // Add Default
        rangeLabels[globalVar.reportList.size()].setText("<" + globalVar.reportList.get(globalVar.reportList.size()-1).points.intValue() + "%");
        // The default row uses the grp_bg color rather than a stored one.
        colorViews[globalVar.reportList.size()].setBackgroundColor(ContextCompat.getColor(this, R.color.grp_bg)); // Grp BG
    }

    /**************************** Create *******************************************/
    // Create Activity
    @SuppressLint("ResourceType")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the whole view tree in code: a toolbar and a scrolling list of rows in a vertical
        // layout, with the add button laid over it in a FrameLayout.
        super.onCreate(savedInstanceState);

        // Set up settings
        typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        db = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();

        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // The launching intent is expected to carry the "scale" and "deviceType" extras;
        // deviceType must not be null, since equals is called on it below.
        scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Screen width in dp, e.g. 1080 px at scale 2.625 gives 411; it chooses the add button
        // padding below.
        dpWidth = (int)((float)screenWidth/scale);

        // Label Text Sizes
        textSize = 16;
        // Only the two tablet device types may rotate; any other device is held in portrait.
        if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
            // Tablets keep any orientation
        } else {
            //Lock into portrait mode for phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Padding for all call extra info
        padding = (int) (5 * scale);

        LinearLayout layout = new LinearLayout(SettingsGradeSymbols.this);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Toolbar
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.grp_ranges));

        // Apply top inset to avoid overlapping with status bar
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));

        layout.addView(toolbar);

        // Holds the night-mode bits of uiMode, not the orientation.
        int orientation = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Check if the system is in light mode
        if (orientation == Configuration.UI_MODE_NIGHT_NO) {
            // Light mode is on, use dark status bar icons
            View decorView = getWindow().getDecorView();
            // Adds the light-status-bar flag while keeping any flags already set.
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // Main Content
        scrollView = new ScrollView(SettingsGradeSymbols.this);
        layout2 = new LinearLayout(SettingsGradeSymbols.this);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.setPadding(padding, padding * 4, padding, padding);
        scrollView.addView(layout2);

        // buildRangeRows creates rangeLayout and fills the row arrays, so it must run before
        // refreshRanges and before rangeLayout is added to layout2.
        buildRangeRows();
        refreshRanges();

        layout.addView(scrollView);
        layout2.addView(rangeLayout);

        // FAB Buttons
        fabContainer = new LinearLayout(this);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        fabContainer.setGravity(Gravity.END|Gravity.BOTTOM);
        fabContainer.setClipChildren(false);
        fabContainer.setClipToPadding(false);

        // Screens wider than 720 dp get more padding around the add button.
        if (dpWidth > 720) {
            fabContainer.setPadding(padding, padding, padding * 5, padding * 6);
        } else {
            fabContainer.setPadding(padding, padding, padding * 3, padding * 3);
        }

        // Apply bottom inset to avoid overlapping with navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(fabContainer, (v, insets) -> applyBottomInset(v, insets));

        FloatingActionButton fabAdd = new FloatingActionButton(SettingsGradeSymbols.this);
        Drawable fabImg = getDrawable(R.drawable.ic_add);
        fabAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fab_plus)));
        fabImg.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        fabAdd.setImageDrawable(fabImg);

        fabAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Limit Points
                if (globalVar.reportList.size() < 4) {
                    // Capping at four keeps index reportList.size() within the five row slots;
                    // passing reportList.size() tells the dialog to create a new range.
                    showEditPointsDialog(globalVar.reportList.size());
                } else {
                    showMessageDialog(getString(R.string.limit_reached),  "The maximum number of grade color ranges has been added.");
                }
            }
        });

        fabContainer.addView(fabAdd);

        // Use FrameLayout to allow overlay
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.addView(layout);
        rootLayout.addView(fabContainer);

        setContentView(rootLayout);

    }

    /************************* Menu ***************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grp_add_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the call still falls through to the
        // superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
