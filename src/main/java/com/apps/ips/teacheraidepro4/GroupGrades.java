/*
 * Edits one assignment's scores and comments for a chosen group of students and saves them to
 * Firebase Realtime Database. onCreate reads three intent extras: the assignment position, a scale
 * factor and a list of termList indexes. It then builds one row per student, with score and
 * comment fields prefilled from the assignment's saved data and comments rows. Each saved row is a
 * list holding the student id, then the value. Row position i ties together studentIndexes,
 * scoreFields and commentFields, so every other method depends on onCreate having filled those
 * arrays. The score menu and the fill-all dialog only change field text; saveGrades, run on back
 * or home, copies the fields into the in-memory lists and the database.
 */
package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import models.GradeCalculator;

public class GroupGrades extends base.BaseActivity {

    /**
     * The arrays below are sized from this value at construction, so studentIndexes must hold at
     * most 200 entries. Changing maxStudents later does not resize them.
     */
    public int maxStudents = 200;
    public int selectedAssignmentIndex = 0;
    /**
     * Holds Integer indexes into termList, one per displayed row. Position i here is row i in
     * scoreFields and commentFields.
     */
    public ArrayList studentIndexes;

    public EditText[] scoreFields = new EditText[maxStudents];
    public EditText[] commentFields = new EditText[maxStudents];

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    public float scale;
    public int padding;
    public int screenWidthDp;

    /**
     * GlobalVar.seatingList, termList and classList are read both through this instance and
     * through the class name. Since the class-name form compiles, they are static fields, and both
     * forms reach the same lists.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * The toolbar's top margin takes statusInsets.top. The insets are then consumed so no child view
     * applies them a second time.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", "" + statusInsets.top);
        Log.e("TAP4", "" + navInsets.bottom);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = statusInsets.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Matches a saved row whose first element (a String student id) equals the id of the student
     * in row i. The i is a row position, mapped to termList through studentIndexes, not a termList
     * index itself.
     */
    public final boolean isGradeRowForStudent(int i, List list) {

        return ((String)list.get(0)).equals(globals.termList.get((int) studentIndexes.get(i)).id);

    }

    /**
     * Same test as isGradeRowForStudent, used when onCreate looks up the saved comment for row i.
     */
    public final boolean isCommentRowForStudent(int i, List list) {

        return ((String)list.get(0)).equals(globals.termList.get((int) studentIndexes.get(i)).id);

    }

    /**
     * Same id test, used by saveGrades to find the student's existing grade row before overwriting
     * it.
     */
    public final boolean isSavedGradeRow(int i, List list) {

        return ((String)list.get(0)).equals(globals.termList.get((int) studentIndexes.get(i)).id);

    }

    /**
     * Same id test, used by saveGrades to find the student's existing comment row.
     */
    public final boolean isSavedCommentRow(int i, List list) {

        return ((String)list.get(0)).equals(globals.termList.get((int) studentIndexes.get(i)).id);

    }

    /**
     * For each row, converts the typed score with GradeCalculator.toStoredValue and stores the
     * converted score and the raw comment in two places. The first is the assignment's in-memory
     * data and comments lists, updated in place or appended. The second is a single map that is
     * sent to the database once at the end.
     */
    public void saveGrades() {

        GradeCalculator gradeCalculator = new GradeCalculator();

        int selectedClassInt = GlobalVar.currentClass.selectedIndex;
        // The assignment node is keyed by the selected class's name and the assignment's id. Saves
        // therefore go to whichever class is selected in GlobalVar when this runs.
        DatabaseReference thisAssignmentRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(selectedClassInt).name + "/assignmentList/" + GlobalVar.seatingList.get(selectedAssignmentIndex).id);

        // Collecting every student's paths into one map lets a single updateChildren call write
        // them all. Only the listed child paths change; other students' entries under data and
        // comments are left as they are.
        Map<String, Object> gradeUpdates = new HashMap<>();
        String gradeValue = "";
        String commentValue = "";

