package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayList;
import java.util.List;

public class ManageStudentList extends AppCompatActivity {
    public GlobalVar globals = GlobalVar.getInstance();

    public float density;
    public String deviceType;
    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Upper bound checked by tryAddStudent.
     */
    public int maxStudents2 = 200;
    public int pendingCount2;
    public int counter = 0;
    public EditText searchBox;

    public List classIds = new ArrayList<>();
    public List groupedStudents = new ArrayList<>();

    public TextView semesterNameView;
    public ImageView semesterIcon;
    public ImageView classIcon;
    public TextView classNameView;
    public LinearLayout classLayout;
    public GoogleSignInAccount account;
    public GoogleAccountCredential classroomCredential;
    public GoogleAccountCredential driveCredential;
    public Classroom classroom;
    public Drive driveService;
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = new GsonFactory();

    public LinearLayout contentLayout;
    public TextView[] nameViews = new TextView[2500];
    public TextView[] valueViews = new TextView[2500];
    public Animation slideInAnim;
    public boolean isLoading = false;
    public FloatingActionButton fab;
    public ExtendedFloatingActionButton extendedFab;

    public String listMode = "students";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_help:
                // While isLoading is set, the help item hides contentLayout and clears the flag
                // instead of opening the overlay again.
                if (!isLoading) {
                    showHelpOverlay();
                } else {
                    contentLayout.setVisibility(View.GONE);
                    isLoading = false;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The purchase action is never offered on this screen.
        menu.findItem(R.id.action_purchase).setVisible(false);
        menu.findItem(R.id.action_help).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restoring repeats the row rebuild from onStart so the filter matches the text restored
        // into searchBox.
        if (savedState != null) {
            buildStudentRows();
            filterStudents(searchBox.getText().toString());
            refreshRowColors();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The class row is shown only when at least one class exists. INVISIBLE keeps its space in
        // the layout.
        if(GlobalVar.classList.size() > 0) {
            classLayout.setVisibility(View.VISIBLE);
        } else {
            classLayout.setVisibility(View.INVISIBLE);
        }
        account = GoogleSignIn.getLastSignedInAccount(this);
        if(account != null) {
            Scope scope1 = new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly");
            Scope scope2 = new Scope("https://www.googleapis.com/auth/classroom.courses.readonly");
            Scope scope3 = new Scope("https://www.googleapis.com/auth/classroom.profile.emails");
            Scope scope4 = new Scope("https://www.googleapis.com/auth/classroom.profile.photos");
            Scope scope5 = new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly");
            Scope scope6 = new Scope("https://www.googleapis.com/auth/classroom.coursework.students");
            Scope scope7 = new Scope("https://www.googleapis.com/auth/classroom.coursework.me");
            Scope scope8 = new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly");
            // The Classroom client is built only when every one of the eight scopes is granted.
            // Otherwise classroom keeps its previous value. Drive access is checked separately
            // below.
            if(GoogleSignIn.hasPermissions(account, scope1, scope2, scope3, scope4, scope5, scope6, scope7, scope8)) {
                classroomCredential.setSelectedAccountName(account.getEmail());
                classroom = new com.google.api.services.classroom.Classroom.Builder(httpTransport, jsonFactory, classroomCredential).setApplicationName(getString(R.string.app_name)).build();
            }

            Scope scope9 = new Scope("https://www.googleapis.com/auth/drive.appdata");
            if(GoogleSignIn.hasPermissions(account, scope9)) {
                driveCredential.setSelectedAccountName(account.getEmail());
                driveService = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name)).build();
            }
        }
        // The tips overlay shows once. The flag defaults to true and is cleared and committed
        // synchronously right after the first display.
        if(preferences.getBoolean("addStudentsToClassTips", true)) {
            showHelpOverlay();
            prefsEditor.putBoolean("addStudentsToClassTips", false);
            prefsEditor.commit();
        }

