package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import base.BaseActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import models.Category;
import models.TagGroup;

public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;
    public float density;
    public GlobalVar globals;

    public int screenWidth;
    public int screenHeight;
    public String deviceType;

    public boolean randomVoiceEnabled;
    public boolean speakFirstNameOnly;

    public LinearLayout container;
    public boolean helpVisible;
    public int selectedIndex = 0;

    public int columnCount;
    public TextToSpeech tts;

    public int attendanceIndex;
    public TextView classLabel;
    public TextView partLabel;
    public TextView dateLabel;

    public boolean callOneTime;
    public long lastSavedTime;
    public boolean pendingChange;

    public boolean editing;
    public boolean optionFlag;
    public int assignmentIndex;
    public boolean[] seatLocked;
    public String market;
    public boolean hasDocsApp;
    public boolean isDialogShowing;
    public int selectedCount;

    public TextView[] nameViews;
    public FrameLayout[] seatFrames;
    public LinearLayout[] seatLayouts;
    public int collisionX;
    public int collisionY;
    public int layoutSize;
    public int seatWidth;
    public int seatHeight;
    public int studentCount;
    public int pendingIndex;
    public String mode;
    public int[][] seatPositions;
    public int[][] activePositions;
    public final int maxSeats;
    public final int columnCountFinal;
    public View.OnClickListener seatClickListener;


    /**
     * Long-press menu for the student at index, which indexes both termList and nameViews. "Flag"
     * is always offered. In call-once mode, the second item depends on whether the student is
     * already in calledIds.
     */
    public void showItemMenu(View v, int index){
        PopupMenu popUp = new PopupMenu(this, v);

        popUp.getMenu().add(0, 0, 0, getString(R.string.flag));

        if(callOneTime){
            if(globals.billing.calledIds.contains(globals.termList.get(index).id)){
                popUp.getMenu().add(0, 1, 0, getString(R.string.normalizeflag));
            }
            else{
                popUp.getMenu().add(0, 2, 0, getString(R.string.doNotCall));
            }
        }
        popUp.setOnMenuItemClickListener
                (new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Flagging shows the photo and, in call-once mode, also marks the student
                        // as called, so flagging counts as a turn.
                        if (item.getItemId()==0) {
                            showStudentPhoto(globals.termList.get(index).firstName, globals.termList.get(index).lastName, globals.termList.get(index).id);
                            if(callOneTime && !globals.billing.calledIds.contains(globals.termList.get(index).id)) {
                                globals.billing.calledIds.add(globals.termList.get(index).id);
                                database.getReference("users/" + auth.getUid() + "/randomCalled/" + globals.classList.get(globals.currentClass.classIndex).id + "/" + globals.termList.get(index).id).setValue("c");
                                updateHandButtons();
                            }
                        }
                        if (item.getItemId()==1) {
                            // Un-marking removes the id both locally and from the stored
                            // randomCalled branch, so both stay in step. The seat turns green
                            // again.
                            globals.billing.calledIds.remove(globals.termList.get(index).id);
                            nameViews[index].setBackgroundColor(Color.rgb(24, 128, 17));
                            database.getReference("users/" + auth.getUid() + "/randomCalled/" + globals.classList.get(globals.currentClass.classIndex).id + "/" + globals.termList.get(index).id).removeValue();

                        }
                        if (item.getItemId()==2) {
                            // Marks the student as called without showing the photo, and colours
                            // the seat gold.
                            globals.billing.calledIds.add(globals.termList.get(index).id);
                            nameViews[index].setBackgroundColor( ContextCompat.getColor(SeatingChartNew.this, R.color.gold));
                            database.getReference("users/" + auth.getUid() + "/randomCalled/" + globals.classList.get(globals.currentClass.classIndex).id + "/" + globals.termList.get(index).id).setValue("c");

                        }
                        return true;
                    }
                });
        popUp.show();
    }

    /**
     * Builds the help overlay hidden and adds it above the content. Tapping anywhere on it hides
     * it again and clears helpVisible.
     */
    public void showHelpOverlay() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(getResources().getColor(R.color.helpBlack));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setVisibility(View.GONE);
                helpVisible = false;
            }
        });
        container.setVisibility(View.GONE);
        if(screenWidth>screenHeight) {
            // In landscape, text is kept in the middle two thirds. For example, a width of 1200
            // leaves 200 px on each side.
            container.setPadding(screenWidth/6, 0, screenWidth/6, 0);
        }
        // 10 dp as a pixel base for the padding below. For example, density 3.0 gives 30 px.
        int small = (int) (density * 10.0f);
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.seatingchartinstructions));
        // -1 is the colour int 0xFFFFFFFF, opaque white.
        tv.setTextColor(-1);
        if(deviceType.equals("phone")|| deviceType.equals("stablet")) {
            tv.setTextSize(14.0f);
            tv.setPadding(small * 2, small * 6, small * 2, small);
        }
        else{
            tv.setTextSize(16.0f);
            tv.setPadding(small * 4, small * 10, small * 4, small * 4);
        }
        Button bt = new Button(this);
        bt.setText(getString(R.string.startseatmanual));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the instructions video in whatever app handles a VIEW intent for this URL.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=WApA-ARtnzw")));
            }
        });
        container.addView(tv);
        container.addView(bt);
        this.addContentView(container, params);
    }

    /**
     * Saves one attendance entry for the chosen date. The class toggle is forced to "this class"
     * and hidden, so the all-classes branch runs only if that check changes.
     */
    public void showAttendanceDialog2(){
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_attendance, null);
        LinearLayout ll=dialogView.findViewById(R.id.rootLayout);
        ll.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        final BottomSheetDialog dialog = new BottomSheetDialog(SeatingChartNew.this);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.getBehavior().setPeekHeight((int) (600 * density));
        TextView tv=dialogView.findViewById(R.id.infoText);
        tv.setText(getString(R.string.attendanceSaveMessage));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(17.0f);
        MaterialButtonToggleGroup choice=dialogView.findViewById(R.id.toggleButton);
        choice.check(R.id.button_this_class);
        choice.setVisibility(View.GONE);
        Calendar calendar = Calendar.getInstance();
        final DatePicker picker1 = dialogView.findViewById(R.id.datePickerFinal);
        DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                // Only year, month and day are replaced. The time of day stays at the moment the
                // dialog was opened.
                calendar.set(year,month,day);
            }
        };
        picker1.setOnDateChangedListener(dateChangedListener);
        MaterialButton ok=dialogView.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeatingChartNew.announce(SeatingChartNew.this, "Hi");
                if(choice.getCheckedButtonId()==R.id.button_this_class) {
                    final DatabaseReference cRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.classIndex).id + "/attendanceList");
                    // push() creates a new unique child key locally. Every write for this entry
                    // goes under that key.
                    String thisCategory = cRef.push().getKey();

                    // The date is stored in seconds, while the in-memory Category below holds
                    // milliseconds. For example, 1700000000000 ms is stored as 1700000000.
                    cRef.child(thisCategory + "/date").setValue(calendar.getTimeInMillis() / 1000);
                    Category currentCategory = new Category(thisCategory, (double) calendar.getTimeInMillis());

                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active")) {
                            // Active students are marked with the class's present code and all
                            // others with its inactive code. The same [id, code] pair goes into
                            // the local records so memory matches what was written.
                            cRef.child(thisCategory + "/data/" + globals.termList.get(i).id).setValue(globals.currentClass.presentCode);
                            List<String> temp = new ArrayList<>();
                            temp.add(globals.termList.get(i).id);
                            temp.add(globals.currentClass.presentCode);
                            currentCategory.records.add(temp);
                        } else {
                            cRef.child(thisCategory + "/data/" + globals.termList.get(i).id).setValue(globals.currentClass.inactiveCode);
                            List<String> temp = new ArrayList<>();
                            temp.add(globals.termList.get(i).id);
                            temp.add(globals.currentClass.inactiveCode);
                            currentCategory.records.add(temp);
                        }
                    }

                    globals.attendanceList.add(currentCategory);
                    // Sorting by date can move the new entry away from the end of the list, so its
                    // position is looked up by key afterwards.
                    globals.attendanceList.sort(new Comparator<Category>() {
                        @Override
                        public int compare(Category r1, Category r2) {
                            return r1.date.compareTo(r2.date);
                        }
                    });

                    SeatingChartNew.this.attendanceIndex = IntStream.range(0, globals.attendanceList.size())
                            .filter(tIndex -> globals.attendanceList.get(tIndex).id.equals(thisCategory))
                            .findFirst().orElse(-1);
                    if (SeatingChartNew.this.attendanceIndex == -1) {
                        // If the key is not found, the last, latest-dated entry is shown instead.
                        SeatingChartNew.this.attendanceIndex = globals.attendanceList.size() - 1;
                    }
                    SeatingChartNew.this.refreshHeaderAndCells();
                    Locale local = Locale.getDefault();
                    DateFormat myDateFormat = new SimpleDateFormat("EEE, MMM d", local);
                    SeatingChartNew.this.dateLabel.setText(myDateFormat.format(new Date(globals.attendanceList.get(SeatingChartNew.this.attendanceIndex).date)));
                }
                else {
                    SeatingChartNew.announce(SeatingChartNew.this, "All classes");
                    // The all-classes path passes the date in seconds, like the single-class path.
                    SeatingChartNew.this.saveAttendance(0, calendar.getTimeInMillis()/1000);
                }
                dialog.dismiss();
            }});
        MaterialButton cancel = dialogView.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The positive button only closes the dialog. The neutral button stops this warning for good
     * by storing seatsLockedWarning=false and clearing pendingChange.
     */
    public void showWarningDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNeutralButton(getString(R.string.doNotShowAgain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingChange=false;
                        SeatingChartNew.this.prefsEditor.putBoolean("seatsLockedWarning", false);
                        // commit() writes synchronously, so the preference is saved before the
                        // dialog closes.
                        SeatingChartNew.this.prefsEditor.commit();
                    }
                });
        builder.show();
    }

    /**
     * Picks a random student to call on. Only active students are candidates. When attendance
     * exists, the last entry in attendanceList decides who is absent.
     */
    public void pickRandomStudent() {
        List<List<String>> temp = new ArrayList<>();
        int pickSize=0;
        if(globals.attendanceList.size() > 0) {
            int last = globals.attendanceList.size()-1;
            for(int j = 0; j < globals.termList.size(); j++) {
                if (globals.termList.get(j).status.equals("active")) {
                    int studentIndex = j;
                    // Each attendance record is [studentId, code]. A student with no record in
                    // that entry gets an empty code, which is then matched against the absent note
                    // codes like any other.
                    List<List<String>> check = globals.attendanceList.get(last).records.stream()
                            .filter(listA -> this.matchesStudentRowA(studentIndex, listA))
                            .collect(Collectors.toList());
                    String studentKey = (check.size() > 0) ? check.get(0).get(1) : "";
                    boolean absentToday = false;
                    for( int i=0; i< globals.noteList.size(); i++){
                        if(globals.noteList.get(i).countsAsAbsent) {
                            if (studentKey.equals(globals.noteList.get(i).code)) {
                                absentToday = true;
                            }
                        }
                    }
                    if (!absentToday) {
                        // pickSize counts every present active student, even ones already called.
                        // That lets the branch below tell "everyone was called" apart from "nobody
                        // is here".
                        pickSize++;
                        if (!callOneTime || !globals.billing.calledIds.contains(globals.termList.get(j).id)) {
                            // Candidate row layout is [id, firstName, nickname, lastName,
                            // speechLanguage]. The indexes 0 to 4 used below depend on this order.
                            List<String> student = new ArrayList<>();
                            student.add(globals.termList.get(j).id);
                            student.add(globals.termList.get(j).firstName);
                            student.add(globals.termList.get(j).nickname);
                            student.add(globals.termList.get(j).lastName);
                            student.add(""+globals.termList.get(j).speechLanguage);
                            temp.add(student);
                        }
                    }
                }
            }
        }
        else{
            for(int j = 0; j < globals.termList.size(); j++) {
                if (globals.termList.get(j).status.equals("active")) {
                    pickSize++;
                    if (!callOneTime || !globals.billing.calledIds.contains(globals.termList.get(j).id)) {
                        List<String> student = new ArrayList<>();
                        student.add(globals.termList.get(j).id);
                        student.add(globals.termList.get(j).firstName);
                        student.add(globals.termList.get(j).nickname);
                        student.add(globals.termList.get(j).lastName);
                        student.add(""+globals.termList.get(j).speechLanguage);
                        temp.add(student);
                    }
                }
            }
        }
        if (temp.size() > 0) {
            Random rand= new Random();
            int pick = rand.nextInt(temp.size());
            if(callOneTime){
                // In call-once mode the pick is recorded both locally and under
                // users/<uid>/randomCalled/<classId>/<studentId>, so later picks skip this
                // student.
                globals.billing.calledIds.add(temp.get(pick).get(0));
                database.getReference("users/"+auth.getUid() + "/randomCalled/"+ globals.classList.get(globals.currentClass.classIndex).id + "/" + temp.get(pick).get(0)).setValue("c");

            }
            if( randomVoiceEnabled && this.tts!= null) {
                // A speechLanguage of "1" switches the voice to Spanish (Mexico). Any other value
                // uses the device locale.
                if(!temp.get(pick).get(4).equals("1")){
                    this.tts.setLanguage(Locale.getDefault());
                }
                else{
                    this.tts.setLanguage(new Locale("es", "MX"));
                }

                if (speakFirstNameOnly) {
                    // A non-empty nickname is spoken instead of the first name. QUEUE_ADD lets the
                    // name wait behind any speech already playing instead of cutting it off.
                    if(!temp.get(pick).get(2).equals("")) {
                        this.tts.speak(temp.get(pick).get(2), TextToSpeech.QUEUE_ADD, null);
                    }
                    else{
                        this.tts.speak(temp.get(pick).get(1), TextToSpeech.QUEUE_ADD, null);
                    }
                } else {
                    if(!temp.get(pick).get(2).equals("")) {
                        this.tts.speak(temp.get(pick).get(2) + " " + temp.get(pick).get(3), TextToSpeech.QUEUE_ADD, null);
                    }
                    else{
                        this.tts.speak(temp.get(pick).get(1) + " " + temp.get(pick).get(3), TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
            showStudentPhoto(temp.get(pick).get(1), temp.get(pick).get(3), temp.get(pick).get(0));
            if(this.mode.equals("Call")){
                updateHandButtons();
            }
        }
        else if(pickSize>0 && callOneTime){
            // everyone has been called once: start a new round
            globals.billing= new TagGroup(globals.classList.get(globals.currentClass.classIndex).id);
            // Local and stored called lists are both cleared before retrying. The retry ends only
            // if the new TagGroup starts with no called ids.
            database.getReference("users/"+auth.getUid() + "/randomCalled/"+ globals.classList.get(globals.currentClass.classIndex).id).removeValue();
            pickRandomStudent();
        }
        else{
            // Reached when no active student is present, or when call-once mode is off and the
            // candidate list is empty.
            showAlert(getString(R.string.error), getString(R.string.everyoneisgone));
        }
    }

    /**
     * Resets the look of unlocked seats below pendingIndex to a transparent rounded shape. Locked
     * seats keep their highlight. seatLocked, seatFrames and seatLayouts must each hold at least
     * pendingIndex entries.
     */
    public void updateSeatBackgrounds(){
        for(int i=0; i<pendingIndex; i++) {
           if(!seatLocked[i]) {
               GradientDrawable shape = new GradientDrawable();
               // 10 dp corners. For example, density 2.0 gives a 20 px radius.
               shape.setCornerRadius(10 * density);
               shape.setColor(ContextCompat.getColor(this, R.color.transparent));
               this.seatFrames[i].setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
               this.seatLayouts[i].setBackground(shape);
           }
        }
    }

    /**
     * hasDocsApp becomes true only when the package lookup succeeds. NameNotFoundException means
     * the app is not installed. isDialogShowing is reset on every call.
     */
    public void checkDocsInstalled() {
        isDialogShowing = false;
        hasDocsApp = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            hasDocsApp = true;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
    }

    public void showSubscriptionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error)).setMessage(message).setCancelable(true).setPositiveButton(getString(R.string.gotoSubscriptions), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The subscription screen receives the same scale, device type and market values
                // this screen uses.
                Intent intent = new Intent(SeatingChartNew.this, SettingsSubscription.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", SeatingChartNew.this.deviceType);
                intent.putExtra("market", SeatingChartNew.this.market);
                startActivity(intent);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Counts locked seats among the first studentCount entries, so seatLocked must be at least
     * that long.
     */
    public void countLockedSeats(){
        selectedCount=0;
        for(int i=0; i< studentCount; i++){
            if(seatLocked[i]){
                selectedCount++;
            }
        }
    }

    /**
     * Snaps a dragged seat onto a free slot. It runs before the hit tests because both loops below
     * read seatPositions; activePositions must hold at least layoutSize rows, and seatPositions at
     * least studentCount rows.
     */
    public void relocateSeat(int index){
        saveSeatPositions();
        boolean swapped = false;
        int finalSwap=-1;
        for(int i = 0; i< layoutSize; i++) {
            if (!swapped) {
                // A hit means the seat's top-left corner lies inside the slot's box, edges
                // included. For example, a slot at x=100 with collisionX=80 accepts x from 100 to
                // 180. Only the first matching slot is kept.
                if (seatPositions[index][0] >= activePositions[i][0] && seatPositions[index][0] <= activePositions[i][0]+collisionX) {
                    if (seatPositions[index][1] >= activePositions[i][1] && seatPositions[index][1] <= activePositions[i][1]+collisionY) {
                        finalSwap = i;
                        swapped = true;
                    }
                }
            }
        }
        boolean overlapped=false;
        for(int i = 0; i< studentCount; i++) {
            // Only active students other than the dragged one count as blockers. Inactive
            // students' seats can be overlapped.
            if (!overlapped && globals.termList.get(i).status.equals("active")) {
                if (index != i) {
                    if (seatPositions[index][0] >= seatPositions[i][0] && seatPositions[index][0] <= seatPositions[i][0] + collisionX) {
                        if (seatPositions[index][1] >= seatPositions[i][1] && seatPositions[index][1] <= seatPositions[i][1] + collisionY) {
                            // This overwrites the slot index with a student index, but the snap
                            // below is skipped whenever that happens, so finalSwap is only used as
                            // a slot index.
                            finalSwap = i;
                            overlapped = true;
                        }
                    }
                }
            }
        }
        // snap onto the free seat slot only when no other student is already there
        if(swapped && !overlapped) {
                vibrateBriefly();
                // The seat is placed 3 px up and left of the slot's stored corner. The layout
                // params are rebuilt so the view actually moves.
                seatPositions[index][0]=activePositions[finalSwap][0]-3;
                seatPositions[index][1]=activePositions[finalSwap][1]-3;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth,seatHeight);
                params.leftMargin = seatPositions[index][0];
                params.topMargin =  seatPositions[index][1];
                this.seatLayouts[index].setLayoutParams(params);
        }
    }
}
