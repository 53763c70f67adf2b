package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import base.BaseActivity;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;
import models.GradeCalculator;

public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {
    public FloatingActionButton fab;
    public boolean useCustomColors;
    public MaterialButtonToggleGroup photoToggle;
    public int chartMode;
    public FirebaseDatabase database;
    public int layoutSize;
    public FirebaseAuth auth;
    public GlobalVar globals;
    public boolean editing;
    public boolean pendingChange;
    public float density;
    public float optionsScale;
    public int seatWidth;
    public int seatHeight;
    public TextView partLabel;
    public String deviceType;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public boolean chartLoaded;
    public boolean inNoteMode;
    public String market;
    public TypedValue typedValue;
    public int studentCount;
    public boolean showFront;
    public int padding;
    public int screenWidthDp;
    public ActionMode.Callback actionModeCallback;
    public int selectedCount;
    public RelativeLayout chartLayout;
    public int seatLimit = 200;
    public int selectedIndex = 0;
    public final int maxSeats;
    public int assignmentIndex;
    public int attendanceIndex;
    public final int permissionCode;
    public int[][] seatPositions;
    public LinearLayout[] seatLayouts;
    public TextView[] nameLabels;
    public TextView[] nameViews;
    public int[][] activePositions;
    public int chartNumber;
    public boolean isForeground;
    public ActionMode actionMode;
    public boolean[] seatLocked;
    public boolean hasMoved;
    public View.OnClickListener seatClickListener;

    public void shuffleSeats() {
        // This runs before any views are removed, so the current arrangement is recorded. The
        // second branch reads seatPositions after removeAllViews.
        saveSeatPositions();

        int activeCount = 0;
        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                activeCount++;
            }
        }

        // Active students are counted first, then collected, so the array has no unused slots.
        // With no active students both arrays are empty and the loops do nothing.
        int[] shuffledIndices = new int[activeCount];
        int index = 0;
        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                shuffledIndices[index++] = i;
            }
        }

        // Shuffle the indices of the active students
        Random random = new Random();
        // Each slot is swapped with a randomly chosen slot in the whole range. The array stays a
        // permutation of the active student indices.
        for (int i = 0; i < activeCount; i++) {
            int randomIndex = random.nextInt(activeCount);
            int temp = shuffledIndices[randomIndex];
            shuffledIndices[randomIndex] = shuffledIndices[i];
            shuffledIndices[i] = temp;
        }

        // When chartMode is nonzero and the layout has room for every student, the shuffled views
        // fill the active positions in order. Otherwise each active student keeps its own view but
        // takes over the saved position of another active student.
        if (chartMode != 0 && layoutSize >= studentCount) {
            chartLayout.removeAllViews();
            layoutSeats();
            int activeIndex = 0;
            for (int j = 0; j < studentCount; j++) {
                if (GlobalVar.termList.get(j).status.equals("active")) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                    // activePositions is indexed by the running count of active students, so it
                    // needs at least activeCount entries.
                    int[] position = activePositions[activeIndex];
                    // Both branches subtract 3 from the stored coordinates before using them as
                    // margins.
                    params.leftMargin = position[0] - 3;
                    params.topMargin = position[1] - 3;
                    chartLayout.addView(seatLayouts[shuffledIndices[activeIndex]], params);

                    activeIndex++;
                }
            }
        } else {
            chartLayout.removeAllViews();
            layoutSeats();
            int activeIndex = 0;
            for (int j = 0; j < studentCount; j++) {
                if (GlobalVar.termList.get(j).status.equals("active")) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                    int[] position = seatPositions[shuffledIndices[activeIndex]];
                    params.leftMargin = position[0] - 3;
                    params.topMargin = position[1] - 3;
                    chartLayout.addView(seatLayouts[j], params);

                    activeIndex++;
                }
            }
        }
        // Saves again so the stored positions match the shuffled arrangement before the chart is
        // refreshed.
        saveSeatPositions();
        refreshChart();
    }
    public void showStudentMenu(int seat) {
        PopupMenu menu = new PopupMenu(this, seatLayouts[seat]);
        String[] options = {getString(R.string.grades),"* "+getString(R.string.notes)+" *"};
        for (int i = 0; i < options.length; i++) {
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, options[i]);
        }
        menu.setOnMenuItemClickListener(item -> {
            // Item ids match the index in options: 0 opens grades and 1 opens notes.
            if (item.getItemId()==0){
                // Grades open directly when a chart is loaded or in note mode. Otherwise a class
                // must be selected first, meaning selectedClass must be 0 or more.
                if(chartLoaded||inNoteMode){
                    showGrades(false,seat);
                } else {
                    if (GlobalVar.selectedClass<0){
                        showMessage(getString(R.string.please_select_class));
                    } else showGrades(false,seat);
                }
            }
            if (item.getItemId()==1) {
                Intent intent = new Intent(SeatingChartNew.this, ProgressReport.class);
                intent.putExtra("currentStudent", seat);
                intent.putExtra("scale", optionsScale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("isClassView", true);
                intent.putExtra("mode", "Notes");
                startActivity(intent);
            }
            return true;
        });
        menu.show();
    }

    public void switchChartPart()  {
        // The chart is refreshed before chartNumber and chartMode change, so the refresh applies
        // to the part being left.
        refreshChart();
        // Toggles between parts 1 and 2. Any value other than 1 switches to part 1.
        if (chartNumber==1) {
            chartNumber =2;
            partLabel.setText(getString(R.string.part)+ " 2");
            chartMode = GlobalVar.classList.get(GlobalVar.currentClass.classIndex).part2ChartMode;
        }
        else {
            chartNumber =1;
            partLabel.setText(getString(R.string.part)+ " 1");
            chartMode = GlobalVar.classList.get(GlobalVar.currentClass.classIndex).part1ChartMode;
        }
        chartLayout.removeAllViews();
        layoutSeatPositions();
    }

    public void showSwapDialog(int seatLocation){
        int activeSeats = 0;
        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                activeSeats++;
            }
        }

        String[] activeNames = new String[activeSeats];
        final int[] activeIndices = new int[activeSeats];
        int index = 0;
        for (int j = 0; j < studentCount; j++) {
            if (GlobalVar.termList.get(j).status.equals("active")) {
                activeNames[index] = GlobalVar.termList.get(j).firstName + " " + GlobalVar.termList.get(j).lastName;
                activeIndices[index] = j;
                index++;
            }
        }

        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_student));
        // activeIndices maps the tapped list row back to the student's index in termList, because
        // inactive students are left out of the list.
        builder.setItems(activeNames, (dialog, which) -> {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
            int[] position = activePositions[seatLocation];
            params.leftMargin = position[0];
            params.topMargin = position[1];
            // The selected student's view is moved to the chosen active position. Unlike
            // shuffleSeats, the margins are used without the 3-pixel offset. hasMoved records that
            // the layout changed.
            seatLayouts[activeIndices[which]].setLayoutParams(params);
            hasMoved =true;
        });
        builder.show();
    }

    public void showAttendanceDialog(){
        String[] records = new String[GlobalVar.noteList.size()];
        for (int i = 0; i < GlobalVar.noteList.size(); i++) records[i] = GlobalVar.noteList.get(i).name;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_note));
        builder.setItems(records, (dialog, which) -> {
            for (int i = 0; i < studentCount; i++) {
                // seatLocked marks the seats selected in the action mode. Only those students
                // receive the chosen note.
                if (seatLocked[i]) {
                    final int studentIndex = i;
                    String note = GlobalVar.noteList.get(which).name;
                    database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).id +
                            "/attendanceList/" + GlobalVar.attendanceList.get(attendanceIndex).id + "/data").child(GlobalVar.termList.get(i).id).setValue(note);
                    nameViews[i].setText(note);
                    if (useCustomColors) {
                        nameViews[i].setBackgroundColor(Color.parseColor("#" + GlobalVar.noteList.get(which).color));
                    } else {
                        // Masking with 0xFFFFFF drops the alpha byte, so the gray is applied fully
                        // opaque. For example, 0x80AABBCC becomes "#AABBCC".
                        String backgroundColor = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, R.color.colorTransparentGray)));
                        nameViews[i].setBackgroundColor(Color.parseColor(backgroundColor));
                    }
                    // Updates the student's existing local row in place, or appends a new
                    // [studentId, note] row. This keeps the local list in step with the value just
                    // written to the database.
                    List<List<String>> data = GlobalVar.attendanceList.get(attendanceIndex).data.stream().filter(row -> row.get(0).equals(GlobalVar.termList.get(studentIndex).id)).collect(Collectors.toList());
                    if (data.size() > 0) {
                        data.get(0).set(1, note);
                    } else {
                        List row = new ArrayList();
                        row.add(GlobalVar.termList.get(i).id);
                        row.add(note);
                        GlobalVar.attendanceList.get(attendanceIndex).data.add(row);
                    }
                }
            }
            clearSelection();
            selectedCount = 0;
            // The dialog is reached only from the selection action mode, so actionMode is expected
            // to be non-null here.
            actionMode.finish();
            actionMode = null;
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showGradeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside it. Both buttons hide the soft
        // keyboard, so it does not stay open after the dialog closes.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.insert_grade));
        builder.setMessage(getString(R.string.grade_help));
        // Horizontal padding is 20dp on screens narrower than 350dp and 50dp otherwise.
        int paddingDialog = (int) (density * (screenWidthDp < 350 ? 20 : 50));
        LinearLayout myView = new LinearLayout(this);
        myView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout scoreLayout = new LinearLayout(this);
        scoreLayout.setOrientation(LinearLayout.HORIZONTAL);
        scoreLayout.setGravity(Gravity.CENTER);
        scoreLayout.setPadding(paddingDialog,0 ,paddingDialog ,2*padding );
        int width = (int) (140 * density);
        final EditText score =new EditText(this);
        score.setWidth(width);
        score.setHint(getString(R.string.score));
        score.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        score.setText("");

        final TextView maxScore = new TextView(this);
        // assignmentIndex is 1-based, so every lookup in orderDetailsList subtracts 1. The int
        // cast shows only the whole part of totalPoints, so 12.5 shows as 12.
        maxScore.setText(" / "+((int) GlobalVar.orderDetailsList.get(assignmentIndex - 1).totalPoints));
        maxScore.setPadding(0, 0, 3*padding, 0); // Pad the right side
        maxScore.setTextSize(16);
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // Accepts a minus sign, digits and the current locale's decimal separator, so a comma is
        // allowed where the locale uses one.
        score.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + symbols.getDecimalSeparator()));

        final ImageView help = new ImageView (this);
        help.setBackgroundResource(typedValue.resourceId);
        help.setImageResource(R.drawable.img_help);
        help.setPadding(padding, padding, padding, padding);
        help.setColorFilter(
                ContextCompat.getColor(this, R.color.colorTransparentRed), PorterDuff.Mode.MULTIPLY);
        help.setOnClickListener(v-> showSeatNamePopup(help,score));

        scoreLayout.addView(score);
        scoreLayout.addView(maxScore);
        scoreLayout.addView(help);
        myView.addView(scoreLayout);

        // Now let's create the bordered container for the note
        LinearLayout borderContainer = new LinearLayout(this);
        borderContainer.setOrientation(LinearLayout.VERTICAL);
        borderContainer.setPadding(4 * padding, padding, 4 * padding, padding);
        borderContainer.setBackgroundResource(R.drawable.shape_outline);

        // Add an EditText to the inner layout
        final EditText note = new EditText(this);
        note.setHint(getString(R.string.note));
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        note.setSingleLine(true);
        note.setText("");
        note.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Scans from the end so a removed newline does not shift characters that have not
                // been checked yet. A pasted "a\nb" becomes "ab".
                for (int i= s.length(); i>0; i--) {
                    if(s.subSequence(i-1, i).toString().equals("\n"))
                        s.replace(i-1, i, "");
                }
            }
        });