        if(GlobalVar.studentList.size() > 0) {
            // semesterIndex must be a valid index into studentList whenever the list is non-empty.
            semesterNameView.setText(GlobalVar.studentList.get(GlobalVar.currentClass.semesterIndex).title);
            semesterNameView.setTextColor(ContextCompat.getColor(this, R.color.black));
            semesterIcon.setVisibility(View.VISIBLE);
        } else {
            semesterNameView.setText(getString(R.string.hint_no_semester));
            semesterNameView.setTextColor(ContextCompat.getColor(this, R.color.hint_color));
            semesterIcon.setVisibility(View.INVISIBLE);
        }
        if(GlobalVar.classList.size() > 0) {
            // classIndex must be a valid index into classList whenever the list is non-empty.
            classNameView.setText(GlobalVar.classList.get(GlobalVar.currentClass.classIndex).description);
            classNameView.setTextColor(ContextCompat.getColor(this, R.color.black));
            classIcon.setVisibility(View.VISIBLE);
            extendedFab.setVisibility(View.VISIBLE);
        } else {
            classNameView.setText(getString(R.string.hint_no_class));
            classNameView.setTextColor(ContextCompat.getColor(this, R.color.hint_color));
            classIcon.setVisibility(View.INVISIBLE);
            // Without a class the extended button is removed from the layout, not just hidden.
            extendedFab.setVisibility(View.GONE);
        }
        // Rows are rebuilt, filtered by the current search text, then recoloured.
        // onRestoreInstanceState repeats the same three steps in the same order.
        buildStudentRows();
        filterStudents(searchBox.getText().toString());
        refreshRowColors();
    }

    public final void tryAddStudent(int position, View v) {
        // Enrolment proceeds only while termList holds fewer than maxStudents2 entries. At 199 one
        // more is allowed; at 200 the limit message is shown instead.
        if(GlobalVar.termList.size() < maxStudents2) {
            enrollStudent(position);
        } else {
            showMessageDialog(getString(R.string.sorry), getString(R.string.max_class_students));
        }
    }

    // Reads every class key, then each class's student list one after another.
    public void loadClassList() {
        // Fresh lists on every load, so a repeated load does not append to the previous results.
        classIds = new ArrayList();
        groupedStudents = new ArrayList();
        database.getReference("users/" + auth.getUid() + "/classList").get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if(task.isSuccessful()) {
                    DataSnapshot snapshot = (DataSnapshot) task.getResult();
                    if(snapshot.hasChildren()) {
                        for (DataSnapshot classData : snapshot.getChildren()) {
                            String key = classData.getKey();
                            classIds.add(key);
                        }
                    }
                    // Classes are read one at a time by chaining from index 0. With no class keys,
                    // removeStaleStudents runs straight away. If this read fails, neither step
                    // runs and the lists stay empty.
                    if(classIds.size() > 0) {
                        loadStudentList(0);
                    } else {
                        removeStaleStudents();
                    }
                }
            }
        });
    }

    /**
     * Each call starts only after the previous class's read has completed, so groupedStudents
     * follows the order of classIds. A class with no students adds no entry, so the two lists can
     * differ in length. For example, classIds [a, b, c] with b empty gives only two
     * groupedStudents entries, for a and c.
     */
    public void loadStudentList(int index) {
        database.getReference("users/" + auth.getUid() + "/classInfo/" + classIds.get(index) + "/studentList").get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if(task.isSuccessful()) {
                    DataSnapshot snapshot = (DataSnapshot) task.getResult();

                    if(snapshot.hasChildren()) {
                        List studentsInClass = new ArrayList<String>();
                        for(DataSnapshot studentData : snapshot.getChildren()) {
                            String menuItem = studentData.getKey();
                            studentsInClass.add(menuItem);
                        }
                        groupedStudents.add(studentsInClass);
                    }

                    // The chain stops at the last key. With three classes, calls run for indexes
                    // 0, 1 and 2, and the call at 2 hands over to removeStaleStudents. A failed
                    // read at any index ends the chain without reaching removeStaleStudents.
                    if(index < (classIds.size() - 1)) {
                        loadStudentList(index + 1);
                    } else {
                        removeStaleStudents();
                    }
                }
            }
        });
    }

    public void semesterMorePopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] menuItems = { getString(R.string.edit_semester), getString(R.string.delete_semester) };
        // Item ids 0 and 1 match the order of menuItems, and the click handler relies on those
        // ids.
        for (int i = 0; i < 2; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems[i]);
        }
        MenuItem item = popup.getMenu().getItem(1);
        SpannableString spanString = new SpannableString(menuItems[1]);
        // The delete entry is drawn in hint_color across its whole title.
        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.hint_color)), 0, spanString.length(), 0);
        item.setTitle(spanString);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 0) {
                    editSemesterTitle();
                }
                if(item.getItemId() == 1) {
                    confirmDeleteSemester();
                }
                return true;
            }
        });
        popup.show();
    }

    public void showClassList(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for(int i=0; i<GlobalVar.classList.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.classList.get(i).description);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Menu item ids were assigned from the loop index, so the id is the index into
                // classList. The selection is persisted by name, not by index.
                GlobalVar.currentClass.classIndex = item.getItemId();
                prefsEditor.putString("savedClassId",GlobalVar.classList.get((item.getItemId())).name);
                prefsEditor.commit();
                classNameView.setText(GlobalVar.classList.get((item.getItemId())).description);
                loadStudents();
                return true;
            }
        });
        popup.show();
    }

    public void showNewClassPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.add_new_semester));
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.add_new_class));
        popup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.add_class_from_google_classroom));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 0) {
                    // Without a purchase or subscription, a semester can be added only when none
                    // exists. Everyone is capped at six: sizes 0 to 5 may add one more.
                    if(globals.isPurchased() || globals.isSubscribed() || GlobalVar.studentList.size() == 0) {
                        if(GlobalVar.studentList.size() < 6 ) {
                            showAddSemesterDialog();
                        } else {
                            showMessageDialog(getString(R.string.sorry), getString(R.string.max_semesters));
                        }
                    } else {
                        showSubscriptionPrompt(getString(R.string.title_activity_settings_subscribe_unlimited_semesters));
                    }
                }
                if(item.getItemId() == 1) {
                    // A class needs at least one semester. Classes follow the same rule as
                    // semesters, but with a cap of ten and one free class.
                    if(GlobalVar.studentList.size() == 0) {
                        showMessageDialog(getString(R.string.sorry), getString(R.string.first_semester));
                    } else {
                        if(globals.isPurchased() || globals.isSubscribed() || GlobalVar.classList.size() == 0) {
                            if(GlobalVar.classList.size() < 10) {
                                showAddClassDialog();
                            } else {
                                showMessageDialog(getString(R.string.sorry), getString(R.string.max_classes));
                            }
                        } else {
                            showSubscriptionPrompt(getString(R.string.title_activity_settings_subscribe_unlimited_classes));
                        }
                    }
                }
                if(item.getItemId() == 2) {
                    if(GlobalVar.studentList.size() == 0) {
                        showMessageDialog(getString(R.string.sorry), getString(R.string.first_semester));
                    } else {
                        if(globals.isPurchased() || globals.isSubscribed() || GlobalVar.classList.size() == 0) {
                            if(GlobalVar.classList.size() < 10) {
                                // The account name is set on classroomCredential in onStart only
                                // when all eight Classroom scopes are granted. Without it, the
                                // settings screen opens instead of the import.
                                if(classroomCredential.getSelectedAccountName() != null) {
                                    listMode = "class";
                                    // listMode is switched to "class" before the import task
                                    // starts.
                                    new ClassroomImportTask().execute(new String[]{"hi", null, null});
                                } else {
                                    Intent intent = new Intent(ManageStudentList.this, SettingsGoogleServices.class);
                                    intent.putExtra("scale", density);
                                    intent.putExtra("deviceType", deviceType);
                                    startActivity(intent);
                                }
                            } else {
                                showMessageDialog(getString(R.string.sorry), getString(R.string.max_classes));
                            }
                        } else {
                            showSubscriptionPrompt(getString(R.string.title_activity_settings_subscribe_unlimited_classes));
                        }
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    public void showSemesterList(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for(int i=0; i<GlobalVar.studentList.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.studentList.get(i).title);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids equal indexes into studentList. The selection is saved by id, and then
                // the class list is reloaded for that semester.
                GlobalVar.currentClass.semesterIndex = item.getItemId();
                prefsEditor.putString("savedSemesterId", GlobalVar.studentList.get(item.getItemId()).id);
                prefsEditor.commit();
                semesterNameView.setText(GlobalVar.studentList.get(item.getItemId()).title);
                loadClassList2();
                return true;
            }
        });
        popup.show();
    }

}
