package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.api.client.json.JsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import models.Brand;
import models.Category;
import model.ClassInfo;
import model.ClassSession;
import models.GradeCalculator;
import models.Order;
import model.Student;

public class TeacherAidePro extends g.b_2 implements TextToSpeech.OnInitListener {

    public static final String[] GMAIL_SCOPES = {"https://www.googleapis.com/auth/gmail.send"};
    public int textSize = 14;
    public boolean attendanceMode;
    public boolean classroomMode;
    public GlobalVar globals;
    public Calendar calendar;
    public ArrayList rows;
    public Animation layoutAnimation;
    public ImageView[] cardIcons;
    public TextView [] countViews;
    public LinearLayout [][] barLayouts;
    public DatePickerFragment helper;
    public String lastMessage;
    public String assignmentId;
    public SharedPreferences prefs;
    public Animation slideInAnimation;
    public String market = "";
    public String deviceType;
    public int columnIndex;
    public final int columnCount2;
    public int rowCount;
    public int classCount;
    public int sortMode = 0;
    public Animation fadeAnimation;
    public Query assignmentQuery;
    public Query assignmentQuery2;
    public ValueEventListener attendanceListener;
    public ValueEventListener assignmentListener3;
    public String attendanceType;
    public DatabaseReference courseRef;
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public ValueEventListener settingsListener;
    public LinearLayout assignmentSortContainer;
    public ImageView logoView;
    public int selectedIndex;
    public boolean isSyncing = false;
    public boolean isLoading = false;
    public boolean isUpdating = false;
    public boolean isStarted;
    public float scaleFactor;
    public TypedValue typedValue;
    public MaterialButtonToggleGroup modeToggleGroup;
    public BottomNavigationView bottomNav;
    public final JsonFactory jsonFactory;
    public boolean checkPending;
    public boolean checkRequested;
    public View.OnClickListener cardClickListener;
    public View.OnClickListener optionClickListener;
    public View.OnLongClickListener cardLongClickListener;

