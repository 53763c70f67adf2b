package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import base.BaseActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import models.ClassInfo;
import models.GradeCalculator;
import models.ItemPrice;
import models.ItemPriceOffer;
import models.Price;

public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {

    public DatePickerFragment helper;
    public Calendar calendar;

    public LinearLayout footerLayout;
    public LinearLayout gradeContainer;

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    public Query assignmentsQuery;
    public ValueEventListener assignmentsListener;

    public TextToSpeech tts;

    public int selectedIndex;
    public boolean isReady;
    public boolean isLoaded;
    public boolean isListLoaded;
    public boolean attendanceMode;
    public String classId;

    public TextView classNameView, classSubtitle;
    public static final String[] gmailScopes = new String[]{
            "https://www.googleapis.com/auth/gmail.send"
    };

    public ValueEventListener assignmentListener3;
    public ValueEventListener attendanceListener;

    public LinearLayout assignmentPanel;
    
    public boolean autoSave = false;
    public boolean hasGrades, emailStudents, includeExcused;
    public String attendanceType;

    public Toolbar toolbar;
    public GlobalVar globals;
    public boolean isBusy = false;
    public ImageView logoView;
    public TypedValue typedValue;
    public SharedPreferences prefs;
    public TextView gradesLabel;
    public int textSize = 14;
    public String market = "";
    public int sortMode = 0;
    public String accountEmail, accountName, accountEmail2;
    public boolean isSyncing = false;
    public boolean actionsEnabled;

    public View.OnClickListener cellClickListener;
    public View.OnClickListener headerClickListener;
    public View.OnLongClickListener cellLongClickListener;

    //array for display views
    public final TextView[] headerViews;
    public TextView[][] cellViews;
    public LinearLayout[] studentRows;
    public ImageView[] dayIndicators;

    public void loadClassList() {
        // Detaches the previous listener so that only one query stays live. Otherwise each earlier
        // query would keep rebuilding classList and calling loadStudents.
        if (assignmentsQuery != null && assignmentsListener != null) {
            assignmentsQuery.removeEventListener(assignmentsListener);
        }

        // Only classes whose term field equals the name at termIndex in studentList are returned.
        assignmentsQuery = database.getReference("users/" + auth.getUid() + "/classList").orderByChild("term").equalTo(globals.studentList.get(globals.currentClass.termIndex).name);

        assignmentsListener = new ValueEventListener() {
            @Override
            public void onDataChange( DataSnapshot dataSnapshot) {
                // The list is rebuilt from scratch on every change, so removed classes disappear
                // instead of accumulating.
                globals.classList = new ArrayList();

                if(dataSnapshot.hasChildren()) {
                    for (DataSnapshot appleSnapshot : dataSnapshot.getChildren()) {
                        String sKey = appleSnapshot.getKey();
                        // className is read unconditionally, unlike the optional fields that
                        // follow.
                        String sName = appleSnapshot.child("className").getValue().toString();
                        ClassInfo sClass = new ClassInfo(sKey, sName);

                        if (appleSnapshot.hasChild("creationTime")) {
                            sClass.creationTime = Double.valueOf(appleSnapshot.child("creationTime").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("classroomId")) {
                            sClass.classroomId = appleSnapshot.child("classroomId").getValue().toString();
                        }
                        if (appleSnapshot.hasChild("categoryEnabled")) {
                            sClass.categoryEnabled = Boolean.parseBoolean(appleSnapshot.child("categoryEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("weightingEnabled")) {
                            sClass.weightingEnabled = Boolean.parseBoolean(appleSnapshot.child("weightingEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("pointsEnabled")) {
                            sClass.pointsEnabled = Boolean.parseBoolean(appleSnapshot.child("pointsEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("gradeScaleEnabled")) {
                            sClass.gradeScaleEnabled = Boolean.parseBoolean(appleSnapshot.child("gradeScaleEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("chart1Template")) {
                            sClass.chart1Template = Integer.parseInt(appleSnapshot.child("chart1Template").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("chart2Template")) {
                            sClass.chart2Template = Integer.parseInt(appleSnapshot.child("chart2Template").getValue().toString());
                        }

                        // Categories without a title are skipped entirely, even if they have a
                        // weighting.
                        if (appleSnapshot.hasChild("categories")) {
                            for (DataSnapshot appleSnapshot2 : appleSnapshot.child("categories").getChildren()) {
                                String sKey2 = appleSnapshot2.getKey();
                                if (appleSnapshot2.hasChild("title")) {
                                    String sTitle2 = appleSnapshot2.child("title").getValue().toString();
                                    Price sCat = new Price(sKey2, sTitle2);
                                    if (appleSnapshot2.hasChild("weighting")) {
                                        sCat.weighting = Double.valueOf(appleSnapshot2.child("weighting").getValue().toString());
                                    }

                                    sClass.categories.add(sCat);
                                }
                            }
                        }

                        if (appleSnapshot.hasChild("customGrades")) {
                            for (DataSnapshot appleSnapshot2 : appleSnapshot.child("customGrades").getChildren()) {
                                String sKey2 = appleSnapshot2.getKey();
                                if (appleSnapshot2.hasChild("title")) {
                                    String sTitle2 = appleSnapshot2.child("title").getValue().toString();
                                    ItemPrice sCat = new ItemPrice(sKey2, sTitle2);
                                    if (appleSnapshot2.hasChild("percent")) {
                                        sCat.percent = Double.valueOf(appleSnapshot2.child("percent").getValue().toString());
                                    }

                                    sClass.customGrades.add(sCat);
                                }
                            }

                            // Sorts from highest to lowest percent, so percents of 70, 90 and 80
                            // end up as 90, 80, 70.
                            sClass.customGrades.sort(new Comparator<ItemPrice>() {
                                public int compare(ItemPrice t1, ItemPrice t2) {
                                    return Double.compare(t2.percent, t1.percent);
                                }
                            });
                        }

                        if (appleSnapshot.hasChild("gradeScale")) {
                            for (DataSnapshot appleSnapshot2 : appleSnapshot.child("gradeScale").getChildren()) {
                                String sKey2 = appleSnapshot2.getKey();
                                if (appleSnapshot2.hasChild("title")) {
                                    String sTitle2 = appleSnapshot2.child("title").getValue().toString();
                                    ItemPriceOffer sCat = new ItemPriceOffer(sKey2, sTitle2);
                                    if (appleSnapshot2.hasChild("percent")) {
                                        sCat.percent = Double.valueOf(appleSnapshot2.child("percent").getValue().toString());
                                    }

                                    sClass.gradeScale.add(sCat);
                                }
                            }

                            // Sorts from highest to lowest percent, in the same order as
                            // customGrades.
                            sClass.gradeScale.sort(new Comparator<ItemPriceOffer>() {
                                public int compare(ItemPriceOffer t1, ItemPriceOffer t2) {
                                    return Double.compare(t2.percent, t1.percent);
                                }
                            });
                        }

                        globals.classList.add(sClass);
                    }
                }

                if(globals.classList.size() > 0) {
                    assignmentPanel.setVisibility(View.VISIBLE);
                    gradeContainer.setVisibility(View.VISIBLE);
                    classNameView.setVisibility(View.VISIBLE);

                    // Sorts oldest first by creationTime, before the index lookup below, so
                    // classIndex refers to the sorted position.
                    globals.classList.sort(new Comparator<ClassInfo>() {
                        public int compare(ClassInfo a, ClassInfo b) {
                            return Double.compare(a.creationTime, b.creationTime);
                        }
                    });

                    // Every match overwrites classIndex, so the last matching class wins. If
                    // nothing matches, the previous index is kept and then range-checked.
                    for (int i = 0; i < globals.classList.size(); i++) {
                        if (globals.classList.get(i).id.equals(accountEmail)) {
                            globals.currentClass.classIndex = i;
                        }
                    }

                    // Clamps a stale or missing index to the first class. With 5 classes, a stored
                    // index of 7 or -1 becomes 0.
                    if (globals.currentClass.classIndex < 0 || globals.currentClass.classIndex > (globals.classList.size() - 1)) {
                        globals.currentClass.classIndex = 0;
                    }
                    classNameView.setText(globals.classList.get(globals.currentClass.classIndex).name);
                }
                else{
                    assignmentPanel.setVisibility(View.INVISIBLE);
                    gradeContainer.setVisibility(View.INVISIBLE);
                    classNameView.setVisibility(View.INVISIBLE);
                    // -1 marks that no class is selected when the term has no classes.
                    globals.currentClass.classIndex = -1;
                }

                // Runs in both branches, so students reload even when the class list is empty.
                loadStudents();
            }

            @Override
            public void onCancelled( DatabaseError error) {

            }
        };

        // The listener fires once with the current data and again on every change under the query.
        assignmentsQuery.addValueEventListener(assignmentsListener);
    }

    /**
     * dayIndicators is indexed in parallel with termList and must hold at least termList.size()
     * views. Only active rows can be shown; a row is hidden when the latest attendance day carries
     * an enabled note code for it.
     */
    public void updateDayIndicators(){
        if(isListLoaded){
            if(attendanceMode){

                // In attendance mode, nothing is updated while billing is null, so indicators keep
                // their previous state.
                if(globals.billing != null) {
                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active")){
                            boolean hasNote = false;
                            int finalI = i;


                        // Only the last entry of attendanceList is consulted.
                        if(globals.attendanceList.size() > 0) {
                            List<List<String>> aDay = globals.attendanceList.get(globals.attendanceList.size() - 1).entries.stream().filter(s -> isClassMatch(finalI, s)).collect(Collectors.toList());
                            String aDay2 = "";
                            if (aDay.size() > 0) {
                                // The code is the second field of the first matching entry. With
                                // no match, it stays empty.
                                aDay2 = aDay.get(0).get(1);

                            }

                            for (int r = 0; r < globals.noteList.size(); r++) {
                                // Any enabled note with an equal code hides the indicator.
                                if (globals.noteList.get(r).enabled && aDay2.equals(globals.noteList.get(r).code)) {
                                    hasNote = true;
                                }
                            }
                        }

                            if(hasNote){
                                dayIndicators[i].setVisibility(View.INVISIBLE);
                            }else{
                                dayIndicators[i].setVisibility(View.VISIBLE);
                                // Rows whose term id is in billing.studentIds are tinted with the
                                // hilite color. All others are tinted green.
                                if (globals.billing.studentIds.contains(globals.termList.get(i).id)) {
                                    dayIndicators[i].setColorFilter(ContextCompat.getColor(this, R.color.hilite), PorterDuff.Mode.MULTIPLY);
                                } else {
                                    dayIndicators[i].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                                }
                            }
                        }else{
                            dayIndicators[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }else{
                // Outside attendance mode, the same note check runs with isClassMatchAlt, and
                // active rows are always green.
                if(globals.attendanceList.size() > 0) {
                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active")){
                            boolean hasNote = false;
                            int finalI = i;


                            if(globals.attendanceList.size() > 0) {
                                List<List<String>> aDay = globals.attendanceList.get(globals.attendanceList.size() - 1).entries.stream().filter(s -> isClassMatchAlt(finalI, s)).collect(Collectors.toList());
                                String aDay2 = "";
                                if (aDay.size() > 0) {
                                    aDay2 = aDay.get(0).get(1);

                                }

                                for (int r = 0; r < globals.noteList.size(); r++) {
                                    if (globals.noteList.get(r).enabled && aDay2.equals(globals.noteList.get(r).code)) {
                                        hasNote = true;
                                    }
                                }
                            }

                            if(hasNote){
                                dayIndicators[i].setVisibility(View.INVISIBLE);
                            }else{
                                dayIndicators[i].setVisibility(View.VISIBLE);
                                dayIndicators[i].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                            }
                        }else{
                            dayIndicators[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }else {
                    // Without any attendance days, every active row shows green and no note check
                    // happens.
                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active"))
                        {
                            dayIndicators[i].setVisibility(View.VISIBLE);
                            dayIndicators[i].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                        }else {
                            dayIndicators[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
        else {
            // Until the list is loaded, every indicator is hidden.
            for (int i = 0; i < globals.termList.size(); i++) {
                dayIndicators[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    public void requestReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // promptReview receives the task whether or not the request succeeded.
        request.addOnCompleteListener(task -> promptReview(manager, task));
    }

    // Adds a new attendance day to the class at index i, then continues with the next class
    public void saveAttendanceForClasses(int i, long dateRec){
        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(i).id + "/studentList").get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete( Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    DataSnapshot studentDataList = task.getResult();

                    DatabaseReference attendanceRef = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(i).id + "/attendanceList");
                    // The push key is generated locally. The date and every data entry of this day
                    // go under it as separate writes, not one atomic update.
                    String key = attendanceRef.push().getKey();
                    DatabaseReference attendanceDay = attendanceRef.child(key + "/date");
                    attendanceDay.setValue(dateRec);
                    for (DataSnapshot appleSnapshot2 : studentDataList.getChildren()) {
                        String sKey2 = appleSnapshot2.getKey();
                        // A stored value of exactly "a" maps to activeStatus. Any other value,
                        // including an empty one, maps to inactiveStatus.
                        if(appleSnapshot2.getValue().toString().equals("a")){
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + sKey2);
                            dayDetail.setValue(globals.currentClass.activeStatus);
                        }else{
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + sKey2);
                            dayDetail.setValue(globals.currentClass.inactiveStatus);
                        }
                    }
                    // Term rows are written after the student rows under the same key, so a term
                    // id that also appears in studentList ends up with the term's status, not the
                    // student's.
                    for (int s = 0; s < globals.termList.size(); s++) {
                        if (globals.termList.get(s).status.equals("active"))
                        {
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + globals.termList.get(s).id);
                            dayDetail.setValue(globals.currentClass.activeStatus);
                        }else {
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + globals.termList.get(s).id);
                            dayDetail.setValue(globals.currentClass.inactiveStatus);
                        }
                    }

                    // Recursion makes the classes save one after another: each class's student
                    // list is read only after the previous read finishes. If a read fails, the
                    // chain stops and later classes get no day for dateRec.
                    if(i < globals.classList.size()-1){
                        saveAttendanceForClasses(i + 1, dateRec);
                    }
                }
            }
        });
    }

    public void applyCellStyle(int i, int j, String observedValue) {
        // The color depends on the observed value and on the integer scale type of seatingList
        // entry j.
        int theCol = new GradeCalculator().getCellColor(this, observedValue, (int) globals.seatingList.get(j).scaleType);
        // The background is reset first, because the color filter below is applied to whatever
        // drawable is current.
        cellViews[i][j].setBackgroundResource(R.drawable.text_cell_background);
        if(globals.currentClass.colorCoding) {
            cellViews[i][j].setTextColor(Color.WHITE);
            cellViews[i][j].getBackground().setColorFilter(theCol, PorterDuff.Mode.MULTIPLY);
        }else{
            cellViews[i][j].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.button));
            cellViews[i][j].getBackground().setColorFilter(ContextCompat.getColor(TeacherAidePro.this, R.color.window), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 60 and request code 1200 are the two results handled here. Any other code
        // is only passed to super.
        if (requestCode == 60) {
            if (resultCode == RESULT_OK) {
                // The notify task runs only when the result is RESULT_OK.
                new AttendanceNotifyTask(null).execute(new String[]{"hi", null, null});
            }
        }else if (requestCode == 1200) {
            // On Amazon devices the engine is created regardless of the voice data check result.
            if (Build.MANUFACTURER.equals("Amazon")){
                tts = new TextToSpeech(this, this);
            }else if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
            } else {
                // Any result other than CHECK_VOICE_DATA_PASS leads to the install prompt instead
                // of an engine.
                showTtsInstallPrompt();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // While actions are enabled, back only leaves action mode.
        if(actionsEnabled){
            actionsEnabled = false;
            disableActions();
        }else {
            // Otherwise a confirmation dialog is shown. Only "yes" finishes the activity; "no" or
            // cancelling leaves it open.
            String confirmString = getString(R.string.confirm_close);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(confirmString).setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
