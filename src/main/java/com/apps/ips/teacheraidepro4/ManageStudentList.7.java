package com.apps.ips.teacheraidepro4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import compat.ColorResolver;
import models.ClassDataHelper;
import models.ProductInfo;
import models.OrderDetails;
import models.ItemPrice;
import models.ItemPriceOffer;
import models.Rating;
import models.CustomerRecord;
import models.Price;

public class ManageStudentList extends base.BaseActivity {

    public GoogleSignInAccount account;

    public final HttpTransport httpTransport = new NetHttpTransport();
    public FirebaseDatabase database;
    public FirebaseAuth auth;

    public GlobalVar globals = GlobalVar.getInstance();
    public TypedValue background_value;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public String currentName;
    public List classIds = new ArrayList(), studentIds = new ArrayList();
    public String listMode = "students";
    public float scale;
    public int spacing, screenWidth, screenHeight, rowHeight, columnWidth, textSize;
    public int maxStudents = 2500, maxStudents2 = 200, counter = 0;
    /**
     * The row and text view arrays are fixed at maxStudents entries.
     */
    public LinearLayout[] row_layout = new LinearLayout[maxStudents],
            cell_layout = new LinearLayout[maxStudents];
    public TextView[] textView_name = new TextView[maxStudents],
            textView_value = new TextView[maxStudents];
    public TextView titleView, classNameView, semesterNameView;
    public ImageView classIcon, semesterIcon;
    public ExtendedFloatingActionButton extendedFab;
    public FloatingActionButton fab;
    public LinearLayout classLayout;
    public EditText searchBox;


