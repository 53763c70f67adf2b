/*
 * Lists the students flagged by one attendance record or one assignment record and lets the
 * teacher open a text message or WhatsApp chat to each student, their parents, or both. onCreate
 * reads the launch extras, matches every student in GlobalVar.termList against the chosen record,
 * and builds one row per flagged student whose buttons carry a tag of 100 plus the student's
 * index. The two click listeners turn that tag back into the index, build the recipient list and
 * message text from the shared GlobalVar lists, mark the row as sent, and launch a chooser. The
 * per-index arrays filled in onCreate are the state the listeners read, so a button only exists
 * where its status text does too.
 */
package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Screen for one record, launched with extras for scale, type, the two recipient switches, the
 * record index, dateTitle and assignmentInfo.
 */
public class SMSIntentView extends AppCompatActivity {

    /**
     * Opened in onCreate; whatsAppClickListener reads the "whatsAppCode" key from it.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public Display display;
    /**
     * Raw pixel size of the default display, read once in onCreate and used to centre the content
     * on wide screens.
     */
    public int screenWidth, screenHeight;
    /**
     * Width in dp, obtained by dividing the pixel width by the scale passed in the extras;
     * compared against 500 to pick the layout.
     */
    public int screenWidthDp;
    public float scale;

    /**
     * "attendance" selects the attendance branch; any other value takes the assignment branch in
     * onCreate and in the WhatsApp listener.
     */
    public String type = "";
    public boolean sendToStudents, sendToParents;
    /**
     * Base padding unit in pixels, set to 5 dp times the scale, so a scale of 2 gives 10 px.
     */
    public int spacing;
    public String dateTitle = "";

    public String assignmentInfo;
    /**
     * Index into GlobalVar.attendanceList or GlobalVar.seatingList, depending on type.
     */
    public int itemIndex;

    /**
     * Holds the code of every selected note in GlobalVar.noteList; a student's row appears in
     * attendance mode only if their recorded code is in this list.
     */
    public ArrayList presentNames;
    /**
     * Fixes the length of the button and status arrays, so a student index must stay below 200 to
     * get a row.
     */
    public int maxStudents = 200;

    /**
     * Used as the toolbar's insets listener, so the toolbar's top margin equals the system bar
     * height. For example, a 72 px status bar gives a 72 px top margin.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        // Push the view below the top inset by using it as the top margin
        Insets values = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4","" + values.top);
        Log.e("TAP4","" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);

        // The cast holds because the toolbar sits in a LinearLayout, whose layout params extend
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = values.top;
        v.setLayoutParams(lp);

        // Return CONSUMED so the window insets are not
        // passed down to descendant views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    public int privateMode = 0;
    /**
     * Indexed by student position in termList. Entries stay null for students without a row, and
     * WhatsApp entries also stay null when WhatsApp is absent.
     */
    public ImageView[] smsButtons = new ImageView[maxStudents];
    public ImageView[] whatsAppButtons = new ImageView[maxStudents];

    /**
     * Per-student label to the right of the buttons. It shows the no-contact or message-sent state
     * and is rewritten by both click listeners.
     */
    public TextView[] statusTexts = new TextView[maxStudents];

    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * These two arrays are sized when the activity object is constructed, before onCreate runs, so
     * termList must already hold the class's students at that point.
     */
    public String[] attendanceNames = new String[GlobalVar.termList.size()];
    /**
     * Holds, per student, the status string found in the seating record, or "" when the student
     * has no entry.
     */
    public String[] assignmentStatuses = new String[GlobalVar.termList.size()];

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // SharedPreferences are opened before anything else, because the WhatsApp listener reads
        // the calling-code override from them.
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        type = extras.getString("type");
        sendToStudents = (boolean)extras.getBoolean("smsStudents");
        sendToParents = (boolean)extras.getBoolean("smsParents");

        // The same extras carry a different key for the record index in each mode.
        if(type.equals("attendance")){
            itemIndex = extras.getInt("attendanceInt");
        }else{
            itemIndex = extras.getInt("assignmentInt");
        }

