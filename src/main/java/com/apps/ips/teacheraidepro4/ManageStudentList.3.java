package com.apps.ips.teacheraidepro4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import base.BaseActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManageStudentList extends BaseActivity {

    // ─── View references ───────────────────────────────────────────────────────
    public LinearLayout classLayout;
    public TextView classNameView, classCountLabel, emptyMessageView, semesterNameView;
    public EditText searchBox;
    public ImageView classIcon, semesterIcon;
    public FloatingActionButton fab;
    public ExtendedFloatingActionButton extendedFab;

    // ─── Data structures ───────────────────────────────────────────────────────
    public int maxStudents = 2500;  // reserve space for up to 2,500 students
    /**
     * These arrays are sized once from maxStudents when the activity is built, so maxStudents must
     * stay declared above them. Changing maxStudents later does not resize them, and at most 2,500
     * row views can be held.
     */
    public LinearLayout[] rowLayouts = new LinearLayout[maxStudents];
    public LinearLayout[] cellLayouts = new LinearLayout[maxStudents];
    public TextView[] nameViews = new TextView[maxStudents];
    public TextView[] valueViews = new TextView[maxStudents];

    public int columnCount;
    public int screenWidthPx;
    public int screenWidthDp;
    public int pendingCount2;
    public int pendingIndex;
    public int selectedPosition;
    public int counter = 0;

    // ─── Firebase / helpers ────────────────────────────────────────────────────
    public GoogleSignInAccount account;
    public final HttpTransport httpTransport = new NetHttpTransport();
    public List classList = new ArrayList();
    public GlobalVar globals = GlobalVar.getInstance();
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public String deviceType;
    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;

    // Copies the current class's settings into a new class under the given semester
    public void copyClassToSemester(int index) {
        // Reads the whole classInfo node of the current class. The copy below starts from that
        // full snapshot, and per-student data is then stripped off.
        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                globals.currentClass.classIndex).name).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // On a failed read nothing is written and no message is shown.
                if (task.isSuccessful()) {
                    DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();
                    DatabaseReference databaseReference = database.getReference(
                            "users/" + auth.getUid() + "/classInfo");
                    // push() makes a new unique key. The same key names the copy under both
                    // classInfo and classList, so the two nodes stay paired.
                    String key = databaseReference.push().getKey();
                    databaseReference.child(key).setValue(dataSnapshot.getValue());
                    DatabaseReference classListReference = database.getReference("users/" + auth.getUid() + "/classList");
                    classListReference.child(key + "/className").setValue(
                            globals.classList.get(globals.currentClass.classIndex).description);
                    // Stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
                    classListReference.child(key + "/creationTime").setValue((System.currentTimeMillis() / 1000));
                    // The term is the name of the entry at index in globals.studentList. That list
                    // is indexed by semesterIndex elsewhere in this class.
                    classListReference.child(key + "/term").setValue(globals.studentList.get(index).name);
                    // Flags are written only when they differ from the state this class writes by
                    // default. categoryEnabled and weightingEnabled are written only when true,
                    // and pointsEnabled only when false. Otherwise the key is left absent.
                    if (globals.classList.get(globals.currentClass.classIndex).categoryEnabled) {
                        classListReference.child(key + "/categoryEnabled").setValue(true);
                    }
                    if (globals.classList.get(globals.currentClass.classIndex).weightingEnabled) {
                        classListReference.child(key + "/weightingEnabled").setValue(true);
                    }
                    for (int i = 0; i < globals.classList.get(globals.currentClass.classIndex).categories.size(); i++) {
                        // Each entry's name becomes the child key and its description the stored
                        // title. Two entries with the same name write to the same node, so the
                        // later one wins.
                        classListReference.child(key + "/categories/" + globals.classList.get(globals.currentClass.classIndex).categories.get(i).name + "/title").setValue(
                                globals.classList.get(globals.currentClass.classIndex).categories.get(i).description);
                        classListReference.child(key + "/categories/" + globals.classList.get(globals.currentClass.classIndex).categories.get(i).name + "/weighting").setValue(
                                globals.classList.get(globals.currentClass.classIndex).categories.get(i).weighting);
                    }
                    if (!globals.classList.get(globals.currentClass.classIndex).pointsEnabled) {
                        classListReference.child(key + "/pointsEnabled").setValue(false);
                    }
                    for (int i = 0; i < globals.classList.get(globals.currentClass.classIndex).customGrades.size(); i++) {
                        classListReference.child(key + "/customGrades/" + globals.classList.get(globals.currentClass.classIndex).customGrades.get(i).name + "/title").setValue(
                                globals.classList.get(globals.currentClass.classIndex).customGrades.get(i).description);
                        classListReference.child(key + "/customGrades/" + globals.classList.get(globals.currentClass.classIndex).customGrades.get(i).name + "/percent").setValue(
                                globals.classList.get(globals.currentClass.classIndex).customGrades.get(i).percent);
                    }
                    if (globals.classList.get(globals.currentClass.classIndex).gradeScaleEnabled) {
                        classListReference.child(key + "/gradeScaleEnabled").setValue(true);
                    }
                    for (int i = 0; i < globals.classList.get(globals.currentClass.classIndex).gradeScale.size(); i++) {
                        classListReference.child(key + "/gradeScale/" + globals.classList.get(globals.currentClass.classIndex).gradeScale.get(i).name + "/title").setValue(
                                globals.classList.get(globals.currentClass.classIndex).gradeScale.get(i).description);
                        classListReference.child(key + "/gradeScale/" + globals.classList.get(globals.currentClass.classIndex).gradeScale.get(i).name + "/percent").setValue(
                                globals.classList.get(globals.currentClass.classIndex).gradeScale.get(i).percent);
                    }
                    // These clears are issued after the full setValue above and so land on top of
                    // it. The copy keeps the class settings but drops attendance, assignments and
                    // notes. Moving them before the copy would bring the old data back.
                    databaseReference.child(key + "/attendanceList").setValue(null);
                    databaseReference.child(key + "/assignmentList").setValue(null);
                    databaseReference.child(key + "/studentNotes").setValue(null);
                    showMessageDialog(getString(R.string.copyClassTitle), getString(
                            R.string.copyDataMessage) + " " + globals.studentList.get(index).description);
                }
            }
        });
    }

    public void confirmDeleteClass() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.delClassDialogTitle));
        alertDialog.setMessage(getString(R.string.delClassDialogMessage));
        alertDialog.setPositiveButton(getString(R.string.delButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both remote nodes are removed before the local entry, because their
                        // paths are built from the entry's name at classIndex.
                        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                                globals.currentClass.classIndex).name).setValue(null);
                        database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(
                                globals.currentClass.classIndex).name).setValue(null);
                        globals.classList.remove(globals.currentClass.classIndex);
                        if (globals.classList.size() > 0) {
                            // Selects the class just before the deleted one. With 4 classes,
                            // deleting index 2 selects index 1. Deleting index 0 keeps 0, which is
                            // now the next class.
                            if (globals.currentClass.classIndex > 0) {
                                globals.currentClass.classIndex--;
                            }
                            classNameView.setText(globals.classList.get(
                                    globals.currentClass.classIndex).description);
                            loadStudents();
                        } else {
                            // -1 marks that no class is selected, and deleteStudent checks for it.
                            // The per-class lists are reset so no rows from the deleted class
                            // remain.
                            globals.currentClass.classIndex = -1;
                            classNameView.setText(getString(R.string.selectClassPrompt));
                            classNameView.setTextColor(ColorUtils.ColorResolver.getColor(
                                    ManageStudentList.this, R.color.blue));
                            classIcon.setVisibility(View.INVISIBLE);
                            extendedFab.setVisibility(View.GONE);
                            classLayout.setVisibility(View.INVISIBLE);
                            globals.termList = new ArrayList();
                            globals.attendanceList = new ArrayList();
                            globals.seatingList = new ArrayList();

                            buildStudentRows();
                            filterStudents(searchBox.getText().toString());

                            refreshRowColors();
                        }

                        // Runs after either branch, so the rows always match the list as it now
                        // stands.
                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog.create().show();
    }

    public void confirmClearClassData() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.clearClassTitle) + " " + globals.classList.get(
                globals.currentClass.classIndex).description);
        alertDialog.setMessage(getString(R.string.clearClassMessage));
        alertDialog.setPositiveButton(getString(R.string.clearButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DatabaseReference databaseReference = database.getReference(
                                "users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                                        globals.currentClass.classIndex).name);
                        // Removes the class roster. Attendance and assignment records are kept,
                        // but their data and comments children are cleared.
                        databaseReference.child("studentList").removeValue();
                        for (int i = 0; i < globals.attendanceList.size(); i++) {
                            databaseReference.child("attendanceList/" + globals.attendanceList.get(
                                    i).name + "/data").removeValue();
                            databaseReference.child("attendanceList/" + globals.attendanceList.get(
                                    i).name + "/comments").removeValue();
                        }
                        for (int i = 0; i < globals.seatingList.size(); i++) {
                            // Entries of globals.seatingList are cleared under the assignmentList
                            // path, not a seating path.
                            databaseReference.child("assignmentList/" + globals.seatingList.get(
                                    i).name + "/data").removeValue();
                            databaseReference.child("assignmentList/" + globals.seatingList.get(
                                    i).name + "/comments").removeValue();
                        }
                        // Only termList is reset locally. attendanceList and seatingList keep
                        // their entries, which now have no data.
                        globals.termList = new ArrayList();

                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog.create().show();
    }

    public void deleteStudent(int index) {
        // Reads classList once to learn every class key, so the student can be removed from each
        // class roster and not only the current one.
        database.getReference("users/" + auth.getUid() + "/classList").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Iterable<DataSnapshot> children;
                        if (dataSnapshot.hasChildren()) {
                            children = dataSnapshot.getChildren();
                            for (DataSnapshot dsp : children) {
                                String s = dsp.getKey();
                                // index is read inside this callback. It must still point at the
                                // same gradeList entry when the read completes, or a different
                                // student is removed.
                                database.getReference(
                                        "users/" + auth.getUid() + "/classInfo/" + s + "/studentList/" + globals.gradeList.get(
                                                index).name).removeValue();
                            }
                        }
                        // Runs even when there are no classes, so the student always leaves the
                        // master list when the read succeeds.
                        database.getReference(
                                "users/" + auth.getUid() + "/masterList/" + globals.gradeList.get(
                                        index).name).removeValue();
                        globals.gradeList.remove(index);
                        if (globals.currentClass.classIndex != -1) {
                            loadStudents();
                        } else {
                            buildStudentRows();
                            filterStudents(searchBox.getText().toString());
                        }
                    }

                    // On a cancelled read nothing is removed remotely or locally.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    public void confirmDeleteSemester() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.delSemesterDialogTitle));
        alertDialog.setMessage(getString(R.string.delSemesterDialogMessage));
        alertDialog.setPositiveButton(getString(R.string.delButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes every class currently in globals.classList, in both classInfo
                        // and classList, before the semester entry itself goes.
                        for (int i = 0; i < globals.classList.size(); i++) {
                            database.getReference(
                                    "users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                                            i).name).setValue(null);
                            database.getReference(
                                    "users/" + auth.getUid() + "/classList/" + globals.classList.get(
                                            i).name).setValue(null);
                        }
                        globals.classList = new ArrayList();
                        // The semester's name is read before its entry is removed from the local
                        // list below.
                        database.getReference(
                                "users/" + auth.getUid() + "/settings/semesterList/" + globals.studentList.get(
                                        globals.currentClass.semesterIndex).name).setValue(null);
                        globals.studentList.remove(globals.currentClass.semesterIndex);
                        if (globals.studentList.size() > 0) {
                            // Falls back to the first remaining semester and stores its id under
                            // savedSemesterId.
                            globals.currentClass.semesterIndex = 0;
                            prefsEditor.putString("savedSemesterId", globals.studentList.get(0).name);
                            semesterNameView.setText(globals.studentList.get(0).description);
                            loadClassList2();
                        } else {
                            semesterNameView.setText(getString(R.string.addSemesterPrompt));
                            semesterNameView.setTextColor(ColorUtils.ColorResolver.getColor(
                                    ManageStudentList.this, R.color.blue));
                            // -1 marks that no semester is selected.
                            globals.currentClass.semesterIndex = -1;
                            semesterIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog.create().show();
    }

    public void deleteTempPhoto() {
        String extStorageDirectory = getExternalFilesDir(null).toString();
        File dir = new File(extStorageDirectory + "/Photos/TempPhoto.jpg");
        // Deletes only when the file exists. The result of delete() is not checked.
        if (dir.exists()) dir.delete();
    }
}