        for (int i = 0; i < studentIndexes.size(); i++) {
            gradeValue = scoreFields[i].getText().toString();
            commentValue = commentFields[i].getText().toString();

            // Convert the entered grade to its stored form
            gradeValue = gradeCalculator.toStoredValue(GroupGrades.this, gradeValue);

            // Keys are paths relative to the assignment node. For a student with id s1 the map
            // gets data/s1 and comments/s1.
            gradeUpdates.put("data/" + globals.termList.get((int) studentIndexes.get(i)).id, gradeValue);
            gradeUpdates.put("comments/" + globals.termList.get((int) studentIndexes.get(i)).id, commentValue);
            // Saved Grades Array
            GroupGrades groupGrades = this;
            // Copied into an effectively final local so the filter lambda can capture the loop
            // index.
            int finalI = i;
            List savedGradeList = globals.seatingList.get(selectedAssignmentIndex).data.stream()
                    .filter(list -> groupGrades.isSavedGradeRow(finalI, (List) list))
                    .collect(Collectors.toList());

            // If more than one saved row has this id, only the first is updated. Updating it in
            // place keeps the shared list in step with what is written to the database.
            if (savedGradeList.size() > 0) {
                ((List) savedGradeList.get(0)).set(1, gradeValue);

            } else {
                // When no saved row exists, a new two-element row [id, value] is appended so the
                // next lookup finds it.
                ArrayList savedGradeRow = new ArrayList();
                savedGradeRow.add(globals.termList.get((int) studentIndexes.get(i)).id);
                savedGradeRow.add(gradeValue);
                globals.seatingList.get(selectedAssignmentIndex).data.add(savedGradeRow);
            }
            // Saved Comment Grades Array
            GroupGrades groupGrades2 = this;
            int finalI1 = i;
            List savedCommentList = globals.seatingList.get(selectedAssignmentIndex).comments.stream()
                    .filter(list -> groupGrades2.isSavedCommentRow(finalI1, (List) list))
                    .collect(Collectors.toList());

            if (savedCommentList.size() > 0) {
                ((List) savedCommentList.get(0)).set(1, commentValue);

            } else {
                ArrayList savedCommentRow = new ArrayList();
                savedCommentRow.add(globals.termList.get((int) studentIndexes.get(i)).id);
                savedCommentRow.add(commentValue);
                globals.seatingList.get(selectedAssignmentIndex).comments.add(savedCommentRow);
            }
        }

