package com.apps.ips.teacheraidepro4;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.api.services.classroom.Classroom;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import models.AttendanceCode;
import models.AttendanceRecord;
import models.ClassInfo;
import models.CustomOption;
import models.Order;
import models.Student;

/**
 * Most methods take the current class as
 * GlobalVar.classList.get(GlobalVar.currentClass.classIndex) and write under
 * users/<uid>/classInfo/<class key>. They assume a signed-in user and a valid classIndex.
 */
public class TeacherAidePro extends base.BaseActivity implements TextToSpeech.OnInitListener {

    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    public Animation animation;
    public LinearLayout contentLayout;
    public LinearLayout classroomLayout;
    public FloatingActionButton fab;
    public TypedValue typedValue;
    public int selectedPosition;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public boolean attendanceMode2;
    public Query assignmentQuery;
    public Query assignmentQuery2;
    public TextView statusText;
    public Query categoriesQuery;
    public TextView headerText;
    public DatabaseReference courseRef;
    public TextView assignmentLabel;
    public ValueEventListener settingsListener;
    public LinearLayout footerLayout;
    public LinearLayout assignmentRow;
    public ValueEventListener classListener;
    public LinearLayout assignmentLayout;
    public ValueEventListener assignmentListener;
    public ValueEventListener tempListener;
    public TextView classSubtitle;
    public Calendar calendar;
    public DatePickerFragment helper;
    public boolean isLoaded;
    public int selectedIndex;
    public LinearLayout actionBar;
    public Classroom classroomService;
    public float scale;
    public String pendingAction;
    public SharedPreferences.Editor prefsEditor;
    public String courseWorkId;
    public String assignmentId;
    public ImageView iconView;
    public Animation layoutAnimation;
    public boolean autoSave = false;
    public int textSize = 14;
    public String filterText = "";
    public int columnIndex = 0;
    public final int columnCount2;
    public boolean hasGrades;
    public boolean emailStudents;
    public String attendanceType;
    public final TextView[] headerViews;
    public TextView[] detailViews;
    public LinearLayout[] rowLayouts;
    public FrameLayout[] cellFrames;
    public LinearLayout[] cardLayouts;
    public List assignments;
    public GlobalVar globalVar;
    public boolean isReady;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;

    public interface CellCallback {
        void onCellSelected(int year, int month, int day);
    }

