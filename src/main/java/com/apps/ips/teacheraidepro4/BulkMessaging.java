/*
 * Lets a user pick recipient groups (students, parents, teachers) and classes, then hands a list
 * of validated email addresses to an external email app through a chooser. onCreate builds the
 * form in code and wires two summary views to multi-choice dialogs, which write into the
 * groupSelected and classSelected arrays. The send menu item checks those arrays through
 * updateSelectionFlags and then calls buildRecipientList. That method collects teacher addresses
 * at once, then collectRecipients walks the classes one by one through chained Firebase reads,
 * appending student and parent addresses to the shared recipients list, and finally builds the
 * ACTION_SEND intent. The bcc checkbox choice is saved in SharedPreferences and decides whether
 * addresses go in BCC or CC.
 */
package com.apps.ips.teacheraidepro4;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import models.CustomerRecord;

public class BulkMessaging extends AppCompatActivity {

    /**
     * Application object cast from getApplicationContext in onCreate; it supplies the classList,
     * gradeList and eventList read throughout.
     */
    public GlobalVar                   globalVar;
    public int                         prefsMode=0;
    public SharedPreferences           prefs;
    public SharedPreferences.Editor    prefsEditor;
    public FirebaseDatabase            database;
    public FirebaseAuth                auth;

    /**
     * Raw list of address strings, replaced by a new ArrayList at the start of each
     * buildRecipientList call and appended to from Firebase callbacks. Duplicates are kept: an
     * address found twice is added twice.
     */
    public List                        recipients;
    public TextView                    classSummaryView;
    public TextView                    groupSummaryView;
    /**
     * Index 0 is students, 1 parents, 2 teachers, matching the order of groupNames in
     * showGroupPicker and the include flags copied on OK.
     */
    public boolean[]                   groupSelected = new boolean[3];
    public int                         maxClassCount = 20;
    /**
     * Indexed in parallel with globalVar.classList and sized by maxClassCount; the class dialog
     * shows it as the initial check state and writes toggles straight into it.
     */
    public boolean[]                   classSelected = new boolean[maxClassCount];
    public CheckBox                    bccCheckBox;
    public LinearLayout                bccLayout;
    public LinearLayout                optionsLayout;
    public LinearLayout                helpOverlay;
    /**
     * Loaded from the "bccEnabled" preference (default true) and kept in step with the checkbox by
     * its listener; the send path reads the checkbox itself.
     */
    public boolean                     bccEnabled;
    /**
     * Set only when the group dialog's OK button is pressed, copied from groupSelected; all three
     * start false.
     */
    public boolean                     includeStudents;
    public boolean                     includeParents;
    public boolean                     includeTeachers;
    public boolean                     noClassSelected;
    public boolean                     noGroupSelected;
    public boolean                     helpShown = false;
    public boolean                     emailValid;
    /**
     * Read from the "GmailUserName" preference, empty if unset, and used as the To address of the
     * outgoing email.
     */
    public String                      gmailUserName;
    public String                      gmailPassword;
    public String                      selectedClassesText;
    public String                      selectedGroupsText;

    /**
     * Display scale factor passed in the intent extras; multiplying a dp value by it gives pixels,
     * e.g. 5 × 2.0 = 10 px for spacing.
     */
    public float                       scale;
    public int                         spacing;
    /**
     * Screen width divided by scale; the 720 and 1000 thresholds in onCreate and showHelpOverlay
     * pick side padding from it.
     */
    public int                         screenWidthDp;
    public int                         screenWidth;
    public int                         screenHeight;

    /**
     * Intent extra; any value other than "ltablet" or "mtablet" locks the activity to portrait.
     */
    public String                      deviceType;
    public int                         textSize;

