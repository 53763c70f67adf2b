/*
 * Screen that lists up to six bulleted notes from string resources below a white toolbar, with an
 * optional link to a keyboard's store page. onCreate reads deviceType, scale and market from the
 * launching intent and uses them to choose the orientation lock, padding, font size and which rows
 * appear. getExtras, deviceType and market are used without null checks, so the launching intent
 * must supply them. The view tree is a vertical layout holding the toolbar above a ScrollView, and
 * the ScrollView holds the rows. The toolbar's Up button finishes the activity.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class WhatsNew extends AppCompatActivity {

    // Push the toolbar below the status bar
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", systemBars.top + "");
        Log.e("TAP4", insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + "");
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = systemBars.top;
        view.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    // Vars
    public float scale;
    public int screenWidth, screenHeight;
    /**
     * Sizes the three parallel arrays, where index i of rows, bullets and messages forms one note
     * row. The fill-in code below addresses indices 0 to 5 directly, so any value under 6 would
     * throw there.
     */
    public int rowCount=6;
    public TextView[] messages=new TextView[rowCount];
    public TextView[] bullets=new TextView[rowCount];
    public LinearLayout[] rows=new LinearLayout[rowCount];
    public int firstRunNumber;
    public String deviceType, market;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get intent values
        Bundle extras=getIntent().getExtras();
        firstRunNumber=extras.getInt("firstRunNumber");
        deviceType=extras.getString("deviceType");
        // Pixels per dp, as supplied by the caller; every margin below is a multiple of it.
        scale=extras.getFloat("scale");
        market=extras.getString("market");

        if ((!deviceType.equals("ltablet"))&&(!deviceType.equals("mtablet")))
        {
            // Portrait only unless the device type is ltablet or mtablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Get screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        Point size=new Point();
        // Gives the display size in pixels, which later decides how wide each row is.
        display.getSize(size);
        screenWidth=size.x;
        screenHeight=size.y;
        // Base spacing in pixels; at scale 2.0 this is 10, so rows get padding of 20 and the first
        // row a top padding of 40.
        int margin=(int)(5*scale);

        // full scroller
        ScrollView scroller=new ScrollView(this);
        ViewGroup.LayoutParams layoutParamsScroller=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scroller.setLayoutParams(layoutParamsScroller);

        // Main vertical linear layout
        LinearLayout linear=new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        linear.setGravity(Gravity.TOP|Gravity.CENTER);

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.whats_new));
        // Insets are delivered once the toolbar is attached, so the margin is set then rather than
        // here.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, WhatsNew::applyTopInset);
        linear.addView(toolbar);

        // Keeps only the night bits of uiMode. Dark status-bar icons are requested only when night
        // mode is explicitly off, because the bar is painted white just below. An undefined mode
        // keeps the default icons.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
            // Night mode is not active, so set the Status Bar icons to Light Mode colors
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));

        int dialogWidth;
        // In portrait, rows take 90% of the width, so 1080 pixels gives 972. In landscape or on a
        // square screen they take half, so 2400 gives 1200.
        if (screenWidth<screenHeight)
        {
            dialogWidth=(int)(screenWidth*.9);
        }
        else
        {
            dialogWidth=screenWidth / 2;
        }

        // Vertical linear layout for main dialog
        LinearLayout message=new LinearLayout(this);
        message.setOrientation(LinearLayout.VERTICAL);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        ViewGroup.LayoutParams layoutParams3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        message.setLayoutParams(layoutParams3);
        // Elevation is given in pixels here, not scaled by density.
        message.setElevation(5);

        // Text for messages
        int messageFontSize;
        // Phone and stablet get 15sp. Every other type, including unknown strings, gets 18sp.
        if ((deviceType.equals("phone"))||(deviceType.equals("stablet"))){messageFontSize=15;} else {messageFontSize=18;}

        // Set up main dialog
        for (int i=0;i<rowCount;i++)
        {
            rows[i]=new LinearLayout(this);
            rows[i].setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams layoutParams4=new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            rows[i].setLayoutParams(layoutParams4);
            rows[i].setGravity(Gravity.TOP|Gravity.START);
            // The first row gets double top padding to stand off from the toolbar; the rest are
            // padded evenly.
            if (i==0){rows[i].setPadding(margin * 2, margin * 4, margin * 2, margin * 2);}
            else{rows[i].setPadding(margin*2, margin*2, margin*2, margin*2);}

            bullets[i]=new TextView(this);
            bullets[i].setTextSize(messageFontSize);
            bullets[i].setText(" \u2022 ");
            messages[i]=new TextView(this);
            messages[i].setTextSize(messageFontSize);
            bullets[i].setTextColor(ContextCompat.getColor(this, R.color.myBlack));
            messages[i].setTextColor(ContextCompat.getColor(this, R.color.myBlack));
            rows[i].addView(bullets[i]);
            rows[i].addView(messages[i]);
            message.addView(rows[i]);
        }

        // Fill in the text for the messages, but don't show if it is blank
        if (!getString(R.string.whats_new_1).equals(""))
        {
            messages[0].setText(getString(R.string.whats_new_1) + "\n");
        }
        else
        {
            rows[0].setVisibility(LinearLayout.GONE);
        }
        if (!getString(R.string.whats_new_2).equals(""))
        {
            messages[1].setText(getString(R.string.whats_new_2) + "\n");
        }
        else
        {
            rows[1].setVisibility(LinearLayout.GONE);
        }
        if (!getString(R.string.whats_new_3).equals(""))
        {
            messages[2].setText(getString(R.string.whats_new_3) + "\n");
        }
        else
        {
            rows[2].setVisibility(LinearLayout.GONE);
        }
        if (!getString(R.string.whats_new_4).equals(""))
        {
            messages[3].setText(getString(R.string.whats_new_4) + "\n");
        }
        else
        {
            rows[3].setVisibility(LinearLayout.GONE);
        }
        if (!getString(R.string.whats_new_5).equals(""))
        {
            messages[4].setText(getString(R.string.whats_new_5) + "\n");
        }
        else
        {
            rows[4].setVisibility(LinearLayout.GONE);
        }
        // The sixth note appears only when market is exactly "Google" and its string is not empty;
        // any other market hides it.
        if (market.equals("Google")) {
            if (!getString(R.string.whats_new_6).equals("")) {
                messages[5].setText(getString(R.string.whats_new_6) + "\n");
            } else {
                rows[5].setVisibility(LinearLayout.GONE);
            }
        }
        else
        {
            rows[5].setVisibility(LinearLayout.GONE);
        }

        // Play Store link
        TextView install_adjuster=new TextView(this);
        install_adjuster.setText(getString(R.string.install_adjuster));
        install_adjuster.setTextSize(20);
        install_adjuster.setGravity(Gravity.CENTER);
        install_adjuster.setPadding(margin,margin,margin,margin);
        install_adjuster.setTextColor(ContextCompat.getColor(this, R.color.myTeal));

        // Sends an ACTION_VIEW intent with a market: URI, which the device hands to whatever app
        // handles that scheme.
        install_adjuster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open the Play Store page of the Google keyboard
                Uri uri = Uri.parse("market://details?id=com.google.android.inputmethod.latin");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);

            }
        });
        // The link is added for every market except "Amazon".
        if (!market.equals("Amazon")) {
            message.addView(install_adjuster);
        }

        // Show the layout
        scroller.addView(message);
        linear.addView(scroller);
        setContentView(linear);
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.definition_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes this screen; the item is still passed to super afterwards.
        if (item.getItemId()== android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
