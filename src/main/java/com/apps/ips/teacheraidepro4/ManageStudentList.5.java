package com.apps.ips.teacheraidepro4;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import java.util.Arrays;
import java.util.Locale;

// Screen for managing the master student list, the semesters and the classes
public class ManageStudentList extends AppCompatActivity {
    public GlobalVar globals = GlobalVar.getInstance();
    public String market, deviceType;

    /**
     * These two arrays hold at most 200 entries, so any index of 200 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public TextView[] classNameViews = new TextView[200];
    public LinearLayout[] classRows = new LinearLayout[200];
    public TextView emptyMessageView, hintText, countText, statusText, semesterNameView, classNameView, semesterLevel, titleLabel;
    public EditText searchBox;
    public ImageView semesterIcon, classIcon;
    public LinearLayout deleteRowLayout, addRowLayout, addRowContainer, importRowContainer, listContainer, classListContainer, headerLayout, buttonLayout, classroomLinkLayout, selectionLayout;
    public ExtendedFloatingActionButton extendedFab;
    public FloatingActionButton fab, moreOptionsFab;
    public AlertDialog dialog;
    public Animation slideInAnim, fadeInAnim, fadeInAnim2, fadeOutAnim;
    public TypedValue backgroundValue;
    public int spacing;
    public float scale;
    public int screenWidthPx, screenHeight, screenWidthDp;
    public int currentIndex;


    // Shared Preferences object used to save and load values
    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;

    // Firebase Realtime Database object
    public FirebaseDatabase database;

    // Firebase Auth object
    public FirebaseAuth auth;


    public GoogleAccountCredential classroomCredential, driveCredential;
    public Classroom classroomService;
    public String listMode = "students";
    public int pendingCount, pendingIndex;


    /**
     * The extended button adds students only while termList holds fewer than this many entries,
     * which is the same 200 as the class arrays above.
     */
    public int maxStudents2 = 200;
    public int counter = 0;
    /**
     * These four arrays share a fixed capacity of 2500, so code that indexes them must stay below
     * 2500.
     */
    public TextView[] nameViews = new TextView[2500];
    public TextView[] valueViews = new TextView[2500];
    public MaterialButton[] actionButtons = new MaterialButton[2500];
    public LinearLayout[] classTextLayouts = new LinearLayout[2500];
    /**
     * True from the first tap on the extended button until the selection rows are dismissed. While
     * it is true, the next tap adds students instead of opening the rows again.
     */
    public boolean selectionActive = false;
    public int badgeCount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Open the Shared Preferences
        preferences = getSharedPreferences("UserDB", counter);
        prefsEditor = preferences.edit();

        // Initialize the realtime database
        database = FirebaseDatabase.getInstance();

        // Get the auth object
        auth = FirebaseAuth.getInstance();

        // Create the loading dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so neither back nor an outside touch can hide the loading dialog. It
        // stays until code dismisses it.
        builder.setCancelable(false);
        builder.setView(2131492919);
        dialog = builder.create();

        // Get the on click background for icons
        backgroundValue = new TypedValue();
        // resolveRefs is true, so resourceId names the drawable itself. It is reused below as the
        // touch background of the icons and the name views.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, backgroundValue, true);