    /**
     * Applies the top system-bar inset to a view by adjusting its top margin.
     *
     * <p>The top inset and the bottom navigation-bar inset are logged under the
     * tag TAP4.</p>
     *
     * @param v       the view to which insets should be applied (e.g., toolbar)
     * @param insets  the current set of window insets
     * @return        {@link WindowInsetsCompat#CONSUMED} to prevent further propagation
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        // systemBars covers status and navigation bars together; only its top edge is used for the
        // margin.
        Insets statusInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", statusInset.top + "");

        // Read only for logging; the bottom inset is not applied to any view.
        Insets navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", navInset.bottom + "");

        // The toolbar is added to a LinearLayout, whose LayoutParams extend MarginLayoutParams, so
        // the cast holds for that view.
        ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Replacing rather than adding to the margin keeps repeated inset passes from stacking the
        // offset.
        mlp.topMargin = statusInset.top;
        v.setLayoutParams(mlp);

        return WindowInsetsCompat.CONSUMED;
    }


    /**
     * Scans the first classList.size() entries of classSelected and all three group flags; any
     * true entry clears the matching flag. The send handler calls this first so both flags reflect
     * the current ticks.
     */
    public void updateSelectionFlags() {
        noClassSelected=true;
        for (int i = 0; i < globalVar.classList.size(); i++) {
            if (classSelected[i]) {
                noClassSelected=false;
            }
        }
        noGroupSelected=true;
        for (int i = 0; i < 3; i++) {
            if (groupSelected[i]) {
                noGroupSelected=false;
            }
        }
    }

    /**
     * The result goes to the emailValid field, not a return value, so callers must read emailValid
     * right after the call, before the next validation overwrites it.
     */
    public void validateEmail(String emailAdd) {
        emailValid=false;
        Pattern  pattern= Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher= pattern.matcher(emailAdd);
        if (matcher.matches()) {
            emailValid=true;
        }
    }