    public void showValueMenu(View view, int theStudentRow, int columnCount) {
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            popup.getMenu().add(0, i, 0, ((AttendanceCode) GlobalVar.noteList.get(i)).code + "  " +
                    ((AttendanceCode) GlobalVar.noteList.get(i)).description);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu item ids are positions in GlobalVar.noteList, so the list must keep its
                // order while the menu is open. Only the code is stored, not the description shown
                // next to it.
                database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() +
                                "/classInfo/" + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).key
                                + "/attendanceList/"
                                + ((AttendanceRecord) GlobalVar.attendanceList.get(columnCount)).key +
                                "/data").child(((Student) GlobalVar.termList.get(theStudentRow)).key)
                        .setValue(((AttendanceCode) GlobalVar.noteList.get(item.getItemId())).code);
                return true;
            }
        });

        popup.show();
    }

    public void showAssignmentChooser() {
        String title = getString(2131887196);
        String items[] = new String[assignments.size()];
        for (int i = 0; i < assignments.size(); i++) {
            items[i] = ((Order) assignments.get(i)).title;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // courseWorkId must be set before uploadAssignment runs, because that method
                // writes it into the new record's classroomId.
                courseWorkId = ((Order) assignments.get(which)).classroomId;
                uploadAssignment(which);
            }
        });
        alertDialog.show();
    }

    // Whether the first entry of the list is the key of the student at the given index.
    public final boolean matchesStudentKey(int index, List list) {
        // The list must be non-empty, and its first entry must be a String.
        return ((String) list.get(0)).equals(((Student) GlobalVar.termList.get(index)).key);
    }

    public void showOptionsMenu(View view, final EditText editText) {
        int numMenuItems = ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).customOptions.size();
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < numMenuItems; i++) {
            popup.getMenu().add(0, i, 0, ((CustomOption) ((ClassInfo) GlobalVar.classList
                    .get(GlobalVar.currentClass.classIndex)).customOptions.get(i)).text);
        }
        // Custom options use ids 0 to n-1, and the three fixed entries take ids n, n+1 and n+2.
        // The listener ignores ids and copies the item's title, so a fixed entry inserts its own
        // label text.
        popup.getMenu().add(0, numMenuItems, 0, getString(2131886848));
        popup.getMenu().add(0, numMenuItems + 1, 0, getString(2131886085));
        popup.getMenu().add(0, numMenuItems + 2, 0, getString(2131886552));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                editText.setText(item.getTitle().toString());
                return true;
            }
        });

        popup.show();
    }

    public void showDatePicker() {
        FragmentTransaction datePicker =
                getFragmentManager().beginTransaction();
        helper = DatePickerFragment.newInstance(TeacherAidePro.this,
                new CellCallback() {
                    @Override
                    public void onCellSelected(int mYear, int mMonth, int mDay) {
                        // The date dialog can report a choice more than once, so this flag lets
                        // only the first one write to the database.
                        if (!selected) {
                            selected = true;
                            Calendar calendar = Calendar.getInstance();
                            // Calendar months are zero-based, and set() keeps the current time of
                            // day. The stored date is therefore that day at the present clock
                            // time, in seconds, for example 1,700,000,000,123 ms becomes
                            // 1,700,000,000.
                            calendar.set(mYear, mMonth, mDay);
                            // isLoaded picks the mode. When true, a new attendance record is
                            // created for every student. Otherwise only the date of the record at
                            // selectedPosition is changed.
                            if (isLoaded) {
                                DatabaseReference
                                        databaseReference = database.getReference("users/" +
                                        getFirebaseAuth(TeacherAidePro.this).getUid()
                                        + "/classInfo/"
                                        + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).key
                                        + "/attendanceList");
                                String key = databaseReference.push().getKey();
                                databaseReference.child(key + "/date").setValue
                                        (calendar.getTimeInMillis() / 1000);
                                // Every student gets an entry. Status "active" gets activeValue,
                                // and any other status gets inactiveValue.
                                for (int i3 = 0; i3 < GlobalVar.termList.size(); i3++) {
                                    if (((Student) GlobalVar.termList.get(i3)).status.equals("active")) {
                                        databaseReference.child(key + "/data/" +
                                                ((Student) GlobalVar.termList.get(i3)).key).setValue
                                                (GlobalVar.currentClass.activeValue);
                                    } else {
                                        databaseReference.child(key + "/data/" +
                                                ((Student) GlobalVar.termList.get(i3)).key).setValue
                                                (GlobalVar.currentClass.inactiveValue);
                                    }
                                }
                                return;
                            }
                            database.getReference("users/" +
                                    getFirebaseAuth(TeacherAidePro.this).getUid()
                                    + "/classInfo/"
                                    + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).key
                                    + "/attendanceList/" +
                                    ((AttendanceRecord) GlobalVar.attendanceList.get(selectedPosition)).key).child
                                    ("date").setValue(calendar.getTimeInMillis() / 1000);
                        }
                    }

                    // Makes sure a selection is handled only once.
                    private boolean selected = false;
                }, calendar);
        helper.show(datePicker, "DateDialogFragment");
        helper.setCancelable(true);
    }

    public final void onReviewInfoReceived(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            // The prompt time is saved before the review flow launches and only when review info
            // was obtained. commit() writes synchronously, so the time is stored even if the flow
            // is interrupted.
            prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis());
            prefsEditor.commit();
            manager.launchReviewFlow(this, (ReviewInfo) task.getResult())
                    .addOnCompleteListener(task2 -> checkTaskSuccess(task2));
        }
    }

    public void updateClassViews() {
        fab.hide();
        fab.show();
        assignmentRow.setClickable(true);
        contentLayout.startAnimation(layoutAnimation);
        statusText.setVisibility(View.VISIBLE);

        // With more than five students outside attendanceMode2, the assignment row is hidden. With
        // five or fewer it is shown. In attendanceMode2 neither branch runs, so the row keeps its
        // previous visibility.
        if (!attendanceMode2 && GlobalVar.termList.size() > 5) {

            assignmentRow.setVisibility(View.GONE);

            // The Classroom layout becomes active only when a Classroom service exists and the
            // current class has a non-empty classroomId.
            if (classroomService != null &&
                    !((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).classroomId.isEmpty()) {
                assignmentLayout.setClickable(true);
                classroomLayout.startAnimation(animation);
            }
        } else if (!attendanceMode2) {

            assignmentRow.setVisibility(View.VISIBLE);

            if (classroomService != null
                    && !((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).classroomId.isEmpty()) {
                assignmentLayout.setClickable(true);
                classroomLayout.startAnimation(animation);
            }
        }
    }

    public void uploadAssignment(int toUpload) {
        DatabaseReference courseWorkDatabase =
                database.getReference("users/" +
                        auth.getUid()
                        + "/classInfo/" +
                        ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).key
                        + "/assignmentList");
        assignmentId = courseWorkDatabase.push().getKey();
        Order addedCourseWork = new Order(assignmentId, ((Order) assignments.get(toUpload)).title);
        addedCourseWork.details = ((Order) assignments.get(toUpload)).details;
        // Dividing by 1000. keeps the fraction, so a source date of 1,700,000,000,500 ms is stored
        // as 1,700,000,000.5 seconds, not truncated.
        addedCourseWork.date = ((Order) assignments.get(toUpload)).date / 1000.;
        addedCourseWork.classroomId = courseWorkId;
        // The category is written only when it is non-empty. classroomByApp below is written only
        // when true, so readers must treat an absent key as empty or false.
        if (!((Order) assignments.get(toUpload)).category.isEmpty()) {
            addedCourseWork.category = ((Order) assignments.get(toUpload)).category;
            courseWorkDatabase.child(assignmentId + "/category")
                    .setValue(((Order) assignments.get(toUpload)).category);
        }
        // Each field is a separate setValue, so listeners on assignmentList can see the new record
        // before all of its fields have arrived.
        courseWorkDatabase.child(assignmentId + "/title").setValue
                (((Order) assignments.get(toUpload)).title);
        courseWorkDatabase.child(assignmentId + "/details").setValue
                (((Order) assignments.get(toUpload)).details);
        courseWorkDatabase.child(assignmentId + "/date").setValue
                (((Order) assignments.get(toUpload)).date.doubleValue() / 1000.);

        courseWorkDatabase.child(assignmentId + "/maxPoints").setValue
                (((Order) assignments.get(toUpload)).maxPoints);

        courseWorkDatabase.child(assignmentId + "/classroomId").setValue
                (courseWorkId);

        if (((Order) assignments.get(toUpload)).classroomByApp) {
            courseWorkDatabase.child(assignmentId + "/classroomByApp")
                    .setValue(true);
        }
        addedCourseWork.maxPoints = ((Order) assignments.get(toUpload)).maxPoints;
        // The new Order is added to seatingList locally before the sync task starts, so the task
        // sees it without waiting for the database listener.
        GlobalVar.seatingList.add(addedCourseWork);
        new GradeSyncTask().execute(new String[]{"hi", null, null});
    }

    /**
     * Same check as matchesStudentKey, with the same requirement of a non-empty list.
     */
    public final boolean isStudentKey(int index, List list) {
        return ((String) list.get(0)).equals(((Student) GlobalVar.termList.get(index)).key);
    }

    public void showAttendanceDialog() {
        // The calendar starts at the current moment and only changes when the date picker moves.
        // Confirming without touching the picker records today at the present time.
        final Calendar calendar = Calendar.getInstance();

        View view = getLayoutInflater().inflate(2131492896, null);

        LinearLayout attendanceLayout = view.findViewById(R.id.attendance_layout);
        attendanceLayout.setBackgroundColor(compat.ColorLookup.getColor(this, 2131099755));

        final BottomSheetDialog bottomSheetDialog =
                new BottomSheetDialog(TeacherAidePro.this);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setCancelable(true);
        // Peek height is scale times 600 pixels, for example 1200 when scale is 2.0.
        bottomSheetDialog.getBehavior().setPeekHeight((int) (scale * 600));

        TextView title = view.findViewById(R.id.attendance_name_text_view);
        title.setText(getString(2131886871));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(17);

        final MaterialButtonToggleGroup toggleGroup =
                view.findViewById(R.id.toggle_group);

        // Sets the toggle group to the default student list.
        toggleGroup.check(R.id.student_list_button);

        DatePicker.OnDateChangedListener listener =
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                    }
                };
        DatePicker datePicker = view.findViewById(R.id.attendance_date);
        datePicker.setOnDateChangedListener(listener);

        MaterialButton done = view.findViewById(R.id.done_button);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The student-list choice builds the same per-student record as showDatePicker.
                // The other choice hands the date, in seconds, to saveAttendanceForClasses.
                if (toggleGroup.getCheckedButtonId() == R.id.student_list_button) {
                    DatabaseReference attendanceRef =
                            database.getReference("users/"
                                    + getFirebaseAuth(TeacherAidePro.this).getUid() +
                                    "/classInfo/" +
                                    ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).key +
                                    "/attendanceList");
                    String key = attendanceRef.push().getKey();
                    attendanceRef.child(key + "/date").setValue
                            (calendar.getTimeInMillis() / 1000);
                    for (int i3 = 0; i3 < GlobalVar.termList.size(); i3++) {
                        if (((Student) GlobalVar.termList.get(i3)).status.equals("active")) {
                            attendanceRef.child(key + "/data/" +
                                    ((Student) GlobalVar.termList.get(i3)).key).setValue
                                    (GlobalVar.currentClass.activeValue);
                        } else {
                            attendanceRef.child(key + "/data/" +
                                    ((Student) GlobalVar.termList.get(i3)).key).setValue
                                    (GlobalVar.currentClass.inactiveValue);
                        }
                    }
                } else {
                    saveAttendanceForClasses(0,
                            calendar.getTimeInMillis() / 1000);
                }
                // isReady is set on either path. Cancel dismisses the sheet without setting it.
                isReady = true;
                bottomSheetDialog.dismiss();
            }
        });

        MaterialButton cancel = view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Same check as matchesStudentKey, with the same requirement of a non-empty list.
     */
    public final boolean hasStudentKey(int index, List list) {
        return ((String) list.get(0)).equals(((Student) GlobalVar.termList.get(index)).key);
    }

    public void showAssignmentPicker(final List items) {
        String assignItems[] = new String[items.size()];
        // The dialog starts with nothing checked, and the listener keeps this array in step with
        // the check marks for the positive button to read.
        final boolean chosenItems[] = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            assignItems[i] = ((Order) items.get(i)).title;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(2131887235));
        alertDialog.setMultiChoiceItems(assignItems, chosenItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    chosenItems[which] = true;
                } else {
                    chosenItems[which] = false;
                }
            }
        });
        alertDialog.setPositiveButton(getString(2131886687), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean saveLocally = false;
                int totalSize = GlobalVar.seatingList.size();
                DatabaseReference db = database.getReference("users/"
                        + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/"
                        + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).key
                        + "/assignmentList");
                Map assMap = new HashMap();
                for (int i = 0; i < items.size(); i++) {
                    // The cap counts from the current seatingList size plus the items added in
                    // this loop, and seatingList itself is never changed here. With 197 existing
                    // assignments and three items checked, only the first two checked items are
                    // written and the third is skipped without notice.
                    if (chosenItems[i] && (totalSize < 199)) {
                        String key = db.push().getKey();
                        assMap.put(key + "/title",
                                ((Order) items.get(i)).title);
                        assMap.put(key + "/details",
                                ((Order) items.get(i)).details);
                        // The creation time is stored in seconds as the assignment date, and the
                        // source item's own date is ignored.
                        assMap.put(key + "/date", System.currentTimeMillis() / 1000);
                        if (((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).useCategories) {
                            assMap.put(key + "/category",
                                    ((Order) items.get(i)).category);
                        }
                        assMap.put(key + "/maxPoints", ((Order) items.get(i)).maxPoints);
                        totalSize = totalSize + 1;
                        saveLocally = true;
                    }
                }
                if (saveLocally) {
                    // All chosen assignments go out in one updateChildren call, so they appear
                    // together. Nothing is written when no item was checked or the cap was already
                    // reached.
                    db.updateChildren(assMap);
                }
            }
        });
        alertDialog.setNegativeButton(getString(2131886286), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // null action
                    }
                });
        alertDialog.create().show();
    }

    public void importAssignments() {
        vibrateIfEnabled();
        disableActions();
        if (isNetworkConnected()) {
            // pendingAction is set before the fetch task starts so the task can tell this request
            // is an import.
            pendingAction = "importAssignment";
            new CourseWorkFetchTask().execute(new String[]{"hi", null, null});
        } else {
            showMessage("No network connection available.");
        }
    }

    /**
     * Same check as matchesStudentKey, with the same requirement of a non-empty list.
     */
    public final boolean equalsStudentKey(int index, List list) {
        return ((String) list.get(0)).equals(((Student) GlobalVar.termList.get(index)).key);
    }

    public void refreshStudentList() {
        int rowCount = 0;
        // headerViews and detailViews must hold at least as many entries as termList, because they
        // are indexed by student position.
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            Student student = (Student) GlobalVar.termList.get(i);
            String preText = "";
            if (GlobalVar.currentClass.showNumbers) {
                // Numbers below 10 get a leading space, so " 9. " lines up with "10. ".
                if (i + 1 < 10) {
                    preText = " " + (i + 1) + ". ";
                } else {
                    preText = (i + 1) + ". ";
                }
            }
            // Inactive students show their name with a fixed label, and they are not counted in
            // rowCount.
            if (student.status.equals("inactive")) {
                if (GlobalVar.currentClass.firstNameFirst) {
                    headerViews[i].setText(preText + student.firstName + " " + student.lastName);
                } else {
                    headerViews[i].setText(preText + student.lastName + ", " + student.firstName);
                }
                detailViews[i].setText(getString(2131886727));
                detailViews[i].setTextColor(compat.ColorLookup.getColor(this, 2131099761));
            } else {
                detailViews[i].setTextColor(compat.ColorLookup.getColor(this, 2131099768));
                if (GlobalVar.currentClass.firstNameFirst) {
                    // If subtitleField matches none of these values, the row keeps whatever text
                    // it had before.
                    if (GlobalVar.currentClass.subtitleField.equals("id")) {
                        headerViews[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        detailViews[i].setText(student.studentId);
                    } else if (GlobalVar.currentClass.subtitleField.equals("name")) {
                        headerViews[i].setText(preText + student.firstName);
                        detailViews[i].setText(student.lastName);
                    } else if (GlobalVar.currentClass.subtitleField.equals("advisor")) {
                        headerViews[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        detailViews[i].setText(student.advisor);
                    } else if (GlobalVar.currentClass.subtitleField.equals("custom1")) {
                        headerViews[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        detailViews[i].setText(student.custom1);
                    } else if (GlobalVar.currentClass.subtitleField.equals("custom2")) {
                        headerViews[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        detailViews[i].setText(student.custom2);
                    }
                } else {
                    if (GlobalVar.currentClass.subtitleField.equals("id")) {
                        headerViews[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        detailViews[i].setText(student.studentId);
                    } else if (GlobalVar.currentClass.subtitleField.equals("name")) {
                        headerViews[i].setText(preText + student.lastName);
                        detailViews[i].setText(student.firstName);
                    } else if (GlobalVar.currentClass.subtitleField.equals("advisor")) {
                        headerViews[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        detailViews[i].setText(student.advisor);
                    } else if (GlobalVar.currentClass.subtitleField.equals("custom1")) {
                        headerViews[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        detailViews[i].setText(student.custom1);
                    } else if (GlobalVar.currentClass.subtitleField.equals("custom2")) {
                        headerViews[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        detailViews[i].setText(student.custom2);
                    }
                }
                rowCount++;
            }
        }
        // The singular string is used only for exactly one counted student. Zero and larger counts
        // use the plural.
        if (rowCount == 1) {
            classSubtitle.setText("(" + rowCount + " " + getString(2131887351) + ")");
        } else {
            classSubtitle.setText("(" + rowCount + " " + getString(2131887363) + ")");
        }
    }
}