        // Load the animations
        slideInAnim = AnimationUtils.loadAnimation(getApplicationContext(), 2130772010);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), 2130772009);
        fadeInAnim2 = AnimationUtils.loadAnimation(getApplicationContext(), 2130772012);
        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), 2130772011);

        // Set up the credentials used for Google Classroom calls and Google Drive app data calls
        classroomCredential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(classroomScopes))
                .setBackOff(new ExponentialBackOff());
        // This credential asks only for the Drive app data scope, apart from the Classroom scopes.
        // Both credentials retry token fetches that fail with I/O errors, using exponential
        // backoff.
        driveCredential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList("https://www.googleapis.com/auth/drive.appdata"))
                .setBackOff(new ExponentialBackOff());

        // Get the device type and the market
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras. A missing bundle or a missing deviceType throws a
        // NullPointerException, here or at the equals check below. market must also be set, since
        // later code calls equals on it.
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");

        // Lock the phone screens to portrait, but allow tablets to rotate
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // Any deviceType other than the two tablet values, including an unknown one, is locked
            // to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Calculate the scale of the screen
        scale = getResources().getDisplayMetrics().density;

        // The spacing that I'll use for padding and margins throughout the layout
        spacing = (int) (scale * 5);

        // Get the screen width and height
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Get the screen width and height (in pixels and density-independent pixels)
        screenWidthPx = size.x;
        screenHeight = size.y;
        // Example: a 1080 px screen at density 2.625 gives 411 dp, and spacing truncates 13.1 to
        // 13 px. Every width breakpoint below compares against this dp value.
        screenWidthDp = (int) (screenWidthPx / scale);


        // Create the parent view
        FrameLayout parent = new FrameLayout(this);

        // Create the main background for the view
        buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Create the main content in a linear layout, with a gravity of center horizontal
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(spacing, spacing * 2, spacing, spacing);
        body.setClipToPadding(false);


        // Create the Google Classroom link row
        LinearLayout classLayout = new LinearLayout(this);
        classLayout.setOrientation(LinearLayout.VERTICAL);
        classLayout.setGravity(Gravity.CENTER);

        classroomLinkLayout = new LinearLayout(this);
        classroomLinkLayout.setGravity(Gravity.CENTER_VERTICAL);
        classroomLinkLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Fixed width of 250 dp, converted to pixels with scale.
        classroomLinkLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (scale * 250), LinearLayout.LayoutParams.WRAP_CONTENT));
        classroomLinkLayout.setOnClickListener(v -> {
            // Non-premium users get only a message. Premium users with no selected account go to
            // the settings page first.
            if (isPremiumUser(ManageStudentList.this)) {
                if (classroomCredential.getSelectedAccountName() != null) {
                    // An account is already selected, so open the Classroom page
                    Intent intent = new Intent(ManageStudentList.this, ManageClassroom.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                } else {
                    // Go to settings page to select the Google account
                    Intent intent = new Intent(ManageStudentList.this, SettingsGoogleServices.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                }
            } else {
                showMessageDialog(getString(2131886126), getString(2131887753));
            }
        });

        ImageView classroomIcon = new ImageView(this);
        classroomIcon.setPadding(spacing, spacing, spacing, spacing);
        classroomIcon.setImageDrawable(getDrawable(2131230918));

        TextView classroomText = new TextView(this);
        classroomText.setText(getString(2131886781));
        classroomText.setPadding(spacing, spacing, spacing, spacing);
        classroomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        classroomText.setTextColor(ContextCompat.getColor(this, 2131099760));

        classroomLinkLayout.addView(classroomIcon);
        classroomLinkLayout.addView(classroomText);
        classLayout.addView(classroomLinkLayout);


        // Set the badge count from the screen width
        if (screenWidthDp < 450) {
            // Screens narrower than 450 dp use 14, and every wider screen uses 16.
            badgeCount = 14;
        } else if (screenWidthDp < 700) {
            badgeCount = 16;
        } else {
            badgeCount = 16;
        }

        // Limit the search box to less than the width of the entire screen, because we will be 2 column view
        int maxSearchWidth;
        // Example: a 1080 px screen at 411 dp takes the half branch, giving 540 px. The search box
        // then gets 540 − 16 × 13 = 332 px.
        if (screenWidthDp < 450) {
            // Limit the search box to half of the width of the screen
            maxSearchWidth = screenWidthPx / 2;
        } else if (screenWidthDp < 900) {
            // Limit the search box to 2/5 of the width of the screen
            maxSearchWidth = screenWidthPx * 2 / 5;
        } else {
            // Limit the search box to 1/4 of the width of the screen
            maxSearchWidth = screenWidthPx / 4;
        }


        // Create the search box layout and images
        LinearLayout searchLayout = new LinearLayout(this);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchLayout.setGravity(Gravity.CENTER);
        searchLayout.setBackgroundResource(2131231108);
        searchLayout.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099756), PorterDuff.Mode.MULTIPLY);
        searchLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView searchSymbol = new ImageView(this);
        searchSymbol.setPadding(spacing, spacing, spacing, spacing);
        searchSymbol.setImageDrawable(getDrawable(2131231094));
        searchSymbol.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);

        ImageView clearSearch = new ImageView(this);
        clearSearch.setPadding(spacing, spacing, spacing, spacing);
        clearSearch.setImageDrawable(getDrawable(2131231044));
        clearSearch.setColorFilter(ContextCompat.getColor(this, 2131099768), PorterDuff.Mode.MULTIPLY);
        // Setting empty text fires afterTextChanged, which filters again with an empty string and
        // hides this icon.
        clearSearch.setOnClickListener(v -> searchBox.setText(""));
        searchBox = new EditText(this);
        searchBox.setBackgroundResource(android.R.color.transparent);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchBox.setHint(getString(2131887166));
        // Subtracts 16 spacings to leave room for the two icons and their padding beside the text.
        searchBox.setWidth(maxSearchWidth - spacing * 16);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter gets the text lowercased with the default locale. The names it
                // compares must be lowercased the same way, or matches are missed.
                filterStudents(searchBox.getText().toString().toLowerCase(Locale.getDefault()));
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so the search box does
                    // not shift when typing starts or ends.
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }
        });
        searchLayout.addView(searchSymbol);
        searchLayout.addView(searchBox);
        searchLayout.addView(clearSearch);
        // This is the starting state. afterTextChanged has not run yet, so without this the icon
        // would show beside an empty box.
        clearSearch.setVisibility(View.INVISIBLE);


        // Create a horizontal layout right below the top bar layout
        LinearLayout secondBar = new LinearLayout(this);
        secondBar.setOrientation(LinearLayout.HORIZONTAL);
        secondBar.setPadding(spacing, spacing * 2, 0, spacing * 2);
        secondBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        secondBar.setGravity(Gravity.CENTER_HORIZONTAL);


        // Add the card background to tablets
        if (screenWidthDp >= 600) {
            secondBar.setBackgroundResource(2131231108);
            secondBar.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099755), PorterDuff.Mode.MULTIPLY);
            secondBar.setElevation(5f);
        }


        // Create a vertical layout for the left side of the view
        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setPadding(0, 0, spacing, 0);

        LinearLayout leftButtonBar = new LinearLayout(this);
        leftButtonBar.setOrientation(LinearLayout.HORIZONTAL);
        leftButtonBar.setGravity(Gravity.CENTER);


        // Add a linear layout that holds the master list header and its count text
        LinearLayout leftMergeLayout = new LinearLayout(this);
        leftMergeLayout.setOrientation(LinearLayout.VERTICAL);
        leftMergeLayout.setGravity(Gravity.CENTER);
        leftMergeLayout.setBackgroundResource(2131231015);


        // Add the header text for the master list page
        TextView headerText = new TextView(this);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        headerText.setGravity(Gravity.CENTER);
        headerText.setSingleLine(false);
        headerText.setMaxLines(2);
        headerText.setText(String.format(getResources().getString(2131887518)));
        headerText.setTextColor(ContextCompat.getColor(this, 2131099767));


        // Add the options icon
        ImageView semesterOptions = new ImageView(this);
        semesterOptions.setPadding(spacing, spacing, spacing, spacing);
        semesterOptions.setClickable(true);
        semesterOptions.setBackgroundResource(backgroundValue.resourceId);
        semesterOptions.setImageDrawable(getDrawable(2131231079));
        semesterOptions.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        semesterOptions.setOnClickListener(view -> masterListOptionsPopup(semesterOptions));


        // Add both of the headers to the left button bar
        leftButtonBar.addView(headerText);
        leftButtonBar.addView(semesterOptions);


        // This is the count text below the master list header
        semesterLevel = new TextView(this);
        semesterLevel.setGravity(Gravity.CENTER);
        semesterLevel.setPadding(spacing, spacing, spacing, spacing);
        semesterLevel.setTextColor(ContextCompat.getColor(this, 2131099768));
        semesterLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);


        // Add the button bar and the count text to the merge layout
        leftMergeLayout.addView(leftButtonBar);
        leftMergeLayout.addView(semesterLevel);


        ScrollView semesterPage = new ScrollView(this);
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) { //chrome os is running on this device
            semesterPage.setVerticalScrollBarEnabled(false);
        }

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(0, spacing * 2, 0, spacing);
        semesterPage.addView(listContainer);

        // Create a large margin between the search box and the top item
        TextView left_extra_view = new TextView(this);
        // Ten spacings tall, which is 130 px when spacing is 13.
        left_extra_view.setHeight(spacing * 10);

        leftLayout.addView(searchLayout);
        leftLayout.addView(left_extra_view);
        leftLayout.addView(leftMergeLayout);
        leftLayout.addView(semesterPage);


        // Create a vertical layout for the right side of the view
        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setPadding(spacing, 0, spacing * 2, 0);


        // Create the class bar at the top of the class list
        LinearLayout classBar = new LinearLayout(this);
        classBar.setOrientation(LinearLayout.HORIZONTAL);
        classBar.setGravity(Gravity.CENTER_VERTICAL);


        // Create a top-bar for the right section semester view
        LinearLayout rightBar = new LinearLayout(this);
        rightBar.setOrientation(LinearLayout.HORIZONTAL);
        rightBar.setGravity(Gravity.CENTER_VERTICAL);
        rightBar.setPadding(0, 0, 0, 0);
        rightBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        // Add the add class button
        MaterialButton addClassButton = new MaterialButton(this);
        addClassButton.setText(getString(2131886107));
        addClassButton.setTextColor(Color.WHITE);
        addClassButton.setBackgroundColor(ContextCompat.getColor(this, 2131099760));
        addClassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addClassButton.setOnClickListener(view -> {
            showNewClassPopup(addClassButton);
        });

        // Add the TextView where the semester name will be listed
        semesterNameView = new TextView(this);
        semesterNameView.setGravity(Gravity.CENTER_VERTICAL);
        semesterNameView.setSingleLine(true);
        // This only checks that the list is non-empty. semesterPosition must still be a valid
        // index into studentList, or get throws.
        if (GlobalVar.studentList.size() > 0) {
            semesterNameView.setText(GlobalVar.studentList.get(GlobalVar.currentClass.semesterPosition).name);
        }
        // 5/2 is applied after the multiply in integer math, so with spacing 13 the bottom padding
        // is 65 / 2 = 32 px.
        semesterNameView.setPadding(spacing, spacing * 2, spacing, spacing * 5/2);
        semesterNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        semesterNameView.setBackgroundResource(backgroundValue.resourceId);
        semesterNameView.setTextColor(ContextCompat.getColor(this, 2131099760));
        semesterNameView.setOnClickListener(arg0 -> showSemesterList(semesterNameView));

        // Display the more vert icon
        semesterIcon = new ImageView(this);
        semesterIcon.setPadding(spacing, spacing, spacing, spacing);
        semesterIcon.setClickable(true);
        semesterIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        semesterIcon.setBackgroundResource(backgroundValue.resourceId);
        semesterIcon.setImageDrawable(getDrawable(2131231079));
        semesterIcon.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        semesterIcon.setOnClickListener(v -> semesterMorePopup(semesterIcon));


        // Add the two elements into the header bar
        rightBar.addView(semesterNameView);
        rightBar.addView(semesterIcon);


        // This is the class name text view
        classNameView = new TextView(this);
        classNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        classNameView.setGravity(Gravity.CENTER_VERTICAL);
        classNameView.setSingleLine(true);

        // Add the padding to the text view
        classNameView.setPadding(spacing * 3, spacing * 2, spacing, spacing * 3/2);

        classNameView.setTextColor(ContextCompat.getColor(this, 2131099760));
        classNameView.setClickable(true);
        classNameView.setBackgroundResource(backgroundValue.resourceId);


        classNameView.setOnClickListener(arg0 -> showClassList(classNameView));

        // Create the class options icon that will be placed in the class bar
        classIcon = new ImageView(this);
        classIcon.setPadding(spacing, spacing, spacing, spacing);
        classIcon.setClickable(true);
        classIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        classIcon.setBackgroundResource(backgroundValue.resourceId);
        classIcon.setImageDrawable(getDrawable(2131231079));
        classIcon.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        classIcon.setOnClickListener(v -> classMorePopup(classIcon));


        // Add the two elements into the class bar
        classBar.addView(classNameView);
        classBar.addView(classIcon);


        // Limit the width of the name
        if (screenWidthDp < 650) {
            // Min and max are equal, so each name view gets a fixed width and long names stay on
            // one line. Example: 1080 px at density 2.625 gives 540 − 157.5 = 382.5, cast to 382
            // px.
            headerText.setMinWidth((int) (screenWidthPx/2 - 60*scale));
            semesterNameView.setMinWidth((int) (screenWidthPx/2 - 60*scale));
            semesterNameView.setMaxWidth((int) (screenWidthPx/2 - 60*scale));
            classNameView.setMinWidth((int) (screenWidthPx/2 - 60*scale));
            classNameView.setMaxWidth((int) (screenWidthPx/2 - 60*scale));
        } else { // default size of tablet screen
            // Screens of 650 dp and wider use a fixed 230 dp, which is 460 px at density 2.0.
            headerText.setMinWidth((int) (230*scale));
            semesterNameView.setMinWidth((int) (230*scale));
            semesterNameView.setMaxWidth((int) (230*scale));
            classNameView.setMinWidth((int) (230*scale));
            classNameView.setMaxWidth((int) (230*scale));
        }


        // Create a small message text below the class bar
        emptyMessageView = new TextView(this);
        emptyMessageView.setGravity(Gravity.CENTER);
        emptyMessageView.setPadding(spacing, 0, spacing, spacing);
        emptyMessageView.setTextColor(ContextCompat.getColor(this, 2131099768));
        emptyMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        rightLayout.addView(addClassButton);
        rightLayout.addView(rightBar);

        // Add the student class label to the views
        LinearLayout studentClassLabel = new LinearLayout(this);
        studentClassLabel.setOrientation(LinearLayout.VERTICAL);
        studentClassLabel.setGravity(Gravity.CENTER);
        studentClassLabel.setBackgroundResource(2131231015);

        studentClassLabel.addView(classBar);
        studentClassLabel.addView(emptyMessageView);

        rightLayout.addView(studentClassLabel);

        ScrollView studentList = new ScrollView(this);
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) { //chrome os is running on this device
            studentList.setVerticalScrollBarEnabled(false);
        }

        classListContainer = new LinearLayout(this);
        classListContainer.setOrientation(LinearLayout.VERTICAL);

        if (screenWidthDp < 650) {
            // Narrow screens add 12 spacings of bottom padding so the last rows can scroll clear
            // of the buttons that overlay the list.
            classListContainer.setPadding(0, spacing * 2, 0, spacing * 12);
        } else { // if tablet, don't provide the 12 spacing behind the button
            classListContainer.setPadding(0, spacing * 2, 0, 0);
        }

        studentList.addView(classListContainer);

        // Add the student class list card to the views
        rightLayout.addView(studentList);

        // Create divider line between left and right half
        LinearLayout divider = new LinearLayout(this);
        divider.setBackgroundColor(ContextCompat.getColor(this, 2131099743));
        // The width is 1 raw pixel, not dp, so the line stays one pixel thick on every density.
        divider.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));

        // Add the two layouts to the second bar
        secondBar.addView(leftLayout);
        secondBar.addView(divider);
        secondBar.addView(rightLayout);


        // Create a toolbar for the top
        titleLabel = new TextView(this);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleLabel.setText(getString(2131886917));
        titleLabel.setPadding(spacing, spacing, spacing, spacing);
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        toolbar.setTitle("");
        getSupportActionBar().s(true);
        getSupportActionBar().t(true);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));
        buttonLayout.addView(toolbar);


        // Use dark status bar icons when night mode is off
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_NO) {
            // ORed with the current flags, so the other system UI flags stay set.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099747));

        // Only show the Google Classroom link when isGooglePlayAvailable allows it
        if (isGooglePlayAvailable()) {
            body.addView(classLayout);
        }

        // Create a small spacer between the top bar and the lists
        TextView customSpacer = new TextView(this);
        customSpacer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        customSpacer.setText(" ");

        body.addView(customSpacer);

        body.addView(secondBar);


        // Create a layout for the inner status and extended fab button. Everything needs to wrap content to get the button properly centered horizontally
        headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        // This breakpoint is 720 dp, unlike the 650 dp used for the name widths. The two must be
        // changed separately.
        if (screenWidthDp > 720) { // on large screens, everything is bigger
            headerLayout.setPadding(spacing, spacing, spacing * 5, spacing * 6);
        } else {
            headerLayout.setPadding(spacing, spacing, spacing * 3, spacing * 3);
        }
        headerLayout.setClipChildren(false);
        headerLayout.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(headerLayout, (v, insets) -> applyBottomInset(v, insets));

        extendedFab = new ExtendedFloatingActionButton(this);

        // Add the + symbol to the add button
        Drawable addSymbol = getDrawable(2131231029);
        addSymbol.setColorFilter(ContextCompat.getColor(this, 2131099762), PorterDuff.Mode.MULTIPLY);

        extendedFab.setTextColor(Color.WHITE);
        extendedFab.setIcon(addSymbol);
        extendedFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099744)));


        extendedFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who have not purchased or subscribed need a non-negative selectedClass to go on
                if (globals.isPurchased() || globals.isSubscribed() || GlobalVar.selectedClass >= 0) { // if purchased or subscribed

                } else { // else not premium user
                    showSubscriptionPrompt(getString(2131886601));
                    return;
                }

                // If the selection is not active, then show the selection buttons. Otherwise, add the selected students
                if (!selectionActive) {
                    // The first tap only opens the selection rows. Adding happens on a later tap
                    // while selectionActive is true.
                    selectionActive = true;

                    // Make the selection layout catch touches and shade the screen
                    selectionLayout.setClickable(true);
                    // Once clickable, the overlay takes touches meant for the lists beneath, and
                    // its own click listener closes the selection.
                    selectionLayout.setBackgroundColor(ContextCompat.getColor(ManageStudentList.this, 2131099664));

                    showSyncButton();
                } else {
                    // Add the selected students unless the student limit has been reached
                    if (GlobalVar.termList.size() < maxStudents2) {
                        addSelectedStudents();
                    } else {
                        // Show a popup saying that the limit has been reached
                        showMessageDialog(getString(2131886126), getString(2131886812));
                    }
                }
            }
        });


        // This is the hint text next to the extended fab
        hintText = new TextView(this);
        hintText.setText(getString(2131886880));
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        hintText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        hintText.setTextColor(ContextCompat.getColor(this, 2131099767));
        hintText.setPadding(spacing, spacing, spacing, spacing);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSelectedStudents();
            }
        });

        TextView spacerD = new TextView(this);
        spacerD.setText("");
        spacerD.setPadding(0, 0, spacing * 5, 0);

        headerLayout.addView(hintText);
        headerLayout.addView(spacerD);
        headerLayout.addView(extendedFab);


        // Wrap the extended fab row
        LinearLayout deleteLayout = new LinearLayout(this);
        deleteLayout.setOrientation(LinearLayout.HORIZONTAL);
        deleteLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        deleteLayout.addView(headerLayout);


        // Create the symbol for the small fabs
        Drawable removeSymbol = getDrawable(2131231068);
        removeSymbol.setColorFilter(ContextCompat.getColor(this, 2131099768), PorterDuff.Mode.MULTIPLY);


        // This row imports students from Google Classroom
        deleteRowLayout = new LinearLayout(this);
        deleteRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        deleteRowLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        // Set the padding of the row
        if (screenWidthDp > 720) { // on large screens, everything is bigger
            deleteRowLayout.setPadding(spacing, spacing, spacing * 6, spacing*4);
        } else {
            deleteRowLayout.setPadding(spacing, 0, spacing*9/2, spacing * 4);
        }
        deleteRowLayout.setClipToPadding(false);
        deleteRowLayout.setClipChildren(false);

        deleteRowLayout.setOnClickListener(arg0 -> {
            // Hides the selection rows before any screen or task starts from this tap.
            disableSelection(); // hide the buttons

            if (isPremiumUser(ManageStudentList.this)) {
                if (classroomCredential.getSelectedAccountName() != null) { // already selected
                    // An empty classroomId runs ClassroomImportTask. Any other value loads
                    // students through StudentLoadTask.
                    if (GlobalVar.classList.get(GlobalVar.currentClass.classPosition).classroomId.equals("")) {
                        // Set the list type
                        listMode = "students";

                        new ClassroomImportTask().execute("hi", null, null);
                    } else {
                        // Set the list mode
                        listMode = "students";

                        // Start from the first index
                        pendingIndex = 0;

                        // Load the students
                        new StudentLoadTask().execute("hi", null, null);
                    }

                } else { // if never selected before
                    // Go to settings page to select the specific Google account
                    Intent intent = new Intent(ManageStudentList.this,
                            SettingsGoogleServices.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                }
            } else { // else not premium
                // Show a dialog that says the user doesn't have permission to sync with Google Classroom
                showMessageDialog(getString(2131886126), getString(2131887753));
            }

        });

        // Now create the wrapper for the Google Classroom row
        addRowContainer = new LinearLayout(this);
        addRowContainer.setOrientation(LinearLayout.HORIZONTAL);
        addRowContainer.setGravity(Gravity.END | Gravity.BOTTOM);
        addRowContainer.addView(deleteRowLayout);

        // Create the small fab
        moreOptionsFab = new FloatingActionButton(this);
        moreOptionsFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099746)));
        moreOptionsFab.setImageDrawable(removeSymbol);
        moreOptionsFab.setSize(FloatingActionButton.SIZE_MINI);
        // Not clickable, so taps on the small button fall through to the row's listener, which
        // does the work.
        moreOptionsFab.setClickable(false);


        // Create the status text for the fab
        countText = new TextView(this);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        countText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        countText.setTextColor(ContextCompat.getColor(this, 2131099768));
        countText.setText(getString(2131886695));
        // Caps the text at two thirds of the screen, 720 px on a 1080 px screen, so long text
        // wraps instead of pushing the button off the edge.
        countText.setMaxWidth(screenWidthPx*2/3);

        countText.setPadding(spacing, spacing, spacing, spacing);

        TextView spacer = new TextView(this);
        spacer.setText("");
        spacer.setPadding(0, 0, spacing * 6, 0);

        deleteRowLayout.addView(countText);
        deleteRowLayout.addView(spacer);
        deleteRowLayout.addView(moreOptionsFab);

        // Create the spreadsheet import row
        addRowLayout = new LinearLayout(this);
        addRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        addRowLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        if (screenWidthDp > 720) { // on large screens, everything is bigger
            addRowLayout.setPadding(spacing, spacing, spacing * 6, spacing*4);
        } else {
            addRowLayout.setPadding(spacing, 0, spacing*9/2, spacing * 4);
        }
        addRowLayout.setClipToPadding(false);
        addRowLayout.setClipChildren(false);

        addRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable the selection and close the screens
                disableSelection();


                // Check whether Zoho sheet is installed
                boolean isZohoInstalled = false;
                // getApplicationInfo throws NameNotFoundException when the package is absent, so
                // reaching the next line means it is installed.
                try {
                    getPackageManager().getApplicationInfo("com.zoho.sheet.android", 0);
                    isZohoInstalled = true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }


                // Only for this market value without that package does the rating dialog show.
                // Every other case opens the import page.
                if (market.equals("Amazon") && !isZohoInstalled) { // Amazon market without Zoho sheet
                    showRatingDialog();
                } else { // else, go ahead to the CSV import page
                    Intent intent = new Intent(ManageStudentList.this, ImportCSVView.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    // These extras mark a start from this screen, with no data passed from another
                    // app.
                    intent.putExtra("fromAnotherApp", false);
                    intent.putExtra("otherAppData", "");
                    startActivity(intent);
                }

            }
        });


        // Wrap the spreadsheet import row
        importRowContainer = new LinearLayout(this);
        importRowContainer.setOrientation(LinearLayout.HORIZONTAL);
        importRowContainer.setGravity(Gravity.END | Gravity.BOTTOM);

        importRowContainer.addView(addRowLayout);

        // Create the small fab
        fab = new FloatingActionButton(this);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099746)));
        fab.setImageDrawable(removeSymbol);
        fab.setSize(FloatingActionButton.SIZE_MINI);
        // Not clickable, for the same reason as the other small button: the row's listener handles
        // the tap.
        fab.setClickable(false);

        // Create the status text for the fab
        statusText = new TextView(ManageStudentList.this);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        statusText.setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099768));

        // Any market value other than the three checked here leaves this text empty.
        if (market.equals("Google") || market.equals("SS")) {
            statusText.setText(getString(2131886696));
        } else if (market.equals("Amazon")) {
            statusText.setText(getString(2131887430));
        }

        statusText.setMaxWidth(screenWidthPx*2/3);

        // Add padding to the status text so fab will not move to edge
        statusText.setPadding(spacing, spacing, spacing, spacing);

        spacer = new TextView(ManageStudentList.this);
        spacer.setText("");
        spacer.setPadding(0, 0, spacing * 6, 0);

        addRowLayout.addView(statusText);
        addRowLayout.addView(spacer);
        addRowLayout.addView(fab);


        // This overlay holds the three action rows. It fills the frame on top of the content so
        // the rows can float over the lists.
        selectionLayout = new LinearLayout(this);
        selectionLayout.setOrientation(LinearLayout.VERTICAL);
        selectionLayout.setGravity(Gravity.END | Gravity.BOTTOM);
        selectionLayout.setClipToPadding(false);
        selectionLayout.setClipChildren(false);
        selectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has activated the action button and then touches anything else, then selection buttons should be dismissed
                if (selectionActive) {
                    selectionActive = false;

                    // Hide the selection buttons
                    disableSelection();
                }
            }
        });
        // This must come after setOnClickListener, which makes the view clickable. While the
        // overlay is not clickable, touches pass through to the lists beneath.
        selectionLayout.setClickable(false);

        selectionLayout.addView(addRowContainer);
        selectionLayout.addView(importRowContainer);
        selectionLayout.addView(deleteLayout);

        // Hide the selection rows by default
        addRowContainer.setVisibility(View.INVISIBLE);
        importRowContainer.setVisibility(View.INVISIBLE);

        hintText.setVisibility(View.GONE);

        buttonLayout.addView(body);
        parent.addView(buttonLayout);
        // Order matters here. A FrameLayout draws its last child on top, so the overlay must be
        // added after the content.
        parent.addView(selectionLayout);

        buildListViews();
        setContentView(parent);

        // Keep the keyboard hidden until the user taps the search box
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