    public void loadClassList2() {

        database.getReference("users/" + auth.getUid() + "/classList").get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    globals.classList = new ArrayList();
                    DataSnapshot data = (DataSnapshot) task.getResult();
                    if (data.hasChildren()) {
                        for (DataSnapshot eachClass : data.getChildren()) {
                            // Only classes whose term matches the id of the selected entry in
                            // globals.studentList are kept. Other classes in the same node are
                            // skipped.
                            if (eachClass.child("term").getValue().toString().equals(((Rating) globals.studentList.get(globals.currentClass.selectedSemesterIndex)).id)) {
                                String classId = eachClass.getKey();
                                String description = eachClass.child("className").getValue().toString();
                                ProductInfo StudentInfo = new ProductInfo(classId, description);

                                // Optional fields keep the ProductInfo defaults when absent.
                                // Boolean.parseBoolean is case-insensitive, and any text other
                                // than "true" gives false.
                                if (eachClass.hasChild("creationTime")) StudentInfo.creationTime = Double.valueOf(eachClass.child("creationTime").getValue().toString());
                                if (eachClass.hasChild("classroomId")) StudentInfo.classroomId = eachClass.child("classroomId").getValue().toString();
                                if (eachClass.hasChild("categoryEnabled")) StudentInfo.categoryEnabled = Boolean.parseBoolean(eachClass.child("categoryEnabled").getValue().toString());
                                if (eachClass.hasChild("weightingEnabled")) StudentInfo.weightingEnabled = Boolean.parseBoolean(eachClass.child("weightingEnabled").getValue().toString());
                                if (eachClass.hasChild("pointsEnabled")) StudentInfo.pointsEnabled = Boolean.parseBoolean(eachClass.child("pointsEnabled").getValue().toString());
                                if (eachClass.hasChild("gradeScaleEnabled")) StudentInfo.gradeScaleEnabled = Boolean.parseBoolean(eachClass.child("gradeScaleEnabled").getValue().toString());

                                if (eachClass.hasChild("categories")) {
                                    for (DataSnapshot eachCategory : eachClass.child("categories").getChildren()) {
                                        String categoryId = eachCategory.getKey();
                                        // Categories without a title are skipped. A missing
                                        // weighting leaves the Price default in place.
                                        if (eachCategory.hasChild("title")) {
                                            String categoryTitle = eachCategory.child("title").getValue().toString();
                                            Price categories = new Price(categoryId, categoryTitle);
                                            if (eachCategory.hasChild("weighting")) {
                                                double categoryPercentage = Double.valueOf(eachCategory.child("weighting").getValue().toString());
                                                categories.weighting = categoryPercentage;
                                            }
                                            StudentInfo.categories.add(categories);
                                        }
                                    }
                                }
                                if (eachClass.hasChild("customGrades")) {
                                    for (DataSnapshot eachCustomGrades : eachClass.child("customGrades").getChildren()) {
                                        String customGradesId = eachCustomGrades.getKey();
                                        // Same rule as for categories: an entry needs a title, and
                                        // percent is optional.
                                        if (eachCustomGrades.hasChild("title")) {
                                            String customGradesTitle = eachCustomGrades.child("title").getValue().toString();
                                            ItemPrice customGrades = new ItemPrice(customGradesId, customGradesTitle);
                                            if (eachCustomGrades.hasChild("percent")) {
                                                double customGradesPercent = Double.valueOf(eachCustomGrades.child("percent").getValue().toString());
                                                customGrades.percent = customGradesPercent;
                                            }
                                            StudentInfo.customGrades.add(customGrades);
                                        }
                                    }
                                    // Highest percentage first
                                    StudentInfo.customGrades.sort(new Comparator<ItemPrice>() {
                                        @Override // java.util.Comparator
                                        public int compare(ItemPrice lhs, ItemPrice rhs) {
                                            return Double.compare(rhs.percent, lhs.percent);
                                        }
                                    });
                                }
                                if (eachClass.hasChild("gradeScale")) {
                                    for (DataSnapshot eachGradeScale : eachClass.child("gradeScale").getChildren()) {
                                        String gradeScaleId = eachGradeScale.getKey();
                                        if (eachGradeScale.hasChild("title")) {
                                            String gradeScaleName = eachGradeScale.child("title").getValue().toString();
                                            ItemPriceOffer gradeScale = new ItemPriceOffer(gradeScaleId, gradeScaleName);

                                            if (eachGradeScale.hasChild("percent")) {
                                                double gradeScalePercent = Double.valueOf(eachGradeScale.child("percent").getValue().toString());
                                                gradeScale.percent = gradeScalePercent;
                                            }
                                            StudentInfo.gradeScale.add(gradeScale);
                                        }
                                    }
                                    // Highest percentage first
                                    StudentInfo.gradeScale.sort(new Comparator<ItemPriceOffer>() {
                                        @Override // java.util.Comparator
                                        public int compare(ItemPriceOffer lhs, ItemPriceOffer rhs) {
                                            return Double.compare(rhs.percent, lhs.percent);
                                        }
                                    });
                                }
                                globals.classList.add(StudentInfo);
                            }
                        }
                    }
                    // If at least one class matched, the first is selected, its key is saved as
                    // savedClassId and its students are loaded. Otherwise selection becomes -1 and
                    // the per-class lists are emptied before the rows are rebuilt.
                    if (globals.classList.size() > 0) {
                        globals.currentClass.selectedClassIndex = 0;
                        // name holds the same value that loadStudents uses as the class key in its
                        // database path.
                        editor.putString("savedClassId", ((ProductInfo) globals.classList.get(0)).name);
                        // commit writes synchronously, so the saved id is on disk before the
                        // students load.
                        editor.commit();
                        classNameView.setText(((ProductInfo) globals.classList.get(0)).description);
                        classNameView.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.primary));
                        classIcon.setVisibility(View.VISIBLE);
                        extendedFab.setVisibility(View.VISIBLE);
                        loadStudents();
                    } else {
                        globals.currentClass.selectedClassIndex = -1;
                        classNameView.setText(getString(R.string.select_class));
                        classNameView.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.secondary));
                        classIcon.setVisibility(View.INVISIBLE);
                        globals.classList  = new ArrayList();
                        globals.termList = new ArrayList();
                        globals.attendanceList = new ArrayList();
                        globals.seatingList = new ArrayList();
                        extendedFab.setVisibility(View.GONE);
                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                        refreshRowColors();
                    }
                } else {
                    globals.currentClass.selectedClassIndex = -1;
                    classNameView.setText(getString(R.string.select_class));
                    classNameView.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.secondary));
                    classIcon.setVisibility(View.INVISIBLE);
                    globals.classList  = new ArrayList();
                    globals.termList = new ArrayList();
                    globals.attendanceList = new ArrayList();
                    globals.seatingList = new ArrayList();
                    extendedFab.setVisibility(View.GONE);
                    buildStudentRows();
                    filterStudents(searchBox.getText().toString());
                    refreshRowColors();
                }
            }
        });
    }

    /**
     * Reads the selected class's studentList once rather than listening for changes.
     * selectedClassIndex must point into globals.classList. A cancelled read leaves the rows as
     * they were.
     */
    public void loadStudents() {
        database.getReference("users/" + auth.getUid() + "/classInfo/" + ((ProductInfo) globals.classList.get(globals.currentClass.selectedClassIndex)).name + "/studentList").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ClassDataHelper helper = new ClassDataHelper();
                helper.loadStudents(dataSnapshot);
                // The rows are rebuilt, then re-filtered by the current search text, then
                // recoloured. Every change to the list in this class follows this order.
                buildStudentRows();
                filterStudents(searchBox.getText().toString());
                refreshRowColors();
            }
        });
    }

    // Writes the default grade scale for the device language to a new class
    public void seedGradeScale(String classId) {
        // Only the first two characters of the locale string are compared, so "es_MX" and "es_ES"
        // both pick the Spanish scale. Any other language gets the letter grades.
        String lang = ("" + getResources().getConfiguration().locale).substring(0, 2);
        String data;
        if (lang.equals("es")) data = " ,Excelente,90,Muy Bien,80,Bien,70,Regular,60,Suficiente,50,Reprobado,0, ";
        else if (lang.equals("pt")) data = " ,Excelente,90,Bom,70,Aceptable,50,Suficiente,30,Deficiente,0, ";
        else if (lang.equals("fr")) data = " ,Très Bien,80,Bien,70,Assez Bien,60,Passable,50,Ajourné,0, ";
        else data = " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ";

        String[] data_list = data.split(",");
        // Each grade gets its own push key, so keys are unique and sort in creation order.
        DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/classList/" + classId + "/gradeScale");
        Map<String, Object> map = new HashMap();

        // The data string opens with " ," and closes with ", ", so split gives a blank first and
        // last element around the title/percent pairs. Subtracting those two and halving gives the
        // pair count. For the letter-grade list that is 1 + 26 + 1 = 28 elements, and (28 - 2) / 2
        // = 13 grades.
        for (int x = 0; x < (data_list.length - 2) / 2; x++) {
            String scaleGuid = ref.push().getKey();
            // Pair x sits at indexes 2x+1 (title) and 2x+2 (percent), which skips the blank first
            // element. In the letter-grade list, x = 0 reads "A+" and "97".
            map.put(scaleGuid + "/title", data_list[x * 2 + 1]);
            map.put(scaleGuid + "/percent", Double.parseDouble(data_list[x * 2 + 2]));
        }

        // All titles and percents go out in one updateChildren call, so the whole scale is written
        // as a single multi-path update rather than one write per grade.
        ref.updateChildren(map);
    }

    /**
     * position indexes globals.gradeList. The delete button names that entry and passes the same
     * position to deleteStudent.
     */
    public void showClassOptions(int position) {
        final int position_constant = position;

        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_base, null);
        LinearLayout bottom_sheet = (LinearLayout) view.findViewById(R.id.bottom_sheet);
        bottom_sheet.setBackgroundColor(ColorResolver.getColor(ManageStudentList.this, R.color.dialog_bg));

        final BottomSheetDialog dialog = new BottomSheetDialog(ManageStudentList.this);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        TextView main_field1 = (TextView) view.findViewById(R.id.main_field1);
        main_field1.setText(getString(R.string.class_options));
        main_field1.setGravity(Gravity.CENTER);
        main_field1.setTextSize(17);

        TextView main_field2 = (TextView) view.findViewById(R.id.main_field2);
        main_field2.setVisibility(View.VISIBLE);
        main_field2.setGravity(Gravity.CENTER);
        main_field2.setText(getString(R.string.delete_confirmation_general));

        view.findViewById(R.id.switch_layout).setVisibility(View.VISIBLE);

        // Button 1
        TextView bottom_sheet_button1 = (TextView) view.findViewById(R.id.bottom_sheet_button1);
        bottom_sheet_button1.setBackgroundResource(background_value.resourceId);
        bottom_sheet_button1.setText(getString(R.string.delete) + " " + ((CustomerRecord) globals.gradeList.get(position_constant)).name);
        bottom_sheet_button1.setGravity(Gravity.CENTER);
        bottom_sheet_button1.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.secondary));
        bottom_sheet_button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteStudent(position_constant);
                dialog.dismiss();
            }
        });

        // Button 2
        TextView bottom_sheet_button2 = (TextView) view.findViewById(R.id.bottom_sheet_button2);
        bottom_sheet_button2.setText(getString(R.string.cancel));
        bottom_sheet_button2.setVisibility(View.VISIBLE);
        bottom_sheet_button2.setBackgroundResource(background_value.resourceId);
        bottom_sheet_button2.setGravity(Gravity.CENTER);
        bottom_sheet_button2.setTypeface(null, Typeface.BOLD);
        bottom_sheet_button2.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.primary));
        bottom_sheet_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    public void showAddClassDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ManageStudentList.this);

        LinearLayout layout = new LinearLayout(ManageStudentList.this);
        int custom_padding = 1 * spacing;
        layout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is twice the vertical padding. With spacing 10 this gives 20, 10, 20,
        // 10.
        layout.setPadding(2 * custom_padding, custom_padding, 2 * custom_padding, custom_padding);

        ViewGroup row_layout = new LinearLayout(ManageStudentList.this);
        // The input width in pixels is 300 multiplied by scale; with a scale of 2.0 it is 600.
        int dialog_width = (int) (300 * this.scale);

        final EditText input = new EditText(ManageStudentList.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(dialog_width);
        input.setHint(getString(R.string.new_class_prompt));
        input.setSelection(input.getText().length());
        input.requestFocus();

        row_layout.addView(input);
        layout.addView(row_layout);

        builder.setTitle(getString(R.string.add_class_title));
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String className = input.getText().toString().replace("\n", "").replace("\r", "");
                classNameView.setText(className);
                classNameView.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.primary));
                classIcon.setVisibility(View.VISIBLE);
                extendedFab.setVisibility(View.VISIBLE);

                DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/classList");
                String semesterGuid = ref.push().getKey();
                ref.child(semesterGuid + "/className").setValue(input.getText().toString());
                // creationTime is stored in whole seconds. Integer division drops the
                // milliseconds, so 12345678 ms becomes 12345.
                ref.child(semesterGuid + "/creationTime").setValue(System.currentTimeMillis() / 1000);
                // The new class is tied to the currently selected semester, which is the value
                // loadClassList2 filters on.
                ref.child(semesterGuid + "/term").setValue(((Rating) globals.studentList.get(globals.currentClass.selectedSemesterIndex)).id);
                seedGradeScale(semesterGuid);

                ProductInfo semesterInfo = new ProductInfo(semesterGuid, input.getText().toString());
                semesterInfo.creationTime = Double.valueOf(System.currentTimeMillis() / 1000);
                globals.classList.add(semesterInfo);
                // The new class is appended, so selecting the last index selects it. Its id is
                // saved so it stays selected.
                globals.currentClass.selectedClassIndex = globals.classList.size() - 1;
                editor.putString("savedClassId", semesterGuid);
                editor.commit();
                classLayout.setVisibility(View.VISIBLE);
                loadStudents();

                // Hides the keyboard that the input's focus request brought up.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final Dialog d = builder.create();
        // ADJUST_RESIZE shrinks the dialog window above the keyboard instead of letting the
        // keyboard cover it.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.show();
    }

    public void showAddSemesterDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ManageStudentList.this);

        LinearLayout layout = new LinearLayout(ManageStudentList.this);
        int custom_padding = 1 * spacing;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(2 * custom_padding, custom_padding, 2 * custom_padding, custom_padding);

        ViewGroup row_layout = new LinearLayout(ManageStudentList.this);
        int dialog_width = (int) (300 * this.scale);

        final EditText input = new EditText(ManageStudentList.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(dialog_width);
        input.setHint(getString(R.string.new_semester_prompt));
        input.setSelection(input.getText().length());
        input.requestFocus();

        row_layout.addView(input);
        layout.addView(row_layout);

        builder.setTitle(getString(R.string.add_semester_title));
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String className = input.getText().toString().replace("\n", "").replace("\r", "");
                semesterNameView.setText(className);

                // Semesters are stored under settings/semesterList, apart from classList. The
                // stored title is the name with line breaks removed.
                DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/settings/semesterList");
                String semesterGuid = ref.push().getKey();
                ref.child(semesterGuid + "/title").setValue(className);
                ref.child(semesterGuid + "/creationTime").setValue(System.currentTimeMillis() / 1000);

                Rating semesterInfo = new Rating(semesterGuid, input.getText().toString());
                semesterInfo.creationTime = System.currentTimeMillis() / 1000;
                globals.studentList.add(semesterInfo);
                // The new semester is appended to globals.studentList and selected by its last
                // index. Its id is saved as savedSemesterId.
                globals.currentClass.selectedSemesterIndex = globals.studentList.size() - 1;
                editor.putString("savedSemesterId", semesterGuid);
                editor.commit();

                // A new semester has no classes yet. So termList, attendanceList and classList are
                // emptied and the class selector is reset before the rows are rebuilt.
                globals.termList = new ArrayList();
                globals.attendanceList = new ArrayList();
                globals.classList  = new ArrayList();
                semesterNameView.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.primary));
                semesterIcon.setVisibility(View.VISIBLE);
                classNameView.setText(getString(R.string.select_class));
                classNameView.setTextColor(ColorResolver.getColor(ManageStudentList.this, R.color.secondary));
                classIcon.setVisibility(View.INVISIBLE);
                extendedFab.setVisibility(View.GONE);
                buildStudentRows();
                filterStudents(searchBox.getText().toString());
                refreshRowColors();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final Dialog d = builder.create();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.show();
    }


    public void confirmDeleteStudent(int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // position indexes globals.termList, whose entries carry the student's names and id.
        builder.setTitle(getString(R.string.remove) + " " + ((OrderDetails) globals.termList.get(position)).firstName + " " + ((OrderDetails) globals.termList.get(position)).lastName)
                .setMessage(getString(R.string.delete_confirmation_students))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The student id must be read here, before the local removal below.
                        // Removing first would shift the list, and the next student's record would
                        // be deleted from the database. Setting the value to null removes the
                        // node.
                        database.getReference("users/" + auth.getUid() + "/classInfo/" + ((ProductInfo) globals.classList.get(globals.currentClass.selectedClassIndex)).name + "/studentList").child(((OrderDetails) globals.termList.get(position)).id).setValue(null);
                        globals.termList.remove(position);
                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                        refreshRowColors();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }


}
