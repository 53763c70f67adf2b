package com.apps.ips.teacheraidepro4;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import base.BaseActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.classroom.Classroom;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import models.ClassRecord;
import models.CustomerRecord;
import models.Order;
import models.OrderDetails;

public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {
    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    public int currentRow;
    public LinearLayout mainLayout;
    public Animation fadeAnimation;
    public LinearLayout headerLayout;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public Query categoriesQuery;
    public ValueEventListener assignmentListener;
    public ArrayList rowList;
    public Calendar calendar;
    public DataManager dataManager;
    public boolean dataLoaded;
    public int selectedColumn;
    public GoogleSignInAccount account;
    public int screenWidth;
    public Classroom classroomService;
    public float scale;
    public String currentTermId;
    public SharedPreferences prefs;
    public String currentClassId;
    public SharedPreferences.Editor prefsEditor;
    public String currentMode;
    public int screenHeight;
    public int cellWidth;
    public TextToSpeech textToSpeech;
    public ImageView logoView;
    public String viewMode;
    public boolean initialized = false;
    public boolean editMode = false;
    public int fontSize = 14;
    public int selectedTab = 0;
    public boolean isRefreshing = false;
    public final int maxColumns;
    public boolean attendanceMode;
    public boolean assignmentMode;
    public String pendingAction;
    public int studentCount;
    public final TextView[] headerViews;
    public TextView[][] cellViews;
    public GlobalVar globals;
    public boolean listenersAttached;
    public View.OnClickListener cellClickListener;
    public View.OnClickListener headerClickListener;

    /**
     * Items 0 to 6 are the fixed sort fields plus the class's two custom-field labels (s and t) at
     * positions 4 and 5.
     */
    public void showSortMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] menuItems = {getString(R.string.firstName1), getString(R.string.lastName), getString(R.string.student_id), getString(R.string.advisor1), globals.currentClass.s, globals.currentClass.t, getString(R.string.grade)};
        for (int i = 0; i < menuItems.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    globals.currentClass.l = "first";

                } else if (item.getItemId() == 1) {
                    globals.currentClass.l = "last";
                } else if (item.getItemId() == 2) {
                    globals.currentClass.l = "id";
                } else if (item.getItemId() == 3) {
                    globals.currentClass.l = "advisor";
                } else if (item.getTitle().toString().equals(globals.currentClass.s)) {
                    globals.currentClass.l = "custom1";
                } else if (item.getTitle().toString().equals(globals.currentClass.t)) {
                    globals.currentClass.l = "custom2";
                } else if (item.getItemId() == 6) {
                    globals.currentClass.l = "grade";
                }
                // The choice is written with commit(), which saves it before the list is sorted
                // and redrawn.
                prefsEditor.putString("sortOptions", globals.currentClass.l);
                prefsEditor.commit();
                // Sorting must run before displayStudents, which draws rows in list order. The
                // layout and day indicators are refreshed last, against the new rows.
                sortStudents();
                displayStudents();
                refreshLayoutsForMode();
                updateDayIndicators();
                return true;
            }
        });

        popup.show();
    }

    /**
     * Writes one semester, one class in that semester, one student enrolled in that class, and one
     * attendance record marking that student "P".
     */
    public void createDefaultData() {
        // Create semester
        DatabaseReference refs = database.getReference("users/"+auth.getUid()+"/settings/semesterList");
        // push() makes its key on the client, so the children can be written at once without
        // waiting for the server.
        String key = refs.push().getKey();
        refs.child(key+"/title").setValue(getString(R.string.semester)+" 1");
        // The creation time is stored in seconds. Here it is a whole number from long division,
        // while the class and attendance times below are doubles.
        refs.child(key+"/creationTime").setValue(System.currentTimeMillis()/1000);
        // The new semester becomes the saved selection. Its key also serves as the class's term.
        prefsEditor.putString("savedSemesterId", key);
        prefsEditor.commit();
        // Create class
        DatabaseReference refs2 = database.getReference("users/"+auth.getUid()+"/classList");
        String key2 = refs2.push().getKey();
        refs2.child(key2+"/className").setValue(getString(R.string.pefaultClassName)+" 1");
        refs2.child(key2+"/creationTime").setValue((double) System.currentTimeMillis()/1000);
        refs2.child(key2+"/term").setValue(key);
        // The grade scale is stored under the new class key, so it must come after key2 exists.
        saveGradeScale(key2);
        // Create student
        DatabaseReference refs3 = database.getReference("users/"+auth.getUid()+"/masterList");
        String key3 = refs3.push().getKey();
        refs3.child(key3+"/fName").setValue(getString(R.string.defaultStudentFirstName)
        );
        refs3.child(key3+"/lName").setValue(getString(R.string.DefaultStudentLastName)
        );
        refs3.child(key3+"/id").setValue(getString(R.string.defaultStudentId)
        );
        DatabaseReference refs4 = database.getReference("users/"+auth.getUid()+"/classInfo/"+key2+"/studentList");
        // Enrollment is a key under studentList. The stored value "a" is just a placeholder.
        refs4.child(key3).setValue("a");
        // Create attendance
        DatabaseReference refs5 = database.getReference("users/"+auth.getUid()+"/classInfo/"+key2+"/attendanceList");
        String key5 = refs5.push().getKey();
        refs5.child(key5+"/date").setValue((double) System.currentTimeMillis()/1000);
        // The attendance entry is keyed by the student key made above, so it refers to that
        // student.
        refs5.child(key5+"/data/"+key3).setValue("P");
    }

    public void loadStudents() {
        // Only one listener stays attached. The old one is removed before the query is rebuilt, or
        // each reload would stack another callback.
        if (categoriesQuery != null && assignmentListener != null) {
            categoriesQuery.removeEventListener(assignmentListener);
        }
        // The query is ordered by lName, but the list is sorted again in memory further down.
        categoriesQuery = database.getReference("users/"+auth.getUid()+"/masterList").orderByChild("lName");
        assignmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                globals.gradeList = new ArrayList<CustomerRecord>();
                if (snapshot.hasChildren()) {
                    for (DataSnapshot child : snapshot.getChildren()) {
                        String key = child.getKey();
                        // First name, last name and id default to "". The other fields stay unset
                        // when absent.
                        String fName = "";
                        if (child.hasChild("fName")) {
                            fName = child.child("fName").getValue().toString();
                        }
                        String lName = "";
                        if (child.hasChild("lName")) {
                            lName = child.child("lName").getValue().toString();
                        }
                        String id2 = "";
                        if (child.hasChild("id")) {
                            id2 = child.child("id").getValue().toString();
                        }
                        CustomerRecord customer = new CustomerRecord(key, fName, lName, id2);
                        if (child.hasChild("pFirst")) {
                            customer.pFirst = child.child("pFirst").getValue().toString();
                            // A non-empty pFirst replaces the first name for display. An empty or
                            // missing pFirst falls back to fName.
                            if (!customer.pFirst.equals("")) {
                                customer.displayName = customer.pFirst;
                            } else {
                                customer.displayName = fName;
                            }
                        } else {
                            customer.displayName = fName;
                        }
                        if (child.hasChild("classroomId")) {
                            customer.classroomId = child.child("classroomId").getValue().toString();
                        }
                        if (child.hasChild("phonetic")) {
                            customer.phonetic = child.child("phonetic").getValue().toString();
                        }
                        if (child.hasChild("pronunciation")) {
                            customer.pronunciation = child.child("pronunciation").getValue().toString();
                        }
                        if (child.hasChild("sPhone")) {
                            customer.phone = child.child("sPhone").getValue().toString();
                        }
                        if (child.hasChild("sEmail")) {
                            customer.email = child.child("sEmail").getValue().toString();
                        }
                        if (child.hasChild("sAddress")) {
                            customer.address = child.child("sAddress").getValue().toString();
                        }
                        if (child.hasChild("sDOB")) {
                            customer.dob = child.child("sDOB").getValue().toString();
                        }
                        if (child.hasChild("sGender")) {
                            customer.gender = child.child("sGender").getValue().toString();
                        }
                        if (child.hasChild("sAdvisor")) {
                            customer.advisor = child.child("sAdvisor").getValue().toString();
                        }
                        if (child.hasChild("custom1")) {
                            customer.custom1 = child.child("custom1").getValue().toString();
                        }
                        if (child.hasChild("custom2")) {
                            customer.custom2 = child.child("custom2").getValue().toString();
                        }
                        if (child.hasChild("p1Name")) {
                            customer.p1Name = child.child("p1Name").getValue().toString();
                        }
                        if (child.hasChild("p1Phone1")) {
                            customer.p1Phone1 = child.child("p1Phone1").getValue().toString();
                        }
                        if (child.hasChild("p1Phone2")) {
                            customer.p1Phone2 = child.child("p1Phone2").getValue().toString();
                        }
                        if (child.hasChild("p1Email")) {
                            customer.p1Email = child.child("p1Email").getValue().toString();
                        }
                        if (child.hasChild("p1Messaging")) {
                            customer.p1Messaging = child.child("p1Messaging").getValue().toString();
                        }
                        if (child.hasChild("p2Name")) {
                            customer.p2Name = child.child("p2Name").getValue().toString();
                        }
                        if (child.hasChild("p2Phone1")) {
                            customer.p2Phone1 = child.child("p2Phone1").getValue().toString();
                        }
                        if (child.hasChild("p2Phone2")) {
                            customer.p2Phone2 = child.child("p2Phone2").getValue().toString();
                        }
                        if (child.hasChild("p2Email")) {
                            customer.p2Email = child.child("p2Email").getValue().toString();
                        }
                        if (child.hasChild("p2Messaging")) {
                            customer.p2Messaging = child.child("p2Messaging").getValue().toString();
                        }
                        globals.gradeList.add(customer);
                    }
                }

                if (globals.gradeList.size() > 0) {
                    globals.gradeList.sort(new Comparator<CustomerRecord>() {
                        @Override
                        public int compare(CustomerRecord first, CustomerRecord second) {
                            // String.compareTo is case-sensitive, so "Smith" sorts before "adams".
                            return first.lastName.compareTo(second.lastName);
                        }
                    });
                    // Attendance loads only when students and classes both exist. Otherwise the
                    // term, attendance and seating lists are reset to empty, and the first-run
                    // check runs.
                    if (globals.classList.size() > 0) {
                        // Load attendance
                        listenStudents();
                    } else {
                        globals.termList = new ArrayList<OrderDetails>();
                        globals.attendanceList = new ArrayList<>();
                        globals.seatingList = new ArrayList<Order>();
                        checkFirstRun();
                        refreshTabSelection();
                    }
                } else {
                    globals.termList = new ArrayList<OrderDetails>();
                    globals.attendanceList = new ArrayList<>();
                    globals.seatingList = new ArrayList<Order>();
                    checkFirstRun();
                    refreshTabSelection();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        categoriesQuery.addValueEventListener(assignmentListener);
    }

    public void showGradeDialog(int column) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_grade));
        LinearLayout mainWidget = new LinearLayout(this);
        mainWidget.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setFocusable(true);
        input.requestFocus();
        final String defaultInputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD );
        DecimalFormatSymbols unusualSymbols2 = DecimalFormatSymbols.getInstance( Locale.getDefault() );
        // Samsung keyboards skip the key filter. Every other keyboard may type only digits, a
        // minus sign and the locale's decimal separator.
        if (!defaultInputMethod.contains("com.sec.android.inputmethod")) {
            input.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + String.valueOf(unusualSymbols2.getDecimalSeparator())));
        } else {
            // Samsung keyboard with a comma decimal separator: turn typed dots into commas
            if (String.valueOf(unusualSymbols2.getDecimalSeparator()).equals(",")) {
                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String minutesText = input.getText().toString();
                        // If a comma is already present, a new trailing dot is dropped, so "3,5."
                        // becomes "3,5" and the number keeps one separator.
                        if (minutesText.endsWith(".") && minutesText.contains(",")) {
                            String tempString = minutesText.replace(".", "");
                            // Calling setText fires this listener again. The text then has no dot
                            // left, so the second pass changes nothing and the loop ends.
                            input.setText(tempString.replace(".", ","));
                            input.setSelection(tempString.length());
                        } else if (minutesText.contains(".")) {
                            input.setText(minutesText.replace(".", ","));
                            // This puts the cursor back at the end after the text is replaced.
                            input.setSelection(minutesText.length());
                        }
                    }
                });
            }
        }
        mainWidget.addView(input);
        builder.setView(mainWidget);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String grade = input.getText().toString();
                // The path uses the class picked by currentClass.q and the entry at the tapped
                // column of seatingList. Both lists must already be loaded.
                DatabaseReference refs = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/"+((ClassRecord) globals.classList.get(globals.currentClass.q)).name+"/assignmentList/"+((Order) globals.seatingList.get(column)).id+"/data");
                Map<String, Object> updates = new HashMap<String, Object>();
                // Fill only the empty cells of this column
                for (int x=0; x < globals.termList.size(); x++) {
                    if (cellViews[x][column].getText().toString().equals("")) {
                            updates.put(((OrderDetails) globals.termList.get(x)).key, grade);
                    }
                }
                // updateChildren merges into the existing data, so cells that already hold a grade
                // keep their stored value. If no cell is empty, the map is empty.
                refs.updateChildren(updates);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        AlertDialog dialog= builder.create();
        // The resize mode is set before show() so the open keyboard shrinks the dialog instead of
        // covering it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // Focus is requested again after show(), since the dialog window only exists from then on.
        input.requestFocus();
    }
}
