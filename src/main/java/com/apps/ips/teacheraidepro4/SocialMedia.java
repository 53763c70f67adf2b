/*
 * Builds a screen of tappable link cards, each opening a fixed web or app address through an
 * ACTION_VIEW intent. onCreate reads the device type from the launching intent to decide whether
 * to lock orientation, then builds the whole view tree in code: a toolbar, then a scroll view
 * holding the cards. It measures the screen width in dp to choose between one column and two. The
 * toolbar's back arrow and the options menu are handled by the two menu callbacks. applyTopInset
 * pushes the toolbar below the status bar.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class SocialMedia extends AppCompatActivity
{
    /**
     * Display scale factor from the display metrics; every dp size in onCreate is multiplied by it
     * to get pixels.
     */
    public float density;
    public int padding;
    /**
     * deviceType and market come from the intent extras. The extras bundle and deviceType must be
     * present, or onCreate throws before any view is built.
     */
    public String deviceType;
    /**
     * Raw pixel size from the display; screenWidthDp divides by density, e.g. 1080 px at density
     * 2.625 gives 411 dp.
     */
    public int screenWidth, screenHeight, screenWidthDp;
    public String market;

    /**
     * Uses the top system-bar inset as the view's top margin so the toolbar starts below the
     * status bar. The cast works because the toolbar sits in a LinearLayout, whose params extend
     * MarginLayoutParams. Returning CONSUMED stops the insets from being sent to child views.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        Log.e("TAP4", "" + topInset);
        Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topInset;
        view.setLayoutParams(layoutParams);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's borderless ripple; its resourceId becomes each card button's
        // background so taps show feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

        final Bundle extras = getIntent().getExtras();
        market = extras.getString("market");
        deviceType = extras.getString("deviceType");

        Resources resources = this.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;

        // 5 dp in pixels, e.g. density 2 gives 10 px, used as the outer padding of mainLayout.
        padding = (int) (density * 5);

        // Only the two tablet types may rotate; every other value is held in portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        screenWidthDp = (int)(screenWidth/density);

        // View tree: linearLayout is the root and holds the toolbar, then scrollView, which holds
        // mainLayout with the cards.
        final ScrollView scrollView = new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);

        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        mainLayout.setPadding(padding, padding, padding, padding);
        // Turning off clipping lets the cards' elevation shadows draw into the padding area.
        mainLayout.setClipToPadding(false);

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorDeepAccent));

        // Set up a toolbar
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);

        toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.colorDeepAccent));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_social));

        // The inset listener is set on the toolbar alone, so only its margin changes.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, SocialMedia::applyTopInset);

        linearLayout.addView(toolbar);

        Configuration configuration = getResources().getConfiguration();
        // Only in light mode is the light-status-bar flag added, which gives dark status icons
        // over the colored bar.
        if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
        {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // finally change the color
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.colorDeepAccent));

        linearLayout.addView(scrollView);
        scrollView.addView(mainLayout);

        // Arrays hold eight slots, but the loop below fills only indexes 0 to 4; the rest stay
        // null.
        LinearLayout[] ll = new LinearLayout[8];
        LinearLayout[] llButton = new LinearLayout[8];
        LinearLayout[] llT = new LinearLayout[8];
        TextView[] tvTitle = new TextView[8];
        TextView[] tvDetails = new TextView[8];
        ImageView[] ivIcon = new ImageView[8];
        TextView[] tvSpace = new TextView[8];

        LinearLayout llHorizontal;

        int cardPadding, halfRowWidth, rowHeight;

        // 10 dp, 300 dp and 100 dp in pixels, e.g. density 3 gives 30, 900 and 300 px.
        cardPadding = (int)(density * 10);
        halfRowWidth = (int)(density * 300);
        rowHeight = (int)(density * 100);

        int i;
        // Each card nests a tinted rounded box around a clickable row; the row holds an icon and a
        // vertical title-and-details stack. tvSpace is a blank line placed after a card as a gap.
        for (i = 0; i < 5; i++)
        {
            ll[i] = new LinearLayout(this);

            ll[i].setBackgroundResource(R.drawable.rounded_box);
            // MULTIPLY blends the light background color into the rounded drawable, tinting it.
            ll[i].getBackground().setColorFilter(ContextCompat.getColor(this,R.color.colorLightBg), PorterDuff.Mode.MULTIPLY);
            ll[i].setGravity(Gravity.CENTER_VERTICAL);
            ll[i].setLayoutParams(new LinearLayout.LayoutParams(halfRowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll[i].setElevation(5);

            llButton[i] = new LinearLayout(this);
            llButton[i].setOrientation(LinearLayout.HORIZONTAL);
            llButton[i].setGravity(Gravity.CENTER_VERTICAL);
            llButton[i].setLayoutParams(new LinearLayout.LayoutParams(halfRowWidth, rowHeight));
            llButton[i].setClickable(true);
            llButton[i].setBackgroundResource(outValue.resourceId);

            llT[i] = new LinearLayout(this);
            llT[i].setOrientation(LinearLayout.VERTICAL);
            llT[i].setGravity(Gravity.CENTER_VERTICAL);

            tvTitle[i] = new TextView(this);
            tvTitle[i].setTextSize(20);
            tvTitle[i].setTextColor(ContextCompat.getColor(this,R.color.whiteColor));

            tvSpace[i] = new TextView(this);
            tvSpace[i].setText(" ");
            tvSpace[i].setTextSize(14);

            tvDetails[i] = new TextView(this);
            tvDetails[i].setTextSize(14);
            tvDetails[i].setTextColor(ContextCompat.getColor(this,R.color.whiteColor));
            tvDetails[i].setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

            ivIcon[i] = new ImageView(this);
            ivIcon[i].setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

            llButton[i].addView(ivIcon[i]);
            llButton[i].addView(llT[i]);
            llT[i].addView(tvTitle[i]);
            llT[i].addView(tvDetails[i]);
            ll[i].addView(llButton[i]);
        }

        // getApplicationInfo throws NameNotFoundException when the package is not installed; the
        // catch then opens the web address instead of the app link.
        llButton[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Uri uri;
                Intent implicit;
                try
                {
                    getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    uri 	= Uri.parse("fb://page/PAGE_ID_PLACEHOLDER");
                    implicit 			= new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(implicit);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    uri = Uri.parse("http://www.facebook.com/ExamplePage");
                    implicit = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(implicit);
                }
            }
        });

        // Opens a fixed web address; if no app can handle ACTION_VIEW for it, startActivity throws
        // ActivityNotFoundException.
        llButton[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent implicit 	= null;
                Uri uri 			= Uri.parse("https://twitter.com/ExamplePage");
                implicit 			= new Intent(Intent.ACTION_VIEW, uri);
                startActivity(implicit);
            }
        });

        // Same pattern: one fixed address is handed to whichever app handles ACTION_VIEW.
        llButton[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent implicit;

                implicit = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER"));
                startActivity(implicit);
            }
        });

        // Same pattern as the buttons above, with its own fixed address.
        llButton[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Uri uri;
                Intent implicit;

                uri 				= Uri.parse("https://pinterest.com/examplepage/");
                implicit 			= new Intent(Intent.ACTION_VIEW, uri);
                startActivity(implicit);
            }
        });

        // Same pattern as the buttons above, with its own fixed address.
        llButton[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Uri uri;
                Intent implicit;

                uri 				= Uri.parse("https://docs.google.com/document/d/DOCUMENT_ID_PLACEHOLDER/view");
                implicit 			= new Intent(Intent.ACTION_VIEW, uri);
                startActivity(implicit);
            }
        });


        // Each title gets two leading spaces to separate it from its icon; details come from
        // string resources.
        ivIcon[0].setImageResource(R.drawable.ic_google);
        tvTitle[0].setText("  " + getString(R.string.social_google_title));
        tvDetails[0].setText(getString(R.string.social_google_details));

        ivIcon[1].setImageResource(R.drawable.ic_twitter);
        tvTitle[1].setText("  " + getString(R.string.social_twitter_title));
        tvDetails[1].setText(getString(R.string.social_twitter_details));

        ivIcon[2].setImageResource(R.drawable.ic_youtube);
        tvTitle[2].setText("  " + getString(R.string.social_youtube_title));
        tvDetails[2].setText(getString(R.string.social_youtube_details));

        ivIcon[3].setImageResource(R.drawable.ic_pinterest);
        tvTitle[3].setText("  " + getString(R.string.social_pinterest_title));
        tvDetails[3].setText(getString(R.string.social_pinterest_details));

        ivIcon[4].setImageResource(R.drawable.ic_note);
        tvTitle[4].setText("  " + getString(R.string.social_note_title));
        tvDetails[4].setText(getString(R.string.social_note_details));

        LinearLayout llLeft = new LinearLayout(this);
        llLeft.setOrientation(LinearLayout.VERTICAL);
        llLeft.setClipToPadding(false);

        // Recomputed with the same 10 dp value as before.
        cardPadding = (int)(density * 10);

        llLeft.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

        LinearLayout llRight = new LinearLayout(this);
        llRight.setOrientation(LinearLayout.VERTICAL);
        llRight.setClipToPadding(false);

        // The right column has doubled left and bottom padding, e.g. density 2 gives 40, 20, 20,
        // 40 px.
        llRight.setPadding(2*cardPadding, cardPadding, cardPadding, 2*cardPadding);

        llHorizontal = new LinearLayout(this);
        llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
        llHorizontal.setGravity(Gravity.CENTER_HORIZONTAL);
        llHorizontal.addView(llLeft);
        llHorizontal.addView(llRight);

        // Below 650 dp the cards form one column; at 650 dp or more, two columns fit. The left
        // column takes 300 + 10 + 10 = 320 dp and the right column 300 + 20 + 10 = 330 dp,
        // totalling 650. Narrow screens show cards 0 to 2. Wide screens put cards 0 and 1 on the
        // left and card 3 on the right.
        if (screenWidthDp < 650)
        {
            for (i = 0; i < 3; i++)
            {
                mainLayout.addView(ll[i]);
                mainLayout.addView(tvSpace[i]);
            }
        }
        else
        {
            llLeft.addView(ll[0]);
            llLeft.addView(tvSpace[0]);
            llLeft.addView(ll[1]);
            llLeft.addView(tvSpace[1]);
            llRight.addView(ll[3]);
            mainLayout.addView(llHorizontal);
        }


        // The root is set as the content only after the whole tree and its listeners are built.
        setContentView(linearLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate closes this screen and returns to the one that
        // launched it.
        if (item.getItemId() == android.R.id.home)
            finish();

        // Other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