        dateTitle = extras.getString("dateTitle");
        assignmentInfo = extras.getString("assignmentInfo");
        // Spacing is derived from the caller's scale rather than from the display metrics.
        spacing = (int) (5 * scale);
        dateTitle = extras.getString("dateTitle");

        // In assignment mode this list stays empty and is never consulted.
        presentNames = new ArrayList();
        if(type.equals("attendance")){
            for(int k = 0; k < GlobalVar.noteList.size(); k++){
                if(GlobalVar.noteList.get(k).selected) {
                    presentNames.add(GlobalVar.noteList.get(k).code);
                }
            }
        }

        Point size = new Point();
        display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Example: 1080 px wide at a scale of 3 gives 360 dp, which takes the narrow layout below.
        screenWidthDp = (int) (screenWidth / scale);

        // getApplicationInfo throws NameNotFoundException when the package is not installed, so
        // reaching the next line means WhatsApp is present. The flag decides whether every row
        // gets a WhatsApp button.
        boolean hasWhatsapp = false;
        try{
            PackageManager packageManager = this.getPackageManager();
            packageManager.getApplicationInfo("com.whatsapp", 0);
            hasWhatsapp = true;
        }catch(PackageManager.NameNotFoundException e){
            hasWhatsapp = false;
        }

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(SMSIntentView.this, R.color.dark_twentypercent));

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(SMSIntentView.this, R.color.dark_twentypercent));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // The toolbar takes the top inset as a margin so that it is not drawn under the status
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));

        mainLayout.addView(toolbar);

        int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // Only the light-mode case changes the flags; dark and undefined modes leave the status
        // bar icons as they are.
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Light theme: use dark status bar icons
                View decor = getWindow().getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                break;
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(SMSIntentView.this, R.color.dark_twentypercent));

        // Rows go into parentLayout inside a ScrollView, so long class lists scroll while the
        // toolbar and title stay fixed.
        ScrollView parentScroll = new ScrollView(this);
        LinearLayout parentLayout = new LinearLayout(this);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentScroll.addView(parentLayout);

        TextView mainTitle = new TextView(this);
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mainTitle.setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.light_100));
        mainTitle.setText(getString(R.string.send_message));

        mainLayout.addView(mainTitle);
        mainLayout.addView(parentScroll);

        // Centres a 500 dp column. For example, 1440 px at a scale of 2 gives (1440 − 1000) / 2 =
        // 220 px on each side. The value is only applied when the screen is wider than 500 dp.
        int sidePadding = (int)(screenWidth - ((float)500*scale))/2;
        int statusWidth = (int)(250 * scale);

        if(screenWidthDp > 500) {
            parentLayout.setPadding(sidePadding, 0, sidePadding, spacing * 2);
            mainTitle.setPadding(sidePadding, 0, sidePadding, spacing * 2);
        }else{
            // On narrow screens each name and status label takes half the screen width, with no
            // side padding.
            statusWidth = (int)(screenWidth * 0.5);
            parentLayout.setPadding(0, 0, 0, spacing * 2);
            mainTitle.setPadding(spacing * 2, spacing, spacing * 2, spacing);
        }

        // Both branches build identical rows and differ only in the record searched and the test
        // that decides whether a student is shown.
        if(type.equals("attendance")) {
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                int finalI = i;
                // Each record entry is a list whose element 0 is a student id and element 1 is
                // that student's attendance code. Only the first match is used.
                List matchingStudent = GlobalVar.attendanceList.get(itemIndex).entries
                        .stream().filter(s -> s.get(0).equals(GlobalVar.termList.get(finalI).id))
                        .collect(Collectors.toList());
                if(matchingStudent.size() > 0) {
                    attendanceNames[i] = (String)((List) matchingStudent.get(0)).get(1);
                }else{
                    // An empty code never matches a selected note code, unless a selected note has
                    // an empty code.
                    attendanceNames[i] = "";
                }
                // A row is added only when the student's recorded code is one of the selected note
                // codes.
                if (presentNames.contains(attendanceNames[i])) {
                    LinearLayout currentLayout = new LinearLayout(this);
                    currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    currentLayout.setPadding(spacing, spacing * 2, spacing, spacing * 2);
                    currentLayout.setGravity(Gravity.CENTER_VERTICAL);

                    TextView studentName = new TextView(this);
                    studentName.setText(GlobalVar.termList.get(i).firstName + " " + GlobalVar.termList.get(i).lastName);
                    studentName.setWidth(statusWidth);
                    studentName.setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.light_90));
                    studentName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    smsButtons[i] = new ImageView(this);
                    smsButtons[i].setImageResource(R.drawable.ic_message_black_24dp);
                    // The tag is the student index plus 100; the listeners subtract 100 to recover
                    // it. For example, student 3 gets tag 103.
                    smsButtons[i].setTag(100 + i);
                    smsButtons[i].setPadding(2 * spacing, 0, 2 * spacing, 0);
                    smsButtons[i].setColorFilter(ContextCompat.getColor(SMSIntentView.this, R.color.gray_80), android.graphics.PorterDuff.Mode.MULTIPLY);
                    smsButtons[i].setOnClickListener(smsClickListener);

                    if (hasWhatsapp) {
                        whatsAppButtons[i] = new ImageView(this);
                        whatsAppButtons[i].setImageResource(R.drawable.whatsapp);
                        whatsAppButtons[i].setPadding(2 * spacing, 0, 2 * spacing, 0);
                        whatsAppButtons[i].setTag(100 + i);
                        whatsAppButtons[i].setColorFilter(Color.rgb(37, 211, 102), android.graphics.PorterDuff.Mode.MULTIPLY);
                        whatsAppButtons[i].setOnClickListener(whatsAppClickListener);
                    }

                    statusTexts[i] = new TextView(this);
                    statusTexts[i].setPadding(3 * spacing, spacing, spacing, spacing);
                    statusTexts[i].setWidth(statusWidth);
                    statusTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    currentLayout.addView(studentName);
                    currentLayout.addView(smsButtons[i]);
                    if (hasWhatsapp) {
                        currentLayout.addView(whatsAppButtons[i]);
                    }
                    currentLayout.addView(statusTexts[i]);
                    parentLayout.addView(currentLayout);

                    // Buttons are hidden when no enabled channel has a number. For example,
                    // students on with phone "" and parents off makes both clauses true, so the
                    // row shows the no-contact message.
                    if( (!sendToStudents || GlobalVar.termList.get(i).phone.equals("")) &&
                            (!sendToParents ||
                                    (GlobalVar.termList.get(i).parent1Phone1.equals("") && GlobalVar.termList.get(i).parent2Phone1.equals(""))
                            )  ){
                        statusTexts[i].setText(getString(R.string.no_contact_info));
                        statusTexts[i].setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.red));
                        smsButtons[i].setVisibility(View.GONE);
                        if(hasWhatsapp) {
                            whatsAppButtons[i].setVisibility(View.GONE);
                        }
                    }
                }
            }
        }else{
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                int finalI = i;
                // Seating entries have the same shape: element 0 is a student id and element 1 is
                // the status string.
                List matchingStudent = GlobalVar.seatingList.get(itemIndex).data
                        .stream().filter(s -> s.get(0).equals(GlobalVar.termList.get(finalI).id))
                        .collect(Collectors.toList());
                if(matchingStudent.size() > 0) {
                    assignmentStatuses[i] = (String)((List) matchingStudent.get(0)).get(1);
                }else{
                    assignmentStatuses[i] = "";
                }
                // Only students marked exactly "MISSING" or "ABSENT" get a row; matching is
                // case-sensitive.
                if (assignmentStatuses[i].equals("MISSING") || assignmentStatuses[i].equals("ABSENT")) {
                    LinearLayout currentLayout = new LinearLayout(this);
                    currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    currentLayout.setPadding(spacing, spacing * 2, spacing, spacing * 2);
                    currentLayout.setGravity(Gravity.CENTER_VERTICAL);

                    TextView studentName = new TextView(this);
                    studentName.setText(GlobalVar.termList.get(i).firstName + " " + GlobalVar.termList.get(i).lastName);
                    studentName.setWidth(statusWidth);
                    studentName.setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.light_90));
                    studentName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    smsButtons[i] = new ImageView(this);
                    smsButtons[i].setImageResource(R.drawable.ic_message_black_24dp);
                    smsButtons[i].setTag(100 + i);
                    smsButtons[i].setPadding(2 * spacing, 0, 2 * spacing, 0);
                    smsButtons[i].setColorFilter(ContextCompat.getColor(SMSIntentView.this, R.color.gray_80), android.graphics.PorterDuff.Mode.MULTIPLY);
                    smsButtons[i].setOnClickListener(smsClickListener);

                    if (hasWhatsapp) {
                        whatsAppButtons[i] = new ImageView(this);
                        whatsAppButtons[i].setImageResource(R.drawable.whatsapp);
                        whatsAppButtons[i].setPadding(2 * spacing, 0, 2 * spacing, 0);
                        whatsAppButtons[i].setTag(100 + i);
                        whatsAppButtons[i].setColorFilter(Color.rgb(37, 211, 102), android.graphics.PorterDuff.Mode.MULTIPLY);
                        whatsAppButtons[i].setOnClickListener(whatsAppClickListener);
                    }

                    statusTexts[i] = new TextView(this);
                    statusTexts[i].setPadding(3 * spacing, spacing, spacing, spacing);
                    statusTexts[i].setWidth(statusWidth);
                    statusTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    currentLayout.addView(studentName);
                    currentLayout.addView(smsButtons[i]);
                    if (hasWhatsapp) {
                        currentLayout.addView(whatsAppButtons[i]);
                    }
                    currentLayout.addView(statusTexts[i]);
                    parentLayout.addView(currentLayout);

                    if( (!sendToStudents || GlobalVar.termList.get(i).phone.equals("")) &&
                            (!sendToParents ||
                                    (GlobalVar.termList.get(i).parent1Phone1.equals("") && GlobalVar.termList.get(i).parent2Phone1.equals(""))
                            )  ){
                        statusTexts[i].setText(getString(R.string.no_contact_info));
                        statusTexts[i].setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.red));
                        smsButtons[i].setVisibility(View.GONE);
                        if(hasWhatsapp) {
                            whatsAppButtons[i].setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // With no students, neither loop adds anything, so this label keeps the scroll area from
        // being empty.
        if(GlobalVar.termList.size() == 0){
            TextView statusText = new TextView(this);
            statusText.setTextColor(ContextCompat.getColor(SMSIntentView.this,R.color.red));
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            statusText.setPadding(3 * spacing, 2*spacing, spacing, spacing);
            statusText.setText("No students identified");
            parentLayout.addView(statusText);
        }

        // The view tree is built in full before it is attached.
        setContentView(mainLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_aboutus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen and returns to the caller. The item is still
        // passed to the superclass afterwards.
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This listener is attached only to buttons that onCreate created, so the index recovered from
     * the tag always has a status text. If no enabled channel has a number, the click does
     * nothing.
     */
    public View.OnClickListener smsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is a boxed Integer, so the cast unboxes it before the offset of 100 is
            // removed.
            int currentI = (int) v.getTag() - 100;
            boolean sendText = false;
            if(sendToStudents && !globals.termList.get(currentI).phone.equals("")){
                sendText = true;
            }
            if(sendToParents && !(globals.termList.get(currentI).parent1Phone1.equals("") && globals.termList.get(currentI).parent2Phone1.equals(""))){
                sendText = true;
            }
            if(sendText) {
                String defaultApplication = Telephony.Sms.getDefaultSmsPackage(SMSIntentView.this);
                final Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                smsIntent.setType("text/plain");
                // Builds a semicolon-separated list of digit-only numbers in order: student,
                // parent 1, parent 2. For example, "(555) 123-4567" becomes "5551234567". A
                // separator is added only when the list is already non-empty.
                String mobiles = "";
                if(sendToStudents && !globals.termList.get(currentI).phone.equals("")){
                    mobiles += globals.termList.get(currentI).phone.replaceAll("[\\D]", "");
                }
                if(sendToParents){
                    if(!globals.termList.get(currentI).parent1Phone1.equals("")) {
                        if(!mobiles.equals("")){
                            mobiles += ";" + globals.termList.get(currentI).parent1Phone1.replaceAll("[\\D]", "");
                        }else{
                            mobiles += globals.termList.get(currentI).parent1Phone1.replaceAll("[\\D]", "");
                        }
                    }
                    if(!globals.termList.get(currentI).parent2Phone1.equals("")) {
                        if(!mobiles.equals("")){
                            mobiles += ";" + globals.termList.get(currentI).parent2Phone1.replaceAll("[\\D]", "");
                        }else{
                            mobiles += globals.termList.get(currentI).parent2Phone1.replaceAll("[\\D]", "");
                        }
                    }
                }
                String url = "smsto:" + mobiles;
                smsIntent.setData((Uri.parse(url)));

                // The status changes when the messaging app is launched, not when the message is
                // actually delivered.
                statusTexts[currentI].setText(getString(R.string.message_sent));
                statusTexts[currentI].setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.teal_secondary));

                if (type.equals("attendance")) {
                    // Finds the note whose code matches this student's recorded code, so its
                    // description can go into the message text.
                    int currentIndex = globals.noteList.stream().map(n -> n.code).collect(Collectors.toList()).indexOf(attendanceNames[currentI]);
                    smsIntent.putExtra("sms_body", globals.termList.get(currentI).firstName + " " + globals.termList.get(currentI).lastName + " " + getString(R.string.reported_absent) + " " + globals.noteList.get(currentIndex).description + " " + getString(R.string.in) + " " + globals.classList.get(globals.currentClass.selectedIndex).description + " " + dateTitle);
                } else if (type.equals("missingAssignment")) {
                    smsIntent.putExtra("sms_body", globals.termList.get(currentI).firstName + " " + globals.termList.get(currentI).lastName + " " + getString(R.string.missing_assignment) + " " + globals.classList.get(globals.currentClass.selectedIndex).description + "\n" + globals.seatingList.get(itemIndex).title);
                }

                // When a default SMS app is known, the intent is pinned to that package.
                if (defaultApplication != null) {
                    smsIntent.setPackage(defaultApplication);
                }

                startActivity(Intent.createChooser(smsIntent, null));
            }
        }
    };

    /**
     * Same index and eligibility checks as the SMS listener. Unlike that listener, a student with
     * no usable number gets an alert and a red status.
     */
    public View.OnClickListener whatsAppClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int currentI = (int) v.getTag() - 100;
            boolean sendText = false;
            if(sendToStudents && !globals.termList.get(currentI).phone.equals("")){
                sendText = true;
            }
            if(sendToParents && !(globals.termList.get(currentI).parent1Phone1.equals("") && globals.termList.get(currentI).parent2Phone1.equals(""))){
                sendText = true;
            }
            if(sendText) {
                final Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.setType("text/plain");

                // A non-empty "whatsAppCode" preference overrides the calling code derived from
                // the device locale's country.
                String countryCode = getResources().getConfiguration().locale.getCountry();
                String prefix = prefs.getString("whatsAppCode","");
                if(prefix.equals("")){
                    prefix = getCountryCallingCode(countryCode);
                }

                String mobiles = "";
                if(sendToStudents && !globals.termList.get(currentI).phone.equals("")){
                    String mobile = globals.termList.get(currentI).phone.replaceAll("[\\D]", "");
                    if(mobile.startsWith("0"))
                        mobile = mobile.substring(1);
                    mobiles += prefix + mobile + "@s.whatsapp.net";
                }
                if(sendToParents){
                    if(!globals.termList.get(currentI).parent1Phone1.equals("")) {
                        String mobile = globals.termList.get(currentI).parent1Phone1.replaceAll("[\\D]", "");
                        if(mobile.startsWith("0"))
                            mobile = mobile.substring(1);
                        if (!mobiles.equals("")) {
                            // WhatsApp recipients are joined with commas, while the SMS list uses
                            // semicolons.
                            mobiles += "," + prefix + mobile + "@s.whatsapp.net";
                        } else {
                            mobiles += "" + prefix + mobile + "@s.whatsapp.net";
                        }
                    }
                    if(!globals.termList.get(currentI).parent2Phone1.equals("")) {
                        String mobile = globals.termList.get(currentI).parent2Phone1.replaceAll("[\\D]", "");
                        if(mobile.startsWith("0"))
                            mobile = mobile.substring(1);
                        if (!mobiles.equals("")) {
                            mobiles += "," + prefix + mobile + "@s.whatsapp.net";
                        } else {
                            mobiles += "" + prefix + mobile + "@s.whatsapp.net";
                        }
                    }
                }
                // The recipient list goes into the "jid" extra, because the intent has no URI.
                whatsappIntent.putExtra("jid", mobiles);

                statusTexts[currentI].setText(getString(R.string.message_sent));
                statusTexts[currentI].setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.teal_secondary));

                if (type.equals("attendance")) {
                    int currentIndex = globals.noteList.stream().map(n -> n.code).collect(Collectors.toList()).indexOf(attendanceNames[currentI]);
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT , globals.termList.get(currentI).firstName + " " + globals.termList.get(currentI).lastName + " " + getString(R.string.reported_absent) + " " + globals.noteList.get(currentIndex).description + " " + getString(R.string.in) + " " + globals.classList.get(globals.currentClass.selectedIndex).description + " " + dateTitle);
                } else {
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, globals.termList.get(currentI).firstName + " " + globals.termList.get(currentI).lastName + " " + getString(R.string.missing_assignment) + " " + globals.classList.get(globals.currentClass.selectedIndex).description + "\n" + globals.seatingList.get(itemIndex).title);
                }

                startActivity(Intent.createChooser(whatsappIntent, null));
            } else {
                showAlert(getString(R.string.alert), getString(R.string.no_contact_info_message));
                statusTexts[currentI].setText(getString(R.string.no_contact_info));
                statusTexts[currentI].setTextColor(ContextCompat.getColor(SMSIntentView.this, R.color.red));
            }
        }
    };

    /**
     * Builds a map from the paired table and looks up the country code. For example, "GB" returns
     * "44". A code that is not in the table returns null, as HashMap.get does for absent keys.
     */
    public String getCountryCallingCode(String c) {
        String cc;
        // Pairs of ISO country code and calling code
        String[] rl = {
                "AF", "93", "AE", "971", "AL", "355", "AN", "599", "AS", "1",
                "AD", "376", "AO", "244", "AI", "1", "AG", "1", "AR", "54",
                "AM", "374", "AW", "297", "AU", "61", "AT", "43", "AZ", "994",
                "BS", "1", "BH", "973", "BF", "226", "BI", "257", "BD", "880",
                "BB", "1", "BY", "375", "BE", "32", "BZ", "501", "BJ", "229",
                "BM", "1", "BT", "975", "BA", "387", "BW", "267", "BR", "55",
                "BG", "359", "BO", "591", "BL", "590", "BN", "673", "CC", "61",
                "CD", "243", "CI", "225", "KH", "855", "CM", "237", "CA", "1",
                "CV", "238", "KY", "345", "CF", "236", "CH", "41", "CL", "56",
                "CN", "86", "CX", "61", "CO", "57", "KM", "269", "CG", "242",
                "CK", "682", "CR", "506", "CU", "53", "CY", "537", "CZ", "420",
                "DE", "49", "DK", "45", "DJ", "253", "DM", "1", "DO", "1",
                "DZ", "213", "EC", "593", "EG", "20", "ER", "291", "EE", "372",
                "ES", "34", "ET", "251", "FM", "691", "FK", "500", "FO", "298",
                "FJ", "679", "FI", "358", "FR", "33", "GB", "44", "GF", "594",
                "GA", "241", "GS", "500", "GM", "220", "GE", "995", "GH", "233",
                "GI", "350", "GQ", "240", "GR", "30", "GG", "44", "GL", "299",
                "GD", "1", "GP", "590", "GU", "1", "GT", "502", "GN", "224",
                "GW", "245", "GY", "592", "HT", "509", "HR", "385", "HN", "504",
                "HU", "36", "HK", "852", "IR", "98", "IM", "44", "IL", "972",
                "IO", "246", "IS", "354", "IN", "91", "ID", "62", "IQ", "964",
                "IE", "353", "IT", "39", "JM", "1", "JP", "81", "JO", "962",
                "JE", "44", "KP", "850", "KR", "82", "KZ", "77", "KE", "254",
                "KI", "686", "KW", "965", "KG", "996", "KN", "1", "LC", "1",
                "LV", "371", "LB", "961", "LK", "94", "LS", "266", "LR", "231",
                "LI", "423", "LT", "370", "LU", "352", "LA", "856", "LY", "218",
                "MO", "853", "MK", "389", "MG", "261", "MW", "265", "MY", "60",
                "MV", "960", "ML", "223", "MT", "356", "MH", "692", "MQ", "596",
                "MR", "222", "MU", "230", "MX", "52", "MC", "377", "MN", "976",
                "ME", "382", "MP", "1", "MS", "1", "MA", "212", "MM", "95",
                "MF", "590", "MD", "373", "MZ", "258", "NA", "264", "NR", "674",
                "NP", "977", "NL", "31", "NC", "687", "NZ", "64", "NI", "505",
                "NE", "227", "NG", "234", "NU", "683", "NF", "672", "NO", "47",
                "OM", "968", "PK", "92", "PM", "508", "PW", "680", "PF", "689",
                "PA", "507", "PG", "675", "PY", "595", "PE", "51", "PH", "63",
                "PL", "48", "PN", "872", "PT", "351", "PR", "1", "PS", "970",
                "QA", "974", "RO", "40", "RE", "262", "RS", "381", "RU", "7",
                "RW", "250", "SM", "378", "SA", "966", "SN", "221", "SC", "248",
                "SL", "232", "SG", "65", "SK", "421", "SI", "386", "SB", "677",
                "SH", "290", "SD", "249", "SR", "597", "SZ", "268", "SE", "46",
                "SV", "503", "ST", "239", "SO", "252", "SJ", "47", "SY", "963",
                "TW", "886", "TZ", "255", "TL", "670", "TD", "235", "TJ", "992",
                "TH", "66", "TG", "228", "TK", "690", "TO", "676", "TT", "1",
                "TN", "216", "TR", "90", "TM", "993", "TC", "1", "TV", "688",
                "UG", "256", "UA", "380", "US", "1", "UY", "598", "UZ", "998",
                "VA", "379", "VE", "58", "VN", "84", "VG", "1", "VI", "1",
                "VC", "1", "VU", "678", "WS", "685", "WF", "681", "YE", "967",
                "YT", "262", "ZA", "27", "ZM", "260", "ZW", "263"
        };
        HashMap<String, String> m = new HashMap<String, String>();
        // Even positions hold country codes and the following odd positions hold their calling
        // codes, so the step is 2.
        for (int i = 0; i < rl.length; i += 2) {
            m.put(rl[i], rl[i + 1]);
        }
        cc = m.get(c);
        return cc;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back; the close button
     * dismisses it through AlertDialog's default handling, so its empty listener is enough.
     */
    public void showAlert(String title, String message){
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(SMSIntentView.this);
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message).setCancelable(false)
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