    public void loadAssignments() {
        if (assignmentQuery2 != null && assignmentListener3 != null) {
            assignmentQuery2.removeEventListener(assignmentListener3);
        }

        // Any listener from an earlier call is detached before the query is rebuilt for the
        // currently selected class, so only one assignment listener is live at a time.
        assignmentQuery2 = database.getReference("users/" + auth.getUid() + "/classInfo/" + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).name + "/assignmentList").orderByChild("date");
        assignmentListener3 = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                globals.seatingList = new ArrayList<Order>();
                if (dataSnapshot.hasChildren()) {
                    Iterator itr = dataSnapshot.getChildren().iterator();
                    while (itr.hasNext()) {
                        DataSnapshot ds = (DataSnapshot)itr.next();
                        // Children without a title are skipped entirely, even if they hold scores.
                        if (ds.hasChild("title")) {
                            String id = ds.getKey();
                            String title = ds.child("title").getValue().toString();
                            Order assignment = new Order(id,title);
                            if (ds.hasChild("date")) {
                                // The stored date is in seconds and is kept in milliseconds, so
                                // 1.5 becomes 1500.0.
                                double date = Double.valueOf(ds.child("date").getValue().toString()) * 1000;
                                assignment.date = date;
                            }
                            if (ds.hasChild("details")) {
                                String details = ds.child("details").getValue().toString();
                                assignment.details = details;
                            }
                            if (ds.hasChild("category")) {
                                String category = ds.child("category").getValue().toString();
                                assignment.category = category;
                            }
                            if (ds.hasChild("maxPoints")) {
                                double maxPoints = Double.valueOf(ds.child("maxPoints").getValue().toString());
                                assignment.maxPoints = maxPoints;
                            }
                            if (ds.hasChild("classroomId")) {
                                String classroomId = ds.child("classroomId").getValue().toString();
                                assignment.classroomId = classroomId;
                            }
                            if (ds.hasChild("classroomByApp")) {
                                boolean classroomByApp = Boolean.valueOf(ds.child("classroomByApp").getValue().toString());
                                assignment.classroomByApp = classroomByApp;
                            }
                            if (ds.hasChild("data")) {
                                // Each score becomes a two-item list of [student key, score as
                                // text].
                                Iterator itr2 = ds.child("data").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String score = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(score);
                                    assignment.data.add(entry);
                                }
                            }
                            if (ds.hasChild("comments")) {
                                // Comments use the same [student key, text] pair layout as scores.
                                Iterator itr2 = ds.child("comments").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String comment = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(comment);
                                    assignment.comments.add(entry);
                                }
                            }
                            globals.seatingList.add(assignment);
                        }
                    }
                }
                // Without category sorting, the list keeps the order returned by the date query.
                // Collections.sort is stable, so assignments in the same category stay in date
                // order.
                if (globals.currentClass.assignmentSort.equals(("category"))) {
                    Comparator<Order> compareById = new Comparator<Order>() {
                        @Override public int compare(Order a, Order b) {
                            return (a.category.compareTo(b.category));
                        }
                    };
                    Collections.sort(globals.seatingList, compareById);
                }
                // Recompute each student's overall grade
                GradeCalculator gradeCalc = new GradeCalculator();
                // Overall percentages are recomputed only after the assignment list has been fully
                // rebuilt.
                for (int index = 0; index < globals.termList.size(); index++) {
                    ((Student) globals.termList.get(index)).overallPercent = gradeCalc.computeOverallPercent(index);
                }
                // Reloading the student notes here chains the loads in a fixed order: attendance,
                // then assignments, then notes.
                sortStudents();
                loadStudentNotes();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        assignmentQuery2.removeEventListener(assignmentListener3);
        assignmentQuery2.addValueEventListener(assignmentListener3);
    }

    public void deleteAttendance(int pos) {
        // pos indexes globals.attendanceList as last loaded. Writing null removes the node, and
        // the attendance listener then rebuilds the list without it.
        DatabaseReference assignmentRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).name + "/attendanceList/" + ((Category) globals.attendanceList.get(pos)).id);
        assignmentRef.setValue(null);
    }

    public void loadAttendance() {
        if (assignmentQuery != null && attendanceListener != null) {
            assignmentQuery.removeEventListener(attendanceListener);
        }
        // The old attendance listener is detached first, then a new query is built for the current
        // class, ordered by date.
        assignmentQuery = database.getReference("users/" + auth.getUid() + "/classInfo/" + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).name + "/attendanceList").orderByChild("date");
        attendanceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                globals.attendanceList = new ArrayList<Category>();
                if (dataSnapshot.hasChildren()) {
                    Iterator itr = dataSnapshot.getChildren().iterator();
                    while (itr.hasNext()) {
                        DataSnapshot ds = (DataSnapshot)itr.next();
                        // Entries without a date are skipped. The date is converted from seconds
                        // to milliseconds, as for assignments.
                        if (ds.hasChild("date")) {
                            String id = ds.getKey();
                            double date = Double.valueOf(ds.child("date").getValue().toString()) * 1000;
                            Category attendance = new Category(id,date);
                            if (ds.hasChild("notes")) {
                                String notes = ds.child("notes").getValue().toString();
                                attendance.notes = notes;
                            }
                            if (ds.hasChild("data")) {
                                Iterator itr2 = ds.child("data").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String score = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(score);
                                    attendance.data.add(entry);
                                }
                            }
                            if (ds.hasChild("comments")) {
                                Iterator itr2 = ds.child("comments").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String comment = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(comment);
                                    attendance.comments.add(entry);
                                }
                            }
                            globals.attendanceList.add(attendance);
                        }
                    }
                }
                ClassSession session = globals.billing;
                // In attendance mode, the day indicators are only refreshed when the stored
                // session belongs to the class now shown. Otherwise loadRandomCalled(false) runs
                // instead.
                if (attendanceMode && session != null && session.className == ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).name) {
                    updateDayIndicators();
                } else {
                    if (attendanceMode) {
                        loadRandomCalled(false);
                    } else {
                        updateDayIndicators();
                    }
                }
                // Every attendance change also re-registers the assignment listener, which in turn
                // reloads the notes.
                loadAssignments();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        assignmentQuery.removeEventListener(attendanceListener);
        assignmentQuery.addValueEventListener(attendanceListener);
    }

    public void confirmDelete(int pos, String date) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.menuDelete) + " " + date + "?").setCancelable(true)
                .setPositiveButton(getString(R.string.menuDelete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // pos is captured when the dialog is built, so it refers to the
                                // list as it was at that moment.
                                deleteAttendance(pos);
                            }
                        })
                .setNegativeButton(getString(R.string.aboutOk),
                        new DialogInterface.OnClickListener() {
                            // The negative button only closes the dialog.
                            public void onClick(DialogInterface dialog,int id) {

                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadStudentNotes() {
        if (courseRef != null && settingsListener != null) {
            courseRef.removeEventListener(settingsListener);
        }
        // Notes are grouped under one child per key. Each child becomes one Brand holding that
        // key's notes.
        courseRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).name + "/studentNotes");
        settingsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                globals.syncList = new ArrayList<Brand>();
                if (dataSnapshot.hasChildren()) {
                    Iterator seatingIt2 = dataSnapshot.getChildren().iterator();
                    while (seatingIt2.hasNext()) {
                        DataSnapshot snap = (DataSnapshot)seatingIt2.next();
                        Brand term = new Brand(snap.getKey());
                        Iterator seatingIt3 = snap.getChildren().iterator();
                        while (seatingIt3.hasNext()) {
                            DataSnapshot snap2 = (DataSnapshot)seatingIt3.next();
                            if (snap2.hasChild("note")) {
                                String uid = snap2.getKey();
                                // A note is kept only when date, note and type are all present. It
                                // is stored as [note key, date, note, type].
                                if (snap2.hasChild("date") && snap2.hasChild("note") && snap2.hasChild("type")) {
                                    Object objDate = snap2.child("date").getValue();
                                    Object objNote = snap2.child("note").getValue();
                                    Object objType = snap2.child("type").getValue();
                                    List<String> rec = new ArrayList<String>();
                                    rec.add(uid);
                                    rec.add(objDate.toString());
                                    rec.add(objNote.toString());
                                    if (objType != null) {
                                        rec.add(objType.toString());
                                    } else {
                                        rec.add("");
                                    }
                                    term.notes.add(rec);
                                }
                            }
                        }
                        // Order each student's notes by date
                        term.notes.sort(Comparator.comparing(o -> (String) ((List) o).get(1)));
                        globals.syncList.add(term);
                    }
                }
                refreshTabSelection();
                // checkFirstRun is reached only after attendance, assignments and notes have all
                // been loaded.
                checkFirstRun();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        courseRef.removeEventListener(settingsListener);
        courseRef.addValueEventListener(settingsListener);
    }

    public void refreshTabSelection() {
        // When the toggle group is visible, it decides between classroom and daily views.
        // Otherwise the bottom navigation does.
        if (modeToggleGroup.getVisibility() == View.VISIBLE) {
            // -1 means no button is checked. Ids above 2 are treated the same way, and button 1 or
            // 2 is checked to match classroomMode.
            if (modeToggleGroup.getCheckedButtonId() == -1) {
                new PhotoLoadTask().execute(new String[]{"hi", null, null});
                displayStudents();
                if (classroomMode) {
                    // checkRequested marks that this check was made here, not by the user.
                    modeToggleGroup.check(1);
                    checkRequested = true;
                } else {
                    modeToggleGroup.check(2);
                    checkRequested = true;
                }
            } else {
                if (modeToggleGroup.getCheckedButtonId() > 2) {
                    new PhotoLoadTask().execute(new String[]{"hi", null, null});
                    displayStudents();
                    if (classroomMode) {
                        modeToggleGroup.check(1);
                        checkRequested = true;
                    } else {
                        modeToggleGroup.check(2);
                        checkRequested = true;
                    }
                } else {
                    // A valid button is already checked, so the current view is only refreshed.
                    new PhotoLoadTask().execute(new String[]{"hi", null, null});
                    displayStudents();
                    refreshView();
                }
            }
        } else {
            new PhotoLoadTask().execute(new String[]{"hi", null, null});
            displayStudents();
            if (classroomMode) {
                bottomNav.getMenu().findItem(R.id.bottom_classroom).setChecked(true);
                enterClassroomMode();
            } else {
                bottomNav.getMenu().findItem(R.id.bottom_daily).setChecked(true);
                resetToDailyView();
            }
        }
    }

    public void openStudentList() {
        // The activity starts 50 ms after the vibration and the disabling of actions. The Handler
        // posts to the thread that called this method.
        vibrateIfEnabled();
        disableActions();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent studentsIntent = new Intent(TeacherAidePro.this, ManageStudentList.class);
                studentsIntent.putExtra("deviceType", deviceType);
                studentsIntent.putExtra("market", market);
                startActivity(studentsIntent);
            }
        }, 50);
    }

    // Loads student photo thumbnails; students without a photo get a placeholder and their initials
    public class PhotoLoadTask extends AsyncTask<String, Void, String> {
        public F.c_2[] thumbnails;
        public boolean [] hasPhoto;
        public int count;

        /**
         * The arrays are sized from termList at construction. onPostExecute reads termList,
         * cardIcons and countViews by the same indices, so each needs at least count entries.
         */
        public PhotoLoadTask() {
            count = globals.termList.size();
            thumbnails = new F.c_2[count];
            hasPhoto = new boolean[count];
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. Results are stored in the arrays and applied to views only in
         * onPostExecute.
         */
        public String doInBackground(String... params) {
            String path;
            // A single columnIndex-by-columnIndex placeholder filled with the card line colour is
            // shared by every student without a usable photo.
            Bitmap temp = Bitmap
                    .createBitmap(columnIndex, columnIndex,
                            Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(temp);
            tempCanvas.drawColor(C.a_2.getColor(TeacherAidePro.this, R.color.cardLine));
            tempCanvas.drawBitmap(temp, 0, 0, null);
            F.c_2 thumb2 = F.d_2.a(getResources(), temp);
            thumb2.f(true);

            for (int x = 0; x < count; x++) {
                // Photos are looked up as <external files dir>/Photos/<student id>.jpg.
                path = getExternalFilesDir(null) + "/Photos/" + (((Student) globals.termList.get(x)).id) + ".jpg";
                if (new File(path).exists()) {
                    try {
                        Bitmap source = new BitmapDrawable(getResources(),path).getBitmap();
                        temp = ThumbnailUtils.extractThumbnail(source,columnIndex, columnIndex);
                        thumbnails[x] = F.d_2.a(getResources(), temp);
                        thumbnails[x].f(true);
                        hasPhoto[x] = true;
                    } catch (Exception ex) {
                        thumbnails[x] = thumb2;
                        hasPhoto[x] = false;
                    }
                } else {
                    thumbnails[x] = thumb2;
                    hasPhoto[x] = false;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            for (int x = 0; x < count; x++) {
                // A student with a photo shows it with no text.
                if (hasPhoto[x]) {
                    cardIcons[x].setImageDrawable(thumbnails[x]);
                    countViews[x].setText("");
                } else {
                    // Initials come from the first letters of the first and last names, so "Ana"
                    // and "Lee" give "AL". An empty name contributes nothing, and both empty leave
                    // the text blank.
                    String txt = "";
                    if (((Student) globals.termList.get(x)).firstName.length() > 0) {
                        txt = ((Student) globals.termList.get(x)).firstName.substring(0, 1);
                    }
                    if (((Student) globals.termList.get(x)).lastName.length() > 0) {
                        txt = txt + ((Student) globals.termList.get(x)).lastName.substring(0, 1);
                    }
                    cardIcons[x].setImageDrawable(thumbnails[x]);
                    countViews[x].setText(txt);
                }
            }
        }
    }
}