    /**
     * Handles one class per call, then calls itself with index + 1, either directly for an
     * unselected class or from inside the Firebase completion callback. The reads therefore run
     * strictly one after another and the email step runs once, after the last class. A failed read
     * skips that class. Starting at classList.size() skips every lookup and goes straight to
     * sending.
     */
    public void collectRecipients(final int index) {
        if (index<globalVar.classList.size()) {
            if (classSelected[index]) {
                // Path is users/<signed-in uid>/classInfo/<class name>/studentList; each child key
                // is a student id and its value a status.
                DatabaseReference classRef = database.getReference("users/" + auth.getUid()+"/classInfo/"+globalVar.classList.get(index).name+"/studentList");
                classRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DataSnapshot> task) {
                        if (!task.isSuccessful()) {
                            collectRecipients(index + 1);
                        } else {
                            List<CustomerRecord> matchingRecords;
                            for (DataSnapshot studentSnapshot: task.getResult().getChildren()) {
                                String studentName = studentSnapshot.getKey();
                                // A student is used only when exactly one gradeList record has
                                // that id; zero or several matches drop the student.
                                matchingRecords = globalVar.gradeList.stream()
                                        .filter(customer -> customer.id.equals(studentName))
                                        .collect(Collectors.toList());
                                // Only the status string "a" lets the student through; any other
                                // value skips them.
                                String studentStatus = studentSnapshot.getValue().toString();
                                if ((matchingRecords.size()==1) && (studentStatus.equals("a"))) {
                                    if (includeStudents){
                                        validateEmail(matchingRecords.get(0).email);
                                        if (emailValid) {
                                            recipients.add(matchingRecords.get(0).email);
                                        }
                                    }
                                    // The two parent addresses are checked separately, so one
                                    // student can add zero, one or two parent addresses.
                                    if (includeParents){
                                        validateEmail(matchingRecords.get(0).parent1Email);
                                        if (emailValid) {
                                            recipients.add(matchingRecords.get(0).parent1Email);
                                        }
                                        validateEmail(matchingRecords.get(0).parent2Email);
                                        if (emailValid) {
                                            recipients.add(matchingRecords.get(0).parent2Email);
                                        }
                                    }
                                }
                            }
                            // Moves on only after this snapshot is fully processed, so this
                            // class's addresses are in the list before the email is built.
                            collectRecipients(index + 1);
                        }
                    }
                });
            } else {
                collectRecipients(index + 1);
            }
        } else {
            // Reached once index has passed the last class.
            try {
                String[] recipientsArray;
                // Copies the raw list into a String array because the email extras take String[].
                recipientsArray=new String[recipients.size()];
                for (int i=0; i<recipients.size(); i++) {
                    recipientsArray[i]=(String) recipients.get(i);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // The user's own address goes in To, and everyone collected goes in CC or BCC.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{gmailUserName});
                // The checkbox state decides, not bccEnabled; the toast starts with the count,
                // e.g. 12 addresses give "12 " followed by the BCC message.
                if (bccCheckBox.isChecked()) {
                    intent.putExtra(Intent.EXTRA_BCC, recipientsArray);
                    showToast(recipients.size()+" "+getString(R.string.add_was_moved_to_bcc));
                } else {
                    intent.putExtra(Intent.EXTRA_CC, recipientsArray);
                    showToast(recipients.size()+" "+getString(R.string.add_to_cc));
                }
                intent.setType("plain/text");
                // The chooser lets the user pick which app handles the email.
                startActivity(Intent.createChooser(intent, getString(R.string.select_email_client_toast)));
            } catch (ActivityNotFoundException e) {
                showToast("Feature not available until email account set up on device");
            }
        }
    }

    /**
     * Labels come from each class's description in classList order, so dialog index i maps to
     * classSelected[i].
     */
    public void showClassPicker() {
        String[] classNames = new String[globalVar.classList.size()];
        for (int j=0;j<globalVar.classList.size();j++) {
            classNames[j]=globalVar.classList.get(j).description;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.choose_classToApply));
        // Passing classSelected as the checked-items array shows earlier choices, and each toggle
        // is written into it immediately, so a change stays even if the dialog is then cancelled.
        dialogBuilder.setMultiChoiceItems(classNames, classSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    classSelected[which]=true;
                } else {
                    classSelected[which]=false;
                }
            }
        });
        // OK rebuilds the summary from scratch, one description per line; with descriptions A, B,
        // C and the first and third ticked, the text is "A\nC".
        dialogBuilder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int count=0;
                String result = "";
                for (int i=0;i<globalVar.classList.size();i++) {
                    if (classSelected[i]) {
                        // count != 0 already implies i != 0, so a newline goes before every
                        // selected name except the first.
                        if ((i!=0) && (count!=0)) {
                            result=result+"\n"+classNames[i];
                        } else {
                            result=result+classNames[i];
                        }
                        count++;
                    }
                }

                selectedClassesText = result;
                // With nothing ticked, the view returns to the muted color and the placeholder
                // label set in onCreate.
                if (count>0) {
                    classSummaryView.setTextColor(ContextCompat.getColor(BulkMessaging.this, R.color.app_text_color));
                    classSummaryView.setText(result);
                } else {
                    classSummaryView.setTextColor(ContextCompat.getColor(BulkMessaging.this, R.color.app_medium_text_color));
                    classSummaryView.setText(getString(R.string.ok_label));
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }

    /**
     * The three labels are built in the fixed order that groupSelected uses.
     */
    public void showGroupPicker() {
        String[] groupNames = new String[3];
        groupNames[0]=getString(R.string.email_recipient_students);
        groupNames[1]=getString(R.string.email_recipient_parents);
        groupNames[2]=getString(R.string.email_recipient_teachers);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.choose_classToApply));
        // As with classes, each toggle writes straight into groupSelected, while the include flags
        // change only on OK.
        dialogBuilder.setMultiChoiceItems(groupNames, groupSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    groupSelected[which]=true;
                } else {
                    groupSelected[which]=false;
                }
            }
        });
        dialogBuilder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Joins the ticked labels with ", ", using count to decide whether a separator is
                // needed; students and teachers ticked give the two labels joined by ", ".
                String result="";
                int count=0;
                if (groupSelected[0]) {
                    result=result+getString(R.string.email_recipient_students);
                    count++;
                }
                if (groupSelected[1]) {
                    if (count==0) {
                        result = result + getString(R.string.email_recipient_parents);
                    } else {
                        result = result + ", " + getString(R.string.email_recipient_parents);
                    }
                    count++;
                }
                if (groupSelected[2]) {
                    if (count==0) {
                        result = result + getString(R.string.email_recipient_teachers);
                    } else {
                        result = result + ", " + getString(R.string.email_recipient_teachers);
                    }
                }
                // buildRecipientList reads these flags, while the send check reads groupSelected.
                includeStudents=groupSelected[0];
                includeParents=groupSelected[1];
                includeTeachers=groupSelected[2];
                selectedGroupsText=result;

                if (count>0) {
                    groupSummaryView.setTextColor(ContextCompat.getColor(BulkMessaging.this, R.color.app_text_color));
                    groupSummaryView.setText(result);
                } else {
                    groupSummaryView.setTextColor(ContextCompat.getColor(BulkMessaging.this, R.color.app_medium_text_color));
                    groupSummaryView.setText(getString(R.string.ok_label));
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }

    /**
     * Starts a fresh list, adds teacher addresses from eventList at once, then hands off to
     * collectRecipients, which finishes asynchronously and opens the email chooser itself.
     */
    public void buildRecipientList() {
        recipients = new ArrayList();
        if (includeTeachers) {
            for (int j=0;j<globalVar.eventList.size();j++) {
                // Empty addresses are skipped; non-empty ones still have to pass the regex.
                if (!globalVar.eventList.get(j).email.equals("")) {
                    validateEmail(globalVar.eventList.get(j).email);
                    if (emailValid) {
                        recipients.add(globalVar.eventList.get(j).email);
                    }
                }
            }
        }
        // Class lookups only add student or parent addresses, so they are skipped when neither
        // group is on.
        if (includeStudents || includeParents) {
            collectRecipients(0);
        } else {
            /* no class lookups needed, go straight to sending */
            collectRecipients(globalVar.classList.size());
        }
    }

    /**
     * Non-cancelable dialog whose single close button only dismisses it; the send handler uses it
     * to report missing selections.
     */
    public void showAlert(String Title,String Message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(Title)
                .setMessage(Message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Adds a full-screen overlay on top of the content each call; tapping it hides it and clears
     * helpShown, which the help menu item uses to toggle.
     */
    public void showHelpOverlay() {
        helpShown=true;
        LinearLayout.LayoutParams mainParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A new overlay is created on every call; earlier ones stay in the view tree, hidden as
        // GONE.
        helpOverlay = new LinearLayout(this);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setPadding(spacing*6,spacing,spacing,spacing);
        helpOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.app_help_overlay_background));
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                helpOverlay.setVisibility(View.GONE);
                helpShown=false;
            }
        });
        // 10 dp in pixels; the text's top padding is ten times that, 100 dp.
        int kludgeSize=(int) (10f*scale);
        TextView helpText=new TextView(this);
        helpText.setText(getString(R.string.bulk_messaging_help_text));
        helpText.setTextColor(Color.WHITE);
        /* need to check screen width before setting text size */
        if (screenWidthDp > 1000) {
            helpText.setTextSize(16);
            helpText.setPadding(screenWidth/5, kludgeSize*10, screenWidth/5, kludgeSize);
        } else if (screenWidthDp > 720) {
            helpText.setTextSize(16);
            helpText.setPadding(screenWidth/10, kludgeSize*10, screenWidth/10, kludgeSize);
        }
        else {
            helpText.setTextSize(14);
            helpText.setPadding(kludgeSize, kludgeSize * 10, kludgeSize, kludgeSize);
        }
        helpOverlay.addView(helpText);
        addContentView(helpOverlay, mainParams);
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the bulk messaging form: recipient groups, classes and the bcc option.
     *
     * @param savedInstanceState previously saved state if activity is recreated
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* set up some stuff */
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        // "UserDB" preferences in mode 0 (private); the editor is kept for the bcc checkbox
        // listener.
        prefs = getSharedPreferences("UserDB",prefsMode);
        prefsEditor = prefs.edit();
        globalVar = (GlobalVar) getApplicationContext();
        database=FirebaseDatabase.getInstance();
        auth=FirebaseAuth.getInstance();
        bccEnabled=prefs.getBoolean("bccEnabled", true);
        gmailUserName=prefs.getString("GmailUserName","");
        gmailPassword=prefs.getString("GmailPassword","");

        /* get info passed in from intent */
        Bundle extras=getIntent().getExtras();
        // Extras must be present and carry "scale" and "deviceType"; both are read without checks.
        scale=extras.getFloat("scale");
        /* fixed text size */
        textSize=16;
        /* set layout according to device type */
        deviceType=extras.getString("deviceType");
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))     {
            /* not a tablet, so lock to portrait display */
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // 5 dp in pixels, the base unit for paddings below.
        spacing=(int) (5f*scale);

        /* ******************************************************************************
         *
         * Define screen for the activity
         *
         * ****************************************************************************** */
        Point size = new Point();
        // getSize gives the display size in pixels; screenWidthDp is derived from it.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth=size.x;
        screenHeight=size.y;
        screenWidthDp=(int) (screenWidth/scale);

        ScrollView parentScrollView=new ScrollView(this);
        LinearLayout parentLayout=new LinearLayout(this);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bulk_messaging_background));

        LinearLayout formLayout=new LinearLayout(this);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Default side padding of 10 dp, overridden on wide screens; at 1000 dp and above each
        // side gets a quarter of the screen width.
        formLayout.setPadding(spacing*2,0,spacing*2,0);
        /* for large screens, need a bit more padding */
        if (screenWidthDp > 1000) {
            formLayout.setPadding(screenWidth/4,spacing,screenWidth/4,spacing);
        } else if (screenWidthDp > 720) {
            formLayout.setPadding(screenWidth/10,0,screenWidth/10,0);
        }

        Toolbar toolbar = new Toolbar(this);
        // The toolbar becomes the action bar, so the menu from onCreateOptionsMenu and the home
        // arrow appear on it.
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bulk_messaging_background));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Push the toolbar below the status bar
        ViewCompat.setOnApplyWindowInsetsListener(
                toolbar,
                (v, insets) -> applyTopInset(v,insets)
        );

        parentLayout.addView(toolbar);

        // In light mode the status bar icons are switched to dark so they stand out on the colored
        // bar.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (uiMode == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bulk_messaging_background));

        // Screen width minus 50 dp, rounded: at 1080 px and scale 2.0 this is 1080 − 100 + 0.5 →
        // 980 px.
        int buttonWidth=(int) (screenWidth-50f*scale+0.5f);
        int smallSpacing=(int) (5f*scale);

        LinearLayout setupLayout=new LinearLayout(this);
        setupLayout.setOrientation(LinearLayout.VERTICAL);
        setupLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 200 dp minimum width for both summary views, so the tap target stays wide even with a
        // short label.
        int widthInPx = (int)(200 * scale);

        /* group selection */
        TextView groupSummaryLabel=new TextView(this);
        groupSummaryLabel.setWidth(buttonWidth);
        groupSummaryLabel.setText("\n"+getString(R.string.email_recipient_types));
        groupSummaryLabel.setTextSize(textSize);
        groupSummaryLabel.setBackgroundResource(R.drawable.drawable_subheading);
        groupSummaryLabel.setTextColor(ContextCompat.getColor(this, R.color.app_menu_heading_text_color));
        groupSummaryLabel.setTypeface(null, Typeface.BOLD);
        LinearLayout groupSummaryLayout=new LinearLayout(this);
        groupSummaryLayout.setOrientation(LinearLayout.HORIZONTAL);
        groupSummaryLayout.setPadding(smallSpacing,smallSpacing,smallSpacing,smallSpacing);
        groupSummaryView=new TextView(this);
        groupSummaryView.setText(getString(R.string.ok_label));
        groupSummaryView.setMinWidth(widthInPx);
        groupSummaryView.setTextColor(ContextCompat.getColor(this, R.color.app_menu_label_text_color));
        groupSummaryView.setPadding(smallSpacing,smallSpacing*2,smallSpacing,smallSpacing*2);
        groupSummaryView.setTextSize(18);
        // Uses the theme's selectableItemBackground resolved at the top of onCreate, giving touch
        // feedback.
        groupSummaryView.setBackgroundResource(outValue.resourceId);
        groupSummaryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showGroupPicker();
            }
        });
        groupSummaryLayout.addView(groupSummaryView);

        /* class selection */
        TextView classSummaryLabel=new TextView(this);
        classSummaryLabel.setWidth(buttonWidth);
        classSummaryLabel.setText("\n"+getString(R.string.add_classTextDetail));
        classSummaryLabel.setTextSize(textSize);
        classSummaryLabel.setBackgroundResource(R.drawable.drawable_subheading);
        classSummaryLabel.setTextColor(ContextCompat.getColor(this, R.color.app_menu_heading_text_color));
        classSummaryLabel.setTypeface(null, Typeface.BOLD);
        LinearLayout classSummaryLayout=new LinearLayout(this);
        classSummaryLayout.setOrientation(LinearLayout.HORIZONTAL);
        classSummaryLayout.setPadding(smallSpacing,smallSpacing,smallSpacing,smallSpacing);
        classSummaryView=new TextView(this);
        classSummaryView.setText(getString(R.string.ok_label));
        classSummaryView.setMinWidth(widthInPx);
        classSummaryView.setTextColor(ContextCompat.getColor(this, R.color.app_menu_label_text_color));
        classSummaryView.setPadding(smallSpacing,smallSpacing*2,smallSpacing,smallSpacing*2);
        classSummaryView.setTextSize(18);
        classSummaryView.setBackgroundResource(outValue.resourceId);
        classSummaryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showClassPicker();
            }
        });
        classSummaryLayout.addView(classSummaryView);

        /* bcc selection */
        TextView bccLabel=new TextView(this);
        bccLabel.setWidth(buttonWidth);
        bccLabel.setText("\n"+getString(R.string.email_to_group_label));
        bccLabel.setTextSize(textSize);
        bccLabel.setBackgroundResource(R.drawable.drawable_subheading);
        bccLabel.setTextColor(ContextCompat.getColor(this, R.color.app_menu_heading_text_color));
        bccLabel.setTypeface(null, Typeface.BOLD);
        TextView bccCheckBoxLabel=new TextView(this);
        bccLayout=new LinearLayout(this);
        bccLayout.setOrientation(LinearLayout.HORIZONTAL);
        bccCheckBox=new CheckBox(this);
        // The listener is attached before setChecked below, so restoring the saved value also
        // writes it back; commit writes to disk synchronously on each toggle.
        bccCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                bccEnabled=isChecked;
                prefsEditor.putBoolean("bccEnabled", isChecked);
                prefsEditor.commit();
            }
        });
        bccCheckBoxLabel.setTextSize(16);
        bccCheckBoxLabel.setTextColor(ContextCompat.getColor(this, R.color.app_menu_text_color));
        bccCheckBoxLabel.setText(getString(R.string.remember_choice));
        bccLayout.addView(bccCheckBox);
        bccLayout.addView(bccCheckBoxLabel);
        bccCheckBox.setChecked(bccEnabled);
        optionsLayout=new LinearLayout(this);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        optionsLayout.setPadding(smallSpacing*3,0,0,0);
        optionsLayout.addView(bccLayout);
        LinearLayout bccCheckBoxLayout=new LinearLayout(this);
        bccCheckBoxLayout.setOrientation(LinearLayout.VERTICAL);
        bccCheckBoxLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Order in setupLayout: group heading and summary, class heading and summary, bcc heading,
        // then the checkbox row.
        setupLayout.addView(groupSummaryLabel);
        setupLayout.addView(groupSummaryLayout);
        setupLayout.addView(classSummaryLabel);
        setupLayout.addView(classSummaryLayout);
        setupLayout.addView(bccLabel);
        bccCheckBoxLayout.addView(optionsLayout);
        setupLayout.addView(bccCheckBoxLayout);

        parentScrollView.addView(setupLayout);
        formLayout.addView(parentScrollView);
        parentLayout.addView(formLayout);
        setContentView(parentLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bulk_messaging, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A class and a group must both be ticked before any address is collected; otherwise an
        // alert names what is missing, or both.
        switch (item.getItemId()) {
            case R.id.send:
                updateSelectionFlags();
                if (noClassSelected || noGroupSelected) {
                    if (noClassSelected && !noGroupSelected) {
                        showAlert(getString(R.string.warning_label),getString(R.string.choose_aClass));
                    } else if (!noClassSelected && noGroupSelected) {
                        showAlert(getString(R.string.warning_label),getString(R.string.choose_aGroup));
                    } else {
                        showAlert(getString(R.string.warning_label), getString(R.string.choose_aClass) + "\n\n" + getString(R.string.choose_aGroup));
                    }
                } else {
                    buildRecipientList();
                }
                break;
            // helpOverlay is only touched after showHelpOverlay has created it, because helpShown
            // becomes true only there.
            case R.id.bulk_messaging_help:
                if (!helpShown) {
                    showHelpOverlay();
                } else {
                    helpOverlay.setVisibility(View.GONE);
                    helpShown=false;
                }
                break;
            // The up arrow closes the activity.
            case android.R.id.home:
                finish();
                break;
        }
        // The super call's result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sendMessage = menu.findItem(R.id.send);
        MenuItem helpButton = menu.findItem(R.id.bulk_messaging_help);
        Drawable topDrawable1=sendMessage.getIcon();
        // MULTIPLY tints each icon pixel by the heading text color; this is applied every time the
        // menu is prepared.
        topDrawable1.setColorFilter(ContextCompat.getColor(this, R.color.app_menu_heading_text_color), PorterDuff.Mode.MULTIPLY);
        Drawable topDrawable2=helpButton.getIcon();
        topDrawable2.setColorFilter(ContextCompat.getColor(this, R.color.app_menu_heading_text_color), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }
}
