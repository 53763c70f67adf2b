package com.apps.ips.teacheraidepro4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import models.MasterStudent;
import models.StudentRecord;

public class ManageStudentList extends base.BaseActivity {
    public EditText searchBox;
    public int spacing;
    public float density;
    public LinearLayout contentLayout;
    public Classroom classroomService;
    public GoogleAccountCredential classroomCredential;
    public Drive mService;
    public GoogleAccountCredential mCredential;
    public int columnCount;
    public ExtendedFloatingActionButton extendedFab;
    public FloatingActionButton fab;
    public int pendingCount2;
    public int selectedPosition;
    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;
    public String deviceType;
    public int screenWidthPx;
    public LinearLayout buttonLayout;
    public TypedValue backgroundValue;
    public int screenWidthDp;
    public int badgeCount;
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public int maxStudents2 = 200;
    public int counter = 0;
    public LinearLayout[] rowLayouts = new LinearLayout[2500];
    public LinearLayout[] cellLayouts = new LinearLayout[2500];
    public TextView[] nameViews = new TextView[2500];
    public TextView[] valueViews = new TextView[2500];
    public ImageView[] avatarViews = new ImageView[2500];
    public MaterialButton[] actionButtons = new MaterialButton[2500];
    public LinearLayout[] classTextLayouts = new LinearLayout[2500];
    public TextView[] classNameViews = new TextView[200];
    public TextView[] classDetailViews = new TextView[2500];
    public ImageView[] classRemoveIcons = new ImageView[200];
    public LinearLayout[] classRows = new LinearLayout[200];
    public boolean isLoading = false;
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = new GsonFactory();
    public GlobalVar globals = GlobalVar.getInstance();
    public List groupedStudents = new ArrayList<>();

    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886126)).setMessage(getString(2131887525)).setCancelable(true)
                .setPositiveButton(getString(2131886619), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uri = Uri.parse("amzn://apps/android?p=com.zoho.sheet.android");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                    }
                })
                .setNegativeButton(getString(2131886477), new android.content.DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds view rows only for list entries added since the last call. selectedPosition and
     * pendingCount2 record how many termList and gradeList entries already have rows. Calling it
     * again with unchanged lists creates nothing.
     */
    public void buildStudentRows() {
        // Rows are only built for entries added since the previous call
        int studentColumn1Main = (int) (screenWidthDp < 650 ? screenWidthPx / 2 - density * 70.0f : density * 250.0f);
        // 45dp row height, e.g. 90px at density 2.
        int studentRowHeight = (int) (density * 45.0f);

        // Term rows go into arrays of 200 slots, so termList must stay within 200 entries;
        // openNewStudent enforces this through maxStudents2.
        if (GlobalVar.termList.size() > selectedPosition) {
            for (int i = selectedPosition; i < GlobalVar.termList.size(); i++) {
                classTextLayouts[i] = new LinearLayout(this);
                classTextLayouts[i].setOrientation(LinearLayout.VERTICAL);
                classTextLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(studentColumn1Main, studentRowHeight);
                classTextLayouts[i].setLayoutParams(lParams);

                classNameViews[i] = new TextView(this);
                classNameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                classNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
                classNameViews[i].setPadding(spacing*2, 0, spacing, 0);
                classNameViews[i].setSingleLine(true);

                classDetailViews[i] = new TextView(this);
                // Secondary line is 4 units smaller than the name line above it.
                classDetailViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
                classDetailViews[i].setPadding(spacing*4, 0, spacing, spacing);
                classDetailViews[i].setSingleLine(true);

                classTextLayouts[i].addView(classNameViews[i]);
                classTextLayouts[i].addView(classDetailViews[i]);

                classRemoveIcons[i] = new ImageView(this);
                classRemoveIcons[i].setImageResource(2131231079);
                classRemoveIcons[i].setPadding(spacing,spacing,spacing,spacing);
                classRemoveIcons[i].setBackgroundResource(backgroundValue.resourceId);

                classRemoveIcons[i].setColorFilter(ColorUtils.ColorResolver.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);

                // Copy of the loop index so each listener keeps its own row position.
                final int position = i;
                classRemoveIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Show student options menu
                        showStudentPopup(classRemoveIcons[position], position);
                    }
                });

                classRows[i] = new LinearLayout(this);
                classRows[i].setOrientation(LinearLayout.HORIZONTAL);
                classRows[i].setGravity(Gravity.CENTER_VERTICAL);
                classRows[i].setPadding(0,0,0, spacing);
                classRows[i].addView(classTextLayouts[i]);
                classRows[i].addView(classRemoveIcons[i]);
            }

            // Advance the mark so the next call starts after the rows just built.
            selectedPosition = GlobalVar.termList.size();
        }

        // Uses a 600dp breakpoint and a 90dp margin, unlike the term rows. E.g. 1080px at density
        // 2 gives 540 - 180 = 360px; wider screens get 220dp.
        int studentColumn1 = screenWidthDp < 600 ? screenWidthPx / 2 - (int) (density * 90.0f) : (int) (density * 220.0f);
        //Setup Student Grade List
        if (GlobalVar.gradeList.size() > pendingCount2) {
            // gradeList rows use arrays of 2500 slots, so gradeList must stay within 2500 entries.
            for (int i = pendingCount2; i < GlobalVar.gradeList.size(); i++) {
                cellLayouts[i] = new LinearLayout(this);
                cellLayouts[i].setOrientation(LinearLayout.VERTICAL);
                cellLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(studentColumn1, studentRowHeight);
                cellLayouts[i].setLayoutParams(lParams);

                nameViews[i] = new TextView(this);
                nameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                nameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
                nameViews[i].setPadding(spacing * 4, 0, spacing, 0);

                valueViews[i] = new TextView(this);
                valueViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
                valueViews[i].setPadding(spacing * 4, 0, spacing, spacing);
                valueViews[i].setSingleLine(true);

                cellLayouts[i].addView(nameViews[i]);
                cellLayouts[i].addView(valueViews[i]);

                rowLayouts[i] = new LinearLayout(this);
                rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
                rowLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
                rowLayouts[i].setPadding(0, 0, 0, spacing);

                avatarViews[i] = new ImageView(this);
                avatarViews[i].setImageResource(2131231049);
                avatarViews[i].setBackgroundResource(backgroundValue.resourceId);
                avatarViews[i].setPadding(spacing,spacing,spacing,spacing);
                avatarViews[i].setColorFilter(ColorUtils.ColorResolver.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
                // Shared by the avatar click and the action button below, both referring to the
                // same gradeList index.
                final int position = i;
                avatarViews[i].setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                  showClassOptions(position);
                 }
                });

                actionButtons[i] = new MaterialButton(this, null, 2130969350);
                actionButtons[i].setIcon(getDrawable(2131231037));
                actionButtons[i].setOnClickListener(v -> tryAddStudent(position, v));

                rowLayouts[i].addView(avatarViews[i]);
                rowLayouts[i].addView(cellLayouts[i]);
                rowLayouts[i].addView(actionButtons[i]);
            }

            // Advance the mark so the next call starts after the rows just built.
            pendingCount2 = GlobalVar.gradeList.size();
        }
    }

    /**
     * Hands the status text to the UI thread, so this may be called from background tasks.
     */
    public void postStatus(String statusText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ManageStudentList.showStatus(ManageStudentList.this, statusText);
            }
        });
    }

    /**
     * All string arguments must be non-null; an empty string means the value is absent. cID is the
     * only value used for duplicate detection.
     */
    public void addStudent(String fName, String lName, String email, String cID, String pName, String pEmail, String p2Name, String p2Email, String photoURL) {
        boolean duplicate1 = GlobalVar.gradeList.stream().anyMatch(i -> matchesStudentName(cID, i));
        boolean duplicate2 = GlobalVar.termList.stream().anyMatch(i -> matchesCategoryName(cID, i));

        //Duplicate1 - student exists in master list

        if (duplicate1) {
            // Student is in the master list but not this class: enroll only. If already in both
            // lists, nothing happens.
            if (!duplicate2) {
                List<MasterStudent> studentKeys = GlobalVar.gradeList.stream().filter(i -> matchesStudentKey(cID, i)).collect(Collectors.toList());

                // Enrolls only when exactly one master entry matches; with zero or several matches
                // the call does nothing.
                if (studentKeys.size() == 1) {
                    //Enroll the student
                    database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).key + "/studentList/" + studentKeys.get(0).key).setValue("a");
                    StudentRecord newStudent = new StudentRecord(studentKeys.get(0).key, studentKeys.get(0).firstName, studentKeys.get(0).lastName, studentKeys.get(0).middleName);
                    newStudent.status = "active";
                    newStudent.displayName = studentKeys.get(0).firstName;
                    newStudent.classroomId = studentKeys.get(0).classroomId;
                    newStudent.email = studentKeys.get(0).email;

                    GlobalVar.termList.add(newStudent);
                }
            }
        }
        else {
            //Add student to database
            DatabaseReference report = database.getReference("users/" + auth.getUid() + "/masterList");
            // push() generates the key on the client, so the same key can be used right away for
            // the master entry, the class enrollment and the photo file name.
            String studentId = report.push().getKey();

            //Add new student
            MasterStudent newStudent = new MasterStudent(studentId, fName, lName, "");
            newStudent.displayName = fName;
            newStudent.email = email;
            newStudent.classroomId = cID;

            StudentRecord newStudent2 = new StudentRecord(studentId, fName, lName, "");
            newStudent2.status = "active";
            newStudent2.displayName = fName;

            DatabaseReference studentCategoryData2 = database.getReference("users/" + auth.getUid() + "/masterList/" + studentId);

            studentCategoryData2.child("fName").setValue(fName);
            studentCategoryData2.child("lName").setValue(lName);
            studentCategoryData2.child("classroomId").setValue(cID);
            studentCategoryData2.child("sEmail").setValue(email);

            // Parent fields are written only when non-empty, so blank values create no database
            // child and leave the local field unset.
            if (!pName.equals("")) {
                studentCategoryData2.child("p1Name").setValue(pName);
                newStudent.parent1Name = pName;
                newStudent2.parent1Name = pName;
            }

            if (!pEmail.equals("")) {
                studentCategoryData2.child("p1Email").setValue(pEmail);
                newStudent.parent1Email = pEmail;
                newStudent2.parent1Email = pEmail;
            }

            if (!p2Name.equals("")) {
                studentCategoryData2.child("p2Name").setValue(p2Name);
                newStudent.parent2Name = p2Name;
                newStudent2.parent2Name = p2Name;
            }

            if (!p2Email.equals("")) {
                studentCategoryData2.child("p2Email").setValue(p2Email);
                newStudent.parent2Email = p2Email;
                newStudent2.parent2Email = p2Email;
            }

            // The local lists are updated directly, without waiting for the database writes to
            // complete.
            GlobalVar.gradeList.add(newStudent);

            database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).key + "/studentList/" + studentId).setValue("a");
            GlobalVar.termList.add(newStudent2);

            // Photo is stored under the app's external files directory, named by the student key.
            String photoPath = getExternalFilesDir(null) + "/Photos/" + studentId + ".jpg";
            final File photoFile = new File(photoPath);

            // Skips the download when no URL is given or a photo with this key already exists.
            if (!photoURL.equals("") && !photoFile.exists()) {
                try {
                    URL url3 = new URL(photoURL);

                    InputStream in = new BufferedInputStream(url3.openStream());
                    OutputStream outStream = new BufferedOutputStream(new FileOutputStream(photoPath));

                    // Copies one byte at a time; the buffered streams keep this from becoming one
                    // system call per byte.
                    for (int c; (c = in.read()) != -1; ) {
                        outStream.write(c);
                    }

                    in.close();
                    outStream.close();

                    // Upload runs only when a Drive account is selected. Otherwise the photo stays
                    // local.
                    if (mCredential.getSelectedAccountName() != null) {
                        PhotoUploadTask pU = new PhotoUploadTask(null);
                        pU.execute(new String[]{studentId, null, null});
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void openNewStudent() {
        disableSelection();
        deleteTempPhoto();

        // The 200 limit matches the capacity of the term row arrays used by buildStudentRows.
        if (GlobalVar.termList.size() < maxStudents2) {
            Intent i = new Intent(this, EditStudent.class);
            i.putExtra("scale", density);
            i.putExtra("deviceType", deviceType);
            i.putExtra("newStudent", true);
            // An empty key, together with newStudent true, tells EditStudent to create a student.
            i.putExtra("sKey", "");
            startActivity(i);
        } else {
            showMessageDialog(getString(2131886126), getString(2131886812));
        }
    }

    /**
     * position indexes gradeList.
     */
    public void enrollStudent(int position) {
        //Send student to class on Firebase
        database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).key + "/studentList").child(GlobalVar.gradeList.get(position).key).setValue("a");
        StudentRecord newStudent2 = new StudentRecord(GlobalVar.gradeList.get(position).key, GlobalVar.gradeList.get(position).firstName, GlobalVar.gradeList.get(position).lastName, GlobalVar.gradeList.get(position).middleName);
        newStudent2.status = "active";
        newStudent2.displayName = GlobalVar.gradeList.get(position).displayName;

        // The student must be added to termList before buildStudentRows so that a row is built for
        // it. The filter and colors are then reapplied to cover the new row.
        GlobalVar.termList.add(newStudent2);

        buildStudentRows();
        filterStudents(searchBox.getText().toString());
        refreshRowColors();
    }

    /**
     * Counts the stored classes whose "term" equals the key of studentList[termIndex]. The copy
     * goes ahead only when fewer than 10 exist.
     */
    public void checkTermLimit(int termIndex) {
        DatabaseReference classList = database.getReference("users/" + auth.getUid() + "/classList");

        classList.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                // A failed read shows an error and copies nothing.
                if (!task.isSuccessful()) {
                    showMessageDialog(getString(2131886126), getString(2131886403));
                }
                else {
                    int classCount = 0;

                    for (DataSnapshot child : task.getResult().getChildren()) {
                        // Classes without a "term" child are not counted.
                        if (child.hasChild("term") && child.child("term").getValue().toString().equals(GlobalVar.studentList.get(termIndex).key)) {
                            classCount++;
                        }
                    }
                    if (classCount < 10) {
                        copyClassToSemester(termIndex);
                    }
                    else {
                        showMessageDialog(getString(2131886126), getString(2131887256));
                    }
                }
            }
        });
    }

    /**
     * position indexes termList and the term row arrays.
     */
    public void showStudentPopup(View v, int position) {
        PopupMenu popup = new PopupMenu(this, v);
        ArrayList<String> menuItems = new ArrayList<String>();

        // Each item's menu id is its index in this list: 0 edit, 1 toggle active/inactive, 2
        // delete. The click handler depends on this order.
        menuItems.add(getString(2131886508));

        if (GlobalVar.termList.get(position).status.equals("active")) {
            menuItems.add(getString(2131886786));
        } else {
            menuItems.add(getString(2131886785));
        }

        menuItems.add(getString(2131887082));

        for (int i = 0; i < menuItems.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems.get(i));
        }

        //Make delete last menu item red
        MenuItem item5 = popup.getMenu().getItem(2);
        // Index 2 is the delete entry, always last because exactly three items are added.
        SpannableString s = new SpannableString(menuItems.get(2));
        s.setSpan(new ForegroundColorSpan(ColorUtils.ColorResolver.getColor(this, 2131099761)), 0, s.length(), 0);
        item5.setTitle(s);

        //Popup Menu Click Handler
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    Intent i = new Intent(ManageStudentList.this, EditStudent.class);
                    i.putExtra("scale", density);
                    i.putExtra("deviceType", deviceType);
                    i.putExtra("newStudent", false);
                    i.putExtra("sKey", GlobalVar.termList.get(position).key);
                    startActivity(i);
                }

                // Updates the local status, the row colors and the stored "a"/"i" flag together so
                // they stay consistent.
                if (item.getItemId() == 1) {
                    if (GlobalVar.termList.get(position).status.equals("active")) {
                        //Set to inactive for future classes
                        GlobalVar.termList.get(position).status = "inactive";

                        classNameViews[position].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099761));
                        classDetailViews[position].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099761));

                        database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).key + "/studentList").child(GlobalVar.termList.get(position).key).setValue("i");
                    } else {
                        //Set to active for future classes
                        GlobalVar.termList.get(position).status = "active";

                        classNameViews[position].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099767));
                        classDetailViews[position].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099768));

                        //Enroll student on the class on Firebase
                        database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).key + "/studentList").child(GlobalVar.termList.get(position).key).setValue("a");
                    }
                }

                if (item.getItemId() == 2) {
                    confirmDeleteStudent(position);
                }
                // Returning true marks the click as handled for every item.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Requires a row for every termList index, so buildStudentRows must run first.
     */
    public void refreshRowColors() {
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                classNameViews[i].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099767));
                classDetailViews[i].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099768));
            } else {
                classNameViews[i].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099761));
                classDetailViews[i].setTextColor(ColorUtils.ColorResolver.getColor(ManageStudentList.this, 2131099761));
            }
        }
    }

    /**
     * Lists every term except the current one. studentList must be non-empty, and
     * currentClass.termIndex must be a valid index into it, or the arrays sized size - 1 cannot
     * hold the entries.
     */
    public void showClassPicker2() {
        final String[] classTerms = new String[GlobalVar.studentList.size() - 1];

        final int[] newTerms = new int[GlobalVar.studentList.size() - 1];
        int counter = 0;

        for (int i = 0; i < GlobalVar.studentList.size(); i++) {
            if (i != GlobalVar.currentClass.termIndex) {
                classTerms[counter] = GlobalVar.studentList.get(i).name;
                // Maps dialog positions back to studentList indexes. E.g. with 4 terms and current
                // term 1, the dialog shows 0, 2, 3, and picking the second item passes 2.
                newTerms[counter] = i;
                counter++;
            }
        }

        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(2131886356));
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });

        dialogBuilder.setItems(classTerms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkTermLimit(newTerms[which]);
            }
        });

        androidx.appcompat.app.AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

}
