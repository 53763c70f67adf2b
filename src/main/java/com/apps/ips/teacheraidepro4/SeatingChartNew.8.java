package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import base.BaseActivity;
import compat.ColorResolver;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import models.ClassDataHelper;
import models.TagGroup;

/**
 * Seating chart screen. Seats are views in chartLayout that onTouch drags, and onInit prepares
 * text to speech for random calls.
 */
public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {

    public LinearLayout bottomLayout;
    public boolean chartLoaded;
    public LinearLayout seatLayout;
    public int chartMode;
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public GlobalVar globals;
    public boolean pendingChange;
    public boolean showFront;
    public float density;
    public float optionsScale;
    public int seatWidth;
    public int seatHeight;
    public int touchOffsetX;
    public int touchOffsetY;
    public TextView partLabel;
    public String deviceType;
    public LinearLayout container;
    public boolean seatingTips;
    public long lastSavedTime;
    public SharedPreferences prefs;
    public int touchMoveCount;
    public SharedPreferences.Editor prefsEditor;
    public float touchDownX;
    public boolean optionsChanged;
    public float touchDownY;
    public boolean inNoteMode;
    public int lastSeatIndex;
    public int columnSpacing;
    public String market;
    public HorizontalScrollView horizontalScroll;
    public int studentCount;
    public boolean randomVoiceEnabled;
    public boolean speakFirstNameOnly;
    public String mode;
    public boolean callOneTime;
    public int pendingIndex;
    public boolean useCustomColors;
    public TextToSpeech tts;
    public String className;
    public int editing;
    public int dialogWidth;
    public RelativeLayout chartLayout;
    public int seatLimit = 200;
    public int selectedIndex = 0;
    public final int maxSeats;
    public int assignmentIndex;
    public int attendanceIndex;
    public final int columnCount;
    public int[][] seatPositions;
    public boolean seatsLocked;
    public boolean helpVisible;
    public String decimalSeparator;
    public int chartNumber;
    public boolean useLargeIcons;
    public boolean hasMoved;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_seating_chart, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the speech engine. Without shutdown it stays bound after the activity is gone.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    // set selected languages for TTS
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                // Falls back to US English when the device locale has no voice data or isn't
                // supported. Otherwise it switches to the default voice's own locale.
                int result = tts.setLanguage(Locale.getDefault());
                if ((result == TextToSpeech.LANG_MISSING_DATA)
                        || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    tts.setLanguage(Locale.US);
                } else {
                    tts.setLanguage(tts.getDefaultVoice().getLocale());
                }
            } catch (Exception e) {
                try {
                    tts.setLanguage(Locale.US);
                } catch (Exception e2) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_seatActions:
                showSeatActionsDialog();
                break;
            case R.id.action_seatTemp:
                if (globals.currentClass.templatesEnabled) {
                    // The chart is saved before opening templates or leaving, so unsaved seat
                    // moves are not lost.
                    saveChart();
                    Intent intent3 = new Intent(this, SeatingChartTemplate.class);
                    intent3.putExtra("scale", density);
                    intent3.putExtra("deviceType", deviceType);
                    startActivity(intent3);
                }
                break;
            case R.id.action_export:
                showExportOptionsDialog();
                break;
            case R.id.action_tips:
                if (helpVisible) {
                    // hide it
                    helpVisible = false;
                    container.setVisibility(View.GONE);
                } else {
                    // show it
                    helpVisible = true;
                    container.setVisibility(View.VISIBLE);
                }
                break;
            case android.R.id.home:
                saveChart();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // tint the menu icons
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem action_seatActions = menu.findItem(R.id.action_seatActions);
        MenuItem action_seatTemp = menu.findItem(R.id.action_seatTemp);
        MenuItem action_tips = menu.findItem(R.id.action_tips);

        // MULTIPLY tints the icon drawables in place. This runs each time the menu is prepared.
        action_seatActions.getIcon().setColorFilter(ColorResolver.getColor(this, R.color.v_color), PorterDuff.Mode.MULTIPLY);
        action_seatTemp.getIcon().setColorFilter(ColorResolver.getColor(this, R.color.v_color), PorterDuff.Mode.MULTIPLY);
        action_tips.getIcon().setColorFilter(ColorResolver.getColor(this, R.color.v_color), PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        syncModeNavigation();

        // show help on first run
        if (seatingTips) {
            // Committed synchronously, so the tips appear only on the first visit even if the app
            // is killed right after.
            seatingTips = false;
            prefsEditor.putBoolean("seatingTips", seatingTips);
            prefsEditor.commit();
            helpVisible = true;
            container.setVisibility(View.VISIBLE);
        }

    }

    // save states
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The saved keys must match the ones read when the activity is recreated.
        saveChart();
        savedInstanceState.putString("mode", mode);
        savedInstanceState.putInt("visAttendanceInt", attendanceIndex);
        savedInstanceState.putInt("visAssignmentInt", assignmentIndex);
        savedInstanceState.putInt("seatingChartInt", chartNumber);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Note mode follows the subscription state, checked again on every start.
        inNoteMode = ((GlobalVar) getApplicationContext()).isSubscribed();

        randomVoiceEnabled = prefs.getBoolean("randomVoiceEnabled", true);
        speakFirstNameOnly = prefs.getBoolean("speakFirstNameOnly", false);
        callOneTime = prefs.getBoolean("callOneTime", true);

        // Seating is reloaded from Firebase on every start, which also picks up changes made in
        // other screens.
        loadSeatingFromFirebase();
    }
    // touch move
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        RelativeLayout layout = chartLayout;
        int parentWidth = layout.getWidth();
        int parentHeight = layout.getHeight();
        // Raw screen coordinates are used rather than view-relative ones, because the view moves
        // under the finger during a drag and relative values would feed back into each step.
        int pointerIndex = (int) event.getRawX();
        int pointerY = (int) event.getRawY();
        RelativeLayout.LayoutParams targetLayoutParams =
                (RelativeLayout.LayoutParams) view.getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams targetRps =
                        (RelativeLayout.LayoutParams) view.getLayoutParams();

                // get drag x and y
                touchOffsetX = pointerIndex - targetRps.leftMargin;
                touchOffsetY = pointerY - targetRps.topMargin;

                view.bringToFront();
                // lastSeatIndex and columnSpacing hold the seat's starting left and top margins
                // here, so a click or long press can put the seat back exactly where it was.
                lastSeatIndex = targetRps.leftMargin;
                columnSpacing = targetRps.topMargin;

                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                lastSavedTime = System.currentTimeMillis();

                // stop scrollview while icon touched
                if (seatsLocked == false) {
                    horizontalScroll.requestDisallowInterceptTouchEvent(true);
                }
                touchMoveCount = 0;
                return true;

            case MotionEvent.ACTION_UP:
                // long press, click or drop
                long pressTime = System.currentTimeMillis() - lastSavedTime;
                if (pressTime > 800
                        && pointDistance(
                        touchDownX,
                        touchDownY,
                        event.getRawX(),
                        event.getRawY())
                        / density < 10) {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Any small drift from ACTION_MOVE is undone before the long press fires, so a
                    // press never nudges the seat.
                    layoutParams.leftMargin = lastSeatIndex;
                    layoutParams.topMargin = columnSpacing;
                    view.setLayoutParams(layoutParams);
                    view.performLongClick();
                } else if (pressTime < 400
                        && pointDistance(
                        touchDownX,
                        touchDownY,
                        event.getRawX(),
                        event.getRawY())
                        / density < 6) {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.leftMargin = lastSeatIndex;
                    layoutParams.topMargin = columnSpacing;
                    view.setLayoutParams(layoutParams);
                    view.performClick();
                } else if (chartMode != 0) {
                    // get seat number
                    int s = ((Integer) view.getTag()) - 100;
                    relocateSeat(s);
                }

                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // do nothing
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // do nothing
                return true;

            case MotionEvent.ACTION_MOVE:
                // don't let seat off screen
                if ((targetLayoutParams.leftMargin < -3)
                        || (targetLayoutParams.rightMargin > parentWidth)
                        || (targetLayoutParams.topMargin < -3)
                        || (targetLayoutParams.bottomMargin > parentHeight)) {
                    return false;
                }
                if (seatsLocked) {
                    // seats are locked, warn when dragged
                    if (pendingChange) {
                        // The warning only appears when there is a pending change and the finger
                        // has moved more than 5 dp, so small jitter on a tap doesn't trigger it.
                        // It can fire on each further move event.
                        if (pointDistance(
                                touchDownX,
                                touchDownY,
                                event.getRawX(),
                                event.getRawY())
                                / density > 5) {
                            showWarningDialog(getString(R.string.important),
                                    getString(R.string.unlocking));
                        }
                    }
                    return false;
                } else {
                    // move the seat
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    hasMoved = true;
                    // Each axis is checked on its own, so at an edge the seat keeps sliding along
                    // the other axis instead of stopping. Positions at or beyond 0 or beyond
                    // parent size minus seat size are ignored.
                    if (pointerIndex - touchOffsetX > 0
                            && pointerIndex - touchOffsetX < parentWidth - seatWidth) {
                        layoutParams.leftMargin = (pointerIndex - touchOffsetX);
                    }
                    if (pointerY - touchOffsetY > 0
                            && pointerY - touchOffsetY < parentHeight - seatHeight) {
                        layoutParams.topMargin = (pointerY - touchOffsetY);
                    }
                    view.setLayoutParams(layoutParams);
                    return true;
                }

            default:
                break;
        }
        // Only reached for unhandled actions. Every handled case returns earlier.
        layout.invalidate();
        return false;
    }

    // load random called info from firebase
    public void loadRandomCalled(boolean fromRandomButton) {
        DatabaseReference reference = database.getReference("users/"
                + auth.getUid()
                + "/randomCalled/"
                + globals.classList.get(globals.currentClass.classIndex).name
        );
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The called set is rebuilt on every load, so it holds exactly the keys under
                // randomCalled for this class.
                globals.billing = new TagGroup(
                        globals.classList.get(globals.currentClass.classIndex).name);

                if (dataSnapshot.exists()) {

                    // collect the students already called
                    for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                        globals.billing.keys.add(childSnapshot.getKey());
                    }
                }

                // Only the random button picks a student. Other callers just refresh the hand
                // buttons, and only in "Call" mode.
                if (fromRandomButton) {
                    pickRandomStudent();
                } else {
                    if (mode.equals("Call")) {
                        updateHandButtons();
                    }
                }
            }

            // On a cancelled read neither pickRandomStudent nor updateHandButtons runs.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void saveAttendance(int classIndex, long date) {

        // load info from class
        database.getReference("users/"
                + auth.getUid()
                + "/classInfo/"
                + globals.classList.get(classIndex).name
                + "/studentList")
                .get()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();

                            // create pointer to firebase in that branch
                            DatabaseReference reference = database.getReference("users/"
                                    + auth.getUid()
                                    + "/classInfo/" + globals.classList.get(classIndex).name
                                    + "/attendanceList");

                            // create subbranch so new date can be added
                            String thisKey = reference.push().getKey();

                            // add date and info
                            reference.child(thisKey + "/date").setValue(date);

                            // A student list value of "a" is written as present, and anything else
                            // as absent.
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                String s = ds.getKey();
                                if (ds.getValue().toString().equals("a")) {
                                    reference.child(thisKey + "/data/" + s)
                                            .setValue(globals.currentClass.present);
                                } else {
                                    reference.child(thisKey + "/data/" + s)
                                            .setValue(globals.currentClass.absent);
                                }
                            }
                            // mark active students present, others absent
                            for (int i = 0; i < globals.termList.size(); i++) {
                                if (globals.termList.get(i).status.equals("active")) {
                                    reference.child(thisKey + "/data/"
                                            + globals.termList.get(i).id)
                                            .setValue(globals.currentClass.present);
                                } else {
                                    reference.child(thisKey + "/data/"
                                            + globals.termList.get(i).id)
                                            .setValue(globals.currentClass.absent);
                                }
                            }

                            // Walks the classes one after another, from classIndex to the end of
                            // classList. Each class starts only after the previous read finished.
                            // A failed read ends the chain.
                            if (classIndex < globals.classList.size() - 1) {
                                saveAttendance(classIndex + 1, date);
                            }
                        }
                    }
                }); // end task complete
    }// end saveAttendance

    // load seating arrangement from Firebase
    public void loadSeatingChart() {
        // load info from class
        database.getReference("users/"
                + auth.getUid()
                + "/classInfo/" + globals.classList
                .get(globals.currentClass.classIndex).name)
                .get()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {

                            DataSnapshot ds = (DataSnapshot) task.getResult();

                            // xfer data to objects
                            ClassDataHelper helper = new ClassDataHelper();
                            helper.loadFirebaseData(ds);

                            // set student count and index for saving later
                            studentCount = globals.termList.size();
                            // Becomes -1 when the class has no attendance records.
                            attendanceIndex = globals.attendanceList.size() - 1;
                            assignmentIndex = 0;

                            sortStudents();

                            // initialize arrays
                            globals.classList
                                    .get(globals.currentClass.classIndex).chart1 
                                    = new ArrayList<>();
                            globals.classList
                                    .get(globals.currentClass.classIndex).chart2 
                                    = new ArrayList<>();

                            // check if seating exists at all
                            if (ds.hasChild("seating")) {

                                // since exists, load from each chart in db
                                if (ds.hasChild("seating/chart1")) {
                                    for (DataSnapshot ds1 : ds.child("seating/chart1").getChildren()) {
                                        String a = ds1.getKey();
                                        Object x = ds1.child("x").getValue();
                                        Object y = ds1.child("y").getValue();
                                        List<String> b = new ArrayList<>();
                                        b.add(a);
                                        b.add(x.toString());
                                        b.add(y.toString());

                                        // load into globals object
                                        Log.e("TAP4",a + ": " + x.toString() + " " + y.toString());
                                        globals.classList.get(globals.currentClass.classIndex).chart1.add(b);
                                    }
                                }
                                if (ds.hasChild("seating/chart2")) {
                                    for (DataSnapshot ds1 : ds.child("seating/chart2").getChildren()) {
                                        String a = ds1.getKey();
                                        Object x = ds1.child("x").getValue();
                                        Object y = ds1.child("y").getValue();
                                        List<String> b = new ArrayList<>();
                                        b.add(a);
                                        b.add(x.toString());
                                        b.add(y.toString());

                                        // load into globals object
                                        globals.classList.get(globals.currentClass.classIndex).chart2.add(b);
                                    }
                                }

                                // check each student
                                List<List<String>> s;
                                for (int i = 0; i < globals.termList.size(); i++) {
                                    int index = i;

                                    // search current chart for student
                                    if (chartNumber == 1) {
                                        // Chart entries are [id, x, y] strings matched on student
                                        // id. Only the first match is used.
                                        s = globals.classList.get(globals.currentClass.classIndex).chart1
                                                .stream()
                                                .filter(s1 -> s1.get(0).equals(globals.termList.get(index).id))
                                                .collect(Collectors.toList());
                                    } else {
                                        s = globals.classList.get(globals.currentClass.classIndex).chart2
                                                .stream()
                                                .filter(s1 -> s1.get(0).equals(globals.termList.get(index).id))
                                                .collect(Collectors.toList());
                                    }

                                    // if a seat was found, place student
                                    if (s.size() > 0) {

                                        // translate positions from dp to px
                                        double x = Double.parseDouble(s.get(0).get(1));
                                        double y = Double.parseDouble(s.get(0).get(2));

                                        // if teacher view is front
                                        if (showFront) {
                                            // if view is large
                                            if (useLargeIcons) {
                                                seatPositions[i][0] = (int) (x * density);
                                                seatPositions[i][1] = (int) (y * density);
                                            } else {
                                                seatPositions[i][0] = (int) (x * density / 1.5);
                                                seatPositions[i][1] = (int) (y * density / 1.5);
                                            }
                                        } else {
                                            // if view is reversed, reverse position values
                                            if (useLargeIcons) {
                                                // The reversed view mirrors the seat in the layout
                                                // and subtracts the seat size so the seat's far edge
                                                // lands on the mirrored point. For example, width
                                                // 1000, 300 px and seatWidth 100 give 600.
                                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                                            } else {
                                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                                            }
                                        }
                                    } else {
                                        // if no seat assigned in this chart put them in temp position
                                        seatPositions[i][0] = 5;
                                        seatPositions[i][1] = 5;
                                    }
                                }
                            } // end seating from db

                            layoutSeats();
                            layoutActiveSeats();
                            refreshHeaderAndCells();

                            // Random-call state is fetched only after the seats are laid out and
                            // returns through its own asynchronous callback.
                            loadRandomCalled(false);

                            refreshChartViews();
                        } else {
                            // reset class data when loading fails
                            globals.classList
                                    .get(globals.currentClass.classIndex).chart1
                                    = new ArrayList<>();
                            globals.classList
                                    .get(globals.currentClass.classIndex).chart2
                                    = new ArrayList<>();
                            globals.attendanceList = new ArrayList<>();
                            globals.assignmentList = new ArrayList<>();
                            globals.termList = new ArrayList<>();
                            globals.noteList = new ArrayList<>();
                        }
                    }
                }); // end task complete
    }

    // random button menu options
    public void randomOptions(View view) {

        // set up popup menu
        PopupMenu popupMenu = new PopupMenu(this, view);

        // add the single call option if enabled
        if (callOneTime)
            popupMenu.getMenu()
                    .add(0, 0, 0, getString(R.string.random_call_once));

        // the settings item is always shown
        popupMenu.getMenu()
                .add(0, 1, 0, getString(R.string.settings));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override

            public boolean onMenuItemClick(MenuItem item) {

                // random call
                if (item.getItemId() == 0) {
                    startRandomCall();
                }

                // settings
                if (item.getItemId() == 1) {
                    Intent intent = new Intent(SeatingChartNew.this, SettingsRandomOptions.class);
                    intent.putExtra("scale", optionsScale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    startActivity(intent);
                }
                return true;
            }
        });

        // show the menu
        popupMenu.show();
    }
}
