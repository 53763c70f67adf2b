/*
 * Lets the user lay out classroom seats on a large scrollable canvas for two seat templates, by
 * dragging tiles, adding or removing them, or generating a grid. Positions live in
 * GlobalVar.currentClass.templateCoordinates1 or 2 as string pairs in one density-independent
 * unit. redrawSeats turns the active list into pixel margins on a pool of prebuilt seat views, and
 * saveTemplate reads those margins back into the list and writes them to Firebase as one string.
 * Both templates share the same views, so the active one must be saved before templateIndex
 * changes, and drags persist only when a save runs.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import base.BaseActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.List;

public class SeatingChartTemplate extends BaseActivity implements View.OnTouchListener {

    public GlobalVar globals = GlobalVar.getInstance();

    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Mode for the "UserDB" preferences that hold the icon size, orientation and help flags.
     */
    public int prefsMode = Context.MODE_PRIVATE;
    /**
     * Pixels per dp, supplied by the launching intent; every dp size and every stored coordinate
     * is multiplied or divided by it.
     */
    public float scale;

    /**
     * Size of the prebuilt seat view pool; it also caps addSeat, while the count menu offers fewer
     * than this.
     */
    public int maxSeats = 200;
    public LinearLayout rootLayout;
    /**
     * Seat views and labels are created once and reused by index: entry q of the active coordinate
     * list is always drawn with seatViews[q], so a seat's shown number is its list position plus
     * one.
     */
    public LinearLayout[] seatViews = new LinearLayout[maxSeats];
    public TextView[] seatLabels = new TextView[maxSeats];
    public int seatWidth;
    public int seatHeight;
    public int seatSpacing;
    /**
     * Number of seats of the active template now on the canvas; saveTemplate and removeSeat read
     * exactly this many views' layout params.
     */
    public int seatCount;
    /**
     * Picks from the setup dialog's menus; both are reset to zero when the dialog opens, and the
     * grid is built only when both are positive.
     */
    public int pendingSeatCount;
    public int seatsPerRow;
    public MaterialButtonToggleGroup templateToggle;
    public RelativeLayout canvas;
    public HorizontalScrollView horizontalScroll;
    public ScrollView verticalScroll;
    public LinearLayout fabContainer;
    public LinearLayout helpOverlay;

    public int padding;
    public String deviceType;
    public boolean portrait;
    /**
     * Display size in pixels from the default display, plus the same in dp; onCreate declares
     * locals with the same names for the canvas size, so addSeat sees only these fields.
     */
    public int screenWidth, screenHeight, screenWidthDp, screenHeightDp, realWidthPixels;

    /**
     * Which template (1 or 2) is shown and edited; it matches the toggle button ids and the
     * Firebase key suffix.
     */
    public int templateIndex = 1;
    public boolean helpVisible = false;
    /**
     * Cleared after the first onStart so the initial scroll to the last seat happens once per
     * activity instance.
     */
    public boolean firstStart = true;

    // Drag
    public int dragOffsetX, dragOffsetY;
    /**
     * Raw touch position at ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    public float downX, downY;
    /**
     * Chooses the larger seat and canvas sizes; stored coordinates use the large-seat unit, so the
     * small layout multiplies by 1.5 when saving and divides by 1.5 when drawing.
     */
    public boolean useLargeIcons = false;

    @Override
    public void onBackPressed() {
        // Saves the active template before closing, as the up button does.
        saveTemplate();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a float "scale" and a "deviceType" string; deviceType is
        // dereferenced below without a null check.
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        portrait = prefs.getBoolean("seatingPortrait", true);

        // Phones default to small icons and other device types to large ones, unless the user's
        // preference says otherwise.
        if (deviceType.equals("phone"))
            useLargeIcons = prefs.getBoolean("useLargeIcons", false);
        else
            useLargeIcons = prefs.getBoolean("useLargeIcons", true);

        padding = (int)(5 * scale);

        // Large seats are 75x90 dp with 15 dp gaps and small seats 50x60 dp with 10 dp gaps,
        // exactly a 1.5 ratio, which is what lets both sizes share one stored coordinate unit.
        if (useLargeIcons) {
            seatWidth = (int)(75 * scale);
            seatHeight = (int)(90 * scale);
            seatSpacing = (int)(15 * scale);
        } else {
            seatWidth = (int)(50 * scale);
            seatHeight = (int)(60 * scale);
            seatSpacing = (int)(10 * scale);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Converts to dp by dividing by scale, e.g. 1080 px at scale 2.625 gives 411 dp; the
        // result is truncated.
        screenWidthDp = (int)(screenWidth / scale);
        screenHeightDp = (int)(screenHeight / scale);

        DisplayMetrics dmt = new DisplayMetrics();
        display.getRealMetrics(dmt);
        // Real metrics include areas taken by system bars, so this width can exceed screenWidth.
        realWidthPixels = dmt.widthPixels;

        // ── ROOT LAYOUT ──────────────────────────────────────────────────────
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bg));
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // ── LAYOUT ───────────────────────────────────────────────────────────
        verticalScroll = new ScrollView(this);
        horizontalScroll = new HorizontalScrollView(this);
        verticalScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        horizontalScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        horizontalScroll.setFillViewport(true);

        /** BUILD SCREEN PIECES FOR SETTINGS */

        LinearLayout settings = new LinearLayout(this);
        settings.setOrientation(LinearLayout.HORIZONTAL);
        settings.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int list;
        if (deviceType.equals("phone") || deviceType.equals("stablet"))
            list = screenWidth / 4;
        else
            list = screenWidth / 5;

        // PLACE HOLDER
        LinearLayout holder = new LinearLayout(this);
        holder.setLayoutParams(new LinearLayout.LayoutParams(list, LayoutParams.MATCH_PARENT));
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        settings.addView(holder);
        settings.addView(view);

        //SET UP SCREEN HEADER TOOLBAR
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.seat_arrangement));

        toolbar.setElevation(10);

        // Moves the toolbar below the status bar by giving it a top margin equal to the system bar
        // inset.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            return applyTopInset(v, insets);
        });

        //MAKE SURE THE TOP BAR IS DARK OR LIGHT AS APPROPRIATE
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Status bar icons are switched to dark only in light mode, so they stay readable on the
        // bg colour applied to the status bar just after.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
            // Night mode is not active: use dark status bar icons
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Sets the Color of the Status Bar
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg));

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        llp.gravity = Gravity.CENTER;
        llp.weight = 3f;

        LinearLayout list2 = new LinearLayout(this);
        list2.setOrientation(LinearLayout.HORIZONTAL);
        list2.setGravity(Gravity.CENTER);
        list2.setPadding(padding, padding * 2, padding, padding);
        list2.setBackgroundColor(ContextCompat.getColor(this, R.color.lightest));

        // TEMPLATE TOGGLE

        templateToggle = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonOutlinedStyle);
        templateToggle.setGravity(Gravity.CENTER);
        templateToggle.setSingleSelection(true);
        // Single and required selection keep exactly one template button checked at all times.
        templateToggle.setSelectionRequired(true);

        MaterialButton templateButton1 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        templateButton1.setText(getString(R.string.template) + " 1");
        // Button ids equal the templateIndex values, so checkedId maps straight onto a template.
        templateButton1.setId(1);

        MaterialButton templateButton2 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        templateButton2.setText(getString(R.string.template) + " 2");
        templateButton2.setId(2);

        templateToggle.addView(templateButton1);
        templateToggle.addView(templateButton2);
        // The initial check runs before the listener is attached, so it does not trigger a save or
        // redraw.
        templateToggle.check(1);
        templateToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The group also reports the previously checked button being unchecked; only the
                // newly checked one is acted on.
                if (isChecked) {
                    if (checkedId == 1) {
                        // Order matters: the seat views still hold the old template's positions,
                        // so they must be saved under the old templateIndex before the index
                        // changes and redrawSeats moves them.
                        saveTemplate();
                        templateIndex = 1;
                        redrawSeats();
                        scrollToLastSeat();
                    }
                    if (checkedId == 2) {
                        saveTemplate();
                        templateIndex = 2;
                        redrawSeats();
                        scrollToLastSeat();
                    }
                }
            }
        });

        list2.addView(templateToggle);

        // MAIN SCREEN

        int screenWidth = (int)(1366 * scale);
        int screenHeight = (int)(1366 * scale);
        if (!useLargeIcons) {
            screenWidth = (int) (910 * scale);
            screenHeight = (int) (910 * scale);
        }

        // A RelativeLayout lets each seat be placed purely by its left and top margins.
        canvas = new RelativeLayout(this);

        verticalScroll.setFillViewport(true);
        canvas.setLayoutParams(new LinearLayout.LayoutParams(
                screenWidth, screenHeight));

        canvas.setBackgroundColor(ContextCompat.getColor(this, R.color.neutral_800));

        rootLayout.addView(toolbar);
        rootLayout.addView(list2);

        // The vertical scroll holds the horizontal scroll, which holds a centring row holding the
        // canvas, giving two-axis scrolling over a canvas larger than the screen.
        LinearLayout holderLayout = new LinearLayout(this);
        holderLayout.setOrientation(LinearLayout.HORIZONTAL);
        holderLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        holderLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holderLayout.addView(canvas);
        horizontalScroll.addView(holderLayout);
        verticalScroll.addView(horizontalScroll);
        rootLayout.addView(verticalScroll);

        list2.setElevation(10);

        // FLOATING "ADD SEAT" BUTTON
        fabContainer = new LinearLayout(this);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        fabContainer.setGravity(Gravity.BOTTOM | Gravity.END);
        fabContainer.setClipChildren(false);
        fabContainer.setClipToPadding(false);

        // Screens wider than 720 dp get more padding around the add button.
        if (screenWidthDp > 720) {
            fabContainer.setPadding(padding, padding, padding * 5, padding * 6);
        } else {
            fabContainer.setPadding(padding, padding, padding * 3, padding * 3);
        }

        // Apply bottom inset
        ViewCompat.setOnApplyWindowInsetsListener(fabContainer, (v, insets) -> {
            return applyBottomInset(v, insets);
        });

        FloatingActionButton button = new FloatingActionButton(this);
        Drawable pIcon = getDrawable(R.drawable.ic_fab_add);
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.acc_primary)));
        pIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        button.setImageDrawable(pIcon);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSeat();
            }
        });

        fabContainer.addView(button);
        // CREATE ALL SEAT VIEWS AND POSITION THEM FROM THE SAVED COORDINATES

        createSeatViews();
        redrawSeats();

        // Final root: rootLayout + FAB overlay
        FrameLayout finalRoot = new FrameLayout(this);
        finalRoot.addView(rootLayout);
        finalRoot.addView(fabContainer);
        setContentView(finalRoot);
        // Runs after setContentView because the overlay is attached with addContentView; it must
        // exist before onStart, which may show it.
        createHelpOverlay();
    }

    /**
     * Sets the view's top margin to the system-bar top inset and returns CONSUMED so no further
     * views get the insets. The cast relies on the parent giving margin layout params, as the
     * LinearLayout holding the toolbar does.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        Log.e("TAP4", "" + i.top);
        Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = i.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Same as applyTopInset but for the navigation-bar bottom inset; the FrameLayout parent
     * supplies margin layout params for the cast.
     */
    private static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
        Insets i = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.bottomMargin = i.bottom;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Appends the next unused pool view near the lower right of what the user now sees and records
     * its position in the active template list. Nothing reaches Firebase until a save runs, and
     * the call does nothing once all maxSeats views are in use.
     */
    public void addSeat() {
        if (seatCount >= maxSeats) return;
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
        // Compares against the display-width field. When the canvas is wider than the screen the
        // seat goes 20 dp in from the right edge of the visible part, else 20 dp in from the
        // canvas's right edge; e.g. small seats at scale 2, screen 1080, scroll 300: 300 + 1080 -
        // 100 - 40 = 1240.
        if (canvas.getWidth() > screenWidth) {
            p.leftMargin = horizontalScroll.getScrollX() + screenWidth - seatWidth
                    - (int)(20 * scale);
            // The top sits seatHeight plus 110 dp above the bottom of the visible viewport, e.g.
            // scroll 0 and a 1600 px viewport at scale 2 give 1600 - 120 - 220 = 1260.
            p.topMargin = verticalScroll.getScrollY() + verticalScroll.getHeight() - seatHeight
                    - (int)(110 * scale);
        } else {
            p.leftMargin = canvas.getWidth() - seatWidth - (int)(20 * scale);
            p.topMargin = verticalScroll.getScrollY() + verticalScroll.getHeight() - seatHeight
                    - (int)(110 * scale);
        }

        // The canvas only ever holds the first seatCount pool views, so this one has no parent yet
        // and can be added.
        canvas.addView(seatViews[seatCount], p);

        List<String> xy = new ArrayList<>();
        RelativeLayout.LayoutParams lph = (RelativeLayout.LayoutParams) seatViews[seatCount].getLayoutParams();

        // Stores the margin in the large-seat unit: small seats at scale 2 with left margin 1240
        // give 1240 x 1.5 / 2 = 930.
        if (useLargeIcons) {
            xy.add("" + (int)(lph.leftMargin / scale));
            xy.add("" + (int)(lph.topMargin / scale));
        } else {
            xy.add("" + (int)(lph.leftMargin * 1.5 / scale));
            xy.add("" + (int)(lph.topMargin * 1.5 / scale));
        }

        // ADD COORDINATES TO GLOBAL
        if (templateIndex == 1) {
            GlobalVar.currentClass.templateCoordinates1.add(xy);
        } else {
            GlobalVar.currentClass.templateCoordinates2.add(xy);
        }

        // Incremented last, so the index used above addressed the new seat.
        seatCount++;
    }

    /**
     * Asks whether to overwrite the active template with the other template's seats; title and
     * message name the other template's number.
     */
    public void showCopyTemplateDialog() {
        String title = null, message = null;
        if (templateIndex == 1) {
            title = getString(R.string.copy_template_from) + " 2";
            message = getString(R.string.copy_to_template_2) + " 2";
        } else {
            title = getString(R.string.copy_template_from) + " 1";
            message = getString(R.string.copy_to_template_2) + " 1";
        }

        AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
        builder0.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // new ArrayList copies only the outer list, so the pair lists are
                                // shared with the other template until saveTemplate replaces the
                                // active list with newly built pairs.
                                if (templateIndex == 1) {
                                    // Copies the other template's seats into this template, then
                                    // saves this template from the redrawn seats.
                                    GlobalVar.currentClass.templateCoordinates1 = new ArrayList<>(GlobalVar.currentClass.templateCoordinates2);
                                    redrawSeats();
                                    saveTemplate();
                                } else {
                                    GlobalVar.currentClass.templateCoordinates2 = new ArrayList<>(GlobalVar.currentClass.templateCoordinates1);
                                    redrawSeats();
                                    saveTemplate();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog demoDialog0 = builder0.create();
        demoDialog0.show();
    }

    /**
     * Builds the whole pool of maxSeats seat tiles once. Each tile uses the activity as touch
     * listener for dragging and a click listener that opens the remove popup; the tag 100 + index
     * lets that popup recover the index. Label numbers stay fixed at index + 1.
     */
    public void createSeatViews() {
        // One GradientDrawable instance is set as the background of every tile.
        GradientDrawable backshape = new GradientDrawable();
        backshape.setCornerRadius (10);
        backshape.setColor(ContextCompat.getColor(this, R.color.neutral_300));

        for (int cq = 0; cq < maxSeats; cq++) {
            final int seatIndex = cq;
            seatViews[cq] = new LinearLayout(this);
            seatViews[cq].setBackground(backshape);
            seatViews[cq].setGravity(Gravity.CENTER);
            seatViews[cq].setClipToOutline(true);
            // onTouch consumes the events, so the click listener is reached only through onTouch
            // calling performClick on a short tap.
            seatViews[cq].setOnTouchListener(this);
            seatViews[cq].setTag(100 + cq);
            seatViews[cq].setElevation(10);
            seatViews[cq].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveSeatPopup(seatViews[seatIndex]);
                }
            });
            seatLabels[cq] = new TextView(this);
            seatLabels[cq].setText("" + (cq+1));
            seatLabels[cq].setTextSize(16);
            seatLabels[cq].setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            seatViews[cq].addView(seatLabels[cq]);
        }
    }


    /**
     * Clears the canvas and re-adds the first seatCount pool views at the active template's stored
     * positions, converted back to pixels. Clearing first matters because a view already attached
     * to the canvas cannot be added again. The list must hold numeric strings and at most maxSeats
     * pairs, since each entry is parsed and indexes seatViews.
     */
    public void redrawSeats() {
        canvas.removeAllViews();
        RelativeLayout.LayoutParams p;

        if (templateIndex == 1)
            seatCount = GlobalVar.currentClass.templateCoordinates1.size();
        else
            seatCount = GlobalVar.currentClass.templateCoordinates2.size();

        for (int q = 0; q < seatCount; q++){
            p = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
            // Inverse of the save conversion: large seats multiply by scale, small seats also
            // divide by 1.5, e.g. stored 930 at scale 2 gives 930 x 2 / 1.5 = 1240 px.
            if (useLargeIcons) {
                if (templateIndex == 1) {
                    p.leftMargin = (int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(q).get(0)) * scale);
                    p.topMargin = (int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(q).get(1)) * scale);
                } else {
                    p.leftMargin = (int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(q).get(0)) * scale);
                    p.topMargin = (int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(q).get(1)) * scale);
                }
            } else {
                if (templateIndex == 1) {
                    p.leftMargin = (int) ((Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(q).get(0)) * scale) / 1.5);
                    p.topMargin = (int) ((Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(q).get(1)) * scale) / 1.5);
                } else {
                    p.leftMargin = (int) ((Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(q).get(0)) * scale) / 1.5);
                    p.topMargin = (int) ((Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(q).get(1)) * scale) / 1.5);
                }
            }

            canvas.addView(seatViews[q], p);

            // Grows the canvas height whenever a seat's bottom plus one gap passes it, so low
            // seats stay reachable by scrolling; e.g. top 1800, height 120, gap 20 need 1940 >
            // 1820. It checks the layout param height and never reduces it.
            int needed = p.topMargin + seatHeight + seatSpacing;
            if (needed > canvas.getLayoutParams().height) {
                LayoutParams cp = canvas.getLayoutParams();
                cp.height = needed;
                canvas.setLayoutParams(cp);
            }
        }
    }

    /**
     * Lets the user pick a per-row count and a total from popup menus and, on OK, replaces the
     * active template with a grid of that shape, then saves and redraws it.
     */
    public void showSeatSetupDialog() {
        final LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout countRow = new LinearLayout(this);
        countRow.setOrientation(LinearLayout.HORIZONTAL);
        countRow.setPadding(padding, padding, padding, padding);

        TextView countLabel = new TextView(this);
        countLabel.setText(getString(R.string.total_number));
        countLabel.setTextSize(18);
        countLabel.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        countLabel.setPadding(padding, padding, padding, padding);

        final TextView countValue = new TextView(this);
        countValue.setText(getString(R.string.select));
        countValue.setTextSize(18);
        countValue.setTextColor(ContextCompat.getColor(this, R.color.text_contrast));
        countValue.setPadding(padding, padding, padding, padding);
        countValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeatCountMenu(countValue, countValue);
            }
        });

        countRow.addView(countLabel);
        countRow.addView(countValue);

        LinearLayout rowRow = new LinearLayout(this);
        rowRow.setOrientation(LinearLayout.HORIZONTAL);
        rowRow.setPadding(padding, padding, padding, padding);

        TextView rowLabel = new TextView(this);
        rowLabel.setText(getString(R.string.per_row) + ":");
        rowLabel.setTextSize(18);
        rowLabel.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        rowLabel.setPadding(padding, padding, padding, padding);

        final TextView rowValue = new TextView(this);
        rowValue.setText(getString(R.string.select));
        rowValue.setTextSize(18);
        rowValue.setTextColor(ContextCompat.getColor(this, R.color.text_contrast));
        rowValue.setPadding(padding, padding, padding, padding);
        rowValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRowsMenu(rowValue, rowValue);
            }
        });

        rowRow.addView(rowLabel);
        rowRow.addView(rowValue);
        container.addView(rowRow);
        container.addView(countRow);

        // RESET GLOBALS TO ZERO VALUE BEFORE STARTING SELECTED SETTING
        pendingSeatCount = 0;
        seatsPerRow = 0;

        AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
        builder0.setTitle(getString(R.string.seat_setup));
        builder0.setView(container);
        builder0.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing happens unless both menus were used, because both values start
                        // at zero.
                        if (seatsPerRow > 0 && pendingSeatCount > 0) {
                            seatCount = pendingSeatCount;
                            int el = (int)(20 * scale);
                            canvas.removeAllViews();

                            // Rows round up: 10 seats at 4 per row give 2 full rows and 1 partial,
                            // so rows = 3.
                            int rows = seatCount / seatsPerRow;

                            if (seatCount % seatsPerRow > 0) rows++;
                            int grid = seatsPerRow * (seatWidth + seatSpacing);
                            int xAdd;
                            // xAdd centres the grid: when the viewport is narrower than the canvas
                            // it centres within the viewport if the grid fits, else starts 10 px
                            // in; otherwise it centres on the canvas. Example: 6 per row of 100 px
                            // seats with 20 px gaps make grid 720, so a 1080 px viewport gives
                            // xAdd 180.
                            if (verticalScroll.getWidth() < canvas.getWidth()) {
                                if (grid < verticalScroll.getWidth())
                                    xAdd = (verticalScroll.getWidth() - grid) / 2;
                                else
                                    xAdd = 10;
                            } else {
                                xAdd = (canvas.getWidth() - grid) / 2;
                            }

                            RelativeLayout.LayoutParams p;
                            for (int cq = 0; cq < seatCount; cq++) {
                                int rad = cq / seatsPerRow;
                                int coll = cq % seatsPerRow;

                                p = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                                p.leftMargin = (coll * (seatWidth + seatSpacing)) + xAdd + seatSpacing;
                                // Rows count up from the bottom: with 3 rows, seat index 0 (rad 0)
                                // gets (3 - 0 - 1) rows of offset and lands in the bottom row,
                                // while index 9 (rad 2) sits 20 dp from the canvas top; within a
                                // row seats run left to right.
                                p.topMargin = ((rows - rad - 1) * (seatHeight + seatSpacing)) + el;
                                canvas.addView(seatViews[cq], p);
                            }

                            countValue.setText(" " + seatCount);

                            // The grid exists only as layout params until saved; saveTemplate
                            // stores it and redrawSeats then re-places the seats from the stored,
                            // truncated values.
                            saveTemplate();

                            redrawSeats();

                            // Posted to the main thread's queue 250 ms later, so the scroll back
                            // to the left edge runs after this click handling has returned.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    horizontalScroll.smoothScrollTo(0, 0);
                                }
                            }, 250);
                        }
                    }
                });
        builder0.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder0.show();
    }

    /**
     * Rebuilds the active template from the current margins of every shown seat except index sa,
     * writes it to Firebase in saveTemplate's format, then redraws. Later seats shift down one
     * pool index and so take the next lower number, e.g. removing index 2 of 5 keeps 0, 1, 3, 4,
     * drawn as seats 1 to 4; unsaved drags of the others are kept since positions are read from
     * the views.
     */
    public void removeSeat(int sa) {
        if (templateIndex == 1)
            GlobalVar.currentClass.templateCoordinates1 = new ArrayList<List<String>>();
        else
            GlobalVar.currentClass.templateCoordinates2 = new ArrayList<List<String>>();

        String query = " ,";
        for (int cq = 0; cq < seatCount; cq++) {
            if (cq != sa) {

                List<String> xy = new ArrayList<>();
                RelativeLayout.LayoutParams lph = (RelativeLayout.LayoutParams) seatViews[cq].getLayoutParams();
                if (useLargeIcons) {
                    query += (lph.leftMargin / scale) + ",";
                    query += (lph.topMargin / scale) + ",";
                    xy.add("" + (int)(lph.leftMargin / scale));
                    xy.add("" + (int)(lph.topMargin / scale));
                } else {
                    query += (lph.leftMargin * 1.5 / scale) + ",";
                    query += (lph.topMargin * 1.5 / scale) + ",";
                    xy.add("" + (int) (lph.leftMargin * 1.5 / scale));
                    xy.add("" + (int) (lph.topMargin * 1.5 / scale));
                }

                // ADD COORDINATES TO GLOBAL AND WRITE TO FIREBASE
                if (templateIndex == 1)
                    GlobalVar.currentClass.templateCoordinates1.add(xy);
                else
                    GlobalVar.currentClass.templateCoordinates2.add(xy);
            }
        }

        query += " ";
        database.getReference("users/" + auth.getUid() + "/settings/" +
                "template" + templateIndex).setValue(query);
        redrawSeats();
    }

    /**
     * Replaces the active template list with one pair per shown seat, read from its current
     * margins, and writes the same positions to users/<uid>/settings/template1 or template2. The
     * list keeps values truncated to int while the string keeps the fraction.
     */
    public void saveTemplate() {
        if (templateIndex == 1)
            GlobalVar.currentClass.templateCoordinates1 = new ArrayList<List<String>>();
        else
            GlobalVar.currentClass.templateCoordinates2 = new ArrayList<List<String>>();

        // The stored string starts with " ," then lists x,y, per seat and ends with a space; large
        // seats at scale 2 with margins 300,400 and 100,50 px give " ,150.0,200.0,50.0,25.0, ".
        String query = " ,";
        for (int cq = 0; cq < seatCount; cq++) {
            List<String> xy = new ArrayList<>();

            RelativeLayout.LayoutParams lph = (RelativeLayout.LayoutParams) seatViews[cq].getLayoutParams();
            // Divides by scale to get dp, and small seats multiply by 1.5 first so both sizes
            // share the large-seat unit; a small seat at 201 px, scale 2, gives 150.75 in the
            // string and "150" in the list.
            if (useLargeIcons) {
                query += (lph.leftMargin / scale) + ",";
                query += (lph.topMargin / scale) + ",";
                xy.add("" + (int)(lph.leftMargin / scale));
                xy.add("" + (int)(lph.topMargin / scale));
            } else {
                query += (lph.leftMargin * 1.5 / scale) + ",";
                query += (lph.topMargin * 1.5 / scale) + ",";
                xy.add("" + (int)(lph.leftMargin * 1.5 / scale));
                xy.add("" + (int)(lph.topMargin * 1.5 / scale));
            }

            // ADD COORDINATES TO GLOBAL AND WRITE TO FIREBASE
            if (templateIndex == 1)
                GlobalVar.currentClass.templateCoordinates1.add(xy);
            else
                GlobalVar.currentClass.templateCoordinates2.add(xy);
        }

        query += " ";
        // setValue overwrites the whole stored string for this template on every save.
        database.getReference("users/" + auth.getUid() + "/settings/" +
                "template" + templateIndex).setValue(query);
    }

    /**
     * After 250 ms, scrolls the vertical scroll view so the bottom of the highest-numbered seat
     * falls within the viewport. The loop counts up to seatCount, so lastSeatIndex ends equal to
     * seatCount, or 0 when there are no seats, in which case nothing scrolls.
     */
    public void scrollToLastSeat() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // FIND THE LAST SEAT
                int lastSeatIndex = 0;
                for (int cq = 0 ; cq < seatCount; cq++) {
                    lastSeatIndex++;
                }

                // MOVE LAST SEAT INTO VIEW IF NECESSARY
                int scrView = verticalScroll.getHeight();
                if (lastSeatIndex > 0) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) seatViews[lastSeatIndex - 1].getLayoutParams();
                    // addInt is how far the seat's bottom lies past one viewport height from the
                    // canvas top, ignoring the current scroll; e.g. top 1700, height 120, viewport
                    // 1500 scroll to 320 plus padding. It only scrolls when the value is positive.
                    int addInt = lp.topMargin + seatHeight - scrView;
                    if (addInt > 0) {
                        verticalScroll.smoothScrollTo(0, addInt + padding);
                    }
                }
            }
        }, 250);
    }

    // WHEN CLICK COLUMNS OR ROWS
    public void showRowsMenu (View v, TextView tview) {
        // Items show 4 through 15 with ids 0 to 11, so adding 4 back to the id recovers the chosen
        // number, which goes into seatsPerRow and is echoed in the dialog.
        final TextView holder = tview;
        PopupMenu pm = new PopupMenu(this, v);
        for(int cq = 4; cq < 16; cq++)
            pm.getMenu().add(Menu.NONE, cq - 4, Menu.NONE, "" + cq);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                seatsPerRow = 4 + item.getItemId();
                holder.setText(" " + seatsPerRow);
                return true;
            }
        });
        pm.show();
    }

    /**
     * Builds a full-screen help panel, hidden at first, that any tap dismisses; helpVisible
     * mirrors its visibility so the menu action can toggle it. Phones and "stablet" devices get
     * smaller text and padding.
     */
    public void createHelpOverlay() {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        TextView hv = new TextView(this);
        hv.setText(getString(R.string.help_questions_11));
        hv.setTextColor(Color.WHITE);

        int tscale = (int)(10 * scale);
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            hv.setTextSize(14);
            hv.setPadding(tscale, tscale * 6, tscale, tscale * 1);
        } else {
            hv.setTextSize(16);
            hv.setPadding(tscale * 4, tscale * 6, tscale * 4, tscale * 4);
        }

        helpOverlay = new LinearLayout(this);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setBackgroundColor(getResources().getColor(R.color.help_overlay));

        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOverlay.setVisibility(View.GONE);
                helpVisible = false;
            }
        });

        helpOverlay.addView(hv);
        helpOverlay.setVisibility(View.GONE);
        addContentView(helpOverlay, llp);
    }

    // SEAT COUNT MENU, AT MOST 180 ENTRIES
    public void showSeatCountMenu (View v, TextView tview) {
        // Item ids run from 0 and the value shown is id + 1, so the pick becomes pendingSeatCount
        // = id + 1; with maxSeats 200, upper becomes 180.
        final TextView holder = tview;
        PopupMenu pm = new PopupMenu(this, v);
        int upper = maxSeats;
        if (180 <= maxSeats) upper = 180;
        for (int cq = 0; cq < upper; cq++)
            pm.getMenu().add(Menu.NONE, cq, Menu.NONE, "" + (cq + 1));
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                pendingSeatCount = 1 + item.getItemId();
                holder.setText(" " + pendingSeatCount);
                return true;
            }
        });
        pm.show();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Drags a seat by keeping the offset between the finger's raw screen position and the
        // seat's margins fixed. Raw coordinates are used, so the offset captured on ACTION_DOWN
        // absorbs the scroll position and where the canvas sits on screen.
        int maxWidth = canvas.getWidth();
        int maxHeight = canvas.getHeight();
        int X = (int)event.getRawX(), Y = (int)event.getRawY();
        RelativeLayout.LayoutParams lpv = (RelativeLayout.LayoutParams) v.getLayoutParams();

        // Leaves the event unconsumed when any margin is negative or larger than the canvas size.
        if (lpv.leftMargin < 0 || lpv.rightMargin > maxWidth ||
                lpv.topMargin < 0 || lpv.bottomMargin > maxHeight)
            return false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // Example: a seat at left 400 touched at raw X 600 gives offset 200; moving the
                // finger to 650 puts the margin at 450.
                dragOffsetX = X - lp.leftMargin;
                dragOffsetY = Y - lp.topMargin;
                v.bringToFront();
                // Stops the horizontal scroll view, and through the standard ViewGroup propagation
                // its parents including the vertical scroll view, from intercepting the rest of
                // the gesture.
                horizontalScroll.requestDisallowInterceptTouchEvent(true);
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            // Extra pointers are consumed without changing the drag.
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                return true;
            case MotionEvent.ACTION_UP:
                // A short movement counts as a click
                float distance = distance(downX, downY, event.getRawX(), event.getRawY());
                // Converts the movement to dp: 10 px at scale 2 is 5, below 6, so it counts as a
                // tap and opens the remove popup.
                float threshold = distance / scale;
                if (threshold < 6) v.performClick();
                return true;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // Each axis is checked on its own: a move is applied only if the new margin stays
                // strictly between 0 and the canvas size minus the seat size, so at an edge the
                // seat stops on that axis but still follows the other.
                if (X - dragOffsetX > 0 && X - dragOffsetX < maxWidth - seatWidth)
                    layoutParams.leftMargin = X - dragOffsetX;
                if (Y - dragOffsetY > 0 && Y - dragOffsetY < maxHeight - seatHeight)
                    layoutParams.topMargin = Y - dragOffsetY;
                // Only the view moves here; the position reaches the template lists when a save
                // runs.
                v.setLayoutParams(layoutParams);
                return true;
            default:
                canvas.invalidate();
                return false;
        }
    }

    /**
     * Offers a single remove item; the tag minus 100 gives the pool index, which equals the seat's
     * position in the active template.
     */
    public void showRemoveSeatPopup(View v) {
        PopupMenu pm = new PopupMenu(this, v);
        pm.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.remove_seat));
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                removeSeat(((Integer)v.getTag()) - 100);
                return true;
            }
        });
        pm.show();
    }

    /**
     * Euclidean distance in pixels between the two points; onTouch converts it to dp.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return distanceInPx;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The help flag defaults to true and is cleared with a synchronous commit as soon as the
        // overlay is shown, so it appears once.
        if (prefs.getBoolean("seatingTemplateHelp", true)) {
            helpVisible = true;
            helpOverlay.setVisibility(View.VISIBLE);
            prefsEditor.putBoolean("seatingTemplateHelp", false);
            prefsEditor.commit();
        }
        // Scrolls to the last seat only on the first start, not on every return to the activity.
        if (firstStart) {
            scrollToLastSeat();
            firstStart = false;
        }
    }

    // Save the current template coordinates
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Drags made since the last save are written to the template list and Firebase whenever
        // the system saves the activity's state.
        super.onSaveInstanceState(savedInstanceState);
        saveTemplate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_seats, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints the three menu icons with the text colour; the items must exist in menu_seats,
        // since findItem returns null otherwise.
        MenuItem x = menu.findItem(R.id.action_seats);
        MenuItem y = menu.findItem(R.id.action_help);
        MenuItem z = menu.findItem(R.id.action_copy_template);

        Drawable xIcon = x.getIcon();
        xIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_primary), PorterDuff.Mode.MULTIPLY);
        Drawable yIcon = y.getIcon();
        yIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_primary), PorterDuff.Mode.MULTIPLY);
        Drawable zIcon = z.getIcon();
        zIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_primary), PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button saves and finishes the same way back does; other items toggle the help
        // overlay, open the seat setup dialog or open the copy dialog, and every case passes on to
        // super.
        int id = item.getItemId();
        if (id != android.R.id.home) {
            switch (item.getItemId()) {
                case R.id.action_help:
                    if (helpVisible) {
                        helpVisible = false;
                        helpOverlay.setVisibility(View.GONE);
                    } else {
                        helpVisible = true;
                        helpOverlay.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.action_seats:
                    showSeatSetupDialog();
                    break;
                case R.id.action_copy_template:
                    showCopyTemplateDialog();
                    break;
            }
        } else {
            saveTemplate();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