        // updateChildren runs asynchronously, so the write may still be in progress when the
        // activity finishes.
        thisAssignmentRef.updateChildren(gradeUpdates);


    }

    /**
     * Fills a popup for row i with the selected class's custom grade labels, then Absent, Refused
     * and Clear. Ids are given in order: with 4 custom grades, labels get ids 0 to 3, Absent 4,
     * Refused 5 and Clear 6. The click handler reads only the item title, not its id.
     */
    public void showScoreMenu(View v, int i) {
        int popCount = globals.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size();
        PopupMenu popup = new PopupMenu(this, v);
        for (int j = 0; j < popCount; j++ ) {
            popup.getMenu().add(Menu.NONE, j, Menu.NONE, globals.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(j).label);
        }
        // Post-increment uses the current count as the id, then advances it for the next fixed
        // item.
        popup.getMenu().add(Menu.NONE, popCount++, Menu.NONE, getString(R.string.order_absent));
        popup.getMenu().add(Menu.NONE, popCount++, Menu.NONE, getString(R.string.refused));
        popup.getMenu().add(Menu.NONE, popCount++, Menu.NONE, getString(R.string.clear));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The title is copied in as plain text, so saveGrades receives the label and
                // passes it through toStoredValue like typed input. Clear empties the field.
                scoreFields[i].setText(item.getTitle().toString().equals(getString(R.string.clear)) ? "" : item.getTitle());
                return true;
            }
        });
        popup.show();
    }

    /**
     * Asks for confirmation, then copies row 0's score and comment text into every other row.
     * Nothing is saved here; the copied values reach storage only through saveGrades.
     */
    public void showFillAllDialog() {
        AlertDialog.Builder fillAllDialog = new AlertDialog.Builder(this);
        fillAllDialog.setTitle(getString(R.string.fillallwarningtitle))
                .setMessage(getString(R.string.fillallwarningwarning))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Both values are read once before the loop, so every other row
                                // receives row 0's text as it stood when Yes was pressed.
                                String primaryScore = scoreFields[0].getText().toString();
                                String primaryComment = commentFields[0].getText().toString();
                                for (int i = 1; i < studentIndexes.size(); i++) {
                                    scoreFields[i].setText(primaryScore);
                                    commentFields[i].setText(primaryComment);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
                    // No only dismisses the dialog, which is required because setCancelable(false)
                    // blocks dismissing it by tapping outside.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        fillAllDialog.create().show();
    }

    /**
     * Saves before finishing. saveGrades reads text from the EditText objects still held in
     * scoreFields and commentFields.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        saveGrades();

        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        Bundle extras = getIntent().getExtras();

        // Used as pixels per dp: sizes are written in dp and multiplied by scale to get pixels.
        scale = extras.getFloat("scale");
        selectedAssignmentIndex = extras.getInt("selectedAssignmentInt");

        // The same intent extra list is used for the rows built below and for saving.
        studentIndexes = getIntent().getIntegerArrayListExtra("sIntList");

        padding = (int) (5 * scale);

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Converts the pixel width to dp. For example, 1080 pixels at scale 2.75 gives 392.
        screenWidthDp = (int) (screenSize.x / scale);

        final Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_main));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setElevation(10);
        getSupportActionBar().setTitle("");

        // Puts the toolbar below the status bar, because the window draws behind it.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> { return applyTopInset(view, insets); });

        // In light mode, use a light status bar
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg_main));

        LinearLayout mainLayout = new LinearLayout (this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_main));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout g1Layout = new LinearLayout (this);
        g1Layout.setOrientation(LinearLayout.VERTICAL);
        g1Layout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout g1fullLayout = new LinearLayout (this);
        g1fullLayout.setOrientation(LinearLayout.VERTICAL);
        g1fullLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        g1fullLayout.setPadding(padding, padding, padding, padding);


        LinearLayout g1titleLayout = new LinearLayout (this);
        g1titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        g1titleLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        g1titleLayout.setPadding(padding,padding, padding, padding*2);

        // Narrow screens (under 500 dp) size the title from the screen: 392 dp at scale 2.75 gives
        // (392-80)*2.75 = 858 pixels. Wider screens use a fixed 400 dp title inside a column
        // capped at 500 dp.
        int maxColWidth = 0;
        if (screenWidthDp < 500) {
            maxColWidth = (int) ((screenWidthDp - 80) * scale);
        } else {
            maxColWidth = (int) (400 * scale);
            g1fullLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (500 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        TextView titleTextView = new TextView(this);
        titleTextView.setText(globals.seatingList.get(selectedAssignmentIndex).title);
        titleTextView.setTextSize(18);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.setPadding(padding, padding, padding, padding);
        titleTextView.setWidth(maxColWidth);
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_label));

        // This button opens the fill-all dialog rather than a menu.
        final ImageView selectButton = new ImageView(this);
        selectButton.setImageResource(R.drawable.ic_show_more_black);
        selectButton.setPadding(padding, padding, padding, padding);
        selectButton.setColorFilter(ContextCompat.getColor(this, R.color.text_interactive), PorterDuff.Mode.MULTIPLY);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFillAllDialog();
            }
        });

        g1titleLayout.addView(titleTextView);
        g1titleLayout.addView(selectButton);

        g1fullLayout.addView(g1titleLayout);

        // Score field 100 dp and comment field 180 dp wide, converted to pixels.
        int textEntryWidth = (int) (100 * scale);
        int commentWidth = (int) (180 * scale);

        GradeCalculator gradeCalc = new GradeCalculator();
        // Create one row for each student
        for (int i = 0; i < studentIndexes.size(); i++) {
            // Each row stacks the student name, then a horizontal line of score field, maximum
            // points and menu button, then the comment field.
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            rowLayout.setPadding(padding, padding * 2, padding, padding * 2);

            TextView studentName = new TextView(this);
            studentName.setPadding(padding, padding, padding, 0);
            studentName.setText(globals.termList.get((int) studentIndexes.get(i)).displayName + " " + globals.termList.get((int) studentIndexes.get(i)).lastName);
            studentName.setTextSize(17);

            LinearLayout innerLayout = new LinearLayout(this);
            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
            innerLayout.setPadding(padding, padding, padding, padding);
            innerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // Read saved score if available
            String srText = "";
            GroupGrades groupGrades = this;

            int finalI = i;
            // Looks up the saved grade for row i. The first match's second element, cast to
            // String, fills the field; with no match the field starts empty.
            List savedGradeList = globals.seatingList.get(selectedAssignmentIndex).data.stream()
                    .filter(list -> groupGrades.isGradeRowForStudent(finalI, (List) list))
                    .collect(Collectors.toList());

            if (savedGradeList.size() > 0) {
                srText = (String) ((List) savedGradeList.get(0)).get(1);

            }
            // Grade input
            scoreFields[i] = new EditText(this);
            scoreFields[i].setTextSize(16);
            scoreFields[i].setHint(this.getString(R.string.grade));
            scoreFields[i].setWidth(textEntryWidth);
            scoreFields[i].setText(srText);
            scoreFields[i].setSingleLine(true);

            TextView maxText = new TextView(this);
            maxText.setTextSize(16);
            maxText.setPadding(0, 0, padding * 2, 0);
            // The cast to int drops any fractional part of maxPoints in this label.
            maxText.setText(" / " + (int) (globals.seatingList.get(selectedAssignmentIndex).maxPoints));

            // Grade menu button
            final ImageView selectButton2 = new ImageView(this);
            selectButton2.setImageResource(R.drawable.ic_down_spinner_black);
            selectButton2.setTag(i);
            selectButton2.setPadding(padding, padding, padding, padding);
            selectButton2.setColorFilter(ContextCompat.getColor(this, R.color.text_interactive), PorterDuff.Mode.MULTIPLY);
            // Captured per row, so each menu button writes into its own row's score field.
            final int finalI1 = i;
            selectButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScoreMenu(selectButton2, finalI1);
                }
            });

            innerLayout.addView(scoreFields[i]);
            innerLayout.addView(maxText);
            innerLayout.addView(selectButton2);

            GroupGrades groupGrades2  = this;
            int finalI2 = i;
            // Same lookup as for grades, but in the assignment's comments list.
            List savedCommentList = globals.seatingList.get(selectedAssignmentIndex).comments.stream()
                    .filter(list -> groupGrades2.isCommentRowForStudent(finalI2, (List) list))
                    .collect(Collectors.toList());

            String srComment = "";
            if (savedCommentList.size() > 0) {
                srComment = (String) ((List) savedCommentList.get(0)).get(1);

            }
            // Comment input
            commentFields[i] = new EditText(this);
            commentFields[i].setTextSize(16);
            commentFields[i].setHint(this.getString(R.string.comment));
            commentFields[i].setWidth(commentWidth);
            commentFields[i].setText(srComment);
            // Multi-line display lets long comments wrap, while the watcher below keeps newline
            // characters out of the text.
            commentFields[i].setSingleLine(false);
            commentFields[i].addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Delete all newline characters
                    int sLength = s.length();
                    // Walks from the end toward the start, so removing a character never shifts
                    // positions that are still to be checked. For "a\nb" it checks index 2,
                    // removes index 1, then checks index 0.
                    while (sLength > 0) {
                        CharSequence newChar = (CharSequence) s.subSequence(sLength - 1, sLength);
                        if (newChar.toString().equals("\n")) {
                            s.replace(sLength - 1, sLength, "");
                        }
                        sLength--;
                    }
                }

                public void  beforeTextChanged(CharSequence s, int start,
                                               int count, int after){};

                public void  onTextChanged(CharSequence s, int start,
                                           int before, int count) {};
            });

            studentName.setTextColor(ContextCompat.getColor(this, R.color.text_label));
            maxText.setTextColor(ContextCompat.getColor(this, R.color.text_label));

            rowLayout.addView(studentName);
            rowLayout.addView(innerLayout);
            rowLayout.addView(commentFields[i]);
            g1fullLayout.addView(rowLayout);
        }
        g1Layout.addView(g1fullLayout);
        scrollView.addView(g1Layout);



        mainLayout.addView(toolbar);
        mainLayout.addView(scrollView);

        setContentView(mainLayout);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_page, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The home arrow is enabled in onCreate; it saves like the back button. break then
            // leads to the superclass call.
            case android.R.id.home: {
                saveGrades();
                finish();

                break;

            }
        }

        return super.onOptionsItemSelected(item);
    }
}
