/*
 * Builds the settings hub screen entirely in code: a toolbar above a scrolling column of tappable
 * rows, each row starting another settings activity. onCreate first reads the launch extras,
 * because the padding, the orientation lock and the layout choice all depend on them. It then
 * builds each row once and places the rows in one of two arrangements chosen by the screen width
 * in dp: a centered 720dp column of elevated cards with rows paired side by side, or a single
 * full-width list of flat cards. checkPlayServices decides whether the Google services and bulk
 * email rows appear, and applyTopInset pushes the toolbar below the system bars. The options-menu
 * handlers inflate the menu and close the screen from the Up arrow.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Settings2 extends base.BaseActivity {
    /**
     * Opened in onCreate on the "UserDB" preferences file with mode privateMode, which is 0, the
     * value of Context.MODE_PRIVATE.
     */
    public SharedPreferences prefs;
    /**
     * Used as pixels per dp: every dp size in onCreate is multiplied by it, and the pixel width is
     * divided by it to get screenWidthDp. It is read from the launch extras, where a missing key
     * reads as 0f.
     */
    public float scale;
    /**
     * Device class taken from the extras. Only "ltablet" and "mtablet" keep free rotation, and
     * every other value locks the screen to portrait. onCreate calls equals on it, so it must be
     * non-null.
     */
    public String deviceType;
    /**
     * Passed along unchanged as the "market" extra to the bulk email, display, randomizer,
     * subscription, sign-in, other apps and social media screens.
     */
    public String market;
    /**
     * Mode argument for getSharedPreferences; 0 is private mode.
     */
    public int privateMode = 0;
    /**
     * Base text size in sp, set to 12 in onCreate. Row titles use fontSize + 6 (18sp) and
     * subtitles fontSize + 2 (14sp). It is also sent to the subscription screen.
     */
    public int fontSize;
    /**
     * Read from the extras; forwarded only to the display options screen.
     */
    public int currentYear = 0;
    /**
     * Read from the extras in onCreate; a missing key reads as 0.
     */
    public int currentTerm = 0;
    /**
     * Pixel size of the display as reported by Display.getSize in onCreate.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Pixel width divided by scale, truncated to int. It is the value compared with 720 to pick
     * the wide or narrow layout.
     */
    public int screenWidthDp;
    /**
     * Default display of the window manager, kept from onCreate.
     */
    public Display display;
    /**
     * 5dp in pixels, e.g. 10 at scale 2. Used as the side padding of the wide column and the right
     * padding of the sign-in texts.
     */
    public int paddingPx;
    /**
     * Vertical container with the toolbar as its first child and the scroll view as its second. It
     * becomes the content view at the very end of onCreate.
     */
    public LinearLayout rootLayout;


    /**
     * Builds the whole screen in a fixed order: read extras, lock orientation, create root and
     * toolbar, style the status bar, measure the screen, create the scrolling column, build all
     * rows, place them by width, and call setContentView last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the base activity setup before any view or window call below.
        super.onCreate(savedInstanceState);

        // The preferences handle is stored on the field. Nothing else in onCreate reads from it.
        prefs = getSharedPreferences("UserDB", privateMode);

        // getExtras returns null when the launching intent has no extras, so this screen expects
        // to be started with them. Keys that are absent read as 0, 0f or null.
        Bundle extras = getIntent().getExtras();
        // Must be read before paddingPx and every other dp-to-pixel size below, since all of them
        // multiply by scale.
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        // Fixed here rather than taken from the extras, so every row uses the same 18sp titles and
        // 14sp subtitles.
        fontSize = 12;
        market = extras.getString("market");
        currentYear = extras.getInt("currentYear");
        currentTerm = extras.getInt("currentTerm");
        
        // Example: scale 2.0 gives (int)(5 * 2.0) = 10px; a fractional result such as 5 * 1.5 =
        // 7.5 truncates to 7.
        paddingPx = (int) (5 * scale);

        // Any deviceType other than the two tablet values, for example a phone value, falls into
        // this branch and gets portrait only. Tablets keep the orientation policy of the manifest
        // or theme.
        if (!(deviceType.equals("ltablet")||deviceType.equals("mtablet"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);       // Per tutti i TELEFONI
        }


        // Root of the view tree. Children stack top to bottom in the order they are added: toolbar
        // first, then the scroll view.
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Same color as the toolbar and the status bar set below, so the top of the screen reads
        // as one band.
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundSoftLight));


        // 1. Declare the Toolbar
        Toolbar myToolbar = new Toolbar(this);

        // 2. Set it to the Activity
        setSupportActionBar(myToolbar);

        // 3. Now u() will work perfectly
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundSoftLight));
        // These calls reach the toolbar only because setSupportActionBar ran just above, so that
        // order must be kept. Enabling the home-as-up arrow is what later sends android.R.id.home
        // to onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title text comes from the settings string resource.
        getSupportActionBar().setTitle(getString(R.string.settings));


        // Apply the top system inset as the toolbar's top margin
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, insets) -> applyTopInset(v, insets));

        // Adding the toolbar to a LinearLayout gives it LinearLayout.LayoutParams, a subclass of
        // MarginLayoutParams. That is what lets applyTopInset cast and set topMargin.
        rootLayout.addView(myToolbar);


        // Forza chiaro (icone scure)
        final int uiModeNight = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only in day mode: the light-status-bar flag switches the status bar icons to dark so
        // they stay visible on the light background color. In night mode the flags are left
        // untouched.
        if (uiModeNight == Configuration.UI_MODE_NIGHT_NO) {
            // Reading the current flags and ORing in the new one keeps any system UI flags already
            // set on the decor view.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Writes the combined flags back to the decor view.
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // The status bar gets the same soft light color as the toolbar and root layout.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.backgroundSoftLight)); // Impostiamo il colore

        // Adjust for scaling ------------------------------------------------------------------------------------------------------------------
        Point size = new Point();
        // The default display of this window supplies the size used for the layout decision below.
        display = getWindowManager().getDefaultDisplay();
        // getSize fills the Point with the width and height in pixels.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Example: a 1600px width at scale 2.0 gives 800dp. A 1080px width at scale 2.625 gives
        // 411dp (411.4 truncated).
        screenWidthDp = (int) (size.x / scale);

        // The scroll view is the only scrolling container, so both layouts scroll vertically as
        // one piece.
        ScrollView mainScrollView = new ScrollView(this);
        // fillViewport stretches centerLayout to at least the visible height when the content is
        // shorter than the screen.
        mainScrollView.setFillViewport(true);
        // Sits inside the scroll view and holds layoutInternal.
        LinearLayout centerLayout = new LinearLayout(this);
        centerLayout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal centering matters only in the wide case, where layoutInternal is narrower
        // than the screen.
        centerLayout.setGravity(Gravity.CENTER_HORIZONTAL);


        // Layout intermedio per mantenere l'allineamento verticale corretto dei contenuti
        LinearLayout layoutInternal = new LinearLayout(this);
        // Holds either the cards (wide) or linearLayoutb (narrow). In the narrow case it keeps the
        // default parameters of a vertical LinearLayout child: MATCH_PARENT width and WRAP_CONTENT
        // height.
        layoutInternal.setOrientation(LinearLayout.VERTICAL);

        // The test is strict, so exactly 720dp takes the narrow path. Example: 800dp at scale 2
        // fixes the column at 1440px, with 10px of padding on each side, centered by centerLayout.
        if (screenWidthDp>720) {
            int targetWidthPx = (int) (720 * scale);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    targetWidthPx,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            // Width is fixed at 720dp in pixels; the height matches the parent.
            layoutInternal.setLayoutParams(params);
            // The side padding leaves room around the cards. The clipping calls below let card
            // shadows draw into that padding.
            layoutInternal.setPadding(paddingPx, 0, paddingPx, 0);
            // Importante: disabilita il clipping sui figli se l'ombra continua a sparire
            layoutInternal.setClipToPadding(false);
            // Children may draw outside their own bounds, which lets the elevation shadow of the
            // cards show.
            layoutInternal.setClipChildren(false);
        }
        // Added before being filled; the branches further down fill layoutInternal later.
        centerLayout.addView(layoutInternal);

        // Variables ---------------------------------------------------------------------------------------------------------------------
        TypedValue outValue = new TypedValue();
        // With resolveRefs true, outValue.resourceId becomes the theme's selectable background
        // drawable. Every row below uses it as its background to show press feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Same value as paddingPx. Icons use 6 times it on the sides (30dp), and texts use 3 times
        // it on the left (15dp).
        int paddingSmall = (int) (5 * scale);
        // 70dp tall rows, e.g. 140px at scale 2.0. The wide branch reuses the same height when it
        // narrows some rows.
        int rowHeight = (int) (70 * scale);

        // BULK EMAIL ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsBulkRow = new LinearLayout(this);
        // Every row follows this pattern: a horizontal LinearLayout holding an icon, then a
        // vertical text box with a title over a grey subtitle.
        SettingsBulkRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsBulkRow.setGravity(Gravity.CENTER_VERTICAL);
        // Rows are made clickable explicitly, and each one gets its own click listener below.
        SettingsBulkRow.setClickable(true);
        SettingsBulkRow.setBackgroundResource(outValue.resourceId);
        // The default is full width at rowHeight. The wide layout later replaces the width of the
        // left row in each pair with FixedWidthPx.
        SettingsBulkRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView SettingsBulkRowIC = new ImageView(this);
        // Icon for the bulk email row.
        SettingsBulkRowIC.setImageDrawable(getDrawable(R.drawable.bulkmail));
        // MULTIPLY combines each icon pixel with the iconTintFall color, tinting the drawable
        // while keeping its transparency.
        SettingsBulkRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        // 30dp on the left and right and 5dp on the top and bottom around the icon; at scale 2
        // that is 60px and 10px.
        SettingsBulkRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        LinearLayout SettingsBulkRowTE = new LinearLayout(this);
        SettingsBulkRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsBulkRowTE.setOrientation(LinearLayout.VERTICAL);
        // The text box fills the remaining width and the full row height, so its vertical gravity
        // centers the two lines in the row.
        SettingsBulkRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm2b = new TextView(this);
        // 15dp gap between the icon and the text, 5dp at the right end.
        xm2b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        // 12 + 6 = 18sp title. Its color is set later together with the other titles.
        xm2b.setTextSize(fontSize + 6);
        xm2b.setText(getString(R.string.bulkEmails));

        TextView xm2s = new TextView(this);
        xm2s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        // Medium grey for every subtitle in the list.
        xm2s.setTextColor(Color.rgb(120, 120, 120));
        // 12 + 2 = 14sp subtitle.
        xm2s.setTextSize(fontSize + 2);
        xm2s.setText(getString(R.string.bulkEmailsSubtitle));

        // Bulk email forwards scale, deviceType and market, but not the year or the term.
        SettingsBulkRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings2.this is needed because this inside the anonymous listener refers to
                // the listener itself.
                Intent intent = new Intent(Settings2.this, SettingsBulkEmailOptions.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                startActivity(intent);
            }
        });

        // Title above the subtitle in the vertical text box.
        SettingsBulkRowTE.addView(xm2b);
        SettingsBulkRowTE.addView(xm2s);
        // The icon is added before the text box, so it sits on the left.
        SettingsBulkRow.addView(SettingsBulkRowIC);
        SettingsBulkRow.addView(SettingsBulkRowTE);

        // DISPLAY ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsDisplayRow = new LinearLayout(this);
        // Display row, built like the bulk email row.
        SettingsDisplayRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsDisplayRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsDisplayRow.setClickable(true);
        SettingsDisplayRow.setBackgroundResource(outValue.resourceId);
        SettingsDisplayRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        // Display options is the only screen that also receives currentYear.
        SettingsDisplayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the display options screen.
                Intent intent = new Intent(Settings2.this, SettingsDisplayOptions.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                // currentYear is captured from the field at click time, not when the listener is
                // created.
                intent.putExtra("currentYear", currentYear);
                startActivity(intent);
            }
        });

        LinearLayout SettingsDisplayRowTE = new LinearLayout(this);
        SettingsDisplayRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsDisplayRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsDisplayRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView SettingsDisplayRowIC = new ImageView(this);
        // Here the tint is set before the drawable. setColorFilter applies to whatever drawable
        // the ImageView holds, so the order makes no difference.
        SettingsDisplayRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsDisplayRowIC.setImageDrawable(getDrawable(R.drawable.screen));
        SettingsDisplayRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        TextView xm3b = new TextView(this);
        xm3b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        // This grey is replaced by textPrimaryAlt in the color block further down. The same
        // applies to every row title set to 60,60,60.
        xm3b.setTextColor(Color.rgb(60, 60, 60));
        xm3b.setTextSize(fontSize + 6);
        xm3b.setText(getString(R.string.settings_display_title));

        TextView xm3s = new TextView(this);
        xm3s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm3s.setTextColor(Color.rgb(120, 120, 120));
        xm3s.setTextSize(fontSize + 2);
        xm3s.setText(getString(R.string.settings_display_subtitle));


        SettingsDisplayRowTE.addView(xm3b);
        SettingsDisplayRowTE.addView(xm3s);
        SettingsDisplayRow.addView(SettingsDisplayRowIC);
        SettingsDisplayRow.addView(SettingsDisplayRowTE);

        // RANDOMIZER ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsRandomizerRow = new LinearLayout(this);
        // Randomizer row.
        SettingsRandomizerRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsRandomizerRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsRandomizerRow.setClickable(true);
        SettingsRandomizerRow.setBackgroundResource(outValue.resourceId);
        SettingsRandomizerRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        // The randomizer screen gets scale, deviceType and market.
        SettingsRandomizerRow.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Starts the random options screen.
                 Intent intent = new Intent(Settings2.this, SettingsRandomOptions.class);
                 intent.putExtra("scale", scale);
                 intent.putExtra("deviceType", deviceType);
                 intent.putExtra("market", market);
                 startActivity(intent);
             }
         });

        LinearLayout SettingsRandomizerRowTE = new LinearLayout(this);
        SettingsRandomizerRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsRandomizerRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsRandomizerRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView SettingsRandomizerRowIC = new ImageView(this);
        SettingsRandomizerRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsRandomizerRowIC.setImageDrawable(getDrawable(R.drawable.random));
        SettingsRandomizerRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        TextView xm11b = new TextView(this);
        xm11b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm11b.setTextColor(Color.rgb(60, 60, 60));
        xm11b.setTextSize(fontSize + 6);
        xm11b.setText(getString(R.string.settings_random_title));

        TextView xm11s = new TextView(this);
        xm11s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm11s.setTextColor(Color.rgb(120, 120, 120));
        xm11s.setTextSize(fontSize + 2);
        xm11s.setText(getString(R.string.settings_random_subtitle));

        SettingsRandomizerRowTE.addView(xm11b);
        SettingsRandomizerRowTE.addView(xm11s);
        SettingsRandomizerRow.addView(SettingsRandomizerRowIC);
        SettingsRandomizerRow.addView(SettingsRandomizerRowTE);

        // ATTENDANCE ----------------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsHomeRow = new LinearLayout(this);
        // Attendance row; its strings are lp_title and settings_lp_subtitle.
        SettingsHomeRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsHomeRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsHomeRow.setClickable(true);
        SettingsHomeRow.setBackgroundResource(outValue.resourceId);
        SettingsHomeRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        // Attendance settings receive only scale and deviceType.
        SettingsHomeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the attendance settings screen.
                Intent intent = new Intent(Settings2.this, SettingsAttendance.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });

        LinearLayout SettingsHomeRowTE = new LinearLayout(this);
        SettingsHomeRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsHomeRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsHomeRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm4b = new TextView(this);
        xm4b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm4b.setTextColor(Color.rgb(60, 60, 60));
        xm4b.setTextSize(fontSize + 6);
        xm4b.setText(getString(R.string.lp_title));

        TextView xm4s = new TextView(this);
        xm4s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm4s.setTextColor(Color.rgb(120, 120, 120));
        xm4s.setTextSize(fontSize + 2);
        xm4s.setText(getString(R.string.settings_lp_subtitle));

        ImageView SettingsHomeRowIC = new ImageView(this);
        // Checklist icon for the attendance row.
        SettingsHomeRowIC.setImageDrawable(getDrawable(R.drawable.checklist));
        SettingsHomeRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsHomeRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        SettingsHomeRowTE.addView(xm4b);
        SettingsHomeRowTE.addView(xm4s);
        SettingsHomeRow.addView(SettingsHomeRowIC);
        SettingsHomeRow.addView(SettingsHomeRowTE);

        // GMAIL ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsGmailRow = new LinearLayout(this);
        // Google services row. It is shown only when checkPlayServices succeeds.
        SettingsGmailRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsGmailRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsGmailRow.setClickable(true);
        SettingsGmailRow.setBackgroundResource(outValue.resourceId);
        SettingsGmailRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        LinearLayout SettingsGmailRowTE = new LinearLayout(this);
        SettingsGmailRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsGmailRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsGmailRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm5b = new TextView(this);
        xm5b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm5b.setTextColor(Color.rgb(60, 60, 60));
        xm5b.setTextSize(fontSize + 6);
        // Title and subtitle come from the GS string resources.
        xm5b.setText(getString(R.string.GS_title));

        TextView xm5s = new TextView(this);
        xm5s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm5s.setTextColor(Color.rgb(120, 120, 120));
        xm5s.setTextSize(fontSize + 2);
        xm5s.setText(getString(R.string.GS_subtitle));

        ImageView SettingsGmailRowIC = new ImageView(this);
        // The Google icon is tinted like the others.
        SettingsGmailRowIC.setImageDrawable(getDrawable(R.drawable.google4));
        SettingsGmailRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsGmailRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        // Google services receive scale and deviceType.
        SettingsGmailRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the Google services screen.
                    Intent intent = new Intent(Settings2.this, SettingsGoogleServices.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                }
            });
            // Assembled like the other rows: title and subtitle in the text box, then the icon
            // before the text box.
            SettingsGmailRowTE.addView(xm5b);
            SettingsGmailRowTE.addView(xm5s);
            SettingsGmailRow.addView(SettingsGmailRowIC);
            SettingsGmailRow.addView(SettingsGmailRowTE);

        // MARK ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsMarkRow = new LinearLayout(this);
        // Grades row; it opens the grade symbols screen.
        SettingsMarkRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsMarkRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsMarkRow.setClickable(true);
        SettingsMarkRow.setBackgroundResource(outValue.resourceId);
        SettingsMarkRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));


        LinearLayout SettingsMarkRowTE = new LinearLayout(this);
        SettingsMarkRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsMarkRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsMarkRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm6b = new TextView(this);
        xm6b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm6b.setTextColor(Color.rgb(60, 60, 60));
        xm6b.setTextSize(fontSize + 6);
        xm6b.setText(getString(R.string.settings_grades_title));

        TextView xm6s = new TextView(this);
        xm6s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm6s.setTextColor(Color.rgb(120, 120, 120));
        xm6s.setTextSize(fontSize + 2);
        xm6s.setText(getString(R.string.settings_grades_subtitle));

        ImageView SettingsMarkRowIC = new ImageView(this);
        // Flag icon for the grades row.
        SettingsMarkRowIC.setImageDrawable(getDrawable(R.drawable.flag));
        SettingsMarkRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsMarkRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        // Grade symbols receive scale and deviceType.
        SettingsMarkRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the grade symbols screen.
                Intent intent = new Intent(Settings2.this, SettingsGradeSymbols.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });
        SettingsMarkRowTE.addView(xm6b);
        SettingsMarkRowTE.addView(xm6s);
        SettingsMarkRow.addView(SettingsMarkRowIC);
        SettingsMarkRow.addView(SettingsMarkRowTE);

        // QUICK NOTES ------------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsStatusBarColorRow = new LinearLayout(this);
        // This row shows the notes title and subtitle and opens SettingsQuickNotes.
        SettingsStatusBarColorRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsStatusBarColorRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsStatusBarColorRow.setClickable(true);
        SettingsStatusBarColorRow.setBackgroundResource(outValue.resourceId);
        SettingsStatusBarColorRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView SettingsStatusBarColorRowIC = new ImageView(this);
        // Annotate icon for the notes row.
        SettingsStatusBarColorRowIC.setImageDrawable(getDrawable(R.drawable.annotate1));
        SettingsStatusBarColorRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsStatusBarColorRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        LinearLayout SettingsStatusBarColorRowTE = new LinearLayout(this);
        SettingsStatusBarColorRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsStatusBarColorRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsStatusBarColorRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm7b = new TextView(this);
        xm7b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm7b.setTextColor(Color.rgb(60, 60, 60));
        xm7b.setTextSize(fontSize + 6);
        xm7b.setText(getString(R.string.settings_notes_title));

        TextView xm7s = new TextView(this);
        xm7s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm7s.setTextColor(Color.rgb(120, 120, 120));
        xm7s.setTextSize(fontSize + 2);
        xm7s.setText(getString(R.string.settings_notes_subtitle));

        // Quick notes receive scale and deviceType.
        SettingsStatusBarColorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the quick notes screen.
                Intent intent = new Intent(Settings2.this, SettingsQuickNotes.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });
        SettingsStatusBarColorRowTE.addView(xm7b);
        SettingsStatusBarColorRowTE.addView(xm7s);
        SettingsStatusBarColorRow.addView(SettingsStatusBarColorRowIC);
        SettingsStatusBarColorRow.addView(SettingsStatusBarColorRowTE);

        // PDF REPORT ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsPDFReportRow = new LinearLayout(this);
        // PDF header row.
        SettingsPDFReportRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsPDFReportRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsPDFReportRow.setClickable(true);
        SettingsPDFReportRow.setBackgroundResource(outValue.resourceId);
        SettingsPDFReportRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView SettingsPDFReportRowIC = new ImageView(this);
        SettingsPDFReportRowIC.setImageDrawable(getDrawable(R.drawable.pdf5));
        SettingsPDFReportRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsPDFReportRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        LinearLayout SettingsPDFReportRowTE = new LinearLayout(this);
        SettingsPDFReportRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsPDFReportRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsPDFReportRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm8b = new TextView(this);
        xm8b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm8b.setTextColor(Color.rgb(60, 60, 60));
        xm8b.setTextSize(fontSize + 6);
        // Title from pdf_header, subtitle from settings_pdf_header_subtitle.
        xm8b.setText(getString(R.string.pdf_header));

        TextView xm8s = new TextView(this);
        xm8s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm8s.setTextColor(Color.rgb(120, 120, 120));
        xm8s.setTextSize(fontSize + 2);
        xm8s.setText(getString(R.string.settings_pdf_header_subtitle));

        // The PDF header screen receives only scale.
        SettingsPDFReportRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the PDF header screen.
                Intent intent = new Intent(Settings2.this, SettingsPDFHeader.class);
                intent.putExtra("scale", scale);
                startActivity(intent);
            }
        });
        SettingsPDFReportRowTE.addView(xm8b);
        SettingsPDFReportRowTE.addView(xm8s);
        SettingsPDFReportRow.addView(SettingsPDFReportRowIC);
        SettingsPDFReportRow.addView(SettingsPDFReportRowTE);

        // ADVISORS ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsAdvisorsRow = new LinearLayout(this);
        // Advisors row.
        SettingsAdvisorsRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsAdvisorsRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsAdvisorsRow.setClickable(true);
        SettingsAdvisorsRow.setBackgroundResource(outValue.resourceId);
        SettingsAdvisorsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView SettingsAdvisorsRowIC = new ImageView(this);
        // Group icon for the advisors row.
        SettingsAdvisorsRowIC.setImageDrawable(getDrawable(R.drawable.group));
        SettingsAdvisorsRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsAdvisorsRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        LinearLayout SettingsAdvisorsRowTE = new LinearLayout(this);
        SettingsAdvisorsRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsAdvisorsRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsAdvisorsRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xmaab = new TextView(this);
        xmaab.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xmaab.setTextColor(Color.rgb(60, 60, 60));
        xmaab.setTextSize(fontSize + 6);
        xmaab.setText(getString(R.string.advisors));

        TextView xmaas = new TextView(this);
        xmaas.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xmaas.setTextColor(Color.rgb(120, 120, 120));
        xmaas.setTextSize(fontSize + 2);
        xmaas.setText(getString(R.string.settings_advisors_subtitle));

        // The advisors screen receives scale and deviceType.
        SettingsAdvisorsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the advisors screen.
                Intent intent = new Intent(Settings2.this, SettingsAdvisors.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });
        SettingsAdvisorsRowTE.addView(xmaab);
        SettingsAdvisorsRowTE.addView(xmaas);
        SettingsAdvisorsRow.addView(SettingsAdvisorsRowIC);
        SettingsAdvisorsRow.addView(SettingsAdvisorsRowTE);

        // SUBSCRIPTION ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsSubscriptionRow = new LinearLayout(this);
        // Subscription row. It is the first card in both layouts.
        SettingsSubscriptionRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsSubscriptionRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsSubscriptionRow.setClickable(true);
        SettingsSubscriptionRow.setBackgroundResource(outValue.resourceId);
        SettingsSubscriptionRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView SettingsSubscriptionRowIC = new ImageView(this);
        SettingsSubscriptionRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsSubscriptionRowIC.setImageDrawable(getDrawable(R.drawable.settings_subscription));
        SettingsSubscriptionRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);


        LinearLayout SettingsSubscriptionRowTE = new LinearLayout(this);
        SettingsSubscriptionRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsSubscriptionRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsSubscriptionRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm9b = new TextView(this);
        xm9b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm9b.setTextColor(Color.rgb(60, 60, 60));
        xm9b.setTextSize(fontSize + 6);
        xm9b.setText(getString(R.string.inapp_title));

        TextView xm9s = new TextView(this);
        xm9s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm9s.setTextColor(Color.rgb(120, 120, 120));
        xm9s.setTextSize(fontSize + 2);
        xm9s.setText(getString(R.string.inapp_subtitle));

        // Subscription is the only destination given fontSize; it also gets scale, deviceType and
        // market.
        SettingsSubscriptionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the subscription screen.
                Intent intent = new Intent(Settings2.this, SettingsSubscription.class);
                intent.putExtra("scale", scale);
                intent.putExtra("fontSize", fontSize);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
               startActivity(intent);
            }
        });

        SettingsSubscriptionRowTE.addView(xm9b);
        SettingsSubscriptionRowTE.addView(xm9s);
        SettingsSubscriptionRow.addView(SettingsSubscriptionRowIC);
        SettingsSubscriptionRow.addView(SettingsSubscriptionRowTE);


        // SIGN IN ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsSignInRow = new LinearLayout(this);
        // Sign-in row; it opens the SignIn activity.
        SettingsSignInRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsSignInRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsSignInRow.setClickable(true);
        SettingsSignInRow.setBackgroundResource(outValue.resourceId);
        SettingsSignInRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView SettingsSignInRowIC = new ImageView(this);
        SettingsSignInRowIC.setImageDrawable(getDrawable(R.drawable.settings_signin));
        SettingsSignInRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsSignInRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        LinearLayout SettingsSignInRowTE = new LinearLayout(this);
        SettingsSignInRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsSignInRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsSignInRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xnsab = new TextView(this);
        // The right padding uses paddingPx rather than paddingSmall, but both hold the same 5dp
        // value.
        xnsab.setPadding(paddingSmall * 3, 0, paddingPx, 0);
        xnsab.setTextSize(fontSize + 6);
        // This title gets its final color directly here, so it is absent from the color block
        // below.
        xnsab.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xnsab.setText(getString(R.string.SIBackupTitle));

        TextView xnsas = new TextView(this);
        xnsas.setPadding(paddingSmall * 3, 0, paddingPx, 0);
        xnsas.setTextColor(Color.rgb(120, 120, 120));
        xnsas.setTextSize(fontSize + 2);
        xnsas.setText(getString(R.string.SIBackupSubTitle));

        // Sign-in receives only market.
        SettingsSignInRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the SignIn activity.
                Intent intent = new Intent(Settings2.this, SignIn.class);
                intent.putExtra("market", market);
                startActivity(intent);
            }
        });

        SettingsSignInRowTE.addView(xnsab);
        SettingsSignInRowTE.addView(xnsas);
        SettingsSignInRow.addView(SettingsSignInRowIC);
        SettingsSignInRow.addView(SettingsSignInRowTE);

        // OTHER APPS ----------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsOtherAppsRow = new LinearLayout(this);
        // Other apps row. In both layouts it is placed after the social media row.
        SettingsOtherAppsRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsOtherAppsRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsOtherAppsRow.setClickable(true);
        SettingsOtherAppsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        // Setting the background after the layout parameters has the same effect as the reverse
        // order used in the other rows.
        SettingsOtherAppsRow.setBackgroundResource(outValue.resourceId);

        ImageView SettingsOtherAppsRowIC = new ImageView(this);
        SettingsOtherAppsRowIC.setImageDrawable(getDrawable(R.drawable.more));
        SettingsOtherAppsRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsOtherAppsRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        LinearLayout SettingsOtherAppsRowTE = new LinearLayout(this);
        SettingsOtherAppsRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsOtherAppsRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsOtherAppsRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm1b = new TextView(this);
        xm1b.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm1b.setTextColor(Color.rgb(60, 60, 60));
        xm1b.setTextSize(fontSize + 6);
        xm1b.setText(getString(R.string.other_apps));

        TextView xm1s = new TextView(this);
        xm1s.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm1s.setTextColor(Color.rgb(120, 120, 120));
        xm1s.setTextSize(fontSize + 2);
        xm1s.setText(getString(R.string.other_apps_subtitle));

        // Other apps receive market and deviceType.
        SettingsOtherAppsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the other apps screen.
                Intent intent = new Intent(Settings2.this, OtherApps.class);
                intent.putExtra("market", market);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });
        SettingsOtherAppsRowTE.addView(xm1b);
        SettingsOtherAppsRowTE.addView(xm1s);
        SettingsOtherAppsRow.addView(SettingsOtherAppsRowIC);
        SettingsOtherAppsRow.addView(SettingsOtherAppsRowTE);

        // SOCIAL MEDIA ---------------------------------------------------------------------------------------------------------------------
        LinearLayout SettingsSocialMediaRow = new LinearLayout(this);
        // Social media row.
        SettingsSocialMediaRow.setOrientation(LinearLayout.HORIZONTAL);
        SettingsSocialMediaRow.setGravity(Gravity.CENTER_VERTICAL);
        SettingsSocialMediaRow.setClickable(true);
        SettingsSocialMediaRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        // Selectable background for touch feedback. The narrow branch later replaces it with a
        // transparent color.
        SettingsSocialMediaRow.setBackgroundResource(outValue.resourceId);

        ImageView SettingsSocialMediaRowIC = new ImageView(this);
        SettingsSocialMediaRowIC.setImageDrawable(getDrawable(R.drawable.social));
        SettingsSocialMediaRowIC.setColorFilter(ContextCompat.getColor(this, R.color.iconTintFall), PorterDuff.Mode.MULTIPLY);
        SettingsSocialMediaRowIC.setPadding(paddingSmall * 6, paddingSmall, paddingSmall * 6, paddingSmall);

        LinearLayout SettingsSocialMediaRowTE = new LinearLayout(this);
        SettingsSocialMediaRowTE.setGravity(Gravity.CENTER_VERTICAL);
        SettingsSocialMediaRowTE.setOrientation(LinearLayout.VERTICAL);
        SettingsSocialMediaRowTE.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView xm2b1 = new TextView(this);
        xm2b1.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm2b1.setTextColor(Color.rgb(60, 60, 60));
        xm2b1.setTextSize(fontSize + 6);
        xm2b1.setText(getString(R.string.socialMedia));

        TextView xm2s1 = new TextView(this);
        xm2s1.setPadding(paddingSmall * 3, 0, paddingSmall, 0);
        xm2s1.setTextColor(Color.rgb(120, 120, 120));
        xm2s1.setTextSize(fontSize + 2);
        xm2s1.setText(getString(R.string.socialMediaSubtitle));

        // Social media receives market and deviceType.
        SettingsSocialMediaRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the social media screen.
                Intent intent = new Intent(Settings2.this, SocialMedia.class);
                intent.putExtra("market", market);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });
        SettingsSocialMediaRowTE.addView(xm2b1);
        SettingsSocialMediaRowTE.addView(xm2s1);
        SettingsSocialMediaRow.addView(SettingsSocialMediaRowIC);
        SettingsSocialMediaRow.addView(SettingsSocialMediaRowTE);

        // CREATE LAYOUTS -----------------------------------------------------------------------------------------------------------------------------------------
        xmaab.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm2b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm5b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm9b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm6b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm7b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm8b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));

        xm4b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm11b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm1b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
        xm3b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));

        xm2b1.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));

        // In the narrow layout this vertical list collects the cards in order. The wide layout
        // adds its cards straight to layoutInternal.
        LinearLayout linearLayoutb = new LinearLayout(this);
        linearLayoutb.setOrientation(LinearLayout.VERTICAL);

        // Wide layout: elevated cards, with rows paired two per line. FixedWidthPx (350dp) goes to
        // the left row of each pair, and the right row keeps MATCH_PARENT and takes the rest. At
        // scale 2 the column is 1440px minus 20px of padding, giving a 700px left row and a 720px
        // right row.
        if (screenWidthDp>720) {

            // Card 1 (Settings: Subscription)
            int FixedWidthPx = (int) (350 * scale);

            // Card holding the subscription row.
            LinearLayout card_1 = new LinearLayout(this);
            card_1.setOrientation(LinearLayout.VERTICAL);
            // getBackground below returns the drawable set here, so this call must come first.
            card_1.setBackgroundResource(R.drawable.card_background);
            // MULTIPLY tints the card drawable with the surface color.
            card_1.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.backgroundSurface), PorterDuff.Mode.MULTIPLY);
            card_1.setElevation(10);   // Sets the elevation to 10 px for a 3D-like shadow.

            TextView tt3b = new TextView(this);
            tt3b.setText(getString(R.string.inapp_title));
            tt3b.setTypeface(null, Typeface.BOLD);
            tt3b.setTextSize(14);
            tt3b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt3b.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            // New layout parameters set after addView still take effect on the next layout pass.
            // The subscription row therefore covers only the left 350dp of the full-width card.
            card_1.addView(SettingsSubscriptionRow);
            SettingsSubscriptionRow.setLayoutParams(new LinearLayout.LayoutParams(FixedWidthPx, rowHeight));


            // Card 2 (Settings: Sign in)
            LinearLayout card_8 = new LinearLayout(this);
            card_8.setOrientation(LinearLayout.VERTICAL);
            card_8.setBackgroundResource(R.drawable.card_background);
            card_8.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.backgroundSurface), PorterDuff.Mode.MULTIPLY);
            card_8.setElevation(10);   // Sets the elevation to 10 px for a 3D-like shadow.

            // SIGN IN header:
            TextView tt4b = new TextView(this);
            tt4b.setText("Login");
            tt4b.setTypeface(null, Typeface.BOLD);
            tt4b.setTextSize(14);
            tt4b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt4b.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            // The sign-in row keeps MATCH_PARENT width, so it spans the whole card.
            card_8.addView(SettingsSignInRow);



            // Card 3 (Settings: Grid 1)
            LinearLayout card_7 = new LinearLayout(this);
            // Personal card: the display, attendance, grades, PDF, notes, advisors and randomizer
            // rows in a grid.
            card_7.setOrientation(LinearLayout.VERTICAL);
            card_7.setBackgroundResource(R.drawable.card_background);
            card_7.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.backgroundSurface), PorterDuff.Mode.MULTIPLY);
            card_7.setElevation(10);   // Sets the elevation to 10 px for a 3D-like shadow.

            // PREFERENCES -----------------------------------------------------------------------------------------------
            TextView tt5b = new TextView(this);
            tt5b.setText(getString(R.string.personal));
            tt5b.setTypeface(null, Typeface.BOLD);
            tt5b.setTextSize(14);
            tt5b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            // The header text comes from the personal string resource.
            tt5b.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            LinearLayout gridRow1_1 = new LinearLayout(this);
            gridRow1_1.setOrientation(LinearLayout.HORIZONTAL);

            // A view can have only one parent. Each row is added to exactly one container in this
            // branch; adding one a second time would throw IllegalStateException.
            SettingsHomeRow.setLayoutParams(new LinearLayout.LayoutParams(FixedWidthPx, rowHeight));
            gridRow1_1.addView(SettingsHomeRow);
            gridRow1_1.addView(SettingsMarkRow);

            LinearLayout gridRow1_2 = new LinearLayout(this);
            gridRow1_2.setOrientation(LinearLayout.HORIZONTAL);
            // Notes on the left, advisors on the right.
            SettingsStatusBarColorRow.setLayoutParams(new LinearLayout.LayoutParams(FixedWidthPx, rowHeight));
            gridRow1_2.addView(SettingsStatusBarColorRow);
            gridRow1_2.addView(SettingsAdvisorsRow);

            LinearLayout gridRow1_3 = new LinearLayout(this);
            gridRow1_3.setOrientation(LinearLayout.HORIZONTAL);
            // Display on the left, PDF header on the right.
            SettingsDisplayRow.setLayoutParams(new LinearLayout.LayoutParams(FixedWidthPx, rowHeight));
            gridRow1_3.addView(SettingsDisplayRow);
            gridRow1_3.addView(SettingsPDFReportRow);

            LinearLayout gridRow1_4 = new LinearLayout(this);
            gridRow1_4.setOrientation(LinearLayout.HORIZONTAL);
            // The randomizer is alone on its line at 350dp, leaving the right half of the line
            // empty.
            SettingsRandomizerRow.setLayoutParams(new LinearLayout.LayoutParams(FixedWidthPx, rowHeight));
            gridRow1_4.addView(SettingsRandomizerRow);

            // Add the header and the grid rows to the card
            card_7.addView(tt5b);
            // Vertical order follows these addView calls, not the order in which the grid rows
            // were built: display/PDF, then attendance/grades, notes/advisors, and randomizer
            // last.
            card_7.addView(gridRow1_3);
            card_7.addView(gridRow1_1);
            card_7.addView(gridRow1_2);
            card_7.addView(gridRow1_4);

            // Card 4 (Settings: Grid 2)
            LinearLayout card_6 = new LinearLayout(this);
            // Services card for the Google services and bulk email pair.
            card_6.setOrientation(LinearLayout.VERTICAL);
            card_6.setBackgroundResource(R.drawable.card_background);
            card_6.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.backgroundSurface), PorterDuff.Mode.MULTIPLY);
            card_6.setElevation(10);   // Sets the elevation to 10 px for a 3D-like shadow.


            // SERVICES header:
            TextView tt6b = new TextView(this);
            tt6b.setText(getString(R.string.other_settings));
            tt6b.setTypeface(null, Typeface.BOLD);
            tt6b.setTextSize(14);
            tt6b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt6b.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            // Google services & bulk email
            LinearLayout gridRow3_3 = new LinearLayout(this);
            gridRow3_3.setOrientation(LinearLayout.HORIZONTAL);
            // Google services is on the left at FixedWidthPx; bulk email fills the rest.
            SettingsGmailRow.setLayoutParams(new LinearLayout.LayoutParams(FixedWidthPx, rowHeight));
            gridRow3_3.addView(SettingsGmailRow);
            gridRow3_3.addView(SettingsBulkRow); // bulk email

            // The header and the pair go in only when Play services report success. card_6 is
            // still added to the column further down, holding no children when the check fails.
            if (checkPlayServices()) {
                card_6.addView(tt6b);
                card_6.addView(gridRow3_3);
            }

            // Card 5 (Settings: Grid 3), built but not shown
            LinearLayout card_5 = new LinearLayout(this);
            // A resources card is set up here with a header, like the others.
            card_5.setOrientation(LinearLayout.VERTICAL);
            card_5.setBackgroundResource(R.drawable.card_background);
            card_5.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.backgroundSurface), PorterDuff.Mode.MULTIPLY);
            card_5.setElevation(10);   // Sets the elevation to 10 px for a 3D-like shadow.

            TextView tt7b = new TextView(this);
            tt7b.setText(getString(R.string.resources));
            tt7b.setTypeface(null, Typeface.BOLD);
            tt7b.setTextSize(14);
            tt7b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt7b.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            LinearLayout card_4 = new LinearLayout(this);
            // Social card holding the social media and other apps pair.
            card_4.setOrientation(LinearLayout.VERTICAL);
            card_4.setBackgroundResource(R.drawable.card_background);
            card_4.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.backgroundSurface), PorterDuff.Mode.MULTIPLY);
            card_4.setElevation(10);   // Sets the elevation to 10 px for a 3D-like shadow.

            // SOCIAL MEDIA header:
            TextView tt1b = new TextView(this);
            tt1b.setText(getString(R.string.socialMediaHeader));
            tt1b.setTypeface(null, Typeface.BOLD);
            tt1b.setTextSize(14);
            tt1b.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt1b.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            // Social media & other apps
            LinearLayout gridRow2_2b = new LinearLayout(this);
            gridRow2_2b.setOrientation(LinearLayout.HORIZONTAL);
            // Social media is on the left at FixedWidthPx; other apps fills the rest.
            SettingsSocialMediaRow.setLayoutParams(new LinearLayout.LayoutParams(FixedWidthPx, rowHeight));
            gridRow2_2b.addView(SettingsSocialMediaRow);
            gridRow2_2b.addView(SettingsOtherAppsRow);

            // The header goes above the pair.
            card_4.addView(tt1b);
            card_4.addView(gridRow2_2b);

            // Empty 6sp TextViews act as vertical gaps of about one short line between cards.
            TextView textView1 = new TextView(this);
            textView1.setText("");
            textView1.setTextSize(6);
            layoutInternal.addView(textView1);
            // Subscription card first.
            layoutInternal.addView(card_1);

            TextView textView2 = new TextView(this);
            textView2.setText("");
            textView2.setTextSize(6);
            layoutInternal.addView(textView2);
            // Sign-in card second.
            layoutInternal.addView(card_8);

            TextView textView4 = new TextView(this);
            textView4.setText("");
            textView4.setTextSize(6);
            // Two gaps in a row, here and in the next spacer, leave a double space before the
            // personal card.
            layoutInternal.addView(textView4);

            TextView textView6 = new TextView(this);
            textView6.setText("");
            textView6.setTextSize(6);
            layoutInternal.addView(textView6);
            // Personal grid card.
            layoutInternal.addView(card_7);

            TextView textView7 = new TextView(this);
            textView7.setText("");
            textView7.setTextSize(6);
            layoutInternal.addView(textView7);
            // Services card, empty when Play services are missing.
            layoutInternal.addView(card_6);

            TextView textView8 = new TextView(this);
            textView8.setText("");
            textView8.setTextSize(6);
            layoutInternal.addView(textView8);
            // Social card, last.
            layoutInternal.addView(card_4);

            TextView textView9 = new TextView(this);
            textView9.setText("");
            // A larger 20sp gap leaves more room below the last card.
            textView9.setTextSize(20);
            layoutInternal.addView(textView9);

            // Both branches end by nesting centerLayout in the scroll view and placing the scroll
            // view under the toolbar.
            mainScrollView.addView(centerLayout);
            rootLayout.addView(mainScrollView);


        } else {

            // Card 1 (Subscription)
            LinearLayout card_1 = new LinearLayout(this);
            // Narrow cards use card_background_old without tint or elevation.
            card_1.setBackgroundResource(R.drawable.card_background_old);
            // Default horizontal orientation; its only child is the full-width subscription row.
            card_1.addView(SettingsSubscriptionRow);
            linearLayoutb.addView(card_1);

            // Card 2 (Sign In)
            LinearLayout card_2 = new LinearLayout(this);
            // Sign-in card, just below subscription.
            card_2.setBackgroundResource(R.drawable.card_background_old);
            card_2.addView(SettingsSignInRow);
            linearLayoutb.addView(card_2);

            // Card 4, built but not shown
            LinearLayout card_4 = new LinearLayout(this);
            // A resources card is set up here, like in the wide branch.
            card_4.setOrientation(LinearLayout.VERTICAL);
            card_4.setBackgroundResource(R.drawable.card_background_old);
            TextView tt3c = new TextView(this);
            tt3c.setText(getString(R.string.resources));
            tt3c.setTypeface(null, Typeface.BOLD);
            tt3c.setTextSize(14);
            tt3c.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt3c.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            // Card 3 (Grid 1)

            LinearLayout card_3 = new LinearLayout(this);
            // Personal card, with all its rows stacked at full width.
            card_3.setOrientation(LinearLayout.VERTICAL);
            card_3.setBackgroundResource(R.drawable.card_background_old);


            TextView tt2c = new TextView(this);
            tt2c.setText(getString(R.string.personal));
            tt2c.setTypeface(null, Typeface.BOLD);
            tt2c.setTextSize(14);
            tt2c.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt2c.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            // Each text box gets a transparent color drawable, so the press feedback of its row
            // shows through.
            SettingsHomeRowTE.setBackgroundColor(Color.TRANSPARENT);
            SettingsMarkRowTE.setBackgroundColor(Color.TRANSPARENT);
            SettingsStatusBarColorRowTE.setBackgroundColor(Color.TRANSPARENT);
            SettingsAdvisorsRowTE.setBackgroundColor(Color.TRANSPARENT);
            SettingsRandomizerRowTE.setBackgroundColor(Color.TRANSPARENT);
            SettingsDisplayRowTE.setBackgroundColor(Color.TRANSPARENT);

            card_3.addView(tt2c);
            // Narrow order: display, attendance, grades, PDF, notes, advisors, randomizer. It
            // differs from the wide grid order.
            card_3.addView(SettingsDisplayRow);
            card_3.addView(SettingsHomeRow);
            card_3.addView(SettingsMarkRow);
            card_3.addView(SettingsPDFReportRow);
            card_3.addView(SettingsStatusBarColorRow);
            card_3.addView(SettingsAdvisorsRow);
            card_3.addView(SettingsRandomizerRow);



            // Added after the subscription and sign-in cards.
            linearLayoutb.addView(card_3);

            // Card 5 (Network)
            LinearLayout card_5 = new LinearLayout(this);
            // Services card for Google services and bulk email.
            card_5.setOrientation(LinearLayout.VERTICAL);
            card_5.setBackgroundResource(R.drawable.card_background_old);

            TextView tt4c = new TextView(this);
            tt4c.setText(getString(R.string.other_settings));
            tt4c.setTypeface(null, Typeface.BOLD);
            tt4c.setTextSize(14);
            tt4c.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt4c.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            SettingsGmailRowTE.setBackgroundColor(Color.TRANSPARENT);
            SettingsBulkRowTE.setBackgroundColor(Color.TRANSPARENT);

            // The header is added to card_5 before the check, but card_5 is placed in the list
            // only when the check passes.
            card_5.addView(tt4c);
            // Without Play services, neither row nor the services card appears in the narrow
            // layout.
            if (checkPlayServices()) {
                card_5.addView(SettingsGmailRow);
                card_5.addView(SettingsBulkRow);
                linearLayoutb.addView(card_5);
            }

            // Social media header and rows
            TextView tt5c = new TextView(this);
            tt5c.setText(getString(R.string.socialMediaHeader));
            tt5c.setTypeface(null, Typeface.BOLD);
            tt5c.setTextSize(14);
            tt5c.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryAlt));
            tt5c.setPadding(paddingSmall * 6, paddingSmall * 2, paddingSmall, paddingSmall * 2);

            // The row background becomes a plain transparent color, replacing the selectable
            // background from its construction; the other apps row keeps its own.
            SettingsSocialMediaRow.setBackgroundColor(Color.TRANSPARENT);
            SettingsSocialMediaRowTE.setBackgroundColor(Color.TRANSPARENT);

            // The social header and its two rows sit directly in the list, with no card around
            // them.
            linearLayoutb.addView(tt5c);
            linearLayoutb.addView(SettingsSocialMediaRow);
            linearLayoutb.addView(SettingsOtherAppsRow);

            // The list fills layoutInternal, which takes the full width here.
            layoutInternal.addView(linearLayoutb);
            mainScrollView.addView(centerLayout);
            rootLayout.addView(mainScrollView);
        }

        // Called last, once the whole tree is built. The toolbar's inset listener runs after the
        // view is attached.
        setContentView(rootLayout);
    }

    /**
     * Returns true only when the availability code is ConnectionResult.SUCCESS; every other code
     * returns false. The services rows depend on this result in both layouts.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The result is a ConnectionResult status code for the installed Google Play services on
        // this device.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.isUserResolvableError(result);

            return false;
        }

        return true;
    }

    /**
     * Inset listener for the toolbar: sets allInsets.top as the toolbar's top margin. It is static,
     * so it keeps no reference to the activity.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        // The system bars type covers the status and navigation bars; top is the height to clear.
        // Example: a top inset of 63px becomes a 63px top margin.
        Insets allInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", allInsets.top + "");
        // IME insets give the keyboard height at the bottom; they are only logged.
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        Log.e("TAP4",imeInsets.bottom + "");
        // The cast holds because the toolbar is a child of a LinearLayout, whose LayoutParams
        // extend MarginLayoutParams.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = allInsets.top;
        // Setting the parameters again requests a new layout, so the changed margin is applied.
        v.setLayoutParams(mlp);
        // Returning CONSUMED stops these insets from being passed on to the toolbar's child views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Adds the items of menu_settings to the toolbar's menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * Handles taps on toolbar items, including the Up arrow enabled in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the Up arrow; finish closes this screen and returns to the activity
        // that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every item, including home after finish, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
