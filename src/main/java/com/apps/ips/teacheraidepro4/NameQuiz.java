/*
 * Runs a name quiz over the students who have a photo stored as <external files
 * dir>/Photos/<id>.jpg. loadPhotoList fills three parallel arrays with those students' names and
 * ids. nextQuestion draws one entry at random, shows its photo as a circular thumbnail and removes
 * it from the pool. Students are therefore not repeated until the pool is empty, and then the pool
 * is reloaded. The Answer button shows the drawn name, and Next draws again and clears it. With no
 * photos, onCreate shows a message and hides the photo and both buttons.
 */
package com.apps.ips.teacheraidepro4;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.Random;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.Insets;
import androidx.core.content.ContextCompat;
import base.BaseActivity;

public class NameQuiz extends BaseActivity implements View.OnClickListener {

    public float scale;
    public String deviceType;
    public int screenWidth, screenHeight;

    public int baseTextSize = 16;
    public int padding;
    public int photoSize;

    public GlobalVar globals = GlobalVar.getInstance();
    public SharedPreferences prefs;
    public int prefsMode = 0;

    public LinearLayout contentLayout;

    public TextView titleView, promptView;

    public TextView answerButton, nextButton;

    public TextView answerView;

    public ImageView photoView;

    public BitmapDrawable photoToDraw;

    public int maxStudents = 200;

    /**
     * validPhotoCount is the pool size at the last load; photoCountMax is how many entries are
     * still undrawn, kept at the front of the arrays.
     */
    public int validPhotoCount;
    public int photoCountMax;

    /**
     * Parallel arrays: index k in all three describes the same student. More than 200 students
     * with photos would overflow them.
     */
    public String[] firstNames = new String[maxStudents];
    public String[] lastNames = new String[maxStudents];
    public String[] studentIDs = new String[maxStudents];

    public String firstName, lastName, studentID;

    // Apply the top inset as the toolbar's top margin
    private static WindowInsetsCompat applyStatusBarInset(View v, WindowInsetsCompat insets) {
        // systemBars() merges all system bars, so top is the full height reserved at the top edge.
        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", "" + statusInsets.top);
        Log.e("TAP4", "" + navInsets.bottom);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = statusInsets.top;
        v.setLayoutParams(mlp);
        // Consuming the insets stops child views from applying them again.
        return WindowInsetsCompat.CONSUMED;
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }// END onClick