// Add the EditText to the inner layout, then add the inner layout to the outer layout
        borderContainer.addView(note);
        myView.addView(borderContainer);

        score.setSelectAllOnFocus(true);
        score.requestFocus();

        builder.setView(myView);
        builder.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            String value = score.getText().toString();
            GradeCalculator gradeCalculator = new GradeCalculator();
            // The typed score is converted by GradeCalculator before it is stored. The same
            // converted value goes to both the database and the local scores list.
            value = gradeCalculator.toStoredValue(this,value);
            String content = note.getText().toString();
            for (int i = 0; i < studentCount; i++) {
                if (seatLocked[i]) {
                    final int studentIndex = i;
                    DatabaseReference reference = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).id +
                            "/assignmentList/" + GlobalVar.orderDetailsList.get(assignmentIndex-1).id);
                    reference.child("data/"+GlobalVar.termList.get(i).id).setValue(value);
                    reference.child("comments/"+GlobalVar.termList.get(i).id).setValue(content);

                    // This uses the same update-or-append rule as the comments below: the first
                    // row whose id matches gets column 1 replaced; otherwise a new two-element row
                    // is added.
                    List<List<String>> data1 = GlobalVar.orderDetailsList.get(assignmentIndex-1).scores.stream().
                            filter(row -> row.get(0).equals(GlobalVar.termList.get(studentIndex).id))
                            .collect(Collectors.toList());
                    if (data1.size()>0) {
                        data1.get(0).set(1,value);
                    } else {
                        List row1 = new ArrayList();
                        row1.add(GlobalVar.termList.get(i).id);
                        row1.add(value);
                        GlobalVar.orderDetailsList.get(assignmentIndex-1).scores.add(row1);
                    }

                    List<List<String>> data2 = GlobalVar.orderDetailsList.get(assignmentIndex-1).comments.stream().
                            filter(row -> row.get(0).equals(GlobalVar.termList.get(studentIndex).id))
                            .collect(Collectors.toList());
                    if (data2.size()>0) {
                        data2.get(0).set(1,content);
                    } else {
                        List row2 = new ArrayList();
                        row2.add(GlobalVar.termList.get(i).id);
                        row2.add(content);
                        GlobalVar.orderDetailsList.get(assignmentIndex-1).comments.add(row2);
                    }
                    updateSeatLabel2(i);
                }
            }
            clearSelection();
            selectedCount = 0;
            actionMode.finish();
            actionMode = null;
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(score.getWindowToken(), 0);
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(score.getWindowToken(), 0);
        });
        AlertDialog dialog = builder.create();
        // The soft input mode is set before show so the window resizes for the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();

        // The width is set after show. On screens at least 600dp wide the dialog is widened to
        // 500dp.
        if (screenWidthDp >= 600) {
            dialog.getWindow().setLayout((int) (500 * density), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

}
