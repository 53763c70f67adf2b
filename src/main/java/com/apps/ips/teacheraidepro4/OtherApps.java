/*
 * Builds a screen in code listing five companion apps as tappable cards under a white toolbar;
 * tapping a card opens that app's store page. Two intent extras steer it: "market" picks the URI
 * scheme in each click handler, and "deviceType" decides whether the screen is held in portrait.
 * The screen's width in dp sets the card width and whether the cards sit in one column or two.
 * Card parts live in parallel arrays indexed 0 to 4, so one index ties together a card's icon,
 * title, summary, click target and position.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import base.BaseActivity;
import androidx.core.graphics.Insets;
import androidx.core.content.ContextCompat;

public class OtherApps extends BaseActivity {
    
    public int margin, screenWidth, screenHeight;
    public float density;
    /**
     * Both come from the starting intent's extras and must be present: onCreate calls equals on
     * deviceType and every click handler switches on marketName.
     */
    public String marketName, deviceType;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Resolved once and used only as the pressed-state background of each card's clickable
        // row.
        TypedValue mTypedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, mTypedValue, true);

        Bundle extras;
        extras = getIntent().getExtras();
        marketName = extras.getString("market");
        density = getResources().getDisplayMetrics().density;

        deviceType = extras.getString("deviceType");
        // Only devices tagged "ltablet" or "mtablet" may rotate; every other deviceType is held in
        // portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // At density 2.0 this is 10 px. The single column uses it as side and bottom padding, and
        // the two-column block uses twice it.
        margin = (int) (5 * density);

        //determine screen size
        Display display = getWindowManager().getDefaultDisplay();
        // getSize reports pixels, and dividing by density gives dp: 1080 px at 2.625 is 411 dp,
        // under both the 500 and 900 dp cut-offs below.
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        int dpWidth = (int) (screenWidth/density);

        // The ScrollView holds just scrollLayout, which receives either the stacked cards or the
        // two-column block.
        ScrollView mainLayout = new ScrollView(this);
        mainLayout.setScrollbarFadingEnabled(false);

        final LinearLayout scrollLayout = new LinearLayout(this);
        LinearLayout.LayoutParams scrollLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollLayout.setLayoutParams(scrollLayoutParams);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);
        scrollLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollLayout.setPadding(margin,0,margin,margin);
        // Lets children, such as the elevated cards' shadows, draw into the padding instead of
        // being clipped.
        scrollLayout.setClipToPadding(false);

        final LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        final Toolbar myToolbar = new Toolbar(this);
        // setSupportActionBar must run before getSupportActionBar, which otherwise has no bar to
        // return.
        setSupportActionBar(myToolbar);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.other_text));
        // Gives the toolbar a top margin equal to the reported system-bar inset, so it clears the
        // status bar area.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, windowInsets) -> applyTopInset(v, windowInsets));

        baseLayout.addView(myToolbar);
        baseLayout.addView(mainLayout);

        mainLayout.addView(scrollLayout);

        // In day mode only, the light-status-bar flag makes the status icons dark so they show on
        // the white bar set below. In night mode the flags are left as they were.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |=  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));

        //arg1, arg2 should match number of rows.
        final LinearLayout[] appViews = new LinearLayout[6];
        // Parallel per-card arrays: the loop fills indexes 0 to 4 and every later block uses those
        // same indexes, so a new card needs an entry in each block.
        final LinearLayout[] leftRows = new LinearLayout[6];
        final LinearLayout[] rightRows = new LinearLayout[6];
        final TextView[] titleText = new TextView[6];
        final TextView[] bodyText = new TextView[6];
        final ImageView[] icon = new ImageView[6];
        final TextView[] blankText = new TextView[6];

        // Sizes are dp turned into pixels: at density 2.0 a row is 260 px high and a card 600 px
        // wide, or 800 px when the screen is wider than 500 dp.
        int iconPadding = (int) (10 * density);
        int appViewHeight = (int) (130 * density);
        int appViewWidth = (int) (300 * density);

        if (dpWidth > 500) {
            appViewWidth = (int) (400 * density);
        }

        //arg should match number of rows.
        //change the arrays in the following statement.
        for (int i=0; i<5; i++) {

            // Each card nests as appViews[i], then the horizontal leftRows[i], then icon[i] beside
            // rightRows[i], which stacks titleText[i] over bodyText[i]. Only leftRows[i] receives
            // a click listener.
            appViews[i] = new LinearLayout(this);
            appViews[i].setBackgroundResource(R.drawable.other_app_shadow);
            // MULTIPLY tints the shadow drawable toward shadowgrey while keeping its shading.
            appViews[i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.shadowgrey), PorterDuff.Mode.
                    MULTIPLY);
            appViews[i].setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams appParams =
                    new LinearLayout.LayoutParams(appViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            appViews[i].setLayoutParams(appParams);
            // setElevation takes pixels, so this is 5 px at any density.
            appViews[i].setElevation(5);

            leftRows[i] = new LinearLayout(this);
            leftRows[i].setOrientation(LinearLayout.HORIZONTAL);
            leftRows[i].setGravity(Gravity.CENTER_VERTICAL);
            // The row fixes the card's height at 130 dp; the outer card only wraps it.
            LinearLayout.LayoutParams leftParams =
                    new LinearLayout.LayoutParams(appViewWidth, appViewHeight);
            leftRows[i].setLayoutParams(leftParams);
            leftRows[i].setClickable(true);
            // The theme's selectable background gives pressed feedback on the clickable row.
            leftRows[i].setBackgroundResource(mTypedValue.resourceId);

            rightRows[i] = new LinearLayout(this);
            rightRows[i].setOrientation(LinearLayout.VERTICAL);
            rightRows[i].setGravity(Gravity.CENTER_VERTICAL);

            // A single-space line at 14 sp, placed as a vertical gap before cards.
            blankText[i] = new TextView(this);
            blankText[i].setText(" ");
            blankText[i].setTextSize(14);

            titleText[i] = new TextView(this);
            titleText[i].setTextSize(20);
            titleText[i].setTextColor(ContextCompat.getColor(this, R.color.titleColor1));

            bodyText[i] = new TextView(this);
            bodyText[i].setTextSize(16);
            bodyText[i].setTextColor(ContextCompat.getColor(this, R.color.subtitleColor6));
            bodyText[i].setPadding(iconPadding,iconPadding,iconPadding,iconPadding);

            icon[i] = new ImageView(this);
            icon[i].setPadding(iconPadding,iconPadding,iconPadding,iconPadding);

            leftRows[i].addView(icon[i]);
            leftRows[i].addView(rightRows[i]);

            rightRows[i].addView(titleText[i]);
            rightRows[i].addView(bodyText[i]);

            appViews[i].addView(leftRows[i]);
        }

        //arg should match rows above.
        leftRows[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //choose appropriate link depending on market.
                Uri uri = Uri.parse("");
                switch (marketName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.rubricscorer3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.rubricscorer2");
                        break;
                }
                Intent goToMarket;
                goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });

        //arg should match rows above.
        leftRows[1].setOnClickListener(new View.OnClickListener() {
            // Second card, matching the class planner icon and strings set below.
            @Override
            public void onClick(View v) {
                //choose appropriate link depending on market.
                Uri uri = Uri.parse("");
                //choose appropriate link depending on market.
                switch (marketName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.classplanner2");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.classplanner2");
                        break;
                }
                Intent goToMarket;
                goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });

        //arg should match rows above.
        leftRows[2].setOnClickListener(new View.OnClickListener() {
            // Third card, matching the random student icon and strings.
            @Override
            public void onClick(View v) {
                //choose appropriate link depending on market.
                Uri uri = Uri.parse("");
                //choose appropriate link depending on market.
                switch (marketName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.randomstudent3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.randomstudent3");
                        break;
                }
                Intent goToMarket;
                goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });

        //arg should match rows above.
        leftRows[3].setOnClickListener(new View.OnClickListener() {
            // Fourth card, matching the notes icon and strings.
            @Override
            public void onClick(View v) {
                //choose appropriate link depending on market.
                Uri uri = Uri.parse("");
                //choose appropriate link depending on market.
                switch (marketName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.teachernotes3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.teachernotes3");
                        break;
                }
                Intent goToMarket;
                goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });

        //arg should match rows above.
        leftRows[4].setOnClickListener(new View.OnClickListener() {
            // Fifth card, matching the to-do icon and task tracker strings.
            @Override
            public void onClick(View v) {
                //choose appropriate link depending on market.
                Uri uri = Uri.parse("");
                //choose appropriate link depending on market.
                switch (marketName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.dailytasktracker3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.dailytasktracker3");
                        break;
                }
                Intent goToMarket;
                goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });

        //add icon images. arg should match rows above.
        icon[0].setImageResource(R.drawable.ic_rubric);
        icon[1].setImageResource(R.drawable.ic_class_planner);
        icon[2].setImageResource(R.drawable.ic_random_student);
        icon[3].setImageResource(R.drawable.ic_notes);
        icon[4].setImageResource(R.drawable.ic_to_do);

        //add title text. arg should match rows above.
        titleText[0].setText("  " + getString(R.string.rubric_scorer_text));
        titleText[1].setText("  " + getString(R.string.class_planner_text));
        titleText[2].setText("  " + getString(R.string.random_student_text));
        titleText[3].setText("  " + getString(R.string.teacher_notes_text));
        titleText[4].setText("  " + getString(R.string.task_tracker_text));

        //add body text. arg should match rows above.
        bodyText[0].setText(getString(R.string.rubric_scorer_summary));
        bodyText[1].setText(getString(R.string.class_planner_summary));
        bodyText[2].setText(getString(R.string.random_student_summary));
        bodyText[3].setText(getString(R.string.teacher_notes_summary));
        bodyText[4].setText(getString(R.string.task_tracker_summary));

        // This two-column block is used only on screens wider than 900 dp. leftLayout and
        // rightLayout sit side by side, centred in centralLayout, and rightLayout gets 20 dp left
        // and bottom padding against 10 dp on its other sides.
        int rightLayoutPadding = (int) (10 * density);
        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setPadding(rightLayoutPadding*2, rightLayoutPadding, rightLayoutPadding, rightLayoutPadding*2);
        rightLayout.setClipToPadding(false);
        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setPadding(rightLayoutPadding, rightLayoutPadding, rightLayoutPadding, rightLayoutPadding);
        leftLayout.setClipToPadding(false);
        LinearLayout centralLayout = new LinearLayout(this);
        centralLayout.setOrientation(LinearLayout.HORIZONTAL);
        centralLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        centralLayout.setPadding(margin*2,margin*2,margin*2,margin*2);
        centralLayout.addView(leftLayout);
        centralLayout.addView(rightLayout);



        // Above 900 dp, cards 0 and 1 fill the left column and cards 2 to 4 the right, with one
        // spacer above the block; otherwise all five stack in order with a spacer before each. A
        // 1280 px screen at density 1.0 is 1280 dp and takes two columns.
        if (dpWidth > 900) {
            scrollLayout.addView(blankText[0]);
            leftLayout.addView(appViews[0]);
            leftLayout.addView(blankText[1]);
            leftLayout.addView(appViews[1]);
            rightLayout.addView(appViews[2]);
            rightLayout.addView(blankText[2]);
            rightLayout.addView(appViews[3]);
            rightLayout.addView(blankText[3]);
            rightLayout.addView(appViews[4]);
            scrollLayout.addView(centralLayout);
        } else {
            scrollLayout.addView(blankText[0]);
            scrollLayout.addView(appViews[0]);
            scrollLayout.addView(blankText[1]);
            scrollLayout.addView(appViews[1]);
            scrollLayout.addView(blankText[2]);
            scrollLayout.addView(appViews[2]);
            scrollLayout.addView(blankText[3]);
            scrollLayout.addView(appViews[3]);
            scrollLayout.addView(blankText[4]);
            scrollLayout.addView(appViews[4]);
        }

        // The whole tree is built first; baseLayout holds the toolbar above the ScrollView.
        setContentView(baseLayout);
    }

    /**
     * Returning true shows the inflated menu_other_apps items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_other_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home id comes from the up arrow enabled in onCreate and closes this screen; the item
        // still goes on to the superclass handler.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the view's top margin to the status-bar inset statusBars.top. The cast holds because the
     * toolbar sits in a LinearLayout, whose layout params extend MarginLayoutParams.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        // systemBars covers the status and navigation bars; only its top value is applied.
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", "" + statusBars.top);
        Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = statusBars.top;
        v.setLayoutParams(mlp);
        // CONSUMED keeps these insets from being passed on to the toolbar's child views.
        return WindowInsetsCompat.CONSUMED;
    }
}
