/*
 * Combines each student's percentages from up to six rows (one per entry of GlobalVar.studentList,
 * matched to classes whose term equals the entry's id) into one weighted grade, then exports it as
 * PDF or CSV or saves it as a new class in the Firebase Realtime Database. onCreate builds a
 * weight label, switch and class button per row, and getStudentClasses loads the user's classes
 * before getSelectedClasses preselects matches. After the export checks pass, getReady allocates
 * the result arrays and loadAssignments walks the rows one asynchronous read at a time, with
 * calculatePercentages filling one column per checked row. After the last row,
 * calculateTotalPercentages runs and exportFormat picks the output. The row-indexed arrays have
 * six slots, so there can be at most six rows.
 */
package com.apps.ips.teacheraidepro4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import models.CustomerRecord;
import models.GradeCalculator;
import models.ItemPrice;
import models.ItemPriceOffer;
import models.Order;
import models.OrderDetails;
import models.Price;
import models.ProductInfo;
import models.Rating;

public class CombineTermGrades
        extends AppCompatActivity {
    /**
     * Handles behind every read and write; all paths are built under users/<current uid>/.
     */
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Comes from isSubscribed and is refreshed in onStart. hasFullAccess comes from isPurchased
     * and is set only in onCreate. Either flag unlocks the per-row class pickers and removes the
     * PDF watermark.
     */
    public boolean hasPaidAccess;
    public boolean hasFullAccess;
    public int screenWidth;
    public int screenWidthDp;
    public int screenHeight;
    public String deviceType;
    /**
     * Density factor taken from the intent extras. It turns dp sizes into pixels, so 80 * scale is
     * the weight editor's width.
     */
    public float scale;
    /**
     * The default locale's decimal separator as a one-character string. doubleToString only tests
     * whether it equals ".".
     */
    public String decimalSeparator;
    public LinearLayout mainView;
    public TextView calculateExportButton;
    /**
     * Percent weight per row, indexed like GlobalVar.studentList. matchSelected resets every row
     * to -1 and fills the checked ones, and editMatchWeight overwrites one row. The weights need
     * not total 100, because calculateTotalPercentages divides by the sum it actually used.
     */
    public int[] weights;
    public TextView[] weightLabels, labels;
    /**
     * Number of checked rows, recounted by determineMatchCount before each export.
     */
    public int selectedCount;
    public boolean driveInstalled;
    /**
     * Cleared by determineMatchCount when any checked row still has selectedClassIndexes equal to
     * -1.
     */
    public boolean allClassesSelected;

    public String selectedClassName;
    /**
     * Index into GlobalVar.classList of the class whose students are combined. Its
     * gradeScaleEnabled flag decides whether letter grades appear in every output.
     */
    public int selectedClassPosition;
    public GlobalVar globalVar;
    /**
     * classList holds ProductInfo entries appended by getStudentClasses. assignmentList is
     * replaced for each row in loadAssignments. studentList holds OrderDetails, one per output
     * row.
     */
    public List classList, assignmentList, studentList;
    public MaterialButton classListButton;
    public MaterialButton[] classListButtons;
    /**
     * Per row, an index into classList for the chosen class, or -1 when none is picked.
     */
    public int[] selectedClassIndexes;
    public SwitchCompat[] matchCheckboxes;
    public int padding;
    public LinearLayout[] matchRows;
    /**
     * Holds "pdf", "csv" or "class". Any value other than pdf or csv ends the calculation chain in
     * saveClass.
     */
    public String exportFormat;
    /**
     * Index of the GlobalVar.studentList entry whose id becomes the term of the class written by
     * saveClass.
     */
    public int selectedDate;
    public int[][] points;
    /**
     * Row capacity of matchPercent and totalPercent. A studentList longer than 200 would index
     * past them.
     */
    public int maxStudents = 200;
    public String newClassName;
    /**
     * Grade per [student][row], as filled by calculatePercentages. A value of -1.0 means no grade
     * and is skipped in totals and shown as a placeholder string in exports.
     */
    public double[][] matchPercent;
    public double[] totalPercent;
    /**
     * Extra column titles. A non-empty list adds trailing CSV columns, stops the last PDF term
     * header from taking the rounded right corner, and sets the flag passed to PdfExporter.
     */
    public List headers;
    /**
     * Set in onCreate when state is restored. It makes getSelectedClasses leave checked rows with
     * their restored class alone.
     */
    private boolean restoredSelections;

    /**
     * Sizes each row-indexed array to six slots. matchPercent and totalPercent stay null until
     * getReady allocates them for a calculation run.
     */
    public CombineTermGrades() {
        this.weights = new int[6];
        this.points = new int[this.maxStudents][50];
        this.weightLabels = new TextView[6];
        this.labels = new TextView[6];
        this.classListButtons = new MaterialButton[6];
        this.selectedClassIndexes = new int[6];
        this.matchCheckboxes = new SwitchCompat[6];
        this.matchRows = new LinearLayout[6];
        this.driveInstalled = false;
        this.globalVar = GlobalVar.getInstance();
        this.classList = new ArrayList();
        this.assignmentList = new ArrayList();
        this.studentList = new ArrayList();
        this.selectedClassPosition = 0;
        this.exportFormat = "";
        this.selectedDate = 0;
        this.newClassName = "";
        this.headers = new ArrayList();
    }

    // Moves the toolbar below the status bar.
    private static WindowInsetsCompat setTopInset(View view, WindowInsetsCompat windowInsetsCompat) {
        // The status-bar height becomes the toolbar's top margin. The two log calls only print the
        // inset sizes.
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
        Log.e("TAP4", "" + insets.top);
        Insets insets2 = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", "" + insets2.bottom);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.topMargin = insets.top;
        view.setLayoutParams(marginLayoutParams);
        // Returning CONSUMED stops the insets from being passed on to the toolbar's children.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * For each student this takes a weighted mean over the checked rows, skipping -1.0 grades and
     * dividing by the weights actually used. With weights 50/50 and grades 80 and -1.0, n=50 and
     * d=4000, so the total is 80. With 33/33/34 and grades 90/80/70, d=7990 and n=100, so the
     * total is 79.9. If no checked row has a grade, n stays 0 and the total is -1.0.
     */
    public void calculateTotalPercentages() {
        for (int i = 0; i < this.studentList.size(); ++i) {
            double d = 0.0;
            int n = 0;
            for (int i2 = 0; i2 < GlobalVar.studentList.size(); ++i2) {
                if (this.matchCheckboxes[i2].isChecked()) {
                    if (this.matchPercent[i][i2] != -1.0) {
                        n += this.weights[i2];
                        d += this.weights[i2] * this.matchPercent[i][i2];
                    }
                }
            }
            this.totalPercent[i] = n == 0 ? -1.0 : d / n;
        }
    }

    /**
     * Fills column n of matchPercent through GradeCalculator, using the class chosen for row n and
     * that class's freshly loaded assignments. It then either continues the chain at row n+1 or
     * finishes. The same finishing branch appears in loadAssignments twice, so a change to the
     * output selection must be made in all three places.
     */
    public void calculatePercentages(int n, List list) {
        GradeCalculator calculator = new GradeCalculator();
        for (int i = 0; i < this.studentList.size(); ++i) {
            this.matchPercent[i][n] = calculator.computeWeightedAverage(((OrderDetails) this.studentList.get(i)).id, (ProductInfo) this.classList.get(this.selectedClassIndexes[n]), list);
        }
        // Rows are visited strictly one after another. The next read starts only from this
        // callback, so column n is complete before row n+1 begins.
        if (n < GlobalVar.studentList.size() - 1) {
            this.loadAssignments(n + 1);
        } else {
            this.calculateTotalPercentages();
            if (this.exportFormat.equals("pdf")) {
                this.exportPdf();
            } else if (this.exportFormat.equals("csv")) {
                this.exportCsv();
            } else {
                this.saveClass();
            }
        }
    }

    /**
     * Probes for the package with getApplicationInfo. NameNotFoundException leaves driveInstalled
     * false, and exportPdf then lets the system pick any PDF viewer.
     */
    public void checkDriveInstalled() {
        this.driveInstalled = false;
        try {
            this.getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            this.driveInstalled = true;
        } catch (PackageManager.NameNotFoundException ex) {
        }
    }

    /**
     * Only checked rows count. An unchecked row that still holds -1 does not clear
     * allClassesSelected, so the export button needs at least two checked rows, each with a class.
     */
    public void determineMatchCount() {
        this.selectedCount = 0;
        this.allClassesSelected = true;
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            if (this.matchCheckboxes[i].isChecked()) {
                ++this.selectedCount;
                if (this.selectedClassIndexes[i] == -1) {
                    this.allClassesSelected = false;
                }
            }
        }
    }

    /**
     * Formats with half-up rounding to at most one decimal and groups thousands, swapping the
     * symbols for comma locales. For example, 1234.56 gives "1,234.6" with "." and "1.234,6" with
     * ",", while 80.0 gives "80".
     */
    public String doubleToString(Double d) {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        if (this.decimalSeparator.equals(".")) {
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');
        } else {
            decimalFormatSymbols.setDecimalSeparator(',');
            decimalFormatSymbols.setGroupingSeparator('.');
        }
        DecimalFormat decimalFormat = new DecimalFormat("###,###.###", decimalFormatSymbols);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(d);
    }

    /**
     * Shows a numeric dialog prefilled with the row's current weight. The row title from
     * GlobalVar.studentList heads the message.
     */
    public void editMatchWeight(int n) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(GlobalVar.studentList.get(n).title + " " + this.getString(2131887491));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setGravity(Gravity.CENTER);
        final EditText editText = new EditText(this);
        editText.setWidth((int) (this.scale * 80.0f));
        editText.setHint("%");
        editText.setText("" + this.weights[n]);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        linearLayout2.addView(editText);
        linearLayout.addView(linearLayout2);
        builder.setView(linearLayout);
        builder.setPositiveButton(this.getString(2131887145), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    // An empty field, or a number beyond int range, throws NumberFormatException,
                    // so the weight becomes 0. A row with weight 0 then adds nothing to the
                    // totals.
                    weights[n] = Integer.parseInt(editText.getText().toString());
                } catch (NumberFormatException ex) {
                    weights[n] = 0;
                }
                // The label mirrors the stored weight, for example "40 %". Any later switch change
                // runs matchSelected, which overwrites this custom value.
                weightLabels[n].setText(weights[n] + " %");
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(this.getString(2131886286), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        Dialog alertDialog = builder.create();
        // ADJUST_RESIZE lets the dialog shrink above the soft keyboard so the field stays visible.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
    }

    /**
     * Builds the whole CSV as one string, writes it under the app's external files directory in
     * CSVExport, and offers it through an ACTION_SEND chooser. The header and data rows must list
     * the same columns in the same order.
     */
    public void exportCsv() {
        GradeCalculator gradeCalculator = new GradeCalculator();
        String csv = this.selectedClassName + " Final Grades\n";
        // The name column order follows showFirstNameFirst, and each data row below applies the
        // same test so names line up with their headers.
        if (GlobalVar.currentClass.showFirstNameFirst) {
            csv = csv + this.getString(2131887643) + "," + this.getString(2131887646) + ",";
        } else {
            csv = csv + this.getString(2131887646) + "," + this.getString(2131887643) + ",";
        }
        // With a grade scale, a letter column follows the total, and every per-row column below
        // gets a letter column too.
        if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
            csv = csv + this.getString(2131887025) + "," + this.getString(2131886582);
        } else {
            csv = csv + this.getString(2131887025);
        }
        // One column per checked row, numbered from 1 by row position. If rows 0 and 2 are
        // checked, the headers end in 1 and 3. With a grade scale, an empty header pads the letter
        // column so the counts match.
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            if (this.matchCheckboxes[i].isChecked()) {
                csv = csv + "," + this.getString(2131887416) + " " + (i + 1);
                if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
                    csv += ", ";
                }
            }
        }
        // An extra empty column sits between the grades and any extra headers.
        csv = csv + ",";
        for (int j = 0; j < this.headers.size(); ++j) {
            csv = csv + "," + this.headers.get(j);
        }
        csv = csv + "\n";
        for (int k = 0; k < this.studentList.size(); ++k) {
            if (GlobalVar.currentClass.showFirstNameFirst) {
                csv = csv + ((OrderDetails) this.studentList.get(k)).displayName + "," + ((OrderDetails) this.studentList.get(k)).lastName;
            } else {
                csv = csv + ((OrderDetails) this.studentList.get(k)).lastName + "," + ((OrderDetails) this.studentList.get(k)).displayName;
            }
            // A -1.0 total prints the placeholder string. With a grade scale a blank cell fills
            // the letter column to keep the row aligned.
            if (this.totalPercent[k] == -1.0) {
                csv = csv + "," + this.getString(2131886911);
                if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
                    csv += ", ";
                }
            } else if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
                String letterGrade = gradeCalculator.getLetterGrade(this.totalPercent[k]);
                // Values are quoted because doubleToString may emit a comma, as in "87,5%" or
                // "1,234.6%", which would otherwise split the field.
                csv = csv + ",\"" + this.doubleToString(this.totalPercent[k]) + "%\",\"" + letterGrade + "\"";
            } else {
                csv = csv + ",\"" + this.doubleToString(this.totalPercent[k]) + "%\"";
            }
            for (int l = 0; l < GlobalVar.studentList.size(); ++l) {
                if (this.matchCheckboxes[l].isChecked()) {
                    if (this.matchPercent[k][l] == -1.0) {
                        csv = csv + "," + this.getString(2131886911);
                        if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
                            csv += ", ";
                        }
                    } else if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
                        String letterGrade2 = gradeCalculator.getLetterGrade(this.matchPercent[k][l]);
                        csv = csv + ",\"" + this.doubleToString(this.matchPercent[k][l]) + "%\",\"" + letterGrade2 + "\"";
                    } else {
                        csv = csv + ",\"" + this.doubleToString(this.matchPercent[k][l]) + "%\"";
                    }
                }
            }
            csv = csv + "\n";
        }
        // Characters invalid in file names are replaced by "-", so a class named "Math 7/8"
        // becomes "Math 7-8_FinalGrades.csv".
        File file = new File(this.getExternalFilesDir(null) + "/CSVExport/" + this.selectedClassName.replaceAll("[\\\\/?:\"*><|]", "-") + "_FinalGrades.csv");
        // Creates the CSVExport folder on first use. An existing file of the same name is
        // overwritten by FileWriter.
        file.getParentFile().mkdirs();
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(csv);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // If writing fails, the method returns without sharing.
            return;
        }
        // The authority packageName + ".provider" must match the FileProvider declared for the
        // app. The read-grant flag lets the receiving app open the content URI.
        Uri uriForFile = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", this.selectedClassName + " " + this.getString(2131886584));
        intent.putExtra("android.intent.extra.TEXT", this.getString(2131886675) + " " + this.selectedClassName);
        intent.putExtra("android.intent.extra.STREAM", uriForFile);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivity(Intent.createChooser(intent, this.getString(2131887215)));
    }

    /**
     * CSS for the PDF: white header text, classes that round the outer corners of the header and
     * bottom cells, and a large faint centered watermark drawn behind the table.
     */
    public String getPDFStyle() {
        return "<style>\nth.straight {color: #FFFFFF;}\nth.roundRight {border-radius: 0 10px 0 0;\n    color: #FFFFFF}\nth.roundLR {border-radius: 10px 10px 0 0;\n    color: #FFFFFF}\nth.roundLeft {border-radius: 10px 0 0 0;\ncolor: #FFFFFF}\ntd.roundBottomRight { height: 10; border-radius: 0 0 10px 0}\ntd.roundBottomLeft { height: 10; border-radius: 0 0 0 10px}\n.watermark {\n    position: absolute;\n    color: #929292;\n    opacity: 0.25;\n    font-size: 130;\n    width: 100%;\n    top: 10%;    \n    text-align: center;\n    z-index: 0;\n}</style>\n\n";
    }

    /**
     * Allocates fresh arrays for each run so values from an earlier export cannot leak in. A
     * column never filled reads 0.0 in the new arrays, and the chain always starts at row 0.
     */
    public void getReady() {
        this.matchPercent = new double[this.maxStudents][GlobalVar.studentList.size()];
        this.totalPercent = new double[this.maxStudents];
        this.loadAssignments(0);
    }

    /**
     * For every row not kept from a restore, this counts the classes whose term equals the row's
     * id, tries to auto-pick one, and otherwise shows a prompt and resets the row to -1. It runs
     * after classes load and whenever the combined class changes.
     */
    public void getSelectedClasses() {
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            // A row switched on and restored after recreation keeps its restored class.
            if (restoredSelections && this.matchCheckboxes[i].isChecked()) {
                continue;
            }
            this.classListButtons[i].setVisibility(View.VISIBLE);
            boolean b = false;
            int n = 0;
            for (int j = 0; j < this.classList.size(); ++j) {
                if (((ProductInfo) this.classList.get(j)).term.equals(GlobalVar.studentList.get(i).id)) {
                    ++n;
                    // The auto-pick needs a current selection and a class in this row's term with
                    // the same description as the combined class. When several match, the last one
                    // wins because the loop keeps overwriting.
                    if (GlobalVar.currentClass.selectedIndex != -1 && ((ProductInfo) this.classList.get(j)).description.equals(GlobalVar.classList.get(this.selectedClassPosition).description)) {
                        this.classListButtons[i].setText(((ProductInfo) this.classList.get(j)).description);
                        this.classListButtons[i].setBackgroundColor(ContextCompat.getColor(this, 2131099760));
                        this.selectedClassIndexes[i] = j;
                        b = true;
                    }
                }
            }
            // The label tells an empty term ("No classes") from one that still needs a choice.
            if (!b) {
                if (n == 0) {
                    this.classListButtons[i].setText("No classes");
                } else {
                    this.classListButtons[i].setText("Select a class");
                }
                this.classListButtons[i].setBackgroundColor(ContextCompat.getColor(this, 2131099761));
                this.selectedClassIndexes[i] = -1;
                this.weightLabels[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads users/<uid>/classList once and turns each child into a ProductInfo, with optional
     * fields read only when present. On failure it still refreshes the rows. On success it
     * refreshes them only if at least one class was loaded.
     */
    public void getStudentClasses() {
        this.database.getReference("users/" + this.auth.getUid() + "/classList/").get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (!task.isSuccessful()) {
                    getSelectedClasses();
                } else {
                    DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();
                    if (dataSnapshot.hasChildren()) {
                        for (DataSnapshot dataSnapshot3 : dataSnapshot.getChildren()) {
                            String key = dataSnapshot3.getKey();
                            // className is read without a hasChild check, so each class node is
                            // expected to carry it.
                            String string = dataSnapshot3.child("className").getValue().toString();
                            ProductInfo productInfo = new ProductInfo(key, string);
                            if (dataSnapshot3.hasChild("creationTime")) {
                                // Stored in seconds, matching the System.currentTimeMillis() /
                                // 1000.0 that saveClass writes.
                                productInfo.creationTime = Double.valueOf(dataSnapshot3.child("creationTime").getValue().toString());
                            }
                            if (dataSnapshot3.hasChild("term")) {
                                productInfo.term = dataSnapshot3.child("term").getValue().toString();
                            }
                            if (dataSnapshot3.hasChild("classroomId")) {
                                productInfo.classroomId = dataSnapshot3.child("classroomId").getValue().toString();
                            }
                            if (dataSnapshot3.hasChild("categoryEnabled")) {
                                productInfo.categoryEnabled = Boolean.parseBoolean(dataSnapshot3.child("categoryEnabled").getValue().toString());
                            }
                            if (dataSnapshot3.hasChild("weightingEnabled")) {
                                productInfo.weightingEnabled = Boolean.parseBoolean(dataSnapshot3.child("weightingEnabled").getValue().toString());
                            }
                            if (dataSnapshot3.hasChild("pointsEnabled")) {
                                productInfo.pointsEnabled = Boolean.parseBoolean(dataSnapshot3.child("pointsEnabled").getValue().toString());
                            }
                            if (dataSnapshot3.hasChild("gradeScaleEnabled")) {
                                productInfo.gradeScaleEnabled = Boolean.parseBoolean(dataSnapshot3.child("gradeScaleEnabled").getValue().toString());
                            }
                            if (dataSnapshot3.hasChild("chart1Template")) {
                                productInfo.chart1Template = Integer.parseInt(dataSnapshot3.child("chart1Template").getValue().toString());
                            }
                            if (dataSnapshot3.hasChild("chart2Template")) {
                                productInfo.chart2Template = Integer.parseInt(dataSnapshot3.child("chart2Template").getValue().toString());
                            }
                            if (dataSnapshot3.hasChild("categories")) {
                                // Category children without a title are skipped. The weighting is
                                // optional and is parsed from its string form.
                                for (DataSnapshot dataSnapshot4 : dataSnapshot3.child("categories").getChildren()) {
                                    String key2 = dataSnapshot4.getKey();
                                    if (dataSnapshot4.hasChild("title")) {
                                        String string2 = dataSnapshot4.child("title").getValue().toString();
                                        Price category = new Price(key2, string2);
                                        if (dataSnapshot4.hasChild("weighting")) {
                                            Double n = Double.valueOf(dataSnapshot4.child("weighting").getValue().toString());
                                            category.weighting = n;
                                        }
                                        productInfo.categories.add(category);
                                    }
                                }
                            }
                            if (dataSnapshot3.hasChild("customGrades")) {
                                // Custom grade children are kept only when they have a title, and
                                // the percent is optional.
                                for (DataSnapshot dataSnapshot5 : dataSnapshot3.child("customGrades").getChildren()) {
                                    String key3 = dataSnapshot5.getKey();
                                    if (dataSnapshot5.hasChild("title")) {
                                        String string3 = dataSnapshot5.child("title").getValue().toString();
                                        ItemPrice itemPrice = new ItemPrice(key3, string3);
                                        if (dataSnapshot5.hasChild("percent")) {
                                            Double n2 = Double.valueOf(dataSnapshot5.child("percent").getValue().toString());
                                            itemPrice.percent = n2;
                                        }
                                        productInfo.customGrades.add(itemPrice);
                                    }
                                }
                                // Highest percent first
                                productInfo.customGrades.sort(new Comparator() {
                                    public int comparePercent(ItemPrice itemPrice, ItemPrice itemPrice2) {
                                        return Double.compare(itemPrice2.percent, itemPrice.percent);
                                    }

                                    @Override
                                    public int compare(Object o, Object o2) {
                                        return this.comparePercent((ItemPrice) o, (ItemPrice) o2);
                                    }
                                });
                            }
                            if (dataSnapshot3.hasChild("gradeScale")) {
                                // Grade scale entries follow the same title-required rule before
                                // being sorted by descending percent.
                                for (DataSnapshot dataSnapshot6 : dataSnapshot3.child("gradeScale").getChildren()) {
                                    String key4 = dataSnapshot6.getKey();
                                    if (dataSnapshot6.hasChild("title")) {
                                        String string4 = dataSnapshot6.child("title").getValue().toString();
                                        ItemPriceOffer itemPriceOffer = new ItemPriceOffer(key4, string4);
                                        if (dataSnapshot6.hasChild("percent")) {
                                            Double n3 = Double.valueOf(dataSnapshot6.child("percent").getValue().toString());
                                            itemPriceOffer.percent = n3;
                                        }
                                        productInfo.gradeScale.add(itemPriceOffer);
                                    }
                                }
                                // Highest percent first
                                productInfo.gradeScale.sort(new Comparator() {
                                    public int comparePercent(ItemPriceOffer itemPriceOffer, ItemPriceOffer itemPriceOffer2) {
                                        return Double.compare(itemPriceOffer2.percent, itemPriceOffer.percent);
                                    }

                                    @Override
                                    public int compare(Object o, Object o2) {
                                        return this.comparePercent((ItemPriceOffer) o, (ItemPriceOffer) o2);
                                    }
                                });
                            }
                            // Classes are appended, so classList keeps them in database child
                            // order and item indexes stay stable for selectedClassIndexes.
                            classList.add(productInfo);
                        }
                    }
                }
                // With an empty result, the rows keep whatever onCreate and any restore gave them.
                if (classList.size() > 0) {
                    getSelectedClasses();
                }
            }
        });
    }

    // Loads the assignments of each checked term's class in turn; after the last term the result is exported.
    public void loadAssignments(final int n) {
        // Unchecked rows are skipped without a network read, and the chain moves straight to the
        // next row or to the finish.
        if (this.matchCheckboxes[n].isChecked()) {
            // A new list per row, so calculatePercentages sees only the assignments of the class
            // chosen for row n.
            this.assignmentList = new ArrayList();
            // The class id used in the path is the ProductInfo name from classList, looked up
            // through this row's selectedClassIndexes, which must not be -1 for a checked row.
            this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + ((ProductInfo) this.classList.get(this.selectedClassIndexes[n])).name + "/assignmentList").get().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // When the read fails, column n is never filled and keeps the 0.0 values from
                    // getReady, and the chain continues as for an unchecked row.
                    if (!task.isSuccessful()) {
                        if (n < GlobalVar.studentList.size() - 1) {
                            loadAssignments(n + 1);
                        } else {
                            calculateTotalPercentages();
                            if (exportFormat.equals("pdf")) {
                                exportPdf();
                            } else if (exportFormat.equals("csv")) {
                                exportCsv();
                            } else {
                                saveClass();
                            }
                        }
                    } else {
                        DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();
                        if (dataSnapshot.hasChildren()) {
                            for (DataSnapshot dataSnapshot3 : dataSnapshot.getChildren()) {
                                if (dataSnapshot3.hasChild("title")) {
                                    String key = dataSnapshot3.getKey();
                                    String string = dataSnapshot3.child("title").getValue().toString();
                                    Order assignment = new Order(key, string);
                                    if (dataSnapshot3.hasChild("date")) {
                                        // Dates are stored in seconds and converted to
                                        // milliseconds here, so 1700000000 becomes 1.7e12.
                                        double n2 = Double.valueOf(dataSnapshot3.child("date").getValue().toString()) * 1000.0;
                                        assignment.date = n2;
                                    }
                                    if (dataSnapshot3.hasChild("details")) {
                                        String string2 = dataSnapshot3.child("details").getValue().toString();
                                        assignment.details = string2;
                                    }
                                    if (dataSnapshot3.hasChild("category")) {
                                        String string3 = dataSnapshot3.child("category").getValue().toString();
                                        assignment.category = string3;
                                    }
                                    if (dataSnapshot3.hasChild("maxPoints")) {
                                        double n3 = Double.valueOf(dataSnapshot3.child("maxPoints").getValue().toString());
                                        assignment.maxPoints = n3;
                                    }
                                    if (dataSnapshot3.hasChild("classroomId")) {
                                        String string4 = dataSnapshot3.child("classroomId").getValue().toString();
                                        assignment.classroomId = string4;
                                    }
                                    if (dataSnapshot3.hasChild("classroomByApp")) {
                                        boolean b = Boolean.valueOf(dataSnapshot3.child("classroomByApp").getValue().toString());
                                        assignment.classroomByApp = b;
                                    }
                                    if (dataSnapshot3.hasChild("data")) {
                                        // Each grade child becomes a two-element list of key and
                                        // value. saveClass writes these children keyed by student
                                        // id with the percent as text.
                                        for (DataSnapshot dataSnapshot4 : dataSnapshot3.child("data").getChildren()) {
                                            String key2 = dataSnapshot4.getKey();
                                            String string5 = dataSnapshot4.getValue().toString();
                                            ArrayList list = new ArrayList();
                                            list.add(key2);
                                            list.add(string5);
                                            assignment.data.add(list);
                                        }
                                    }
                                    if (dataSnapshot3.hasChild("comments")) {
                                        for (DataSnapshot dataSnapshot5 : dataSnapshot3.child("comments").getChildren()) {
                                            String key3 = dataSnapshot5.getKey();
                                            String string6 = dataSnapshot5.getValue().toString();
                                            ArrayList list2 = new ArrayList();
                                            list2.add(key3);
                                            list2.add(string6);
                                            assignment.comments.add(list2);
                                        }
                                    }
                                    assignmentList.add(assignment);
                                }
                            }
                        }
                        // Called even when the class has no assignments, so the column is always
                        // filled and the chain always moves on.
                        calculatePercentages(n, assignmentList);
                    }
                }
            });
        } else if (n < GlobalVar.studentList.size() - 1) {
            this.loadAssignments(n + 1);
        } else {
            this.calculateTotalPercentages();
            if (this.exportFormat.equals("pdf")) {
                this.exportPdf();
            } else if (this.exportFormat.equals("csv")) {
                this.exportCsv();
            } else {
                this.saveClass();
            }
        }
    }

    public void loadStudents(int n) {
        // The list is emptied before the asynchronous read. Until the callback runs, any export
        // would see no students.
        this.studentList = new ArrayList();
        this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + GlobalVar.classList.get(n).name + "/studentList").get().addOnCompleteListener(new OnCompleteListener() {
            private boolean matchesId(String s, CustomerRecord customerRecord) {
                return customerRecord.id.equals(s);
            }

            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();
                    if (dataSnapshot.hasChildren()) {
                        for (DataSnapshot dataSnapshot2 : dataSnapshot.getChildren()) {
                            final String key = dataSnapshot2.getKey();
                            final String string = dataSnapshot2.getValue().toString();
                            // Joins each enrolled key against GlobalVar.gradeList by id to get the
                            // name fields.
                            final List list = (List) GlobalVar.gradeList.stream().filter(customerRecord -> matchesId(key, customerRecord)).collect(Collectors.toList());
                            // Keys with no matching record, or with more than one, are dropped.
                            if (list.size() == 1) {
                                OrderDetails studentRecord = new OrderDetails(key, ((CustomerRecord) list.get(0)).firstName, ((CustomerRecord) list.get(0)).lastName, ((CustomerRecord) list.get(0)).studentId);
                                // Copies preferredName and tests it in one step. A non-empty
                                // preferred name becomes the display name, and otherwise the first
                                // name is used.
                                if (!(studentRecord.preferredName = ((CustomerRecord) list.get(0)).preferredName).equals("")) {
                                    studentRecord.displayName = studentRecord.preferredName;
                                } else {
                                    studentRecord.displayName = studentRecord.firstName;
                                }
                                // The stored value "a" marks an active enrolment, and any other
                                // value is read as inactive.
                                if (string.equals("a")) {
                                    studentRecord.status = "active";
                                } else {
                                    studentRecord.status = "inactive";
                                }
                                studentList.add(studentRecord);
                            }
                        }
                    }
                }
            }
        });
    }

    // Splits the weighting evenly among the checked terms.
    public void matchSelected() {
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            // Every row starts at -1, so rows that are not checked never carry a weight.
            this.weights[i] = -1;
            if (this.matchCheckboxes[i].isChecked()) {
                ++n;
            }
        }
        // With zero or one checked row, the labels are cleared and the single checked row keeps
        // -1. The export button refuses fewer than two rows anyway.
        if (n == 0 || n == 1) {
            for (int j = 0; j < GlobalVar.studentList.size(); ++j) {
                this.weightLabels[j].setText("");
            }
        }
        if (n == 2) {
            for (int k = 0; k < GlobalVar.studentList.size(); ++k) {
                if (this.matchCheckboxes[k].isChecked()) {
                    this.weights[k] = 50;
                    this.weightLabels[k].setText(this.weights[k] + " %");
                } else {
                    this.weightLabels[k].setText("");
                }
            }
        } else if (n == 3) {
            // Three rows get 33, 33 and 34 in row order, so the third checked row takes the extra
            // point and the total is 100.
            int[] array = {33, 33, 34};
            int n3 = 0;
            for (int l = 0; l < GlobalVar.studentList.size(); ++l) {
                if (this.matchCheckboxes[l].isChecked()) {
                    this.weights[l] = array[n3];
                    this.weightLabels[l].setText(this.weights[l] + " %");
                    ++n3;
                } else {
                    this.weightLabels[l].setText("");
                }
            }
        } else if (n == 4) {
            for (int n4 = 0; n4 < GlobalVar.studentList.size(); ++n4) {
                if (this.matchCheckboxes[n4].isChecked()) {
                    this.weights[n4] = 25;
                    this.weightLabels[n4].setText(this.weights[n4] + " %");
                } else {
                    this.weightLabels[n4].setText("");
                }
            }
        } else if (n == 5) {
            for (int n5 = 0; n5 < GlobalVar.studentList.size(); ++n5) {
                if (this.matchCheckboxes[n5].isChecked()) {
                    this.weights[n5] = 20;
                    this.weightLabels[n5].setText(this.weights[n5] + " %");
                } else {
                    this.weightLabels[n5].setText("");
                }
            }
        } else if (n == 6) {
            // Six rows get 16, 16, 17, 17, 17 and 17, which sum to 100. The counter starts from
            // n2, which is 0.
            int[] array2 = {16, 16, 17, 17, 17, 17};
            int n6 = n2;
            for (int n7 = 0; n7 < GlobalVar.studentList.size(); ++n7) {
                if (this.matchCheckboxes[n7].isChecked()) {
                    this.weights[n7] = array2[n6];
                    this.weightLabels[n7].setText(this.weights[n7] + " %");
                    ++n6;
                } else {
                    this.weightLabels[n7].setText("");
                }
            }
        }
    }

    /**
     * Writes a new class built from the combined grades. Every setValue is issued without waiting
     * for completion, and the confirmation dialog appears right after the calls are queued.
     */
    public void saveClass() {
        DatabaseReference reference = this.database.getReference("users/" + this.auth.getUid() + "/classList");
        // push() creates a new unique key locally; the class and its classInfo data share it.
        String key = reference.push().getKey();
        // The name is the combined class's description plus a localized suffix in parentheses.
        reference.child(key + "/className").setValue(this.newClassName + " (" + this.getString(2131886583) + ")");
        reference.child(key + "/creationTime").setValue(System.currentTimeMillis() / 1000.0);
        // The new class belongs to the term picked in selectSaveDate.
        reference.child(key + "/term").setValue(GlobalVar.studentList.get(this.selectedDate).id);
        if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
            this.database.getReference("users/" + this.auth.getUid() + "/classList/" + key + "/gradeScaleEnabled").setValue(true);
        }
        DatabaseReference reference2 = this.database.getReference("users/" + this.auth.getUid() + "/classList/" + key + "gradeScale");
        for (int i = 0; i < GlobalVar.classList.get(this.selectedClassPosition).gradeScale.size(); ++i) {
            String string = reference2.push().getKey();
            this.database.getReference("users/" + this.auth.getUid() + "/classList/" + key + "/gradeScale/" + string + "/title").setValue((Object) ((ItemPriceOffer) GlobalVar.classList.get(this.selectedClassPosition).gradeScale.get(i)).title);
            this.database.getReference("users/" + this.auth.getUid() + "/classList/" + key + "/gradeScale/" + string + "/percent").setValue((Object) ((ItemPriceOffer) GlobalVar.classList.get(this.selectedClassPosition).gradeScale.get(i)).percent);
        }
        for (int j = 0; j < this.studentList.size(); ++j) {
            // Each student is enrolled with "a", which loadStudents reads as active.
            this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + key + "/studentList/" + ((OrderDetails) this.studentList.get(j)).id).setValue("a");
        }
        // Categories with weighting are switched on because each checked row becomes one weighted
        // category below.
        this.database.getReference("users/" + this.auth.getUid() + "/classList/" + key + "/categoryEnabled").setValue(true);
        this.database.getReference("users/" + this.auth.getUid() + "/classList/" + key + "/weightingEnabled").setValue(true);
        for (int k = 0; k < GlobalVar.studentList.size(); ++k) {
            if (this.matchCheckboxes[k].isChecked()) {
                DatabaseReference reference3 = this.database.getReference("users/" + this.auth.getUid() + "/classList/" + key + "/categories");
                String string2 = reference3.push().getKey();
                // The category takes the row's title and its current weight, for example 50 for
                // each of two rows.
                reference3.child(string2 + "/title").setValue(GlobalVar.studentList.get(k).title);
                reference3.child(string2 + "/weighting").setValue(this.weights[k]);
            }
        }
        for (int l = 0; l < GlobalVar.studentList.size(); ++l) {
            if (this.matchCheckboxes[l].isChecked()) {
                // One assignment per checked row, in the category of the same title, so the
                // category weights rebuild the combined grade.
                DatabaseReference reference4 = this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + key + "/assignmentList");
                String string3 = reference4.push().getKey();
                reference4.child(string3 + "/title").setValue(GlobalVar.studentList.get(l).title);
                reference4.child(string3 + "/date").setValue(System.currentTimeMillis() / 1000.0);
                // A maximum of 100 with the percent stored as the grade makes each score read as
                // points out of 100. For example, 87.5 is written as "87.5".
                reference4.child(string3 + "/maxPoints").setValue(100);
                reference4.child(string3 + "/category").setValue(GlobalVar.studentList.get(l).title);
                for (int n = 0; n < this.studentList.size(); ++n) {
                    // Students with no grade in a row get no data child for that assignment.
                    if (this.matchPercent[n][l] != -1.0) {
                        reference4.child(string3 + "/data/" + ((OrderDetails) this.studentList.get(n)).id).setValue("" + this.matchPercent[n][l]);
                    }
                }
            }
        }
        this.showInformationDialog(this.getString(2131886126), this.getString(2131887153));
    }

    /**
     * Lists only classes whose term equals this row's id. Each item id is the class's index in
     * classList, so the click handler can store it directly.
     */
    public void selectClass(final int n) {
        PopupMenu popupMenu = new PopupMenu(this, this.classListButtons[n]);
        for (int i = 0; i < this.classList.size(); ++i) {
            if (((ProductInfo) this.classList.get(i)).term.equals(GlobalVar.studentList.get(n).id)) {
                popupMenu.getMenu().add(0, i, 0, (CharSequence) ((ProductInfo) this.classList.get(i)).description);
            }
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                selectedClassIndexes[n] = menuItem.getItemId();
                // The button shows the chosen description and switches to the selected colour.
                classListButtons[n].setText(((ProductInfo) classList.get(menuItem.getItemId())).description);
                classListButtons[n].setTextColor(Color.WHITE);
                classListButtons[n].setBackgroundColor(ContextCompat.getColor(CombineTermGrades.this, 2131099760));
                return true;
            }
        });
        popupMenu.show();
    }

    public void selectStudentClass() {
        // Item ids are indexes into GlobalVar.classList. Picking one changes the combined class,
        // re-runs the row auto-pick, and reloads its students.
        PopupMenu popupMenu = new PopupMenu(this, this.classListButton);
        for (int i = 0; i < GlobalVar.classList.size(); ++i) {
            popupMenu.getMenu().add(0, i, 0, (CharSequence) GlobalVar.classList.get(i).description);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                selectedClassPosition = menuItem.getItemId();
                classListButton.setText(GlobalVar.classList.get(menuItem.getItemId()).description);
                classListButton.setTextColor(Color.WHITE);
                getSelectedClasses();
                loadStudents(menuItem.getItemId());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * A dialog with a title, a message and a single button that only dismisses it.
     */
    public void showInformationDialog(String string, String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(string).setMessage(s).setCancelable(true).setNegativeButton(this.getString(2131886477), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
            }
        });
        builder.create().show();
    }

    public void showExportDialog() {
        // Item order matters: 0 starts a PDF export, 1 a CSV export, and 2 asks for a term before
        // saving as a class.
        String[] array = new String[]{this.getString(2131887482), this.getString(2131886558), this.getString(2131887150)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(2131887220));
        builder.setItems(array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
                if (n == 0) {
                    exportFormat = "pdf";
                    getReady();
                }
                if (n == 1) {
                    exportFormat = "csv";
                    getReady();
                }
                if (n == 2) {
                    selectSaveDate();
                }
            }
        });
        builder.create().show();
    }

    public void selectSaveDate() {
        // Number of existing classes in each term
        int[] array = new int[GlobalVar.studentList.size()];
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            int n = 0;
            for (int j = 0; j < this.classList.size(); ++j) {
                if (((ProductInfo) this.classList.get(j)).term.equals(GlobalVar.studentList.get(i).id)) {
                    ++n;
                }
            }
            array[i] = n;
        }
        // Dialog items are the row titles, so the clicked position is a GlobalVar.studentList
        // index.
        String[] array2 = new String[GlobalVar.studentList.size()];
        for (int k = 0; k < GlobalVar.studentList.size(); ++k) {
            array2[k] = GlobalVar.studentList.get(k).title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(2131887152));
        builder.setItems(array2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
                // Saving is allowed only when the chosen term has fewer than 10 classes, and
                // otherwise a message is shown.
                if (array[n] < 10) {
                    selectedDate = n;
                    exportFormat = "class";
                    getReady();
                } else {
                    showInformationDialog(getString(2131886126), getString(2131886802));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Builds an HTML table of totals and per-row grades, renders it in an off-screen WebView, and
     * waits for the final picture. PdfExporter then writes the file, and the callback opens it
     * with ACTION_VIEW.
     */
    public void exportPdf() {
        File file = new File(this.getExternalFilesDir(null) + "/PDF/" + this.selectedClassName.replaceAll("[\\\\/?:\"*><|]", "-") + "_Final_Combined_Grades.pdf");
        // Any earlier export of the same name is deleted first.
        if (file.exists()) {
            file.delete();
        }
        GradeCalculator gradeCalculator = new GradeCalculator();
        final StringBuilder sb = new StringBuilder();
        sb.append("<body style='margin:30;'>" + this.selectedClassName + " " + this.getString(2131886583) + " <BR><BR>");
        sb.append("<html><head>" + this.getPDFStyle() + "</head>");
        // The watermark is added unless the user has either access flag.
        if (!this.hasFullAccess && !this.hasPaidAccess) {
            sb.append("<div class = \"watermark\">" + this.getString(2131887489) + "</div>");
        }
        sb.append("<TABLE BORDER=\"0\" style=\"border-collapse:collapse;\">");
        sb.append("<TR>");
        sb.append("<Th class=\"roundLeft\" BGCOLOR=\"#0F73C6\">&nbsp</TD>");
        sb.append("<TD BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>" + this.getString(2131886582) + "</B></TD>");
        // Finds the last checked row so its header cell can take the rounded top-right corner,
        // unless extra headers follow it.
        int n = 0;
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            if (this.matchCheckboxes[i].isChecked()) {
                n = i;
            }
        }
        for (int k = 0; k < GlobalVar.studentList.size(); ++k) {
            if (this.matchCheckboxes[k].isChecked()) {
                if (k == n && this.headers.size() == 0) {
                    sb.append("<Th class=\"roundRight\" BGCOLOR=\"#0F73C6\"><B><FONT SIZE=3>&nbsp" + GlobalVar.studentList.get(k).title + "&nbsp(" + this.weights[k] + "%)&nbsp</B></TD>");
                } else {
                    sb.append("<TD BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>&nbsp" + GlobalVar.studentList.get(k).title + "&nbsp(" + this.weights[k] + "%)&nbsp</B></TD>");
                }
            }
        }
        // One table row per student: name, then total, then one cell per checked row, with the
        // same -1.0 placeholder rule as the CSV.
        for (int l = 0; l < this.studentList.size(); ++l) {
            sb.append("<TR>");
            if (GlobalVar.currentClass.showFirstNameFirst) {
                sb.append("<TD BGCOLOR=\"#EBEBEB\"><B><FONT SIZE=3>" + ((OrderDetails) this.studentList.get(l)).displayName + "&nbsp" + ((OrderDetails) this.studentList.get(l)).lastName + "</B></TD>");
            } else {
                sb.append("<TD BGCOLOR=\"#EBEBEB\"><B><FONT SIZE=3>" + ((OrderDetails) this.studentList.get(l)).lastName + ",&nbsp" + ((OrderDetails) this.studentList.get(l)).displayName + "</B></TD>");
            }
            if (this.totalPercent[l] == -1.0) {
                sb.append("<TD BGCOLOR=\"#EBEBEB\"><FONT SIZE=3>&nbsp&nbsp" + this.getString(2131886911) + "&nbsp&nbsp</TD>");
            } else if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
                // With a grade scale, a cell reads as letter then percent, for example "B
                // (84.5%)".
                sb.append("<TD BGCOLOR=\"#EBEBEB\"><FONT SIZE=3>&nbsp&nbsp" + gradeCalculator.getLetterGrade(this.totalPercent[l]) + "  (" + this.doubleToString(this.totalPercent[l]) + "%)&nbsp&nbsp</TD>");
            } else {
                sb.append("<TD BGCOLOR=\"#EBEBEB\"><FONT SIZE=3>&nbsp&nbsp" + this.doubleToString(this.totalPercent[l]) + "%&nbsp&nbsp</TD>");
            }
            for (int n2 = 0; n2 < GlobalVar.studentList.size(); ++n2) {
                if (this.matchCheckboxes[n2].isChecked()) {
                    if (this.matchPercent[l][n2] == -1.0) {
                        sb.append("<TD BGCOLOR=\"#EBEBEB\"><FONT SIZE=3>&nbsp&nbsp" + this.getString(2131886911) + "&nbsp&nbsp</TD>");
                    } else if (GlobalVar.classList.get(this.selectedClassPosition).gradeScaleEnabled) {
                        sb.append("<TD BGCOLOR=\"#EBEBEB\"><FONT SIZE=3>&nbsp&nbsp" + gradeCalculator.getLetterGrade(this.matchPercent[l][n2]) + "  (" + this.doubleToString(this.matchPercent[l][n2]) + "%)&nbsp&nbsp</TD>");
                    } else {
                        sb.append("<TD BGCOLOR=\"#EBEBEB\"><FONT SIZE=3>&nbsp&nbsp" + this.doubleToString(this.matchPercent[l][n2]) + "%&nbsp&nbsp</TD>");
                    }
                }
            }
            sb.append("</TR>");
        }
        sb.append("</TABLE>");
        final WebView webView = new WebView(this);
        // Gives the detached WebView a fixed 1000 by 1400 size so it can lay out and draw without
        // being shown.
        webView.layout(0, 0, 1000, 1400);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        final File pdfFile = file;
        webView.setPictureListener(new WebView.PictureListener() {
            public boolean scaled = false;

            @Override
            public void onNewPicture(WebView view, Picture picture) {
                // Acts only once loading reaches 100 and content has height, since earlier
                // pictures may be partial.
                if (view.getProgress() == 100 && view.getContentHeight() > 0) {
                    // A page taller than 1400 is scaled down once and rendered again
                    if (view.getContentHeight() > 1400 && !this.scaled) {
                        // The scale brings the page to about 1400 or less. For a content height of
                        // 2000, 140000 / 2000 - 1 = 69, so the initial scale is 69%, or about
                        // 1380. The scaled flag limits this to one pass.
                        int scale = (int) (140000 / view.getContentHeight() - 1);
                        webView.setInitialScale(scale);
                        webView.getSettings().setLoadWithOverviewMode(false);
                        webView.getSettings().setUseWideViewPort(false);
                        webView.invalidate();
                        this.scaled = true;
                    } else {
                        // Removing the listener makes the export run only once, even if more
                        // pictures arrive.
                        view.setPictureListener(null);
                        final boolean b = CombineTermGrades.this.headers.size() > 0;
                        PdfExporter.export(CombineTermGrades.this, webView, CombineTermGrades.this.getExternalFilesDir(null),
                                "/PDF/" + CombineTermGrades.this.selectedClassName.replaceAll("[\\\\/?:\"*><|]",
                                        "-") + "_Final_Combined_Grades.pdf",
                                b, new PdfExporter.PdfExportCallback() {
                                    @Override
                                    public void onPdfReady(String path) {
                                        // Uses the same path the PDF was written to, shared
                                        // through the app's FileProvider.
                                        Uri uriForFile = FileProvider.getUriForFile(CombineTermGrades.this, CombineTermGrades.this.getApplicationContext().getPackageName() + ".provider", pdfFile);
                                        CombineTermGrades.this.checkDriveInstalled();
                                        Intent intent = new Intent("android.intent.action.VIEW");
                                        intent.setDataAndType(uriForFile, "application/pdf");
                                        // The Drive package is targeted only when
                                        // checkDriveInstalled found it.
                                        if (CombineTermGrades.this.driveInstalled) {
                                            intent.setPackage("com.google.android.apps.docs");
                                        }
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        CombineTermGrades.this.startActivity(intent);
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                });
                    }
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is GlobalVar, which supplies the purchase and subscription state.
        GlobalVar globalVar = (GlobalVar) this.getApplicationContext();
        this.hasPaidAccess = globalVar.isSubscribed();
        this.hasFullAccess = globalVar.isPurchased();
        this.database = FirebaseDatabase.getInstance();
        this.auth = FirebaseAuth.getInstance();

        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry scale and deviceType extras, since both are read without
        // null checks.
        this.scale = extras.getFloat("scale");
        this.deviceType = extras.getString("deviceType");
        // The combined class starts as the current selection, which also gives the export file
        // names.
        this.selectedClassName = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description;
        this.selectedClassPosition = GlobalVar.currentClass.selectedIndex;
        this.decimalSeparator = "" + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        this.padding = (int) (this.scale * 5.0f);
        // Only deviceType values ltablet and mtablet may rotate, and everything else is locked to
        // portrait.
        if (!this.deviceType.equals("ltablet") && !this.deviceType.equals("mtablet")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);
        this.screenWidth = point.x;
        this.screenHeight = point.y;
        // The width in dp decides below whether the columns get a fixed width.
        this.screenWidthDp = (int) ((float) this.screenWidth / this.scale);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        (this.mainView = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
        this.mainView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.mainView.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        Toolbar toolbar = new Toolbar(this);
        this.setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Applies setTopInset to the toolbar whenever window insets are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsetsCompat) -> setTopInset(view, windowInsetsCompat));
        this.mainView.addView(toolbar);
        // 0x30 masks the night-mode bits of uiMode, and 16 means night mode is off. 0x2000 is the
        // light-status-bar flag, which draws dark status icons on the light background.
        if ((this.getResources().getConfiguration().uiMode & 0x30) == 16) {
            this.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility() | 0x2000);
        }
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099747));
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout2.setPadding(3 * this.padding, this.padding, 3 * this.padding, this.padding);
        // studentList starts with records copied from GlobalVar.termList, and loadStudents
        // replaces it when another class is picked.
        for (int i = 0; i < GlobalVar.termList.size(); ++i) {
            OrderDetails studentRecord = new OrderDetails(GlobalVar.termList.get(i).id, GlobalVar.termList.get(i).firstName, GlobalVar.termList.get(i).lastName, GlobalVar.termList.get(i).studentId);
            studentRecord.preferredName = GlobalVar.termList.get(i).preferredName;
            studentRecord.displayName = GlobalVar.termList.get(i).displayName;
            this.studentList.add(studentRecord);
        }
        int columnWidth = (int) (this.scale * 450.0f);
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);
        linearLayout4.setGravity(Gravity.CENTER_VERTICAL);
        // Screens wider than 450 dp get a fixed 450 dp column, while narrower ones let the content
        // size itself.
        if (this.screenWidthDp > 450) {
            linearLayout4.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        linearLayout3.addView(linearLayout4);
        (this.classListButton = new MaterialButton(this)).setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
        this.classListButton.setTextColor(Color.WHITE);
        this.classListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectStudentClass();
            }
        });
        TextView textView = new TextView(this);
        textView.setPadding(2 * this.padding, this.padding, 2 * this.padding, 3 * this.padding);
        textView.setTextSize(18.0f);
        textView.setTextColor(ContextCompat.getColor(this, 2131099768));
        textView.setText(this.getString(2131886585));
        linearLayout4.addView(this.classListButton);
        linearLayout4.addView(textView);
        linearLayout2.addView(linearLayout3);
        TextView textView2 = new TextView(this);
        textView2.setText(this.getString(2131887491));
        textView2.setTextSize(18.0f);
        textView2.setTextColor(ContextCompat.getColor(this, 2131099767));
        textView2.setGravity(Gravity.END);
        LinearLayout linearLayout5 = new LinearLayout(this);
        linearLayout5.setOrientation(LinearLayout.VERTICAL);
        linearLayout5.setPadding(2 * this.padding, this.padding, 2 * this.padding, this.padding);
        linearLayout5.setGravity(Gravity.CENTER_HORIZONTAL);
        if (this.screenWidthDp > 450) {
            linearLayout5.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        int headerWidth = (int) (this.scale * 200.0f);
        LinearLayout linearLayout6 = new LinearLayout(this);
        linearLayout6.setLayoutParams(new LinearLayout.LayoutParams(headerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout6.setGravity(Gravity.END);
        linearLayout6.addView(textView2);
        linearLayout5.addView(linearLayout6);
        int weightWidth = (int) (this.scale * 50.0f);
        int labelWidth = (int) (this.scale * 200.0f);
        // One row per GlobalVar.studentList entry: a title, a weight label, a switch, and a class
        // button beneath.
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            final int index = i;
            // Every row starts with no class, and the current semester's row is filled in after
            // the loop.
            this.selectedClassIndexes[i] = -1;
            this.matchRows[i] = new LinearLayout(this);
            this.matchRows[i].setOrientation(LinearLayout.HORIZONTAL);
            this.matchRows[i].setPadding(2 * this.padding, 2 * this.padding, 2 * this.padding, -2 * this.padding);
            this.matchRows[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            (this.labels[i] = new TextView(this)).setText(GlobalVar.studentList.get(i).title);
            this.labels[i].setTextSize(18.0f);
            this.labels[i].setPadding(2 * this.padding, this.padding, 2 * this.padding, 0);
            this.labels[i].setWidth(labelWidth);
            this.labels[i].setTextColor(ContextCompat.getColor(this, 2131099767));
            (this.weightLabels[i] = new TextView(this)).setWidth(weightWidth);
            this.weightLabels[i].setTextColor(ContextCompat.getColor(this, 2131099760));
            this.weightLabels[i].setText("");
            this.weightLabels[i].setTextSize(18.0f);
            this.weightLabels[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            this.weightLabels[i].setClickable(true);
            this.weightLabels[i].setBackgroundResource(typedValue.resourceId);
            // Weights can be edited only on checked rows. Unchecked rows hold -1 and are ignored.
            this.weightLabels[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (matchCheckboxes[index].isChecked()) {
                        editMatchWeight(index);
                    }
                }
            });
            (this.matchCheckboxes[i] = new SwitchCompat(this)).setChecked(false);
            this.matchCheckboxes[i].setPadding(6 * this.padding, 0, 2 * this.padding, 0);
            // The class button is visible only while the row is on. Any switch change also re-runs
            // matchSelected, which replaces custom weights with the even split.
            this.matchCheckboxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        classListButtons[index].setVisibility(View.VISIBLE);
                    } else {
                        classListButtons[index].setVisibility(View.INVISIBLE);
                    }
                    matchSelected();
                }
            });
            this.matchRows[i].addView(this.labels[i]);
            this.matchRows[i].addView(this.weightLabels[i]);
            this.matchRows[i].addView(this.matchCheckboxes[i]);
            linearLayout5.addView(this.matchRows[i]);
            (this.classListButtons[i] = new MaterialButton(this)).setTextColor(Color.WHITE);
            this.classListButtons[i].setVisibility(View.INVISIBLE);
            this.classListButtons[i].setBackgroundColor(ContextCompat.getColor(this, 2131099761));
            this.classListButtons[i].setMaxWidth((int) (this.scale * 100.0f));
            this.classListButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Choosing a class for another row requires full or paid access, and otherwise
                    // an information dialog is shown.
                    if (hasFullAccess || hasPaidAccess) {
                        selectClass(index);
                    } else {
                        showInformationDialog(getString(2131886126), getString(2131886340));
                    }
                }
            });
            linearLayout5.addView(this.classListButtons[i]);
        }
        // The row at currentClass.semesterIndex is preset to the current class and switched on.
        // Switching it on fires the listener, and with one row checked the weight labels are
        // cleared.
        this.classListButtons[GlobalVar.currentClass.semesterIndex].setText(this.selectedClassName);
        this.classListButtons[GlobalVar.currentClass.semesterIndex].setBackgroundColor(ContextCompat.getColor(this, 2131099760));
        this.selectedClassIndexes[GlobalVar.currentClass.semesterIndex] = GlobalVar.currentClass.selectedIndex;
        this.matchCheckboxes[GlobalVar.currentClass.semesterIndex].setChecked(true);
        // The base name used by saveClass for the new class.
        this.newClassName = GlobalVar.classList.get(this.selectedClassPosition).description;
        // After recreation, the switches, class indexes and button texts saved in
        // onSaveInstanceState are reapplied. restoredSelections then stops getSelectedClasses from
        // overwriting these checked rows.
        if (savedInstanceState != null) {
            this.restoredSelections = true;
            for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
                if (savedInstanceState.getBoolean("switchState" + i)) {
                    this.matchCheckboxes[i].setChecked(true);
                    this.selectedClassIndexes[i] = savedInstanceState.getInt("selectedInt" + i);
                    this.classListButtons[i].setText(savedInstanceState.getString("className" + i));
                    // Only rows with a real class get the selected colour. A restored -1 keeps the
                    // prompt colour.
                    if (this.selectedClassIndexes[i] != -1) {
                        this.classListButtons[i].setBackgroundColor(ContextCompat.getColor(this, 2131099760));
                    }
                }
            }
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        (this.calculateExportButton = new TextView(this)).setText(this.getString(2131886614));
        this.calculateExportButton.setTextSize(22.0f);
        this.calculateExportButton.setGravity(Gravity.CENTER);
        this.calculateExportButton.setPadding(2 * this.padding, 2 * this.padding, 2 * this.padding, 2 * this.padding);
        this.calculateExportButton.setTextColor(ContextCompat.getColor(this, 2131099760));
        this.calculateExportButton.setClickable(true);
        this.calculateExportButton.setBackgroundResource(typedValue.resourceId);
        // Exports need at least two checked rows and a class for each. Otherwise a message
        // explains which rule failed.
        this.calculateExportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                determineMatchCount();
                if (selectedCount >= 2) {
                    if (allClassesSelected) {
                        showExportDialog();
                    } else {
                        showInformationDialog(getString(2131886126), getString(2131887188));
                    }
                } else {
                    showInformationDialog(getString(2131886126), getString(2131886195));
                }
            }
        });
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(20.0f);
        gradientDrawable.setColor(Color.rgb(120, 120, 120));
        linearLayout2.addView(linearLayout5);
        linearLayout2.addView(this.calculateExportButton);
        scrollView.addView(linearLayout2);
        this.mainView.addView(scrollView);
        this.setContentView(this.mainView);
        // Classes are loaded last, because the callback updates the row buttons built above.
        this.getStudentClasses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(2131623954, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // 16908332 is android.R.id.home, the toolbar's up arrow, which closes the activity.
        // Another case opens an external URL with ACTION_VIEW, and the third shows an information
        // dialog.
        switch (menuItem.getItemId()) {
            case 2131296299:
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=sPhWu8PoMyY"));
                this.startActivity(intent);
                break;
            case 2131296298:
                this.showInformationDialog("", this.getString(2131886341));
                break;
            case 16908332:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints one menu icon with a theme colour each time the menu is prepared.
        menu.findItem(2131296344).getIcon().setColorFilter(ContextCompat.getColor(this, 2131099767), PorterDuff.Mode.MULTIPLY);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            bundle.putInt("selectedInt" + i, this.selectedClassIndexes[i]);
            bundle.putBoolean("switchState" + i, this.matchCheckboxes[i].isChecked());
            bundle.putString("className" + i, this.classListButtons[i].getText().toString());
        }
    }

    @Override
    public void onStart() {
        // Re-reads the subscription flag each time the activity starts, so access checks and the
        // PDF watermark use the current value.
        super.onStart();
        GlobalVar globalVar = (GlobalVar) this.getApplicationContext();
        this.hasPaidAccess = globalVar.isSubscribed();
    }
}