    /**
     * Rebuilds the pool from scratch by scanning every termList entry for its photo file. Matches
     * are packed at indexes 0 up to the count.
     */
    public void loadPhotoList() {

        validPhotoCount = 0;

        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            // Concatenating the File returned by getExternalFilesDir inserts its path string.
            String path = getExternalFilesDir(null) +"/Photos/" + GlobalVar.termList.get(i).id + ".jpg";
            File photoFile = new File(path);

            if (photoFile.exists()) {
                firstNames[validPhotoCount] = GlobalVar.termList.get(i).firstName;
                lastNames[validPhotoCount] = GlobalVar.termList.get(i).lastName;
                studentIDs[validPhotoCount] = GlobalVar.termList.get(i).id;
                validPhotoCount++;
            }
        }
        photoCountMax = validPhotoCount;
    }

    /**
     * Requires at least one photo: Random.nextInt throws for a bound of 0. onCreate avoids that by
     * calling this only when validPhotoCount is above 0 and by hiding Next otherwise.
     */
    public void nextQuestion() {

        // An empty pool means every photo has been shown once, so the cycle restarts with a full
        // reload.
        if (photoCountMax == 0) {
            loadPhotoList();
        }
        Random generator = new Random();
        // Picks a position in 0 to photoCountMax-1 among the undrawn entries.
        int i = generator.nextInt(photoCountMax);

        firstName = firstNames[i];
        lastName = lastNames[i];

        studentID = studentIDs[i];


        int size = photoSize;


        String path = getExternalFilesDir(null) + "/Photos/" + studentID + ".jpg";
        File file = new File(path);



        // The file is checked again here. If it is missing, photoView keeps the previous image
        // while the name changes.
        if (file.exists()) {

            // This constructor decodes the bitmap from the file path.
            photoToDraw = new BitmapDrawable(this.getResources(), path);


            // extractThumbnail centre-crops and scales the photo to a photoSize square, so the
            // circular mask below fits it exactly.
            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(photoToDraw.getBitmap(), size, size);


            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(this.getResources(), ThumbImage);
            dr.setCircular(true);

            photoView.setImageDrawable(dr);


        }



        // Removes the drawn entry by shifting later entries down one place. For a pool A,B,C,D
        // with i=1, the front becomes A,C,D and the count becomes 3; the old last slot is ignored.
        for (int k = i; k < photoCountMax - 1; k++) {
            firstNames[k] = firstNames[k + 1];
            lastNames[k] = lastNames[k + 1];
            studentIDs[k] = studentIDs[k + 1];
        }
        photoCountMax--;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalVar appContext = (GlobalVar) getApplicationContext();

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the text buttons below show touch
        // feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);


        // Mode 0 is Context.MODE_PRIVATE.
        prefs = getSharedPreferences("UserDB", prefsMode);

        Bundle extras = getIntent().getExtras();

        scale = extras.getFloat("scale");

        deviceType = extras.getString("deviceType");

        padding = (int) (5 * scale);

        // Only the two tablet device types may rotate; every other device type is held in
        // portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        // In portrait the photo is 75% of the width; in landscape it is 50% of the height. For
        // example, a 1080 x 2340 screen gives 810 pixels.
        if (screenWidth < screenHeight) { photoSize = (int) (screenWidth * .75); } else { photoSize = (int) (screenHeight * .5); }

        LinearLayout outerLayout = new LinearLayout (this);
        outerLayout.setOrientation(LinearLayout.HORIZONTAL);
        outerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout entireLayout = new LinearLayout (this);
        entireLayout.setOrientation(LinearLayout.VERTICAL);
        entireLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_main));

        final Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_main));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.namequiz));

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> { return applyStatusBarInset(view, insets); });

        entireLayout.addView(toolbar);

        // In light mode, use a light status bar
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg_main));

        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleView = new TextView(this);
        titleView.setTextColor(ContextCompat.getColor(this, R.color.text_header));
        titleView.setTextSize((float) (baseTextSize+2));
        titleView.setPadding(padding,padding * 2, padding,padding * 2);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setWidth(screenWidth/2);
        // Heads the quiz with the selected class's description.
        titleView.setText(globals.classList.get(GlobalVar.currentClass.selectedIndex).description);

        titleView.setClickable(true);
        titleView.setBackgroundResource(outValue.resourceId);

        titleLayout.addView(titleView);

        entireLayout.addView(titleLayout);

        entireLayout.addView(outerLayout);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setElevation(8);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setGravity(Gravity.TOP);
        outerLayout.addView(contentLayout);

        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout bottomLayout = new LinearLayout(this);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout middleLayout = new LinearLayout(this);
        middleLayout.setOrientation(LinearLayout.HORIZONTAL);
        middleLayout.setGravity(Gravity.CENTER_VERTICAL);

        int sidePadding = (int) (5 * scale);

        promptView = new TextView(this);
        promptView.setPadding(sidePadding * 2, sidePadding * 2, sidePadding * 2, sidePadding);
        promptView.setText(this.getString(R.string.whosthis));
        promptView.setTextSize((float) (baseTextSize + 2));
        promptView.setTextColor(ContextCompat.getColor(this, R.color.text_label));

        TextView topLeftSpacer = new TextView(this);
        topLeftSpacer.setText("");

        TextView topRightSpacer = new TextView(this);
        topRightSpacer.setText("");

        TextView bottomLeftSpacer = new TextView(this);
        // The blank line pushes the photo down in the landscape left column.
        bottomLeftSpacer.setText("\n");

        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        answerView = new TextView(this);
        answerView.setTextColor(ContextCompat.getColor(this, R.color.text_label));
        answerView.setTextSize((float) (baseTextSize+10));
        // Matching the photo width keeps the revealed name centred under the photo.
        answerView.setWidth(photoSize);
        answerView.setPadding(padding *2, padding *2, padding *2, padding * 4);
        answerView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textLayout.addView(answerView);

        photoView = new ImageView(this);

        nextButton = new TextView(this);
        nextButton.setText(this.getString(R.string.next));
        nextButton.setTextSize((float) (20));
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setTextColor(ContextCompat.getColor(this, R.color.text_interactive));
        nextButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        nextButton.setBackgroundResource(outValue.resourceId);

        // Draws the next student before clearing the answer, so the new photo appears with no name
        // shown.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
                answerView.setText("");
            }
        });

        answerButton = new TextView(this);
        answerButton.setText(this.getString(R.string.answer));
        answerButton.setTextSize((float) (24));
        answerButton.setGravity(Gravity.CENTER);
        answerButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        answerButton.setTextColor(ContextCompat.getColor(this, R.color.text_interactive));
        answerButton.setBackgroundResource(outValue.resourceId);
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the name saved by the last nextQuestion call.
                answerView.setText(firstName + " " + lastName);
            }
        });

        // These half-width columns are used only in the landscape branch below.
        leftLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth/2, LinearLayout.LayoutParams.MATCH_PARENT));
        rightLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth/2, LinearLayout.LayoutParams.MATCH_PARENT));

        // Portrait stacks every control in one column. Landscape puts the photo and name on the
        // left and the two buttons on the right, below the prompt.
        if (screenWidth < screenHeight) { //port

            contentLayout.addView(promptView);

            contentLayout.addView(photoView);

            contentLayout.addView(textLayout);

            contentLayout.addView(answerButton);

            contentLayout.addView(nextButton);


        } else {

            contentLayout.addView(promptView);

            leftLayout.addView(bottomLeftSpacer);
            leftLayout.addView(photoView);

            leftLayout.addView(textLayout);

            rightLayout.addView(answerButton);
            rightLayout.addView(nextButton);

            middleLayout.addView(leftLayout);
            middleLayout.addView(rightLayout);

            contentLayout.addView(middleLayout);

        }

        // The pool is loaded here, so the check below sees how many students have photos.
        loadPhotoList();

        if (validPhotoCount > 0) {
            promptView.setText(getString(R.string.whosthis));
            answerButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.VISIBLE);
            nextQuestion();
        }

        else {
            promptView.setText(getString(R.string.nophotos));
            photoView.setVisibility(View.GONE);
            answerButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

        }

        setContentView(entireLayout);

    }// END onCreate

    /**
     * Nothing is stored by the quiz, so going back only closes the activity.
     */
    @Override
    public void onBackPressed() {

        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.namequiz, menu);

        return true;
    }

    /**
     * Home closes the activity, then still reaches the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            //when return button is clicked in action bar
            case android.R.id.home: {
                finish();

            }
        }

        return super.onOptionsItemSelected(item);
    }
}
